/*
 * Maps each key of the single parameter to its level as a Long. The work is done lazily by
 * LevelOfIterator, which reads one key per next call, and null keys give null.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.BasicIteratorWrapper;

import java.util.Iterator;

public class LevelOfFunction extends FunctionImpl {

	private static class LevelOfIterator extends BasicIteratorWrapper<Long> {

		public LevelOfIterator(Iterator<?> iterator) {
			super(iterator);
		}

		@Override
		public Long next() {

			try {
				Key key = (Key)getNext();
				if (key==null) {
					return null;
				} else {
					// Example: a key on level 2 gives the Long value 2.
					return new Long(key.getLevel());
				}
			} catch(IOlapException e) {
				throw new RuntimeException(e);
			}
			
		}
		

	}
	
	public LevelOfFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix executor, Filter filter) throws IOlapException {
		
		return new LevelOfIterator(getParameter(0).calc(process, executor, filter));
		
	}

	@Override
	public ExpressionType calcReturnType() {
		return TYPE_INTEGER;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

}
