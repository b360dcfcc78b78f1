/*
 * Placeholder Key known only by a string id. Equality, hashing and ordering all use that id, and
 * getId and getName return it. getDimension and getDescription return null, isVisible returns
 * false, and most other calls throw.
 */
package de.dorlevex.server.matrix.impl;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/** Dummy key to avoid NULL pointer exceptions. */
public class DummyKey implements Key
{
  /**
   * Must not be null, since equals, hashCode and compareTo all dereference it.
   */
  private String _id;

  public DummyKey(String id)
  {
    _id = id;
  }

  /** {@inheritDoc} */
  public int compareTo(Key o)
  {
    // Returns -1 for any key that is not a DummyKey, so a dummy sorts before such keys.
    if ( !(o instanceof DummyKey) )
    {
      return -1;
    }
    // Compares the other id to this one, which reverses the order: when this id is "a" and the
    // other is "b", the result is positive and "a" sorts after "b".
    return ((DummyKey)o)._id.compareTo(_id);
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(Object o)
  {
    if ( !(o instanceof DummyKey) )
    {
      return false;
    }
    return ((DummyKey)o)._id.equals(_id);
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    return _id.hashCode();
  }

  public String getUniqueName()
  {
    // Every dummy returns this same text, unlike getId, which returns the id passed to the
    // constructor.
    return "[DUMMY]";
  }

  /** {@inheritDoc} */
  public void addAttribute(String name, Object value)
  {
    // Calls that change attributes, links or hierarchy, or read them, throw
    // NotImplementedException; getLevel and getNext throw a plain RuntimeException instead.
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public void addLink(String name, Key target, String relinkName, IOlapProcess process)
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public int countChildren()
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public String[] getAttributeNames()
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public Iterator<Object> getAttributes(String name)
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public Object getAttribute(String name)
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public Iterator<Key> getChildrenIterator(IOlapProcess process)
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public Dimension getDimension()
  {
    // A dummy belongs to no dimension, so callers get null.
    return null;
  }

  /** {@inheritDoc} */
  public String getDescription()
  {
    return null;
  }

  /** {@inheritDoc} */
  public String getId()
  {
    return _id;
  }

  /** {@inheritDoc} */
  public String getName() throws IOlapException
  {
    // The name is the id itself.
    return getId();
  }

  /** {@inheritDoc} */
  public int getLevel()
  {
    throw new RuntimeException("Not implemented");
  }

  public Key getNext()
  {
    throw new RuntimeException("Not implemented");
  }

  /** {@inheritDoc} */
  public Key getParent()
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public int getPosition()
  {
    throw new NotImplementedException();
  }

  public Key getPrev()
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public String getCaption()
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public boolean isChildOf(Key otherKey)
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public boolean isRoot()
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public boolean isVisible()
  {
    return false;
  }

  /** {@inheritDoc} */
  public long getIndex()
  {
    throw new NotImplementedException();
  }

  /** {@inheritDoc} */
  public long getParentIndex()
  {
    throw new NotImplementedException();
  }

}
