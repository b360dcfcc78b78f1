/*
 * Writes one value back into the relational tables behind an SQL cube. addValue first checks that
 * the coordinate lies inside the cube, then takes only the first fact-match filter and fills
 * update, insert and delete generators: the fact column gets the value, and each mapped dimension
 * adds one key column. It then runs the update and, only when no row changed and the value is
 * non-null, the insert, committing only when auto-commit is off. SQL failures are converted to
 * IOlapException, and the log level pushed before writing is popped on every exit.
 */
package de.dorlevex.server.model.cube.sql;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.datasource.sql.SQLExceptionHelper;
import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.cube.mapping.MappingCubeMatchInfo;
import de.dorlevex.server.model.cube.mapping.MappingKey;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.expressions.ColExpression;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.sqlgenerator.DeleteGenerator;
import de.dorlevex.sql.sqlgenerator.InsertGenerator;
import de.dorlevex.sql.sqlgenerator.UpdateGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

class SqlAddImpl {

	private SqlCube cube;

	protected SqlAddImpl(SqlCube cube) {
		super();
		this.cube = cube;
	}

	/**
	 * Returns false when the coordinate is outside the cube, the fact expression does not reduce
	 * to a single column, or a dimension key has no mapping. Returns true after writing, and also
	 * when no fact-match filter matches, in which case nothing is written.
	 */
	protected boolean addValue(IOlapProcess process, Coordinate coordinate, Object value, Matrix calculationMatrix) throws IOlapException {
		Filter filter = new Filter(cube.getModel(), coordinate);
		// This first matches call only gates the write; it runs before Log.push, so the early
		// return needs no pop.
		if (cube.matches(process, filter, calculationMatrix, false) == null) {
			return false;
		}
		try {
			Log.push(Log.debug("Adding entries to " + cube));
			MappingCubeMatchInfo match = (MappingCubeMatchInfo)cube.matches(calculationMatrix, cube.getFactMatchFilters(), filter, null);
			if (match != null) {
				// Only the first matching fact-filter is written
				Iterator<Filter> iterator = match.getFactMatchFilters().iterator();
				if (iterator.hasNext()) {
					Filter factMatchFilter = iterator.next();
					UpdateGenerator updateGenerator = new UpdateGenerator(cube.getDatabase().getSqlRepository());
					DeleteGenerator deleteGenerator = new DeleteGenerator(cube.getDatabase().getSqlRepository());
					InsertGenerator insertGenerator = new InsertGenerator(cube.getDatabase().getSqlRepository());
					SqlExpression factExpression = cube.getFactExpression(factMatchFilter);
					SqlExpression reducedFactExpression = insertGenerator.reduceAggregateExpression(factExpression);
					// Only a fact expression that reduces to a plain column can be written;
					// anything else returns false before any SQL is built or run.
					if (reducedFactExpression instanceof ColExpression) {
						updateGenerator.addExpression((ColExpression)reducedFactExpression, value);
						insertGenerator.addExpression((ColExpression)reducedFactExpression, value);
					} else {
						Log.debug("Fact-expression " + factExpression + " too complex for write");
						return false;
					}
					// Mapping lookup order per dimension: key level, then no level, then each
					// attribute with a non-null value (levelless before levelled). The first
					// attribute that has a mapping supplies its string form as the stored value.
					for (Dimension dimension : cube.getMappedDimensions()) {
						Key key = filter.getKey(dimension);
						// Default stored value is the key id; an attribute mapping or the null key
						// below may replace it.
						Object dbValue = key.getId();
						MappingKey mappingKey = MappingKey.create(dimension, null, key.getLevel(), null);
						SqlExpression mappingExpression = cube.getExpression(mappingKey);
						// Mapping with level not supported -> try without level
						if (mappingExpression == null) {
							mappingKey = MappingKey.create(dimension, null, -1, null);
							mappingExpression = cube.getExpression(mappingKey);
						}
						// No mapping with level found -> try to find mapping for attribute and level
						if (mappingExpression == null) {
							// Try to find an attribute-mapping
							String[] attributeNames = key.getAttributeNames();
							for (String attribute : attributeNames) {
								Object attributeValue = key.getAttribute(attribute);
								if (attributeValue != null) {
									mappingKey = MappingKey.create(dimension, null, -1, attribute);
									mappingExpression = cube.getExpression(mappingKey);
									if (mappingExpression == null) {
										// Attribute-mapping without level not found -> try with level
										mappingKey = MappingKey.create(dimension, null, key.getLevel(), attribute);
										mappingExpression = cube.getExpression(mappingKey);
									}
									if (mappingExpression != null) {
										dbValue = attributeValue.toString();
										break;
									}
								}
							}
						}
						if (mappingExpression == null) {
							Log.debug("Key " + key + " not mappable");
							return false;
						}
						// Last detail of root (-ALL-) isn't mapped (but is kind of match)
						{
							// When the key equals the mapping's null key, the column is written as
							// NULL rather than the key id.
							Key realDbKey = cube.getNullKey(mappingKey);
							if (realDbKey != null && key.equals(realDbKey)) {
								dbValue = null;
							}
						}
						mappingExpression = mappingExpression.getRealExpression();
						// A non-column mapping throws, which aborts the whole write before any SQL
						// runs.
						if (mappingExpression instanceof ColExpression) {
							updateGenerator.addWhere((ColExpression)mappingExpression, dbValue);
							insertGenerator.addExpression((ColExpression)mappingExpression, dbValue);
							deleteGenerator.addExpression((ColExpression)mappingExpression, dbValue);
						} else {
							throw new IOlapException("Unable to write back with mapping expression " + mappingExpression + " (only simple column-expressions are allowed)");
						}
					}
					Connection connection = null;
					Statement updateStatement = null;
					Statement insertStatement = null;
					try {
						connection = cube.getDatabase().getConnection();
						// Write mode is set explicitly before any statement runs on this
						// connection.
						connection.setReadOnly(false);
						boolean updated = false;
						// An SQLException from the update is logged and rethrown, so no insert is
						// tried.
						try {
							String statement = updateGenerator.getSql();
							if (statement != null) {
								Log.debug(statement);
								long start = System.currentTimeMillis();
								updateStatement = connection.createStatement();
								cube.getDatabase().setQueryTimeout(updateStatement, process.getTimeoutTimestamp(), 0);
								int updatedRows = updateStatement.executeUpdate(statement);
								updateStatement.close();
								updateStatement = null;
								// A positive row count means the row already existed, so the
								// insert is skipped; zero rows leads to an insert.
								updated = (updatedRows > 0);
								long duration = System.currentTimeMillis() - start;
								EventLog.log(EventLog.EVENT_WRITE_SQL, process.getSession(), cube.getModel().getName(), process.getName(), statement, duration);
							}
						} catch (SQLException e) {
							Log.error(e);
							throw e;
						}
						// A null value never inserts, so with zero updated rows nothing is written
						// at all.
						if (!updated && value != null) {
							String statement = insertGenerator.getSql();
							if (statement != null) {
								Log.debug(statement);
								long start = System.currentTimeMillis();
								insertStatement = connection.createStatement();
								cube.getDatabase().setQueryTimeout(insertStatement, process.getTimeoutTimestamp(), 0);
								insertStatement.executeUpdate(statement);
								insertStatement.close();
								insertStatement = null;
								long duration = System.currentTimeMillis() - start;
								EventLog.log(EventLog.EVENT_WRITE_SQL, process.getSession(), cube.getModel().getName(), process.getName(), statement, duration);
							}
						}
						// Commit only without auto-commit. A failed commit is logged and rethrown.
						try {
							if (!connection.getAutoCommit()) {
								connection.commit();
							}
						} catch (Throwable t) {
							Log.error(t);
							throw t;
						}
					} finally {
						// Statements are set to null after a normal close, so these closes only
						// run when something failed in between.
						if (updateStatement != null) {
							updateStatement.close();
							updateStatement = null;
						}
						if (insertStatement != null) {
							insertStatement.close();
							insertStatement = null;
						}
						if (connection != null) {
							connection.close();
							connection = null;
						}
					}
				}
			}
			return true;
		} catch (SQLException e) {
			// SQL errors get a database-specific conversion; every other exception goes through
			// IOlapException.convert.
			throw SQLExceptionHelper.createIOlapException(e, cube.getDatabase());
		} catch (Exception e) {
			throw IOlapException.convert(e);
		} finally {
			Log.pop();
		}
	}

}
