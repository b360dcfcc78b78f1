/*
 * Provides the shared base for these service workers, which look a model up by name through the
 * engine's model manager. getModel returns whatever the manager loads, possibly null, while
 * ensureGetModel turns null into an error naming the model. Subclasses call one or the other
 * depending on whether a missing model is an error.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.ServiceWorker;

public abstract class BasicWorkerImpl extends ServiceWorker {

    public BasicWorkerImpl(String logInfo) {
        super(logInfo);
    }

    /**
     * Unlike getModel, never returns null. For example, a null result for "sales" raises "Unknown
     * model 'sales'".
     */
    protected Model ensureGetModel(IOlapProcess process, String modelName) throws IOlapException {
        Model model = getModel(process, modelName);
        if (model == null) {
            throw new IOlapException("Unknown model '" + modelName + "'");
        }
        return model;
    }

    /**
     * Any exception from loadModel, checked or not, leaves as an IOlapException produced by
     * IOlapException.convert.
     */
    protected Model getModel(IOlapProcess process, String modelName) throws IOlapException {
        try {
            return Engine.getModelManager().loadModel(process, modelName);
        }
        catch (Exception e) {
            throw IOlapException.convert(e);
        }
    }
}
