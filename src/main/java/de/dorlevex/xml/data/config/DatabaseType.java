/*
 * Holds the connection settings and SQL dialect settings of one database entry in a model
 * configuration, together with its tables, aliases, table expressions and links. Values are read
 * through getters, and setModel is the only setter. Fields typed Integer or Boolean can be null,
 * which lets a reader tell an unset value apart from a set one. Primitive fields fall back to the
 * initializers shown or to Java defaults.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <database>} element of a model configuration ({@code .config} file).
 */
public class DatabaseType implements ConfigurationTypeContent {
	private static final long serialVersionUID = 1L;

	private String name;
	private String model;
	private String datasource;
	private String driver;
	private String url;
	private String user;
	private String password;
	private String schema;
	private String catalog;
	private String concatOperator;
	private String tableStartBracket;
	private String tableEndBracket;
	private String columnStartBracket;
	private String columnEndBracket;
	private String schemaNames;
	private String tableTypes;
	private String tableNames;
	/**
	 * Null when unset. Unboxing it straight to int throws a NullPointerException, so a reader must
	 * test it for null first.
	 */
	private Integer maxInCount;
	private String singleInOperator;
	/**
	 * Nullable like maxInCount, unlike the int query timeout in ConfigurationType, so an absent
	 * value can be told apart from zero.
	 */
	private Integer queryTimeout;
	/**
	 * Defaults to 8 when not set, while maxage below defaults to 0.
	 */
	private int maxsize = 8;
	private long maxage;
	private String useSchema;
	private String useAliases;
	private String escapeCharacter;
	private String charset;
	/**
	 * These six Boolean flags stay null unless they are set. A caller that writes if
	 * (db.isLoadLinks()) against an unset entry gets a NullPointerException from unboxing.
	 */
	private Boolean loadTableSizes;
	private Boolean loadLinks;
	private Boolean groupByIndex;
	private Boolean groupBySubselect;
	private Boolean orderByIndex;
	private Boolean useJoins;
	/**
	 * Primitive settings: readOnly and forceConnection default to false, and fetchSize and
	 * maxTableCount default to 0.
	 */
	private boolean readOnly;
	private String initialQuery;
	private int fetchSize;
	private String validationQuery;
	private String connectionProperties;
	private boolean forceConnection;
	private String limitSyntax;
	private int maxTableCount;
	/**
	 * All four lists start empty, never null. Their getters return the same mutable list each
	 * time, so elements a caller adds stay in this object.
	 */
	private List<TableType> tables = new ArrayList<TableType>();
	private List<AliasType> aliases = new ArrayList<AliasType>();
	private List<TableexpressionType> tableExpressions = new ArrayList<TableexpressionType>();
	private List<LinkType> links = new ArrayList<LinkType>();

	public String getName() {
		return name;
	}

	/**
	 * The only setter in the class; it lets the model name be written after the object is built.
	 */
	public void setModel(String model) {
		this.model = model;
	}

	public String getDatasource() {
		return datasource;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getSchema() {
		return schema;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getConcatOperator() {
		return concatOperator;
	}

	public String getTableStartBracket() {
		return tableStartBracket;
	}

	public String getTableEndBracket() {
		return tableEndBracket;
	}

	public String getColumnStartBracket() {
		return columnStartBracket;
	}

	public String getColumnEndBracket() {
		return columnEndBracket;
	}

	public String getSchemaNames() {
		return schemaNames;
	}

	public String getTableTypes() {
		return tableTypes;
	}

	public String getTableNames() {
		return tableNames;
	}

	public Integer getMaxInCount() {
		return maxInCount;
	}

	public String getSingleInOperator() {
		return singleInOperator;
	}

	public Integer getQueryTimeout() {
		return queryTimeout;
	}

	public int getMaxsize() {
		return maxsize;
	}

	public long getMaxage() {
		return maxage;
	}

	public String getUseSchema() {
		return useSchema;
	}

	public String getUseAliases() {
		return useAliases;
	}

	public String getEscapeCharacter() {
		return escapeCharacter;
	}

	public String getCharset() {
		return charset;
	}

	public Boolean isLoadTableSizes() {
		return loadTableSizes;
	}

	public Boolean isLoadLinks() {
		return loadLinks;
	}

	public Boolean isGroupByIndex() {
		return groupByIndex;
	}

	public Boolean isGroupBySubselect() {
		return groupBySubselect;
	}

	/**
	 * These two Boolean getters use the get prefix rather than is, and like the others they return
	 * null when the value is unset.
	 */
	public Boolean getOrderByIndex() {
		return orderByIndex;
	}

	public Boolean getUseJoins() {
		return useJoins;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getInitialQuery() {
		return initialQuery;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public String getValidationQuery() {
		return validationQuery;
	}

	public String getConnectionProperties() {
		return connectionProperties;
	}

	public boolean isForceConnection() {
		return forceConnection;
	}

	public String getLimitSyntax() {
		return limitSyntax;
	}

	public int getMaxTableCount() {
		return maxTableCount;
	}

	public List<TableType> getTables() {
		return tables;
	}

	public List<AliasType> getAliases() {
		return aliases;
	}

	public List<TableexpressionType> getTableExpressions() {
		return tableExpressions;
	}

	public List<LinkType> getLinks() {
		return links;
	}
}
