/*
 * Base for queued tasks bound to one model. Only the model's name is kept, and getModel looks the
 * model up again on every call, returning null if the lookup throws. The perform and wait checks
 * use that lookup, so a task whose model is gone is dropped, and one whose model is not online is
 * held back.
 */
package de.dorlevex.server.model.tasks;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Model;

/**
 * This task should get aborted if for any reason the
 * referenced model was deleted.
 */
public abstract class BasicModelTask extends QueueTask {
	private String _model = null;

	protected BasicModelTask(Model model) {
		_model = model.getName();
	}

	public Model getModel() {
		try {
			return Engine.getModelManager().getModel(_model);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean belongsTo(Object object) throws IOlapException {
		// Identity test against a fresh lookup; when the lookup fails, a null argument also
		// matches.
		if (getModel() == object) {

			return true;
		} else {

			return false;
		}
	}

	@Override
	public boolean shouldPerform() {
		if (!Engine.isStarted()) {
			return false;
		}

		if (Engine.getConfig().isOffline()) {
			return false;
		}

		Model model = getModel();
		if (model == null) {
			return false;
		}

		if (Engine.getModelManager().isTempModelName(model.getName())) {
			return false;
		}

		return true;
	}

	@Override
	public boolean shouldWait() {
		Model model = getModel();
		if (model == null) {
			return false;
		}
		
		int state = model.getState();
		if (state == Model.STATE_ONLINE) {
			return false;
		}

		return true;
	}
}
