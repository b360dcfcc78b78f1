/*
 * Describes a mail job: its cron pattern, a query or a query string, an optional iteration and
 * format, and then the sender, recipients, topic and body of the mail. It implements CronTask
 * through isActive and getPattern and declares only getters.
 */
package de.dorlevex.xml.data.cron;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A job that runs a query and mails the export.
 */
public class SendType implements Serializable, IsSerializable, CronTask {
	private boolean active;
	private boolean onassertion;
	private String pattern;
	private String query;
	/**
	 * Kept next to query as a separate field; both are plain strings.
	 */
	private String queryString;
	private String iteration;
	private String format;
	private String from;
	/**
	 * Recipients come as one string, not a list.
	 */
	private String recipients;
	private String topic;
	private String body;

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

	public String getQueryString() {
		return queryString;
	}

	public String getIteration() {
		return iteration;
	}

	public String getFormat() {
		return format;
	}

	public String getFrom() {
		return from;
	}

	public String getRecipients() {
		return recipients;
	}

	public String getTopic() {
		return topic;
	}

	public String getBody() {
		return body;
	}
}
