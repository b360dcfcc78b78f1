/*
 * Returns the distinct names of the attributes that the keys of an expression carry, keeping only
 * those whose type is a subtype of a requested type. calc resolves the type name from parameter 1
 * and hands parameter 0 to getNames. getNames reads dimension and level expressions from the model
 * without evaluating them. It recurses through key and list functions that pass keys on, and only
 * evaluates any other expression, sampling the keys it yields.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Function;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.DimensionExpression;
import de.dorlevex.server.expression.basic.RelativeLevelExpression;
import de.dorlevex.server.expression.key.LevelFunction;
import de.dorlevex.server.expression.key.LookupFunction;
import de.dorlevex.server.expression.key.NextFunction;
import de.dorlevex.server.expression.key.PrevFunction;
import de.dorlevex.server.expression.key.SortFunction;
import de.dorlevex.server.expression.list.FirstFunction;
import de.dorlevex.server.expression.list.IntersectFunction;
import de.dorlevex.server.expression.list.JoinFunction;
import de.dorlevex.server.expression.list.LastFunction;
import de.dorlevex.server.expression.list.ReverseFunction;
import de.dorlevex.server.expression.list.WithoutFunction;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Attribute;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AttributeNamesFunction extends FunctionImpl {

  public AttributeNamesFunction(Model model, Signature signature) {
    super(model, signature);
  }

  /**
   * Parameter 1 is resolved first: a null string or a name that ExpressionType does not know
   * yields the null result before parameter 0 is looked at. Names go into a HashSet, so an
   * attribute reached through several branches appears once, and the iterator's order is not
   * defined.
   */
  public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
    String typeName = ExpressionHelper.evalString(process, getParameter(1), matrix, filter);
    if (typeName == null) {
      return createNullResult();
    }
    ExpressionType type = ExpressionType.getTypeByName(typeName);
    if (type == null) {
      return createNullResult();
    }
    Set<String> result = new HashSet<String>();
    getNames(process, matrix, filter, getParameter(0), result, type);
    return result.iterator();
  }

  public ExpressionType calcReturnType() {
    return TYPE_STRING;
  }

  /**
   * Walks the expression tree and adds the matching names to the shared set. For a dimension or
   * relative level it reads the model directly, so no keys are computed.
   */
  private void getNames(IOlapProcess process, Matrix matrix, Filter filter, Expression e, Set<String> names,
      ExpressionType type) throws IOlapException {
    if (e instanceof DimensionExpression) {
      DimensionExpression dimensionExpression = (DimensionExpression) e;
      Dimension dimension = dimensionExpression.getDimension();
      for (Attribute attribute : dimension.getAttributes()) {
        if (attribute.getType().isSubTypeOf(type)) {
          names.add(attribute.getName());
        }
      }
      return;
    }
    // A relative level only counts attributes that are defined on that level. For example, an
    // attribute with levels {1, 3} is listed for level 3 but not for level 2.
    if (e instanceof RelativeLevelExpression) {
      RelativeLevelExpression levelExpression = (RelativeLevelExpression) e;
      Dimension dimension = levelExpression.getDimension();
      for (Attribute attribute : dimension.getAttributes()) {
        if (attribute.getType().isSubTypeOf(type)) {
          int[] levels = attribute.getLevels();
          if (contains(levels, levelExpression.getLevel())) {
            names.add(attribute.getName());
          }
        }
      }
      return;
    }
    // These functions take their keys from parameter 0 alone, so their attribute names are those
    // of that parameter.
    if ((e instanceof LevelFunction) || (e instanceof LookupFunction) || (e instanceof SortFunction)
        || (e instanceof ReverseFunction) || (e instanceof NextFunction) || (e instanceof PrevFunction)
        || (e instanceof FirstFunction) || (e instanceof LastFunction)) {
      Function f = (Function) e;
      getNames(process, matrix, filter, f.getParameter(0), names, type);
      return;
    }
    // These functions combine several key parameters, so the names of every parameter are merged.
    // The result is a superset for intersect and without as well.
    if ((e instanceof JoinFunction) || (e instanceof AddFunction) || (e instanceof IntersectFunction)
        || (e instanceof WithoutFunction)) {
      Function f = (Function) e;
      for (int n = 0; n < f.countParameters(); n++) {
        getNames(process, matrix, filter, f.getParameter(n), names, type);
      }
      return;
    }
    // fallback -> make generic query
    @SuppressWarnings("unchecked")
    Iterator<Key> iterator = (Iterator<Key>) e.calc(process, matrix, filter);
    // The bound is n <= 100, so at most 101 keys are read from the evaluated expression: n runs
    // from 0 to 100 inclusive. Any keys after that are not inspected.
    for (int n = 0; (iterator.hasNext()) && (n <= 100); n++) {
      Key key = iterator.next();
      if (key != null) {
        for (String attributeName : key.getAttributeNames()) {
          // The attribute type comes from the key's dimension, looked up by name, and is checked
          // with the same subtype rule as the static branches.
          if (key.getDimension().getAttribute(attributeName).getType().isSubTypeOf(type)) {
            names.add(attributeName);
          }
        }
      } else {
        // A null key adds a null entry, which the HashSet accepts, so the result can contain null.
        names.add(null);
      }
    }
  }

  /**
   * Linear scan of the attribute's level numbers; an empty array gives false.
   */
  private boolean contains(int[] values, int value) {
    for (int n = 0; n < values.length; n++) {
      if (values[n] == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Not constant, because the fallback branch evaluates parameter 0 against the current process,
   * matrix and filter.
   */
  public boolean isConstant() {
    return false;
  }
}
