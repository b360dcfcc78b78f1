/*
 * Takes the chat messages queued in the caller's session under the attribute that the send worker
 * fills, returns them, and removes the attribute so the next call starts empty.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.ChatMessage;
import de.dorlevex.ws.user.impl.BasicWorkerImpl;

/**
 * Implementation for GetChatMessages Service<br>
 *
 */
public class GetChatMessagesImpl extends BasicWorkerImpl {

  private ChatMessage[] result;
  /**
   * Constructor
   */
  public GetChatMessagesImpl() {
    super("Get chat messages");
  }

  @Override
  public boolean needsProcess() {
    return false;
  }

  /**
   * Get new chat messages<br>
   * Throws: Throwable
   */
  public void perform(IOlapProcess process) throws Throwable {
    result = (ChatMessage[]) process.getSession().getAttribute("iolap.chatmessages");
    // When nothing is queued, the result is an empty array rather than null.
    if (result == null) {
      result = new ChatMessage[0];
    }
    process.getSession().removeAttribute("iolap.chatmessages");
  }
  
  public ChatMessage[] getResult() {
    return result;
  }
}
