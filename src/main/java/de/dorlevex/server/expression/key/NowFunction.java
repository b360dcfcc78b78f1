/*
 * Implements NOW: it formats the current date and time with a format string and looks the result
 * up as a key id in the dimension named by parameter 0's type. Parameter 0 is never evaluated;
 * only its type picks the dimension.
 */
package de.dorlevex.server.expression.key;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.Signature;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.DateHelper;
import de.dorlevex.util.collection.EmptyIterator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class NowFunction
    extends BasicKeyFunction
{

    public NowFunction(Model model, Signature signature) {
        super(model, signature);
    }

    @Override
    public ExpressionType calcReturnType() {
        return getParameter(0).getReturnType();
    }

    @Override
    public Iterator<Key> calcKeys(IOlapProcess process, Matrix matrix, Filter filter)
            throws IOlapException {

        ExpressionType type = getParameter(0).getReturnType();
        // The dimension is found by the type's name; an unknown name raises IOlapError rather than
        // giving an empty result.
        Dimension dimension = getModel().getDimension(type.getName());
        if (dimension == null) {
            throw new IOlapError("Unknown dimension " + type.getName());
        }

        Iterator<?> formatResult = getParameter(1).calc(process, matrix, filter);
        if (!formatResult.hasNext()) {
            return new EmptyIterator<Key>();
        }

        // Only the first format value is used; an empty or null format gives an empty iterator.
        String format = (String) formatResult.next();
        if (format == null) {
            return new EmptyIterator<Key>();
        }

        // Calendar.getInstance gives the current moment in the default time zone and locale.
        String id = DateHelper.adjustAndFormatDate(format, Calendar.getInstance(), null);
        Key key = dimension.findKey(process, id);
        if (key == null) {
            Log.debug("NOW( " + dimension + ", " + id + ") not found");
        }
        List<Key> result = new ArrayList<Key>();
        // A key that is not found is still returned after the debug log, as a single null element.
        result.add(key);
        return result.iterator();
    }

}
