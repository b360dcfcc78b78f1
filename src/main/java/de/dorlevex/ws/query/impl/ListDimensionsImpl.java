/*
 * Worker that lists DimensionInfos for the model handed to performWithLock by
 * BasicWorkerWithModelLock, skipping the fact and line dimensions.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.DimensionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ListDimensionsImpl extends BasicWorkerWithModelLock {

	private DimensionInfo[] _result;

	public ListDimensionsImpl(String modelName) {
		super("List dimensions of " + modelName, modelName);
	}
	
	@Override
	protected void performWithLock(IOlapProcess serverProcess, Model model) throws Throwable {
		// The TreeSet orders dimensions by Dimension's natural ordering and drops any that compare
		// equal. Unlike addDimensionInfos in InfoCreator, a dimension that fails to convert aborts
		// the whole listing.
		Set<Dimension> dimensions = new TreeSet<Dimension>();
		for (Dimension dimension : model.getDimensions()) {
			dimensions.add(dimension);
		}
		List<DimensionInfo> result = new ArrayList<DimensionInfo>();
		for (Dimension dimension : dimensions) {
			if (!dimension.isFactDimension() && dimension != model.getLineDimension()) {
				DimensionInfo dimensionInfo = InfoCreator.createDimensionInfo(dimension);
				result.add(dimensionInfo);
			}
		}
		_result = result.toArray(new DimensionInfo[0]);
	}

	public DimensionInfo[] getResult() {
		return _result;
	}

}
