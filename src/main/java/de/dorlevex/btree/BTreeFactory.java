/*
 * Builds BTree instances backed by BTreeImpl. open requires the database file to exist already,
 * while create first deletes any file at the path. Each short overload fills in the default buffer
 * size, mode, compression and overload.
 */
package de.dorlevex.btree;

import de.dorlevex.btree.impl.BTreeImpl;

import java.io.File;
import java.io.IOException;

public class BTreeFactory {

	/**
	 * These mode values are passed straight through to BTreeImpl and are not checked here.
	 */
	public static final int MODE_FILE = 1;
	public static final int MODE_MAPPED = 2;
	public static final int MODE_MEMORY = 3;
	
	/**
	 * open always uses this node size, whatever the existing file was created with. Only create
	 * lets the caller choose a different size.
	 */
	private static final int DEFAULT_NODE_SIZE = 4096;
	private static final int DEFAULT_BUFFER_SIZE = 512;
	private static final int DEFAULT_MODE = MODE_FILE;
	private static final int DEFAULT_COMPRESSION = 0;
	private static final double DEFAULT_OVERLOAD = 1.0;
	
	public static BTree open(String path,
			boolean writeable) throws IOException {
		
		return open(path, writeable, DEFAULT_BUFFER_SIZE, DEFAULT_MODE, DEFAULT_COMPRESSION, DEFAULT_OVERLOAD);
	}
	
	public static BTree open(String path,
			boolean writeable,
			int bufferSize,
			int mode,
			int compression,
			double overload)
	throws IOException {
		
		File file = new File(path);
		// A missing file is reported here as an IOException, before BTreeImpl is ever constructed.
		if (!file.exists()) {
			throw new IOException("Database file " + path + " does not exist");
		}
		return new BTreeImpl(path, writeable, DEFAULT_NODE_SIZE, bufferSize, mode, compression, overload);
	}

	public static BTree create(String path) throws IOException {
		return create(path, DEFAULT_NODE_SIZE, DEFAULT_BUFFER_SIZE, DEFAULT_MODE, DEFAULT_COMPRESSION, DEFAULT_OVERLOAD);
	}
	
	public static BTree create(String path,
			int nodeSize,
			int bufferSize,
			int mode,
			int compression,
			double overload)
	throws IOException {
		
		// A null path skips all file handling and is passed on to BTreeImpl unchanged.
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				// File.delete reports failure only through its return value, so the file's
				// existence is checked again afterwards.
				file.delete();
				if (file.exists()) {
					throw new IOException("Unable to delete existing database file " + path);
				}
			}
		}
		return new BTreeImpl(path, true, nodeSize, bufferSize, mode, compression, overload);
	}
	
}
