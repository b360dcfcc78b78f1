/*
 * Copies id, name, timestamp and priority of each task returned by TaskManager.listTasks into
 * TaskInfo objects, keeping the returned order; needsProcess returns false.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.model.tasks.QueueTask;
import de.dorlevex.server.model.tasks.TaskManager;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.TaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all tasks in the task queue
 */
public class ListTasksImpl extends BasicWorkerImpl {
	
	private TaskInfo[] _result;

	public ListTasksImpl() {
		super("List tasks");
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		QueueTask[] tasks = TaskManager.listTasks();
		
		List<TaskInfo> infos = new ArrayList<TaskInfo>();
		for (QueueTask task : tasks) {
			// The info is added to the list before its fields are filled; this works because the
			// list holds the same reference.
			TaskInfo info = new TaskInfo();
			infos.add(info);
			info.id = task.getId();
			info.name = task.getName();
			info.timestamp = task.getTimestamp();
			info.priority = task.getPriority();
		}
		
		_result = infos.toArray(new TaskInfo[0]);
	}
	
	public TaskInfo[] getResult() {
		return _result;
	}
	
	@Override
	public boolean needsProcess() {
		return false;
	}
}
