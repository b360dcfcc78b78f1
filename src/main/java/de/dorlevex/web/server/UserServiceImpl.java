/*
 * Serves the portal's user, group and role management by forwarding each call to the user web
 * service from getUserService. Every method catches any Throwable, reports it with showError and
 * rethrows what reduceError returns, so the client only ever receives that reduced error.
 */
package de.dorlevex.web.server;

import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.web.client.portal.service.user.UserService;
import de.dorlevex.ws.data.GroupInfo;
import de.dorlevex.ws.data.RoleInfo;
import de.dorlevex.ws.data.UserInfo;

@SuppressWarnings("serial")
public class UserServiceImpl extends BasicServiceImpl implements
		UserService {

	@Override
	public RoleInfo[] listRoles() throws GWTException {
		try {
			return getUserService().listRoles();
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void addRole(RoleInfo role) throws GWTException {
		try {
			getUserService().addRole(role);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void removeRoles(String[] roleNames) throws GWTException {
		try {
			// Roles are removed one at a time; if one removal fails, the loop stops, roles already
			// removed stay removed and later ones are left untouched.
			for (String roleName: roleNames) {
				getUserService().removeRole(roleName);
			}
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public GroupInfo[] listGroups(String filter) throws GWTException {
		try {
			return getUserService().listGroups(filter);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public UserInfo[] listUsers(String filter) throws GWTException {
		try {
			return getUserService().listUsers(filter);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void addGroup(GroupInfo group) throws GWTException {
		try {
			getUserService().addGroup(group);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void addUser(UserInfo user) throws GWTException {
		try {
			getUserService().addUser(user);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void updateGroup(String groupName, GroupInfo group) throws GWTException {
		try {
			getUserService().updateGroup(groupName, group);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void updateUser(String userName, UserInfo user) throws GWTException {
		try {
			getUserService().updateUser(userName, user);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void removeGroup(String groupName) throws GWTException {
		try {
			getUserService().removeGroup(groupName);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}

	@Override
	public void removeUser(String userName) throws GWTException {
		try {
			getUserService().removeUser(userName);
		} catch (Throwable e) {
			showError(e);
			throw reduceError(e);
		}
	}
}
