/*
 * Worker that removes one role by name through the user service; the name also goes into the
 * worker's description.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;

public class RemoveRoleImpl extends BasicWorkerImpl {
	private String _name;

	public RemoveRoleImpl(String name) {
		super("Remove role " + name);
		_name = name;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		getUserService().removeRole(_name);
	}
}
