/*
 * Formats a value for display using a locale and an optional pattern. A pattern containing ':' but
 * no 'y' is treated as a time span in milliseconds. Any other pattern with ':' is a date, and any
 * other pattern is a cached DecimalFormat. Values that are not Numbers are returned via toString.
 */
package de.dorlevex.server.util;

import de.dorlevex.util.StringHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FormatHelper {
	
	/**
	 * Cache keyed by pattern plus locale; guarded by synchronizing on the map itself, since both
	 * HashMap and DecimalFormat are unsafe to share across threads.
	 */
	private static Map<String, DecimalFormat> _decimalFormats = new HashMap<String, DecimalFormat>();

	public static String format(Locale locale, String formatText, Object value) {
		if (value instanceof Number) {
			Number numberValue = (Number)value;
			// Number...
			long longValue = (long)numberValue.doubleValue();
			if (formatText == null) {
				return NumberFormat.getInstance(locale).format(value);
			}
			if (formatText.contains(":")) {
				// Timspan-Format
				if (!formatText.contains("y")) {
					String result = formatText;
					DecimalFormat decimalFormat = new DecimalFormat("00");
                    long seconds=0, minutes=0, hours=0, days=0;
                    // With a three-letter hour token, hours are not wrapped into days. For
                    // example, 90061000 ms with "HHH:mm" gives hours 25 and prints "25:01". With
                    // "dd:hh:mm:ss" it gives days 1, hours 1, and prints "01:01:01:01".
                    if (formatText.contains("HHH") || formatText.contains("hhh"))
                    {
                      seconds = (longValue / 1000) % 60;
                      minutes = (longValue / 60000) % 60;
                      hours = longValue / 3600000;
                    }
                    else {
                      seconds = (longValue / 1000) % 60;
					  minutes = (longValue / 60000) % 60;
					  hours = (longValue / 3600000) % 24;
					  days = longValue / 86400000;
                    }
					result = StringHelper.replace(result, "dd", decimalFormat.format(days));
					result = StringHelper.replace(result, "mm", decimalFormat.format(minutes));
                    // The three-letter hour tokens must be replaced before the two-letter ones;
                    // otherwise "hh" would consume part of "hhh" and leave a stray letter.
                    result = StringHelper.replace(result, "hhh", Long.toString(hours));
                    result = StringHelper.replace(result, "HHH", Long.toString(hours));
                    result = StringHelper.replace(result, "hh", decimalFormat.format(hours));
					result = StringHelper.replace(result, "HH", decimalFormat.format(hours));
					result = StringHelper.replace(result, "ss", decimalFormat.format(seconds));
					return result;
				} 
				// Patterns with 'y' treat the number as epoch milliseconds; the fractional part
				// was already dropped by the long cast.
				DateFormat format = new SimpleDateFormat(formatText, locale);
				return format.format(new Date(longValue));
			}
			synchronized (_decimalFormats) {
				// A pattern reused under a different locale gets its own entry, because the
				// symbols differ per locale.
				String key = formatText + "/" + locale.toString();
				DecimalFormat format = _decimalFormats.get(key);
				if (format == null) {
					DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
					format = new DecimalFormat(formatText, symbols);
					_decimalFormats.put(key, format);
				}
				return format.format(numberValue.doubleValue());
			}
		}
		return value.toString();
	}
	
}
