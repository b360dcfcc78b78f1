/*
 * Static task queue served by a pool of daemon worker threads. Tasks run highest priority first,
 * then lowest id first. Each worker polls with a one-second timeout so it sees the stop flag. It
 * drops tasks that should not run, requeues those that must wait, and otherwise runs the task and
 * logs any kept exception.
 */
package de.dorlevex.server.model.tasks;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TaskManager {
	private static PriorityBlockingQueue<QueueTask> queue = new PriorityBlockingQueue<>(10, new Comparator<QueueTask>() {
		public int compare(QueueTask o1, QueueTask o2) {
			// Example: priorities 1 and 0 give -1, so the priority-1 task is taken first.
			int c = o2.getPriority() - o1.getPriority();
			if (c != 0) {
				return c;
			}

			if (o1.getId() < o2.getId()) {
				return -1;
			} else if (o1.getId() > o2.getId()) {
				return 1;
			} else {
				return 0;
			}
		}
	});

	private static class WorkerThread extends Thread {
		private QueueTask currentTask;

		public WorkerThread(int n) {
			super("dorleVex Task Worker Thread " + n);
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!isStopped) {
				try {
					currentTask = queue.poll(1000, TimeUnit.MILLISECONDS);
					if (currentTask == null) {
						continue;
					}

					if (!currentTask.shouldPerform()) {
						continue;
					}

					// A waiting task is put back and the worker pauses up to a second; the task
					// keeps its original id, so it keeps its place among tasks of equal priority.
					if (currentTask.shouldWait()) {
						queue.add(currentTask);
						synchronized (this) {
							this.wait(1000);
						}
						continue;
					}
				} catch (InterruptedException e) {
					Log.error(e);
					currentTask = null;
				}

				if (currentTask == null) {
					continue;
				}

				if (currentTask.shouldPerform()) {
					try {
						Log.push(Log.debug("Executing task " + currentTask));
						currentTask.run();

						IOlapException exception = currentTask.getException();
						if (exception != null) {
							Log.error(exception);
						}
					} catch (Throwable e) {
						Log.error(e);
					} finally {
						if (interrupted()) {
							Log.debug(this + " was interrupted");
						}

						Log.pop();
					}
				}

				currentTask = null;
			}
		}

		/**
		 * Kills the running task's process, if any, then sets the shared static flag, which ends
		 * the loop of every worker, not only this one.
		 */
		public void setStopped() {
			if (currentTask != null) {
				IOlapProcess process = currentTask.getProcess();
				if (process != null) {
					process.kill();
				}
			}

			isStopped = true;
		}
	}

	private static volatile boolean isStopped = false;
	private static List<WorkerThread> threads = new ArrayList<>();

	public static void start(int taskWorkers) {
		for (int n = 1; n <= taskWorkers; n++) {
			WorkerThread thread = new WorkerThread(n);
			threads.add(thread);
			thread.start();
		}
	}

	public static void stop() {
		for (WorkerThread thread : threads) {
			thread.setStopped();
		}

		// Workers are not joined; each leaves its loop at its next check of the flag, within about
		// a second when idle.
		threads.clear();
	}

	public static void addTask(QueueTask task) {
		if (!task.shouldPerform()) {
			return;
		}

		queue.add(task);
	}

	public static void removeTask(long id) {
		QueueTask task = null;

		for (Iterator<QueueTask> i = queue.iterator(); i.hasNext();) {
			QueueTask t = i.next();
			if (t.getId() == id) {
				task = t;

				break;
			}
		}

		// An unknown id leaves task null, which the private overload ignores.
		removeTask(task);
	}

	public static void removeTasks(Object object) throws IOlapException {

		// Matches are collected first and removed afterwards, so the queue is not changed while it
		// is being iterated.
		List<QueueTask> toRemove = new ArrayList<QueueTask>();

		for (Iterator<QueueTask> i = queue.iterator(); i.hasNext();) {
			QueueTask task = i.next();
			if (task.belongsTo(object)) {
				toRemove.add(task);
			}
		}

		for (QueueTask task : toRemove) {
			removeTask(task);
		}
	}

	private static void removeTask(QueueTask task) {
		if (task == null) {
			return;
		}

		Log.debug("Removing task " + task + " from queue");

		IOlapProcess process = task.getProcess();
		if (process != null) {
			Log.debug("Killing task " + task);
			process.kill();
		}

		queue.remove(task);
	}

	public static boolean containsTask(QueueTask task) {
		QueueTask[] array = queue.toArray(new QueueTask[0]);
		for (QueueTask t : array) {
			if (t.isSame(task)) {
				return true;
			}
		}

		return false;
	}

	public static QueueTask[] listTasks() {
		// A TreeSet with the queue's comparator gives the snapshot in run order, which the queue's
		// own iterator does not guarantee.
		Set<QueueTask> result = new TreeSet<QueueTask>(queue.comparator());

		QueueTask[] array = queue.toArray(new QueueTask[0]);
		for (QueueTask t : array) {
			result.add(t);
		}

		return result.toArray(new QueueTask[0]);
	}
}
