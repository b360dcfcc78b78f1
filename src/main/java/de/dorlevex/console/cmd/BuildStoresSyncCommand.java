/*
 * Command BUILDSTORESSYNC: starts a rebuild of the stores of a model, then polls every second
 * until no cube reports building or the timeout in seconds passes, throwing TimeoutException in
 * that case.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.data.CubeInfo;
import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

import java.util.concurrent.TimeoutException;

public class BuildStoresSyncCommand extends Command {
    private static final long DELAY = 1000;

    public BuildStoresSyncCommand(LicenseService licenseService, QueryService queryService) {
        super("BUILDSTORESSYNC", 2, "<model> <timeout (s)>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        System.out.println("Building stores of model " + modelName + "...");
        getQueryService().rebuildStores(modelName);
        // The first one-second pause, inside the monitor that wait requires, gives the server time
        // to flag the cubes before polling.
        synchronized (this) {
            wait(DELAY);
        }
        // Long.parseLong throws NumberFormatException for a non-numeric timeout, after the rebuild
        // has already been requested.
        long timeout = Long.parseLong(args[2]);
        long timeoutTimestamp = System.currentTimeMillis() + timeout * 1000;
        boolean building;
        while ((building = isBuilding(modelName)) && System.currentTimeMillis() < timeoutTimestamp) {
            synchronized (this) {
                wait(DELAY);
            }
        }
        if (building) {
            throw new TimeoutException("Stores of model " + modelName + " still building after " + timeout + " s");
        }
        System.out.println("Stores of model " + modelName + " rebuild");
        return null;
    }

    /**
     * True as soon as any cube of the model is building; a model with no cubes counts as done.
     */
    private boolean isBuilding(String modelName) throws SOAPException {
        ModelInfo modelInfo = getQueryService().getModelInfoExt(modelName, false);
        for (int m = 0; m < modelInfo.cubeInfos.length; m++) {
            CubeInfo curCubeInfo = modelInfo.cubeInfos[m];
            if (curCubeInfo.isBuilding()) {
                return true;
            }
        }
        return false;
    }
}
