/*
 * Selects the members of a dimension whose cumulative share of a measure falls within a band.
 * Parameters 2 and 3 supply the band bounds. Parameter 0 yields the keys. For each key, parameter
 * 1 is evaluated at the coordinate narrowed to that key. The keys and their values are sorted in
 * descending order by value, and each key's share is checked against the band. The result is a
 * list of keys.
 */
package de.dorlevex.server.expression.other;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.FunctionImpl;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * 
 * Argument 1: Dimension to select
 * 
 * Argument 2: Measure as selector
 * 
 * Argument 3: Upper bound of the remaining share, as fraction of the total
 * 
 * Argument 4: Lower bound (exclusive) of the remaining share, as fraction of the total
 * 
 */
public class AbcFunction extends FunctionImpl {
    public AbcFunction(Model model, Signature signature) {
        super(model, signature);
    }

    /**
     * Sorts by value, largest first; ties are broken by key order, so equal values under different
     * keys are all kept in the TreeSet.
     */
    private class ABCEntry implements Comparable<ABCEntry> {
        Key key;

        double value;

        ABCEntry(Key key, double value) {
            this.key = key;
            this.value = value;
        }

        public int compareTo(ABCEntry o) {
            if (value < o.value)
                return 1;
            else if (value > o.value)
                return -1;
            else
                return key.compareTo(o.key);
        }
    }

    @SuppressWarnings("unchecked")
    public Iterator<?> calc(IOlapProcess process, Matrix matrix, Filter coordinate) throws IOlapException {
        // Only the first value of each bound is used. A bound with no values throws, and a null
        // bound gives an empty result.
        Iterator<Number> maxValues = (Iterator<Number>) getParameter(2).calc(process, matrix, coordinate);
        if (!maxValues.hasNext())
            throw new IOlapException("Missing or ambigous max-value in ABC-function");
        Number maxNumber = maxValues.next();
        if (maxNumber == null)
            return createEmptyResult();
        double max = maxNumber.doubleValue();
        Iterator<Number> minValues = (Iterator<Number>) getParameter(3).calc(process, matrix, coordinate);
        if (!minValues.hasNext())
            throw new IOlapException("Missing or ambigous min-value in ABC-function");
        Number minNumber = minValues.next();
        if (minNumber == null)
            return createEmptyResult();
        double min = minNumber.doubleValue();

        TreeSet<ABCEntry> treeSet = new TreeSet<ABCEntry>();
        double total = 0;
        // Each non-null key narrows the coordinate, and the measure is read at that narrowed
        // coordinate.
        Iterator<Key> subResult = (Iterator<Key>) getParameter(0).calc(process, matrix, coordinate);
        while (subResult.hasNext()) {
            Key k = subResult.next();
            if (k != null) {
                Filter newCoordinate = new Filter(coordinate, k);
                Iterator<Number> result2 = (Iterator<Number>) getParameter(1).calc(process, matrix, newCoordinate);
                // Keys with no value or a null value are left out of both the set and the total. A
                // second value for one key throws.
                if (result2.hasNext()) {
                    Number value = result2.next();
                    if (value != null) {
                        treeSet.add(new ABCEntry(k, value.doubleValue()));
                        total += value.doubleValue();
                    }
                    if (result2.hasNext())
                        throw new IOlapException("Ambigous value for " + newCoordinate + " in ABC-function");
                }
            }
        }

        // A zero total gives an empty result and avoids division by zero below; values 5 and -5
        // also total zero.
        if (total == 0)
            return createEmptyResult();
        double rest = total;

        List<Key> resultIteratorList = new ArrayList<Key>();
        Iterator<ABCEntry> iterator = treeSet.iterator();
        while (iterator.hasNext()) {
            ABCEntry entry = iterator.next();
            // The share used is what remains before subtracting this entry. With values 50, 30,
            // 20, the shares are 1.0, 0.5 and 0.2. Bounds 1.0 and 0.5 select only the first entry,
            // because 0.5 is not greater than the lower bound.
            double percentage = rest / total;
            if (percentage <= max && percentage > min)
                resultIteratorList.add(entry.key);
            rest = rest - entry.value;
        }
        return resultIteratorList.iterator();
    }

    public ExpressionType calcReturnType() {
        return TYPE_KEY;
    }

    /**
     * Source coordinates come from the inherited permutation helper.
     */
    @Override
    public Iterator<Filter> getSourceCoordinates(IOlapProcess process, Matrix matrix, Filter targetCoordinate)
            throws IOlapException {
        return getPermutatedSourceCoordinates(process, matrix, targetCoordinate);
    }

    /**
     * Always non-constant.
     */
    @Override
    public boolean isConstant() {
        return false;
    }

}
