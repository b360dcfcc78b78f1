/*
 * Reports running processes as ProcessInfo objects, either all listed processes or those with the
 * given IDs. Reading a process's details may fail, and such a process is turned into null.
 * needsProcess returns false.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.ProcessInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements getting informations on a process list 
 */
public class ListProcessesImpl extends BasicWorkerImpl {
	private String[] processIds;
	
	private ProcessInfo[] _result;

	public ListProcessesImpl(String[] processIds) {
		super("List processes");
		this.processIds = processIds;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		List<ProcessInfo> result = new ArrayList<ProcessInfo>();
		// With null IDs every listed process is reported; null entries and processes whose info
		// could not be read are dropped, so positions carry no meaning.
		if (this.processIds == null) {
			for (IOlapProcess otherProcess : IOlapProcess.listProcesses()) {
				if (otherProcess != null) {
					ProcessInfo info = createProcessInfo(otherProcess);
					if (info != null) {
						result.add(info);
					}
				}
			}
		} else {
			// With IDs given, the result stays aligned with the input: an unknown ID or an
			// unreadable process leaves null at that index.
			for (String processId : this.processIds) {
				IOlapProcess otherProcess = IOlapProcess.getProcess(processId);
				if (otherProcess == null) {
					result.add(null);
				} else {
					result.add(createProcessInfo(otherProcess));
				}
			}
		}
		_result = result.toArray(new ProcessInfo[0]);
	}
	
	private ProcessInfo createProcessInfo(IOlapProcess process) { 
		ProcessInfo processInfo = new ProcessInfo();
		// Any exception while reading, for example from getSession, discards the whole entry
		// instead of returning a partly filled one.
		try {
			processInfo.id = process.getProcessId();
			processInfo.sessionId = process.getSession().getId();
			processInfo.query = process.getName();
			processInfo.user = process.getSession().getUser() == null ? "Unknown" : process.getSession().getUser();
			// Both times are measured from the start time: with start 1000 and timeout timestamp
			// 31000, timeout is 30000.
			processInfo.timeElapsed = System.currentTimeMillis() - process.getStartTime();
			processInfo.timeout = process.getTimeoutTimestamp() - process.getStartTime();
			processInfo.progress = process.getProgress();
		} catch (Throwable t) {
			// Skip processes whose information cannot be read
			return null;
		}
		return processInfo;
	}
	
	public ProcessInfo[] getResult() {
		return _result;
	}
	
	@Override
	public boolean needsProcess() {
		return false;
	}
}
