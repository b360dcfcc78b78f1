/*
 * Maps each key of the single parameter to true when it has no children and to false otherwise,
 * the inverse of HASCHILDREN. The work is done lazily by IsLeafIterator on each next call, and
 * null keys give null.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class IsLeafFunction extends FunctionImpl {

	static public class IsLeafIterator extends BasicIteratorWrapper<Boolean> {

		public IsLeafIterator(Iterator<?> iterator) {
			super(iterator);
		}

		@Override
		public Boolean next() {

			try {
				Key key = (Key)getNext();
				if (key==null) {
					return null;
				} else if (key.countChildren()>0) {
					return false;
				} else {
					return true;
				}
			} catch(Throwable e) {
				throw new RuntimeException(e);
			}
			
		}
	}
	
	public IsLeafFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix executor, Filter filter) throws IOlapException {
	
		return new IsLeafIterator(getParameter(0).calc(process, executor, filter));
		
	}

	@Override
	public boolean isConstant() {
		return false;
	}
	
	@Override
	public ExpressionType calcReturnType() {
		return Expression.TYPE_BOOLEAN;
	}

}
