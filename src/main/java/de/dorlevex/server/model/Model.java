/*
 * Declares the contract of an OLAP model that owns dimensions (among them a fact and a line
 * dimension), cubes, matchers, formulas and databases. Besides lookups, it exposes a lifecycle
 * driven by integer state codes and a build thread. Commit and rollback take the running
 * IOlapProcess. It also covers parsing expressions against an expected type, cache and store
 * upkeep, and links to models it imports or is imported by.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.other.CubeFunction;
import de.dorlevex.server.model.tasks.QueueTask;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.Lockable;
import de.dorlevex.sql.database.Database;

import java.util.Collection;
import java.util.List;

public interface Model extends OlapElement, Lockable {

	/**
	 * State codes run from -1 to 5 without gaps; they are the only named values given here for the
	 * int used by setState and getState.
	 */
	public final static int STATE_UNDEFINED = -1;

	public final static int STATE_CLOSED = 0;

	public final static int STATE_BUILD = 1;

	public final static int STATE_ONLINE = 2;

	public final static int STATE_SYNC = 3;

	public final static int STATE_ERROR = 4;

	public final static int STATE_CLOSING = 5;

	/**
	 * Redeclares OlapElement.getName without its throws clause, so callers holding a Model need
	 * not catch IOlapException here.
	 */
	String getName();

	int countDimensions();

	Dimension getFactDimension();

	Dimension getLineDimension();

	Dimension getDimension(String name);

	Dimension getDimension(int index);

	List<Dimension> getDimensions();

	Dimension findDimensionByLevelName(String name) throws IOlapException;

	long countKeys() throws IOlapException;

	Coordinate getRootCoordinate() throws IOlapException;

	Coordinate getRootCoordinate(boolean rebuild) throws IOlapException;

	List<Cube> getCubes();

	Cube getCube(String name) throws IOlapException;

	Cube getAllCube();

	/**
	 * Declares InterruptedException and takes the calling process, unlike releaseCubes, which
	 * takes no process and throws nothing.
	 */
	void lockCubes(IOlapProcess process) throws InterruptedException;

	void releaseCubes();

	List<Matcher> getMatchers(Key fact) throws IOlapException;

	Database getDatabase(String name);

	void synchronize(boolean rebuild);

	boolean isBuildingThread();

	/**
	 * Unlike most members it throws IOlapError rather than IOlapException when the build thread
	 * cannot be set.
	 */
	void setBuildThread(Thread buildThread, IOlapProcess process)
			throws IOlapError;

	boolean commit(IOlapProcess process) throws IOlapException;

	void rollback(IOlapProcess process) throws IOlapException;

	void rollbackDimensions(IOlapProcess process) throws IOlapException;

	long getBuildTimeout();

	int getOrdinal(Dimension dimension);

	List<Formula> getFormulas();

	CubeFunction getCubeFunction();

	Collection<Signature> listFunctionSignatures();

	/**
	 * Both parsers share one signature: process, expression text, the ExpressionType the result
	 * must have, and a path string; only the name separates the secure variant.
	 */
	Expression parseSecureExpression(IOlapProcess process,
			String expressionText, ExpressionType expectedType, String path)
			throws IOlapException;

	Expression parseExpression(IOlapProcess process, String expressionText,
			ExpressionType expectedType, String path) throws IOlapException;

	void close(IOlapProcess process) throws IOlapException;

	void delete(IOlapProcess process) throws IOlapException;

	void clearCaches(IOlapProcess process) throws IOlapException;

	void clearCache(IOlapProcess process, String cubeName)
			throws IOlapException;

	void rebuildStores();

	void rebuildStore(List<String> list) throws IOlapException;

	void clearStores();

	void clearStore(String name) throws IOlapException;

	void setState(int state);

	/**
	 * The three-argument form records a message and a Throwable along with the state, which
	 * getStateMessage and getStateException return.
	 */
	void setState(int state, String stateMessage, Throwable stateException);

	int getState();

	String getStateMessage();

	Throwable getStateException();

	void setErrorTimestamp(long errorTimestamp);

	long getErrorTimestamp();
	
	void checkOnline() throws IOlapException;
	
	void addTask(QueueTask task);
	
	boolean isBuildOfflineStores();
	
	List<Dimension> findDependentDimensions(Dimension dimension) throws IOlapException;
	
	int getMaxResultSize();
	
	int getMaxSelectorSize();
	
	long getQueryTimeout();
	
	long getIdleTimeout();
	
	long getErrorTimeout();
	
	Runnable getPreprocessor();
	
	void importModel(Model model) throws IOlapException;
	
	boolean isImported(Dimension dimension);
	
	void addImportingModel(Model model);
	
	void removeImportingModel(Model model);
	
	Expression getBasicFilterExpression();
	
	void setBasicFilterExpression(Expression expression);
	
	void validate() throws IOlapException;
	
	void setIsMemoryModel(boolean value);
	
	boolean isMemoryModel();
	
	boolean hasInactiveCube(String name);
	
	boolean isUseFastToDoList();
	
	boolean isUseFastCalculation();

}
