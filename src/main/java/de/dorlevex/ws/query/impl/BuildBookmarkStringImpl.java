/*
 * Turns a query string into a bookmark string. Query parameters that name a dimension are
 * rewritten from the keys the parsed filter selects for that dimension. All other parameters are
 * copied through URL-encoded. The matrix serves only to parse the filter and parameters and is
 * committed before the string is built. The result is read through getResult after perform has
 * run.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.QueryParameter;
import de.dorlevex.server.matrix.Matrix;
import de.dorlevex.server.matrix.MatrixFactory;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

import java.net.URLEncoder;

public class BuildBookmarkStringImpl extends BasicWorkerWithModelLock {

    private String queryString;
    private String result;

    public BuildBookmarkStringImpl(String modelName, String queryString) {
        super("Build Bookmark String", modelName);
        this.queryString = queryString;
    }

    protected void performWithLock(IOlapProcess process, Model model, Cube cube) throws Throwable {

        // Anything up to and including the first '?' is kept as a prefix and put back in front of
        // the result. For example, "view.jsp?Region=DE" yields prefix "view.jsp?" and leaves
        // "Region=DE" to be parsed. The field itself is overwritten with the part after '?'.
        String path = null;
        {
            int index = queryString.indexOf("?");
            if (index >= 0) {
                path = queryString.substring(0, index + 1);
                queryString = queryString.substring(index + 1);
            }
        }

        Matrix matrix = MatrixFactory.createMatrix(model, cube, process);
        Filter filter;
        QueryParameter[] parameters;
        try {
            ParameterHelper parameterHelper = new ParameterHelper(matrix);

            filter = parameterHelper.parseFilter(process, queryString, false);
            parameters = parameterHelper.parseParameters(queryString);
        }
        finally {
            // Committed straight after parsing. The filter and parameters stay in use below
            // without the matrix.
            matrix.commit();
        }

        // Pairs are joined with '&', which is added only before every pair but the first.
        StringBuffer b = new StringBuffer();
        for (QueryParameter p : parameters) {
            String name = p.getName();
            Dimension dimension = model.getDimension(name);
            // Not a dimension: one name=value pair is emitted for each of the parameter's values,
            // in order.
            if (dimension == null) {
                for (String value : p.getValues()) {
                    if (b.length() > 0) {
                        b.append("&");
                    }
                    b.append(URLEncoder.encode(name, "UTF8"));
                    b.append("=");
                    b.append(URLEncoder.encode(value.toString(), "UTF8"));
                }
                continue;
            }
            String bookmarkAttribute = dimension.getBookmarkAttribute();

            // A dimension parameter emits one pair per key the filter holds for that dimension.
            // The values given in the parameter itself are not used here.
            for (Key key : filter.getKeys(dimension)) {
                Object bookmarkValue = null;
                if (bookmarkAttribute != null) {
                    bookmarkValue = key.getAttribute(bookmarkAttribute);
                }
                if (b.length() > 0) {
                    b.append("&");
                }
                b.append(URLEncoder.encode(dimension.getName(), "UTF8"));
                // A key with a bookmark value is written as dimension_attribute=value, for example
                // "Region_code=DE". Without a bookmark attribute, or when the key's attribute is
                // null, it falls back to dimension=key id.
                if (bookmarkValue != null) {
                    b.append("_" + bookmarkAttribute);
                    b.append("=");
                    b.append(URLEncoder.encode(bookmarkValue.toString(), "UTF8"));
                }
                else {
                    b.append("=");
                    b.append(URLEncoder.encode(key.getId(), "UTF8"));
                }
            }
        }

        result = b.toString();
        if (path != null) {
            result = path + result;
        }
    }

    public String getResult() {
        return result;
    }
}
