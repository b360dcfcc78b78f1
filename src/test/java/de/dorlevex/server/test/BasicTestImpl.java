package de.dorlevex.server.test;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IConfiguration;
import de.dorlevex.server.ModelManager;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.tasks.TaskManager;
import de.dorlevex.server.process.IOlapProcess;

import org.junit.After;
import org.junit.Before;

public class BasicTestImpl {

    protected Model model,  largeModel;

    @Before
    public void init() throws Exception {
        // The engine is started once per JVM. Later test classes only look up the models that are
        // already loaded, so loading happens a single time per run.
        if (Engine.isStarted() && Engine.getModelManager().isActiveModel("large")) {
            ModelManager modelManager = Engine.getModelManager();
            model = modelManager.getModel("test");
            largeModel = modelManager.getModel("large");
        } else {
            IConfiguration config = new TestConfiguration();
            if (!Engine.isStarted()) {
                Engine.start(config);
            }
            // Each model is loaded under its own process, which is marked finished once its load
            // returns.
            IOlapProcess process = new IOlapProcess("Start test model");
            ModelManager modelManager = Engine.getModelManager();
            model = modelManager.loadModel(process, "test");
            process.setFinished();
            process = new IOlapProcess("Start large model");
            largeModel = modelManager.loadModel(process, "large");
            process.setFinished(); 
        }
        // A store rebuild queued by an earlier test (BuildStoreTest) runs in the task worker and keeps the
        // model in state SYNC: a test starts once the model was idle twice in a row, so no two builds overlap.
        for (int idle = 0, n = 0; idle < 2 && n < 2400; n++) {
            Thread.sleep(25);
            idle = (TaskManager.listTasks().length == 0 && model.getState() == Model.STATE_ONLINE) ? idle + 1 : 0;
        }
    }

    @After
    public void exit() {
    }
}
