/*
 * Builds an SqlCube from its configuration and builds offline stores on top of an existing
 * SqlCube. For the cube, it resolves the named database and parses the cube's WHERE, ORDER and
 * match expressions. It then creates the cube and adds fact mappings and dimension mappings to it
 * in turn. Each dimension mapping comes either from the dimension's SQL key loaders ("auto") or
 * from the mapping's own settings. Unknown or missing fact and dimension names are logged and
 * skipped rather than failing. Other exceptions in createCube are rethrown as IOlapError.
 */
package de.dorlevex.server.model.cube.sql;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.keyloader.sql.SqlKeyLoader;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.model.Matcher;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.cube.offline.OfflineCube;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.sql.IOlapSQLException;
import de.dorlevex.sql.database.Database;
import de.dorlevex.sql.expressions.AggregateExpression;
import de.dorlevex.sql.expressions.SQLParser;
import de.dorlevex.sql.expressions.SqlExpression;
import de.dorlevex.sql.repository.SQLRepository;
import de.dorlevex.xml.data.config.SqldimensionType;
import de.dorlevex.xml.data.config.SqlfactType;
import de.dorlevex.xml.data.config.SqlfactmapType;
import de.dorlevex.xml.data.config.StoreType;
import de.dorlevex.xml.data.config.StoredimensionType;
import de.dorlevex.xml.data.config.StorefactType;

import java.text.Format;
import java.util.HashSet;
import java.util.Set;

public class SqlCubeFactory extends BasicFactory
{
	public static SqlCube createCube(IOlapProcess process, Model model, SqlfactmapType config) throws IOlapException
	{
		try
		{
			SQLParser expressionParser = new SQLParser();
			// A database name is required; it is then resolved by name through the model, and an
			// unknown name is also fatal.
			if (config.getDatabase()==null)
			{
				throw new IOlapError("No database defined for SQL-Cube");
			}
			Database database = model.getDatabase(config.getDatabase());
			if (database==null)
			{
				throw new IOlapError("Unknown database '"+config.getDatabase()+"'");
			}
			// WHERE and ORDER are optional; SqlGenerator only adds them to the statement when they
			// are non-null.
			SqlExpression where = expressionParser.parseLazyExpression(config.getWhere(), database);
			SqlExpression order = expressionParser.parseLazyExpression(config.getOrder(), database);
			
			// parseFactMatchExpressions is inherited (the class declares it nowhere itself) and
			// turns the configured match into one Expression used to decide which queries this
			// cube can answer.
			Expression basicMatchExpression = parseFactMatchExpressions(process, model, config.getMatch());
			
			Log.debug("Creating SQL-Cube "+config.getName());
			
			// The cube must exist before the loops below, because facts and dimensions are added
			// to it and it is used in their error messages.
			SqlCube sqlCube = new SqlCube(
				config.getName(),
				model,
				basicMatchExpression,
				database, 
				where,
				order,
				config.isOrderDescending(),
				config.isDistinct(),
				getMatchMode(config.getMatchMode()),
				config.isLoad(),
				config.isStore(),
				config.getTableOrder(),
				config.description,
				config.visible,
				config.keepAdhocCube,
				config.getFetchSize()
			);
			
			for (SqlfactType sqlFactConfig : config.getFacts())
			{
				try
				{
					Expression factMatchExpression = parseFactMatchExpressions(process, model, sqlFactConfig.getMatch());
					String factId = sqlFactConfig.getFact();
					// A missing or unknown fact only logs a warning and skips this mapping, so the
					// cube is still built with the remaining facts.
					if (factId == null)
					{
						Log.warn("Missing fact in fact-mapping of " + sqlCube);
						continue;
					}
					
					Key fact = model.getFactDimension().findKey(process, factId);
					if (fact == null)
					{
						Log.warn("Unknown fact '" + factId + "' used in " + sqlCube);
						continue;
					}
					SqlExpression expression = expressionParser.parseLazyExpression(sqlFactConfig.getExpression(), database);
					// Unlike a missing fact, a fact without an expression aborts the whole cube.
					if (expression == null)
					{
						throw new IOlapError("Mapping of fact " + fact  + " in " + sqlCube + " has no expression");
					}
					int aggregation = getAggregationOperator(sqlFactConfig.getAggregation());
					// Code 0 means AUTO, or an absent or unrecognised aggregation. In that case
					// the function is taken from the expression itself when it parses to an
					// aggregate. For example, an expression SUM(amount) with no aggregation
					// attribute takes SUM's code. Otherwise 0 is passed on.
					if (aggregation == 0)
					{
						if (expression.getRealExpression() instanceof AggregateExpression)
						{
							AggregateExpression ae = (AggregateExpression) expression.getRealExpression();
							aggregation = ae.getAggregateFunction();
						}
					}
					sqlCube.addFactExpression(process, fact, factMatchExpression, expression, aggregation);
				}
				catch (Exception e)
				{
					// The per-fact error becomes an IOlapError here and is wrapped once more by
					// the outer catch, keeping the original message.
					throw new IOlapError(e.getMessage(), e);
				}
			}
	
			for (SqldimensionType dimConfig : config.getDimensions())
			{
				try
				{
					String dimensionName = dimConfig.getDimension();
					if (dimensionName == null)
					{
						Log.warn("Missing dimension-property in dimension-mapping of " + sqlCube);
						continue;
					}
					Dimension dimension = model.getDimension(dimensionName);
					if (dimension == null)
					{
						Log.warn("Unknown dimension '" + dimensionName + "' used in " + sqlCube);
						continue;
					}
					
					// Only the type "auto" (any case) selects automatic mapping; every other
					// value, including null, is treated as a manual mapping.
					if ("auto".equalsIgnoreCase(dimConfig.getType()))
					{
						addAutomaticMapping(model, database, sqlCube, dimConfig, dimension);
					}
					else
					{
						addManualMapping(expressionParser, database, sqlCube, dimConfig, dimension);
					}
					
				}
				catch (Exception e)
				{
					throw new IOlapError(e.getMessage(), e);
				}
			}
			return sqlCube;
		}
		catch (Exception e)
		{
			throw new IOlapError(e.getMessage(), e);
		}
	}
	

