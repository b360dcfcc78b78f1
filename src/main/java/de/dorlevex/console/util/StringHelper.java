package de.dorlevex.console.util;

import java.util.Vector;

/**
 * String manipulation helper
 */
public class StringHelper {
  /**
   * Split a string into substring by a given delimiter
   * @param in Input string
   * @param delimiter Delimiter
   * @return Substrings
   */
  public static String[] splitString(String in, String delimiter) {
    // A null input gives null, not an empty array.
    if (in == null) {
      return null;
    }
    final int inLen = in.length();
    if (inLen == 0) {
      // An empty input gives no elements instead of one empty string.
      return new String[0];
    }
    final int dl = delimiter.length();
    Vector result = new Vector();
    int pos1 = 0;
    int pos2 = in.indexOf(delimiter);
    while (pos2 != -1) {
      result.addElement(in.substring(pos1, pos2));
      pos1 = pos2 + dl;
      pos2 = in.indexOf(delimiter, pos1);
    }
    // The text after the last delimiter is always added, so "a,b," gives "a", "b" and "".
    result.addElement(in.substring(pos1));
    String[] array = new String[result.size()];
    result.copyInto(array);
    return array;
  }
}
