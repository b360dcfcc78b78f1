/*
 * Worker that, under the model lock, evaluates the model's basic filter expression at the root
 * coordinate. It loads the resulting keys into a new Filter and returns the filter as a query
 * string. The result stays null when the model has no basic filter expression.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

/**
 * Worker to get the global filter of a model
 */
public class GetGlobalFilterImpl extends BasicWorkerWithModelLock {
  private String result;

  /**
   * Constructor
   * 
   * @param pModel Model
   */
  public GetGlobalFilterImpl(String pModel) {
    super("Get global filter for model '" + pModel + "'", pModel);
  }

  @Override
  protected void performWithLock(IOlapProcess pProcess, Model pModel)
      throws Throwable {
    Expression e = pModel.getBasicFilterExpression();
    if (e != null) {
      // The unchecked cast relies on the filter expression producing an Iterator of keys. Any
      // other result fails with a ClassCastException.
      Iterator<Key> list = (Iterator<Key>) e
          .calc(pProcess, null, pModel.getRootCoordinate());
      Filter filter = new Filter(pModel);
      filter.setKeys(pProcess, list);
      result = filter.convertToQueryString(null);
    }
  }

  /**
   * @return result
   */
  public String getResult() {
    return result;
  }
}
