/*
 * Command CLEARSTORES: takes one model name and calls clearStores for it after a progress line;
 * errors propagate to the console, which prints their message.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class ClearStoresCommand extends Command {

    public ClearStoresCommand(LicenseService licenseService, QueryService queryService) {
        super("CLEARSTORES", 1, "<model>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        System.out.println("Clearing stores of model " + modelName + "...");
        getQueryService().clearStores(modelName);
        return null;
    }
}
