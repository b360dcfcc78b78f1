/*
 * Command STARTSYNC: starts a model, polls its state every second while it is building, then
 * checks once whether it is online and throws otherwise.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class StartSyncCommand extends Command {
    private static final long DELAY = 1000;

    public StartSyncCommand(LicenseService licenseService, QueryService queryService) {
        super("STARTSYNC", 2, "<model> <timeout (s)>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        System.out.println("Starting model " + modelName + " (synchronized)...");
        getQueryService().startModelSync(modelName);
        // wait needs this object's monitor; the first pause gives the server time to move the
        // model into its build state.
        synchronized (this) {
            wait(DELAY);
        }
        long timeout = Long.parseLong(args[2]);
        // A timeout of 60 stops polling 60000 ms from here without throwing; the online check
        // below decides the outcome.
        long timeoutTimestamp = System.currentTimeMillis() + timeout * 1000;
        while (isBuilding(modelName) && System.currentTimeMillis() < timeoutTimestamp) {
            synchronized (this) {
                wait(DELAY);
            }
        }
        // Reached whether polling ended by timeout or by leaving the build state; any state other
        // than the two started ones throws.
        if (isOnline(modelName)) {
            System.out.println("Model " + modelName + " started");
            return null;
        }
        throw new Exception("Model " + modelName + " not started");
    }

    /**
     * A null model info, for a name the server does not know, throws instead of ending the loop.
     */
    private boolean isBuilding(String modelName) throws Exception {
        ModelInfo modelInfo = getQueryService().getModelInfoExt(modelName, false);
        if (modelInfo == null) {
            throw new Exception("Unknown model " + modelName);
        }
        // state 1: model is still starting
        return modelInfo.state == ModelInfo.STATE_BUILD;
    }

    private boolean isOnline(String modelName) throws Exception {
        ModelInfo modelInfo = getQueryService().getModelInfoExt(modelName, false);
        if (modelInfo == null) {
            throw new Exception("Unknown model " + modelName);
        }
        // states 2 and 3 both count as started
        return modelInfo.state == ModelInfo.STATE_ONLINE || modelInfo.state == ModelInfo.STATE_SYNC;
    }
}
