package de.dorlevex.mdx.expression;

import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;

import org.olap4j.OlapException;

/**
 * 
 * An expression which returns a value calculated by a given Filter
 *
 */
public interface Expression {
    /**
     * Return type codes reported by getReturnType. Function arguments are declared with these same
     * codes.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_NUMERIC = 1;
    public static final int TYPE_STRING = 2;
    public static final int TYPE_SET = 3;
    public static final int TYPE_LEVEL = 4;
    public static final int TYPE_ALL = 5;
    
    int getReturnType();
    
    /**
     * Returns an Iterator over the results of this expression for the given filter.
     */
    Iterator<?> calc (IOlapProcess process, Matrix matrix, Filter filter) throws OlapException;
}
