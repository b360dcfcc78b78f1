package de.dorlevex.web.server.transform.i18n;

import java.util.Locale;

/**
 * Texts of exported documents; they live in the one bundle of de.dorlevex.lang.I18N.
 */
public class I18N {

	public static String get(String key, Locale locale) {
		return de.dorlevex.lang.I18N.get(key, locale);
	}
}
