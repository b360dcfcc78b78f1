package de.dorlevex.xml.data.cron;

/**
 * A job of a crontab: when active, it runs whenever its cron pattern fires.
 */
public interface CronTask {
	public boolean isActive();

	public String getPattern();
}
