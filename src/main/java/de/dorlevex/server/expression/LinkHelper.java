/*
 * Splits an evaluated link string at its first '?'. One method returns the part before it; the
 * other returns the query after it, extended with one dimension=id pair per key.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.URLHelper;

import java.util.Collection;

public class LinkHelper {

	public static String evalLink(IOlapProcess process, Expression linkExpression, Matrix matrix, Filter filter) throws IOlapException {
		String link = ExpressionHelper.evalString(process, linkExpression, matrix, filter);
		if (link == null) {
			return null;
		}
		int paramPos = link.indexOf("?");
		if (paramPos != -1) {
			link = link.substring(0, paramPos);
		}
		return link;
	}

	/**
	 * Keys come from keysExpression when it is given, otherwise from the filter. Null and root
	 * keys are skipped, and only the key id is URL-encoded. Example: link "page?x=1" with a key of
	 * dimension Region and id N1 gives "x=1&Region=N1". With no '?' and no usable keys, the result
	 * is null.
	 */
	public static String evalLinkParameters(IOlapProcess process, Expression linkExpression, Expression keysExpression, Matrix matrix, Filter filter) throws IOlapException {
		String link = ExpressionHelper.evalString(process, linkExpression, matrix, filter);
		if (link == null) {
			return null;
		}
		String linkParameter = null;
		int paramPos = link.indexOf("?");
		if (paramPos != -1) {
			linkParameter = link.substring(paramPos + 1);
		}
		Collection<Key> linkKeys = null;
		if (keysExpression == null) {
			linkKeys = filter.getKeys();
		} else {
			linkKeys = ExpressionImpl.buildList(keysExpression.calc(process, matrix, filter), matrix);
		}
		for (Key key : linkKeys) {
			if (key == null || key.isRoot()) {
				continue;
			}
			if (linkParameter == null) {
				linkParameter = "";
			} else {
				linkParameter += "&";
			}
			linkParameter += key.getDimension().getName();
			linkParameter += "=";
			linkParameter += URLHelper.encodeURL(key.getId());
		}
		return linkParameter;
	}
}
