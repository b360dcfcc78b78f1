/*
 * Stores B-tree nodes by memory-mapping the database file from offset 0 and reading or writing
 * each node directly inside that mapping. ensureDiscBuffer remaps whenever a request reaches past
 * the current mapping, and on writes it reserves room for many further nodes so that growth rarely
 * forces a remap. The header lives in the first 64 bytes, written as the same seven ints as the
 * channel-based manager. Because a mapping must be released before the file length changes or a
 * new mapping replaces it, unmap runs before every remap, truncation and close.
 */
package de.dorlevex.btree.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.zip.DataFormatException;

import sun.nio.ch.DirectBuffer;

/**
 * Persistence-Manager für dateibasierte B-Bäume mit Memory-Mapping.
 * 
 */
public class MappedFilePersistenceManager extends BasicFilePersistenceManager {

	private RandomAccessFile raf;
	
	private FileChannel channel;
	
	private ByteBuffer discBuffer;

	/**
	 * Number of extra node blocks mapped when a write needs a larger mapping.
	 */
	private int growFactor = 10000;

    public MappedFilePersistenceManager(BTreeImpl btree,
	        File file,
	        boolean writeable,
	        int maxNodeSize,
	        int cacheSize,
	        int compressionStart,
	        double overload) throws IOException {
		super(btree, cacheSize, writeable, compressionStart, overload);
	    try {
	    	this.raf = new RandomAccessFile(file, writeable ? "rw" : "r");
	    	this.channel = raf.getChannel();
	    	// A new file is mapped to 64 bytes by addIndex; an existing one is mapped over its
	    	// full length before the header is read.
	    	this.isNew = channel.size() == 0;
	    	if(isNew) {
				setMaxNodeSize(maxNodeSize);
	    		addIndex();
	    	} else {
	    		ensureDiscBuffer(raf.length(), false);
				readIndex();
	    	}
	    } catch(Throwable e) {
	    	unmap();
	    	if(channel != null) {
	    		channel.close();
	    	}
	    	if(raf != null) {
	    		raf.close();
	    	}
	    	e.printStackTrace();
			throw new IOException("Unable to open database " + file + " (" + e.getMessage() + ")");
	    }
    }

	public synchronized void close() throws IOException {
		if(channel.isOpen()) {
			unmap();
			raf.close();
			channel.close();
		}
	}

	@Override
    protected void discWrite(Node n) throws IOException {
		// The node occupies the window from p to p plus maxNodeSize; buffer indices are int, so
		// that end must stay below 2^31.
		long p = getPosition(n.number);
		ensureOpenChannel();
		ensureDiscBuffer(p + maxNodeSize, true);

		discBuffer.limit((int)(p + maxNodeSize));
		discBuffer.position((int)p);
		
		// Bytes land in the mapping itself; they reach the disk when the system writes the pages
		// back or commit forces them.
		writeToByteBuffer(discBuffer, n);
	    
    }

	/**
	 * Mappt die Datei neu, falls der aktuelle Puffer zu klein ist; beim
	 * Wachsen wird zusätzlicher Platz reserviert.
	 */
	private void ensureDiscBuffer(long requiredSize, boolean grow) throws IOException {
		// Example with maxNodeSize 4096: a write ending at byte 8256 on a 64-byte mapping maps
		// 8256 + 10000 * 4096 = 40968256 bytes. A read-write mapping larger than the file extends
		// the file to that size.
		if(this.discBuffer == null || requiredSize > discBuffer.capacity()) {
			unmap();
			if(grow) {
				requiredSize += (long)(growFactor * maxNodeSize);
			}
			this.discBuffer = channel.map(writeable ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.READ_ONLY, 0, requiredSize);
		}
	}

	@Override
    protected Node discRead(int number) throws ClosedByInterruptException,
	                                            ClosedChannelException,
	                                            IOException,
	                                            DataFormatException {
		long p = getPosition(number);
		ensureOpenChannel();
		// Reads never add the reserve, so they map only up to the end of the requested node.
		ensureDiscBuffer(p + maxNodeSize, false);

		discBuffer.limit((int)(p + maxNodeSize));
		discBuffer.position((int)p);
		
		return readFromByteBuffer(discBuffer, number);
	    
    }

	@Override
    protected void addIndex() throws IOException {

		// Header ints are written straight into the mapping; no flip or channel write is needed.
		ensureDiscBuffer(64, false);
		
		discBuffer.position(0);
		discBuffer.limit(64);
		
		discBuffer.putInt(PRODUCT);
		discBuffer.putInt(VERSION);
		discBuffer.putInt(maxNodeSize);
		discBuffer.putInt(root);
		discBuffer.putInt(next);
		discBuffer.putInt(size);
		discBuffer.putInt(comitted ? 1 : 0);
    }

	@Override
    protected void readIndex() throws IOException {
		ensureDiscBuffer(64, false);
		
		discBuffer.position(0);
		discBuffer.limit(64);
		
		int id = discBuffer.getInt();
		
		if(id != PRODUCT) {
			throw new IOException("Invalid database-file (unknown format " + id + ")");
		}
		
		int version = discBuffer.getInt();
		if(version != VERSION) {
			throw new IOException("Invalid database-file (wrong version " + version + ")");
		}
		
		int nodeSize = discBuffer.getInt();
		root = discBuffer.getInt();
		next = discBuffer.getInt();
		size = discBuffer.getInt();
		comitted = discBuffer.getInt() == 1;
		
		setMaxNodeSize(nodeSize);
    }

	public boolean isClosed() {
	    return !channel.isOpen();
    }

	/**
	 * Belegungs-Faktor wird für gemappte Dateien nicht ermittelt
	 */
	public double getLoadFactor() throws IOException {
		return 0;
	}

	/**
	 * Kompressions-Faktor wird für gemappte Dateien nicht ermittelt
	 */
	public double getCompressionFactor() throws IOException {
		return 0;
	}

	public void clear() throws IOException {
		super.clear();
		setLength(64);
	}

	/**
	 * Setzt die aktuelle Länge der Datenbank
	 */
	protected void setLength(long length) throws IOException {
		if(!writeable) {
			throw new IOException("Unable to change file size in read-only mode");
		}
		if(length < 0) {
			throw new IOException("Invalid argument for setLength " + length);
		}
		unmap(); // geht sonst nicht
		raf.setLength(length);
	}
	
	private void unmap() {
	   if(this.discBuffer != null) {
		    // Releases the mapping at once through the buffer's cleaner instead of waiting for
		    // garbage collection; clearing the field makes the next ensureDiscBuffer create a
		    // fresh mapping.
		    if (this.discBuffer instanceof DirectBuffer) {
		    	sun.nio.ch.DirectBuffer db = (sun.nio.ch.DirectBuffer) this.discBuffer;
		    	db.cleaner().clean();
		    }
			this.discBuffer = null;			
		}
    }
	
	public void remove(int n) {
		// noch keine garbage collection implementiert
	}

	/**
	 * Ermittelt die Grösse der Datenbankdatei
	 */
	public long getFileSize() throws IOException {
		return raf.length();
	}

	@Override
    public synchronized void commit() throws IOException {
		// Mapped pages are forced first, then the channel, so node data written through the
		// mapping is on disk before the base commit.
		if(discBuffer instanceof MappedByteBuffer) {
			((MappedByteBuffer)discBuffer).force();
		}
		channel.force(true);
	    super.commit();
    }

}
