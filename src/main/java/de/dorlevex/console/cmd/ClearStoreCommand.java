/*
 * Command CLEARSTORE: passes a model and a store name to the query service's clearStore call;
 * unlike BUILDSTORE, the store name goes as a single string, not an array.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class ClearStoreCommand extends Command {

    public ClearStoreCommand(LicenseService licenseService, QueryService queryService) {
        super("CLEARSTORE", 2, "<model> <store>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        String storeName = args[2];
        System.out.println("Clearing store " + storeName + " of model " + modelName + "...");
        getQueryService().clearStore(modelName, storeName);
        return null;
    }
}
