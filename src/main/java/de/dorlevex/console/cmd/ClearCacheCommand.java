/*
 * Command CLEARCACHE: asks the query service to clear one named cache of one model; the console
 * has checked that exactly a model and a cache name follow the command word.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class ClearCacheCommand extends Command {

    public ClearCacheCommand(LicenseService licenseService, QueryService queryService) {
        super("CLEARCACHE", 2, "<model> <cache>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        String cacheName = args[2];
        System.out.println("Clearing cache " + cacheName + " of model " + modelName + "...");
        getQueryService().clearCache(modelName, cacheName);
        return null;
    }
}
