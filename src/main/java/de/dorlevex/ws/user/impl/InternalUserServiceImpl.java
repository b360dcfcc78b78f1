/*
 * Implements the user service on a JDBC data source taken from the engine configuration. It stores
 * users, groups, roles and their mappings in the tables USERS, GROUPS, ROLES, USERROLES and
 * GROUPROLES. A single lazily created instance decides once, at construction, whether the service
 * is available. Each data method then gets a connection through getConnection, runs its statements
 * and closes the connection in a finally block, and any failure reaches the caller as a
 * SOAPException. Rows are linked only by the USERNAME, GROUPNAME and ROLENAME strings, so renames
 * and removals must also update the mapping tables by name.
 */
package de.dorlevex.ws.user.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.log.Log;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.ThreadContext;
import de.dorlevex.ws.data.ChatMessage;
import de.dorlevex.ws.data.GroupInfo;
import de.dorlevex.ws.data.RoleInfo;
import de.dorlevex.ws.data.UserInfo;
import de.dorlevex.ws.interfaces.UserService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class InternalUserServiceImpl implements UserService {
	/**
	 * Static, so the initialization failure is logged only while this flag is still unset.
	 */
	private static boolean _failureReported = false;
	private static InternalUserServiceImpl _singleton;

	/**
	 * Null means the service is unavailable; getConnection and listRoles both check it.
	 */
	private DataSource _dataSource;
	/**
	 * Names of the configured system roles that removeRole refuses to delete; they stay null when
	 * no data source was configured.
	 */
	private String _iolapRoleName;
	private String _powerUserRoleName;
	private String _adminRoleName;

	/**
	 * Creates the instance on the first call only; _singleton is never reset here, so the
	 * availability decided by the constructor lasts as long as the class.
	 */
	public static synchronized InternalUserServiceImpl getInstance() {
		if (_singleton == null) {
			_singleton = new InternalUserServiceImpl();
		}
		return _singleton;
	}

	private InternalUserServiceImpl() {
		// Any Throwable while reading the configuration, not just checked exceptions, marks the
		// service unavailable instead of making getInstance fail.
		try {
			_dataSource = Engine.getConfig().getUserDatasource();
			// The role names are read only when a data source exists, so an unavailable service
			// keeps them null.
			if (_dataSource != null) {
				_iolapRoleName = Engine.getConfig().getUserRole();
				_adminRoleName = Engine.getConfig().getAdminRole();
				_powerUserRoleName = Engine.getConfig().getPowerUserRole();
			}
		} catch (Throwable e) {
			if (!_failureReported) {
				Log.info("Unable to initialize UserService ( " + e.getMessage() + " )");
				_failureReported = true;
			}
			// Reset explicitly because the exception may come after the data source was assigned,
			// for example while reading one of the role names.
			_dataSource = null;
		}
	}

	@Override
	public void ping() throws SOAPException {
	}

	@Override
	public boolean isAvailable() throws SOAPException {
		// Reports only whether a data source was configured; no connection is attempted, so a
		// configured but unreachable database still reports true.
		if (_dataSource != null) {
			return true;
		}
		return false;
	}

	/**
	 * Loads one user and its effective roles: the direct USERROLES entries, then the GROUPROLES
	 * entries of the user's group and of each ancestor group. With several matching USERS rows
	 * only the first row read is used. The role array is not deduplicated, so a role granted both
	 * directly and through a group appears twice.
	 */
	@Override
	public UserInfo getUser(String userName) throws SOAPException {
		Connection connection = null;
		try {
			connection = getConnection();

			String sql1 = "SELECT USERNAME, GROUPNAME, PASSWORD FROM USERS WHERE USERNAME = ?";

			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			if (userName != null) {
				stmt1.setString(1, userName);
			}

			ResultSet rs1 = stmt1.executeQuery();

			List<UserInfo> result = new ArrayList<UserInfo>();
			// An unknown user gives null rather than an exception; the statement is closed here
			// because the normal close further down is skipped.
			if (!rs1.next()) {
				rs1.close();
				stmt1.close();
				return null;
			}

			UserInfo user = new UserInfo();
			user.name = rs1.getString("USERNAME");
			user.groupName = rs1.getString("GROUPNAME");
			user.password = rs1.getString("PASSWORD");

			result.add(user);

			rs1.close();
			stmt1.close();

			// Direct roles are looked up with the name as stored in the row, not with the
			// argument.
			String sql2 = "SELECT ROLENAME FROM USERROLES WHERE USERNAME = ?";
			PreparedStatement stmt2 = connection.prepareStatement(sql2);
			stmt2.setString(1, user.name);
			ResultSet rs2 = stmt2.executeQuery();

			List<String> roles = new ArrayList<String>();
			while (rs2.next()) {
				roles.add(rs2.getString("ROLENAME"));
			}
			rs2.close();
			stmt2.close();

			String sql3 = "SELECT ROLENAME FROM GROUPROLES WHERE GROUPNAME = ?";
			// Both group statements are prepared once and rebound on each step of the walk below.
			PreparedStatement stmt3 = connection.prepareStatement(sql3);

			String sql4 = "SELECT PARENTGROUPNAME FROM GROUPS WHERE GROUPNAME = ?";
			PreparedStatement stmt4 = connection.prepareStatement(sql4);

			// walk up the group hierarchy and collect the roles of every group
			String groupName = user.groupName;
			List<String> visited = new ArrayList<String>();
			// The visited list ends the walk on a cycle: if A's parent is B and B's parent is A,
			// the loop reads the roles of A, then B, then stops when it reaches A again.
			while (groupName != null && !visited.contains(groupName)) {
				visited.add(groupName);
				stmt3.setString(1, groupName);
				ResultSet rs3 = stmt3.executeQuery();
				while (rs3.next()) {
					roles.add(rs3.getString("ROLENAME"));
				}
				rs3.close();

				stmt4.setString(1, groupName);
				ResultSet rs4 = stmt4.executeQuery();
				// Cleared before reading, so a group with no GROUPS row ends the walk; if several
				// rows match, the parent from the last row read wins.
				groupName = null;
				while (rs4.next()) {
					groupName = rs4.getString("PARENTGROUPNAME");
				}
				rs4.close();
			}
			stmt3.close();
			stmt4.close();

			// Roles keep their order: direct roles first, then each group from the user's own
			// group upward.
			user.roles = roles.toArray(new String[0]);

			return user;
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			// Closing failures are only logged, so they never replace the result or an exception
			// already being thrown.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Lists the users of one group, sorted by USERNAME, with their direct roles only; unlike
	 * getUser, group roles are not added.
	 */
	@Override
	public UserInfo[] listUsers(String groupName) throws SOAPException {
		Connection connection = null;
		try {
			connection = getConnection();

			// An empty name is treated like null, so both select the users that have no group.
			if (groupName != null && groupName.length() == 0) {
				groupName = null;
			}
			// SQL needs IS NULL here because = NULL matches no row; the parameter is only bound in
			// the = ? form.
			String sql1 = "SELECT USERNAME, GROUPNAME, PASSWORD FROM USERS WHERE GROUPNAME"
					+ (groupName != null ? " = ?" : " IS NULL") + " ORDER BY " + "USERNAME";

			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			if (groupName != null) {
				stmt1.setString(1, groupName);
			}

			ResultSet rs1 = stmt1.executeQuery();

			List<UserInfo> result = new ArrayList<UserInfo>();
			while (rs1.next()) {
				UserInfo user = new UserInfo();
				user.name = rs1.getString("USERNAME");
				user.groupName = rs1.getString("GROUPNAME");
				user.password = rs1.getString("PASSWORD");
				result.add(user);
			}

			UserInfo[] users = result.toArray(new UserInfo[0]);

			rs1.close();
			stmt1.close();

			// The first statement is closed before the role lookups, which run one query per user
			// on a single reused prepared statement.
			String sql2 = "SELECT ROLENAME FROM USERROLES WHERE USERNAME = ?";
			PreparedStatement stmt2 = connection.prepareStatement(sql2);

			for (int n = 0; n < users.length; n++) {
				stmt2.setString(1, users[n].name);
				ResultSet rs2 = stmt2.executeQuery();

				List<String> roles = new ArrayList<String>();
				while (rs2.next()) {
					roles.add(rs2.getString("ROLENAME"));
				}
				users[n].roles = roles.toArray(new String[0]);
				rs2.close();
			}
			stmt2.close();

			return users;
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Inserts the user row and then one USERROLES row for each entry of user.roles. An empty group
	 * name is stored as NULL, and the caller's UserInfo is changed to hold that null.
	 */
	@Override
	public void addUser(UserInfo user) throws SOAPException {
		Connection connection = null;
		try {
			connection = getConnection();

			if (user.groupName != null && user.groupName.length() == 0) {
				user.groupName = null;
			}

			String sql1 = "INSERT INTO USERS( USERNAME, PASSWORD, GROUPNAME ) VALUES( ?, ?, ? )";
			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			stmt1.setString(1, user.name);
			stmt1.setString(2, user.password);
			stmt1.setString(3, user.groupName);

			stmt1.execute();
			stmt1.close();

			// Role rows are inserted on the same connection once the user row exists.
			addUserRoleMappings(user, connection);
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Sets name, password and group in one statement, so a user is renamed by passing the new name
	 * in user.name and the current one in oldName. The direct roles are then replaced as a whole.
	 */
	@Override
	public void updateUser(String oldName, UserInfo user) throws SOAPException {
		Connection connection = null;
		try {
			connection = getConnection();
			if (user.groupName != null && user.groupName.length() == 0) {
				user.groupName = null;
			}
			String sql1 = "UPDATE USERS SET USERNAME = ?, PASSWORD = ?, GROUPNAME = ? WHERE USERNAME = ?";
			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			stmt1.setString(1, user.name);
			stmt1.setString(2, user.password);
			stmt1.setString(3, user.groupName);
			stmt1.setString(4, oldName);

			stmt1.execute();
			stmt1.close();

			// Old mappings are deleted by oldName before new ones are inserted under the new name;
			// the reverse order would delete the fresh rows whenever the name is unchanged. With
			// user.roles null the user ends up with no direct roles.
			deleteUserRoleMappings(oldName, connection);
			addUserRoleMappings(user, connection);
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Inserts one row per role through a single prepared statement; a null or empty roles array
	 * inserts nothing.
	 */
	private void addUserRoleMappings(UserInfo user, Connection connection) throws SQLException {
		if (user.roles != null) {
			String sql2 = "INSERT INTO USERROLES( USERNAME, ROLENAME ) VALUES( ?, ? )";
			PreparedStatement stmt2 = connection.prepareStatement(sql2);
			for (int n = 0; n < user.roles.length; n++) {
				stmt2.setString(1, user.name);
				stmt2.setString(2, user.roles[n]);

				stmt2.execute();
			}
			stmt2.close();
		}
	}

	/**
	 * Deletes the USERS row and then the user's direct role mappings; group membership needs no
	 * separate cleanup because it lives in the USERS row.
	 */
	@Override
	public void removeUser(String name) throws SOAPException {
		Connection connection = null;
		try {
			connection = getConnection();

			String sql1 = "DELETE FROM USERS WHERE USERNAME = ?";
			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			stmt1.setString(1, name);

			stmt1.execute();
			stmt1.close();

			deleteUserRoleMappings(name, connection);
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Shared by updateUser and removeUser; it runs on the caller's connection and leaves closing
	 * that connection to the caller.
	 */
	private void deleteUserRoleMappings(String name, Connection connection) throws SQLException {
		String sql2 = "DELETE FROM USERROLES WHERE USERNAME = ?";
		PreparedStatement stmt2 = connection.prepareStatement(sql2);
		stmt2.setString(1, name);

		stmt2.execute();
		stmt2.close();
	}

	/**
	 * Returns the group only when exactly one GROUPS row matches; no match or duplicate rows give
	 * null. Direct GROUPROLES entries are loaded for every matching row before that check.
	 */
	@Override
	public GroupInfo getGroup(String groupName) throws SOAPException {
		Connection connection = null;
		try {
			connection = getConnection();
			String sql1 = "SELECT GROUPNAME, PARENTGROUPNAME FROM GROUPS WHERE GROUPNAME = ? ORDER BY GROUPNAME";

			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			stmt1.setString(1, groupName);
			ResultSet rs1 = stmt1.executeQuery();

			List<GroupInfo> result = new ArrayList<GroupInfo>();
			while (rs1.next()) {
				GroupInfo group = new GroupInfo();
				group.name = rs1.getString("GROUPNAME");
				group.parentName = rs1.getString("PARENTGROUPNAME");
				result.add(group);
			}
			rs1.close();
			stmt1.close();
			GroupInfo[] groups = result.toArray(new GroupInfo[0]);

			addRolesToGroup(connection, groups);

			if (groups.length == 1) {
				return groups[0];
			}

			return null;
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Fills each group's roles in place, with one query per group on one reused statement; roles
	 * of parent groups are not added. An empty array runs no query.
	 */
	private void addRolesToGroup(Connection connection, GroupInfo[] groups) throws SQLException {
		String sql2 = "SELECT ROLENAME FROM GROUPROLES WHERE GROUPNAME = ?";
		PreparedStatement stmt2 = connection.prepareStatement(sql2);
		for (int n = 0; n < groups.length; n++) {
			stmt2.setString(1, groups[n].name);
			ResultSet rs2 = stmt2.executeQuery();

			List<String> roles = new ArrayList<String>();
			while (rs2.next()) {
				roles.add(rs2.getString("ROLENAME"));
			}

			groups[n].roles = roles.toArray(new String[0]);

			rs2.close();
		}
		stmt2.close();
	}

	/**
	 * Lists the direct children of a group, sorted by name; null or empty selects the top-level
	 * groups, those with no parent. removeGroup relies on this to find children.
	 */
	@Override
	public GroupInfo[] listGroups(String parentGroupName) throws SOAPException {
		Connection connection = null;
		try {
			connection = getConnection();

			if (parentGroupName != null && parentGroupName.length() == 0) {
				parentGroupName = null;
			}
			// Uses the same IS NULL versus = ? split as listUsers.
			String sql1 = "SELECT GROUPNAME, PARENTGROUPNAME FROM GROUPS WHERE PARENTGROUPNAME"
					+ (parentGroupName == null ? " IS NULL" : " = ?") + " ORDER BY " + "GROUPNAME";

			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			if (parentGroupName != null) {
				stmt1.setString(1, parentGroupName);
			}
			ResultSet rs1 = stmt1.executeQuery();

			List<GroupInfo> result = new ArrayList<GroupInfo>();
			while (rs1.next()) {
				GroupInfo group = new GroupInfo();
				group.name = rs1.getString("GROUPNAME");
				group.parentName = rs1.getString("PARENTGROUPNAME");
				result.add(group);
			}
			rs1.close();
			stmt1.close();
			GroupInfo[] groups = result.toArray(new GroupInfo[0]);

			addRolesToGroup(connection, groups);

			return groups;
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Inserts the group row, storing an empty parent as NULL, then its role mappings. The caller's
	 * GroupInfo is changed to hold that null.
	 */
	@Override
	public void addGroup(GroupInfo group) throws SOAPException {
		Connection connection = null;
		try {
			connection = getConnection();

			if (group.parentName != null && group.parentName.length() == 0) {
				group.parentName = null;
			}
			String sql1 = "INSERT INTO GROUPS ( GROUPNAME, PARENTGROUPNAME ) VALUES( ?, ? )";
			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			stmt1.setString(1, group.name);
			stmt1.setString(2, group.parentName);

			stmt1.execute();
			stmt1.close();

			addGroupRoleMappings(group, connection);
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Counterpart of addUserRoleMappings for GROUPROLES; null roles insert nothing.
	 */
	private void addGroupRoleMappings(GroupInfo group, Connection connection) throws SQLException {
		if (group.roles != null) {
			String sql2 = "INSERT INTO GROUPROLES( GROUPNAME, ROLENAME ) VALUES( ?, ? )";
			PreparedStatement stmt2 = connection.prepareStatement(sql2);
			for (int n = 0; n < group.roles.length; n++) {
				stmt2.setString(1, group.name);
				stmt2.setString(2, group.roles[n]);
				stmt2.execute();
			}
			stmt2.close();
		}
	}

	private void deleteGroupRoleMappings(String name, Connection connection) throws SQLException {
		String sql2 = "DELETE FROM GROUPROLES WHERE GROUPNAME = ?";
		PreparedStatement stmt2 = connection.prepareStatement(sql2);
		stmt2.setString(1, name);
		stmt2.execute();
		stmt2.close();
	}

	/**
	 * Renames or moves a group. Since links are stored by name, the new name is also written into
	 * USERS.GROUPNAME of members and into PARENTGROUPNAME of child groups, both matched on
	 * oldName. USERROLES is untouched because it is keyed by user.
	 */
	@Override
	public void updateGroup(String oldName, GroupInfo group) throws SOAPException {
		Connection connection = null;
		try {
			connection = getConnection();
			if (group.parentName != null && group.parentName.length() == 0) {
				group.parentName = null;
			}

			String sql1 = "UPDATE GROUPS SET GROUPNAME = ?, PARENTGROUPNAME = ? WHERE GROUPNAME = ?";
			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			stmt1.setString(1, group.name);
			stmt1.setString(2, group.parentName);
			stmt1.setString(3, oldName);
			stmt1.execute();
			stmt1.close();

			String sql2 = "UPDATE USERS SET GROUPNAME = ? WHERE GROUPNAME = ?";
			PreparedStatement stmt2 = connection.prepareStatement(sql2);
			stmt2.setString(1, group.name);
			stmt2.setString(2, oldName);
			stmt2.execute();
			stmt2.close();

			String sql3 = "UPDATE GROUPS SET PARENTGROUPNAME = ? WHERE PARENTGROUPNAME = ?";
			PreparedStatement stmt3 = connection.prepareStatement(sql3);
			stmt3.setString(1, group.name);
			stmt3.setString(2, oldName);
			stmt3.execute();
			stmt3.close();

			// Uses the same delete-then-insert order as updateUser; deleting after the insert
			// would remove the new mappings whenever the name is unchanged.
			deleteGroupRoleMappings(oldName, connection);
			addGroupRoleMappings(group, connection);
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Removes the group row, the direct roles of its users, its users and its role mappings, then
	 * each child group through its own recursive call.
	 */
	@Override
	public void removeGroup(String name) throws SOAPException {
		// The guard matters for the recursion: an empty name would reach listGroups, which treats
		// it as null and returns every top-level group, so each of those would be removed.
		if (name == null || name.length() == 0) {
			return;
		}
		Connection connection = null;
		try {
			connection = getConnection();

			String sql1 = "DELETE FROM GROUPS WHERE GROUPNAME = ?";
			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			stmt1.setString(1, name);
			stmt1.execute();
			stmt1.close();

			// Must run before the users are deleted, since the subquery finds them through their
			// USERS rows.
			String sql3 = "DELETE FROM USERROLES WHERE USERNAME IN ( SELECT USERNAME FROM USERS WHERE GROUPNAME = ? )";
			PreparedStatement stmt3 = connection.prepareStatement(sql3);
			stmt3.setString(1, name);
			stmt3.execute();
			stmt3.close();

			String sql2 = "DELETE FROM USERS WHERE GROUPNAME = ?";
			PreparedStatement stmt2 = connection.prepareStatement(sql2);
			stmt2.setString(1, name);
			stmt2.execute();
			stmt2.close();

			deleteGroupRoleMappings(name, connection);
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
		// child groups still reference the removed group as parent; remove them recursively
		GroupInfo[] children = listGroups(name);
		for (GroupInfo child : children) {
			removeGroup(child.name);
		}
	}

	/**
	 * Scans the full list from listRoles for an exact match; an unavailable service gives null
	 * because listRoles then returns an empty array.
	 */
	@Override
	public RoleInfo getRole(String roleName) throws SOAPException {
		for (RoleInfo role : listRoles()) {
			if (role.name.equals(roleName)) {
				return role;
			}
		}
		return null;
	}

	@Override
	public RoleInfo[] listRoles() throws SOAPException {
		// Unlike the other methods, an unavailable service yields an empty array instead of an
		// exception.
		if (_dataSource == null) {
			return new RoleInfo[0];
		}
		Connection connection = null;
		try {
			connection = getConnection();
			String sql1 = "SELECT ROLENAME FROM ROLES ORDER BY ROLENAME";
			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			ResultSet rs1 = stmt1.executeQuery();

			List<RoleInfo> result = new ArrayList<RoleInfo>();
			while (rs1.next()) {
				RoleInfo role = new RoleInfo();
				role.name = rs1.getString("ROLENAME");
				result.add(role);
			}
			rs1.close();
			stmt1.close();

			return result.toArray(new RoleInfo[0]);
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Adds only the ROLES row; roles are assigned through addUser, updateUser, addGroup or
	 * updateGroup.
	 */
	@Override
	public void addRole(RoleInfo role) throws SOAPException {
		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			String sql1 = "INSERT INTO ROLES( ROLENAME) VALUES( ? )";
			stmt = connection.prepareStatement(sql1);
			stmt.setString(1, role.name);
			stmt.execute();
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			close(connection, stmt);
		}
	}

	/**
	 * Renames a role in ROLES and in both mapping tables, so existing assignments follow the new
	 * name.
	 */
	@Override
	public void updateRole(String oldName, RoleInfo role) throws SOAPException {
		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			String sql1 = "UPDATE ROLES SET ROLENAME= ? WHERE ROLENAME= ?";
			stmt = connection.prepareStatement(sql1);
			stmt.setString(1, role.name);
			stmt.setString(2, oldName);
			stmt.execute();
			// Each statement is closed before stmt is reassigned; only the last one is left for
			// close in the finally block.
			stmt.close();

			String sql2 = "UPDATE USERROLES SET ROLENAME = ? WHERE ROLENAME = ?";
			stmt = connection.prepareStatement(sql2);
			stmt.setString(1, role.name);
			stmt.setString(2, oldName);
			stmt.execute();
			stmt.close();

			String sql3 = "UPDATE GROUPROLES SET ROLENAME = ? WHERE ROLENAME = ?";
			stmt = connection.prepareStatement(sql3);
			stmt.setString(1, role.name);
			stmt.setString(2, oldName);
			stmt.execute();
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			close(connection, stmt);
		}
	}

	/**
	 * Tries each close separately, so a failure closing the connection still lets the statement be
	 * closed. Failures are logged, never thrown, and either argument may be null.
	 */
	private void close(Connection connection, PreparedStatement stmt) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			Log.error(e);
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			Log.error(e);
		}
	}

	/**
	 * Refuses the configured system role names with a SOAPException before any connection is
	 * opened.
	 */
	@Override
	public void removeRole(String role) throws SOAPException {
		if (role.equals(_iolapRoleName) || role.equals(_adminRoleName) || role.equals(_powerUserRoleName)) {
			throw new SOAPException("Unable to delete system-roles");
		}
		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			String sql1 = "DELETE FROM ROLES WHERE ROLENAME = ?";
			stmt = connection.prepareStatement(sql1);
			stmt.setString(1, role);
			stmt.execute();
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			close(connection, stmt);
		}
	}

	/**
	 * Changes the password of the user that ThreadContext binds to the current thread, not of a
	 * named user. If no row matches, nothing changes and no error is raised.
	 */
	@Override
	public void changePassword(String newPassword) throws SOAPException {
		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			String userName = ThreadContext.getUser();
			connection = getConnection();
			String sql1 = "UPDATE USERS SET PASSWORD = ? WHERE USERNAME = ?";
			stmt = connection.prepareStatement(sql1);
			stmt.setString(1, newPassword);
			stmt.setString(2, userName);
			stmt.execute();
		} catch (Throwable e) {
			throw new SOAPException(e);
		} finally {
			close(connection, stmt);
		}
	}

	/**
	 * Each call returns a connection that the caller must close.
	 */
	private Connection getConnection() throws SOAPException, SQLException {
		if (_dataSource == null) {
			throw new SOAPException("UserService not available");
		}
		return _dataSource.getConnection();
	}

	/**
	 * Chat is not backed by this implementation: this returns null and sendChatMessage ignores its
	 * message.
	 */
	public ChatMessage[] getChatMessages() throws SOAPException {
		return null;
	}

	public void sendChatMessage(ChatMessage message) throws SOAPException {
	}
}