	/**
	 * Derives one mapping per SQL key loader of a persistent dimension, so levels need not be
	 * configured twice. The loaders must all be SQL loaders on the cube's own database. Each must
	 * resolve to a distinct level of at least 1. The checks fail on the first violating loader
	 * with an IOlapError, and mappings added for earlier loaders stay in the cube.
	 */
	private static void addAutomaticMapping(Model model, Database database, SqlCube sqlCube, SqldimensionType config, Dimension dim) throws IOlapException, IOlapError, IOlapSQLException
	{
		try
		{
			if (dim instanceof PersistentDimension == false)
				throw new IOlapError("Unable to use automatic dimension mapping for other dimension-types than 'persistent'"); 
			PersistentDimension dimension = (PersistentDimension) dim;
	
			Set<Integer> mappedLevels = new HashSet<Integer>();
			boolean isFirst = true;
			for (KeyLoader loader : dimension.getKeyLoaders())
			{
				// The first loader in the list is never mapped; only the following loaders
				// contribute levels.
				if (isFirst)
				{
					isFirst = false;
					continue;
				}
				if (loader instanceof SqlKeyLoader == false)
					throw new IOlapError("The dimension must only contain SQL-Keyloaders");
	        	SqlKeyLoader sqlLoader = (SqlKeyLoader)loader;
	
	        	if (database.equals(sqlLoader.getDatabase()) == false)
	        		throw new IOlapError("At least one loader uses a different database than the cube");
	        	
	  			// A level name on the loader wins over its numeric level and is converted to the
	  			// level's depth.
	  			int level = sqlLoader.getLevel();
	  			String levelName = sqlLoader.getLevelName();
	  			if (levelName != null)
	  			{
	  				Level dimLevel = dim.getLevel(levelName);
	  				if (dimLevel == null)
	  					throw new IOlapError("Unknown level "+levelName);
	  				level = dimLevel.getDepth();
	  			}
	  			if (level < 1)
	          		throw new IOlapError("Unable to map loader with unspecified level");
	  			// Each level may be mapped by only one loader; two loaders both resolving to depth
	  			// 2 make the second one throw.
	  			if (mappedLevels.contains(level))
	  			{
	  				Level dimLevel = dim.getLevel(level);
	          		throw new IOlapError("Level "+dimLevel+" is mapped more than once");
	  			}
	  			mappedLevels.add(level);
	        	
				SqlExpression dimensionExpression = sqlLoader.getIdExpression();
				SqlExpression whereExpression = sqlLoader.getWhereExpression();
				boolean trim = sqlLoader.isIdTrimmed();
				
		        String nullId = sqlLoader.getNullId(); 
		        
				// fixed values
				int operator = SqlExpression.OPERATOR_EQUAL;
				boolean swap = false;
				String mode = "complete";
				String attributeName = null;
				Format attributeFormat = null;
				String attributePrefix = null;
				
				sqlCube.addMapping(
						dimension, null, level, 
						attributeName, 
						dimensionExpression, 
						trim, 
						attributeFormat, 
						attributePrefix, 
						config.getOmitPercentage(), 
						config.getOmitLimit(), 
						nullId, 
						whereExpression, 
						operator, 
						swap,
						mode,
						false);
			}
		}
		catch (IOlapError e)
		{
			// Only IOlapError is rewritten here, prefixing the dimension to the message; other
			// exception types pass through unchanged.
			throw new IOlapError("Unable to create mapping for "+dim+": "+e.getMessage());
		}
	}


