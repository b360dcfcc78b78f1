/*
 * Registers FACTROOT as a key function without parameters; create binds a new FactRootFunction to
 * the given model, and the "Key" group comes from BasicKeySignature.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.expression.Function;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;

/**
 * FACTROOT(): the root key of the fact dimension.
 */
public class FactRootSignature extends BasicKeySignature {

	public String getName() {
		return "FACTROOT";
	}

	public Function create(Model model) {
		return new FactRootFunction(model, this);
	}

	public ExpressionType[] getParameterTypes() {
		return new ExpressionType[] {};
	}

}
