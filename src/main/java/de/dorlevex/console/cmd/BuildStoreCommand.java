/*
 * Command BUILDSTORE: starts a rebuild of a single store of one model and returns without waiting
 * for it to finish.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class BuildStoreCommand extends Command {
    public BuildStoreCommand(LicenseService licenseService, QueryService queryService) {
        super("BUILDSTORE", 2, "<model> <store>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        String storeName = args[2];
        System.out.println("Building store " + storeName + " of model " + modelName + "...");
        // rebuildStore takes an array of store names, so the single name is wrapped in a
        // one-element array.
        getQueryService().rebuildStore(modelName, new String[] {storeName});
        return null;
    }
}
