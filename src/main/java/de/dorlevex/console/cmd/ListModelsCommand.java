/*
 * Command LISTMODELS: takes no arguments and prints each model of the server as its name, state
 * label and last message.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class ListModelsCommand extends Command {
    public ListModelsCommand(LicenseService licenseService, QueryService queryService) {
        super("LISTMODELS", 0, "", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        ModelInfo[] models = getQueryService().listModels();
        for (int i = 0; i < models.length; i++) {
            // The message part gets a leading space only when present, e.g. "Sales (ONLINE
            // loaded)" versus "Sales (ONLINE)".
            String msg = models[i].getLastMessage() != null ? " " + models[i].getLastMessage() : "";
            String offLine = "?";
            // Only the undefined and online states get a label, undefined printing as OFFLINE;
            // every other state keeps the "?" default.
            switch (models[i].getState()) {
                case ModelInfo.STATE_UNDEFINED:
                    offLine = "OFFLINE";
                    break;
                case ModelInfo.STATE_ONLINE:
                    offLine = "ONLINE";
                    break;
            }
            System.out.println(models[i].getName() + " (" + offLine + msg + ")");
        }
        return null;
    }
}
