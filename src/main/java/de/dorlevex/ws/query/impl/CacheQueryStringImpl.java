/*
 * Stores a query string in the shared QueryCache under a fresh number and returns that number. For
 * example, number 42 stores the string under key "requestcache.42". It needs no process or model.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.process.IOlapProcess;

public class CacheQueryStringImpl extends BasicWorkerImpl {

    private String queryString;

    private long _result;

    public CacheQueryStringImpl(String queryString) {
        super("Cache query-string " + queryString);
        this.queryString = queryString;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {
        // The number comes from the cache's own counter, so each call stores under its own key.
        _result = QueryCache.getInstance().getNextNo();
        String nr = Long.toString(_result);
        {
            QueryCache.getInstance().put("requestcache." + nr, queryString);
        }
    }

    public long getResult() {
        return _result;
    }

    @Override
    public boolean needsProcess() {
        return false;
    }
}
