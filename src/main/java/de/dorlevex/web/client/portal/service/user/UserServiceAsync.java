/*
 * Client-side asynchronous twin of UserService. Each method matches one there, with the return
 * value delivered to an AsyncCallback and a failure passed to its onFailure instead of being
 * thrown.
 */
package de.dorlevex.web.client.portal.service.user;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;

import de.dorlevex.ws.data.GroupInfo;
import de.dorlevex.ws.data.RoleInfo;
import de.dorlevex.ws.data.UserInfo;

public interface UserServiceAsync {

	/**
	 * Shared proxy built once by GWT deferred binding from UserService. Callers use it rather than
	 * calling GWT.create themselves.
	 */
	public static final UserServiceAsync instance = (UserServiceAsync)GWT.create(UserService.class);

	void listRoles(AsyncCallback<RoleInfo[]> callback);

	void addRole(RoleInfo role, AsyncCallback<Void> callback);

	void removeRoles(String[] names, AsyncCallback<Void> callback);

	void listGroups(String query, AsyncCallback<GroupInfo[]> callback);

	void listUsers(String query, AsyncCallback<UserInfo[]> callback);

	void addUser(UserInfo user, AsyncCallback<Void> callback);

	void addGroup(GroupInfo group, AsyncCallback<Void> callback);

	void updateUser(String name, UserInfo user, AsyncCallback<Void> callback);

	void updateGroup(String name, GroupInfo group, AsyncCallback<Void> callback);

	void removeUser(String name, AsyncCallback<Void> callback);

	void removeGroup(String name, AsyncCallback<Void> callback);

}
