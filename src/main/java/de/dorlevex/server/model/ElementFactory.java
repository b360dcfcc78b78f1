package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.impl.ModelImpl;

/**
 * Factory for olap model elements, so users of models need not know
 * the actual model implementation
 */
public class ElementFactory {
	/**
	 * Values pass straight to ModelImpl. Argument order matters because several long and boolean
	 * parameters sit side by side and swaps would still compile.
	 */
	public static MutableModel createModel(
			String name,
			long buildTimeout,
			boolean buildOfflineStores,
			long queryTimeout,
			long idleTimeout,
			long errorTimeout,
			int maxResultSize,
			int maxSelectorSize,
			Runnable preprocessor,
			boolean useFastToDoLists,
			boolean useFastCalculation
	) throws IOlapException {
		return new ModelImpl(
			name, buildTimeout, buildOfflineStores,
			queryTimeout, idleTimeout, errorTimeout,
			maxResultSize, maxSelectorSize, preprocessor,
			useFastToDoLists,
			useFastCalculation);
	}
}
