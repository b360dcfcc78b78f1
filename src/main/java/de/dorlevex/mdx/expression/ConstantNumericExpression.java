/*
 * Wraps one constant, a Double or a String, as an expression whose calc yields just that value and
 * ignores process, matrix and filter. The return type is fixed at construction. Any other value
 * class throws a RuntimeException, and a null value throws a NullPointerException from getClass.
 */
package de.dorlevex.mdx.expression;

import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConstantNumericExpression implements Expression {
    private List<Object> values = new ArrayList<Object>();
    private int type;
    
    public ConstantNumericExpression(Object value) {
        values.add(value);
        if (value instanceof Double) {
            type = TYPE_NUMERIC;
        } else if (value instanceof String) {
            type = TYPE_STRING;
        } else {
            throw new RuntimeException("Invalid value-type " + value.getClass().getName());
        }
    }

    @Override
    public int getReturnType() {
        return type;
    }

    @Override
    public Iterator<?> calc (IOlapProcess process, Matrix matrix, Filter filter) {
        return values.iterator();
    }
}
