/*
 * Shared base for tasks that act on a list of store cubes of one model, given directly or found by
 * name among the model's offline cubes. It runs with priority 1, ahead of the default 0, and two
 * tasks count as duplicates when they are the same class with equal models and equal store lists.
 */
package de.dorlevex.server.model.tasks;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.offline.OfflineCube;

import java.util.ArrayList;
import java.util.List;

abstract class BasicStoreTask extends BasicModelTask {
	private List<Cube> _stores = null;

	protected BasicStoreTask(Model model, List<Cube> stores) {
		super(model);

		_stores = stores;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public boolean isSame(QueueTask task) {
		if (task.getClass() != getClass()) {
			return false;
		}

		BasicStoreTask other = (BasicStoreTask) task;

		if (!getModel().equals(other.getModel())) {
			return false;
		}

		if (!_stores.equals(other._stores)) {
			return false;
		}

		return true;
	}

	protected BasicStoreTask(Model model, String storeName) throws IOlapException {
		super(model);

		_stores = find(storeName);
	}

	/**
	 * Returns a one-element list holding the first offline cube whose name equals storeName; cubes
	 * of other types are skipped, and no match throws.
	 */
	private List<Cube> find(String storeName) throws IOlapException {
		for (Cube cube : getModel().getCubes()) {
			if (cube instanceof OfflineCube) {
				OfflineCube sqlCube = (OfflineCube) cube;
				if (storeName.equals(sqlCube.getName())) {
					List<Cube> result = new ArrayList<>();
					result.add(sqlCube);

					return result;
				}
			}
		}

		throw new IOlapException("Unknown store '" + storeName + "'");
	}

	protected List<Cube> getStore() {
		return _stores;
	}
}
