/*
 * Returns the current time, read when calc runs, as a result holding exactly one element.
 */
package de.dorlevex.server.expression.date;

import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SysdateFunction extends BasicDateFunction {

	public SysdateFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix input,
			Filter filter) {
		List<Object> result = new ArrayList<Object>();
		result.add(new Date());
		return result.iterator();
	}
	
	/**
	 * This never reports the call as constant, whatever the parameter check would give for an
	 * empty parameter list, because each call yields a different time.
	 */
	public boolean isConstant() {
		return false;
	}

	public ExpressionType calcReturnType() {
		return Expression.TYPE_DATE;
	}

}
