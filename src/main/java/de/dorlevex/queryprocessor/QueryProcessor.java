/*
 * Contract for running a query against a matrix, with a preparation step, a result-producing step
 * and a step count.
 */
package de.dorlevex.queryprocessor;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.xml.data.result.ResultType;

public interface QueryProcessor {

	public void preprocess(Matrix matrix) throws IOlapException;
	public ResultType process(Matrix matrix) throws IOlapException;
	
	public int countSteps(boolean hightResolution);

}
