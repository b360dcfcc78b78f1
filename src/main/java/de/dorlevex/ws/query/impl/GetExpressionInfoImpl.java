/*
 * Worker that parses an expression against the locked model and turns it into a tree of
 * ExpressionInfo objects. createInfo records the text and the return type code of a node. For a
 * Function, it recurses into each parameter, so the tree mirrors the nesting of the expression.
 * getResult returns the root, or null when parsing produced no expression.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.ws.data.ExpressionInfo;

/**
 * Worker to get expression info
 */
public class GetExpressionInfoImpl extends BasicWorkerWithModelLock {
  private String         expression;
  private ExpressionInfo result;

  /**
   * Constructor
   * 
   * @param pModel Model
   * @param pExpression Expression
   */
  public GetExpressionInfoImpl(String pModel, String pExpression) {
    super("Get expression info" + pExpression, pModel);

    expression = pExpression;
  }

  @Override
  protected void performWithLock(IOlapProcess pProcess, Model pModel)
      throws Throwable {
    Expression e = pModel.parseExpression(pProcess, expression,
        Expression.TYPE_ANY, null);
    // A null parse result leaves result unset rather than failing.
    if (e != null) {
      result = createInfo(e);
    }
  }

  private ExpressionInfo createInfo(Expression pExpression) throws Throwable {
    ExpressionInfo info = new ExpressionInfo();
    info.model = getModelName();
    info.expression = pExpression.toString();
    ExpressionType type = pExpression.getReturnType();
    info.returnType = getTypeOrdinal(type);
    // Key subtypes are reported as code 2. TYPE_ALL is excluded here so that it keeps code 9. The
    // dimension name is filled in only for proper subtypes and not for TYPE_KEY itself.
    if (type.isSubTypeOf(Expression.TYPE_KEY)
        && !type.equals(Expression.TYPE_ALL)) {
      info.returnType = 2;
      if (!type.equals(Expression.TYPE_KEY)) {
        info.returnDimension = type.getName();
      }
    }
    if (pExpression instanceof Function) {
      Function f = (Function) pExpression;
      info.function = f.getName();
      int count = f.countParameters();
      // A function with zero parameters gets an empty array. A node that is not a Function leaves
      // function and arguments unset.
      info.arguments = new ExpressionInfo[count];
      for (int i = 0; i < count; i++) {
        info.arguments[i] = createInfo(f.getParameter(i));
      }
    }
    return info;
  }

  // maps the expression type to its protocol type code
  private int getTypeOrdinal(ExpressionType type) {
    // The order of the checks matters: the exact-type tests above the isSubTypeOf(TYPE_KEY) test
    // win. For example, TYPE_ALL yields 9, not 2.
    if (type.equals(Expression.TYPE_ALL)) {
      return 9;
    }
    if (type.equals(Expression.TYPE_ANY)) {
      return 1;
    }
    if (type.equals(Expression.TYPE_BOOLEAN)) {
      return 4;
    }
    if (type.equals(Expression.TYPE_COORDINATE)) {
      return 11;
    }
    if (type.equals(Expression.TYPE_DATE)) {
      return 10;
    }
    if (type.equals(Expression.TYPE_DOUBLE)) {
      return 7;
    }
    if (type.equals(Expression.TYPE_INTEGER)) {
      return 8;
    }
    if (type.isSubTypeOf(Expression.TYPE_KEY)) {
      return 2;
    }
    if (type.equals(Expression.TYPE_NUMBER)) {
      return 6;
    }
    if (type.equals(Expression.TYPE_STRING)) {
      return 5;
    }
    if (type.equals(Expression.TYPE_VALUE)) {
      return 3;
    }
    // Types that match none of the checks map to 0.
    return 0;
  }

  /**
   * @return result
   */
  public ExpressionInfo getResult() {
    return result;
  }
}
