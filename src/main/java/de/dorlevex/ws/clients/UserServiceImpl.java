/*
 * Calls the remote UserService over SOAP to read and change users, groups and roles, plus ping,
 * availability and password calls. Every method names one remote operation and passes its
 * arguments to the inherited send as pairs of declared Class and value. The reply then goes to an
 * inherited parser: parseError when nothing is returned, parseObject or parseObjectArray for info
 * objects, and parseBoolean for isAvailable. The four static Class fields are filled lazily by
 * whichever method first needs each type and are then shared by all instances. Construction fixes
 * the service address and credentials; no other call order is needed.
 */
package de.dorlevex.ws.clients;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPClient;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.interfaces.UserService;

import java.io.IOException;

public class UserServiceImpl extends SOAPClient implements UserService
{
    /**
     * Caches for the Class objects passed to send and to the parsers. Each starts null and is set
     * the first time a method resolves that name with Class.forName; after that, every instance
     * reuses it.
     */
    static Class userInfoClass;
    static Class stringClass;
    static Class groupInfoClass;
    static Class roleInfoClass;
 
    /**
     * The service address is built by plain concatenation, so url must be the base without a
     * trailing slash. A base of "x" becomes "x/services/UserService.wsdl", while "x/" would give a
     * doubled slash. Any IOException raised by the SOAPClient constructor propagates to the
     * caller.
     */
    public UserServiceImpl(String url, String user, String password) throws IOException
    {
        super(url + "/services/UserService.wsdl", user, password);
    }

    /**
     * Same address rule as the other constructor. The Cookies instance is passed on to the
     * SOAPClient constructor alongside the credentials.
     */
    public UserServiceImpl(String url, String user, String password, Cookies cookies) throws IOException
    {
        super(url + "/services/UserService.wsdl", user, password, cookies); 
    }

    /**
     * Sends the argument-less ping operation and hands the reply only to parseError, so the caller
     * sees either a normal return or an exception.
     */
    public void ping() throws SOAPException { 
        parseError(send("ping"));
    }

