/*
 * Collects the function signatures of one model and turns each into a FunctionInfo through
 * InfoCreator. performWithLock gets the process and model from the base class, and getResult then
 * returns the stored array.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.FunctionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listing of the model functions signatures
 */
public class ListFunctionsImpl extends BasicWorkerWithModelLock {
	/**
	 * Stays null until performWithLock has run. A model with no signatures yields an empty array,
	 * not null.
	 */
	private FunctionInfo[] _result;
	
	public ListFunctionsImpl(String modelName) {
		super("List functions of model " + modelName, modelName);
	}
	
	@Override
	protected void performWithLock(IOlapProcess process, Model model) throws Throwable {
		List<FunctionInfo> result = new ArrayList<FunctionInfo>();
		for (Signature signature : model.listFunctionSignatures()) {
			FunctionInfo functionInfo = InfoCreator.createFunctionInfo(signature);
			result.add(functionInfo);
		}
		_result = result.toArray(new FunctionInfo[0]);
	}
	
	public FunctionInfo[] getResult() {
		return _result;
	}
}
