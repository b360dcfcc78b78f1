/*
 * Collects the keys from every parameter into a TreeSet ordered by KeyComparator. The result is
 * sorted by dimension and then in hierarchy order, with a parent before its children and siblings
 * by position. Keys that compare equal appear once, and values that are not keys are dropped.
 * calcReturnType widens the parameter types to their common super type, and optimize replaces the
 * function with its only parameter when that parameter is a relative level expression.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.ExpressionHelper;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.expression.basic.RelativeLevelExpression;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class HierarchizeFunction extends BasicKeyFunction {
	/**
	 * Orders keys by dimension first. Within a dimension, a key comes before its children. Keys on
	 * the same level are ordered by position under a shared parent, or else by comparing their
	 * parents. For keys on different levels, the deeper key's parent is compared with the other
	 * key, climbing until an earlier case decides. For example, comparing a level-2 child of B
	 * with A on level 1 becomes compare(B, A), so the child sorts after A whenever B does.
	 */
	private static class KeyComparator implements Comparator<Key> {
		public KeyComparator() {
		}

		@Override
		public int compare(Key k1, Key k2) {
			try {
				Dimension d1 = k1.getDimension();
				Dimension d2 = k2.getDimension();
				int c = d1.compareTo(d2);
				if (c != 0) {
					return c;
				}
				int l1 = k1.getLevel();
				int l2 = k2.getLevel();
				// Equality is tested before any level logic, so the TreeSet keeps a single copy of
				// a key that several parameters produce.
				if (k1.equals(k2)) {
					return 0;
				} else if (k2.isChildOf(k1)) {
					return -1;
				} else if (k1.isChildOf(k2)) {
					return 1;
				} else if (l1 == l2) {
					Key p1 = k1.getParent();
					Key p2 = k2.getParent();
					if (p1.equals(p2)) {
						// Siblings sort by the difference of their positions; positions 5 and 2
						// give 3, which puts the second key first.
						return k1.getPosition() - k2.getPosition();
					} else {
						return compare(p1, p2);
					}
				} else if (l1 > l2) {
					// Key 1 is not a child of key 2, therefore check with parent
					// of key 1
					return compare(k1.getParent(), k2);
				} else if (l1 < l2) {
					return compare(k1, k2.getParent());
				} else {
					return 0;
				}
			} catch (Exception e) {
				// A Comparator cannot throw checked exceptions, so model errors are wrapped
				// unchecked and surface from TreeSet.add inside calcKeys.
				throw new RuntimeException(e);
			}
		}
	}

	public HierarchizeFunction(Model model, Signature signature) {
		super(model, signature);
	}

	@Override
	public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter) throws IOlapException {
		Set<Key> result = new TreeSet<Key>(new KeyComparator());
		for (int n = 0; n < countParameters(); n++) {
			Iterator<?> subResult = getParameter(n).calc(process, matrix, filter);
			while (subResult.hasNext()) {
				Object o = subResult.next();
				// Nulls and values that are not keys are skipped instead of failing the cast.
				if (o != null && o instanceof Key) {
					Key key = (Key) o;
					result.add(key);
				}
			}
		}
		// The iteration follows the comparator order, not the order of the parameters.
		return result.iterator();
	}

	@Override
	public ExpressionType calcReturnType() {
		if (countParameters() == 0) {
			// Without parameters the result type defaults to key
			return Expression.TYPE_KEY;
		}
		ExpressionType type = getParameter(0).getReturnType();
		for (int n = 1; n < countParameters(); n++) {
			// Each further parameter widens the type, so the result type covers every parameter.
			type = ExpressionHelper.getSuperType(type, getParameter(n).getReturnType());
		}
		return type;
	}

	@Override
	public Expression optimize(IOlapProcess process) throws IOlapException {
		// Equal parameters are merged first, so two identical relative level parameters count as
		// one and can reach the shortcut below.
		joinEqualParameters(process);
		if (countParameters() == 1) {
			Expression p0 = getParameter(0);
			if (p0 instanceof RelativeLevelExpression) {
				// A single relative level parameter replaces the hierarchize
				// function
				return p0.optimize(process);
			}
		}
		return super.optimize(process);
	}
}
