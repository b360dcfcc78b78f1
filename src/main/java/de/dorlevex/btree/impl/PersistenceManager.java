/*
 * Storage contract for B-tree nodes addressed by int numbers. Node and NonLeaf use read, create
 * and remove to load, allocate and drop nodes, getRoot and getBTree to locate or replace the root,
 * and getMaxNodeSize times getOverload as the limit hasCapacity checks.
 */
package de.dorlevex.btree.impl;

import java.io.IOException;

public interface PersistenceManager {
	public abstract int getSize();

	public abstract boolean isWritable();

	public abstract void setUncomitted() throws IOException;

	public abstract void removeCacheOverload() throws IOException;

	public abstract void setRoot(int number) throws IOException;

	public abstract int getRoot();

	/**
	 * treeSplit asks for a node with withData false and then fills its arrays itself.
	 */
	public abstract Node create(boolean leaf, boolean withData) throws IOException;

	public abstract Node read(int number) throws IOException;

	public abstract boolean isClosed();

	public abstract void commit() throws IOException;

	public abstract boolean isComitted() throws IOException;

	public abstract boolean isNew() throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean check() throws IOException;

	public abstract double getLoadFactor() throws IOException;

	public abstract double getCompressionFactor() throws IOException;

	public abstract BTreeImpl getBTree();

	public abstract int getMaxNodeSize();

	public abstract void incSize();

	public abstract void decSize();

	public abstract void clear() throws IOException;

	public abstract void remove(int number);

	public abstract long getFileSize() throws IOException;

	public abstract double getOverload();

}
