/*
 * Writes a set of polygon shapefiles for tests. write sizes the .shp and .shx buffers from the
 * rings and lets header fill their 100-byte headers. It then appends one record per ring together
 * with its index entry, and finally writes a one-column dBase table holding each ring's name. box
 * supplies the bounding boxes for both the file header and each record, and delete removes the
 * three files again.
 */
package de.dorlevex.web.server.transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Writes small polygon shapefiles for the geo chart tests. */
public class Shapefiles {

	/** Writes base.shp/.shx/.dbf: one polygon (x,y pairs of a closed clockwise ring) per record, attribute NAME. */
	public static void write(File base, double[][] rings, String[] names) throws IOException {
		// Each record's content is 44 bytes for shape type, box and counts, 4 bytes for the one
		// part index, and 16 bytes per point. Ring A in the geo test has 6 points, so 44+4+96=144
		// bytes.
		int contentBytes = 0;
		for (double[] ring : rings)
			contentBytes += 44 + 4 + 16 * (ring.length / 2);
		double[] all = box(Arrays.stream(rings).flatMapToDouble(Arrays::stream).toArray());
		ByteBuffer shp = header(100 + rings.length * 8 + contentBytes, all);
		ByteBuffer shx = header(100 + rings.length * 8, all);
		// header left the position just after the file code, so each buffer is moved past the
		// 100-byte header before records are added.
		shp.position(100);
		shx.position(100);
		for (int r = 0; r < rings.length; r++) {
			double[] ring = rings[r];
			int points = ring.length / 2;
			int content = 44 + 4 + 16 * points;
			// Offsets and lengths are given in 16-bit words. The byte order is reset on each pass
			// because the previous record's content left shp little-endian.
			shx.order(ByteOrder.BIG_ENDIAN).putInt(shp.position() / 2).putInt(content / 2);
			shp.order(ByteOrder.BIG_ENDIAN).putInt(r + 1).putInt(content / 2);
			shp.order(ByteOrder.LITTLE_ENDIAN).putInt(5);
			double[] box = box(ring);
			shp.putDouble(box[0]).putDouble(box[1]).putDouble(box[2]).putDouble(box[3]);
			// There is one part, starting at point 0 and covering every point.
			shp.putInt(1).putInt(points).putInt(0);
			for (double v : ring)
				shp.putDouble(v);
		}
		Files.write(new File(base.getPath() + ".shp").toPath(), shp.array());
		Files.write(new File(base.getPath() + ".shx").toPath(), shx.array());

		int fieldLength = 10;
		// A 32-byte header, one 32-byte field descriptor and a 0x0d terminator make the 65 written
		// below. Each record is a deletion flag plus the 10-byte NAME value, and one end-of-file
		// byte follows.
		ByteBuffer dbf = ByteBuffer.allocate(32 + 32 + 1 + names.length * (1 + fieldLength) + 1).order(ByteOrder.LITTLE_ENDIAN);
		dbf.put((byte) 3).put((byte) 124).put((byte) 1).put((byte) 1).putInt(names.length).putShort((short) 65)
				.putShort((short) (1 + fieldLength));
		dbf.position(32);
		dbf.put("NAME".getBytes(StandardCharsets.US_ASCII));
		dbf.position(32 + 11);
		dbf.put((byte) 'C');
		dbf.position(32 + 16);
		dbf.put((byte) fieldLength);
		dbf.position(64);
		dbf.put((byte) 0x0d);
		// Each name must fit in 10 ASCII characters: format pads but never shortens, so a longer
		// name writes past the allocated size and put throws.
		for (String name : names)
			dbf.put((byte) ' ').put(String.format("%-" + fieldLength + "s", name).getBytes(StandardCharsets.US_ASCII));
		dbf.put((byte) 0x1a);
		Files.write(new File(base.getPath() + ".dbf").toPath(), dbf.array());
	}

	/** Deletes base.shp/.shx/.dbf. */
	public static void delete(File base) {
		for (String extension : new String[] { ".shp", ".shx", ".dbf" })
			new File(base.getPath() + extension).delete();
	}

	/** A shapefile main header (file code, length in 16-bit words, version, polygon type, bounding box). */
	private static ByteBuffer header(int length, double[] box) {
		ByteBuffer b = ByteBuffer.allocate(length);
		b.order(ByteOrder.BIG_ENDIAN).putInt(9994);
		// The absolute puts leave the position where the relative file-code put ended.
		b.putInt(24, length / 2);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5);
		b.putDouble(36, box[0]).putDouble(44, box[1]).putDouble(52, box[2]).putDouble(60, box[3]);
		return b;
	}

	/** {minX, minY, maxX, maxY} of x,y pairs. */
	private static double[] box(double[] ring) {
		// Starting at the extremes lets the first pair replace them; an empty array returns this
		// inverted box unchanged.
		double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int n = 0; n < ring.length; n += 2) {
			box[0] = Math.min(box[0], ring[n]);
			box[1] = Math.min(box[1], ring[n + 1]);
			box[2] = Math.max(box[2], ring[n]);
			box[3] = Math.max(box[3], ring[n + 1]);
		}
		return box;
	}
}
