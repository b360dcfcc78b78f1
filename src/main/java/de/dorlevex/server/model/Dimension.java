/*
 * Declares a model dimension: its name, levels, attributes and keys. Keys are found by id, numeric
 * code, id range, pattern, level or attribute value, with the multi-result lookups returning
 * iterators. Read and write grants are added as expressions and checked per key against a process,
 * matrix and filter. Like cubes, dimensions synchronize and then prepare, commit or roll back
 * within a process, and they can reload keys, close or be deleted.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public interface Dimension extends OlapElement, Comparable<Dimension> {
	/**
	 * Uniqueness settings as int codes: auto 0, true 1, false 2.
	 */
	public static final int UNIQUE_AUTO = 0;
	public static final int UNIQUE_TRUE = 1;
	public static final int UNIQUE_FALSE = 2;

	public boolean equals(Object other);
	
	public String getName();

	public boolean isFactDimension();
	public String getIdentifier() throws IOlapException;

	public int countRegisterdKeys() throws IOlapException;
	public int countRegisterdKeys(String keyType) throws IOlapException;

	public ExpressionType getExpressionType();

	public String getDefaultTextAttribute();
	public String getBookmarkAttribute();

	public boolean isVisible();
	public String getDescription();

	public void setLevelName(int n, String name) throws IOlapException;
	public int getDepth();
	public Level[] getLevels();
	public Level getLevel(String name);
	public Level getLevel(int n);
	public String getUniqueHierarchyName();

	public Key getRootKey() throws IOlapException;
	public Key findKey(IOlapProcess process, String keyId) throws IOlapException;
	public Key findKey(long code) throws IOlapException;
	public Iterator<Key> findKeyRange(String fromKeyId, String toKeyId) throws IOlapException;
	public Iterator<Key> findKeysByPattern(String pattern, String matchNullAttribute) throws IOlapException;
	public Iterator<Key> findLevel(IOlapProcess process, int n) throws IOlapException;
	
	/**
	 * Creates an attribute of the given type, optionally pointing to a target dimension, with its
	 * uniqueness flag and code.
	 */
	public void addAttribute(String name, ExpressionType type, String targetDimension, boolean valueIsUnique,
			int uniqueType, boolean processKeysOnly, String parameters) throws IOlapException;
	public Attribute[] getAttributes();
	public Attribute getAttribute(String name);
	public Attribute getAttribute(int ordinal);
	public Key findByAttribute(String attributeName, Object value) throws IOlapException;
	
	/**
	 * The write flag selects whether the grant expression applies to writing or to reading.
	 */
	public void addGrant(boolean write, Expression expression);	
	public boolean checkGrant(IOlapProcess process, Matrix matrix, Filter filter, Key key, boolean write) throws IOlapException;
	public boolean hasGrants(boolean write);
	
	/**
	 * needsSynchronize and isSynchronizing let callers test state around synchronize.
	 */
	public boolean needsSynchronize() throws IOlapException;
	public boolean synchronize(IOlapProcess process) throws IOlapException;
	public void reloadKeys(IOlapProcess process) throws IOlapException;
	public boolean prepareCommit(IOlapProcess process) throws IOlapException;
	public void commit(IOlapProcess process) throws IOlapException;
	public void rollback(IOlapProcess process) throws IOlapException;
	public boolean isSynchronizing() throws IOlapException;

	public long getLastRebuild() throws IOlapException;
	public long getChecksum() throws IOlapException;
	public boolean canOmit(String setCode, double epsilon, int from, int to) throws IOlapException;
	public void close() throws IOlapException;
	public void delete() throws IOlapException;
}
