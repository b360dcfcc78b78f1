package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * BELONGSTO( <keys>, <parents> ) keeps the keys of parameter 0 that are one of the keys of
 * parameter 1 or lie below one of them, in their order and with repeats. For example
 * BELONGSTO( LEVEL( Product, 2 ), Product:'Desktop' ) gives the level-2 products under Desktop.
 * Null keys belong to nothing and are dropped.
 */
public class BelongsToFunction extends BasicKeyFunction {

	public BelongsToFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Set<Key> parents = new HashSet<Key>();
		Iterator<?> p = getParameter(1).calc(process, matrix, filter);
		while (p.hasNext()) {
			Key parent = (Key) p.next();
			if (parent != null) {
				parents.add(parent);
			}
		}
		List<Key> result = new ArrayList<Key>();
		if (parents.isEmpty()) {
			return result.iterator();
		}
		Iterator<?> i = getParameter(0).calc(process, matrix, filter);
		while (i.hasNext()) {
			process.checkInterrupt();
			Key key = (Key) i.next();
			if (key == null) {
				continue;
			}
			for (Key k = key; k != null; k = k.getParent()) {
				if (parents.contains(k)) {
					result.add(key);
					break;
				}
			}
		}
		return result.iterator();
	}
}
