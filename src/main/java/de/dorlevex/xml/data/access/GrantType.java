package de.dorlevex.xml.data.access;

import java.io.Serializable;

/**
 * The {@code <grant>} element of a folder's {@code .access} file.
 */
public class GrantType implements AccessRule {
	private static final long serialVersionUID = 1L;

	private String action;
	private String entry;
	private String user;
	private String role;

	public String getAction() {
		return action;
	}

	public String getEntry() {
		return entry;
	}

	public String getUser() {
		return user;
	}

	public String getRole() {
		return role;
	}
}
