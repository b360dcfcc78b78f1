/*
 * Provides the abstract base for key loaders that fill one persistent dimension of a model with
 * keys. Subclasses get the model and dimension from the constructor and implement check, load and
 * isRecursive. Static helpers let configuration code turn a mode name into its numeric code and
 * coerce raw attribute values into the Java type matching an expression type. findParent gives
 * subclasses one way to resolve a parent key, either by key id or by an attribute value.
 */
package de.dorlevex.server.keyloader;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;

import java.text.DateFormat;
import java.util.Date;

public abstract class KeyLoader
{
    private Model              model     = null;
    private PersistentDimension dimension = null;

    /**
     * Medium-style date format for the default locale, shared by every caller; only the date
     * branch of convertAttributeValue uses it.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    /**
     * Numeric mode codes returned by getMode: "insert" maps to 0, "extend" to 1 and
     * "insert_and_extend" to 2.
     */
    public static final int    MODE_INSERT     = 0;
    public static final int    MODE_EXTEND     = 1;
    private static final int   MODE_INSERT_AND_EXTEND = 2;

    public KeyLoader(Model model, PersistentDimension dimension)
    {
        this.model = model;
        this.dimension = dimension;
    }

    public Model getModel()
    {
        return (model);
    }

    public PersistentDimension getDimension()
    {
        return (dimension);
    }

    public abstract boolean check() throws IOlapException;
    public abstract void load(IOlapProcess process) throws IOlapException;
    public abstract boolean isRecursive();

    /**
     * Names are matched case-insensitively, so "Insert" and "EXTEND" both resolve. Any other text
     * throws an IOlapException that quotes the mode. The mode must not be null, because
     * equalsIgnoreCase is called on it.
     */
    public static int getMode(String mode) throws IOlapException
    {
        if (mode.equalsIgnoreCase("insert"))
            return (MODE_INSERT);
        if (mode.equalsIgnoreCase("extend"))
            return (MODE_EXTEND);
        if (mode.equalsIgnoreCase("insert_and_extend"))
            return (MODE_INSERT_AND_EXTEND);
        throw (new IOlapException("Unknown KeyLoader-mode '" + mode + "'"));
    }

    /**
     * A null value returns null without consulting the dimension. Without an attribute name, the
     * value is taken as a key id and looked up with a null process. Otherwise it is matched
     * against the values of that attribute.
     */
    protected Key findParent(String attr, String value) throws IOlapException
    {
        Key parent;


        if (value == null)
            return (null);
        if (attr == null) {
            parent = getDimension().findKey(null, value);
        } else {
            parent = getDimension().findByAttribute(attr, value);
        }

        return (parent);
    }

    /**
     * Coerces value into the Java representation of valType: String, Boolean, Long, Double, Date,
     * or a string id for key types. The branches are tested in fixed order and the first match
     * returns, and null input returns null. Any Throwable raised inside the try is caught below
     * and rewrapped in an IOlapException that names the value, the type and the cause, including
     * the "Invalid type" exception thrown at the end.
     */
    public static Object convertAttributeValue(Object value, ExpressionType valType) throws IOlapException
    {
        try {
            if (value == null)
                return (null);
            if (valType.equals(Expression.TYPE_STRING)) {
                if(value instanceof String)
                    return (value);
                if (value instanceof byte[])
                    return (new String((byte[]) value));
                if (value instanceof char[])
                    return (new String((char[]) value));
                return (value.toString());
            }
            if (valType.equals(Expression.TYPE_BOOLEAN)) {
                if (value instanceof Boolean)
                    return (value);
                if (value instanceof Number) {
                    Number n = (Number) value;
                    // Any number whose integer part is nonzero gives true: 2 gives true, while 0.5
                    // truncates to 0 and gives false.
                    return (new Boolean(n.intValue() == 0 ? false : true));
                }
                String s = value.toString();
                // The Boolean(String) constructor yields true only for "true" in any case, so
                // "yes" or "1" become false rather than failing.
                return (new Boolean(s.toString()));
            }
            if (valType.equals(Expression.TYPE_INTEGER)) {
                if (value instanceof Number) {
                    Number n = (Number) value;
                    // Fractions are truncated by longValue, so 3.9 becomes 3.
                    return (new Long(n.longValue()));
                }
                if (value instanceof Date) {
                    Date d = (Date) value;
                    // Dates become milliseconds since the epoch, and the TYPE_DATE branch reverses
                    // this for numbers.
                    return (new Long(d.getTime()));
                }
                if (value instanceof Boolean) {
                    Boolean b = (Boolean) value;
                    return (new Long(b.booleanValue() ? 1 : 0));
                }
                String s = value.toString();
                // Text that is not a whole number, such as "1.5", makes Long throw
                // NumberFormatException, which the catch rewraps.
                return (new Long(s.toString()));
            }
            if (valType.equals(Expression.TYPE_DOUBLE)) {
                if (value instanceof Number) {
                    Number n = (Number) value;
                    return (new Double(n.doubleValue()));
                }
                String s = value.toString();
                return (new Double(s.toString()));
            }
            if (valType.equals(Expression.TYPE_DATE)) {
                if (value instanceof Date)
                    return (value);
                if (value instanceof Number) {
                    Number n = (Number) value;
                    return (new Date(n.longValue()));
                }
                String s = value.toString();
                // DateFormat is not thread-safe, and the format is shared.
                synchronized (dateFormat) {
                    // Text that does not match the medium date style raises ParseException, which
                    // is rewrapped by the catch below.
                    return (dateFormat.parse(s.toString()));
                }
            }
            // Uses isSubTypeOf rather than equals so that every key subtype is accepted. The value
            // is kept as its string form, which ConstKeyLoader.load later resolves in the target
            // dimension.
            if (valType.isSubTypeOf(Expression.TYPE_KEY)) {
                return (value.toString());
            }
            throw (new IOlapException("Invalid type"));
        } catch (Throwable t) {
            throw (new IOlapException("Unable to convert value " + value + " to type " + valType + " (" + t.getMessage() + ")"));
        }
    }
}
