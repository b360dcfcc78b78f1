/*
 * A daemon thread polls the query service every two seconds for the processes registered by id,
 * and passes each process's progress to its ExecutorThread. addThread and removeThread change the
 * map under its lock, while run works on a copy.
 */
package de.dorlevex.web.server;

import de.dorlevex.relayrpc.server.ExecutorThread;
import de.dorlevex.ws.data.ProcessInfo;
import de.dorlevex.ws.interfaces.QueryService;

import java.util.HashMap;
import java.util.Map;

/*
 * Provide progress infos for user requests.
 */
public class ProgressTransferThread extends Thread {

	/**
	 * Polling pause in milliseconds.
	 */
	private static final long INTERVAL = 2000;

	private QueryService queryService;
	private Map<String, ExecutorThread> threads = new HashMap<String, ExecutorThread>();
	
	public ProgressTransferThread(QueryService queryService) {
		super("dorleVex Progress Control");
		setDaemon(true);
		this.queryService = queryService;
	}
	
	public void run() {
		while (!isInterrupted()) {

			Map<String, ExecutorThread> tmpThreads = null;
			// Copied under the lock, so the backend call runs without blocking addThread and
			// removeThread.
			synchronized (threads) {
				tmpThreads = new HashMap<String, ExecutorThread>(threads);
			}

			try {
				if (!tmpThreads.isEmpty()) {
					ProcessInfo[] infos = queryService.listProcesses(tmpThreads.keySet()
							.toArray(new String[0]));
					for (ProcessInfo info : infos) {
						if (info != null) {
							ExecutorThread control = tmpThreads.get(info.id); 
							// Percent is turned into a fraction, for example 45 gives 0.45.
							control.setSubProgress(info.progress / 100d);
						}
					}
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		
			try {
				// An interrupt during the pause ends the loop.
				sleep(INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Threads that are not ExecutorThreads are ignored.
	 */
	public void addThread(String id, Thread thread) {
		synchronized (threads) {
			if (thread instanceof ExecutorThread) {
				threads.put(id, (ExecutorThread)thread);
			}
		}
	}

	/**
	 * Returns whether no registered threads remain.
	 */
	public boolean removeThread(String id) {
		synchronized (threads) {
			threads.remove(id);
			return threads.isEmpty();
		}
	}

}
