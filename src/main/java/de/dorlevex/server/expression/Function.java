/*
 * An expression that represents a named call, with an ordered, index-addressed parameter list and
 * a signature describing it.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.model.Expression;

public interface Function extends Expression {

	public String getName();

	public Signature getSignature();

	public void addParameter(Expression parameter, boolean isDefault);

	public void addParameter(Expression parameter);

	public Expression getParameter(int n);

	public int countParameters();
}
