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
 * ANCESTORS( <key> ) returns the ancestors of every key, without the key itself. Unlike PEDIGREE
 * the input keys are not part of the result. For each key its ancestors come topmost first, and an
 * ancestor shared by several keys appears once. A root key has no ancestors; a null key gives null.
 */
public class AncestorsFunction extends BasicKeyFunction {

	public AncestorsFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		List<Key> result = new ArrayList<Key>();
		Set<Key> emitted = new HashSet<Key>();
		Iterator<?> keys = getParameter(0).calc(process, matrix, filter);
		while (keys.hasNext()) {
			process.checkInterrupt();
			Key key = (Key) keys.next();
			if (key == null) {
				result.add(null);
				continue;
			}
			// Collects the chain up to the first ancestor already emitted, then adds it top-down.
			List<Key> chain = new ArrayList<Key>();
			for (Key parent = key.getParent(); parent != null && !emitted.contains(parent); parent = parent.getParent()) {
				chain.add(parent);
			}
			for (int n = chain.size() - 1; n >= 0; n--) {
				emitted.add(chain.get(n));
				result.add(chain.get(n));
			}
		}
		return result.iterator();
	}
}
