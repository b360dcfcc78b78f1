/*
 * Wraps a user update as a worker: the constructor keeps the old name and new user data, and
 * perform passes both unchanged to the user service.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.UserInfo;

public class UpdateUserImpl extends BasicWorkerImpl {
    public UpdateUserImpl(final String oldName, final UserInfo user) {
        super("Update user");
        this.oldName = oldName;
        _user = user;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {
        getUserService().updateUser(oldName, _user);
    }

    private UserInfo _user;
    private String oldName;
}
