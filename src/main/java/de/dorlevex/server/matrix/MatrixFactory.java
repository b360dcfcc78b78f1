/*
 * Builds matrix instances, and every one is a MatrixImpl; the shorter overload picks the model's
 * all-cube and passes it to the longer one.
 */
package de.dorlevex.server.matrix;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.impl.MatrixImpl;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

/** Create a matrix object. */
public class MatrixFactory
{
  public static Matrix createMatrix(Model model, IOlapProcess process) throws IOlapException
  {
    // The cube comes from model.getAllCube().
    return  createMatrix(model, model.getAllCube(), process);
  }

  /** Create an instance. */
  public static Matrix createMatrix(Model model, Cube cube, IOlapProcess process) throws IOlapException
  {
    return new MatrixImpl(model, cube, process);
  }
}
