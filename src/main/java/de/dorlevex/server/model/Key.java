/*
 * Declares a dimension member: its identity (dimension, id, numeric index), display data,
 * attributes and links, and its place in a parent/child tree with neighbours via getPrev and
 * getNext. Keys are comparable. Filter places a key by getDimension, prints getId, writes getIndex
 * to cursors, and checks isRoot when hiding roots; most tree and attribute accessors may throw
 * IOlapException.
 */
package de.dorlevex.server.model;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public interface Key extends OlapElement, Comparable<Key> {

	int MAX_CODELENGTH = 16;

	Dimension getDimension();
	
	String getId();
	
	public long getIndex() throws IOlapException;
	
	boolean isVisible();
	
	String getDescription();
		
	void addLink(String attribute, Key childKey, String attributeName, IOlapProcess process) throws IOlapException;
	
	void addAttribute(String name, Object value) throws IOlapException;

	String[] getAttributeNames();

	Iterator<Object> getAttributes(String attributeName) throws IOlapException;

	Object getAttribute(String attrName) throws IOlapException;
	
	Key getParent() throws IOlapException;
	
	int countChildren() throws IOlapException;
	
	Iterator<Key> getChildrenIterator(IOlapProcess process) throws IOlapException; 
	
	boolean isChildOf(Key parentKey) throws IOlapException;
	
	int getLevel() throws IOlapException;

	int getPosition() throws IOlapException;

	Key getPrev() throws IOlapException;
	
	Key getNext() throws IOlapException;

	long getParentIndex();

	boolean isRoot() throws IOlapException;
	
}
