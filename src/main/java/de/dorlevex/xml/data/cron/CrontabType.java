/*
 * Holds a crontab: whether it is active, the server name, user, password, locale and the list of
 * CronTask jobs. It is marked for both Java and GWT RPC serialization, and setPassword is its only
 * setter.
 */
package de.dorlevex.xml.data.cron;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A crontab (.crontab): the user the jobs run as and the jobs.
 */
public class CrontabType implements Serializable, IsSerializable {
	private boolean active;
	private String serverName;
	private String user;
	private String password;
	private String locale;
	/**
	 * Can hold any CronTask, such as ExportType, SendType or TouchType; getContent returns this
	 * list itself.
	 */
	private List<CronTask> content = new ArrayList<CronTask>();

	public boolean isActive() {
		return active;
	}

	public String getServerName() {
		return serverName;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getLocale() {
		return locale;
	}

	public List<CronTask> getContent() {
		return content;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
