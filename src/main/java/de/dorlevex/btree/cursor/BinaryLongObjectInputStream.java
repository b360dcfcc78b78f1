/*
 * Reads back a byte stream stored as a sequence of tree entries, each keyed by the prefix plus an
 * int chunk index counting up from 0. One chunk at a time is fetched into buffer when it is
 * needed, and the read calls drain it before the next index is looked up.
 */
package de.dorlevex.btree.cursor;

import de.dorlevex.btree.BTree;

import java.io.IOException;
import java.io.InputStream;

public class BinaryLongObjectInputStream extends InputStream {

	private BTree bTree;
	private Cu prefix;
	private int index = 0;
	
	private byte[] buffer;
	private int pos;
	
	public BinaryLongObjectInputStream(BTree btree, Cu prefix) {
		this.bTree = btree;
		this.prefix = prefix;
		this.pos = 0;
	}
	
	@Override
	public int read() throws IOException {
		if (!readData()) {
			return -1;
		}
		return buffer[pos++] & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {	
		int read = 0;
		while (read < len) {
			if (!readData()) {
				break;
			}
			int rLen = Math.min(len - read, buffer.length - pos);
			System.arraycopy(buffer, pos, b, off + read, rLen);
			read += rLen;
			pos += rLen;
		}
		// end of stream is signalled with -1
		return read == 0 && len > 0 ? -1 : read;
	}

	private boolean readData() throws IOException {
		if (buffer == null || pos >= buffer.length) {
			pos = 0;
			// Asks the tree about prefix plus the next index. If next reports false, the stream
			// has ended; otherwise the byte array found at offset o becomes the new chunk.
			Cu c = prefix.getCopy().append(index++);
			int o = c.length();
			if (!bTree.next(c, o)) {
				return false;
			}
			buffer = c.bytesAt(o);
		}
		return true;
	}
}
