/*
 * Static helpers that turn textual configuration values into model objects: a boolean match
 * expression, a number or date formatter, a uniqueness code, an attribute expression type, and a
 * string that identifies a dimension definition. The helpers keep no state and do not depend on
 * each other.
 */
package de.dorlevex.server.config;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xml.data.config.DimensionType;
import de.dorlevex.xml.util.XMLHelper;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;

import org.jibx.runtime.JiBXException;

/**
 * Basic class for  factory features.
 *
 */

public class BasicFactory {



	/**
	 * Parses the text against the model with boolean as the required result type, passing the
	 * error text to use when the type does not match.
	 */
	protected static Expression parseFactMatchExpressions(IOlapProcess process, Model model, String expression) throws IOlapException {
		return model.parseExpression(process, expression, Expression.TYPE_BOOLEAN, "Expression of type 'boolean' expected in match-attribute");
	}


	protected static Format parseFormat(String formatDef) {
		if (formatDef == null)
			return null;
		// A pattern containing '#' or '0', such as "#,##0.00", gives a DecimalFormat; any other
		// pattern, such as "dd.MM.yyyy", gives a SimpleDateFormat.
		if (formatDef.contains("#") || formatDef.contains("0")) {
			return new DecimalFormat(formatDef);
		}
		return new SimpleDateFormat(formatDef);
	}

	// 0 = auto, 1 = unique, 2 = not unique
	protected static int getUniqueType(String uType) {
		// Matching is exact and case-sensitive, so "TRUE" or any unknown text yields UNIQUE_FALSE,
		// and a null argument throws NullPointerException.
		if (uType.equals("auto"))
			return Dimension.UNIQUE_AUTO;
		else if (uType.equals("true"))
			return Dimension.UNIQUE_TRUE;
		else
			return Dimension.UNIQUE_FALSE;
	}

	protected static ExpressionType getAttributeType(Model model, String attributeType) throws IOlapException {
        if (attributeType == null)
            return Expression.TYPE_STRING;
        if (attributeType.equalsIgnoreCase("string"))
            return Expression.TYPE_STRING;
        if (attributeType.equalsIgnoreCase("integer"))
            return Expression.TYPE_INTEGER;
        if (attributeType.equalsIgnoreCase("double"))
            return Expression.TYPE_DOUBLE;
        if (attributeType.equalsIgnoreCase("boolean"))
            return Expression.TYPE_BOOLEAN;
        if (attributeType.equalsIgnoreCase("date"))
            return Expression.TYPE_DATE;
        // A name that is not one of the five built-in types, compared case-insensitively, is
        // looked up as a dimension, and that dimension's expression type is used.
        if (model.getDimension(attributeType) != null) {
            Dimension dim = model.getDimension(attributeType);
            return dim.getExpressionType();
        }
        throw new IOlapException("Unknown attribute-type or dimension '" + attributeType + "'");
   }


    /**
     * Clears grants, cron, default text attribute, description and type, and fixes max size and
     * visibility, so two definitions that differ only in these settings marshal to the same
     * string.
     */
    protected static String getDimensionIdentifier( DimensionType dimension) throws JiBXException {
        DimensionType dimCopy = (DimensionType) XMLHelper.copyObject(dimension);
        dimCopy.getGrants().clear();
        dimCopy.setCron(null);;
        dimCopy.setDefaultTextAttribute(null);
        dimCopy.setDescription(null);
        dimCopy.setMaxSize(0);
        dimCopy.setVisible(true);
        dimCopy.setType(null);
        return XMLHelper.marshalToString(dimCopy);
    }

 }
