package de.dorlevex.queryprocessor.cell;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.xml.data.query.HeaderType;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for organizing the recursive header structure
 */
public class ExpandedHeader {

	private ExpandedHeader _parent;
	private List<ExpandedHeader> _subHeader = new ArrayList<ExpandedHeader>();
	private Filter _filter;
	private Key _key;
	private final CompiledHeader _header;
	private String _id;
	private String _drillId;
	private boolean _hasDrilldown;
	private boolean _hasDrilldownOptions;
	private ExpandedHeader _drillParent;

	private Expression iterationExpression;

	public ExpandedHeader(ExpandedHeader parent, CompiledHeader header,
			String id) {
		_parent = parent;
		_header = header;
		_id = id;
	}

	/**
	 * Adds a subheader to this header and resets the cached leaf counts
	 * 
	 * @param subHeader
	 *            The header to add
	 */
	public void addSubHeader(ExpandedHeader subHeader) {
		_subHeader.add(subHeader);
		// Every ancestor's cached leaf count includes this subtree, so all of them are cleared.
		// The child's parent is not set here, and the caller must set it. Otherwise later changes
		// under the child will not reach this header's cache.
		for (ExpandedHeader p = this; p != null; p = p._parent)
			p._leafCount = null;
	}

	/**
	 * Returns the filter for this header
	 * 
	 * @return The filter for this header
	 */
	public Filter getFilter() {
		return _filter;
	}

	/**
	 * Returns the key for this header
	 * 
	 * @return The key for this header
	 */
	public Key getKey() {
		return _key;
	}

	/**
	 * Defines the (new) id for this header
	 * 
	 * @param id
	 *            The new id
	 */
	public void setId(String id) {
		// This also resets the drill id to the new id. Call setDrillId afterwards to give it a
		// different one.
		_id = id;
		_drillId = id;
	}

	/**
	 * Returns the id for this header
	 * 
	 * @return The id for this header
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Returns the absolute drill-id for this header
	 * 
	 * @return The drill-id
	 */
	public String getDrillId() {
		return _drillId;
	}

	/**
	 * Returns if this header has drilldown
	 * 
	 * @return True, if the header has drilldown
	 */
	public boolean hasDrilldown() {
		return _hasDrilldown;
	}

	/**
	 * Defines the filter and key for this header
	 * 
	 * @param filter
	 *            The filter for this header
	 * @param key
	 *            The key for this header
	 */
	public void setFilter(Filter filter, Key key) {
		_filter = filter;
		_key = key;
	}

	/**
	 * Sets the plain drill id
	 * 
	 * @param drillId
	 *            The drill id
	 */
	public void setDrillId(String drillId) {
		_drillId = drillId;
	}

	/**
	 * Defines the drilldown states for this fields
	 * 
	 * @param hasDrilldown
	 *            True, if the header has drilldown
	 * @param hasDrilldownOptions
	 *            True, if the header has drilldown options
	 */
	public void setDrilldown(boolean hasDrilldown, boolean hasDrilldownOptions) {
		_hasDrilldown = hasDrilldown;
		_hasDrilldownOptions = hasDrilldownOptions;
	}

	/**
	 * Returns an copy of this header
	 * 
	 * @return A copy of this header
	 * @throws IOlapException
	 *             Throws in case of any model error
	 */
	public ExpandedHeader getCopy() throws IOlapException {
		// This is a shallow copy. Parent, compiled header, key, drill parent and iteration
		// override are shared, only the filter is copied, and no sub-headers are taken. The copy
		// is not added to the parent's sub-header list.
		ExpandedHeader result = new ExpandedHeader(_parent, _header, _id);
		Filter filterCopy = null;
		if (_filter != null)
			filterCopy = _filter.getCopy();
		result.iterationExpression = iterationExpression;
		result.setFilter(filterCopy, _key);
		result.setDrillId(getDrillId());
		result.setDrilldown(hasDrilldown(), hasDrilldownOptions());
		result.setDrillParent(getDrillParent());
		return result;
	}

	public boolean hasDrilldownOptions() {
		return _hasDrilldownOptions;
	}

	/**
	 * Returns a deepcopy of this header
	 * 
	 * @return A deepcopy of this header
	 * @throws IOlapException
	 *             Throws in case of any model error
	 */
	public ExpandedHeader getDeepCopy() throws IOlapException {
		ExpandedHeader result = getCopy();
		for (ExpandedHeader subHeader : _subHeader) {
			ExpandedHeader subHeaderCopy = subHeader.getDeepCopy();
			// The child is re-parented before it is added, so cache resets started inside the
			// copied subtree climb into the new tree and not the original.
			subHeaderCopy._parent = result;
			result.addSubHeader(subHeaderCopy);
		}
		return result;
	}

