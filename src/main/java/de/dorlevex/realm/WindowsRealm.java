package de.dorlevex.realm;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.catalina.realm.RealmBase;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import waffle.apache.GenericWindowsPrincipal;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.PrincipalFormat;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

public class WindowsRealm extends RealmBase {

	/** Logger. */
	private Log log = LogFactory.getLog(WindowsRealm.class);

	public String userRole;
	public String powerUserRole;
	public String adminRole;
	public String managerRole;

	/**
	 * Cache der authentifizierten Principals, nach Benutzernamen
	 */
	private Map<String, Principal> cache = Collections
			.synchronizedMap(new HashMap<String, Principal>());

	private long cachetime = 0;

	protected String getName() {
		return "dorleVex Windows Realm";
	}

	@Override
	protected Principal getPrincipal(String username) {
		return null;
	}

	@Override
	protected String getPassword(String username) {
		return null;
	}

	@Override
	public Principal authenticate(String username, String credentials) {

		// Altes in cache loeschen
		clearCache();

		// Wenn der Benutzer schon im Cache ist, wird dieser genutzt
		TimestampPrincipal principal = (TimestampPrincipal) cache
				.get(username);

		// Wenn wir keinen Principal anliegen haben oder dieser verfallen
		// ist, wird lokal gesucht
		if ((principal == null) || principal.isOutaged()) {

			try {

				// "AUTO:" credentials carry the roles directly, comma separated
				if (credentials.startsWith("AUTO:")) {

					final int colonIndex = credentials.indexOf(':');

					final String rolesString = credentials
							.substring(colonIndex + 1);

					final StringTokenizer tokenizer = new StringTokenizer(
							rolesString, ",", false);

					final List<String> roleList = new ArrayList<String>();
					while (tokenizer.hasMoreTokens()) {
						roleList.add(tokenizer.nextToken());
					}

					// Wir legen einen neuen Principal an und den geben zurueck
					principal = new TimestampPrincipal(this, username,
							credentials, roleList, this.cachetime);

				} else {

					final IWindowsAuthProvider auth = new WindowsAuthProviderImpl();

					final IWindowsIdentity ident;

					ident = auth.logonUser(username, credentials);

					final GenericWindowsPrincipal gprincipal = new WindowsPrincipal(
							ident, this, PrincipalFormat.FQN,
							PrincipalFormat.FQN, this.userRole,
							this.powerUserRole, this.adminRole, this.managerRole);

					log.debug("User " + username
							+ " successfully authenticated (roles = "
							+ gprincipal.getRolesString() + ")");
					final List<String> roles = Arrays.asList(gprincipal
							.getRoles());

					// Wir legen einen neuen Principal an und den geben zurueck
					principal = new TimestampPrincipal(this, username,
							credentials, roles, this.cachetime);

				}

			} catch (final Exception e) {
				return null;
			}

		} else {
			// Wir liegen schon im Cache, aber das Passwort stimmt nicht
			if ((credentials == null)
					|| !credentials.equals(principal.getPassword())) {
				return null;
			}
			return principal;
		}

		if (cachetime > 0) {
			cache.put(username, principal);
		}

		return principal;

	}

	public void setUserRole(String role) {

		this.userRole = role;

	}

	public void setPowerUserRole(String role) {

		this.powerUserRole = role;

	}

	public void setAdminRole(String role) {

		this.adminRole = role;

	}

	public void setManagerRole(String role) {

		this.managerRole = role;

	}

	public void setCachetime(long cachetime) {
		this.cachetime = cachetime;
	}

	/**
	 * Cache Eintraege verschwinden lassen, wenn der Timeout ueberschritten ist
	 */
	private void clearCache() {

		final List<Principal> principals = new ArrayList<Principal>(
				cache.values());
		final Iterator<Principal> i = principals.iterator();

		while (i.hasNext()) {

			final TimestampPrincipal principal = (TimestampPrincipal) i.next();

			if (principal.isOutaged()) {
				cache.remove(principal.getName());
			}

		}

	}

}
