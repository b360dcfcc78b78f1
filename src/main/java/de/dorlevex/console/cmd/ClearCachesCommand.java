/*
 * Command CLEARCACHES: clears the caches of the model given as the only argument through one
 * clearCaches call, printing a progress line first and returning null.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class ClearCachesCommand extends Command {

    public ClearCachesCommand(LicenseService licenseService, QueryService queryService) {
        super("CLEARCACHES", 1, "<model>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        System.out.println("Clearing caches of model " + modelName + "...");
        getQueryService().clearCaches(modelName);
        return null;
    }
}
