/*
 * Lists crontab files under the repository's .crontabs folder, optionally keeping only active
 * ones. perform walks the folder with FileLister and a filter that accepts names ending in
 * .crontab. In active-only mode, the filter also loads and unmarshals each file and tests it with
 * isActive. The resulting array is kept for getResult.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.server.util.FileLister;
import de.dorlevex.util.file.FileUtils;
import de.dorlevex.xml.data.cron.CronTask;
import de.dorlevex.xml.data.cron.CrontabType;
import de.dorlevex.xml.data.cron.ExportType;
import de.dorlevex.xml.data.cron.SendType;
import de.dorlevex.xml.data.cron.TouchType;
import de.dorlevex.xml.util.XMLHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class ListCrontabsImpl extends BasicWorkerImpl {
	private boolean				onlyActive;

	private String[]			_result;



	public ListCrontabsImpl(boolean onlyActive) {
		super("List crontabs");
		this.onlyActive = onlyActive;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		new ArrayList<String>();

		IRepository repository = Engine.getConfig().getRepository();
		// Without a .crontabs resource, perform returns early and getResult stays null rather than
		// returning an empty array.
		if (!repository.resourceExists(".crontabs"))
			return;

		FileLister instance = FileLister.getInstance();

		_result = instance.listFiles(".crontabs", new FileLister.Filter() {
			@Override
			public boolean accept(String path) {
				try {
					String name = FileUtils.getFileName(path);
					if (!name.endsWith(".crontab"))
						return false;
					if (!onlyActive) {
						return true;
					}

					// A file's content is read only in active-only mode; a resource that loads as
					// null counts as not active.
					byte[] result = getCore().loadResource(path);
					if (result == null)
						return false;
					CrontabType crontab = XMLHelper.unmarshal(result, CrontabType.class);
					return isActive(crontab);
				} catch (Throwable th) {
					return false;
				}
			}
		});
	}

	public String[] getResult() {
		return _result;
	}

	/**
	 * A crontab counts as active when its own flag is set and at least one send, export or touch
	 * task in it is active. Other task kinds are ignored, and a crontab with no active task is
	 * excluded. Example: an active crontab with one inactive send task and one active touch task
	 * is listed.
	 */
	private boolean isActive(CrontabType crontab) {
		if (!crontab.isActive())
			return false;

		for (Iterator<CronTask> i = crontab.getContent().iterator(); i.hasNext();) {
			Object object = i.next();
			if (object instanceof SendType) {
				SendType task = (SendType) object;
				if (task.isActive())
					return true;
			} else if (object instanceof ExportType) {
				ExportType task = (ExportType) object;
				if (task.isActive())
					return true;
			} else if (object instanceof TouchType) {
				TouchType task = (TouchType) object;
				if (task.isActive())
					return true;
			}
		}
		return false;
	}
}
