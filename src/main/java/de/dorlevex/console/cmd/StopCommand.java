/*
 * Command STOP: calls stopModel for the given model and prints ok only after that call returns, so
 * a failing stop shows the console's error message instead.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class StopCommand extends Command {

    public StopCommand(LicenseService licenseService, QueryService queryService) {
        super("STOP", 1, "<model>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        System.out.println("Stopping model " + modelName + "...");
        getQueryService().stopModel(modelName);
        System.out.println("ok");
        return null;
    }
}
