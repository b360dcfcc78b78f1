/*
 * Clears one named store of a model. When the manager returns null for the name, nothing happens.
 * Unlike the cache clearing workers, the process is not passed to the model.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

public class ClearStoreImpl extends BasicWorkerImpl {

    private String _modelName;
    private String _storeName;

    public ClearStoreImpl(String modelName, String storeName) {
        super("Clear store " + storeName + " of model " + modelName + " async");
        this._modelName = modelName;
        this._storeName = storeName;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {
        Model model = Engine.getModelManager().getModel(_modelName);
        if (model != null) {
            model.clearStore(_storeName);
        }
    }
}
