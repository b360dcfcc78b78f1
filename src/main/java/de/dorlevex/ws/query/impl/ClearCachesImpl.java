/*
 * Clears every cache of the named model using the process. When the manager returns null for the
 * model name, nothing happens and no error is raised.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

public class ClearCachesImpl extends BasicWorkerImpl {

    private String _modelName;

    public ClearCachesImpl(String modelName) {
        super("Clear caches of model " + modelName + " async");
        this._modelName = modelName;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {
        Model model = Engine.getModelManager().getModel(_modelName);
        if (model != null) {
            model.clearCaches(process);
        }
    }
}
