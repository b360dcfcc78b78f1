/*
 * Wraps removal of one user as a worker; perform hands the name stored at construction to the user
 * service.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.process.IOlapProcess;

public class RemoveUserImpl extends BasicWorkerImpl {
    public RemoveUserImpl(final String name) {
        super("Remove user " + name);
        _name = name;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {
        getUserService().removeUser(_name);
    }

    private String _name;
}
