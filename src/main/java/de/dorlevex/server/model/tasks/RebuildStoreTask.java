/*
 * Queued task that rebuilds each offline cube in its store list in turn, each in its own child
 * process. For each cube, the model is marked syncing with this thread as build thread. It is then
 * committed on success or rolled back on failure, set back online, and the build thread is
 * cleared.
 */
package de.dorlevex.server.model.tasks;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.process.IOlapProcess;

import java.util.List;

public class RebuildStoreTask extends BasicStoreTask {
	public RebuildStoreTask(Model model, List<Cube> stores) {
		super(model, stores);

	}

	public String getName() throws IOlapException {
		return "Rebuild stores " + getStore() + " of model " + getModel().getName();
	}

	@Override
	public void perform(IOlapProcess process) throws IOlapException {
		Model model = getModel();

		for (Cube cube : getStore()) {
			if (cube instanceof OfflineCube) {
				OfflineCube offlineCube = (OfflineCube) cube;

				IOlapProcess cubeProcess = new IOlapProcess("Build store " + cube);
				cubeProcess.setParentProcess(process);
				
				model.setBuildThread(Thread.currentThread(), process);
				model.setState(Model.STATE_SYNC);

				try {
					try {
						offlineCube.rebuild(cubeProcess);
					} finally {
						cubeProcess.setFinished();
					}
					
					model.commit(process);
					model.setState(Model.STATE_ONLINE);
				} catch (Throwable e) {
					String message = "Store rebuild failed ( " + offlineCube.getName() + " / " + e.getMessage() + ")";
					model.rollback(process);
					model.setState(Model.STATE_ONLINE, message, e);
					
					Log.error(e);
				} finally {
					getModel().setBuildThread(null, null);
				}
			}
		}
	}

	@Override
	public boolean shouldPerform() {
		for (Cube cube : getStore()) {
			if (cube instanceof OfflineCube) {
				OfflineCube sqlCube = (OfflineCube) cube;

				// One store that is not building is enough to return true, skipping the base
				// checks; those apply only when every offline store is building.
				if (!sqlCube.isBuilding()) {
					return true;
				}
			}
		}

		return super.shouldPerform();
	}
}
