/*
 * Wraps a role update as a worker: the constructor keeps the old name and new role data, and
 * perform passes both unchanged to the user service.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.RoleInfo;

public class UpdateRoleImpl extends BasicWorkerImpl {
    public UpdateRoleImpl(final String oldName, final RoleInfo role) {
        super("Update role");
        this.oldName = oldName;
        _role = role;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {
        getUserService().updateRole(oldName, _role);
    }

    private RoleInfo _role;
    private String oldName;
}
