/*
 * Implements NONFACTROOTS. It ignores the process, matrix and filter, and lists the root keys of
 * the model's root coordinate whose dimension is visible and is not a fact dimension.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Coordinate;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class NonFactRootsFunction
    extends
        BasicKeyFunction
{

    public NonFactRootsFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public ExpressionType calcReturnType() {
        // Fixed to the key type, since there is no parameter to take a type from.
        return Expression.TYPE_KEY;
    }

    @Override
    public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter)
            throws IOlapException {
        // A TreeSet drops duplicate roots and returns them in Key's natural order; adding throws
        // ClassCastException unless Key is Comparable.
        Set<Key> subResult = new TreeSet<Key>();
        Coordinate roots = getModel().getRootCoordinate();
        for (Key rootKey : roots) {
            Dimension dimension = rootKey.getDimension();
            if (dimension.isFactDimension() || !dimension.isVisible()) {
                continue;
            }
            subResult.add(rootKey);
        }
        return subResult.iterator();
    }

}
