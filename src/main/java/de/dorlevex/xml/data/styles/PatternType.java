package de.dorlevex.xml.data.styles;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A style pattern: users and role it applies to, its stylesheet and logo.
 */
public class PatternType implements Serializable, IsSerializable {
	public String user;
	public String role;
	public String stylesheet;
	public String logo;
}
