package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the names of the model's visible dimensions, the fact dimension included, in model order.
 */
public class DimensionNamesFunction extends FunctionImpl {

	public DimensionNamesFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		List<String> result = new ArrayList<String>();
		for (Dimension dimension : getModel().getDimensions()) {
			if (dimension.isVisible()) {
				result.add(dimension.getName());
			}
		}
		return result.iterator();
	}

	public ExpressionType calcReturnType() {
		return TYPE_STRING;
	}

	/**
	 * A model can gain dimensions while it is loaded, so the list is never folded.
	 */
	public boolean isConstant() {
		return false;
	}
}
