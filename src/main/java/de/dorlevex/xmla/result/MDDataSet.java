/*
 * Abstract base for query results over a Result: it holds that Result for subclasses, lists
 * default property names for axes and cells, and maps those names to short aliases. Concrete
 * subclasses must supply unparse from QueryResult.
 */
package de.dorlevex.xmla.result;

import de.dorlevex.mdx.result.Property;
import de.dorlevex.mdx.result.Result;

import java.util.HashMap;
import java.util.Map;

public abstract class MDDataSet implements QueryResult {
    protected MDDataSet(Result pResult) {
        result = pResult;
    }

    protected Result getResult() {
        return result;
    }

    protected final Result result;

    /**
     * Stores the name strings of the Property constants rather than the constants; each entry here
     * and in DEFAULT_CELL_PROPERTIES has an alias in emitPropertyNames.
     */
    protected static final String[] DEFAULT_AXIS_PROPERTIES = {
        Property.MEMBER_UNIQUE_NAME.name, Property.MEMBER_CAPTION.name,
        Property.LEVEL_UNIQUE_NAME.name, Property.LEVEL_NUMBER.name,
        Property.DISPLAY_INFO.name};

    protected static final String[] DEFAULT_CELL_PROPERTIES = {
        Property.VALUE.name, Property.FORMATTED_VALUE.name,
        Property.FORMAT_STRING.name};

    /**
     * A list of alias names for some common properties.
     */
    protected static final Map<String, String>  emitPropertyNames = new HashMap<String, String>();

    static {
        // Filled once at class initialization and keyed by Property name strings: looking up
        // Property.MEMBER_CAPTION.name gives "Caption", while any name outside these eight gives
        // null.
        emitPropertyNames.put(Property.MEMBER_UNIQUE_NAME.name, "UName");
        emitPropertyNames.put(Property.MEMBER_CAPTION.name,     "Caption");
        emitPropertyNames.put(Property.LEVEL_UNIQUE_NAME.name,  "LName");
        emitPropertyNames.put(Property.LEVEL_NUMBER.name,       "LNum");
        emitPropertyNames.put(Property.DISPLAY_INFO.name,       "DisplayInfo");

        emitPropertyNames.put(Property.VALUE.name,
            "Value");
        emitPropertyNames.put(Property.FORMATTED_VALUE.name,
            "FmtValue");
        emitPropertyNames.put(Property.FORMAT_STRING.name,
            "FormatString");
    }
}
