package de.dorlevex.xml.data.cron;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A job that only runs a query (e.g. to fill the caches).
 */
public class TouchType implements Serializable, IsSerializable, CronTask {
	private boolean active;
	private String pattern;
	private String query;
	private String iteration;

	public boolean isActive() {
		return active;
	}

	public String getPattern() {
		return pattern;
	}

	public String getQuery() {
		return query;
	}

	public String getIteration() {
		return iteration;
	}
}
