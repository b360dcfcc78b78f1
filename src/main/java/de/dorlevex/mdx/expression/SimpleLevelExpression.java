/*
 * Wraps a single level as an expression. Each calc returns a one-element iterator over that level
 * whatever process, matrix or filter is passed, and the return type is always TYPE_LEVEL.
 */
package de.dorlevex.mdx.expression;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Collections;
import java.util.Iterator;

public class SimpleLevelExpression implements Expression {
    private Level level;

    public SimpleLevelExpression(Level level) throws IOlapException {
        this.level = level;
    }

    @Override
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter filter) {
        return Collections.singleton(level).iterator();
    }

    @Override
    public int getReturnType() {
        return TYPE_LEVEL;
    }
}
