/*
 * Command BUILDDIMENSIONS: passes one model name to the query service's rebuildModel call after
 * printing a progress line, and returns null, so it gives no result to the console.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class BuildDimensionsCommand extends Command {

    public BuildDimensionsCommand(LicenseService licenseService, QueryService queryService) {
        super("BUILDDIMENSIONS", 1, "<model>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        System.out.println("Building dimensions of model " + modelName + "...");
        getQueryService().rebuildModel(modelName);
        return null;
    }
}
