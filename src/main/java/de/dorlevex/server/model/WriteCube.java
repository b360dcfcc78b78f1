/*
 * Adds writing to a Cube: setValue at a coordinate with a Matrix, markAsNull over a Filter, and
 * commit, each for a process.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.process.IOlapProcess;

public interface WriteCube extends Cube {

	boolean setValue(IOlapProcess process, Coordinate coordinate, Object value,
			Matrix matrix) throws IOlapException;

	void commit(IOlapProcess process) throws IOlapException;

	void markAsNull(IOlapProcess process, Filter filter) throws IOlapException;
}
