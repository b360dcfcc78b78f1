/*
 * Cron job that only executes its query, once per iteration key or once without a key, and
 * discards the results. No query string or assertion filter is applied. An inactive job or one
 * without a query does nothing.
 */
package de.dorlevex.web.server.cron;

import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.interfaces.QueryService;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.xml.data.cron.TouchType;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class TouchTask extends CronTask {

    private TouchType task;

    public TouchTask(ServletContext servletContext, RepositoryService repositoryService, String processId, QueryService queryService, TouchType task) {
        super(servletContext, repositoryService, queryService, processId);
        this.task = task;
    }

    public void perform() throws ServletException {
        if (!task.isActive()) {
            return;
        }

        if (task.getQuery() == null) {
            return;
        }

        try {
            String queryName = task.getQuery();

            if ((task.getIteration() != null) && (task.getIteration().length() > 0)) {
                KeyInfo[] keys = getIteration(queryName, task.getIteration());

                for (int n = 0; n < keys.length; n++) {
                    executeQuery(queryName, false, null, keys[n]);
                }
            } else {
                executeQuery(queryName, false, null, null);
            }
        } catch (Exception ex) {
            // Only the message is kept, so the original exception and its stack trace are not
            // chained into the ServletException.
            throw new ServletException(ex.getMessage());
        }
    }
}
