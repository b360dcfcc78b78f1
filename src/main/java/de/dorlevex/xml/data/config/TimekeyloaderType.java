/*
 * Configures a time key loader for a dimension: a pattern with exclusions, a start and a stop that
 * each have a shift, locale settings, week rules and adjustments for the level and its parent. It
 * also holds an untyped content list. It is DimensionTypeContent; most fields are read through
 * getters, and three public ones are read directly.
 */
package de.dorlevex.xml.data.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code <timekeyloader>} element of a model configuration ({@code .config} file).
 */
public class TimekeyloaderType implements DimensionTypeContent {
	private static final long serialVersionUID = 1L;

	private String pattern;
	private String excludepattern;
	private String excludevalues;
	private String parent;
	private String start;
	/**
	 * Both shifts are longs that start at 0.
	 */
	private long startshift;
	private String stop;
	private long stopshift;
	private String local;
	private String language;
	/**
	 * Defaults to "insert", as in SqlkeyloaderType.
	 */
	private String mode = "insert";
	private String levelName;
	/**
	 * These public fields have no getters and are read directly.
	 */
	public boolean visible = true;
	/**
	 * A boxed Integer, so null means not set and stays distinct from every number; firstDayOfWeek
	 * works the same way.
	 */
	public Integer minDaysInFirstWeek;
	public Integer firstDayOfWeek;
	/**
	 * Four week-adjustment flags, two for the level itself and two for its parent, all false
	 * unless set.
	 */
	private boolean adjustYearsToWeeks;
	private boolean adjustParentYearsToWeeks;
	private boolean adjustMonthsToWeeks;
	private boolean adjustParentMonthsToWeeks;
	private List<Object> content = new ArrayList<Object>();

	public String getPattern() {
		return pattern;
	}

	public String getExcludepattern() {
		return excludepattern;
	}

	public String getExcludevalues() {
		return excludevalues;
	}

	public String getParent() {
		return parent;
	}

	public String getStart() {
		return start;
	}

	public long getStartshift() {
		return startshift;
	}

	public String getStop() {
		return stop;
	}

	public long getStopshift() {
		return stopshift;
	}

	public String getLocal() {
		return local;
	}

	public String getLanguage() {
		return language;
	}

	public String getMode() {
		return mode;
	}

	public String getLevelName() {
		return levelName;
	}

	public boolean isAdjustYearsToWeeks() {
		return adjustYearsToWeeks;
	}

	public boolean isAdjustParentYearsToWeeks() {
		return adjustParentYearsToWeeks;
	}

	public boolean isAdjustMonthsToWeeks() {
		return adjustMonthsToWeeks;
	}

	public boolean isAdjustParentMonthsToWeeks() {
		return adjustParentMonthsToWeeks;
	}

	/**
	 * Returns the stored List<Object> itself; its elements may be of any type.
	 */
	public List<Object> getContent() {
		return content;
	}
}
