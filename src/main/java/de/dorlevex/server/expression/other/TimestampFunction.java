/*
 * Formats the current time with a format string taken from the first parameter and returns the
 * text as its single value.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class TimestampFunction extends FunctionImpl {

  public TimestampFunction(Model model, Signature signature) {
    super(model, signature);
  }

  /**
   * An empty parameter gives the empty result; a null format gives an empty list instead.
   * Calendar.getInstance() reads the clock in the default time zone and locale at each call, and
   * the third argument to DateHelper is null.
   */
  public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
      Iterator<String> formatResult = (Iterator<String>) getParameter(0).calc(process, matrix, filter);
      if (!formatResult.hasNext()) {
          return createEmptyResult();
      }
      String format = formatResult.next();
      List<String> result = new ArrayList<String>();
      if (format != null) {
    	  String text = DateHelper.adjustAndFormatDate(format, Calendar.getInstance(), null);
    	  result.add(text);
      }
      return result.iterator();
  }

  public ExpressionType calcReturnType() {
      return TYPE_STRING;
  }

  /**
   * Not constant, since the clock advances between evaluations.
   */
  public boolean isConstant() {
      return false;
  }
}
