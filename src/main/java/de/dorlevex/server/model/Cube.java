/*
 * Declares a data cube that takes part in a process's work. A cube can be synchronized, loaded
 * into a Matrix with query parameters, and queried for data per Key. Changes follow prepareCommit,
 * then commit or rollback, each given the process. Cubes also report their dimensions, mapped
 * dimensions, type, priority and whether a failover cube exists.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.Lockable;

import java.util.Collection;
import java.util.List;

public interface Cube extends Matcher, OlapElement, Lockable {
	/**
	 * Priority codes run from 1 to 5, and MAX_PRIORITY names the highest of them.
	 */
	public static final int PRIORITY_STORE = 1;
	public static final int PRIORITY_CACHE = 2;
	public static final int PRIORITY_FORMULA = 3;
	public static final int PRIORITY_DATASOURCE = 4;
	public static final int PRIORITY_SAVEDATA = 5;
	public static final int MAX_PRIORITY = PRIORITY_SAVEDATA;

	public String getType();
	public Integer getPriority();

	public boolean synchronize(IOlapProcess process) throws IOlapException;
	public void close(IOlapProcess process) throws IOlapException;
	public void clear(IOlapProcess process) throws IOlapException;
	public void delete(IOlapProcess process) throws IOlapException;
	public List<Dimension> getDimensions() throws IOlapException;
	public Collection<Dimension> getMappedDimensions() throws IOlapException;
	public boolean prepareCommit(IOlapProcess process) throws IOlapException;
	public void commit(IOlapProcess process) throws IOlapException;
	public void rollback(IOlapProcess process);
	public int load(IOlapProcess process, Matrix matrix, QueryParameter[] queryParameters) throws IOlapException;
	public boolean hasDataForKey(Key key) throws IOlapException;
	public boolean hasFailoverCube();
}
