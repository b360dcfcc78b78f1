/*
 * Registers AddCalculatedMembers as a pass-through: parse returns its set argument unchanged, so
 * evaluating the call gives exactly the elements of that set.
 */
package de.dorlevex.mdx.expression.functions;

import de.dorlevex.mdx.expression.Expression;

import java.util.List;

import org.olap4j.OlapException;

/**
 * 
 * AddCalculatedMembers returns the specified set.
 *
 */
public class AddCalculatedMembersFunction extends BasicMdxFunction {
    private Argument[] ARGUMENTS = new Argument[] {
            new Argument(Expression.TYPE_SET, false)
    };
    
    @Override
    public String getName() {
        return "AddCalculatedMembers";
    }

	public int getReturnType() {
		return Expression.TYPE_SET;
	}

    @Override
    public Argument[] getArguments() {
        return ARGUMENTS;
    }

    @Override
    public Expression parse(List<Expression> args) throws OlapException {
        // No wrapper is built; the argument expression itself becomes the result.
        return args.get(0);
    }
}
