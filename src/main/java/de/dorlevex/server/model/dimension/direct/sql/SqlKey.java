/*
 * A key of a SQL-backed dimension holding its id, level, its own and its parent's index, and the
 * values of each attribute; everything else is asked of the owning SqlDimension. Parent, position,
 * next and previous are found by resolving the parent through findKey(parentIndex) and walking
 * that parent's children as returned by SqlDimension.loadChildren. The child count is cached once
 * children have been loaded. encode and decode use the same field order with values tagged by
 * DataStreamHelper; the key's own index is not stored but supplied to decode. Equality and
 * ordering use the dimension and id only.
 */
package de.dorlevex.server.model.dimension.direct.sql;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.dimension.BasicKeyImpl;
import de.dorlevex.server.process.IOlapProcess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.iterators.ArrayIterator;
import org.apache.commons.collections.iterators.EmptyIterator;

class SqlKey extends BasicKeyImpl {

  private SqlDimension _dimension;
  private String _id;
  private int _level;
  /**
   * Parallel to _attributeValues: entry n of that array holds every value of the attribute named
   * at n.
   */
  private String[] _attributeNames;
  private Object[][] _attributeValues;
  /**
   * -1 means not counted yet; loadChildren overwrites it each time children are fetched.
   */
  private int _childrenCount = -1;
  /**
   * The index is what navigation compares siblings by; parentIndex is handed to findKey to resolve
   * the parent.
   */
  private long index;
  private long parentIndex;

  public long getIndex() {
    return index;
  }

  public long getParentIndex() {
    return parentIndex;
  }

  protected SqlKey(
    final SqlDimension dimension,
    final long index,
    String id,
    int level,
      final long parentIndex,
    String[] attributeNames) {
    // Every attribute starts with an empty value array that addAttribute grows one value at a
    // time.
    this( dimension, index, id, level, parentIndex, attributeNames, new Object[attributeNames.length][0] );
  }

  protected SqlKey(
    final SqlDimension dimension,
    final long index, final String id,
    final int level,
      final long parentIndex,
    final String[] attributeNames,
    final Object[][] attributeValues) {
    _dimension = dimension;
    this.index = index;
    this.parentIndex = parentIndex;
    _id = id;
    _level = level;
    _attributeNames = attributeNames;
    _attributeValues = attributeValues;
  }

  public Dimension getDimension() {
    return _dimension;
  }

  @Override
  public boolean isRoot() {
    // Level 0 is the root; SQL levels are numbered from 1.
    if ( _level == 0 ) {
      return true;
    }
    return false;
  }

  public Key getParent() throws IOlapException {
    if ( isRoot() ) {
      return null;
    }
    // The parent is looked up by index on each call; no reference is kept.
    return _dimension.findKey( parentIndex );
  }

  /**
   * Zero-based rank among the parent's children in loadChildren order, e.g. 2 for the third child;
   * the root always reports 0, and a key missing from its parent's children throws.
   */
  public int getPosition() throws IOlapException {
    if ( isRoot() ) {
      return 0;
    }
    final SqlKey parent = _dimension.findKey( parentIndex );

    final Iterator<Key> i = parent.getChildrenIterator( null );
    int position = 0;
    while ( i.hasNext() ) {
      final Key key = i.next();
      if ( key.getIndex() == this.index ) {
        return position;
      }
      position++;
    }
    throw new IOlapException( "Internal error (unable to find position of SQL-key)" );
  }

  public int countChildren() throws IOlapException {
    // Once known, the count is served without asking the dimension again.
    if ( _childrenCount >= 0 ) {
      return _childrenCount;
    }
    _childrenCount = loadChildren().size();
    return _childrenCount;
  }

  public Iterator<Key> getChildrenIterator(IOlapProcess process)
      throws IOlapException {
    // Only a known count of zero skips loading; an unknown or positive count reloads the children
    // on every call.
    if ( _childrenCount == 0 ) {
      return (Iterator<Key>) EmptyIterator.INSTANCE;
    }
    return loadChildren().iterator();
  }

