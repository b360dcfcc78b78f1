/*
 * Groups four package-visible strings: a name, a table, a schema and a where clause.
 */
package de.dorlevex.sql.repository;

public class LazyAlias
{
	String name;
	String table;
	String schema;
	String where;
}
