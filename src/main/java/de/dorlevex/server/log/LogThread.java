package de.dorlevex.server.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Daemon consumer of log Nodes: producers append under the queue's monitor and wake it. Each pass
 * waits while the queue is empty, then, still holding the lock, sends every queued node to each
 * listener whose session matches (a null session matches all) and whose severity is at least the
 * node's. It then empties the queue.
 */
public class LogThread extends Thread {

	private List<Node> queue = new ArrayList<Node>();
	private volatile boolean isStopped;

	public LogThread() {
		setName("dorleVex Logging Thread");
		setDaemon(true);
	}
	
	public void addLogEntry(Node node) {
		synchronized (queue) {
			queue.add(node);
			queue.notifyAll();
		}
	}
	
	public void run() {
		while (!isStopped) {
			try {
				synchronized (queue) {
					if (queue.isEmpty()) {
						queue.wait();
					}
					List<LogListener> listeners = LogManager.getLogListeners();
					if (!listeners.isEmpty()) {
						for (Node node : queue) {
							for (LogListener listener : listeners) {
								String listenerSession = listener.getSessionId();
								if ((listenerSession == null) || listenerSession.equals(node.getSessionID())) {
									// Nur in dem Fall muss was geschrieben werden
									if (listener.getServerity() >= node.getServerity()) {
										listener.writeLogEntry(node);
									}
								}
							}
						}
					}
					queue.clear();
				}
			} catch (InterruptedException e) {
				// Ende
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only sets the flag; the loop checks it before its next wait.
	 */
	public void setStopped() {
		isStopped = true;
	}
	
}
