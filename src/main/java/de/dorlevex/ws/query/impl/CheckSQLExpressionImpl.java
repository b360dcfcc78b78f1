/*
 * Checks an SQL expression against a database described in XML. It unmarshals the configuration,
 * creates a database with the process's string form as its user, and parses the expression against
 * its SQL repository. When execute is set and the expression references tables, it also generates
 * a SELECT for it and prepares that statement. Statement, connection and database are closed in
 * reverse order of opening, even on failure.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.datasource.sql.DatabaseFactory;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.expressions.SQLParser;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.repository.Table;
import de.dorlevex.sql.sqlgenerator.SelectGenerator;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.util.XMLHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public class CheckSQLExpressionImpl extends BasicWorkerImpl {

    private String databaseXML;
    private String expressionText;
    private final boolean execute;

    public CheckSQLExpressionImpl(String databaseXML, String expression, boolean execute) {
        super("Check SQL-expression " + expression);
        this.databaseXML = databaseXML;
        this.expressionText = expression;
        this.execute = execute;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {

        Database database = null;

        Connection connection = null;
        PreparedStatement stmt = null;

        // The same identifier is used to create and to close the database, so the two calls match.
        String databaseUser = process.toString();
        try {
            DatabaseType databaseConfig;

            {
                databaseConfig = XMLHelper.unmarshal(databaseXML, DatabaseType.class);
            }
            database = DatabaseFactory.createDatabase(process, databaseConfig, false, databaseUser);

            SQLParser parser = new SQLParser();

            SqlExpression expression = parser.parseExpression(expressionText, database.getSqlRepository());

            if (execute) {
                List<Table> tables = new ArrayList<Table>();
                expression.addTables(tables);
                // An expression with no tables is considered checked after parsing alone, and no
                // connection is opened.
                if (!tables.isEmpty()) {
                    connection = database.getConnection();

                    SelectGenerator selectGenerator = new SelectGenerator(database.getSqlRepository(), connection);
                    selectGenerator.addExpression(expression);

                    String sql = selectGenerator.getSql();

                    stmt = connection.prepareStatement(sql);
                }
            }
        }
        catch (IOlapSQLException e) {
            throw new IOlapError(e.getMessage(), e);
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
            if (database != null) {
                database.close(databaseUser);
            }
        }
    }
}
