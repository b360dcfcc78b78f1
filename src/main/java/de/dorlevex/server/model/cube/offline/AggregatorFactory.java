/*
 * Creates aggregators for an offline cube backed by a ControlledBTree, runs a process against an
 * aggregator and reports the stored dimensions and facts.
 */
package de.dorlevex.server.model.cube.offline;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.ControlledBTree;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.List;

public interface AggregatorFactory
{
  Aggregator create(OfflineCube cube, ControlledBTree tree) throws IOlapException;

  void process(IOlapProcess process, Aggregator aggregator) throws IOlapException;

  List<Dimension> getStoredDimensions();

  List<Key> getStoredFacts();
}
