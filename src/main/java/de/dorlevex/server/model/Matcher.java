/*
 * Tests a target filter within a matrix and returns a MatchInfo; it also exposes a match
 * expression, a completeness flag, a match mode and its facts.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.process.IOlapProcess;

import java.util.List;

public interface Matcher {

	/**
	 * Codes returned by getMatchMode.
	 */
	public static final int MATCHMODE_BEST = 0;
	public static final int MATCHMODE_FIRST = 1;
	public static final int MATCHMODE_EXACT = 2;
	public static final int MATCHMODE_INCOMPLETE = 3;
	
	Model getModel();
	
	MatchInfo matches(IOlapProcess process, Filter targetFilter, Matrix matrix, boolean useRestFilter) throws IOlapException;
	
	Expression getMatchExpression();
	
	boolean isComplete();
	
	int getMatchMode();

	boolean canLoad();

	List<Key> getFacts()  throws IOlapException;
	
}
