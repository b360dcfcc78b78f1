/*
 * Builds a TimeKeyLoader from one time-key-loader config element, registers it on the dimension,
 * then calls itself for each nested time-key-loader element. The start and stop patterns, shifts,
 * locale format, locale and week settings passed in are inherited defaults; the config overrides
 * whichever it sets, and the resulting values are handed down to the children. Each child gets
 * this loader's id pattern as its parent pattern. Attribute elements are added both to the
 * dimension and to the loader. Log push and pop bracket each call, and any failure surfaces as
 * IOlapError.
 */
package de.dorlevex.server.keyloader.time;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.StringHelper;
import de.dorlevex.xml.data.config.TimeattributeType;
import de.dorlevex.xml.data.config.TimekeyloaderType;
import de.dorlevex.xml.util.XMLHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeKeyLoaderFactory extends BasicFactory {

	public static TimeKeyLoader createTimeKeyLoader(Model model, TimekeyloaderType config,
			PersistentDimension dimension, String parentPattern,
			String startPattern, long startShift, String stopPattern, long stopShift, String localeFormat, IOlapProcess process, Locale locale
			, Integer minDaysInFirstWeek
			, Integer firstDayOfWeek
			, int level) throws IOlapException {
		try {
			Log.push(Log.debug("Creating Time-KeyLoader for '" + config.getPattern() + "'"));
			String idPattern = null;
			// A parent pattern is passed in only by an enclosing loader, and such a loader may not
			// declare its own parent expression (see the check below).
			boolean encapsulated = dimension != null && parentPattern != null;
			// A sub-loader is assumed when there is no dimension, or when the config nests further
			// time-key-loader elements.
			boolean hasSubLoader = dimension == null;
			if (XMLHelper.filterContent(config.getContent(), TimekeyloaderType.class).size() > 0) {
				hasSubLoader = true;
			}
			String excludePattern = null;
			String[] excludeValues = null;
			idPattern = config.getPattern();
			excludePattern = config.getExcludepattern();
			// Without its own exclude pattern, exclude values are matched against the id pattern.
			if (excludePattern == null) {
				excludePattern = idPattern;
			}
			excludeValues = StringHelper.splitString(config.getExcludevalues());
			if (config.getParent() != null) {
				if (encapsulated) {
					throw new IOlapException("Parent-id-expression used in encapsulated time-key-loader");
				} else {
					parentPattern = config.getParent();
				}
			}
			if (config.getStart() != null) {
				startPattern = config.getStart();
			}
			// A shift of 0 in the config counts as unset, so an inherited nonzero shift cannot be
			// reset to 0 here; the same holds for the stop shift.
			if (config.getStartshift() != 0) {
				startShift = config.getStartshift();
			}
			if (config.getStop() != null) {
				stopPattern = config.getStop();
			}
			if (config.getStopshift() != 0) {
				stopShift = config.getStopshift();
			}
			if (config.getLocal() != null) {
				localeFormat = config.getLocal();
			}
			// The JVM default applies only when no locale is inherited, and a configured language
			// replaces either one.
			if (locale == null) {
				locale = Locale.getDefault();
			}
			if (config.getLanguage() != null) {
				locale = new Locale(config.getLanguage());
			}
			if (config.minDaysInFirstWeek != null) {
				minDaysInFirstWeek = config.minDaysInFirstWeek;
			}
			if (config.firstDayOfWeek != null) {
				firstDayOfWeek = config.firstDayOfWeek;
			}
			TimeKeyLoader timeKeyLoader = new TimeKeyLoader(model, dimension, localeFormat, startPattern, stopPattern, startShift, stopShift,
					idPattern, parentPattern, excludePattern, excludeValues, locale, hasSubLoader, KeyLoader.getMode(config.getMode()),
							config.getLevelName()
							, config.visible
							, config.isAdjustYearsToWeeks()
							, config.isAdjustParentYearsToWeeks()
							, config.isAdjustMonthsToWeeks()
							, config.isAdjustParentMonthsToWeeks()
							, minDaysInFirstWeek
							, firstDayOfWeek);
			for (TimeattributeType tc : XMLHelper.filterContent(config.getContent(), TimeattributeType.class)) {
				try {
					String attributeName = tc.getName();
					int unique = getUniqueType(tc.getUnique());
					ExpressionType expressionType = getAttributeType(model, tc.getType());
					// This is null unless the attribute type names a dimension, and the relink
					// step below needs that dimension.
					Dimension attributeDimension = model.getDimension(tc.getType());
					dimension.addAttribute(attributeName, expressionType, attributeDimension == null ? null : attributeDimension.getName()
							, true, unique, tc.isVisible(), tc.getDescription());
					if (tc.getRelinkAttribute() != null) {
						attributeDimension.addAttribute(tc.getRelinkAttribute(), dimension.getExpressionType(), dimension.getName(), false
								, Dimension.UNIQUE_FALSE, tc.isVisible(), tc.getDescription());
					}
					// Any 'q' is removed before the check because SimpleDateFormat has no such
					// letter and would reject the pattern.
					String timeAttributePattern = tc.getPattern();
					// validates the pattern, the format itself is not used
					new SimpleDateFormat(StringHelper.replace(timeAttributePattern, "q", ""), locale);
					timeKeyLoader.addAttribute(attributeName, timeAttributePattern, tc.getDimensionAttribute()
							, tc.getRelinkAttribute()
							, tc.isIgnoreMissingTargets()
							, tc.isAdjustYearsToWeeks()
							, tc.isAdjustMonthsToWeeks());
				} catch (Exception e) {
					// Each per-attribute failure is wrapped here, and the outer catch wraps it
					// once more.
					throw new IOlapError(e.getMessage(), e);
				}
			}
			dimension.addKeyLoader(timeKeyLoader);
			// A level of -1 means levels are not tracked and stays -1 for children; otherwise, for
			// example, level 0 gives children level 1, and level names are stored at index 1.
			int newLevel = level;
			if (level != -1) {
				newLevel = level + 1;
			}
			for (TimekeyloaderType type : XMLHelper.filterContent(config.getContent(), TimekeyloaderType.class)) {
				if(newLevel != -1 && type.getLevelName() != null) {
					dimension.setLevelName(level + 1, type.getLevelName());
				}
				// Passing idPattern as the parent pattern makes every child encapsulated.
				createTimeKeyLoader(model, type, dimension, idPattern, startPattern, startShift, stopPattern, stopShift, localeFormat, process, locale
						, minDaysInFirstWeek
						, firstDayOfWeek
						, newLevel);
			}
			return timeKeyLoader;
		} catch (Exception e) {
			throw new IOlapError(e.getMessage(), e);
		} finally {
			// Runs on success and on failure, so the log stack stays balanced with the push above.
			Log.pop();
		}
	}
}
