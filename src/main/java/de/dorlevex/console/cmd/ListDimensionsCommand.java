/*
 * Command LISTDIMENSIONS: fetches the dimension infos of a model and prints their names, one per
 * line.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.data.DimensionInfo;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class ListDimensionsCommand extends Command {

    public ListDimensionsCommand(LicenseService licenseService, QueryService queryService) {
        super("LISTDIMENSIONS", 1, "<model>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        DimensionInfo[] dimensions = getQueryService().listDimensions(modelName);
        // Names are gathered into one buffer and printed at once; an empty array still prints a
        // blank line, and the command returns null rather than the list.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < dimensions.length; i++) {
            String dimName = dimensions[i].name;
            result.append(dimName + "\n");
        }
        System.out.println(result.toString());
        return null;
    }
}
