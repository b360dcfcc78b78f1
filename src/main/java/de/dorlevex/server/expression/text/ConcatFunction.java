/*
 * Joins all non-null strings of the first parameter into one string, separating them with
 * delimiters taken in turn from the second parameter. The delimiter parameter is evaluated first
 * and must yield at least one value, otherwise an IOlapException is raised. The result iterator
 * holds one string, or nothing when no non-null value was seen.
 */
package de.dorlevex.server.expression.text;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConcatFunction extends BasicTextFunction {

	public ConcatFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix resultMatrix, Filter filter) throws IOlapException {
		StringBuffer result = null;
		
		// Delimiters are evaluated before the values, so a missing delimiter fails before any
		// value is computed.
		Iterator<String> delimiterList = (Iterator<String>) getParameter(1).calc(process, resultMatrix, filter);
		if (!delimiterList.hasNext()) {
			throw new IOlapException("No delimiter specified");
		}
		String[] delimiters = buildList(delimiterList, resultMatrix).toArray(new String[] {});
		
		Iterator<String> values = (Iterator<String>) getParameter(0).calc(process, resultMatrix, filter);
		// start at the last delimiter so the first separator written is delimiters[0]
		int n = delimiters.length - 1;
		while (values.hasNext()) {
			String value = values.next();
			if (value != null) {
				String delimiter = delimiters[n % delimiters.length];
				// The first value gets no separator. The index advances for null values too, so
				// nulls shift the cycle: with delimiters [", ", "; "], values a, b, c give "a, b;
				// c", while a, null, c give "a; c". A null delimiter writes nothing.
				if (result != null && delimiter != null) {
					result.append(delimiter);
				} 
				if (result == null) {
					result = new StringBuffer();
				}
				result.append(value);
			} 
			n++;
		}
		List<String> listResult = new ArrayList<String>();
		// When every value was null or there were none, this returns an empty iterator rather than
		// an empty string.
		if (result != null) {
			listResult.add(result.toString());
		}
		return listResult.iterator();
	}

	
}
