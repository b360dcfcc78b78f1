/*
 * Describes an export job: its cron pattern, the query with an optional iteration, the output
 * format and the target path. It implements CronTask through isActive and getPattern and declares
 * only getters.
 */
package de.dorlevex.xml.data.cron;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A job that runs a query and exports the result to a file.
 */
public class ExportType implements Serializable, IsSerializable, CronTask {
	/**
	 * Both booleans start at false, so a job stays inactive unless set otherwise.
	 */
	private boolean active;
	private boolean onassertion;
	private String pattern;
	private String query;
	private String iteration;
	private String format;
	private String path;

	public boolean isActive() {
		return active;
	}

	public boolean isOnassertion() {
		return onassertion;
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

	public String getFormat() {
		return format;
	}

	public String getPath() {
		return path;
	}
}
