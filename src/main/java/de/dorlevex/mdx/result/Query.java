/*
 * Collects what one MDX query needs: the process, matrix and cube, the axes, a slicer axis and the
 * requested cell properties. execute hands them to Result, which does all the work in its
 * constructor and reads the axes and slicer at that moment, so they must be added first.
 */
package de.dorlevex.mdx.result;

import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xmla.XmlaException;

import java.util.ArrayList;
import java.util.List;

public class Query
{
  private IOlapProcess process;
  
  private Matrix matrix;
  
  private Cube cube;
  
  private List<QueryAxis> axis = new ArrayList();
  
  private QueryAxis slicerAxis;
  
  private String[] cellProperties;
  
  public Query(IOlapProcess process, Matrix matrix, Cube cube, String[] cellProperties)
  {
    this.process = process;
    this.matrix = matrix;
    this.cube = cube;
    this.cellProperties = cellProperties;
  }
  
  public Cube getCube()
  {
    return cube;
  }
  
  public QueryAxis[] getAxes()
  {
    // Returns a new array on each call, so changing it does not change the query's axes.
    return axis.toArray(new QueryAxis[0]);
  }
  
  public QueryAxis getSlicerAxis()
  {
    return slicerAxis;
  }
  
  public Result execute()
    throws XmlaException
  {
    return new Result(process, matrix, this);
  }
  
  public void addAxis(QueryAxis queryAxis)
  {
    axis.add(queryAxis);
  }
  
  public void setSlicerAxis(QueryAxis queryAxis)
  {
    slicerAxis = queryAxis;
  }
  
  public String[] getCellProperties()
  {
    return cellProperties;
  }
}