  /**
   * Walks the siblings up to this key's index and returns the one after it, or null for the last
   * sibling.
   */
  public Key getNext() throws IOlapException {
    if ( isRoot() ) {
      return null;
    }
    final SqlKey parent = _dimension.findKey( parentIndex );
    final Iterator<Key> i = parent.getChildrenIterator( null );
    boolean found = false;
    while ( i.hasNext() ) {
      final SqlKey key = (SqlKey) i.next();
      if ( key.getIndex() == this.index ) {
        found = true;
        break;
      }
    }
    if ( !found ) {
      throw new IOlapException( "Internal error (unable to find next for SQL-key)" );
    }
    if ( i.hasNext() ) {
      return i.next();
    }
    return null;
  }

  public Key getPrev() throws IOlapException {
    if ( isRoot() ) {
      return null;
    }
    final SqlKey parent = _dimension.findKey( parentIndex );
    final Iterator<Key> i = parent.getChildrenIterator( null );
    // key trails the iteration and prev lags one step behind, so the first child returns null.
    Key key = null;
    Key prev = null;
    while ( i.hasNext() ) {
      prev = key;
      key = i.next();
      if ( key.getIndex() == this.index ) {
        break;
      }
    }
    // After the loop key is either the match or the last sibling; this check tells the two apart.
    if ( key.getIndex() == this.index ) {
      return prev;
    }
    throw new IOlapException( "Internal error (unable to find prev for SQL-key)" );
  }

  public String getId() {
    return _id;
  }

  public int getLevel() {
    return _level;
  }

  /**
   * Any root counts as an ancestor, even one of another dimension, and a key matches itself by id;
   * otherwise the check climbs through getParent until level 0. A level-2 key whose parent has id
   * X is thus a child of the key with id X.
   */
  public boolean isChildOf(Key otherKey) throws IOlapException {
    if ( otherKey == null ) {
      return false;
    }
    if ( otherKey.isRoot() ) {
      return true; // Jeder ist Kind von der Root
    }
    if ( !otherKey.getDimension().equals( _dimension ) ) {
      return false;
    }
    if ( otherKey.getId().equals( _id ) ) {
      return true;
    }
    if ( _level == 0 ) {
      return false;
    }
    return getParent().isChildOf( otherKey );
  }

  @Override
  public int hashCode() {
    // Consistent with equals, because equal keys always share the id.
    return _id.hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    if ( !( other instanceof SqlKey ) ) {
      return false;
    }
    final SqlKey otherKey = (SqlKey) other;
    if ( !_dimension.equals( otherKey.getDimension() ) ) {
      return false;
    }
    return _id.equals( otherKey.getId() );
  }

  /**
   * Orders by dimension first, then by the id strings' natural order.
   */
  public int compareTo(final Key otherKey) {
    final int compare = _dimension.compareTo( otherKey.getDimension() );
    if ( compare != 0 ) {
      return compare;
    }
    return _id.compareTo( otherKey.getId() );
  }

  private List<Key> loadChildren() throws IOlapException {
    // Every call asks the dimension again and refreshes the cached count.
    final List<Key> children = _dimension.loadChildren( this );
    _childrenCount = children.size();
    return children;
  }

  @Override
  public void addAttribute(String name, Object value)
      throws IOlapException {
    // -1 means the dimension knows the attribute but this key has no slot for it, so the value is
    // dropped silently.
    final int n = getAttributeIndex( name );
    if ( n == -1 ) {
      return;
    }

    // Copies into an array one longer and puts the new value last.
    final Object[] newAttributeValues = new Object[_attributeValues[n].length + 1];
    System.arraycopy( _attributeValues[n], 0, newAttributeValues, 0,
      _attributeValues[n].length );
    newAttributeValues[newAttributeValues.length - 1] = value;
    _attributeValues[n] = newAttributeValues;
  }

