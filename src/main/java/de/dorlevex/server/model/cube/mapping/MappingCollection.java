package de.dorlevex.server.model.cube.mapping;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The mapping keys of one source statement, each with the values the statement is restricted to.
 * A mapping key without values is not restricted. The load filters are the requested filters the
 * statement serves.
 */
public class MappingCollection
{
	private MappingCube cube;

	/**
	 * Sorted, so the column order of a statement and the name do not depend on the order the keys
	 * were added in.
	 */
	private Map<MappingKey, Set<Object>> mappings = new TreeMap<MappingKey, Set<Object>>();

	private Set<Filter> loadFilters = new LinkedHashSet<Filter>();

	private boolean mapLineNumbers = false;

	public MappingCollection(MappingCube cube)
	{
		this.cube = cube;
	}

	public void setMapLineNumbers(boolean mapLineNumbers)
	{
		this.mapLineNumbers = mapLineNumbers;
	}

	public boolean isMappingLineNumbers()
	{
		return mapLineNumbers;
	}

	/**
	 * A null filter is ignored, so is one already added.
	 */
	public void addLoadFilter(Filter filter)
	{
		if (filter != null)
		{
			loadFilters.add(filter);
		}
	}

	public Collection<Filter> getLoadFilters()
	{
		return loadFilters;
	}

	/**
	 * Restricts the collection to the keys of the filter: each non-root key adds its mapping key
	 * with its values. Keys of the fact and line dimensions and keys without a mapping are
	 * skipped.
	 */
	public void addFilter(Filter filter) throws IOlapException
	{
		if (filter == null)
		{
			return;
		}
		Model model = cube.getModel();
		Dimension factDimension = model.getFactDimension();
		Dimension lineDimension = model.getLineDimension();
		for (Key key : filter.getKeys())
		{
			Dimension dimension = key.getDimension();
			if (key.isRoot() || dimension.equals(factDimension) || dimension.equals(lineDimension))
			{
				continue;
			}
			MappingKey mappingKey = cube.getMappingKey(key);
			if (mappingKey == null)
			{
				Log.trace("No mapping for " + key + " in " + cube);
				continue;
			}
			add(mappingKey, cube.getMappingValues(null, mappingKey, key));
		}
	}

	/**
	 * Adds the mapping key; values it already has are kept.
	 */
	public void add(MappingKey mappingKey)
	{
		if (!mappings.containsKey(mappingKey))
		{
			mappings.put(mappingKey, new LinkedHashSet<Object>());
		}
	}

	public void add(MappingKey mappingKey, Collection<Object> values)
	{
		add(mappingKey);
		if (values != null)
		{
			mappings.get(mappingKey).addAll(values);
		}
	}

	public Collection<MappingKey> getMappingKeys()
	{
		return mappings.keySet();
	}

	/**
	 * An empty set for a mapping key that is not in the collection.
	 */
	public Set<Object> getValues(MappingKey mappingKey)
	{
		Set<Object> values = mappings.get(mappingKey);
		if (values == null)
		{
			return new LinkedHashSet<Object>();
		}
		return values;
	}

	/**
	 * Built from the mapping keys (not the values), e.g. "[Region;L=1]/[Product;A=code]/", with
	 * "LINE" appended when line numbers are mapped.
	 */
	public String getName()
	{
		StringBuffer name = new StringBuffer();
		for (MappingKey mappingKey : mappings.keySet())
		{
			name.append(mappingKey.toString());
			name.append("/");
		}
		if (mapLineNumbers)
		{
			name.append("LINE");
		}
		return name.toString();
	}

	/**
	 * Splits the collection so that no mapping key has more than maxIn values. A key with more
	 * values is cut into chunks, and the parts are all combinations of the chunks, e.g. 1200 and
	 * 600 values with maxIn 500 give 3 x 2 = 6 parts. A maxIn of 0 or less does not split.
	 */
	public List<MappingCollection> split(int maxIn)
	{
		List<MappingCollection> parts = new ArrayList<MappingCollection>();
		MappingCollection first = new MappingCollection(cube);
		first.mapLineNumbers = mapLineNumbers;
		first.loadFilters.addAll(loadFilters);
		parts.add(first);
		for (Map.Entry<MappingKey, Set<Object>> entry : mappings.entrySet())
		{
			MappingKey mappingKey = entry.getKey();
			List<Object> values = new ArrayList<Object>(entry.getValue());
			if (maxIn <= 0 || values.size() <= maxIn)
			{
				for (MappingCollection part : parts)
				{
					part.add(mappingKey, values);
				}
				continue;
			}
			List<MappingCollection> newParts = new ArrayList<MappingCollection>();
			for (MappingCollection part : parts)
			{
				for (int from = 0; from < values.size(); from += maxIn)
				{
					MappingCollection newPart = part.getCopy();
					newPart.add(mappingKey, values.subList(from, Math.min(from + maxIn, values.size())));
					newParts.add(newPart);
				}
			}
			parts = newParts;
		}
		return parts;
	}

	/**
	 * The value sets and the list of load filters are copied, the filters themselves are shared.
	 */
	public MappingCollection getCopy()
	{
		MappingCollection copy = new MappingCollection(cube);
		copy.mapLineNumbers = mapLineNumbers;
		copy.loadFilters.addAll(loadFilters);
		for (Map.Entry<MappingKey, Set<Object>> entry : mappings.entrySet())
		{
			copy.mappings.put(entry.getKey(), new LinkedHashSet<Object>(entry.getValue()));
		}
		return copy;
	}

	public String toString()
	{
		return getName();
	}
}
