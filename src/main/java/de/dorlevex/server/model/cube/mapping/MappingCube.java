package de.dorlevex.server.model.cube.mapping;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Attribute;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.CubeImpl;
import de.dorlevex.server.model.impl.BasicMatcher;
import de.dorlevex.server.process.IOlapProcess;

import java.sql.Timestamp;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cube whose facts and dimension keys are mapped to the columns of an external source.<br>
 * Facts are registered with a match filter (the fact plus the fixed keys of its match
 * expression), dimensions with mapping keys (a fixed key, a level, a level and an attribute or
 * any level). Matching turns a requested filter into mapping keys and the values the source must
 * be restricted to; the values of one matrix are collected in its named mapping collections.
 */
public abstract class MappingCube extends CubeImpl {

	/**
	 * Settings of one mapping key.
	 */
	private static class Mapping {
		private boolean trim;
		private Format format;
		private String nullValue;
		private String prefix;
		private boolean rollup;
	}

	private static final String USEROBJECT_MATCHFILTERS = "matchFilters";

	private static final String USEROBJECT_MAPPINGCOLLECTIONS = "mappingCollections";

	private int matchMode;

	/**
	 * The facts in the order they were added, each once.
	 */
	private List<Key> facts = new ArrayList<Key>();

	private Map<Key, List<Filter>> factMatchFilters = new LinkedHashMap<Key, List<Filter>>();

	private Map<Filter, Integer> aggregations = new HashMap<Filter, Integer>();

	private Map<MappingKey, Mapping> mappings = new LinkedHashMap<MappingKey, Mapping>();

	private Set<Dimension> mappedDimensions = new LinkedHashSet<Dimension>();

	public MappingCube(String name, Model model, int matchMode, Expression match, boolean lockable) throws IOlapException {
		super(name, model, match, lockable);
		this.matchMode = matchMode;
	}

	/**
	 * Whether the source selects the column of the mapping key, so that each row tells its key.
	 */
	protected abstract boolean isGeneratingSelect(MappingKey mappingKey);

	/**
	 * Whether the source is restricted to the values of the mapping key.
	 */
	protected abstract boolean isFiltered(MappingKey mappingKey);

	public abstract double getOmitPercentage(MappingKey mappingKey);

	public abstract int getOmitLimit(MappingKey mappingKey);

	public abstract int getMaxINCount();

	/**
	 * The match filter of a fact holds the fact and the keys the match expression fixes, e.g. a
	 * match "Scenario:Actual" for the fact Amount gives [Fact=Amount;Scenario=Actual].
	 */
	protected Filter buildMatchFilter(IOlapProcess process, Key fact, Expression match) throws IOlapException {
		Filter matchFilter;
		if (match == null) {
			matchFilter = new Filter(getModel());
		} else {
			matchFilter = match.getFixedFilter(process, getModel());
		}
		matchFilter.setKey(fact);
		return matchFilter;
	}

	protected void addFact(Key fact, Filter matchFilter, int aggregation) {
		if (!facts.contains(fact)) {
			facts.add(fact);
		}
		List<Filter> filters = factMatchFilters.get(fact);
		if (filters == null) {
			filters = new ArrayList<Filter>();
			factMatchFilters.put(fact, filters);
		}
		if (!filters.contains(matchFilter)) {
			filters.add(matchFilter);
		}
		aggregations.put(matchFilter, aggregation);
	}

	/**
	 * Registers a mapping key. A key makes it a fixed mapping of that key, a level of -1 maps keys
	 * of every level. With rollup, keys above the level are answered by their descendants on the
	 * level.
	 */
	protected void addMappableDimension(Dimension dimension, Key key, int level, String attribute, boolean trim, Format format,
			String nullValue, String prefix, boolean rollup) throws IOlapException {
		if (key != null) {
			level = key.getLevel();
		}
		MappingKey mappingKey = MappingKey.create(dimension, key, level, attribute);
		Mapping mapping = new Mapping();
		mapping.trim = trim;
		mapping.format = format;
		mapping.nullValue = nullValue;
		mapping.prefix = prefix;
		mapping.rollup = rollup;
		mappings.put(mappingKey, mapping);
		mappedDimensions.add(dimension);
	}

