/*
 * Worker that asks TaskManager to remove the task with the given id; perform makes no check of its
 * own on the id.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.model.tasks.TaskManager;
import de.dorlevex.server.process.IOlapProcess;

public class KillTaskImpl extends BasicWorkerImpl {

	private long taskId;
	
	public KillTaskImpl(long taskId) {
		super("Kill task " + taskId);
		this.taskId = taskId;
	}
	
	@Override
	public void perform(IOlapProcess serverProcess) throws Throwable {
		TaskManager.removeTask(taskId);
	}

}
