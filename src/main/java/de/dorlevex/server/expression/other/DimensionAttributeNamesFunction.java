package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.DimensionExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Attribute;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the names of all attributes a dimension declares, in their declared order and of any type
 * (ATTRIBUTENAMES filters by type and looks at the keys). A literal dimension argument is read
 * directly; for key expressions each dimension of the keys is listed once.
 */
public class DimensionAttributeNamesFunction extends FunctionImpl {

	public DimensionAttributeNamesFunction(Model model, Signature signature) {
		super(model, signature);
	}

	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Set<Dimension> dimensions = new LinkedHashSet<Dimension>();
		if (getParameter(0) instanceof DimensionExpression) {
			dimensions.add(((DimensionExpression) getParameter(0)).getDimension());
		} else {
			Iterator<?> keys = getParameter(0).calc(process, matrix, filter);
			while (keys.hasNext()) {
				Key key = (Key) keys.next();
				if (key != null) {
					dimensions.add(key.getDimension());
				}
			}
		}
		List<String> result = new ArrayList<String>();
		for (Dimension dimension : dimensions) {
			for (Attribute attribute : dimension.getAttributes()) {
				result.add(attribute.getName());
			}
		}
		return result.iterator();
	}

	public ExpressionType calcReturnType() {
		return TYPE_STRING;
	}

	public boolean isConstant() {
		return false;
	}
}
