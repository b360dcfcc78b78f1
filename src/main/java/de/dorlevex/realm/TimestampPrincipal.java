package de.dorlevex.realm;

import java.util.List;

import org.apache.catalina.Realm;
import org.apache.catalina.realm.GenericPrincipal;

class TimestampPrincipal extends GenericPrincipal {

	private long cachetime;

	/**
	 * Der Zeitstempel, an dem der Nutzer zum ersten Mal authentifiziert wurde.
	 **/
	private long timestamp;

	/**
	 * Legt einen Principal an, der nach cachetime Millisekunden verfaellt.
	 */
	public TimestampPrincipal(final Realm realm, final String name,
			String password, List<String> roles, long cachetime) {

		super(name, password, roles);

		timestamp = System.currentTimeMillis();

		this.cachetime = cachetime;

	}

	public boolean isOutaged() {

		if (timestamp < (System.currentTimeMillis() - cachetime)) {
			return true;
		} else {
			return false;
		}

	}

}
