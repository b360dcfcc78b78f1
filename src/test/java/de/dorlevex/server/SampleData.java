package de.dorlevex.server;

import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.test.TestConfiguration;

import java.io.File;

import org.h2.tools.RunScript;

/**
 * The sample model on the engine, as the tests use it: the H2 database of server/db is made from
 * its script when absent (as the README's start command does), the engine runs with the
 * in-process TestConfiguration.
 */
public class SampleData {

	public static final String URL = "jdbc:h2:./server/db/iolap;AUTO_SERVER=TRUE";

	public static synchronized void createDatabase() throws Exception {
		if (!new File("server/db/iolap.mv.db").exists()) {
			RunScript.main("-url", URL, "-user", "sa", "-script", "server/db/iolap.sql");
		}
	}

	public static synchronized Model loadSampleModel() throws Exception {
		createDatabase();
		if (!Engine.isStarted()) {
			Engine.start(new TestConfiguration());
		}
		IOlapProcess process = new IOlapProcess("Load sample model");
		Model model;
		try {
			model = Engine.getModelManager().loadModel(process, "sample");
		} finally {
			process.setFinished();
		}
		for (int n = 0; n < 600 && model.getState() != Model.STATE_ONLINE; n++) {
			Thread.sleep(100);
		}
		return model;
	}

	public static boolean isReady(Model model) {
		if (model.getState() != Model.STATE_ONLINE)
			return false;
		for (Cube cube : model.getCubes()) {
			if (cube instanceof OfflineCube && (!((OfflineCube) cube).isAvailable() || ((OfflineCube) cube).isBuilding()))
				return false;
		}
		return true;
	}
}
