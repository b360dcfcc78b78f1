/*
 * Stores B-tree nodes in a file through a FileChannel, keeping a 64-byte header area at offset 0
 * and one reusable direct buffer sized to the maximum node size. The constructor either sets up an
 * empty file with a new header or reads and checks the existing header, which then decides the
 * node size. Node reads and writes all pass through discBuffer at the position getPosition gives
 * for a node number, so calls share that buffer and must not overlap. commit forces the file
 * content to disk before the base commit runs.
 */
package de.dorlevex.btree.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.zip.DataFormatException;

/**
 * Persistence-Manager für dateibasierte B-Bäume
 * 
 */
public class FilePersistenceManager extends BasicFilePersistenceManager {

	private RandomAccessFile raf;

	private FileChannel channel;

	/**
	 * Starts at 64 bytes, enough for the header, and is replaced by a buffer of maxNodeSize bytes
	 * once the node size is known.
	 */
	private ByteBuffer discBuffer;

	/**
	 * Konstruktor
	 * 
	 * @param btree
	 *          Referenz auf bezugs-B-Baum
	 * @param file
	 *          Datenbank-Datei
	 * @param writeable
	 *          Datenbank soll im Schreibmodus geöffnet werden
	 * @param maxNodeSize
	 *          maximale Knotengröße, wird nur für neue Dateien verwendet
	 * @param cacheSize
	 *          Cache-Größe
	 * @param compressionStart
	 *          Kompressions-Einstellung
	 * @param overload
	 *          Overload-Faktor
	 * @throws IOException
	 *          falls die Datei nicht geöffnet werden kann
	 */
	public FilePersistenceManager(BTreeImpl btree,
	                              File file,
	                              boolean writeable,
	                              int maxNodeSize,
	                              int cacheSize,
	                              int compressionStart,
	                              double overload) throws IOException {
		super(btree, cacheSize, writeable, compressionStart, overload);
		try {
			raf = new RandomAccessFile(file, writeable ? "rw" : "r");
			channel = raf.getChannel();
			discBuffer = ByteBuffer.allocateDirect(64);
			// An empty file counts as a new database: the node size comes from the argument, the
			// file is extended to the 64-byte header area and the header is written. Otherwise the
			// stored header is checked and its node size replaces the argument.
			if (channel.size() == 0) {
				setMaxNodeSize(maxNodeSize);
				raf.setLength(64);
				this.isNew = true;
				addIndex();
			} else {
				readIndex();
				this.isNew = false;
			}
		} catch(Throwable e) {
			if(raf != null) {
				raf.close();
			}
			if(channel != null) {
				channel.close();
			}
			e.printStackTrace();
			throw new IOException("Unable to open database " + file + " (" + e.getMessage() + ")");
		}
	}

	@Override
  protected void setMaxNodeSize(int newSize) {
		super.setMaxNodeSize(newSize);
		// Each node is read and written as one block of this size, so the buffer is reallocated
		// whenever the node size changes.
		this.discBuffer = ByteBuffer.allocateDirect(newSize);
	}

	public synchronized void close() throws IOException {
		if(channel.isOpen()) {
			raf.close();
			channel.close();
		}
	}

  @Override
  protected void discWrite(Node n) throws IOException {
		discBuffer.clear();
		writeToByteBuffer(discBuffer, n);
		// Flip limits the write to the bytes the node actually serialized.
		discBuffer.flip();
		ensureOpenChannel();
		channel.write(discBuffer, getPosition(n.number));
  }

	@Override
  protected Node discRead(int number) throws ClosedByInterruptException,
	                                            ClosedChannelException,
	                                            IOException,
	                                            DataFormatException {
		discBuffer.clear();
		ensureOpenChannel();
		// Reads up to one full node block; rewind then parses from the start of the buffer however
		// many bytes arrived.
		channel.read(discBuffer, getPosition(number));
		discBuffer.rewind();
		return readFromByteBuffer(discBuffer, number);	  
  }

	@Override
  protected void addIndex() throws IOException {
		// Seven ints in this order, 28 bytes, fill the start of the 64-byte header area; readIndex
		// reads them back in the same order.
		discBuffer.clear();
		discBuffer.putInt(PRODUCT);
		discBuffer.putInt(VERSION);
		discBuffer.putInt(maxNodeSize);
		discBuffer.putInt(root);
		discBuffer.putInt(next);
		discBuffer.putInt(size);
		discBuffer.putInt(comitted ? 1 : 0);
		discBuffer.flip();
		channel.write(discBuffer, 0);
  }

	@Override
  protected void readIndex() throws IOException {
		discBuffer.clear();
		// The buffer may already be a full node block, so the read is capped to the header area.
		discBuffer.limit(64);
		channel.read(discBuffer, 0);
		discBuffer.rewind();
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
		// The stored node size wins over the constructor argument and resizes the buffer.
		setMaxNodeSize(nodeSize);
  }

	public boolean isClosed() {
	    return !channel.isOpen();
    }

	/**
	 * Ermittelt den gesamten Belegungs-Faktor aller vorhandenen Blöcke
	 */
	public double getLoadFactor() throws IOException {
		long sizeData = 0;
		ensureOpenChannel();
		// Walks node numbers from 0 and stops at the first position at or past this length; each
		// block adds its fifth header int plus 24, and the total is divided by the same length.
		long size = channel.size() - 20;
		// iterieren
		for(int n = 0; n < Integer.MAX_VALUE; n++) {
			long position = getPosition(n);
			if(position >= size) {
				break;
			}
			discBuffer.rewind();
			channel.read(discBuffer, position);
			discBuffer.rewind();
			discBuffer.getInt();
			discBuffer.getInt();
			discBuffer.getInt();
			discBuffer.getInt();
			int s = discBuffer.getInt();
			sizeData += s + 24;
		}
		return (double)sizeData / (double)size;
	}

	/**
	 * Ermittelt den gesamten Kompressions-Faktor aller vorhandenen Blöcke
	 */
	public double getCompressionFactor() throws IOException {
		long sizeData = 0;
		long sizeDataPacked = 0;
		ensureOpenChannel();
		// Same walk as getLoadFactor; the result is the sum of the third and fourth header ints of
		// every block divided by the sum of the sixth.
		long size = channel.size() - 20;
		// iterieren
		for(int n = 0; n < Integer.MAX_VALUE; n++) {
			long position = getPosition(n);
			if(position >= size) {
				break;
			}
			discBuffer.rewind();
			channel.read(discBuffer, position);
			discBuffer.rewind();
			discBuffer.getInt();
			discBuffer.getInt();
			int h2 = discBuffer.getInt();
			int s = discBuffer.getInt();
			discBuffer.getInt();
			int p = discBuffer.getInt();
			sizeData += h2 + s;
			sizeDataPacked += p;
		}
		return sizeData / (double)sizeDataPacked;
	}

	public void clear() throws IOException {
		super.clear();
		// Truncates the file to the header area, dropping all node blocks.
		setLength(64);
	}

	/**
	 * Setzt die aktuelle Länge der Datenbank
	 */
	protected void setLength(long length) throws IOException {
		// Checked before touching the file, so a read-only database keeps its length.
		if(!writeable) {
			throw new IOException("Unable to change file size in read-only mode");
		}
		if(length < 0) {
			throw new IOException("Invalid argument for setLength " + length);
		}
		raf.setLength(length);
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
		// Passing true forces file metadata as well as content to storage before the base class
		// records the commit.
		channel.force(true);
	    super.commit();
    }

}
