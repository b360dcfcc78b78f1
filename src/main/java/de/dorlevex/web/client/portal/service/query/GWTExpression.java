/*
 * GWT-serializable pair of a name string and an expression string, held in public fields.
 */
package de.dorlevex.web.client.portal.service.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class GWTExpression implements Serializable, IsSerializable {
	public String name;
	public String expression;
}
