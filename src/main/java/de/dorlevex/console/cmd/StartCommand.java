/*
 * Command START: calls startModel for the given model and returns straight away, without polling
 * the model's state as STARTSYNC does.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class StartCommand extends Command {

    public StartCommand(LicenseService licenseService, QueryService queryService) {
        super("START", 1, "<model>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        System.out.println("Starting model " + modelName + " asynchron...");
        getQueryService().startModel(modelName);
        return null;
    }
}