	/**
	 * Validates a configured dimension mapping and adds it to the cube. The mapping either binds a
	 * fixed key, which requires a WHERE and forbids an expression, or maps an expression whose
	 * values are looked up in the dimension. An optional attribute must exist and be unique. An
	 * optional level is converted to its depth, and the operator must be one of six comparison
	 * kinds.
	 */
	private static void addManualMapping(SQLParser expressionParser, Database database, SqlCube sqlCube, SqldimensionType config, Dimension dimension) throws IOlapException, IOlapError, IOlapSQLException
	{
		// Key
		Key key = null;
		if (config.getKey()!=null)
		{
			String id = config.getKey();
			// The key is looked up without a process.
			key = dimension.findKey(null, id);
			if (key==null)
				throw new IOlapError("Unknown key "+dimension.getName()+":'"+id+"' mapped in "+sqlCube);
		}

		// Attribute
		String attributeName = config.getAttribute();
		if (attributeName != null)
		{
			if (hasAttribute(dimension, attributeName)==false)
				throw new IOlapError("Unknown attribute '"+attributeName+"' used in SQL-Cube "+sqlCube);
			// A non-unique attribute is rejected, since one attribute value would then stand for
			// several keys.
			if ( ! dimension.getAttribute(attributeName).isUnique())
				throw new IOlapError("Unable to use non-unique attribute '"+attributeName+"' to map dimension "+dimension.getName()+" in "+sqlCube);
		}

		// Level
		int level = -1;
		String levelName = config.getLevel();
		if (levelName != null)
		{
			Level l = dimension.getLevel(levelName);
			if (l == null)
				throw new IOlapError("Unknown level '"+levelName+"' used in "+sqlCube);
			level = l.getDepth();
		}

		SqlExpression dimensionExpression = expressionParser.parseLazyExpression(config.getExpression(), database);
		SqlExpression whereExpression = expressionParser.parseLazyExpression(config.getWhere(), database);

		// Expression
		if (dimensionExpression == null && key == null)
		{
			// With neither an expression nor a fixed key there is nothing to map values from.
			throw new IOlapError("Missing expression for dimension " + dimension + " in " + sqlCube);
		}
		
		// Where
		if (whereExpression == null && key != null)
		{
			throw new IOlapError("Missing WHERE expression for mapping of  "+key+" in " + sqlCube);
		}
		// A fixed key takes its rows from the WHERE alone, so an expression alongside it is
		// rejected.
		if (dimensionExpression != null && key != null)
		{
			throw new IOlapError("No expression allowed for mapping key "+key+" in " + sqlCube);
		}
		
		// Operator
		String operatorText = config.getOperator();
		if (operatorText == null)
		{
			throw new IOlapError("Missing operator for dimension " + dimension + " in " + sqlCube);
		}
		// The configured text is converted to an operator code; only equal, between, less,
		// less-or-equal, greater and greater-or-equal are accepted.
		int operator = SQLRepository.getOperator(operatorText);
		if (
			operator != SqlExpression.OPERATOR_EQUAL && 
			operator != SqlExpression.OPERATOR_BETWEEN && 
			operator != SqlExpression.OPERATOR_LESS &&
			operator != SqlExpression.OPERATOR_LESS_OR_EQUAL &&
			operator != SqlExpression.OPERATOR_GREATER &&
			operator != SqlExpression.OPERATOR_GREATER_OR_EQUAL 
			)
		{
			throw new IOlapError("Unknown operator " + operatorText + " used for dimension " + dimension + " in " + sqlCube);
		}

		// parseFormat is inherited like parseFactMatchExpressions.
		Format attributeFormat = parseFormat(config.getFormat());
		String attributePrefix = config.getPrefix();
		
		sqlCube.addMapping(
				dimension, 
				key, 
				level, 
				attributeName, 
				dimensionExpression, 
				config.isTrim(), 
				attributeFormat, 
				attributePrefix, 
				config.getOmitPercentage(), 
				config.getOmitLimit(), 
				config.getNullId(), 
				whereExpression, 
				operator, 
				config.isSwap(),
				config.getMode(),
				config.isRollup());
	}


