package de.dorlevex.lang;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts for users, from the bundle de/dorlevex/lang/messages*.properties. A missing key gives
 * "!key!".
 */
public class I18N {

	private static final String BUNDLE = "de.dorlevex.lang.messages";

	/**
	 * The text in the default locale; the arguments fill {0}, {1}, ...
	 */
	public static String get(String key, String... args) {
		String text = get(key, Locale.getDefault());
		if (args == null || args.length == 0 || text.startsWith("!")) {
			return text;
		}
		return new MessageFormat(text, Locale.getDefault()).format(args);
	}

	/**
	 * The text in the given locale (null: the default locale), placeholders left as they are.
	 */
	public static String get(String key, Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		try {
			return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}
}