	/**
	 * Calculates the maximum depth of this header
	 * 
	 * @return Returns the maximum depth of this header element
	 */
	public int getDepth() {
		// A leaf counts as depth 1, so a root whose single child has two leaves has depth 3.
		if (_subHeader.isEmpty())
			return 1;
		int depth = 0;
		for (ExpandedHeader subHeader : _subHeader) {
			depth = Math.max(depth, subHeader.getDepth());
		}
		return depth + 1;
	}

	/**
	 * Returns the leaf element with the given absolute index
	 * 
	 * @param index
	 *            The leaf strip index
	 * @return The Header element with the given index
	 * @throws IOlapException
	 *             Throws in case of any model error
	 */
	public ExpandedHeader getLeaf(int index) throws IOlapException {
		// index counts leaves left to right across the whole subtree. For example, with children
		// holding 2 and 3 leaves, index 3 goes to the second child as its index 1. The result is
		// null when index is negative or not below getLeafCount().
		if (index == 0 && _subHeader.size() == 0)
			return this;
		for (ExpandedHeader subHeader : _subHeader) {
			int totalSize = subHeader.getLeafCount();
			if (index < totalSize)
				return subHeader.getLeaf(index);
			else
				index -= totalSize;
		}
		return null;
	}

	private Integer _leafCount;

	/**
	 * Returns the leaf count of this header
	 * 
	 * @return The leaf count of this header
	 * @throws IOlapException
	 *             Throws in case of any model error
	 */
	public int getLeafCount() throws IOlapException {
		// The value stays cached until addSubHeader or clearSubHeader resets it. Editing the list
		// returned by getSubHeader directly leaves a stale count.
		if (_leafCount != null)
			return _leafCount;
		if (_subHeader.isEmpty()) {
			_leafCount = 1;
			return _leafCount;
		}
		_leafCount = 0;
		for (ExpandedHeader subHeader : _subHeader) {
			_leafCount += subHeader.getLeafCount();
		}
		return _leafCount;
	}

	/**
	 * Returns the parent of this header element
	 * 
	 * @return The parent of this header element
	 */
	public ExpandedHeader getParent() {
		return _parent;
	}

	/**
	 * Returns the complete path from the header root to this header
	 * 
	 * @return The complete path from the header root to this header
	 */
	public List<ExpandedHeader> getPath() {
		// Builds a new list on each call, with the root first and this header last.
		List<ExpandedHeader> result = null;
		if (_parent == null)
			result = new ArrayList<ExpandedHeader>();
		else
			result = _parent.getPath();
		result.add(this);
		return result;
	}

	/*
	 * Returns the Subheader of this header
	 */
	public List<ExpandedHeader> getSubHeader() {
		return _subHeader;
	}

	/**
	 * Defines the parent of this header element
	 * 
	 * @param parent
	 *            The new parent of this header element
	 */
	public void setParent(ExpandedHeader parent) {
		_parent = parent;
	}

	/**
	 * Returns the compiled header of this header element
	 * 
	 * @return The compiled header of this header element
	 */
	public final CompiledHeader getCompiledHeader() {
		return _header;
	}

	public HeaderType getSourceHeader() {
		if (_header == null)
			return null;
		return _header.getSourceHeader();
	}

	/**
	 * Defines the drill parent header
	 * 
	 * @param drillParent
	 *            The drill parent header
	 */
	public void setDrillParent(ExpandedHeader drillParent) {
		_drillParent = drillParent;
	}

	/**
	 * Returns the drill parent header
	 * 
	 * @return The drill parent header
	 */
	public ExpandedHeader getDrillParent() {
		return _drillParent;
	}

	/**
	 * Returns the drill level of this header
	 * 
	 * @return The drill level of this header
	 */
	public int getDrillLevel() {
		if (_drillParent == null)
			return 0;
		return _drillParent.getDrillLevel() + 1;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		toString(buffer, 0);
		return buffer.toString();
	}

	public void toString(StringBuffer buffer, int indent) {
		for (int n = 0; n < indent; n++)
			buffer.append("  ");
		buffer.append("[");
		if (getIterationExpression() != null)
			buffer.append(getIterationExpression().toString());
		buffer.append(":" + _key);
		buffer.append("]");
		buffer.append("\n");
		for (ExpandedHeader subHeader : _subHeader) {
			subHeader.toString(buffer, indent + 1);
		}
	}

	public Expression getIterationExpression() {
		// A value set on this instance overrides the compiled header's iteration expression.
		if (iterationExpression != null)
			return iterationExpression;
		if (_header != null)
			return _header.getIterationExpression();
		return null;
	}

	public void setIterationExpression(Expression expression) {
		iterationExpression = expression;
	}

	public void clearSubHeader() {
		// Children are detached so that they no longer point at this header.
		for (ExpandedHeader h : _subHeader)
			h._parent = null;
		_subHeader.clear();
		for (ExpandedHeader p = this; p != null; p = p._parent)
			p._leafCount = null;
	}

}
