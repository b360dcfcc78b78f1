/*
 * Common base for stores that keep B-tree nodes in fixed-size slots: it numbers nodes, holds
 * recently used ones in an LRU cache, and serializes them to and from byte buffers. When
 * compression is on, key bytes are deflated. Subclasses supply the disk reads and writes, the
 * index storage and the file length. Nodes enter the cache when created or read. A changed node
 * reaches disk only through marshal, which runs when removeCacheOverload evicts the eldest entries
 * or when flushCache runs during commit and check. addIndex is called whenever the root or the
 * committed flag changes.
 */
package de.dorlevex.btree.impl;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public abstract class BasicFilePersistenceManager implements
        PersistenceManager {
    /** a magic number to identify the BTree */
    protected static final int PRODUCT = 381623481;
    protected static final int VERSION = 20121005;
    /** the position for the first node */
    protected static final int POS_DATA = 64;
    /** the cache for nodes */
    protected LRUMap<Integer,Node> cache;
    /** the next position */
    public int next = 0;
    /** the maximum node size */
    protected int maxNodeSize;
	/** the overload factor */
	private double overload;
    /** the size */
    protected int size = 0;
    /** the root id */
    protected int root = 0;
    /** the BTree */
    private BTreeImpl btree;
    /** indicates whether the BTree is writable */
    protected boolean writeable;
    /** indicates whether the file was comitted */
    protected boolean comitted = false;
    /** indicates whether the file is new */
    protected boolean isNew = false;
    /**
     * Null unless compression > 0; whether the deflater is present decides which layout
     * writeToByteBuffer uses, and the inflater does the same for readFromByteBuffer.
     */
    private Deflater deflater;
    private Inflater inflater;
	/**
	 * Scratch space of maxNodeSize bytes for compressed payloads; setMaxNodeSize must run before
	 * any compressed read or write.
	 */
	private byte[] buffer;

    public BasicFilePersistenceManager(BTreeImpl btree, int cacheSize,
            boolean writeable, int compression, double overload) throws IOException {
        this.btree = btree;
        this.writeable = writeable;
        this.overload = overload;
        // The handler takes no action on removal; changed nodes are written back by
        // removeCacheOverload and flushCache instead.
        cache = new LRUMap<Integer,Node>(cacheSize,
                new LRUMap.Handler<Node>() {
                    public boolean onRemove(Node v) {
                        // do nothing
                        return false;
                    }
                });
        if (compression > 0) {
            deflater = new Deflater(Deflater.BEST_SPEED);
            inflater = new Inflater();
        }
    }

    protected void setMaxNodeSize(int size) {
        maxNodeSize = size;
        buffer = new byte[maxNodeSize];
    }
    
    public int getMaxNodeSize() {
    	return maxNodeSize;
    }
    
    /**
     * Node n sits at (n + 1) * maxNodeSize, so the first slot of the file holds no node; with
     * 4096-byte nodes, node 2 starts at 12288.
     */
    protected long getPosition(long number) {
        return (number + 1) * maxNodeSize;        
    }
    
    /**
     * Numbers come from next and are not reused here. With withData, buffers are sized to the Node
     * start sizes and all counts are zeroed. The node is marked changed so that eviction or a
     * flush writes it.
     */
    public synchronized Node create(boolean leaf, boolean withData)
            throws IOException {
        Node node = reuse(leaf);
        node.persistenceManager = this;
        node.changed = true;
        node.number = next++;
        if (withData) {
	        node.data = ArrayHelper.ensureLength(node.data, Node.START_DATA_SIZE);
	        node.dataLength = 0;        
	        node.prefix = ArrayHelper.ensureLength(node.prefix, Node.START_PREFIX_SIZE);
	        node.prefixLength = 0;        
	        node.recordCount = 0;
	        node.positions = ArrayHelper.ensureLength(node.positions, Node.START_RECORD_SIZE);
            if (node instanceof NonLeaf) {
                NonLeaf nonLeaf = (NonLeaf) node;
                nonLeaf.pointers = ArrayHelper.ensureLength(nonLeaf.pointers, Node.START_RECORD_SIZE);
            }
        }
        addToCache(node);
        return node;
    }

    protected final void addToCache(Node node) throws IOException {
        cache.put(node.number, node);
    }

    /**
     * Unchanged nodes are skipped. If serializing the node overflows the buffer, splitUp is called
     * and marshal retries on the same node. Any failure is printed and rethrown as an IOException
     * naming the node number.
     */
    public synchronized void marshal(Node node) throws IOException {
    	try {
    		try {
    			if (!node.changed) return;
	            discWrite(node);
	            node.changed = false;
    		} catch (BufferOverflowException e) {
	            node.splitUp();
	            marshal(node);
    		}
	    } catch (Throwable t) {
	    	t.printStackTrace();
	        throw new IOException("Unable to write node " + node.number +
	                " (" + t.getMessage() + ")");
	    }
    }

    protected abstract void discWrite(Node node) throws IOException;

    /**
     * A cache hit returns the same instance, so every caller shares its changes until it is
     * evicted. A miss reads from disk and caches the result.
     */
    public synchronized Node read(int num) throws IOException {
    	try {
    		Node node = cache.get(num);
    		if (node != null) {
    			return node;
    		}
            node = discRead(num);
            addToCache(node);
            return node;
	    } catch (Throwable t) {
	    	t.printStackTrace();
	        throw new IOException("Unable to read node " + num +
	                " (" + t.getMessage() + ")");
	    }
    }
    
    protected abstract Node discRead(int num) throws IOException, DataFormatException;
    
    /**
     * While the cache reports overload, the eldest node is touched, written if changed, and
     * removed. Errors are printed, not rethrown, so the finally blocks that call this never throw
     * from it.
     */
    public synchronized void removeCacheOverload() throws IOException {
    	try {
        	while (cache.isOverloaded()) {
        		Node node = cache.getEldestValue();
                cache.get(node.number);//touch it!
        		marshal(node);
        		cache.remove(node.number);
        	}
	    } catch (Throwable t) {
	    	t.printStackTrace();
	    }
    }

	/**
	 * Marshalling can split nodes and so create or change others. Each pass therefore runs over a
	 * fresh snapshot of the cache, which also avoids modifying the map during iteration, and
	 * passes repeat until one finds nothing changed. Only then is the cache emptied.
	 */
	protected void flushCache() throws IOException {
		while (true) {
			boolean anyChange = false; // repeat until no node is changed anymore
			ArrayList<Node> copy = new ArrayList<Node>(cache.values());
			for (Node node : copy) {
				if (node.changed) {
					marshal(node);
					anyChange = true;
				}
			}
			if (anyChange) {
				continue;
			}
			break;
		}
		cache.clear();
	}
	
    /**
     * Drops cached nodes without writing them and resets the counters, so the next created node
     * gets number 0.
     */
    public void clear() throws IOException {
    	cache.clear();
        next = 0;
        size = 0;
        root = 0;
    }

    public void incSize() {
        size++;
    }

    public void decSize() {
        size--;
    }

    public int getSize() {
        return size;
    }

    /**
     * Flushing empties the cache, so the root is re-read from disk before its check runs.
     */
    public synchronized boolean check() throws IOException {
    	flushCache();
    	return read(root).check();
    }
    
    /**
     * The index is rewritten at once, so the stored root follows every root change.
     */
    public void setRoot(int root) throws IOException {
        this.root = root;
        addIndex();
    }
    
	protected abstract void addIndex() throws IOException;

    protected abstract void readIndex() throws IOException;
    
    public int getRoot() {
        return root;
    }

    public BTreeImpl getBTree() {
        return btree;
    }

    public boolean isWritable() {
        return writeable;
    }

    /**
     * Nodes are flushed, the index is written, and the file is cut to cover every slot below next
     * plus the leading slot; then the store is marked committed. With next = 10 and 4096-byte
     * nodes the length is 45056.
     */
    public synchronized void commit() throws IOException {
        if (isClosed()) throw new IOException("Unable to commit database (already closed)");
        flushCache();
        addIndex();
        setLength((next + 1L) * maxNodeSize);
        setComitted();
    }

    protected abstract void setLength(long length)
            throws IOException;

    /**
     * The index is written only when the flag changes.
     */
    protected void setComitted() throws IOException {
        if (comitted) return;
        comitted = true;
        addIndex(); // store first
    }

	public synchronized void setUncomitted() throws IOException {
		if (!comitted) {
			return;
		}
		comitted = false;
		addIndex(); // store first
	}
	
	public boolean isComitted() throws IOException {
		return comitted;
	}
	
	public boolean isNew() {
		return isNew;
	}
	
    /**
     * Reads the layout that writeToByteBuffer produces. First come four ints: record count, prefix
     * length, data length, and a type where 1 means leaf. Then come recordCount - 1 positions into
     * slots 1 onward, and for non-leaves recordCount pointers. Last come prefix and data, raw or
     * as one length-prefixed deflate stream. positions[0] is not stored and reads back as 0 in the
     * newly allocated array.
     */
    protected final Node readFromByteBuffer(ByteBuffer discBuffer, int num)
            throws DataFormatException {
        int recordCount = discBuffer.getInt();
        int prefixSize = discBuffer.getInt();
        int dataSize = discBuffer.getInt();
        int type = discBuffer.getInt();
        boolean isLeaf = type == 1;
        Node node = reuse(isLeaf);
        node.number = num;
        node.recordCount = recordCount;
        node.prefixLength = prefixSize;
        node.dataLength = dataSize;
        node.changed = false;
        node.persistenceManager = this;
        // Arrays get at least START_RECORD_SIZE slots, even for nodes with few records.
        int minRecordSize = Math.max(recordCount, Node.START_RECORD_SIZE);
        node.positions = ArrayHelper.incArray(node.positions, minRecordSize);
        // The IntBuffer view keeps its own position, so discBuffer is advanced by hand, 4 bytes
        // per int read.
        IntBuffer intBuffer = discBuffer.asIntBuffer();
        if (recordCount > 0) {
            intBuffer.get(node.positions, 1, recordCount - 1);
            discBuffer.position(discBuffer.position()+(recordCount  - 1) * 4);
        }
        if (!isLeaf) {
            NonLeaf nonLeaf = (NonLeaf) node;
            nonLeaf.pointers = ArrayHelper.incArray(nonLeaf.pointers, minRecordSize);
            intBuffer.get(nonLeaf.pointers, 0, recordCount);
            discBuffer.position(discBuffer.position()+recordCount * 4);
        }
        node.prefix = new byte[prefixSize];
        node.data = new byte[dataSize];
        // The compressed size is read and that many bytes copied into the scratch buffer. Prefix
        // and then data are inflated from that single stream.
        if (inflater != null) {
            int cSize = discBuffer.getInt();
            discBuffer.get(buffer, 0, cSize);
            inflater.reset();
            inflater.setInput(buffer);
            inflater.inflate(node.prefix, 0, prefixSize);
            inflater.inflate(node.data, 0, dataSize);          
        } else {
            discBuffer.get(node.prefix, 0, prefixSize);
            discBuffer.get(node.data, 0, dataSize);
        }
        return node;
    }

    /**
     * Always allocates a new Leaf or NonLeaf.
     */
    private Node reuse(boolean isLeaf) {
        if (isLeaf) {
			return new Leaf();
		} else {
			return new NonLeaf();
		}
    }

	/**
	 * A discBuffer too small for the node throws BufferOverflowException, which marshal handles by
	 * splitting the node.
	 */
	protected final void writeToByteBuffer(ByteBuffer discBuffer, Node node) {
        boolean isLeaf = node.isLeaf();
        int recordCount = node.recordCount;
        discBuffer.putInt(recordCount);
        discBuffer.putInt(node.prefixLength);
        discBuffer.putInt(node.dataLength);
        discBuffer.putInt(isLeaf ? 1 : 2);
        IntBuffer intBuffer = discBuffer.asIntBuffer();
        if (recordCount > 0) {
            intBuffer.put(node.positions, 1, recordCount - 1);
            discBuffer.position(discBuffer.position()+(recordCount  - 1) * 4);
        }
        if (!isLeaf) {
            NonLeaf nonLeaf = (NonLeaf) node;
            intBuffer.put(nonLeaf.pointers, 0, recordCount);
            discBuffer.position(discBuffer.position()+recordCount * 4);
        }
        // Prefix and data feed one deflate stream, finished only after the data, which matches the
        // two inflate calls on read; cSize sums the output of both deflate calls.
        if (deflater != null) {
            deflater.reset();
            deflater.setInput(node.prefix, 0, node.prefixLength);
            int cSize = deflater.deflate(buffer, 0,
                    buffer.length);
            deflater.setInput(node.data, 0, node.dataLength);
            deflater.finish();
            cSize += deflater.deflate(buffer, cSize,
                    buffer.length-cSize);
            discBuffer.putInt(cSize);
            discBuffer.put(buffer, 0, cSize);
        } else {
            discBuffer.put(node.prefix, 0, node.prefixLength);
            discBuffer.put(node.data, 0, node.dataLength);
        }
    }

    protected void ensureOpenChannel() throws IOException {
        // Thread.interrupted clears the interrupt flag, so after the message the current thread is
        // no longer marked interrupted when channel work follows.
        if (Thread.interrupted()) {
            System.out.println("Thread "+Thread.currentThread()+" was interrupted - clearing for BTree action");
        }
    }
    
    public double getOverload() {
    	return overload;
    }
}
