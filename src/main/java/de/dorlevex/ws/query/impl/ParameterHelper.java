/*
 * Turns a URL query string into either a list of name/value parameters or a model Filter of
 * dimension keys. parseParameters only groups raw values by name. parseFilter maps each parameter
 * to a dimension, either by its name or by "<dimension>_<bookmark attribute>", and selects keys
 * for it. Keys come from literal values or from a pattern search built out of the companion
 * parameters _PATTERN, _OPTIONS, _TEXT and _MATCH. Pattern searches are parsed as expressions
 * through the model and evaluated on the helper's matrix and process, so the matrix passed to the
 * constructor must stay usable while parsing.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.ProcessExecutor;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterHelper extends ProcessExecutor {
	
	private Matrix matrix;

	private Model model;
	
	/**
	 * The superclass gets the matrix's process, which parse and the pattern evaluation later read
	 * through getProcess().
	 */
	public ParameterHelper(Matrix matrix) {
		super( matrix.getProcess() );
		this.matrix = matrix;
		this.model = matrix.getModel();
	}

	/**
	 * Returns one QueryParameter per distinct name, in HashMap order; for example "a=1&a=2&b"
	 * gives a with values 1 and 2, and b with the single value "". Any decoding failure is
	 * rethrown through IOlapException.convert.
	 */
	public QueryParameter[] parseParameters(String queryString) throws IOlapException {
		try {
			if (queryString == null || queryString.length() == 0) {
				return new QueryParameter[] {};
			}
			// Everything up to and including the first '?' is dropped, so a full URL and a bare
			// query string are handled alike.
			int index = queryString.indexOf("?");
			if (index != -1) {
				queryString = queryString.substring(index + 1);
			}

			Map<String, QueryParameter> result = new HashMap<String, QueryParameter>();
			String[] pairs = queryString.split("&");
			for (int n = 0; n < pairs.length; n++) {
				// "x=1" gives two parts and "x" gives one part (value ""). "=" alone gives zero
				// parts and is skipped. "x=1=2" gives three parts, so its value is also "".
				String[] pair = pairs[n].split("=");
				if (pair.length == 0) {
					continue;
				}
				String name = URLDecoder.decode(pair[0], "UTF-8");
				String value = "";
				if (pair.length == 2) {
					value = URLDecoder.decode(pair[1], "UTF-8");
				}
				// A repeated name adds its value to the existing parameter instead of replacing
				// it.
				QueryParameter parameter = result.get(name);
				if (parameter == null) {
					parameter = new QueryParameter(name, new String[] {});
					result.put(name, parameter);
				}
				if (value != null) {
					parameter.addValue(value);
				}
			}
			return result.values().toArray(new QueryParameter[] {});
		}
		catch (Exception e) {
			throw IOlapException.convert(e);
		}
	}

	/**
	 * With addRoots the filter starts at the model's root coordinate; otherwise it starts empty.
	 * Every dimension named in the query then has its selection replaced. An empty query returns
	 * that starting filter unchanged.
	 */
	public Filter parseFilter(final IOlapProcess process, String queryString, boolean addRoots) throws IOlapException {
		try {
			if (queryString == null || queryString.length() == 0) {
				if (addRoots) {
					return new Filter(model, model.getRootCoordinate());
				}
				else {
					return new Filter(model);
				}
			}
			int index = queryString.indexOf("?");
			if (index != -1) {
				queryString = queryString.substring(index + 1);
			}

			Map<String, List<String>> values = new HashMap<String, List<String>>();
			String[] pairs = queryString.split("&");
			for (int n = 0; n < pairs.length; n++) {
				String[] pair = pairs[n].split("=");
				if (pair.length == 0) {
					continue;
				}
				String name = URLDecoder.decode(pair[0], "UTF-8");
				// Unlike parseParameters, a name without '=' gets an empty list here, and the
				// filter later reads that as "remove this dimension".
				List<String> list = values.get(name);
				if (list == null) {
					list = new ArrayList<String>();
					values.put(name, list);
				}
				if (pair.length == 2) {
					list.add(URLDecoder.decode(pair[1], "UTF-8"));
				}
			}

			Filter filter;
			if (addRoots) {
				filter = new Filter(model, model.getRootCoordinate());
			}
			else {
				filter = new Filter(model);				
			}
			Set<Key> keys = new HashSet<Key>();
			for (String name : values.keySet()) {
				Dimension dimension = model.getDimension(name);
				String bookmarkAttribute = null;
				// Unknown names are tried as "<dimension>_<bookmark attribute>"; for example
				// "Region_code" matches dimension Region with bookmark attribute "code". Names
				// matching neither form, including the _PATTERN style companions, are ignored.
				if (dimension == null) {
					for (Dimension d : model.getDimensions()) {
						String attribute = d.getBookmarkAttribute();
						if (attribute != null && name.equals(d.getName() + "_" + attribute)) {
							dimension = d;
							bookmarkAttribute = attribute;
							break;
						}
					}
					if (dimension == null) {
						continue;
					}
				}
				// "Region" with no value clears that dimension from the filter without adding any
				// keys.
				if (values.get(name).isEmpty()) {
					filter.removeDimension(dimension);
					continue;
				}
				
				// Pattern searches are evaluated against the root coordinate, so they are not
				// narrowed by the keys chosen so far.
				Filter rootFilter = new Filter(model, model.getRootCoordinate());
				List<String> patterns = values.get(name + "_PATTERN");
				if (patterns != null && patterns.isEmpty() == false) { 
					// Only the first pattern is used. Single quotes are doubled so the value stays
					// inside the quoted literal of the generated expression.
					String value = patterns.get(0).replace("'", "''");
					Expression optionsExpression = getExpression(values, name + "_OPTIONS", Expression.TYPE_KEY);
					Expression textExpression = getExpression(values, name + "_TEXT", Expression.TYPE_STRING);
					Expression matchExpression = getExpression(values, name + "_MATCH", Expression.TYPE_BOOLEAN);
					String expression; 
					// With _TEXT the expression has the form MATCH( options, (text LIKE 'p' ) AND
					// match ), where options defaults to ALL( name ) and the AND part is present
					// only if _MATCH is given.
					if (textExpression != null) {
						if (optionsExpression == null) {
							optionsExpression = parse("ALL( " + name + " )", Expression.TYPE_KEY);
						}
						expression =  "MATCH( " + optionsExpression + ", (" + textExpression + " LIKE '" + value + "' )";
						if (matchExpression != null) {
							expression += " AND "+ matchExpression;
						}
						expression += " )";
					}
					else {
						// Without _TEXT the expression has the form FIND(name, 'p', true ). It is
						// intersected with _OPTIONS when that is given, and wrapped in MATCH(...,
						// match) when _MATCH is given.
						expression = "FIND(" + name + ", '" + value + "', true )";
						if (optionsExpression != null) {
							expression += " INTERSECT ( " + optionsExpression + " )";
						}
						if (matchExpression != null) {
							expression = "MATCH( " + expression + ", " + matchExpression + " )";
						}
					}
					
					Expression e = parse(expression, Expression.TYPE_KEY);
					Iterator<Key> keyset = (Iterator<Key>) e.calc(this.getProcess(), matrix, rootFilter);
					// The dimension is cleared before adding keys, so the search result replaces
					// the selection, including a root added by addRoots.
					filter.removeDimension(dimension);
					filter.addKeys(keyset);
				}
				else {
					// Literal values are looked up by bookmark attribute or as key codes. Values
					// that match no key are silently dropped, which can leave the dimension with
					// no keys.
					filter.removeDimension(dimension);
					for (String value : values.get(name)) {
						Key  key;
						if (bookmarkAttribute != null) {
							key = dimension.findByAttribute(bookmarkAttribute, value);
						}
						else {
							key = dimension.findKey(process, value);
						}
						if (key != null) {
							filter.addKey(key);
						}
					}
				}
			}
			return filter;
		}
		catch (Exception e) {
			throw IOlapException.convert(e);
		}
	}

	@SuppressWarnings("unused")
	private boolean containsTrue(Iterator<Boolean> i) {
		while (i.hasNext()) {
			if (Boolean.TRUE.equals(i.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the first value of the named companion parameter as an expression of the given type.
	 * Returns null when the parameter is absent or has no value.
	 */
	private Expression getExpression(Map<String, List<String>> values, String name, ExpressionType type) throws IOlapException {
		List<String> patterns = values.get(name);
		if (patterns != null && patterns.size() > 0) {
			String e = patterns.get(0);
			return parse(e, type);
		}
		return null;
	}

	/**
	 * Parsing goes through the model's secure parser. The message names the expression text, for
	 * the case where the expression yields a different type than requested.
	 */
	private Expression parse(String e, ExpressionType type) throws IOlapException {
		return model.parseSecureExpression(getProcess(),
				e, 
				type,
				"Expression '" + e +"' returns unexpected type");
	}
	
}
