/*
 * Has the model manager build an ad hoc model from the given XML under the given name. Errors from
 * that call pass to the caller. Runs at debug log severity.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;

public class CheckModelImpl extends BasicWorkerImpl {

    private String _modelName;
    private String _xml;

    public CheckModelImpl(String modelName, String xml) {
        super("Check model " + modelName);
        this._modelName = modelName;
        this._xml = xml;
    }

    @Override
    public byte getServerity() {
        return Log.SERVERITY_DEBUG;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {
        // The process deadline is one second from now, so the build must finish within 1000 ms.
        process.setTimeoutTimestamp(System.currentTimeMillis() + 1000);
        Engine.getModelManager().createAdhocModel(process, _modelName, _xml);
    }
}
