/*
 * Defines what each MDX function supplies: a name and description, visibility and user-defined
 * flags, fixed argument descriptors plus an open argument, and parse, which turns the argument
 * expressions into an Expression and may throw OlapException.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;

import java.util.List;

import org.olap4j.OlapException;

public interface MdxFunction {

	/**
	 * Describes one parameter as an Expression type constant and an optional flag, both public and
	 * mutable.
	 */
	public static class Argument {
		
		public int type;
		public boolean optional;
		
		public Argument(int type, boolean optional) {
			this.type = type;
			this.optional = optional;
		}
		
	}	
	
	public String getName();
	
	public String getDescription();

	public boolean isVisible();
	
	public boolean isUserDefined();	
	
	public Argument[] getArguments();
	
	public Argument getOpenArgument();
	
	public Expression parse(List<Expression> args) throws OlapException;		
	
}
