/*
 * Wraps a servlet request so that the user principal, remote user name, auth type and role checks
 * come from a given WindowsPrincipal instead of the wrapped request.
 */
package de.dorlevex.filter;

import de.dorlevex.realm.WindowsPrincipal;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class NegotiateRequestWrapper extends HttpServletRequestWrapper {

	private WindowsPrincipal p;

	public NegotiateRequestWrapper(HttpServletRequest request,
			WindowsPrincipal ident) {

		super(request);
		p = ident;

	}

	public Principal getUserPrincipal() {

		return p;
	}

	public String getAuthType() {
		return "NEGOTIATE";
	}

	public String getRemoteUser() {
		return p.getName();
	}

	public boolean isUserInRole(String role) {

		// A role check is an exact key lookup in the principal's group map; hasRole is not used
		// here.
		return p.getGroups().containsKey(role);
	}

}
