/*
 * Command BUILDSTORES: requests a rebuild of the model's stores via rebuildStores and returns at
 * once; BUILDSTORESSYNC issues the same call and then waits for completion.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class BuildStoresCommand extends Command {
    public BuildStoresCommand(LicenseService licenseService, QueryService queryService) {
        super("BUILDSTORES", 1, "<model>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        System.out.println("Building stores of model " + modelName + "...");
        getQueryService().rebuildStores(modelName);
        return null;
    }
}