	private static boolean hasAttribute(Dimension dimension, String attributeName)
	{
		if (dimension.getAttribute(attributeName) != null)
			return true;
		return false;
	}




	/**
	 * Translates the match mode text case-insensitively, defaulting to best when absent. It throws
	 * IOlapException for other text, which createCube's outer catch turns into an IOlapError.
	 */
	private static int getMatchMode(String matchMode) throws IOlapException
	{
		if (matchMode == null) 
			return Matcher.MATCHMODE_BEST;
		if (matchMode.equalsIgnoreCase("best")) 
			return Matcher.MATCHMODE_BEST;
		if (matchMode.equalsIgnoreCase("first")) 
			return Matcher.MATCHMODE_FIRST;
		if (matchMode.equalsIgnoreCase("exact")) 
			return Matcher.MATCHMODE_EXACT;
		if (matchMode.equalsIgnoreCase("incomplete")) 
			return Matcher.MATCHMODE_INCOMPLETE;
		throw new IOlapException("Invalid match mode '"+matchMode+"'");
	}




	/**
	 * Builds an offline store for an existing SqlCube. Dimensions and facts are only registered in
	 * the aggregator factory when the SQL cube already maps them. Unknown ones are logged and
	 * skipped. Exceptions are not wrapped here.
	 */
	public static OfflineCube createOfflineCube(IOlapProcess process, Model model, SqlCube sqlCube, StoreType config, int ordinal, boolean hasFailover) throws IOlapException
	{
		Expression matchExpression = parseFactMatchExpressions(process, model, config.getMatch());
		
		// The same match expression is passed to the aggregator factory and to the OfflineCube.
		SqlAggregatorFactory factory = new SqlAggregatorFactory(sqlCube, 
				config.getGranularity(), 
				config.getFetchSize(), 
				matchExpression, 
				config.getOptimizeInMemory());
		for (StoredimensionType dimConfig: config.getDimensions())
		{
			Dimension dimension = model.getDimension(dimConfig.getDimension());
			if (dimension == null)
			{
				Log.warn("Unknown dimension '" + dimConfig.getDimension() + "' used in store");
				continue;
			}
			if ( ! sqlCube.getDimensions().contains(dimension)) 
			{
				Log.warn("Dimension '" + dimension + "' used in store but not mapped in SQL Cube, skipping");
				continue;
			}
			String modeName = dimConfig.getMode();
			// The dimension mode defaults to none; only "QUERY" and "ROLLUP" (any case) select the
			// other modes.
			int mode = SqlAggregatorFactory.OFFLINEMODE_NONE;
			if ("QUERY".equalsIgnoreCase(modeName)) mode = SqlAggregatorFactory.OFFLINEMODE_QUERY;
			else if ("ROLLUP".equalsIgnoreCase(modeName)) mode = SqlAggregatorFactory.OFFLINEMODE_ROLLUP;
			factory.addDimension(
				dimension, 
				mode 
			);
		}
		for (StorefactType factConfig : config.getFacts()) 
		{
			Key fact = model.getFactDimension().findKey(process, factConfig.getFact());
			if (fact==null)
			{
				Log.warn("Unknown fact '"+factConfig.getFact()+"' used in Store");
				continue;
			}
			if (sqlCube.getFacts().contains(fact) == false)
			{
				Log.warn("Fact '"+fact+"' used in store but not mapped in SQL-Cube, skipping");
				continue;
			}
			int aggregationOperator = getAggregationOperator(factConfig.getAggregation());
			factory.addFact(fact, aggregationOperator);

			// Add all non-fact dimensions used in the fact's match filters to the factory in query mode
			for (Filter filter : sqlCube.getFactMatchFilters(fact))
			{
				for (Dimension d : filter.getDimensions())
				{
					if ( ! d.isFactDimension())
					{
						factory.addDimension(d, SqlAggregatorFactory.OFFLINEMODE_QUERY);
					}
				}
			}
		}
		
		String name = config.getName();
		if (name == null)
		{
			// Unnamed stores are named after the cube and their ordinal, for example "sales_2" for
			// ordinal 2 of cube "sales".
			name = sqlCube.getName()+"_"+ordinal;
		}
		
		// Negative retry counts are clamped, so -3 becomes 0.
		int retryCount = Math.max(config.getBuildRetryCount(), 0);
		return new OfflineCube(name, model, sqlCube, 
				config.getCronPattern(),
				config.getBuildTimeout(),
				config.getValidateBuild(),
				retryCount,
				matchExpression,
				factory, 
				config.getStoreInMemory(),
				hasFailover
				);
	}


	/**
	 * Maps aggregation text case-insensitively to codes: SUM 1, MIN 2, MAX 3, AVG 4, NONE -1 and
	 * AUTO 0. Null or any other text also yields 0, which createCube treats like AUTO.
	 */
	private static int getAggregationOperator(String aggregation)
	{
		int aggregationOperator = 0;
		if ("SUM".equalsIgnoreCase(aggregation)) {
			aggregationOperator = 1;
		} else if ("MIN".equalsIgnoreCase(aggregation)) {
			aggregationOperator = 2;
		} else if ("MAX".equalsIgnoreCase(aggregation)) {
			aggregationOperator = 3;
		} else if ("AVG".equalsIgnoreCase(aggregation)) {
			aggregationOperator = 4;
		} else if ("NONE".equalsIgnoreCase(aggregation)) {
			aggregationOperator = -1;
		} else if ("AUTO".equalsIgnoreCase(aggregation)) {
			aggregationOperator = 0;
		}
		return aggregationOperator;
	}
}
