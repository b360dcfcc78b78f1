/*
 * Groups mapping matches into MappingCollection objects stored under a generated name. add groups
 * a match's keys by dimension and forms every combination of one key per dimension. Each
 * combination's name picks or creates a collection, which receives the match's filter and the
 * value sets of those keys. split later rebuilds each collection, dropping value lists the
 * dimension may omit, and cuts it into parts bounded by the cube's max IN count.
 */
package de.dorlevex.server.model.cube.mapping;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Store all relevant information about a mapping operation
 *
 */
public class NamedMappingCollections
{
  /**
   * Collections by generated name; as a HashMap it has no defined iteration order.
   */
  private Map<String, MappingCollection> mappingCollections;
  private MappingCube cube;

  public NamedMappingCollections(MappingCube cube)
  {
    mappingCollections = new HashMap<String, MappingCollection>();
    this.cube = cube;
  }

  public void add(MappingCubeMatchInfo match) throws IOlapException
  {
    if (match == null)
    {
      return;
    }
    Map<MappingKey, Set<Object>> pairs = match.getPairs();
    Map<Dimension, Set<MappingKey>> keysByDimension = getKeysByDimension(pairs);
    List<Dimension> dims = new ArrayList<Dimension>();
    dims.addAll(keysByDimension.keySet());
    // Product of the key counts per dimension: dimension A with 2 keys and B with 3 gives 6
    // combinations. With no pairs the product stays 1, giving one combination with an empty name,
    // or "LINE".
    int size = 1;
    for (Dimension dim : keysByDimension.keySet())
    {
      size *= keysByDimension.get(dim).size();
    }
    for (int pos = 0; pos < size; pos++)
    {
      StringBuffer name = new StringBuffer();
      // Decodes pos as a mixed-radix number with the last dimension varying fastest. For A(2),
      // B(3), pos 4 gives B index 4 % 3 = 1, then div = 3 and A index (4 / 3) % 2 = 1.
      long div = 1;
      MappingKey[] keys = new MappingKey[dims.size()];
      for (int n = dims.size() - 1; n >= 0; n--)
      {
        Dimension dim = dims.get(n);
        // Each pass copies the set into a fresh list, so indices only line up across passes
        // because the unchanged set yields the same order each time.
        List<MappingKey> dkeys = new ArrayList<MappingKey>(keysByDimension.get(dim));
        int i = (int)(pos / div) % dkeys.size();
        div *= dkeys.size();
        keys[n] = dkeys.get(i);
        name.append(keys[n].toString());
        name.append("/");
      }
      // The suffix keeps line-number mappings in collections separate from plain mappings with the
      // same keys.
      if (match.isMappingLineDimension())
      {
        name.append("LINE");
      }
      String keyMapName = name.toString();
      MappingCollection mappingCollection = mappingCollections.get(keyMapName);
      if (mappingCollection == null)
      {
        mappingCollection = new MappingCollection(cube);
        mappingCollection.setMapLineNumbers(match.isMappingLineDimension());
        mappingCollections.put(keyMapName, mappingCollection);
      }
      // The match's filter is added to every combination's collection.
      mappingCollection.addLoadFilter(match.getFilter());
      for (int n = 0; n < keys.length; n++)
      {
        // Each key contributes its full value set from the match's pairs.
        Set<Object> values = pairs.get(keys[n]);
        mappingCollection.add(keys[n], values);
      }
    }
  }

  /**
   * Keys that are equal collapse in the HashSet, so each dimension lists each key once.
   */
  private Map<Dimension, Set<MappingKey>> getKeysByDimension(Map<MappingKey, Set<Object>> pairs)
  {
    Map<Dimension, Set<MappingKey>> keys = new HashMap<Dimension, Set<MappingKey>>();
    for (MappingKey key : pairs.keySet())
    {
      Set<MappingKey> dimensionKeys = keys.get(key.getDimension());
      if (dimensionKeys == null)
      {
        dimensionKeys = new HashSet<MappingKey>();
        keys.put(key.getDimension(), dimensionKeys);
      }
      dimensionKeys.add(key);
    }
    return keys;
  }

  public Collection<MappingCollection> getMappingCollections()
  {
    return mappingCollections.values();
  }

  public int size()
  {
    return mappingCollections.size();
  }

  /**
   * Concatenates the parts of every collection and logs the collection count before and after and
   * the time taken; the log level pushed here is popped in finally.
   */
  public List<MappingCollection> split() throws IOlapException
  {
    long t0 = System.currentTimeMillis();
    Log.push(Log.debug("Splitting keymaps"));
    try
    {
      List<MappingCollection> splittedKeyMaps = new ArrayList<MappingCollection>();
      for (MappingCollection mc : mappingCollections.values())
      {
        splittedKeyMaps.addAll(reduceAndSplit(mc));
      }
      long t1 = System.currentTimeMillis();
      long split = t1 - t0;
      Log.debug("KeyMaps split (" + mappingCollections.values().size() + " to " + splittedKeyMaps.size() + ", "
          + (split / 1000.0) + "s)");
      return splittedKeyMaps;
    }
    finally
    {
      Log.pop();
    }
  }

  private List<MappingCollection> reduceAndSplit(MappingCollection collection) throws IOlapException
  {
    try
    {
      Log.push(Log.debug("Splitting KeyMap " + collection.getName()));
      MappingCollection reduced;
      // Line-number collections are split unchanged. Others are rebuilt with the same load
      // filters, and each key keeps its values unless the dimension's canOmit accepts the cube's
      // omit percentage, omit limit and the value count.
      if (!collection.isMappingLineNumbers())
      {
        reduced = new MappingCollection(cube);
        reduced.setMapLineNumbers(collection.isMappingLineNumbers());
        for (Filter filter : collection.getLoadFilters())
        {
          reduced.addLoadFilter(filter);
        }
        for (MappingKey mapkey : collection.getMappingKeys())
        {
          Dimension dim = mapkey.getDimension();
          String attr = mapkey.getAttribute();
          Collection<Object> svalues = collection.getValues(mapkey);
          double omitPercentage = cube.getOmitPercentage(mapkey);
          int omitLimit = cube.getOmitLimit(mapkey);
          if (dim.canOmit(attr, omitPercentage, omitLimit, svalues.size()))
          {
            // The key stays in the collection but its value list is dropped.
            reduced.add(mapkey);
            Log.trace("Omitting " + svalues.size() + " keys for mapping-key " + mapkey);
          }
          else
          {
            reduced.add(mapkey, svalues);
            Log.trace("Keeping " + svalues.size() + " keys for mapping-key " + mapkey);
          }
        }
      }
      else
      {
        reduced = collection;
        Log.trace("No reduction (KeyMap is using line-numbers)");
      }
      int maxInCount = cube.getMaxINCount();
      // The reduced collection is cut into parts using the cube's max IN count.
      List<MappingCollection> splits = reduced.split(maxInCount);
      Log.debug("KeyMap " + collection.getName() + " split into " + splits.size() + " parts (max in count = " + maxInCount
          + ")");
      return splits;
    }
    finally
    {
      Log.pop();
    }
  }

  /**
   * Replaces any collection already stored under the same name.
   */
  public void add(MappingCollection c)
  {
    mappingCollections.put(c.getName(), c);
  }
}
