/*
 * A type that reports itself as a subtype of whatever type it is asked about.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.model.ExpressionType;

public class ExpressionTypeAll extends ExpressionType {

	public ExpressionTypeAll(String name) {
		super(name, null);
	}

	@Override
	public boolean isSubTypeOf(ExpressionType other) {
		return true;
	}
}
