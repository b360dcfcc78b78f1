/*
 * Timer job that, on each run, scans the repository's crontab resources and executes their cron
 * entries. Each entry is checked by CronChecker against the window from the previous run to now.
 * run locates the repository service lazily and calls doCrontabs, which fixes the current time,
 * loads and unmarshals each crontab, calls doCrontab, and then moves lastTime forward. doCrontab
 * skips inactive crontabs and those bound to another server, and opens a session as the crontab's
 * user only once a job fires. It gives every fired job its own query process and dispatches
 * SendType, ExportType and TouchType entries to the matching task class.
 */
package de.dorlevex.web.server.cron;

import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.util.StringHelper;
import de.dorlevex.util.cron.CronChecker;
import de.dorlevex.web.server.service.QueryServiceLocator;
import de.dorlevex.web.server.service.RepositoryServiceLocator;
import de.dorlevex.web.server.service.ServiceLocator;
import de.dorlevex.web.server.util.ServerNameHelper;
import de.dorlevex.ws.clients.LicenseServiceImpl;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.cron.CrontabType;
import de.dorlevex.xml.data.cron.ExportType;
import de.dorlevex.xml.data.cron.SendType;
import de.dorlevex.xml.data.cron.TouchType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.IOException;
import java.util.Locale;
import java.util.TimerTask;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The cron is responsible to perform the cronjobs
 */
public class CronTimerTask extends TimerTask {

    /**
     * lastTime and currentTime bound the window passed to CronChecker. Both start at construction
     * time, so the first run's window begins when this task was created.
     */
    private long lastTime = System.currentTimeMillis();

    private long currentTime = System.currentTimeMillis();

    private ServletContext _servletContext;

    /**
     * Volatile so that a terminate call from another thread is seen by the job loop, which checks
     * it before each job.
     */
    private volatile boolean _terminate = false;

    private RepositoryService _repositoryService;

    public CronTimerTask(ServletContext servletContext) {
        _servletContext = servletContext;
    }

    /**
     * Catching Throwable keeps errors from escaping into java.util.Timer, where an exception
     * thrown by run ends the timer thread and cancels all later runs.
     */
    public void run() {
        try {
            // Located on the first run and reused afterwards. If locating throws, the field stays
            // null and the next run tries again.
            if (_repositoryService == null) {
                _repositoryService = RepositoryServiceLocator.locate();
            }
            doCrontabs();
        } catch (Throwable ex) {
            _servletContext.log("Error in CronThread", ex);
        }
    }

    /**
     * Checks if crontabs are available and start them if necessary.
     */
    private void doCrontabs() {
        // Fixed once per run, so every crontab in this pass is checked against the same window.
        currentTime = System.currentTimeMillis();
        try {
            String[] crontabs = _repositoryService.listCrontabs(true);
            for (int n = 0; n < crontabs.length; n++) {
                // Each crontab has its own try, so a resource that fails to load, parse or execute
                // is logged with its path and the loop continues.
                try {
                    byte[] data = _repositoryService.loadResource(crontabs[n]);
                    CrontabType crontab = XMLHelper.unmarshal(data, CrontabType.class);
                    doCrontab(crontab);
                } catch (Throwable ex) {
                    _servletContext.log("Unable to execute crontab " + crontabs[n], ex);
                }
            }
        } catch (Throwable ex) {
            _servletContext.log("Unable to execute crontabs", ex);
        } finally {
            // Set in finally, so the next run's window starts where this one ended, even when
            // listing the crontabs failed.
            lastTime = currentTime;
        }
    }

