/*
 * Command BUILDDIMENSION: asks the query service to rebuild one dimension of one model, after
 * printing a progress line.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class BuildDimensionCommand extends Command {

    public BuildDimensionCommand(LicenseService licenseService, QueryService queryService) {
        super("BUILDDIMENSION", 2, "<model> <dimension>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        // Index 0 holds the command word; the console has already checked that exactly two
        // arguments follow it.
        String modelName = args[1];
        String dimensionName = args[2];
        System.out.println("Building dimension " + dimensionName + " of model " + modelName + "...");
        getQueryService().rebuildDimension(modelName, dimensionName);
        return null;
    }
}