	/**
	 * A new list on each call, so callers may change it.
	 */
	public Collection<Dimension> getMappedDimensions() {
		return new ArrayList<Dimension>(mappedDimensions);
	}

	@Override
	public List<Key> getFacts() {
		return facts;
	}

	public Collection<Filter> getFactMatchFilters() {
		List<Filter> result = new ArrayList<Filter>();
		for (List<Filter> filters : factMatchFilters.values()) {
			result.addAll(filters);
		}
		return result;
	}

	/**
	 * An empty list for a fact that is not mapped.
	 */
	public Collection<Filter> getFactMatchFilters(Key fact) {
		List<Filter> filters = factMatchFilters.get(fact);
		if (filters == null) {
			return Collections.emptyList();
		}
		return filters;
	}

	/**
	 * The aggregation given for the fact match filter (1 SUM, 2 MIN, 3 MAX, 4 AVG, 5 COUNT, 6
	 * COUNT DISTINCT, -1 none, 0 unknown).
	 */
	public int getAggregation(Filter factMatchFilter) {
		Integer aggregation = aggregations.get(factMatchFilter);
		if (aggregation == null) {
			return 0;
		}
		return aggregation.intValue();
	}

	@Override
	public int getMatchMode() {
		return matchMode;
	}

	/**
	 * The fact match filters that matches of this matrix asked for. Created on first use and kept
	 * as a cube user object of the matrix until the cube is loaded.
	 */
	@SuppressWarnings("unchecked")
	public Set<Filter> getCurrentMatchFilters(Matrix matrix) {
		Set<Filter> matchFilters = (Set<Filter>) matrix.getCubeUserObject(this, USEROBJECT_MATCHFILTERS);
		if (matchFilters == null) {
			matchFilters = new LinkedHashSet<Filter>();
			matrix.setCubeUserObject(this, USEROBJECT_MATCHFILTERS, matchFilters);
		}
		return matchFilters;
	}

	/**
	 * The mapping collections that matches of this matrix asked for, kept like the match filters.
	 */
	public NamedMappingCollections getCurrentNamedMappingCollections(Matrix matrix) {
		NamedMappingCollections collections = (NamedMappingCollections) matrix.getCubeUserObject(this,
				USEROBJECT_MAPPINGCOLLECTIONS);
		if (collections == null) {
			collections = new NamedMappingCollections(this);
			matrix.setCubeUserObject(this, USEROBJECT_MAPPINGCOLLECTIONS, collections);
		}
		return collections;
	}

	/**
	 * The key the source's NULL stands for, given by the null id of the mapping; null if it has
	 * none.
	 */
	public Key getNullKey(MappingKey mappingKey) throws IOlapException {
		Mapping mapping = mappings.get(mappingKey);
		if (mapping == null || mapping.nullValue == null) {
			return null;
		}
		return mappingKey.getDimension().findKey(null, mapping.nullValue);
	}

	/**
	 * Finds the key of a value read from the source. Like the SQL key loader, the format is
	 * applied first, then trim (strings only) and the prefix. The key is then found by its id, or
	 * by the mapped attribute. NULL gives the null key. Returns null for an unknown value.
	 */
	public Key findKey(MappingKey mappingKey, Object dbValue) throws IOlapException {
		if (dbValue == null) {
			return getNullKey(mappingKey);
		}
		Mapping mapping = mappings.get(mappingKey);
		Object value = dbValue;
		if (value instanceof byte[]) {
			value = new String((byte[]) value);
		}
		if (mapping != null) {
			if (mapping.format != null) {
				try {
					value = mapping.format.format(value);
				} catch (IllegalArgumentException e) {
					value = value.toString();
				}
			}
			if (mapping.trim && (value instanceof String)) {
				value = value.toString().trim();
			}
			if (mapping.prefix != null) {
				value = mapping.prefix + value.toString();
			}
		}
		Dimension dimension = mappingKey.getDimension();
		String attributeName = mappingKey.getAttribute();
		if (attributeName == null) {
			return dimension.findKey(null, value.toString());
		}
		Attribute attribute = dimension.getAttribute(attributeName);
		if (attribute != null) {
			value = KeyLoader.convertAttributeValue(value, attribute.getType());
		}
		return dimension.findByAttribute(attributeName, value);
	}

