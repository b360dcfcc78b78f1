/*
 * Maps each key from the single parameter to whether it has at least one child. The result is
 * lazy: calc only wraps the parameter's iterator, and each next call reads one key and counts its
 * children. Null keys map to null.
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

public class HasChildrenFunction extends FunctionImpl {

	static public class HasChildrenIterator extends BasicIteratorWrapper<Boolean> {

		public HasChildrenIterator(Iterator<?> iterator) {
			super(iterator);
		}

		@Override
		public Boolean next() {

			try {
				Key key = (Key)getNext();
				if (key==null) {
					return null;
				} else if (key.countChildren()>0) {
					return true;
				} else {
					return false;
				}
			} catch(Throwable e) {
				throw new RuntimeException(e);
			}
			
		}
	}
	
	public HasChildrenFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix executor, Filter filter) throws IOlapException {
		
		return new HasChildrenIterator(getParameter(0).calc(process, executor, filter));
	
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
