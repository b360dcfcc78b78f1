/*
 * Worker that fetches all roles from the user service in perform and holds them for getResult,
 * which returns null until then.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.RoleInfo;

public class ListRolesImpl extends BasicWorkerImpl {
	private RoleInfo[] _result;

	public ListRolesImpl() {
		super("List roles");
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		_result = getUserService().listRoles();
	}

	public RoleInfo[] getResult() {
		return _result;
	}

}
