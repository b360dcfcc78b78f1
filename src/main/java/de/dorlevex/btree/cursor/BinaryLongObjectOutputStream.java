/*
 * Splits written bytes into chunks of bufferSize bytes (512 by default). Each chunk is inserted
 * into the tree as one key: the prefix, an int chunk index counting up from 0, and the chunk as a
 * byte array. flush writes nothing, so a partly filled buffer reaches the tree only in close.
 */
package de.dorlevex.btree.cursor;

import de.dorlevex.btree.BTree;

import java.io.IOException;
import java.io.OutputStream;

public class BinaryLongObjectOutputStream extends OutputStream {

	private BTree bTree;
	private Cu prefix;
	private int index = 0;
	
	private byte[] buffer;
	private int pos;
	
	public BinaryLongObjectOutputStream(BTree btree, Cu prefix) {
		this(btree, prefix, 512);
	}
	
	public BinaryLongObjectOutputStream(BTree btree, Cu prefix, int bufferSize) {
		this.bTree = btree;
		this.prefix = prefix;
		this.buffer = new byte[bufferSize];
		this.pos = 0;
	}
	
	@Override
	public void write(int b) throws IOException {
		writeData();
		buffer[pos++] = (byte)(b & 0xFF);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		do {
			writeData();
			int wLen = Math.min(len, buffer.length-pos);
			System.arraycopy(b, off, buffer, pos, wLen);
			len -= wLen;
			pos += wLen;
			off += wLen;
		} while (len != 0);
	}
		
	@Override
	public void flush() throws IOException {
	}
	
	@Override
	public void close() throws IOException {
		if (pos > 0) {
			Cu c = prefix.getCopy().append(index++).append(buffer, 0, pos);
			bTree.insert(c);
			pos = 0;
		}
	}
	
	/**
	 * A full buffer is written only at the start of the next write, so a stream whose length is an
	 * exact multiple of the buffer size leaves its last full chunk for close. Non-negative ints
	 * encode with growing tags (index 1 is 4,1 and index 256 is 5,1,0), so chunk keys compare in
	 * write order.
	 */
	private void writeData() throws IOException {
		if (pos >= buffer.length) {
			Cu c = prefix.getCopy().append(index++).append(buffer, 0, pos);
			bTree.insert(c);
			pos = 0;
		}
	}


}
