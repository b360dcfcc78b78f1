/*
 * Returns one Boolean: true when every key of the second parameter is a child of every key of the
 * first. The second parameter is evaluated again for each key of the first. The first failing pair
 * returns false at once, and any null key met returns the null result.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

public class IsParentOfFunction extends FunctionImpl {

	public IsParentOfFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix executor, Filter filter) throws IOlapException {
		
		@SuppressWarnings("unchecked")
		Iterator<Key> keys1 = (Iterator<Key>)getParameter(0).calc(process, executor, filter);
		while(keys1.hasNext()) {
			Key key1 = keys1.next();
			@SuppressWarnings("unchecked")
			Iterator<Key> keys2 = (Iterator<Key>)getParameter(1).calc(process, executor, filter);
			while(keys2.hasNext()) {
				Key key2 = keys2.next();
				// Nulls are only seen in pairs that are visited, so a null first key with an empty
				// second parameter does not give null.
				if (key1==null || key2==null) {
					return createNullResult();
				}
				if (!key2.isChildOf(key1)) {
					return BooleanHelper.createResult(false);
				}
			}
		}
		
		// Also reached when either parameter gives no keys; for example, an empty first parameter
		// gives true.
		return BooleanHelper.createResult(true);		
		
	}

	@Override
	public ExpressionType calcReturnType() {
		return Expression.TYPE_BOOLEAN;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

}
