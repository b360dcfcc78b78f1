/*
 * Worker that walks the JNDI tree below java:comp/env and collects the full name of each bound
 * DataSource for getResult.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ListDatasourcesImpl extends BasicWorkerImpl {

	private String[] _result;
	
	public ListDatasourcesImpl() {
		super("List datasources");
	}

	@Override
	public void perform(IOlapProcess serverProcess) throws Throwable {
		List<String> result = new ArrayList<String>();
		InitialContext ic = new InitialContext();
		listDatasources(ic, "java:comp/env", result);
		_result = result.toArray(new String[0]);
	}

	public String[] getResult() {
		return _result;
	}
	
	/**
	 * Recurses into sub-contexts by listing from the original context with a longer prefix, so
	 * names accumulate as, for example, "java:comp/env/jdbc/main". Bindings that are neither a
	 * DataSource nor a Context are ignored.
	 */
	private void listDatasources(Context context, String prefix, Collection<String> result) throws NamingException {
		NamingEnumeration<Binding>binding = context.listBindings(prefix);
		while (binding.hasMore()) {
			Binding b = binding.next();
			if (b.getObject() instanceof DataSource) {
				result.add(prefix + "/" + b.getName());
			} else if (b.getObject() instanceof Context) {
				listDatasources(context, prefix + "/" + b.getName(), result);
			}
		}
	}

}
