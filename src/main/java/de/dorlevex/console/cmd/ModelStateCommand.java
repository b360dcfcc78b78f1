/*
 * Command MODELSTATE: looks up a model by exact name in the server's model list, then prints and
 * returns its numeric state.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.data.ModelInfo;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class ModelStateCommand extends Command {

    public ModelStateCommand(LicenseService licenseService, QueryService queryService) {
        super("MODELSTATE", 1, "<model>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        String modelName = args[1];
        String state;
        System.out.println("Request model-state for " + modelName + "...");
        ModelInfo[] models = getQueryService().listModels();
        for (int i = 0; i < models.length; i++) {
            if (models[i].name.equals(modelName)) {
                // The state is returned as its decimal string, e.g. 2 becomes "2", which the
                // console's perform hands back to its caller; a name matching no model throws
                // instead.
                state = Integer.toString(models[i].state);
                System.out.println("State = " + state);
                return state;
            }
        }
        throw new Exception("Unkown model " + modelName);
    }
}
