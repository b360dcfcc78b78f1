/*
 * Collects attribute values from the keys that parameter 0 yields. It keeps only attributes whose
 * names match a wildcard pattern and whose type is a subtype of a named type. Values are gathered
 * into a list in key order and then attribute order.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttributesFunction extends FunctionImpl {

  public AttributesFunction(Model model, Signature signature) {
    super(model, signature);
  }

  /**
   * The type name and then the pattern are checked before any key is evaluated; a null for either,
   * or an unknown type name, returns the null result.
   */
  public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
    List<Object> result = new ArrayList<Object>();
    String typeName = ExpressionHelper.evalString(process, getParameter(1), matrix, filter);
    if (typeName == null) {
      return createNullResult();
    }
    ExpressionType type = ExpressionType.getTypeByName(typeName);
    if (type == null) {
      return createNullResult();
    }
    String pattern = ExpressionHelper.evalString(process, getParameter(2), matrix, filter);
    if (pattern == null) {
      return createNullResult();
    }
    @SuppressWarnings("unchecked")
    Iterator<Key> keys = (Iterator<Key>) getParameter(0).calc(process, matrix, filter);
    while (keys.hasNext()) {
      Key key = keys.next();
      // Null keys are skipped without adding anything.
      if (key != null) {
        String[] attributeNames = key.getAttributeNames();
        for (int n = 0; n < attributeNames.length; n++) {
          // The pattern is matched against the name first, so the attribute's type is only looked
          // up for matching names.
          if (StringHelper.compareWithWildcards(pattern, attributeNames[n])) {
            ExpressionType attributeType = key.getDimension().getAttribute(attributeNames[n]).getType();
            if (attributeType.isSubTypeOf(type)) {
              // Every value of the attribute is appended, so duplicates across keys are kept.
              Iterator<?> i = key.getAttributes(attributeNames[n]);
              while (i.hasNext()) {
                result.add(i.next());
              }
            }
          }
        }
      }
    }
    return result.iterator();
  }

  public ExpressionType calcReturnType() {
    return TYPE_ANY;
  }

  public boolean isConstant() {
    return false;
  }
}
