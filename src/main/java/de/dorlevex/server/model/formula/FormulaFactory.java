/*
 * Builds a formula from its configuration. It parses the optional match expression, looks up the
 * optional fact key in the model's fact dimension, and requires at least one of the two. It then
 * parses the required value expression and turns the fast-calculation text into true, false or
 * null. Exceptions raised inside the block are rethrown as IOlapError, keeping the message and the
 * cause.
 */
package de.dorlevex.server.model.formula;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Formula;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xml.data.config.FormulaType;

/**
 * Factory f√ºr die Erzeugung einer Formel
 */

public class FormulaFactory extends BasicFactory {

	/**
	 * Erzeuge eine Formel
	 * 
	 * @param process    Der aktuelle Prozess
	 * @param model      Das Modell
	 * @param formulaConfig Die Formel-Konfiguration
	 * @return Die erzeugte Formel
	 * @throws IOlapException
	 */
	public static Formula createFormula(IOlapProcess process, Model model, FormulaType formulaConfig) throws IOlapException {
		try {
			Expression matchExpression = parseFactMatchExpressions(process, model, formulaConfig.getMatch());
			Key fact = null;
			if (formulaConfig.getFact() != null) {
				// An unknown fact name fails right away rather than being treated as "no fact".
				fact = model.getFactDimension().findKey(process, formulaConfig.getFact());
				if (fact == null) {
					throw new IOlapError("Unknown fact '" + formulaConfig.getFact() + "'");
				}
			}
			if (fact == null && matchExpression == null) {
				throw new IOlapError("Formula has no fact-attribute, match-expression or match-filter");
			}
			Expression valueExpression = model.parseExpression(process, formulaConfig.getExpression(), Expression.TYPE_VALUE, "expression of type 'value' expected in formulas");
			if (valueExpression == null) {
				throw new IOlapError("Formula has no value-expression");
			}
			Log.debug("Creating formula '" + matchExpression + "=" + valueExpression + "'");
			Boolean fastCalculation = null;
			// Only the exact strings "true" and "false" set the flag. Anything else, such as null
			// or "TRUE", leaves it null, so FormulaImpl falls back to the matrix's
			// fast-calculation setting.
			if ("true".equals(formulaConfig.getFastCalculation())) {
				fastCalculation = true;
			} else if ("false".equals(formulaConfig.getFastCalculation())) {
				fastCalculation = false;
			}
			return new FormulaImpl(model, matchExpression, fact, valueExpression, fastCalculation);
		} catch (Exception e) {
			throw new IOlapError(e.getMessage(), e);
		}
	}

}
