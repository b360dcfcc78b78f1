/*
 * Clears one named cache of a model, passing the process along. The model is fetched with getModel
 * rather than loadModel. If the manager returns null for the name, the worker does nothing and
 * raises no error.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

public class ClearCacheImpl extends BasicWorkerImpl {

    private String _modelName;
    private String _cacheName;

    public ClearCacheImpl(String modelName, String cacheName) {
        super("Clear cache " + cacheName + " of model " + modelName + " async");
        this._modelName = modelName;
        this._cacheName = cacheName;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {
        Model model = Engine.getModelManager().getModel(_modelName);
        if (model != null) {
            // The cache name goes to the model unchecked, and the model handles an unknown name.
            model.clearCache(process, _cacheName);
        }
    }
}
