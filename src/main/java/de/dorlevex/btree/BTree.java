/*
 * Declares an ordered key store in which every key is carried by a Cu: insert, update and delete,
 * cursor navigation in both directions, existence checks, and lifecycle calls such as commit,
 * clear and close. In the viewers in this document, next and prev move the given Cu in place, and
 * next returns false once no further key follows. The int max overloads take an extra limit whose
 * meaning is left to the implementation.
 */
package de.dorlevex.btree;

import de.dorlevex.btree.cursor.Cu;

import java.io.IOException;
import java.util.Iterator;

public interface BTree {

	public abstract void insert(Cu context) throws IOException;

	public abstract void fastInsert(Cu context) throws IOException;

	public abstract boolean update(Cu context, int row) throws IOException;

	public abstract boolean fastUpdate(Cu context, int row) throws IOException;

	public abstract void delete(Cu context) throws IOException;

	public abstract void fastDelete(Cu context) throws IOException;
	
	public abstract void deleteAll(Cu context) throws IOException;

	/**
	 * DbViewer relies on this method's boolean result to stop listing keys, so a false return has
	 * to mean that the Cu was not moved to a further key.
	 */
	public abstract boolean next(Cu cursor) throws IOException;
	
	public abstract boolean next(Cu cursor, int max) throws IOException;
	
	public abstract boolean fastNext(Cu cursor, int max) throws IOException;

	public abstract boolean first(Cu cursor) throws IOException;
	
	public abstract boolean first(Cu cursor, int max) throws IOException;

	public void commit() throws IOException;
	
	public boolean prev(Cu cursor) throws IOException;
	
	public boolean prev(Cu cursor, int max) throws IOException;
	
	public boolean last(Cu cursor) throws IOException;
	
	public boolean last(Cu cursor, int max) throws IOException;
	
	public boolean exists(Cu cursor) throws IOException;
	
	public boolean fastExists(Cu cursor) throws IOException;
	
	public abstract void clear() throws IOException;
	
	/**
	 * After this call, isClosed is the only way a caller can test the state.
	 */
	public void close() throws IOException;

	/**
	 * @return Amount of keys for whole tree
	 */
	public int size() throws IOException;
	
	/**
	 * @return path of database, or null, it was created in memory 
	 */
	public String getPath();

	public boolean isClosed();
	
	public boolean check() throws IOException;
	
	public long getFileSize() throws IOException;
	
	public Iterator<Cu> iterator(Cu cursor, int max) throws IOException;

}
