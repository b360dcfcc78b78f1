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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * CLUSTER( <key> ) returns the fewest keys that stand for the same members as the given keys, the
 * reverse of LEAFS. A key below another given key is dropped, and when every child of a parent is
 * given, the children are replaced by the parent, level by level upwards. For a parent P with the
 * children A, B and C, CLUSTER( A | B | C ) is P, while CLUSTER( A | B ) stays A, B. Null keys
 * are ignored; the result is in key order without duplicates.
 */
public class ClusterFunction extends BasicKeyFunction {

	public ClusterFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public ExpressionType calcReturnType() {
		return getParameter(0).getReturnType();
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Set<Key> keys = new HashSet<Key>();
		Iterator<?> i = getParameter(0).calc(process, matrix, filter);
		while (i.hasNext()) {
			Key key = (Key) i.next();
			if (key != null) {
				keys.add(key);
			}
		}

		// Drop keys that lie below another given key.
		Set<Key> covered = new HashSet<Key>();
		int maxLevel = 0;
		for (Key key : keys) {
			for (Key parent = key.getParent(); parent != null; parent = parent.getParent()) {
				if (keys.contains(parent)) {
					covered.add(key);
					break;
				}
			}
			maxLevel = Math.max(maxLevel, key.getLevel());
		}
		keys.removeAll(covered);

		// Bottom-up: complete sets of siblings become their parent, which may complete a set on
		// the level above.
		for (int level = maxLevel; level > 0; level--) {
			process.checkInterrupt();
			Map<Key, List<Key>> byParent = new HashMap<Key, List<Key>>();
			for (Key key : keys) {
				if (key.getLevel() == level) {
					Key parent = key.getParent();
					if (parent != null) {
						List<Key> siblings = byParent.get(parent);
						if (siblings == null) {
							siblings = new ArrayList<Key>();
							byParent.put(parent, siblings);
						}
						siblings.add(key);
					}
				}
			}
			for (Map.Entry<Key, List<Key>> entry : byParent.entrySet()) {
				Key parent = entry.getKey();
				if (entry.getValue().size() == parent.countChildren()) {
					keys.removeAll(entry.getValue());
					keys.add(parent);
				}
			}
		}
		return new TreeSet<Key>(keys).iterator();
	}
}
