/*
 * Creates time-dimension keys by stepping a Calendar from a start moment to a stop moment and
 * turning each point into a key id with a date pattern. Each new key is placed under the parent
 * found through a parent pattern, or under the root key. The constructor stores the range,
 * patterns, mode and week settings, and addAttribute records per-attribute patterns. Both feed
 * load, which inserts new keys or refreshes existing ones depending on the mode. The fields
 * compared at the end of each step, and the unit of each step, come from the letters in the id
 * pattern.
 */
package de.dorlevex.server.keyloader.time;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.DateHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class TimeKeyLoader extends KeyLoader {
    /**
     * Pseudo field codes for quarter and half-year; getFromCalendar and incCalendar handle them
     * through the month field instead of passing them to Calendar.
     */
    private static final int QUARTER = 55;
    private static final int HALFYEAR = 56;

    /**
     * Per-attribute settings stored by addAttribute and read by addAttributes for every loaded or
     * refreshed key.
     */
    private static class AttributeProperties {
        private String pattern;
        private String targetAttribute;
        private String relinkAttribute;
        private boolean ignoreMissingTargets;
        private boolean adjustYearsToWeeks;
        private boolean adjustMonthsToWeeks;
    }

    private String _idPattern;
    private String _parentIdPattern;
    private String _startPattern;
    /**
     * Offset in seconds from the current time; load multiplies it by 1000 to get milliseconds.
     */
    private long _startShift;
    private Locale _locale;
    private String _localFormat;
    private String _stopPattern;
    private long _stopShift;
    private String _excludePattern;
    /**
     * Texts produced by the exclude pattern; calendar points whose text is in this set get no new
     * key.
     */
    private Set<String> _excludeValues = new HashSet<String>();
    private int _mode;
    private String _levelName;
    /**
     * Keyed by attribute name, so adding a name twice keeps only the later settings.
     */
    private Map<String, AttributeProperties> attributes = new HashMap<String, AttributeProperties>();
    private boolean isVisible;
    private boolean adjustYearsToWeek;
    private boolean adjustParentYearsToWeek;
    private boolean adjustMonthsToWeek;
    private boolean adjustParentMonthsToWeek;
    /**
     * When null, the calendars used by load keep their locale defaults for week numbering.
     */
    private Integer minDaysInFirstWeek;
    private Integer firstDayOfWeek;

    protected TimeKeyLoader(final Model model, final PersistentDimension dimension,
            final String localFormat, final String startPattern, final String stopPattern, final long startShift,
            final long stopShift, final String idExpression, final String parentIdExpression,
            final String excludePattern, final String[] excludeValues, final Locale locale,
            final boolean hasSubLoader, final int mode, final String levelName, final boolean isVisible,
            final boolean adjustYearsToWeek, final boolean adjustParentYearsToWeek,
            final boolean adjustMonthsToWeek, final boolean adjustParentMonthsToWeek,
            final Integer minDaysInFirstWeek, final Integer firstDayOfWeek) {
        super(model, dimension);
        _localFormat = localFormat;
        _locale = locale;
        _startPattern = startPattern;
        _stopPattern = stopPattern;
        _startShift = startShift;
        _stopShift = stopShift;
        _idPattern = idExpression;
        _parentIdPattern = parentIdExpression;
        _excludePattern = excludePattern;
        _mode = mode;
        _levelName = levelName;
        this.isVisible = isVisible;

        this.adjustYearsToWeek = adjustYearsToWeek;
        this.adjustParentYearsToWeek = adjustParentYearsToWeek;
        this.adjustMonthsToWeek = adjustMonthsToWeek;
        this.adjustParentMonthsToWeek = adjustParentMonthsToWeek;
        this.minDaysInFirstWeek = minDaysInFirstWeek;
        this.firstDayOfWeek = firstDayOfWeek;

        // A null array leaves the exclude set empty; repeated values collapse into one entry.
        if (excludeValues != null) {
            for (int i = 0; i < excludeValues.length; i++) {
                _excludeValues.add(excludeValues[i]);
            }
        }
    }

    public String getLocalFormat() {
        return _localFormat;
    }

    public String getStartPattern() {
        return _startPattern;
    }

    public String getStopPattern() {
        return _stopPattern;
    }

    public long getStartShift() {
        return _startShift;
    }

    public long getStopShift() {
        return _stopShift;
    }

    public String getIdPattern() {
        return _idPattern;
    }

    public String getParentIdPattern() {
        return _parentIdPattern;
    }

    /**
     * Only attributes added before load are applied; the dimension must already define an
     * attribute of this name, because addAttributes reads its type and target dimension from it.
     */
    protected void addAttribute(final String name, final String pattern, final String targetAttribute,
            final String relinkAttribute, final boolean ignoreMissingTargets, final boolean adjustYearsToWeeks,
            final boolean adjustMonthsToWeeks) {
        AttributeProperties prop = new AttributeProperties();
        prop.pattern = pattern;
        prop.targetAttribute = targetAttribute;
        prop.relinkAttribute = relinkAttribute;
        prop.ignoreMissingTargets = ignoreMissingTargets;
        prop.adjustYearsToWeeks = adjustYearsToWeeks;
        prop.adjustMonthsToWeeks = adjustMonthsToWeeks;
        this.attributes.put(name, prop);
    }

    @Override
    public boolean check() {
        return true;
    }

    @Override
    public void load(final IOlapProcess process) throws IOlapException {
        try {
            Log.push(Log.debug("Loading keys from " + this));
            final long start = System.currentTimeMillis();
            int loading = 0;
            // Ids created during this run. A weekly pattern steps one day at a time and yields the
            // same id on consecutive days, which in insert mode must not count as a pre-existing
            // key.
            final Set<String> createdIds = new HashSet<String>();

            // The last entry is the step unit; an empty result means the pattern contains none of
            // the recognised letters.
            final int[] steps = getSteps(_idPattern);
            if (steps.length == 0) {
                throw new IOlapError("Invalid time-pattern " + _idPattern);
            }

            // Used to read back the text produced by the start and stop patterns; an explicit
            // local format replaces both the date-time and date-only locale formats.
            DateFormat localShortFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                    _locale);
            DateFormat localShortFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM, _locale);
            if (_localFormat != null) {
                localShortFormat = new SimpleDateFormat(_localFormat, _locale);
                localShortFormatDate = new SimpleDateFormat(_localFormat, _locale);
            }
            // The start is now plus the shift. With a start pattern, that moment is formatted by
            // the pattern and the text is parsed back with the local format, trying date-time
            // first and date-only second. The pattern must therefore produce text in that format,
            // and fields it drops or fixes are reset accordingly.
            Date startDate = new Date(System.currentTimeMillis() + _startShift * 1000L);
            try {
                if (_startPattern != null) {
                    final DateFormat format = new SimpleDateFormat(_startPattern);
                    final String startPatternTxt = format.format(startDate);
                    try {
                        startDate = localShortFormat.parse(startPatternTxt);
                    } catch (final Exception ex) {
                        startDate = localShortFormatDate.parse(startPatternTxt);
                    }
                }
            } catch (final ParseException ex) {
                throw new IOlapException("Unable to parse timekeyloader-startdate '" + _startPattern + "' ("
                        + ex.getMessage() + "), make sure the pattern and locale format are correct", ex);
            }
            Date stopDate = new Date(System.currentTimeMillis() + _stopShift * 1000L);
            try {
                if (_stopPattern != null) {
                    final DateFormat stopFormat = new SimpleDateFormat(_stopPattern);
                    final String stopPatternTxt = stopFormat.format(stopDate);
                    try {
                        stopDate = localShortFormat.parse(stopPatternTxt);
                    } catch (final Exception ex) {
                        stopDate = localShortFormatDate.parse(stopPatternTxt);
                    }
                }
            } catch (final ParseException ex) {
                throw IOlapException
                        .convert(
                                ex,
                                "Unable to parse timekeyloader-stopdate '"
                                        + _stopPattern + "' (" + ex.getMessage()
                                        + "), make sure the pattern and locale format are correct");
            }
            // Both calendars get the same week rules so that week-based fields compare
            // consistently.
            final Calendar currentCal = Calendar.getInstance();
            final Calendar endCal = Calendar.getInstance();
            if (this.minDaysInFirstWeek != null) {
                currentCal.setMinimalDaysInFirstWeek(this.minDaysInFirstWeek);
                endCal.setMinimalDaysInFirstWeek(this.minDaysInFirstWeek);
            }
            if (this.firstDayOfWeek != null) {
                currentCal.setFirstDayOfWeek(this.firstDayOfWeek);
                endCal.setFirstDayOfWeek(this.firstDayOfWeek);
            }
            currentCal.setTime(startDate);
            endCal.setTime(stopDate);
            // Equal start and stop are allowed and yield a single point.
            if (currentCal.getTime().getTime() > endCal.getTime().getTime()) {
                throw new IOlapException("Invalid time-range (stopdate is before startdate)");
            }
            // The end is moved one step past the stop point, so the loop below still processes the
            // stop point and ends when the current point reaches this position.
            incCalendar(endCal, steps[steps.length - 1]);

            // Year and month adjustment only applies to weekly patterns; the parent flags also
            // apply when only the parent pattern is weekly.
            final boolean isWeeklyKey = _idPattern != null && _idPattern.contains("w");
            final boolean hasWeeklyParentKey = _parentIdPattern != null && _parentIdPattern.contains("w");

            final boolean adjustYears = this.adjustYearsToWeek && isWeeklyKey;
            final boolean adjustParentYears = this.adjustParentYearsToWeek
                    && (isWeeklyKey || hasWeeklyParentKey);
            final boolean adjustMonths = this.adjustMonthsToWeek && isWeeklyKey;
            final boolean adjustParentMonths = this.adjustParentMonthsToWeek
                    && (isWeeklyKey || hasWeeklyParentKey);
            while (true) {
                process.checkInterrupt();
                Log.trace("Creating entry for " + currentCal.getTime());
                String id = DateHelper.formatDate(_idPattern, currentCal, _locale, adjustYears,
                        adjustMonths);

                Key key = getDimension().findKey(process, id);
                if (key != null) {
                    // Mode 0 rejects keys that existed before this load. Other modes refresh attributes of existing
                    // keys, and mode 1 never creates new ones.
                    if (_mode == MODE_INSERT && !createdIds.contains(id)) {
                        throw new IOlapError("Key '" + id + "' already exists");
                    } else if (_mode != MODE_INSERT) {
                        Log.push(Log.trace("Updating " + key));
                        addAttributes(currentCal, key, process);
                        Log.pop();
                    }
                } else {
                    // Extend mode never creates keys; the other non-insert modes create missing
                    // keys and refresh existing ones.
                    if (_mode != MODE_EXTEND) {
                        final String exClude = DateHelper.formatDate(_excludePattern, currentCal, _locale,
                                false, false);
                        // excluded entries are skipped, but the loop still advances and checks the end
                        if (exClude == null || !_excludeValues.contains(exClude)) {
                            // Defaults to the root key. When a parent id is not found, the point
                            // is skipped without a key and without an error.
                            String parentId = getDimension().getRootKey().getId();

                            if (_parentIdPattern != null) {
                                parentId = DateHelper.formatDate(_parentIdPattern, currentCal, _locale,
                                        adjustParentYears, adjustParentMonths);
                            }

                            final Key parent = getDimension().findKey(process, parentId);
                            if (parent != null) {
                                key = getDimension()
                                        .addKey(parent, id, _levelName, this.isVisible, null);
                                createdIds.add(id);
                                Log.push(Log.trace("Loading " + key));
                                loading++;
                                addAttributes(currentCal, key, process);
                                Log.pop();
                            }
                        }
                    }
                }

                // Advances by the finest step and stops only when every step field matches the end
                // calendar. For a yyyyMM id the steps are YEAR and MONTH; with start January and
                // stop March the end becomes April, and keys are produced for January, February
                // and March.
                incCalendar(currentCal, steps[steps.length - 1]);
                boolean reached = true;
                for (int i = 0; i < steps.length; i++) {
                    reached = reached
                            & (getFromCalendar(currentCal, steps[i]) == getFromCalendar(endCal, steps[i]));
                }
                if (reached) {
                    final double duration = (System.currentTimeMillis() - start) / 1000.0;
                    Log.debug("Keys loaded from " + this + " ( " + getDimension().getName()
                            + ": " + loading + " loaded / " + duration + "s )");
                    return;
                }
            }
        } finally {
            Log.pop();
        }
    }

    /**
     * Maps each pattern letter to the calendar fields it depends on, from coarse to fine, so the
     * last entry is the finest. Escapes are removed first. The list may hold duplicates: w plus d
     * both add DAY_OF_YEAR. The example yyyy-MM-dd gives YEAR, MONTH, DAY_OF_YEAR and a daily
     * step.
     */
    private int[] getSteps(final String pattern) {
        final String newPattern = DateHelper.removeEscapes(pattern);
        final List<Integer> list = new ArrayList<Integer>();
        if (newPattern.contains("y")) {
            list.add(Calendar.YEAR);
        }
        if (newPattern.contains("q")) {
            list.add(QUARTER);
        }
        if (newPattern.contains("a")) {
            list.add(HALFYEAR);
        }
        if (newPattern.contains("M")) {
            list.add(Calendar.MONTH);
        }
        // Week ids advance by day, because DAY_OF_YEAR follows the week field and becomes the step
        // unless a finer field comes later.
        if (newPattern.contains("w")) {
            list.add(Calendar.WEEK_OF_YEAR);
            list.add(Calendar.DAY_OF_YEAR);
        }
        if (newPattern.contains("d") || newPattern.contains("D")) {
            list.add(Calendar.DAY_OF_YEAR);
        }
        if (newPattern.contains("E")) {
            list.add(Calendar.DAY_OF_YEAR);
        }
        // Hours also compare year and day of year, so an hour only matches the end on the same
        // day.
        if (newPattern.contains("h") || newPattern.contains("H")) {
            list.add(Calendar.YEAR);
            list.add(Calendar.DAY_OF_YEAR);
            list.add(Calendar.HOUR_OF_DAY);
        }
        if (newPattern.contains("m")) {
            list.add(Calendar.MINUTE);
        }
        if (newPattern.contains("s")) {
            list.add(Calendar.SECOND);
        }
        final int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    @Override
    public String toString() {
        return "Time-KeyLoader (" + _idPattern + ")";
    }

    /**
     * Calendar months are zero-based, so April (3) falls in quarter 1 and July (6) in half-year 1.
     */
    private int getFromCalendar(final Calendar calendar, final int type) {
        if (type == QUARTER) {
            return calendar.get(Calendar.MONTH) / 3;
        } else if (type == HALFYEAR) {
            return calendar.get(Calendar.MONTH) / 6;
        } else {
            return calendar.get(type);
        }
    }

    /**
     * The pseudo fields add three or six months, and the week field advances a single day; other
     * fields add one unit.
     */
    private void incCalendar(final Calendar calendar, final int type) {
        if (type == QUARTER) {
            calendar.add(Calendar.MONTH, 3);
        } else if (type == HALFYEAR) {
            calendar.add(Calendar.MONTH, 6);
        } else if (type == Calendar.WEEK_OF_YEAR) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            calendar.add(type, 1);
        }
    }

    @Override
    public boolean isRecursive() {
        return false;
    }

    /**
     * Formats the point with each attribute's pattern. Attributes with a target dimension are
     * linked to the key found there, by the target attribute when configured and otherwise by id.
     * A missing target is skipped when allowed and otherwise aborts the load. Other attributes
     * store the text converted to the attribute's type.
     */
    private void addAttributes(final Calendar calendar, final Key key, final IOlapProcess process)
        throws IOlapException {
        for (final String att : attributes.keySet()) {
            final AttributeProperties prop = attributes.get(att);
            final ExpressionType attType = getDimension().getAttribute(att).getType();
            final String pattern = prop.pattern;
            // As with the key ids, the year and month adjustments take effect only for patterns
            // containing a week field.
            final boolean adjustYears = prop.adjustYearsToWeeks && pattern.contains("w");
            final boolean adjustMonths = prop.adjustMonthsToWeeks && pattern.contains("w");
            final String value = DateHelper.formatDate(pattern, calendar, _locale, adjustYears, adjustMonths);
            Dimension target = getDimension().getAttribute(att).getTargetDimension();
            if (target != null) {
                Key targetKey = null;
                if (prop.targetAttribute != null) {
                    targetKey = target.findByAttribute(prop.targetAttribute, value);
                } else {
                    targetKey = target.findKey(process, value);
                }
                if (targetKey == null) {
                    if (prop.ignoreMissingTargets) {
                        continue;
                    }
                    throw new IOlapException("Unknown key " + target.getName() + ":'" + value + "'");
                }
                key.addLink(att, targetKey, prop.relinkAttribute, process);
                Log.trace("Attribute " + att + "=" + targetKey);
            } else {
                key.addAttribute(att, convertAttributeValue(value, attType));
                Log.trace("Attribute " + att + "=" + value);
            }
        }
    }
}
