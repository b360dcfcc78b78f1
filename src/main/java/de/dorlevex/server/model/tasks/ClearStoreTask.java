/*
 * Queued task that clears each offline cube in its store list, in list order, within the task's
 * own process.
 */
package de.dorlevex.server.model.tasks;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.process.IOlapProcess;

import java.util.List;

public class ClearStoreTask extends BasicStoreTask {
	public ClearStoreTask(Model model, List<Cube> stores) {
		super(model, stores);
	}

	public String getName() throws IOlapException {
		return "Clear stores " + getStore() + " of model " + getModel().getName();
	}

	public ClearStoreTask(Model model, String storeName) throws IOlapException {
		super(model, storeName);
	}

	public void perform(IOlapProcess process) throws IOlapException {
		try {
			for (Cube cube : getStore()) {
				if (cube instanceof OfflineCube) {
					OfflineCube factMap = (OfflineCube) cube;
					factMap.clear(process);
				}
			}
		} catch (Throwable e) {
			// Any throwable, Errors included, sets the model online with this message and the
			// cause attached, then is rethrown as an IOlapError, so the loop stops at the first
			// failing store.
			String message = "Store clear failed (" + e.getMessage() + ")";

			getModel().setState(Model.STATE_ONLINE, message, e);
			throw new IOlapError(e.getMessage(), e);
		}
	}
}
