package de.dorlevex.server.model.impl;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.bool.BooleanHelper;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.MatchInfo;
import de.dorlevex.server.model.Matcher;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Abstrakte Basis-Klasse, mit gemeinsamer Funktionalit√§t f√ºr alle Matcher
 */

public abstract class BasicMatcher implements Matcher {

	/**
	 * Matchen, bis alles vorhanden ist
	 */
	public final static int MATCHMODE_BEST = 0;

	/**
	 * Matchen, bis etwas vorhanden ist
	 */
	public final static int MATCHMODE_FIRST = 1;

	/**
	 * Nur starten, wenn alle k√∂nnen matchen
	 */
	public final static int MATCHMODE_EXACT = 2;

	/**
	 * Matchen, bis etwas vorhanden ist und damit beenden
	 */
	public final static int MATCHMODE_INCOMPLETE = 3;

	/**
	 * Das Modell
	 */
	private Model model;

	/**
	 * Ein Expression, die ermittelt, ob das Mapping erfolgen soll
	 */
	private Expression matchExpression = null;

	/**
	 * Erzeuge den Basic-Matcher
	 * 
	 * @param model           Das Modell
	 * @param matchExpression Ein Match-Ausdruck
	 */
	public BasicMatcher(Model model, Expression matchExpression) {
		this.model = model;
		this.matchExpression = matchExpression;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Ermittle das Modell
	 * 
	 * @return Das Model
	 */
	@Override
	public Model getModel() {
		return model;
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
	public MatchInfo matches(IOlapProcess process, Filter filter, Matrix matrix, boolean singleCube) throws IOlapException {
		// Stays empty when there is no match expression; the whole filter then matches with no
		// rest.
		List<Filter> restFilters = new ArrayList<>();
		if (getMatchExpression() != null) {
			Set<Key> matchedKeys = new HashSet<>();
			Set<Key> restKeys = new HashSet<>();
			// Each dimension is tested key by key on a copy of the filter with that one key set. A
			// dimension in which no key matches rejects the whole filter.
			if (matrix.isFastToDoList()) {
				for (int n = 0; n < getModel().countDimensions(); n++) {
					Filter f = filter.getCopy();
					boolean anyMatch = false;
					for (Key key : filter.getKeys(n)) {
						f.setKey(key);

						Iterator<?> result = getMatchExpression().calc(process, matrix, f);
						if (BooleanHelper.containsTrue(result)) {
							matchedKeys.add(key);
							anyMatch = true;
						} else {
							restKeys.add(key);
						}
					}
					if (!anyMatch) {
						return null;
					}
				}
			} else {
				// Each single coordinate is evaluated, and all its keys go to matched or rest
				// together. A key shared by a matching and a non-matching coordinate lands in both
				// sets.
				for (Coordinate c : filter) {
					// This loop can run over many coordinates, so the process can be interrupted
					// at each one.
					process.checkInterrupt();
					Filter singleFilter = new Filter(model, c);
					Iterator<?> result = getMatchExpression().calc(process, matrix, singleFilter);
					boolean matched = BooleanHelper.containsTrue(result);
					for (Key k : c) {
						if (matched) {
							matchedKeys.add(k);
						} else {
							restKeys.add(k);
						}
					}
				}
			}
			// No key matched anywhere, so this matcher does not apply.
			if (matchedKeys.isEmpty()) {
				return null;
			} else {
				filter = new Filter(model, matchedKeys);
				if (!restKeys.isEmpty()) {
					boolean hasRest = true;
					// A rest filter is recorded only when every dimension of the narrowed filter
					// still has keys. If any dimension is empty, the rest keys are dropped.
					for (int n = 0; n < model.countDimensions(); n++) {
						if (filter.getKeys(n).isEmpty()) {
							hasRest = false;
							break;
						}
					}
					if (hasRest) {
						restFilters.add(new Filter(model, restKeys));
					}
				}
			}
		}
		return new BasicMatchInfo(this, filter, restFilters);
	}

	/**
	 * Ermittle den eingestellten Match-Ausdruck
	 * 
	 * @return Der Match-Ausdruck
	 */
	@Override
	public Expression getMatchExpression() {
		return matchExpression;
	}

	/**
	 * Ist dieser Matcher vollst√§ndig (und ergibt nichts (mehr), wenn er l√§nger mit
	 * den gleichen Quellen gestartet wird?
	 * 
	 * @return true, wenn dieser Matcher nicht noch einmal gestartet werden soll
	 */
	@Override
	public boolean isComplete() {
		// Only MATCHMODE_INCOMPLETE matchers are started again. With the default MATCHMODE_FIRST
		// this always returns true.
		if (getMatchMode() != BasicMatcher.MATCHMODE_INCOMPLETE) {
			return true;
		}
		return false;
	}

	/**
	 * Wie soll die Matchstrategie aussehen
	 *
	 */
	@Override
	public int getMatchMode() {
		// Default mode for every matcher that does not override it.
		return MATCHMODE_FIRST;
	}

	/**
	 * Ist es m√∂glich die Korrespondierenden Elemente zu laden?
	 * 
	 * @return true, wenn dies m√∂glich ist
	 */
	@Override
	public boolean canLoad() {
		return true;
	}

	/**
	 * Welcher Fakt ist von dieser Formel betroffen
	 * 
	 * @return der betroffene Fakt
	 */
	@Override
	public abstract List<Key> getFacts() throws IOlapException;

}
