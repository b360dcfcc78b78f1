/*
 * Lists, as strings, the names of every level of one or more dimensions, from level 0 up to depth
 * minus one. If the parameter is a DimensionExpression, its dimension is used directly without
 * evaluation. Otherwise the parameter is evaluated and the dimension of each non-null key is
 * collected.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.DimensionExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LevelNamesFunction extends FunctionImpl {

	public LevelNamesFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix executor, Filter filter) throws IOlapException {
		
		List<String> result = new ArrayList<>();
		
		List<Dimension> dimensions = new ArrayList<>();
		
		if (!(getParameter(0) instanceof DimensionExpression)) {
			@SuppressWarnings("unchecked")
			Iterator<Key> keys = (Iterator<Key>)getParameter(0).calc(process, executor, filter);
			while(keys.hasNext()) {
				Key key = keys.next();
				// Null keys are skipped rather than adding a null to the result.
				if (key!=null) {
					dimensions.add(key.getDimension());
				}
			}
		} else {
			DimensionExpression dimensionExpression = (DimensionExpression)getParameter(0);
			dimensions.add(dimensionExpression.getDimension());
		}
		
		// Duplicates are kept: two keys of one dimension with depth 3 give six names.
		for(Dimension dimension : dimensions) {
			int depth = dimension.getDepth();
			for(int n=0;n<depth;n++) {
				result.add(dimension.getLevel(n).getName());
			}
		}
		
		return result.iterator();
		
	}
	
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_STRING;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

}
