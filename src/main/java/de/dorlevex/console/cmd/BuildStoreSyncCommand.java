/*
 * Command BUILDSTORESYNC: starts a rebuild of one store, then polls the model info every second
 * until the store stops building or the timeout in seconds passes, and throws in the latter case.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.data.CubeInfo;
import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class BuildStoreSyncCommand extends Command {
    private static final long DELAY = 1000;

    public BuildStoreSyncCommand(LicenseService licenseService, QueryService queryService) {
        super("BUILDSTORESYNC", 3, "<model> <store> <timeout (s)>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        String storeName = args[2];
        System.out.println("Building store " + storeName + " of model " + modelName + "...");
        getQueryService().rebuildStore(modelName, new String[] {storeName});
        // wait needs this object's monitor; the first pause lets the server mark the store as
        // building before the first poll.
        synchronized (this) {
            wait(DELAY);
        }
        long timeout = Long.parseLong(args[3]);
        // A timeout of 30 sets the deadline 30000 ms from now.
        long timeoutTimestamp = System.currentTimeMillis() + timeout * 1000;
        boolean building;
        // The poll runs before the clock check, so building always holds the last server answer
        // for the check below.
        while ((building = isBuilding(modelName, storeName)) && System.currentTimeMillis() < timeoutTimestamp) {
            synchronized (this) {
                wait(DELAY);
            }
        }
        if (building) {
            throw new IllegalStateException("Store " + storeName + " of model " + modelName
                    + " still building after " + timeout + " s");
        }
        System.out.println("Store " + storeName + " of model " + modelName + " rebuild");
        return null;
    }

    /**
     * A store name matching no cube counts as not building, so the wait ends at once and reports
     * success.
     */
    private boolean isBuilding(String modelName, String storeName) throws SOAPException {
        ModelInfo modelInfo = getQueryService().getModelInfoExt(modelName, false);
        for (int m = 0; m < modelInfo.cubeInfos.length; m++) {
            CubeInfo curCubeInfo = modelInfo.cubeInfos[m];
            if (curCubeInfo.name.equals(storeName)) {
                return curCubeInfo.building;
            }
        }
        return false;
    }
}
