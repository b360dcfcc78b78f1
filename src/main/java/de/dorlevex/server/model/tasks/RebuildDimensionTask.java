package de.dorlevex.server.model.tasks;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.List;

public class RebuildDimensionTask extends QueueTask {
	private Model model;
	private Dimension dimension;

	public RebuildDimensionTask(Model model, Dimension dimension) {
		this.model = model;
		this.dimension = dimension;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public boolean isSame(QueueTask task) {
		if (!(task instanceof RebuildDimensionTask)) {
			return false;
		}
		
		RebuildDimensionTask other = (RebuildDimensionTask) task;
		
		if (!model.equals(other.model)) {
			return false;
		}
		
		if (!dimension.equals(other.dimension)) {
			return false;
		}
		
		return true;
	}

	@Override
	public boolean belongsTo(Object object) throws IOlapException {
		if (model == object) {

			return true;
		} else {

			return false;
		}
	}

	@Override
	public String getName() {
		return "Rebuild dimension " + dimension.getName();
	}
	
	/**
	 * Sets state 3 and a deadline from the build timeout. Reloads this dimension's keys, then
	 * those of every dependent dimension not already synchronizing, then commits and sets state 2.
	 * An imported dimension returns early with no commit and state 2 set again. The build thread is
	 * cleared in every case.
	 */
	@Override
	public void perform(IOlapProcess process) throws IOlapException {
		try {
			model.setBuildThread(Thread.currentThread(), process);
			model.setState(Model.STATE_SYNC);
			
			process.setTimeoutTimestamp(System.currentTimeMillis() + model.getBuildTimeout());
			
			if (model.isImported(dimension)) {
				model.setState(Model.STATE_ONLINE);
				return;
			}
			
			dimension.reloadKeys(process);

			// Reload the keys of all dependent dimensions as well
			List<Dimension> dependendDimensions = model.findDependentDimensions(dimension);
			while (dependendDimensions.size() > 0) {
				// This shadows the field, so the catch block still rolls back the task's own
				// dimension.
				Dimension dimension = dependendDimensions.remove(0);
				
				if (dimension.isSynchronizing()) {
					continue;
				}
				
				dimension.reloadKeys(process);
			}
			
			model.commit(process);
			model.setState(Model.STATE_ONLINE);
			
		} catch (Throwable e) {
			dimension.rollback(process);
			
			String message = "Dimension rebuild failed (" + e.getMessage() + ")";
			model.setState(Model.STATE_ONLINE, message, e);

			throw new IOlapError(e.getMessage(), e);
		} finally {
			model.setBuildThread(null, null);
		}
	}
}
