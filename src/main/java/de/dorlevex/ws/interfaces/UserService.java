/*
 * Declares the calls a client makes to a remote user directory: getting, listing, adding, updating
 * and removing users, groups and roles, each through its own Info type, plus a password change.
 * Every method declares SOAPException.
 */
package de.dorlevex.ws.interfaces;

import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.data.GroupInfo;
import de.dorlevex.ws.data.RoleInfo;
import de.dorlevex.ws.data.UserInfo;

public interface UserService
{
    public void ping() throws SOAPException;

    public boolean isAvailable() throws SOAPException;

    public UserInfo getUser(String name) throws SOAPException;
    /**
     * listUsers filters by a group name and listGroups by a parent group name, while listRoles
     * takes no argument.
     */
    public UserInfo[] listUsers(String groupName) throws SOAPException;
    public void addUser(UserInfo info) throws SOAPException;
    /**
     * Each update call takes the name separately from the Info object.
     */
    public void updateUser(String name, UserInfo info) throws SOAPException;
    public void removeUser(String name) throws SOAPException;
    
    public GroupInfo getGroup(String name) throws SOAPException;
    public GroupInfo[] listGroups(String parentGroupName) throws SOAPException;
    public void addGroup(GroupInfo info) throws SOAPException;
    public void updateGroup(String name, GroupInfo info) throws SOAPException;
    public void removeGroup(String name) throws SOAPException;

    public RoleInfo getRole(String name) throws SOAPException;
    public RoleInfo[] listRoles() throws SOAPException;
    public void addRole(RoleInfo info) throws SOAPException;
    public void updateRole(String name, RoleInfo info) throws SOAPException;
    public void removeRole(String name) throws SOAPException;
    
    /**
     * Takes only a password and no user name.
     */
    public void changePassword(String password) throws SOAPException;
}
