/*
 * Cron job that runs a configured query, once per key of its iteration expression or once without
 * a key. It writes each result through ResultExporter in the configured format to the configured
 * path. perform returns quietly for an inactive job or a missing query, and wraps any failure in a
 * ServletException that names the query. With onassertion set, results without assertions are
 * skipped.
 */
package de.dorlevex.web.server.cron;

import de.dorlevex.util.file.FileUtils;
import de.dorlevex.web.server.export.ResultExporter;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.cron.ExportType;
import de.dorlevex.xml.data.result.MultipleresultType;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class ExportTask extends CronTask {

    private ExportType task;

    private Locale locale;

    public ExportTask(ServletContext servletContext, RepositoryService repositoryService, QueryService queryService, String processId, ExportType task, Locale locale) {
        super(servletContext, repositoryService, queryService, processId);
        this.task = task;
        this.locale = locale;
    }

    public void perform() throws ServletException {
        try {
            if (!task.isActive()) {
                return;
            }
            if (task.getQuery() == null) {
                return;
            }

            // A non-empty iteration exports once per returned key. The first key that fails stops
            // the loop, so the remaining keys are not exported.
            if ((task.getIteration() != null) && (task.getIteration().length() > 0)) {
                KeyInfo[] keyInfos = getIteration(task.getQuery(), task.getIteration());
                for (int n = 0; n < keyInfos.length; n++) {
                    exportQuery(keyInfos[n]);
                }
            } else {
                exportQuery(null);
            }
        } catch (Exception ex) {
            throw new ServletException("Error while exporting query " + task.getQuery() + " --> " + ex.getMessage(), ex);
        }
    }

    private void exportQuery(KeyInfo key) throws Exception {
        // Timing starts before the query runs, so the logged duration covers both query and
        // export.
        long tmStart = System.currentTimeMillis();
        String queryName = null;
        String modelName = null;
        try {
            queryName = task.getQuery();
            MultipleresultType result = executeQuery(queryName, task.isOnassertion(), null, key);
            if (result != null) {
                // modelName is still null if the query throws, so the failure event is then logged
                // without a model.
                modelName = result.model;
                String folder = FileUtils.getFolder(task.getQuery());
                ResultExporter exporter = new ResultExporter(getQueryService(), getProcessId(), result, folder, locale);
                exporter.export(task.getFormat(), task.getPath(), null);
                // Success and failure log the same event code with the upper-cased format. Only
                // the last argument differs: null on success, the exception message on failure. A
                // result dropped by the assertion filter logs nothing.
                getQueryService().logEvent(10502, modelName, queryName, task.getFormat() == null ? null : task.getFormat().toUpperCase(), System.currentTimeMillis() - tmStart, null);
            }
        } catch (Exception ex) {
            getQueryService().logEvent(10502, modelName, queryName, task.getFormat() == null ? null : task.getFormat().toUpperCase(), System.currentTimeMillis() - tmStart, ex.getMessage());
            throw ex;
        }
    }
}
