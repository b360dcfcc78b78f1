/*
 * Sort wrapper pairing a Key with a comparable value. Ordering is by value first, then by id, with
 * the whole result multiplied by reverse (1 or -1) to flip direction.
 */
package de.dorlevex.server.util;

import de.dorlevex.server.model.Key;

public class KeySorter implements Comparable<KeySorter> {
  
  public Key key;
  public Comparable<Object> value;
  public int id;
  /**
   * 1 for ascending, -1 for descending; the boolean constructor maps true to -1.
   */
  public int reverse;
  
  public KeySorter(Key key, Comparable<Object> value, int id, boolean reverse)
  {
    this(key, value, id, reverse ? -1 : 1);
  }

  public KeySorter(Key key, Comparable<Object> value, int id, int reverse)
  {
    this.key = key;
    this.value = value;
    this.id = id;
    this.reverse = reverse;
  }
  
  public int compareTo(KeySorter other)
  {
    Comparable v1 = this.value;
    Comparable v2 = other.value;
    // Numbers are widened to Double so mixed types such as Integer and Long compare by value.
    if (v1 instanceof Number) {
      v1 = new Double(((Number)v1).doubleValue());
    }
    if (v2 instanceof Number) {
      v2 = new Double(((Number)v2).doubleValue());
    }
    int c1 = v1.compareTo(v2);
    if (c1 != 0) {
      return c1 * reverse;
    }
    // Equal values are tie-broken by id. For example, ids 3 and 5 with reverse -1 give (3-5)*-1 =
    // 2, so 3 sorts after 5.
    return (id - other.id) * reverse;
  }
  
}
