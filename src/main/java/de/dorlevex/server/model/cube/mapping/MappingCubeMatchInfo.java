/*
 * Holds one match of a filter against a mapping cube: a factor, the fact filters that matched, the
 * filter itself, the leftover filters and the mapping-key-to-values pairs. prepare hands the match
 * to the cube's state for a given matrix. It adds the match filters to the cube's current
 * match-filter set and passes itself to the cube's NamedMappingCollections, which turns the pairs
 * into named collections. The getters return the stored references as they are.
 */
package de.dorlevex.server.model.cube.mapping;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Matcher;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("javadoc")
public class MappingCubeMatchInfo implements MatchInfo
{
  private int factor;
  private Collection<Filter> matchFilters;
  private Filter filter;
  private Collection<Filter> restFilters;
  private Map<MappingKey, Set<Object>> pairs;
  private boolean mapLineDimension;
  private MappingCube cube;

  public MappingCubeMatchInfo(MappingCube cube, int factor, Collection<Filter> matchFilters, Filter filter, Collection<Filter> restFilters,
      Map<MappingKey, Set<Object>> pairs, boolean mapLineDimension)
  {
    this.cube = cube;
    this.factor = factor;
    this.matchFilters = matchFilters;
    this.filter = filter;
    this.restFilters = restFilters;
    this.pairs = pairs;
    this.mapLineDimension = mapLineDimension;
  }

  public int getFactor()
  {
    return factor;
  }

  public Matcher getSource()
  {
    return cube;
  }

  public Filter getFilter()
  {
    return filter;
  }

  public Collection<Filter> getRestFilters()
  {
    return restFilters;
  }

  public Map<MappingKey, Set<Object>> getPairs()
  {
    return pairs;
  }

  public boolean isMappingLineDimension()
  {
    return mapLineDimension;
  }

  @Override
  public String toString()
  {
    // Only the factor is shown; a factor of 3 prints "BATCH:3".
    return new StringBuilder().append("BATCH:").append(factor).toString();
  }

  /**
   * Changes the set and collections the cube returns for this matrix. The filters are added before
   * keymaps.add runs, so if that call throws, the filters stay added. The result is true whenever
   * no exception occurs.
   */
  public boolean prepare(Matrix matrix, Collection<Filter> newTodoFilters) throws IOlapException
  {
    Set<Filter> factmatches = cube.getCurrentMatchFilters(matrix);
    NamedMappingCollections keymaps = cube.getCurrentNamedMappingCollections(matrix);
    factmatches.addAll(matchFilters);
    keymaps.add(this);
    return true;
  }

  public Collection<Filter> getFactMatchFilters()
  {
    return matchFilters;
  }
}
