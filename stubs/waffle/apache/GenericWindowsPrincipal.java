// Stand-in for waffle-tomcat9 (com.github.waffle, class waffle.apache.GenericWindowsPrincipal), which Maven
// Central does not serve: a Tomcat 9 principal built from a waffle-jna Windows identity, with only the members
// de.dorlevex.realm.WindowsRealm/WindowsPrincipal and filter.NegotiateRequestWrapper call.
package waffle.apache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.realm.GenericPrincipal;

import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.PrincipalFormat;
import waffle.windows.auth.WindowsAccount;

public class GenericWindowsPrincipal extends GenericPrincipal {

	private static final long serialVersionUID = 1L;

	/** The user's Windows groups by fully qualified name. */
	private final Map<String, WindowsAccount> groups = new LinkedHashMap<>();

	/**
	 * @param identity
	 *            the logged-on Windows identity
	 * @param principalFormat
	 *            how the user himself appears among the roles
	 * @param roleFormat
	 *            how each of his groups appears among the roles
	 */
	public GenericWindowsPrincipal(final IWindowsIdentity identity, final PrincipalFormat principalFormat,
			final PrincipalFormat roleFormat) {
		super(identity.getFqn(), "", roles(identity, principalFormat, roleFormat));
		for (final IWindowsAccount group : identity.getGroups()) {
			groups.put(group.getFqn(), new WindowsAccount(group));
		}
	}

	private static List<String> roles(final IWindowsIdentity identity, final PrincipalFormat principalFormat,
			final PrincipalFormat roleFormat) {
		final List<String> roles = new ArrayList<>();
		addNames(roles, identity.getFqn(), identity.getSidString(), principalFormat);
		for (final IWindowsAccount group : identity.getGroups()) {
			addNames(roles, group.getFqn(), group.getSidString(), roleFormat);
		}
		return roles;
	}

	private static void addNames(final List<String> roles, final String fqn, final String sid,
			final PrincipalFormat format) {
		if (format == PrincipalFormat.FQN || format == PrincipalFormat.BOTH) {
			roles.add(fqn);
		}
		if (format == PrincipalFormat.SID || format == PrincipalFormat.BOTH) {
			roles.add(sid);
		}
	}

	/** @return the user's Windows groups, by fully qualified name */
	public Map<String, WindowsAccount> getGroups() {
		return groups;
	}

	/** @return the roles, comma separated */
	public String getRolesString() {
		return String.join(", ", getRoles());
	}
}
