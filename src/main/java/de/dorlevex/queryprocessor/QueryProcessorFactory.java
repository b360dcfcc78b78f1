/*
 * Creates query processors backed by QueryProcessorImpl. It passes on the process, path, model,
 * filter and query, and leaves the three remaining constructor arguments null.
 */
package de.dorlevex.queryprocessor;

import de.dorlevex.queryprocessor.processors.QueryProcessorImpl;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xml.data.query.QueryType;

public class QueryProcessorFactory {

	public QueryProcessor createQueryProcessor(IOlapProcess process, String path, Model model, Filter filter, QueryType query) throws IOlapException {
		return new QueryProcessorImpl(process, path, model, filter, null, query, null, null);
	}

}
