/*
 * Holds the JDBC statements that one process is currently executing, so that kill() can cancel
 * them. Its methods synchronize on the collection, so cancellation cannot interleave with adding
 * or removing; cancel failures are ignored and the list is emptied afterwards.
 */
package de.dorlevex.server.process;

import de.dorlevex.server.log.Log;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SqlStatementCollection {
	private List<Statement> sqlStatements = Collections.synchronizedList(new ArrayList<Statement>());

	protected synchronized void addSQLStatment(Statement stmt) {
		sqlStatements.add(stmt);
	}
	
	protected synchronized void removeSQLStatment(Statement stmt) {
		sqlStatements.remove(stmt);
	}

	protected synchronized void cancelSQLStatements() {
		Log.trace("Cancelling SQL-statements of process " + this);
		for (Statement stmt: sqlStatements) {
			try {
				Log.trace("Cancelling SQL-statement " + stmt);
				stmt.cancel();
			}
			catch (SQLException e) {
				// Que mas podemos hacer?
			}
		}
		sqlStatements.clear();
	}
}