    /**
     * Executes a single crontab
     *
     * @param crontab The crontab to execute
     * @throws SOAPException On soap errors
     * @throws ServletException On other errors
     * @throws IOException On IO-Errors
     */
    private void doCrontab(CrontabType crontab) throws SOAPException, ServletException, IOException {
        // Declared outside the try so that the SOAP handler below can name the user in its log
        // entry.
        String user = null;
        try {
            if (!crontab.isActive()) {
                return;
            }

            if (!checkServerName(crontab.getServerName())) {
                return;
            }

            user = crontab.getUser();
            String password = crontab.getPassword();

            // The crontab's locale string, when present, replaces the server default. It is passed
            // both to the session and to the send and export tasks.
            Locale activeLocale = Locale.getDefault();
            if (crontab.getLocale() != null) {
                activeLocale = new Locale(crontab.getLocale());
            }

            // Session, cookies and the per-user services stay null until a job fires, so a crontab
            // with nothing due opens no session.
            String sessionID = null;
            Cookies cookies = null;
            RepositoryService repositoryService = null;
            QueryService queryService = null;
            LicenseService licenseService = null;
            try {
                for (de.dorlevex.xml.data.cron.CronTask crontabJob:crontab.getContent()) {
                    if (_terminate) {
                        break;
                    }
                    if (!crontabJob.isActive()) {
                        continue;
                    }
                    // A new checker for each job compares the job's pattern with the run's window.
                    // Jobs that do not trigger are skipped before any session work.
                    CronChecker checker = new CronChecker(lastTime, currentTime, crontabJob.getPattern());
                    if (!checker.checkTrigger()) {
                        continue;
                    }
                    // An execution occured --> start a session if necessary
                    if (sessionID == null) {
                        // The services built here carry the session's cookies and the crontab's
                        // credentials, so jobs run as the crontab's user, not through the
                        // repository service located in run. The numeric and boolean arguments are
                        // passed as they stand.
                        String url = ServiceLocator.getWebserviceURL();
                        licenseService = new LicenseServiceImpl(url, user, password);
                        sessionID = licenseService.startSessionExt(2, activeLocale.toString(), false, 310);
                        cookies = licenseService.getCookies();
                        repositoryService = RepositoryServiceLocator.create(url, cookies, user, password);
                        queryService = QueryServiceLocator.create(url, cookies, user, password);
                    }

                    String processId = null;
                    try {
                        // Each fired job gets its own process, which is stopped in finally whether
                        // the job succeeds or throws. Job errors are logged, and the loop moves
                        // on.
                        processId = queryService.startProcess("Crontab execution");

                        if (crontabJob instanceof SendType) {
                            SendTask processor = new SendTask(_servletContext, repositoryService, queryService, processId, (SendType)crontabJob, activeLocale);
                            processor.perform();
                        } else if (crontabJob instanceof ExportType) {
                            ExportTask processor = new ExportTask(_servletContext, repositoryService, queryService, processId, (ExportType)crontabJob, activeLocale);
                            processor.perform();
                        } else if (crontabJob instanceof TouchType) {
                            TouchTask processor = new TouchTask(_servletContext, repositoryService, processId, queryService, (TouchType)crontabJob);
                            processor.perform();
                        }

                    } catch (Throwable th) {
                        _servletContext.log("Unable to execute cronjob", th);
                    } finally {
                        if (processId != null) {
                            queryService.stopProcess(processId);
                        }
                    }
                }
            } finally {
                // close the open session
                if ((licenseService != null) && (sessionID != null)) {
                    // Runs only if a session was started, after the loop ends or when session
                    // setup or stopProcess throws out of it.
                    licenseService.endSession();
                }
            }
        } catch (SOAPException ex) {
            // A SOAP fault whose message is Unauthorized, in any case, is only logged. Any other
            // SOAP fault is rethrown to doCrontabs, which logs it with the crontab's path.
            if (!"Unauthorized".equalsIgnoreCase(ex.getMessage())) {
                // Rethrow original exception
                throw ex;
            }
            // Authorization problems --> only log them
            _servletContext.log("Authorization error in cronjob of user '" + user + "'", ex);
        }
    }

    /**
     * Sets the stop flag under this object's monitor and wakes any thread waiting on it. The job
     * loop stops before its next job, while a job already running completes.
     */
    public void terminate() {
        synchronized(this) {
            _terminate = true;
            notifyAll();
        }
    }

    /**
     * Checks if server name matches current server name.
     *
     * @param serverPattern A wildcard pattern which supports * wildcard and , separator
     * @return true if server pattern matches
     */
    private boolean checkServerName(String serverPattern) {
        // When no server name is known, every crontab runs here. A blank pattern counts as *.
        // Otherwise the pattern is split into tokens, and the crontab is accepted if any trimmed
        // token matches the server name under wildcard comparison.
        String serverName = ServerNameHelper.getServerName();
        if (serverName == null) {
            return true;
        }

        // Do a simple check
        if ((serverPattern == null) || (serverPattern.trim().length() == 0)) {
            serverPattern = "*"; // Match all
        }

        // Split string
        String[] tokens = StringHelper.splitString(serverPattern);
        for (int n = 0; n < tokens.length; n++) {
            if (StringHelper.compareWithWildcards(tokens[n].trim(), serverName)) {
               return true;
            }
        }

        return false;
    }
}
