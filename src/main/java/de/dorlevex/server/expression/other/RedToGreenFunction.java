/*
 * Maps each number from the first parameter to a colour code on a red-to-green scale between the
 * minimum and maximum given by the second and third parameters. Min and max are read first; each
 * contributes only its first value, and a missing value raises an IOlapException while a null
 * value yields an empty result. The numbers are then scaled, clamped to the range, rounded to
 * tenths and turned into a colour code by ColorHelper, keeping one entry per input value.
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
import de.dorlevex.util.color.ColorHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RedToGreenFunction extends FunctionImpl {

	public RedToGreenFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		// min
		Iterator<Number> min = (Iterator<Number>) getParameter(1).calc(process, matrix, filter);
		if (!min.hasNext()) {
			throw new IOlapException("Missing or ambigous min-value in REDTOGREEN-function");
		}
		Number minNumber = min.next();
		if (minNumber == null) {
			return createEmptyResult();
		}
		double minValue = minNumber.doubleValue();
		// max
		Iterator<Number> max = (Iterator<Number>) getParameter(2).calc(process, matrix, filter);
		if (!max.hasNext()) {
			throw new IOlapException("Missing or ambigous max-value in REDTOGREN-function");
		}
		Number maxNumber = max.next();
		if (maxNumber == null) {
			return createEmptyResult();
		}
		double maxValue = maxNumber.doubleValue();
		// result
		List<String> result = new ArrayList<String>();
		Iterator<Number> numbers = (Iterator<Number>) getParameter(0).calc(process, matrix, filter);
		while (numbers.hasNext()) {
			Number number = numbers.next();
			// Null values give a null colour code, so the result keeps the length of the input.
			if (number == null) {
				result.add(null);
				continue;
			}
			// Example: min 0, max 100, value 47 gives p = 0.47, rounded to 0.5 and colour (127,
			// 127, 0); value 150 clamps to 1.0, pure green, and -10 clamps to 0.0, pure red.
			double v = number.doubleValue() - minValue;
			double p = v / (maxValue - minValue);
			// 10%-Sprungs
			p = Math.max(0.0, p);
			p = Math.min(1.0, p);
			p = Math.round(p * 10.0) / 10.0;
			// Red falls and green rises with p; the int cast truncates, so 0.5 gives 127 rather
			// than 128.
			Color c = new Color((int) ((1.0 - p) * 255.0), (int) ((p) * 255.0), 0);
			String code = ColorHelper.codeColor(c);
			result.add(code);
		}
		return result.iterator();
	}

	public ExpressionType calcReturnType() {
		return TYPE_STRING;
	}

	public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		return getPermutatedSourceCoordinates(process, matrix, filter);
	}

	public boolean isConstant() {
		return false;
	}
}
