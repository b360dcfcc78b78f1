/*
 * Extends the Windows principal with four configurable group names. When the base role list
 * contains one of them, getRoles adds a matching fixed application role. hasRole checks against
 * that widened list.
 */
package de.dorlevex.realm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.Realm;

import waffle.apache.GenericWindowsPrincipal;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.PrincipalFormat;

public class WindowsPrincipal extends GenericWindowsPrincipal implements
		Serializable {

	private String userRole;
	private String powerUserRole;
	private String adminRole;
	private String managerRole;

	/**
	 * Leaves the four role fields null, so getRoles adds no application roles.
	 */
	public WindowsPrincipal() {

		super(null, null, null);

	}

	public WindowsPrincipal(final IWindowsIdentity ident, final Realm realm,
			final PrincipalFormat fqn, final PrincipalFormat pt,
			final String userRole, final String powerUserRole,
			final String adminRole, final String managerRole) {

		super(ident, fqn, pt);
		this.userRole = userRole;
		this.powerUserRole = powerUserRole;
		this.adminRole = adminRole;
		this.managerRole = managerRole;

	}

	public String[] getRoles() {

		// The roles are copied into an ArrayList because Arrays.asList returns a fixed-size list
		// that cannot take the added roles.
		final List<String> roles = new ArrayList<String>(
				Arrays.asList(super.getRoles()));

		// For example, if userRole is "Staff" and the base roles contain "Staff", the result is
		// the base roles plus iolapUser.
		if ((userRole != null) && roles.contains(userRole))
			roles.add("iolapUser");
		if ((powerUserRole != null) && roles.contains(powerUserRole))
			roles.add("iolapPowerUser");
		if ((adminRole != null) && roles.contains(adminRole))
			roles.add("iolapAdmin");
		if ((managerRole != null) && roles.contains(managerRole))
			roles.add("iolapManager");

		return roles.toArray(new String[] {});

	}

	public boolean hasRole(final String userrole) {

		// getRoles rebuilds the list on every call, so each check repeats the widening.
		for (final String r : getRoles()) {
			if (r.equals(userrole)) {
				return true;
			}
		}
		return false;
	}

}
