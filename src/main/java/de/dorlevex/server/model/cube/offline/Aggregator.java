/*
 * Declares the operations of an aggregator: storing values by coordinate, aggregating, reading
 * values into a matrix for a filter, and reporting counts, dimensions, unmapped keys, build
 * duration and log entries. It also covers cleanup, per-key data checks and validation.
 */
package de.dorlevex.server.model.cube.offline;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.io.IOException;

public interface Aggregator
{
  void storeValues(IOlapProcess process, Coordinate coordinate, Object[] values) throws IOlapException;

  void aggregate(IOlapProcess process) throws IOlapException;

  void cleanUp();

  long getCount();

  int getValues(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException;

  Dimension[] getDimensions();

  void addUnmappedKeys(int i);

  int getUnmappedKeys();

  long getBuildDuration();

  boolean hasDataForKey(Key key) throws IOlapException;

  void addLogEntry(String entry);

  String[] getLogEntries();

  void validate(IOlapProcess process, boolean fast) throws IOException;
}
