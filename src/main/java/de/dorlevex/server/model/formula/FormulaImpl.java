package de.dorlevex.server.model.formula;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Formula;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.impl.BasicMatcher;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.util.MultipleIterator;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementierung einer Fomel
 */

public class FormulaImpl extends BasicMatcher implements Formula {

	/**
	 * Der Fakt, auf den sich diese Formel auswirkt
	 */
	private Key fact = null;

	/**
	 * Der Ausdruck, der die Werte der Zelle berechnet
	 */
	private Expression expression;

	/**
	 * Eine textliche Darstellung der Formal
	 */
	private String text;

	/**
	 * Ist die Berechnung dieser Formel besonders schnell
	 */
	private Boolean fastCalculation;

	/**
	 * Erzeuge eine Formal
	 * 
	 * @param model           Das Modell
	 * @param matchExpression Der mach-Ausdruck
	 * @param fact            Der Ziel-Fakt
	 * @param valueExpression Der Value-Ausdruck
	 * @param fastCalculation Schnelle Berechnung erzwingen oder verbieten, null f√ºr die Einstellung der Matrix
	 */
	public FormulaImpl(Model model, Expression matchExpression, Key fact, Expression valueExpression, Boolean fastCalculation) {
		super(model, matchExpression);
		this.fact = fact;
		this.expression = valueExpression;
		this.fastCalculation = fastCalculation;
	}

	/**
	 * Welcher Fakt ist von dieser Formel betroffen
	 * 
	 * @return Der betroffene Fakt
	 */
	@Override
	public List<Key> getFacts() {
		// Null rather than an empty list when the formula is bound to no fact and is selected by
		// its match expression alone.
		if (fact == null) {
			return null;
		}
		return Collections.singletonList(fact);
	}

	/**
	 * Pr√ºfe einen Filter auf Treffer
	 * 
	 * @param process
	 *            Der Prozess
	 * @param filter
	 *            Der zu untersuchende Filter
	 * @param matrix
	 *            Die Matrix
	 * @param singleCube
	 *            wenn true, dann ist nur ein Cube beteiligt
	 * @return Info √ºber die Treffer
	 * @throws IOlapException
	 */
	@Override
	public MatchInfo matches(IOlapProcess process, Filter filter, Matrix matrix, boolean singleCube) throws IOlapException {
		// A fact-bound formula is rejected before the match expression is evaluated when the
		// filter lacks that fact.
		if (fact != null && !filter.containsKey(fact)) {
			return null;
		}
		MatchInfo basicMatch = super.matches(process, filter, matrix, singleCube);
		if (basicMatch == null) {
			return null;
		}
		// Rewraps the basic match so that prepare queues the formula's source coordinates; the
		// filter may already be narrowed to the matched keys.
		return new FormulaMatchInfo(this, basicMatch.getFilter(), basicMatch.getRestFilters());
	}

	public Expression getExpression() {
		return expression;
	}

	/**
	 * Ermittle alle Koordinaten die berechnet werden sollen
	 * 
	 * @param process
	 *            Der aktuelle Prozess
	 * @param matrix
	 *            Die Matrix
	 * @param coordinate
	 *            Die Ziel-Koordinate
	 * @return Iterator mit allen Filtern oder null
	 */
	@Override
	public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
		// Without a fast to-do list the expression is asked per single coordinate and the
		// iterators are chained; otherwise the whole filter is passed at once.
		if (!matrix.isFastToDoList()) {
			List<Iterator<Filter>> iterators = new ArrayList<Iterator<Filter>>();
			for (Coordinate c : coordinate) {
				iterators.add(expression.getSourceCoordinates(process, matrix, new Filter(getModel(), c)));
			}
			return new MultipleIterator<Filter>(iterators);
		} else {
			return expression.getSourceCoordinates(process, matrix, coordinate);
		}
	}

	/**
	 * Berechne die Formel
	 * 
	 * @param process    Der aktuelle Prozess
	 * @param matrix     Die Matrix
	 * @param coordinate Das Ziel
	 * @return Ergebnis
	 * @throws IOlapException Fehler beim Zugriff
	 */
	@SuppressWarnings("unchecked")
	public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
		// The per-formula setting wins and null falls back to the matrix; the local copy keeps the
		// field null so later calls still follow the matrix.
		Boolean fastCalculation = this.fastCalculation;
		if (fastCalculation == null) {
			fastCalculation = matrix.isFastCalculation();
		}
		try {
			if (fastCalculation) {
				return expression.calc(process, matrix, coordinate);
			} else {
				// One result iterator per coordinate of the filter, concatenated in the filter's
				// iteration order.
				List<Iterator<Object>> iterators = new ArrayList<>();
				for (Coordinate c : coordinate) {
					iterators.add((Iterator<Object>) expression.calc(process, matrix, c));
				}
				return new MultipleIterator<>(iterators);
			}
		} catch (StackOverflowError e) {
			// Converted once, at the innermost formula; the outer formulas pass the IOlapException on.
			throw new IOlapException("Stack overflow while calculating formula (recursive definition?)", e);
		}
	}

	@Override
	public String toString() {
		// Built once and cached. Fact, match and value expression have no setters here, so the
		// cached text stays current.
		if (text == null) {
			StringBuffer buffer = new StringBuffer();
			if (fact != null) {
				buffer.append(fact);
				buffer.append(" ");
			}
			if (getMatchExpression() != null) {
				buffer.append("[");
				buffer.append(getMatchExpression());
				buffer.append("]");
			}
			buffer.append(" = ");
			buffer.append(expression);
			text = buffer.toString();
		}
		return text;
	}

}