    public de.dorlevex.ws.data.UserInfo getUser(String userName) throws SOAPException {
        // Resolves the result type first, then the String argument type, each through its shared
        // cache. A ClassNotFoundException is rethrown as NoClassDefFoundError, an unchecked Error,
        // so it is not covered by the declared SOAPException and passes through callers that only
        // catch that.
        Class t = userInfoClass;
        if(t == null) {
            try {
                t = Class.forName("de.dorlevex.ws.data.UserInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            userInfoClass = t;
        }
        Class argType = stringClass;
        if(argType == null) {
            try {
                argType = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = argType;
        }
        // The single argument travels as the pair (String class, userName). parseObject is given
        // UserInfo as the target, and the cast throws ClassCastException if it returns anything
        // else.
        return (de.dorlevex.ws.data.UserInfo)parseObject(t, send("getUser", argType, userName)); 
    }

    public de.dorlevex.ws.data.UserInfo[] listUsers(String groupName) throws SOAPException {
        Class t = userInfoClass;
        if(t == null) {
            try {
                t = Class.forName("de.dorlevex.ws.data.UserInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            userInfoClass = t;
        }
        Class argType = stringClass;
        if(argType == null) {
            try {
                argType = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = argType;
        }
        // Like getUser, but the reply is read with parseObjectArray and cast to UserInfo[]. The
        // runtime object must be a UserInfo[] or an array of a subtype; an Object[] holding
        // UserInfo elements would still fail the cast.
        return (de.dorlevex.ws.data.UserInfo[])parseObjectArray(t, send("listUsers", argType, groupName)); 
    }

    public void addUser(de.dorlevex.ws.data.UserInfo user) throws SOAPException {
        Class t = userInfoClass;
        if(t == null) {
            try {
                t = Class.forName("de.dorlevex.ws.data.UserInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            userInfoClass = t;
        }
        // Only the UserInfo class is needed here, because the user object is the sole argument;
        // the reply goes to parseError as in ping.
        parseError(send("addUser", t, user));
    }

    public void updateUser(String oldName, de.dorlevex.ws.data.UserInfo user) throws SOAPException {
        Class t = stringClass;
        if(t == null) {
            try {
                t = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = t;
        }
        Class infoType = userInfoClass;
        if(infoType == null) {
            try {
                infoType = Class.forName("de.dorlevex.ws.data.UserInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            userInfoClass = infoType;
        }
        // Two type/value pairs are sent in the order (String, oldName) then (UserInfo, user), each
        // value directly after its declared type.
        parseError(send("updateUser", t, oldName, infoType, user));
    }

    public void removeUser(String name) throws SOAPException {
        Class t = stringClass;
        if(t == null) {
            try {
                t = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = t;
        }
        // A single String pair; removeGroup and removeRole use the same pattern.
        parseError(send("removeUser", t, name));
    }

    /**
     * Group methods mirror the user methods one for one, using groupInfoClass where those use
     * userInfoClass.
     */
    public de.dorlevex.ws.data.GroupInfo getGroup(String groupName) throws SOAPException {
        Class t = groupInfoClass;
        if(t == null) {
            try {
                t = Class.forName("de.dorlevex.ws.data.GroupInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            groupInfoClass = t;
        }
        Class argType = stringClass;
        if(argType == null) {
            try {
                argType = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = argType;
        }
        return (de.dorlevex.ws.data.GroupInfo)parseObject(t, send("getGroup", argType, groupName)); 
    }

    public de.dorlevex.ws.data.GroupInfo[] listGroups(String parentGroupName) throws SOAPException {
        Class t = groupInfoClass;
        if(t == null) {
            try {
                t = Class.forName("de.dorlevex.ws.data.GroupInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            groupInfoClass = t;
        }
        Class argType = stringClass;
        if(argType == null) {
            try {
                argType = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = argType;
        }
        return (de.dorlevex.ws.data.GroupInfo[])parseObjectArray(t, send("listGroups", argType, parentGroupName)); 
    }

    public void addGroup(de.dorlevex.ws.data.GroupInfo group) throws SOAPException {
        Class t = groupInfoClass;
        if(t == null) {
            try {
                t = Class.forName("de.dorlevex.ws.data.GroupInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            groupInfoClass = t;
        }
        parseError(send("addGroup", t, group));
    }

    public void updateGroup(String oldName, de.dorlevex.ws.data.GroupInfo group) throws SOAPException {
        Class t = stringClass;
        if(t == null) {
            try {
                t = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = t;
        }
        Class infoType = groupInfoClass;
        if(infoType == null) {
            try {
                infoType = Class.forName("de.dorlevex.ws.data.GroupInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            groupInfoClass = infoType;
        }
        parseError(send("updateGroup", t, oldName, infoType, group));
    }

    public void removeGroup(String name) throws SOAPException {
        Class t = stringClass;
        if(t == null) {
            try {
                t = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = t;
        }
        parseError(send("removeGroup", t, name));
    }

    /**
     * Role methods follow the same pattern with roleInfoClass.
     */
    public de.dorlevex.ws.data.RoleInfo getRole(String roleName) throws SOAPException {
        Class t = roleInfoClass;
        if(t == null) {
            try {
                t = Class.forName("de.dorlevex.ws.data.RoleInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            roleInfoClass = t;
        }
        Class argType = stringClass;
        if(argType == null) {
            try {
                argType = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = argType;
        }
        return (de.dorlevex.ws.data.RoleInfo)parseObject(t, send("getRole", argType, roleName)); 
    }

    public de.dorlevex.ws.data.RoleInfo[] listRoles() throws SOAPException {
        Class t = roleInfoClass;
        if(t == null) {
            try {
                t = Class.forName("de.dorlevex.ws.data.RoleInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            roleInfoClass = t;
        }
        // listRoles is the only list call with no filter argument, so send gets just the operation
        // name. parseObjectArray still needs the RoleInfo class for the elements.
        return (de.dorlevex.ws.data.RoleInfo[])parseObjectArray(t, send("listRoles")); 
    }

    public void changePassword(String newPassword) throws SOAPException {
        Class t = stringClass;
        if(t == null) {
            try {
                t = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = t;
        }
        // Unlike the other String calls, this one names no user, group or role: the new password
        // is the only value sent.
        parseError(send("changePassword", t, newPassword));
    }

    public void addRole(de.dorlevex.ws.data.RoleInfo role) throws SOAPException {
        Class t = roleInfoClass;
        if(t == null) {
            try {
                t = Class.forName("de.dorlevex.ws.data.RoleInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            roleInfoClass = t;
        }
        parseError(send("addRole", t, role));
    }

    public void updateRole(String oldRoleName, de.dorlevex.ws.data.RoleInfo role) throws SOAPException {
        Class t = stringClass;
        if(t == null) {
            try {
                t = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = t;
        }
        Class infoType = roleInfoClass;
        if(infoType == null) {
            try {
                infoType = Class.forName("de.dorlevex.ws.data.RoleInfo");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            roleInfoClass = infoType;
        }
        parseError(send("updateRole", t, oldRoleName, infoType, role));
    }

    public boolean isAvailable() throws SOAPException { 
        // The reply is converted with parseBoolean, the only boolean result in this client.
        return parseBoolean(send("isAvailable")); 
    }

    public void removeRole(String roleName) throws SOAPException {
        Class t = stringClass;
        if(t == null) {
            try {
                t = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            stringClass = t;
        }
        parseError(send("removeRole", t, roleName));
    }

}
