/*
 * Base for collections stored in a BTree inside a temporary file. The constructor creates the file
 * and tree and registers the collection with the matrix, if one is given. size and isEmpty report
 * _size, which clear resets to 0 after replacing the file with a fresh empty tree. close releases
 * the tree and deletes the file.
 */
package de.dorlevex.server.util;

import de.dorlevex.btree.BTree;
import de.dorlevex.btree.BTreeFactory;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Model;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public abstract class PersistentCollection<T> implements Collection<T>
{
  protected Matrix matrix = null;

  protected File _file = null;
  protected BTree _db = null;
  protected int _size = 0;

  public PersistentCollection(Matrix matrix) throws IOException {
    this.matrix = matrix;
    _file = File.createTempFile("collection", ".db");
    _file.deleteOnExit();
    _db = BTreeFactory.create(_file.getAbsolutePath());
    if (matrix != null) {
      matrix.addPersistentCollection(this);
    }
  }

  protected Model getModel() {
    if (matrix == null) {
      return null;
    }
    return matrix.getModel();
  }

  /**
   * Fallback cleanup when the object is collected; any error from close is swallowed.
   */
  protected void finalize() throws Throwable {
    try {
      close();
    }
    catch (Throwable e) {
    }
  }

  /**
   * Can be called more than once: _db is nulled even if closing fails, and _file is nulled after
   * deletion.
   */
  public final void close() throws IOException {
    if (_db != null) {
      try {
        _db.close();
      }
      finally {
    	_db = null;
      }
    }
    if (_file != null && _file.exists()) {
      _file.delete();
      _file = null;
    }
  }

  /**
   * Empties the collection by discarding the whole tree file and creating a new temporary one,
   * rather than deleting entries individually.
   */
  public final void clear() {
    try {
      _db.close();
      _file.delete();
      _file = File.createTempFile("collection", ".db");
      _file.deleteOnExit();
      _db = BTreeFactory.create(_file.getAbsolutePath());
      _size = 0;
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public final int size() {
    return _size;
  }

  public final boolean isEmpty() {
    if (_size == 0) {
      return true;
    }
    else {
      return false;
    }
  }
  
}
