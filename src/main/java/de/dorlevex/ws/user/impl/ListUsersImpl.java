/*
 * Worker that lists the users of one group through the user service. The group name is fixed at
 * construction, and the array is read through getResult after perform.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.UserInfo;

public class ListUsersImpl extends BasicWorkerImpl {
	private String _groupName;
	private UserInfo[] _result;

	public ListUsersImpl(String groupName) {
		super("List users");
		_groupName = groupName;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		_result = getUserService().listUsers(_groupName);
	}

	public UserInfo[] getResult() {
		return _result;
	}

}
