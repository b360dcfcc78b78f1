package de.dorlevex.web.server.servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A GZIPOutputStream whose compression level can be chosen
 * (java.util.zip.Deflater levels, -1 = default).
 */
public class GZIPOutputStreamEx extends GZIPOutputStream {
  public GZIPOutputStreamEx(OutputStream out, int level) throws IOException {
    super(out);
    def.setLevel(level);
  }
}
