/*
 * Builds the list of positions for one query axis by evaluating the axis expression against the
 * matrix, with a filter covering the whole model. When the axis is marked non-empty, positions
 * lacking data are dropped during evaluation. Later callers then mark the indices of positions
 * that produced values through keepPosition, so removeEmpty can drop the rest. getPositions and
 * size read the same list, so both reflect removals made by removeEmpty.
 */
package de.dorlevex.mdx.result;

import de.dorlevex.mdx.expression.Expression;
import de.dorlevex.mdx.expression.Position;
import de.dorlevex.mdx.members.Member;
import de.dorlevex.mdx.members.SingleMember;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.olap4j.OlapException;

public class ResultAxis {
	
	private QueryAxis queryAxis;
	private List<Position> positions = new ArrayList<Position>();
	private Set<Integer> positionsWithValues;

	public ResultAxis(IOlapProcess process, Matrix matrix, QueryAxis queryAxis) throws OlapException {
		try {
			this.queryAxis = queryAxis;
			if (queryAxis!=null) {
				Expression exp = queryAxis.getExpression();
				Log.debug("Expression = " + exp);
				if (exp != null) {
					Iterator<?> i = exp.calc(process, matrix, new Filter(matrix.getModel()));
					while (i.hasNext()) {
						Position pos = (Position)i.next();
						// A position survives this check only if every single member with a
						// non-null key has data in the matrix. Members of other kinds and members
						// with null keys never disqualify it.
						if (queryAxis.isNonEmpty()) {
							boolean hasData = true;
							for (Member member: pos) {
								if (!(member instanceof SingleMember)) {
									continue;
								}						
								Key key = ((SingleMember)member).getKey();
								if (key!=null && !matrix.hasDataForKey(key)) {
									hasData = false;
									break;
								}
							}
							if (!hasData) {
								continue;
							}
						}
						positions.add(pos);
					}
				}
				// The set exists only for non-empty axes, and removeEmpty treats its absence as a
				// signal to do nothing.
				if (queryAxis.isNonEmpty()) {
					positionsWithValues = new HashSet<Integer>();
				}
			}
		} catch (IOlapException e) {
			throw new OlapException(e.getMessage());
		}
	}

	public List<Position> getPositions() {
		// An empty axis yields one position with no members. That entry is added to the list
		// itself, so size() returns 1 after the first call.
		if (positions.size() == 0) {
			positions.add(new Position(new Member[0]));
		}
		return positions;
	}
	
	public int size() {
		return positions.size();
	}

	public void keepPosition(int n) {
		if (queryAxis!=null && queryAxis.isNonEmpty()) {
			positionsWithValues.add(n);
		}
	}
	
	public void removeEmpty() {
		if (positionsWithValues==null) {
			return;
		}
		// pos is the index in the shrinking list while n walks the original indices. Example:
		// three positions with kept set {1}: n=0 removes index 0, n=1 keeps it and pos becomes 1,
		// n=2 removes index 1.
		int pos = 0;
		int max = positions.size();
		for (int n=0; n < max; n++) {
			if (!positionsWithValues.contains(n)) {
				positions.remove(pos);
			} else {
				pos++;
			}
		}
	}
	
}