	/**
	 * The keys of the dimension mapped by a fixed mapping on the level.
	 */
	public List<Key> getMappableKeys(Dimension dimension, int level) throws IOlapException {
		List<Key> keys = new ArrayList<Key>();
		for (MappingKey mappingKey : mappings.keySet()) {
			if (mappingKey.getId() == null || mappingKey.getLevel() != level || !mappingKey.getDimension().equals(dimension)) {
				continue;
			}
			keys.add(mappingKey.getKey());
		}
		return keys;
	}

	/**
	 * Checks the match expression, then matches the narrowed filter against all fact match
	 * filters. Parts of the filter this cube cannot serve become rest filters.
	 */
	@Override
	public MatchInfo matches(IOlapProcess process, Filter filter, Matrix matrix, boolean singleCube) throws IOlapException {
		MatchInfo basicMatch = super.matches(process, filter, matrix, singleCube);
		if (basicMatch == null) {
			return null;
		}
		Collection<Filter> restFilters = new ArrayList<Filter>(basicMatch.getRestFilters());
		return matches(matrix, getFactMatchFilters(), basicMatch.getFilter(), restFilters);
	}

	/**
	 * Matches the filter against the given fact match filters and the mappings, dimension by
	 * dimension. The facts need a fact match filter whose fixed keys the filter holds; those keys
	 * are then served by the fact mapping. A root key needs no mapping, other keys need one (the
	 * key's fixed mapping, its level, any level, one of its attributes, or a rollup level below
	 * it). Keys that cannot be served are split off into rest filters, and so is a root key next
	 * to other keys. Returns null if a dimension keeps no key, or, in exact match mode, if anything
	 * is left over. The factor counts the dimensions restricted to non-root keys.
	 */
	public MatchInfo matches(Matrix matrix, Collection<Filter> factMatchFilters, Filter filter, Collection<Filter> rest)
			throws IOlapException {
		Model model = getModel();
		IOlapProcess process = (matrix == null) ? null : matrix.getProcess();
		Collection<Filter> restFilters = (rest == null) ? new ArrayList<Filter>() : rest;
		Dimension factDimension = model.getFactDimension();
		Dimension lineDimension = model.getLineDimension();
		Filter current = filter.getCopy();

		// Facts
		List<Filter> matchFilters = new ArrayList<Filter>();
		List<Key> matchedFacts = new ArrayList<Key>();
		List<Key> unmatchedFacts = new ArrayList<Key>();
		for (Key fact : new ArrayList<Key>(current.getKeys(factDimension))) {
			boolean factMatched = false;
			for (Filter factMatchFilter : factMatchFilters) {
				if (fact.equals(factMatchFilter.getKey(factDimension)) && isCompatible(factMatchFilter, current, factDimension)) {
					matchFilters.add(factMatchFilter);
					factMatched = true;
				}
			}
			if (factMatched) {
				matchedFacts.add(fact);
			} else {
				unmatchedFacts.add(fact);
			}
		}
		if (matchedFacts.isEmpty()) {
			return null;
		}
		split(current, factDimension, matchedFacts, unmatchedFacts, restFilters);

		// Dimensions fixed by the fact match filters
		Map<Dimension, Set<Key>> factMatchKeys = new HashMap<Dimension, Set<Key>>();
		for (Filter factMatchFilter : matchFilters) {
			for (Dimension dimension : factMatchFilter.getDimensions()) {
				if (dimension.equals(factDimension)) {
					continue;
				}
				Set<Key> keys = factMatchKeys.get(dimension);
				if (keys == null) {
					keys = new LinkedHashSet<Key>();
					factMatchKeys.put(dimension, keys);
				}
				keys.addAll(factMatchFilter.getKeys(dimension));
			}
		}

		Map<MappingKey, Set<Object>> pairs = new LinkedHashMap<MappingKey, Set<Object>>();
		boolean mapLineDimension = false;
		int factor = 0;
		for (Dimension dimension : model.getDimensions()) {
			if (dimension.equals(factDimension)) {
				continue;
			}
			List<Key> keys = new ArrayList<Key>(current.getKeys(dimension));
			if (keys.isEmpty()) {
				continue;
			}
			if (dimension.equals(lineDimension)) {
				for (Key key : keys) {
					if (!key.isRoot()) {
						mapLineDimension = true;
					}
				}
				continue;
			}
			List<Key> matched = new ArrayList<Key>();
			List<Key> unmatched = new ArrayList<Key>();
			Set<Key> fixedKeys = factMatchKeys.get(dimension);
			if (fixedKeys != null) {
				for (Key key : keys) {
					if (fixedKeys.contains(key)) {
						matched.add(key);
					} else {
						unmatched.add(key);
					}
				}
			} else {
				Map<MappingKey, Set<Object>> dimensionPairs = new LinkedHashMap<MappingKey, Set<Object>>();
				List<Key> roots = new ArrayList<Key>();
				for (Key key : keys) {
					if (key.isRoot()) {
						roots.add(key);
						continue;
					}
					MappingKey mappingKey = getMappingKey(key);
					if (mappingKey == null) {
						unmatched.add(key);
						continue;
					}
					Collection<Object> values = getMappingValues(process, mappingKey, key);
					if (values == null) {
						unmatched.add(key);
						continue;
					}
					Set<Object> pairValues = dimensionPairs.get(mappingKey);
					if (pairValues == null) {
						pairValues = new LinkedHashSet<Object>();
						dimensionPairs.put(mappingKey, pairValues);
					}
					pairValues.addAll(values);
					matched.add(key);
				}
				// A root key is loaded without restriction, so it cannot share a load with other
				// keys of its dimension.
				if (matched.isEmpty()) {
					matched.addAll(roots);
				} else {
					unmatched.addAll(roots);
				}
				pairs.putAll(dimensionPairs);
			}
			if (matched.isEmpty()) {
				return null;
			}
			split(current, dimension, matched, unmatched, restFilters);
			for (Key key : matched) {
				if (!key.isRoot()) {
					factor++;
					break;
				}
			}
		}
		if (matchMode == BasicMatcher.MATCHMODE_EXACT && !restFilters.isEmpty()) {
			return null;
		}
		if (Log.isTrace()) {
			Log.trace(this + " matches " + current + " with " + pairs.keySet());
		}
		return new MappingCubeMatchInfo(this, factor, matchFilters, current, restFilters, pairs, mapLineDimension);
	}

