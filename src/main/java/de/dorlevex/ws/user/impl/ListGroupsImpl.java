/*
 * Worker that lists the child groups of one parent through the user service. Perform stores the
 * array, and getResult returns null until perform has run.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.GroupInfo;

public class ListGroupsImpl extends BasicWorkerImpl {
	private String _groupName;
	private GroupInfo[] _result;

	public ListGroupsImpl(String groupName) {
		super("List groups");
		_groupName = groupName;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		_result = getUserService().listGroups(_groupName);
	}

	public GroupInfo[] getResult() {
		return _result;
	}

}
