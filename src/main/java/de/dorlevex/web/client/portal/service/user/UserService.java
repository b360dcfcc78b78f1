/*
 * Synchronous GWT RPC contract for managing users, groups and roles. Each method can fail with a
 * GWTException, and UserServiceAsync mirrors every method with a callback for client use.
 */
package de.dorlevex.web.client.portal.service.user;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.ws.data.GroupInfo;
import de.dorlevex.ws.data.RoleInfo;
import de.dorlevex.ws.data.UserInfo;

/**
 * GWT resolves this name against the module base URL to find the servlet that answers these calls.
 */
@RemoteServiceRelativePath("UserService")
public interface UserService extends RemoteService {

	GroupInfo[] listGroups(String query) throws GWTException;

	UserInfo[] listUsers(String query) throws GWTException;

	void addUser(UserInfo user) throws GWTException;

	void addGroup(GroupInfo group) throws GWTException;

	void updateUser(String name, UserInfo user) throws GWTException;

	void updateGroup(String name, GroupInfo group) throws GWTException;

	void removeUser(String name) throws GWTException;

	void removeGroup(String name) throws GWTException;

	RoleInfo[] listRoles() throws GWTException;

	void addRole(RoleInfo role) throws GWTException;

	/**
	 * Takes an array of names, so several roles go in one call, unlike users and groups, which are
	 * removed one at a time.
	 */
	void removeRoles(String[] names) throws GWTException;

}
