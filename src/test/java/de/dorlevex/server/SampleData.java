package de.dorlevex.server;

import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.model.tasks.QueueTask;
import de.dorlevex.server.model.tasks.TaskManager;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.test.TestConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
		// Loading queues the model's first synchronisation (state SYNC while it runs); the one task
		// worker of the test configuration runs tasks in order, so a later marker task ends after it
		final CountDownLatch synchronised = new CountDownLatch(1);
		TaskManager.addTask(new QueueTask() {
			public String getName() {
				return "After loading the sample model";
			}

			public void perform(IOlapProcess process) {
				synchronised.countDown();
			}

			public boolean belongsTo(Object object) {
				return false;
			}
		});
		synchronised.await(60, TimeUnit.SECONDS);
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

	/**
	 * Evaluates an expression on the model as a pivot cell does: parse, register the to-do
	 * coordinates on a new matrix, calculate. Returns every value of the result.
	 */
	public static List<Object> values(Model model, String text) throws Exception {
		IOlapProcess process = new IOlapProcess(text);
		try {
			Expression e = model.parseExpression(process, text, Expression.TYPE_ANY, "Wrong data type: ");
			Matrix matrix = MatrixFactory.createMatrix(model, process);
			Filter filter = new Filter(model);
			matrix.addToDoCoordinates(process, e, filter);
			List<Object> values = new ArrayList<Object>();
			for (Iterator<?> i = e.calc(process, matrix, filter); i.hasNext();) {
				values.add(i.next());
			}
			matrix.commit();
			return values;
		} finally {
			process.setFinished();
		}
	}
}
