/*
 * Keeps a node's entries in a BTree, each stored as one key made of the node id, the node hash,
 * the index and then the encoded value. A value that is a DatabaseNode is written as the
 * ENTITYCLASS_NODE marker plus its id and hash, and get turns that marker back into a DatabaseNode
 * over the same BTree. deepCopy rewrites every entry under a new id and copies nested nodes
 * recursively.
 */
package de.dorlevex.server.matrix.nodes;

import de.dorlevex.btree.BTree;
import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.EntityClass;
import de.dorlevex.server.util.InfinityDBHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseNode implements Node {

	/**
	 * Shared by all instances; each node built without an explicit id takes the next value, giving
	 * its entries a prefix of their own.
	 */
	private static int nextID = 0;
	
	private static final EntityClass ENTITYCLASS_NODE = new EntityClass(1024);

	private BTree db;
	private int id;
	private int hash;

	public DatabaseNode(BTree db, int hash) {
		this.db = db;
		this.id = nextID++;
		this.hash = hash;
	}
	
	public DatabaseNode(BTree db, int id, int hash) {
		this.db = db;
		this.id = id;
		this.hash = hash;
	}

	public void replace(int index, Node newNode) {
		try {
			// Deletes every stored entry under this id, hash and index before put writes the new
			// one.
			Cu c = Cu.alloc().append(id).append(hash).append(index);
			int o = c.len;
			while(db.next(c, o)) {
				db.delete(c);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		put(index, newNode);
	}
	
	public void put(int index, Object value) {
		try {
			Cu c = Cu.alloc().append(id).append(hash).append(index);
			if(value instanceof DatabaseNode) {
				DatabaseNode node = (DatabaseNode)value;
				c.append(ENTITYCLASS_NODE).append(node.id).append(node.hash);
			} else {
				InfinityDBHelper.encodeValue(value, c);
			}
			db.insert(c);
		} catch(Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public int[] getIndices() {
		try {
			Cu c = Cu.alloc().append(id).append(hash);
			int o = c.length();
			List<Integer> indices = new ArrayList<Integer>();
			while (db.next(c, o)) {
				// Each entry under the id and hash prefix adds the index stored right after that
				// prefix.
				int index = c.intAt(o);
				indices.add(index);
			}
			int[] result = new int[indices.size()];
			for(int n=0; n<result.length; n++) {
				result[n] = indices.get(n);
			}
			return result;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public Object get(int index) {
		try {
			Cu c = Cu.alloc().append(this.id).append(this.hash).append(index);
			int o = c.length();
			if (!db.next(c, o)) {
				return null;
			}
			// Type code of an entity class marks a reference to another node
			if(c.typeAt(o) == Cu.TYPE_ENTITY_CLASS) {
				// Reads the referenced id and then its hash, in the order put appended them.
				o = c.skipEntityClass(o);
				int id = c.intAt(o);
				o = c.skipInt(o);
				int hash = c.intAt(o);	
				return new DatabaseNode(db, id, hash);
			}
			return InfinityDBHelper.decodeValue(null, c, o);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getHash() {
		return hash;
	}

    public Node deepCopy(int newHash) {
    	DatabaseNode copy = new DatabaseNode(db, newHash);
    	for(int index : getIndices()) {
    		Object v = get(index);
    		if(v instanceof Node) {
    			Node node = (Node)v;
    			copy.put(index, node.deepCopy(node.getHash()));
    		} else {
    			copy.put(index, v);
    		}
    	}
    	return copy;
    }
}
