/*
 * Queued task that synchronizes a whole model. It handles the dimensions that need it, or all of
 * them on rebuild, together with their dependents, then every cube, followed by one commit. While
 * it runs, the model is marked build or sync and this thread is its build thread. Success sets the
 * model online and logs a timed event; failure rolls back, records the message and stamps a new
 * error time.
 */
package de.dorlevex.server.model.tasks;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.impl.ModelHelper;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Set;
import java.util.TreeSet;

public class SynchronizeTask extends BasicModelTask {
	/**
	 * When true, every non-imported dimension is synchronized and the model is marked build; when
	 * false, only dimensions reporting needsSynchronize are.
	 */
	private boolean rebuild;

	public SynchronizeTask(Model model, boolean rebuild) {
		super(model);
		this.rebuild = rebuild;
	}

	@Override
	public boolean belongsTo(Object object) throws IOlapException {
		if (getModel() == object) {

			return true;
		} else {

			return false;
		}
	}

	@Override
	public String getName() {
		return "Synchronize model " + getModel().getName();
	}

	@Override
	public boolean isSame(QueueTask task) {
		if (!(task instanceof SynchronizeTask)) {
			return false;
		}

		SynchronizeTask other = (SynchronizeTask) task;

		if (!getModel().equals(other.getModel())) {
			return false;
		}

		// A rebuild and a plain sync of the same model are distinct tasks, so both may be queued.
		if (rebuild != other.rebuild) {
			return false;
		}

		return true;
	}

	@Override
	public void perform(IOlapProcess process) {
		if (!shouldPerform()) {
			return;
		}

		Model model = getModel();

		long start = System.currentTimeMillis();
		// Tracks the push so the finally block pops only a frame that was really pushed; the
		// error-timeout return below happens before the push.
		boolean logPushed = false;
		try {
			long errorTimestamp = model.getErrorTimestamp();
			// Example: an error at 10000 ms with a 60000 ms timeout gives 70000, and any run
			// before that returns at once with the state untouched.
			long errorClearTimestamp = errorTimestamp + model.getErrorTimeout();
			if (System.currentTimeMillis() < errorClearTimestamp) {
				Log.debug("Synchronize skipped due to previous errors");

				return;
			}

			model.setState(rebuild ? Model.STATE_BUILD : Model.STATE_SYNC);

			Log.push(Log.debug("Synchronizing model '" + model + "'"));
			logPushed = true;
			model.setBuildThread(Thread.currentThread(), process);

			long timeout = model.getBuildTimeout();
			Log.debug("Synchronize timeout = " + timeout / 1000.0 + "s");
			long timeoutTimestamp = start + timeout;
			process.setTimeoutTimestamp(timeoutTimestamp);

			// Find dimensions to be synced. Include dependent dimensions as well
			Set<Dimension> dimensions = new TreeSet<Dimension>(new DimensionOrdinalComparator(model));
			// The TreeSet runs dimensions lowest ordinal first and drops dependents already added,
			// so each ordinal is synchronized at most once.
			for (Dimension dimension : model.getDimensions()) {
				if (model.isImported(dimension)) {
					// No syncing for imported dimensions
					continue;
				}

				if (!rebuild) {
					if (!dimension.needsSynchronize()) {
						continue;
					}
				}

				dimensions.add(dimension);
				dimensions.addAll(model.findDependentDimensions(dimension));
			}

			if (!dimensions.isEmpty()) {
				// The preprocessor runs only when at least one dimension is due, and before any of
				// them.
				Runnable preprocessor = model.getPreprocessor();
				if (preprocessor != null) {
					Log.push(Log.debug("Executing preprocessor"));
					try {
						preprocessor.run();
					} finally {
						Log.pop();
					}
				}

				for (Dimension dimension : dimensions) {
					process.checkInterrupt();

					if (model.isImported(dimension)) {
						continue;
					}

					if (dimension.isSynchronizing()) {
						continue;
					}
					
					dimension.synchronize(process);
				}
			}

			syncCubes(process);

			// commit reports whether anything was committed; the event is logged only then, while
			// the data-folder cleanup runs either way.
			boolean comitted = model.commit(process);
			model.setState(Model.STATE_ONLINE);

			ModelHelper.cleanUpDataFolder(model);

			if (comitted) {
				long duration = System.currentTimeMillis() - start;
				EventLog.log(EventLog.EVENT_MODEL_SYNC, process.getSession(), model.getName(), null, null, duration);
			}
		} catch (Throwable e) {
			Log.push(Log.warn("Synchronize of model " + model.getName() + " failed (" + e.getMessage() + ")"));
			Log.error(e);
			Log.pop();

			// A failing rollback is only printed, so the state and error timestamp below are still
			// set.
			try {
				model.rollback(process);
			} catch (IOlapException e1) {
				e1.printStackTrace();
			}

			String message = "Synchronize failed (" + e.getMessage() + ")";
			model.setState(Model.STATE_ONLINE, message, e);
			model.setErrorTimestamp(System.currentTimeMillis());

			long duration = System.currentTimeMillis() - start;
			EventLog.log(EventLog.EVENT_MODEL_SYNC, process.getSession(), model.getName(), null, null, duration, e);
		} finally {
			// Ignore errors in cleanup
			try {
				// Clearing the build thread may throw IOlapError; it is swallowed so the log frame
				// is still popped.
				model.setBuildThread(null, null);
			} catch (IOlapError e) {
				// Ignore
			}

			if (logPushed) {
				Log.pop();
			}
		}
	}

	/**
	 * Synchronizes every cube in its own child process. A failing cube that has a failover cube is
	 * logged and closed, and the loop continues; any other failure is rethrown and aborts the
	 * whole synchronize.
	 */
	private void syncCubes(IOlapProcess process) throws IOlapException, LicenseException, Throwable {
		for (Cube cube : getModel().getCubes()) {
			process.checkInterrupt();
			
			IOlapProcess cubeProcess = new IOlapProcess("Build cube " + cube);
			cubeProcess.setParentProcess(process);
			try {
				cube.synchronize(cubeProcess);
			} catch (Throwable e) {
				if (cube.hasFailoverCube()) {
					Log.error(e);
					Log.warn("Build of " + cube + " failed, using source-cube as failover");
					cube.close(cubeProcess);
				} else {
					throw e;
				}
			} finally {
				cubeProcess.setFinished();
			}
		}
	}
}
