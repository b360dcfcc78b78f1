package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.MultipleIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Parses each text of parameter 0 as an expression of this function's model and evaluates it under
 * the same filter; the results follow one another. A secure EVAL parses securely, so the text
 * cannot read more than the user may. Null or blank texts add nothing. The type is only known when
 * the text is, so EVAL fits every type.
 */
public class EvalFunction extends FunctionImpl {

	public EvalFunction(Model model, Signature signature) {
		super(model, signature);
	}

	/**
	 * The model caches parsed texts, so evaluating the same text again does not parse it again.
	 */
	private List<Expression> parseTexts(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		List<Expression> result = new ArrayList<Expression>();
		Iterator<?> texts = getParameter(0).calc(process, matrix, filter);
		while (texts.hasNext()) {
			Object text = texts.next();
			if (text == null) {
				continue;
			}
			String error = "Invalid expression in EVAL";
			Expression expression;
			if (isSecure()) {
				expression = getModel().parseSecureExpression(process, text.toString(), TYPE_ANY, error);
			} else {
				expression = getModel().parseExpression(process, text.toString(), TYPE_ANY, error);
			}
			if (expression != null) {
				result.add(expression);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		List<Iterator<Object>> results = new ArrayList<Iterator<Object>>();
		for (Expression expression : parseTexts(process, matrix, filter)) {
			results.add((Iterator<Object>) expression.calc(process, matrix, filter));
		}
		return new MultipleIterator<Object>(results);
	}

	/**
	 * Asks the evaluated texts. A text read from the cube is loaded first, as in
	 * getSourceCoordinates.
	 */
	public boolean isAccessingCube(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		if (getParameter(0).isAccessingCube(process, matrix, filter)) {
			return true;
		}
		for (Expression expression : parseTexts(process, matrix, filter)) {
			if (expression.isAccessingCube(process, matrix, filter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The texts must be known before their coordinates are, so texts read from the cube are loaded
	 * and processed first, as FunctionImpl.getPermutatedSourceCoordinates does for its keys.
	 */
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		if (getParameter(0).isAccessingCube(process, matrix, filter)) {
			matrix.addToDoCoordinates(process, getParameter(0), filter);
			matrix.process();
		}
		List<Iterator<Filter>> result = new ArrayList<Iterator<Filter>>();
		for (Expression expression : parseTexts(process, matrix, filter)) {
			if (expression.isAccessingCube(process, matrix, filter)) {
				result.add(expression.getSourceCoordinates(process, matrix, filter));
			}
		}
		return new MultipleIterator<Filter>(result);
	}

	public ExpressionType calcReturnType() {
		return TYPE_ALL;
	}

	public boolean isConstant() {
		return false;
	}
}
