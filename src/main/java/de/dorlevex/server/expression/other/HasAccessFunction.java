/*
 * Decides, for each key from the first parameter, whether the grant check of that key's dimension
 * passes, one Boolean per key, with null for null keys. Any true value in the second parameter
 * asks for write access rather than read access. A per-thread set of keys under check stops
 * re-entry: if a grant check reaches this function again on the same thread for a key already
 * being checked, that inner call answers false instead of recursing.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.BasicDimensionImpl;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HasAccessFunction extends FunctionImpl {

	/**
	 * Keys whose grant check is running on the current thread; the set is created on first use and
	 * taken off the thread once it is empty again.
	 */
	private ThreadLocal<Set<Key>> _checkedKeys = new ThreadLocal<>();
	
	public HasAccessFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<?> calc(IOlapProcess process, Matrix executor, Filter filter) throws IOlapException {
		
		boolean write = BooleanHelper.containsTrue(getParameter(1).calc(process, executor, filter));
		
		List<Boolean> result = new ArrayList<>();
		
		@SuppressWarnings("unchecked")
		Iterator<Key> keys = (Iterator<Key>)getParameter(0).calc(process, null, filter);
		while(keys.hasNext()) {
			Key key = keys.next();
			if (key==null) {
				result.add(null);
			} else {
				
				Set<Key> checkedKeys = _checkedKeys.get();
				if (checkedKeys==null) {
					checkedKeys = new HashSet<>();
					_checkedKeys.set(checkedKeys);
				}
				
				if (checkedKeys.contains(key)) {
					result.add(false);
					continue;
				}
				
				checkedKeys.add(key);
				try {
				
					Dimension dimension = key.getDimension();
					// The old secure flag is saved and restored in finally, so the check runs with
					// security on and the caller's setting is back even if the check throws.
					boolean secure = BasicDimensionImpl.isSecure();
					BasicDimensionImpl.setSecure(true);
					boolean access;
					try {
						access = dimension.checkGrant(process, executor, new Filter(filter, key), key, write);
					} finally {
						BasicDimensionImpl.setSecure(secure);
					}
					result.add(access);
					
				} finally {
				
					// Done in finally so a failing check does not leave the key marked as in
					// progress for later calls on this thread.
					checkedKeys.remove(key);
					if (checkedKeys.isEmpty()) {
						_checkedKeys.remove();
					}
					
				}
				
			}
		}
		
		return result.iterator();
		
	}
	
	@Override
	public ExpressionType calcReturnType() {
		return TYPE_BOOLEAN;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

}