  public void addLink(String name, Key value, String relinkName)
      throws IOlapException {
    // The link is stored as the target key's id; a null key adds nothing.
    if ( value != null ) {
      addAttribute( name, value.getId() );
    }
  }

  private int getAttributeIndex(String name) throws IOlapException {
    for ( int n = 0; n < _attributeNames.length; n++ ) {
      if ( _attributeNames[n].equals( name ) ) {
        return n;
      }
    }

    // Reached only when the name is not among this key's own names: unknown to the dimension
    // throws, otherwise -1.
    if ( _dimension.getAttribute( name ) == null ) {
      throw new IOlapException( "Unknown attribute '" + name + "'" );
    }

    return -1;
  }

  @Override
  public String[] getAttributeNames() {
    return _attributeNames;
  }

  private Iterator<Object> getAttributes(int n) throws IOlapException {

    final Dimension attributeDimension = _dimension.getAttribute(
      _attributeNames[n] ).getTargetDimension();
    // Without a target dimension the stored values are returned as they are; with one, each stored
    // id is turned into a key of that dimension through findKey.
    if ( attributeDimension == null ) {
      return new ArrayIterator( _attributeValues[n] );
    } else {
      final List<Object> attributeValues = new ArrayList<Object>();
      for ( final Object value : _attributeValues[n] ) {
        attributeValues.add( attributeDimension
          .findKey( null, value.toString() ) );
      }
      return attributeValues.iterator();
    }
  }

  @Override
  public Iterator<Object> getAttributes(String name) throws IOlapException {
    final int n = getAttributeIndex( name );
    if ( n >= 0 ) {
      return getAttributes( n );
    }
    // A dimension attribute this key has no slot for yields an empty iterator.
    return (Iterator<Object>) EmptyIterator.INSTANCE;
  }

  public boolean isVisible() {
    return true;
  }

  public String getDescription() {
    return null;
  }

  /**
   * Record layout: id (UTF), parent index (long), level (short), attribute count (short), then per
   * attribute its name (UTF), value count (int) and the tagged values. Level and count are written
   * as shorts, so they are cut to 16 bits.
   */
  public void encode(final DataOutputStream out) throws IOException {
    out.writeUTF( _id );
    out.writeLong( parentIndex );
    out.writeShort( _level );
    if ( _attributeNames != null ) {
      out.writeShort( _attributeNames.length );
      for ( int n = 0; n < _attributeNames.length; n++ ) {
        out.writeUTF( _attributeNames[n] );
        final Object[] attributeValues = _attributeValues[n];
        out.writeInt( attributeValues.length );
        for ( final Object value : attributeValues ) {
          DataStreamHelper.writeValue( out, value );
        }
      }
    } else {
      out.writeShort( 0 );
    }
    out.flush();
  }

  public static SqlKey decode(
    final SqlDimension dimension,
    final DataInputStream in,
    final long index) throws IOException {
    // Reads the fields in encode's order; a stream ending before or inside a record yields null,
    // while other errors such as an unknown value tag are thrown.
    try {
      final String id = in.readUTF();
      final long parentIndex = in.readLong();
      final int level = (int)in.readShort();
      String[] attributeNames = new String[0];
      Object[][] attributeValues = new Object[0][0];
      final int attributeCount = in.readShort();
      // A count of zero or less keeps the empty arrays.
      if ( attributeCount > 0 ) {
        attributeNames = new String[attributeCount];
        attributeValues = new Object[attributeCount][];
        for ( int n = 0; n < attributeCount; n++ ) {
          attributeNames[n] = in.readUTF();
          final int valueCount = in.readInt();
          attributeValues[n] = new Object[valueCount];
          for ( int v = 0; v < valueCount; v++ ) {
            attributeValues[n][v] = DataStreamHelper.readValue( in );
          }
        }
      }
      return new SqlKey(
        dimension,
        index,
        id,
        level,
        parentIndex,
        attributeNames,
        attributeValues);
    } catch (EOFException e) {
      return null;
    }
  }
}
