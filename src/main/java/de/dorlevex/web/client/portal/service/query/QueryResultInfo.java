/*
 * GWT-serializable grid of strings with a string-to-string attribute map, both null until set.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Map;

public class QueryResultInfo implements Serializable, IsSerializable {
    public String[][] data;
    public Map<String, String> attributes;
}