	/**
	 * A fact match filter fits when the filter holds one of its keys in every dimension it fixes.
	 */
	private boolean isCompatible(Filter factMatchFilter, Filter filter, Dimension factDimension) throws IOlapException {
		for (Dimension dimension : factMatchFilter.getDimensions()) {
			if (dimension.equals(factDimension)) {
				continue;
			}
			boolean found = false;
			for (Key key : factMatchFilter.getKeys(dimension)) {
				if (filter.containsKey(key)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves the unmatched keys of the dimension into a rest filter and keeps the matched ones, so
	 * the rest filters and the narrowed filter together cover the original filter once.
	 */
	private void split(Filter current, Dimension dimension, List<Key> matched, List<Key> unmatched, Collection<Filter> restFilters) {
		if (unmatched.isEmpty()) {
			return;
		}
		Filter restFilter = current.getCopy();
		restFilter.removeDimension(dimension);
		restFilter.addKeys(unmatched);
		restFilters.add(restFilter);
		current.removeDimension(dimension);
		current.addKeys(matched);
	}

	/**
	 * The mapping key that serves a non-root key, tried in this order: the key's fixed mapping,
	 * its level, any level, an attribute the key has (without, then with level), and a rollup
	 * mapping on the nearest deeper level. A mapping that neither selects its column nor filters
	 * by it cannot serve a key. Null if none fits or the key is a root.
	 */
	public MappingKey getMappingKey(Key key) throws IOlapException {
		if (key == null || key.isRoot()) {
			return null;
		}
		Dimension dimension = key.getDimension();
		if (!mappedDimensions.contains(dimension)) {
			return null;
		}
		int level = key.getLevel();
		MappingKey mappingKey = MappingKey.create(dimension, key, level, null);
		if (isUsable(mappingKey)) {
			return mappingKey;
		}
		mappingKey = MappingKey.create(dimension, null, level, null);
		if (isUsable(mappingKey)) {
			return mappingKey;
		}
		mappingKey = MappingKey.create(dimension, null, -1, null);
		if (isUsable(mappingKey)) {
			return mappingKey;
		}
		for (Attribute attribute : dimension.getAttributes()) {
			String attributeName = attribute.getName();
			MappingKey anyLevelKey = MappingKey.create(dimension, null, -1, attributeName);
			MappingKey levelKey = MappingKey.create(dimension, null, level, attributeName);
			boolean anyLevelUsable = isUsable(anyLevelKey);
			if (!anyLevelUsable && !isUsable(levelKey)) {
				continue;
			}
			if (key.getAttribute(attributeName) == null) {
				continue;
			}
			return anyLevelUsable ? anyLevelKey : levelKey;
		}
		MappingKey rollupKey = null;
		for (Map.Entry<MappingKey, Mapping> entry : mappings.entrySet()) {
			MappingKey candidate = entry.getKey();
			if (!entry.getValue().rollup || candidate.getId() != null || candidate.getAttribute() != null
					|| !candidate.getDimension().equals(dimension) || candidate.getLevel() <= level) {
				continue;
			}
			if (!isUsable(candidate)) {
				continue;
			}
			if (rollupKey == null || candidate.getLevel() < rollupKey.getLevel()) {
				rollupKey = candidate;
			}
		}
		return rollupKey;
	}

	private boolean isUsable(MappingKey mappingKey) {
		if (!mappings.containsKey(mappingKey)) {
			return false;
		}
		if (isFiltered(mappingKey)) {
			return true;
		}
		return mappingKey.getId() == null && isGeneratingSelect(mappingKey);
	}

	/**
	 * The values the source is restricted to for the key: none for a fixed mapping (its own
	 * condition restricts), the id (or attribute value) for the null key as the SQL generator
	 * compares it, the attribute value for an attribute mapping, the ids of the descendants on
	 * the mapping's level for a rollup, otherwise the key id. Prefix and format are undone, so the
	 * values are those of the source. Null if a rollup key has no descendant on the level.
	 */
	public Collection<Object> getMappingValues(IOlapProcess process, MappingKey mappingKey, Key key) throws IOlapException {
		List<Object> values = new ArrayList<Object>();
		if (mappingKey.getId() != null) {
			return values;
		}
		Mapping mapping = mappings.get(mappingKey);
		String attributeName = mappingKey.getAttribute();
		Key nullKey = getNullKey(mappingKey);
		if (nullKey != null && nullKey.equals(key)) {
			if (attributeName == null) {
				values.add(key.getId());
			} else {
				Iterator<Object> i = key.getAttributes(attributeName);
				if (i.hasNext()) {
					values.add(i.next());
				}
			}
			return values;
		}
		if (attributeName != null) {
			values.add(toDbValue(mapping, key.getAttribute(attributeName)));
			return values;
		}
		if (mappingKey.getLevel() >= 0 && key.getLevel() < mappingKey.getLevel()) {
			addDescendants(process, key, mappingKey.getLevel(), mapping, values);
			if (values.isEmpty()) {
				return null;
			}
			return values;
		}
		values.add(toDbValue(mapping, key.getId()));
		return values;
	}

	private void addDescendants(IOlapProcess process, Key key, int level, Mapping mapping, List<Object> values) throws IOlapException {
		Iterator<Key> children = key.getChildrenIterator(process);
		while (children.hasNext()) {
			Key child = children.next();
			if (child.getLevel() == level) {
				values.add(toDbValue(mapping, child.getId()));
			} else if (child.getLevel() < level) {
				addDescendants(process, child, level, mapping, values);
			}
		}
	}

	/**
	 * Undoes what findKey applies to a source value: the prefix is removed and the format parsed
	 * back. A parsed date becomes a java.sql.Date, or a Timestamp if it has a time of day.
	 */
	private Object toDbValue(Mapping mapping, Object value) {
		if (mapping == null || !(value instanceof String)) {
			return value;
		}
		String text = (String) value;
		if (mapping.prefix != null && text.startsWith(mapping.prefix)) {
			text = text.substring(mapping.prefix.length());
		}
		if (mapping.format != null) {
			try {
				Object parsed = mapping.format.parseObject(text);
				if (parsed instanceof Date) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime((Date) parsed);
					if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
							&& calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0) {
						return new java.sql.Date(((Date) parsed).getTime());
					}
					return new Timestamp(((Date) parsed).getTime());
				}
				if (parsed != null) {
					return parsed;
				}
			} catch (ParseException e) {
				// not in the format: the text is used as it is
			}
		}
		return text;
	}
}
