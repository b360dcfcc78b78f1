/*
 * Broadcasts one chat message by appending it to the queued message array of each session the
 * session manager lists; the get worker later drains these arrays.
 */
package de.dorlevex.ws.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.server.process.Session;
import de.dorlevex.ws.data.ChatMessage;
import de.dorlevex.ws.user.impl.BasicWorkerImpl;

/**
 * Implementation for SendChatMessage Service<br>
 *
 */
public class SendChatMessageImpl extends BasicWorkerImpl {

  private ChatMessage msg;

  /**
   * Constructor
   */
  public SendChatMessageImpl(ChatMessage msg) {
    super("Send chat message");
    this.msg = msg;
  }

  @Override
  public boolean needsProcess() {
    return false;
  }

  /**
   * Send new chat messages<br>
   * Throws: Throwable
   */
  public void perform(IOlapProcess process) throws Throwable {
    ISessionManager sessionManager = Engine.getConfig().getSessionManager();
    for (Session session : sessionManager.getSessions()) {
      ChatMessage[] msgs = (ChatMessage[]) session.getAttribute("iolap.chatmessages");
      // A session with nothing queued gets a one-element array.
      if (msgs == null) {
        msgs = new ChatMessage[] { msg };
      } else {
        // The array is copied one element longer instead of being changed in place; for example,
        // two queued messages become a new array of three with this message last, which is then
        // stored back on the session.
        ChatMessage[] newMessages = new ChatMessage[msgs.length + 1];
        System.arraycopy(msgs, 0, newMessages, 0, msgs.length);
        newMessages[msgs.length] = msg;
        msgs = newMessages;
      }
      session.setAttribute("iolap.chatmessages", msgs);
    }
  }
}
