/*
 * Wraps a group update as a worker: the constructor stores the old name and new group data, and
 * perform forwards both unchanged to the user service.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.GroupInfo;

public class UpdateGroupImpl extends BasicWorkerImpl {
    public UpdateGroupImpl(final String oldName, final GroupInfo group) {
        super("Update group");
        this.oldName = oldName;
        _group = group;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {
        getUserService().updateGroup(oldName, _group);
    }

    private String oldName;
    private GroupInfo _group;
}
