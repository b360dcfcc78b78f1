/*
 * Produces one text per thread found: its name and state, then one stack frame per line, each line
 * ending in a newline.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements reading all active threads
 */
public class ListThreadsImpl extends BasicWorkerImpl {
	private String[] _result;
	
	public ListThreadsImpl() {
		super("List active threads");
	}
	
	@Override
	public void perform(IOlapProcess process) throws Throwable {
		List<String> result = new ArrayList<String>();
		// activeCount is only an estimate; enumerate fills at most the array's length, and slots
		// it does not fill stay null, which the loop skips.
		Thread[] threads = new Thread[Thread.activeCount()];
		Thread.enumerate(threads);
		for (int n = 0; n < threads.length; n++) {
			if (threads[n] != null) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(threads[n].getName() + " (" + threads[n].getState() + ")\n");
				StackTraceElement[] stack = threads[n].getStackTrace();
				for (int m = 0; m < stack.length; m++) {
					buffer.append(stack[m].toString() + "\n");
				}
				result.add(buffer.toString());
			}
		}
		_result = result.toArray(new String[0]);
	}

	public String[] getResult() {
		return _result;
	}
}
