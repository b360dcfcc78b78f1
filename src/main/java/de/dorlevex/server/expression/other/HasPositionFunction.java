/*
 * Tests, for each key of the first parameter, whether its position equals any integer given by the
 * remaining parameters. calc first collects all those integers eagerly into a list, then wraps the
 * key iterator so that each key is checked lazily on next. Null keys give null.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HasPositionFunction extends FunctionImpl {

	static public class HasPositionIterator extends BasicIteratorWrapper<Boolean> {

		/**
		 * Positions gathered by calc, scanned in full for every key.
		 */
		private Collection<Number> _positions;
		
		public HasPositionIterator(Iterator<?> iterator, Collection<Number> positions) {
			super(iterator);
			_positions = positions;
		}

		@Override
		public Boolean next() {

			try {
				
				Key key = (Key)getNext();
				if (key==null) {
					return null;
				} else {
					int pos = key.getPosition();
					Iterator<Number> positions = _positions.iterator();
					while(positions.hasNext()) {
						// Compared as int, so a stored value is narrowed with intValue first.
						// Example: position 3 against [1, 3] matches on the second entry and gives
						// true.
						int pos2 = positions.next().intValue();
						if (pos2==pos) {
							return true;
						}
					}
					return false;
				}
			} catch(Throwable e) {
				throw new RuntimeException(e);
			}
			
		}
	}
	
	public HasPositionFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix executor, Filter filter) throws IOlapException {
		
		List<Number> positions = new ArrayList<Number>();
		for (int n=1;n<countParameters();n++) {
			Iterator<?> i = getParameter(n).calc(process, executor, filter);
			while(i.hasNext()) {
				Number p = (Number)i.next();
				// One null position makes the whole result the null result, and the key parameter
				// is then never evaluated.
				if (p==null) {
					return createNullResult();
				}
				// Stored through longValue, so a fractional number loses its fraction, for example
				// 2.7 becomes 2.
				positions.add(new Long(p.longValue()));
			}	
		}
		
		// With no position parameters the list is empty and every non-null key gives false.
		return new HasPositionIterator(getParameter(0).calc(process, executor, filter), positions);
	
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
