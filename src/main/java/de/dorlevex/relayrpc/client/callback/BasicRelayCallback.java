/*
 * Base for relay callbacks that splits one messages string into a success part and an error part
 * at the delimiter \,\.
 */
package de.dorlevex.relayrpc.client.callback;

public abstract class BasicRelayCallback<T> implements RelayCallback<T> {
  
  private static final String MSG_DELIMITER = "\\,\\";

  /**
   * Returns the whole string when the delimiter is absent. For example, "Saved\,\Failed" yields
   * "Saved".
   */
  protected static String firstPart(String messages) {
    if (messages == null) {
      return null;
    }
    int index = messages.indexOf(MSG_DELIMITER);
    if (index == -1) {
      return messages;
    }
    return messages.substring(0, index);
  }

  /**
   * Returns null when there is no delimiter, so a single message gives no error part.
   * "Saved\,\Failed" yields "Failed".
   */
  protected static String lastPart(String messages) {
    if (messages == null) {
      return null;
    }
    int index = messages.indexOf(MSG_DELIMITER);
    if (index == -1) {
      return null;
    }
    return messages.substring(index + MSG_DELIMITER.length());
  }

}
