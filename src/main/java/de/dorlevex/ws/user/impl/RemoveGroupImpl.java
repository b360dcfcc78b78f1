/*
 * Worker that removes one group by name through the user service; the name also goes into the
 * worker's description.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;

public class RemoveGroupImpl extends BasicWorkerImpl {
	private String _name;

	public RemoveGroupImpl(String name) {
		super("Remove group " + name);
		_name = name;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		getUserService().removeGroup(_name);
	}
}
