/*
 * Creates the H2 tables REGION, SALES and BUDGET once per class and describes them by a <database>
 * config element with a link from SALES to REGION. DatabaseFactory builds a Database and its
 * SQLRepository from that element. Each test parses expression text against the repository, passes
 * it to the select, update, insert or delete generators, and runs the SQL on a connection from the
 * Database. BUDGET starts empty, and both write tests count affected rows and delete what they
 * added, so they hold in either order.
 */
package de.dorlevex.sql.sqlgenerator;

import de.dorlevex.server.datasource.sql.DatabaseFactory;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.expressions.ColExpression;
import de.dorlevex.sql.expressions.SQLParser;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.util.XMLHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Parses expressions over two linked tables of an H2 database, generates the statements and runs
 * them on H2.
 */
public class SqlGeneratorTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database between connections. The same URL goes
	 * into the config, so the Database sees the tables made here.
	 */
	private static final String URL = "jdbc:h2:mem:sqlgenerator;DB_CLOSE_DELAY=-1";
	/**
	 * Passed both to createDatabase and to close, so the same user name opens and closes the
	 * Database.
	 */
	private static final String USER = "sqlgenerator-test";

	/**
	 * The test's own connection, used only to build and drop the tables; the tests use connections
	 * from database.
	 */
	private static Connection h2;
	private static Database database;
	private static SQLRepository repository;

	@BeforeClass
	public static void createDatabase() throws Exception {
		h2 = DriverManager.getConnection(URL, "sa", "");
		Statement stmt = h2.createStatement();
		stmt.execute("CREATE TABLE REGION (ID INT PRIMARY KEY, NAME VARCHAR(20), COUNTRY VARCHAR(2))");
		stmt.execute("CREATE TABLE SALES (REGION_ID INT, PRODUCT VARCHAR(20), AMOUNT DOUBLE, QTY INT)");
		stmt.execute("CREATE TABLE BUDGET (REGION_ID INT, PRODUCT VARCHAR(20), AMOUNT DOUBLE)");
		stmt.execute("INSERT INTO REGION VALUES (1, 'North', 'DE'), (2, 'South', 'DE'), (3, 'West', 'FR')");
		stmt.execute("INSERT INTO SALES VALUES (1, 'Desk', 100, 6), (1, 'Chair', 50, 2), (1, 'Lamp', 10, 8),"
				+ " (2, 'Desk', 200, 7), (2, 'Desk', 30, 12), (3, 'Chair', 70, 9)");
		stmt.close();

		// the <database> element of a model config, with the link SALES --> REGION
		String xml = "<database name='sqlgenerator' driver='org.h2.Driver' url='" + URL + "' user='sa' password=''>"
				+ "<link name='salesRegion' direction='right'>"
				+ "<linkexpression sourceExpression='SALES.REGION_ID' operator='=' targetExpression='REGION.ID'/>"
				+ "</link></database>";
		DatabaseType config = XMLHelper.unmarshal(xml, DatabaseType.class);
		database = DatabaseFactory.createDatabase(null, config, false, USER);
		repository = database.getSqlRepository();
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		// database stays null if createDatabase failed before building it.
		if (database != null)
			database.close(USER);
		// The database outlives its connections because of DB_CLOSE_DELAY, so its objects are
		// dropped explicitly before the connection closes.
		h2.createStatement().execute("DROP ALL OBJECTS");
		h2.close();
	}

	private static SqlExpression parse(String expression) throws Exception {
		return new SQLParser().parseExpression(expression, repository);
	}

	@Test
	public void selectJoinsLinkedTables() throws Exception {
		Connection connection = database.getConnection();
		try {
			SelectGenerator generator = new SelectGenerator(repository, connection);
			SqlExpression region = parse("@string:UPPER(REGION.NAME)");
			generator.addExpression(region);
			generator.addExpression(parse("SUM(CASE WHEN SALES.QTY > 5 THEN SALES.AMOUNT ELSE 0 END)"));
			generator.addExpression(parse("COUNT(DISTINCT SALES.PRODUCT)"));
			// Trace: the WHERE keeps (1, Desk, 100, 6), (1, Chair, 50, 2) and (2, Desk, 200, 7).
			// Lamp is not in the list, (2, Desk, 30, 12) has QTY 12, and (3, Chair) is in FR.
			generator.setWhere(parse("SALES.PRODUCT IN ('Desk', 'Chair') AND SALES.QTY BETWEEN 1 AND 10 AND REGION.COUNTRY LIKE 'D%'"));
			generator.addOrderBy(region, false);
			String sql = generator.getSql();

			// the tables are joined by the link's condition
			Assert.assertTrue(sql, sql.contains("JOIN PUBLIC.REGION REGION ON ( SALES.REGION_ID = REGION.ID )"));

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			Assert.assertTrue(rs.next());
			Assert.assertEquals("NORTH", rs.getString(1));
			// North: QTY 6 > 5 adds 100, QTY 2 adds 0, giving 100; its distinct products Desk and
			// Chair give the 2 below.
			Assert.assertEquals(100.0, rs.getDouble(2), 0.0);
			Assert.assertEquals(2, rs.getInt(3));
			Assert.assertTrue(rs.next());
			Assert.assertEquals("SOUTH", rs.getString(1));
			Assert.assertEquals(200.0, rs.getDouble(2), 0.0);
			Assert.assertEquals(1, rs.getInt(3));
			Assert.assertFalse(rs.next());
			stmt.close();
		} finally {
			connection.close();
		}
	}

	/**
	 * Writes a value back as SqlAddImpl does: UPDATE by the dimension columns, INSERT when no row
	 * was updated.
	 */
	@Test
	public void writeBackUpdatesOrInserts() throws Exception {
		Connection connection = database.getConnection();
		try {
			Statement stmt = connection.createStatement();
			// BUDGET is empty, so the first UPDATE changes 0 rows. The INSERT then adds (2, Lamp,
			// 42.0), and the second UPDATE changes that row to 43.5.
			Assert.assertEquals(0, stmt.executeUpdate(writeBack(42.0, true)));
			Assert.assertEquals(1, stmt.executeUpdate(writeBack(42.0, false)));
			Assert.assertEquals(1, stmt.executeUpdate(writeBack(43.5, true)));

			ResultSet rs = stmt.executeQuery("SELECT REGION_ID, PRODUCT, AMOUNT FROM BUDGET");
			Assert.assertTrue(rs.next());
			Assert.assertEquals(2, rs.getInt(1));
			Assert.assertEquals("Lamp", rs.getString(2));
			Assert.assertEquals(43.5, rs.getDouble(3), 0.0);
			Assert.assertFalse(rs.next());

			DeleteGenerator delete = new DeleteGenerator(repository);
			delete.addExpression((ColExpression) parse("BUDGET.REGION_ID"), 2);
			delete.addExpression((ColExpression) parse("BUDGET.PRODUCT"), "Lamp");
			// Deleting by both dimension columns removes the row added above and leaves BUDGET
			// empty.
			Assert.assertEquals(1, stmt.executeUpdate(delete.getSql()));
			stmt.close();
		} finally {
			connection.close();
		}
	}

	/**
	 * Plain values in generated statements: a quote in a string literal, a NULL dimension value
	 * in UPDATE and DELETE, an UPDATE without dimension columns and a limited SELECT.
	 */
	@Test
	public void valuesAreWrittenAsGiven() throws Exception {
		// The doubled quote inside the literal is kept as written in the generated SQL.
		Assert.assertEquals("'Kid''s'", parse("'Kid''s'").getSql(false, false));

		Connection connection = database.getConnection();
		try {
			Statement stmt = connection.createStatement();
			// A row whose PRODUCT is NULL; the UPDATE and DELETE below must match it by a NULL
			// dimension value to report 1 row.
			stmt.execute("INSERT INTO BUDGET VALUES (1, NULL, 5)");
			ColExpression amount = (ColExpression) parse("BUDGET.AMOUNT");
			ColExpression product = (ColExpression) parse("BUDGET.PRODUCT");

			UpdateGenerator update = new UpdateGenerator(repository);
			update.addExpression(amount, 6.0);
			update.addWhere(product, null);
			Assert.assertEquals(1, stmt.executeUpdate(update.getSql()));

			// no dimension columns: every row is the one cell
			update = new UpdateGenerator(repository);
			update.addExpression(amount, 7.0);
			// With no WHERE, every BUDGET row is updated; the count is 1 only because this test's
			// row is the only one in the table.
			Assert.assertEquals(1, stmt.executeUpdate(update.getSql()));

			DeleteGenerator delete = new DeleteGenerator(repository);
			delete.addExpression(product, null);
			// Removes the NULL-product row, leaving BUDGET empty again.
			Assert.assertEquals(1, stmt.executeUpdate(delete.getSql()));
			stmt.close();

			// the limit template gets the statement without its leading SELECT only
			SelectGenerator select = new SelectGenerator(repository, connection);
			select.addExpression(parse("SALES.PRODUCT"));
			select.setWhere(parse("SALES.PRODUCT <> 'SELECT'"));
			select.setLimit(5);
			String sql = select.getSql();
			// The statement is only built here, not executed.
			Assert.assertTrue(sql, sql.contains("'SELECT'"));
		} finally {
			connection.close();
		}
	}

	/**
	 * Builds the write statement for the cell (REGION_ID 2, PRODUCT 'Lamp') without running it. An
	 * UPDATE sets the fact column filtered by both dimensions, and an INSERT writes all three
	 * columns. The fact comes from reduceAggregateExpression applied to SUM(BUDGET.AMOUNT) and is
	 * used as a column expression.
	 */
	private String writeBack(double value, boolean update) throws Exception {
		SQLGenerator generator = update ? new UpdateGenerator(repository) : new InsertGenerator(repository);
		SqlExpression fact = generator.reduceAggregateExpression(parse("SUM(BUDGET.AMOUNT)"));
		ColExpression region = (ColExpression) parse("BUDGET.REGION_ID");
		ColExpression product = (ColExpression) parse("BUDGET.PRODUCT");
		if (update) {
			UpdateGenerator updateGenerator = (UpdateGenerator) generator;
			updateGenerator.addExpression((ColExpression) fact, value);
			updateGenerator.addWhere(region, 2);
			updateGenerator.addWhere(product, "Lamp");
		} else {
			InsertGenerator insertGenerator = (InsertGenerator) generator;
			insertGenerator.addExpression((ColExpression) fact, value);
			insertGenerator.addExpression(region, 2);
			insertGenerator.addExpression(product, "Lamp");
		}
		return generator.getSql();
	}
}
