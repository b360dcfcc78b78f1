/*
 * Loads one cube into the shared matrix on a pool thread and returns its entry count to
 * AllCube.load.
 */
package de.dorlevex.server.model.cube.all;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.log.LogManager;
import de.dorlevex.server.log.Node;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.process.IOlapProcess;

import java.util.concurrent.Callable;

class LoadTask implements Callable<Integer> {

	private Matrix matrix;

	private Cube cube;

	private QueryParameter[] parameters;

	private IOlapProcess process;

	private Node logNode;

	protected LoadTask(Node node, IOlapProcess process, Matrix matrix,
					   Cube cube, QueryParameter[] parameters) {
		this.process = process;
		this.matrix = matrix;
		this.cube = cube;
		this.parameters = parameters;
		this.logNode = node;
	}

	@Override
	public Integer call() throws Exception {
		int loaded = 0;
		try {
			// Attaches this pool thread to the process and to its session's log before pushing the
			// caller's node, so entries nest under the batch entry.
			process.attachCurrentThread();
			LogManager.attachToSession(process.getSession().getId());
			Log.push(logNode);
			long startTime = System.currentTimeMillis();
			try {
				Log.push(Log.debug("Loading data from " + cube));
				loaded = cube.load(process, matrix, parameters);
				long duration = System.currentTimeMillis() - startTime;
				Log.debug("Entries loaded from " + cube + " ( " + loaded
						+ " entries / " + duration / 1000.0 + "s )");
			} finally {
				Log.pop();
			}
		} catch (Throwable e) {
			Log.error(e);
			throw IOlapException.convert(e);
		}
		return loaded;
	}
}
