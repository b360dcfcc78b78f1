/*
 * Gives MdxFunction defaults: not user-defined, visible, no description and no open argument,
 * leaving name, arguments and parsing to each function.
 */
package de.dorlevex.mdx.expression.functions;

public abstract class BasicMdxFunction implements MdxFunction {
    @Override
    public boolean isUserDefined() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Argument getOpenArgument() {
        return null;
    }

}
