/*
 * A GWT RPC servlet that can run each service method on its own ExecutorThread and hand the result
 * back on a later request, so a long call does not hold one HTTP request open. Each session keeps
 * its pending calls in a list stored under relayrpc.results, and calls are identified by the
 * relay-id header. A normal payload starts a call, then waits briefly for a finished one;
 * _GET_NEXT_ only waits; _KILL_<id> flags a call. The list's monitor guards the list and carries
 * wakeups from finishing workers to waiting requests. Subclasses hook thread setup, teardown and
 * process lifecycle, and can route ordinary calls inline through isAsync.
 */
package de.dorlevex.relayrpc.server;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class RelayServiceServlet extends RemoteServiceServlet
{
    /**
     * Milliseconds a request waits on the results monitor for a call to finish before it answers
     * with an empty body.
     */
    private static final int WAIT_INTERVAL = 2000;
    /**
     * Minimum milliseconds between two batches of progress headers.
     */
    private static final int PROGRESS_INTERVAL = 2000;

    /**
     * One started call. It holds the id from relay-id, and the method, serialization policy and
     * flags needed to encode the response later. Its worker fills result or caught before setting
     * finished.
     */
    private static class RpcCall
    {
        public int id;
        public boolean finished;
        public Object result;
        public Throwable caught;
        public Method serviceMethod;
        public SerializationPolicy serializationPolicy;
        public int flags;
        public ExecutorThread thread;
    }

    /**
     * Time of the last progress report. It lives on the servlet instance, so the throttle covers
     * all sessions it serves.
     */
    private long lastProgressCheck;

    /**
     * Processes an RPC request. In async mode the service method runs in its own thread; the special payloads
     * <code>_GET_NEXT_</code> and <code>_KILL_&lt;id&gt;</code> poll for finished calls and kill a running call.
     * 
     * @param payload
     *            the contents of the RPC request object
     * 
     * @return the contents of the response object
     * @throws SerializationException
     */
    @Override
    public String processCall(
        String payload)
        throws SerializationException
    {
        HttpServletRequest httpRequest = getThreadLocalRequest();
        HttpServletResponse httpResponse = getThreadLocalResponse();
        HttpSession session = httpRequest.getSession(
            true);

        final String contextPath = httpRequest.getContextPath();
        final Locale locale = httpRequest.getLocale();

        // The thread locals are filled before the branch below, so service methods can read
        // session, context and locale through the getters on the inline path too.
        initThreadLocals();
        perThreadContext.set(
            contextPath);
        perThreadLocale.set(
            locale);
        perThreadSession.set(
            session);

        initThread(
            prepareThread());

        String idHeader = httpRequest.getHeader(
            "relay-id");

        // With isAsync false, only ordinary payloads run inline; _GET_NEXT_ and _KILL_ still use
        // the session list. The incoming relay-id value is echoed back as it came.
        if ((!isAsync()) && !payload.equals(
            "_GET_NEXT_") && !payload.startsWith(
            "_KILL_"))
        {
            String result = super.processCall(
                payload);
            httpResponse.setHeader(
                "relay-id",
                idHeader);
            destroyThread();
            clearThreadLocals();
            return result;
        }

        // The monitor is held for all handling below, so requests of one session run one after
        // another, except while waitAndGet releases it in wait.
        List<RpcCall> results = getResults(
            session);
        RpcCall result = null;
        synchronized (results)
        {
            try
            {
                // Every queued request needs a relay-id header; without one the answer is a 400
                // with an empty body. The finally block still runs destroyThread and
                // clearThreadLocals.
                if (idHeader == null || idHeader.length() == 0)
                {
                    httpResponse.setStatus(
                        HttpServletResponse.SC_BAD_REQUEST);
                    return "";
                }

                // A non-numeric header throws NumberFormatException, which the catch below encodes
                // as an RPC failure.
                int id = Integer.parseInt(
                    idHeader);

                if (payload.equals(
                    "_GET_NEXT_"))
                {
                    // An empty list means no call is pending, so the answer is just a relay-stop
                    // header of 1 with no body.
                    if (results.isEmpty())
                    {
                        httpResponse.addHeader(
                            "relay-stop",
                            "1");
                        return "";
                    }
                    // waitAndGet hands back whichever finished call it finds first, not
                    // necessarily the one with this id.
                    result = waitAndGet(
                        id,
                        session,
                        results,
                        isAsync());
                }
                else
                {
                    if (payload.startsWith(
                        "_KILL_"))
                    {
                        // The id follows the six-character prefix; for example, "_KILL_42" gives
                        // 42. An unknown id does nothing. A found call stays in the list with its
                        // flag set, and it is returned with a killed header once its thread
                        // finishes. The answer here is always empty.
                        int killId = Integer.parseInt(
                            payload.substring(
                                6));
                        for (RpcCall call : results)
                        {
                            if (call.id == killId)
                            {
                                result = call;
                                break;
                            }
                        }
                        if (result != null)
                        {
                            result.thread.kill();
                            killProcess(
                                result.id,
                                session,
                                result.thread);
                        }
                        return "";
                    }

                    // Read the call information from the payload and invoke it
                    RPCRequest rpcRequest = RPC.decodeRequest(
                        payload,
                        this.getClass(),
                        this);
                    // This is the same hook the base servlet calls after decoding.
                    onAfterRequestDeserialized(
                        rpcRequest);

                    final Method serviceMethod = rpcRequest.getMethod();
                    // This exception, like any failure here, ends up in the catch below and is
                    // encoded as an RPC failure.
                    if (serviceMethod == null)
                    {
                        throw new NullPointerException(
                            "serviceMethod");
                    }

                    final Object[] parameters = rpcRequest.getParameters();
                    final SerializationPolicy serializationPolicy = rpcRequest.getSerializationPolicy();
                    if (serializationPolicy == null)
                    {
                        throw new NullPointerException(
                            "serializationPolicy");
                    }

                    final RpcCall newCall = new RpcCall();
                    newCall.id = id;
                    newCall.serviceMethod = serviceMethod;
                    newCall.flags = rpcRequest.getFlags();
                    newCall.serializationPolicy = serializationPolicy;
                    // prepareThread runs on the request thread and its data goes to initThread on
                    // the worker, so a subclass can carry request-thread state across.
                    final Object[] data = prepareThread();

                    newCall.thread = new ExecutorThread(
                        "RPC Execution Thread " + id) {
                        @Override
                        public void run()
                        {
                            initThreadLocals();

                            // The worker has no HTTP request or response, so those thread locals
                            // are cleared; the session, context path and locale captured from the
                            // request take their place.
                            perThreadRequest.remove();
                            perThreadResponse.remove();

                            perThreadSession.set(
                                session);
                            perThreadContext.set(
                                contextPath);
                            perThreadLocale.set(
                                locale);

                            initThread(
                                data);

                            startProcess(
                                id,
                                "Process " + id,
                                session,
                                this);

                            try
                            {
                                // Unwrapping InvocationTargetException means the service method's
                                // own exception is the one encoded as the failure. Any other
                                // throwable, including a failed cast to Serializable, is stored as
                                // it is.
                                newCall.result = (Serializable)serviceMethod.invoke(
                                    RelayServiceServlet.this,
                                    parameters);
                            }
                            catch (InvocationTargetException e)
                            {
                                newCall.caught = e.getCause();
                            }
                            catch (Throwable e)
                            {
                                newCall.caught = e;
                            }
                            finally
                            {
                                perThreadRequest.set(
                                    null);
                                perThreadResponse.set(
                                    null);
                                perThreadSession.set(
                                    null);
                                perThreadContext.set(
                                    null);
                                destroyThread();

                                // finished is set only after result or caught is stored. notifyAll
                                // needs the monitor, so a waiting request wakes up and finds the
                                // call already complete. Progress 1.0 marks the call as done in
                                // the progress headers.
                                newCall.finished = true;
                                setProgress(
                                    1.0);
                                synchronized (results)
                                {
                                    results.notifyAll();
                                }
                                endProcess(
                                    id,
                                    session,
                                    this);
                            }
                        }
                    };
                    // The call is added before its thread starts. Because this request still holds
                    // the monitor, the worker cannot reach notifyAll until waitAndGet releases the
                    // monitor in wait, so the wakeup cannot be lost.
                    results.add(
                        newCall);
                    newCall.thread.start();
                    result = waitAndGet(
                        id,
                        session,
                        results,
                        isAsync());
                }

                // Progress headers go out at most once per PROGRESS_INTERVAL and list every call
                // still pending after the wait.
                appendProgress(
                    session,
                    httpResponse);

                // A null result means nothing finished in time, or another request of this session
                // was already waiting. The call stays queued for a later _GET_NEXT_.
                if (result == null)
                {
                    return "";
                }
                // The header names the call actually returned, which can differ from the id this
                // request sent.
                httpResponse.setHeader(
                    "relay-id",
                    Integer.toString(
                        result.id));

                // A killed call gets no encoded result, only the killed header and an empty body.
                if (result.thread.isKilled())
                {
                    httpResponse.setHeader(
                        "killed",
                        "1");
                    return "";
                }
                else
                {
                    if (result.caught == null)
                    {
                        // Encoding uses the method, policy and flags saved when the call started,
                        // because this request may not be the one that started it.
                        return RPC.encodeResponseForSuccess(
                            result.serviceMethod,
                            result.result,
                            result.serializationPolicy,
                            result.flags);
                    }
                    else
                    {
                        return RPC.encodeResponseForFailure(
                            result.serviceMethod,
                            result.caught,
                            result.serializationPolicy,
                            result.flags);
                    }
                }
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                // The failure is encoded without a service method.
                return RPC.encodeResponseForFailure(
                    null,
                    ex);
            }
            finally
            {
                // This runs on every exit of the queued path, including the early empty returns.
                destroyThread();
                clearThreadLocals();
            }
        }
    }

    /**
     * Each thread-local holder is created only when missing. The three holders of this class are
     * transient, so they are null on first use and after the servlet is deserialized.
     */
    private void initThreadLocals()
    {
        if (perThreadRequest == null)
        {
            perThreadRequest = new ThreadLocal<HttpServletRequest>();
        }
        if (perThreadResponse == null)
        {
            perThreadResponse = new ThreadLocal<HttpServletResponse>();
        }
        if (perThreadSession == null)
        {
            perThreadSession = new ThreadLocal<HttpSession>();
        }
        if (perThreadContext == null)
        {
            perThreadContext = new ThreadLocal<String>();
        }
        if (perThreadLocale == null)
        {
            perThreadLocale = new ThreadLocal<Locale>();
        }
    }

    /**
     * Progress is skipped unless more than PROGRESS_INTERVAL has passed. For example, with the
     * last report at 10000, a call at 12000 is skipped and one at 12001 reports. Each pending call
     * adds one header, relay-progress-N, with the value id=progress, where N counts from 1 in list
     * order; for example, relay-progress-1: 7=0.5.
     */
    private void appendProgress(
        HttpSession session,
        HttpServletResponse response)
    {
        long ts = System.currentTimeMillis();
        if (lastProgressCheck >= ts - PROGRESS_INTERVAL)
        {
            return;
        }
        lastProgressCheck = ts;
        List<RpcCall> results = getResults(
            session);
        int pos = 1;
        for (RpcCall call : results)
        {
            response.addHeader(
                "relay-progress-" + pos,
                call.id + "=" + call.thread.getProgress());
            pos++;
        }
    }

    /**
     * Overriding this to return false runs ordinary calls inline through the base servlet.
     */
    protected boolean isAsync()
    {
        return true;
    }

    /**
     * The relayrpc.waiting session attribute lets only one request per session wait. The first
     * pass returns the first finished call and drops calls whose thread ended without setting
     * finished. It then waits up to WAIT_INTERVAL, which releases the monitor, and checks again. A
     * returned call is removed, so each result is delivered once.
     */
    private RpcCall waitAndGet(
        int callId,
        HttpSession session,
        List<RpcCall> results,
        boolean async)
    {
        Boolean waiting = (Boolean)session.getAttribute(
            "relayrpc.waiting");
        if (waiting != null) // Parallel thread of the same session -> block!
        {
            return null;
        }

        session.setAttribute(
            "relayrpc.waiting",
            true);
        try
        {
            for (RpcCall call : results)
            {
                if (call.finished)
                {
                    results.remove(
                        call);
                    return call;
                }
                if (!call.thread.isAlive())
                {
                    results.remove(
                        call);
                }
            }

            try
            {
                // An interrupt only ends the wait early; the second pass still runs.
                results.wait(
                    WAIT_INTERVAL);
            }
            catch (InterruptedException ex)
            {

            }
            for (RpcCall call : results)
            {
                if (call.finished)
                {
                    results.remove(
                        call);
                    return call;
                }
            }
        }
        finally
        {
            // The flag is cleared on every exit so the next request of the session can wait.
            session.removeAttribute(
                "relayrpc.waiting");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<RpcCall> getResults(
        HttpSession session)
    {
        // The list is created on first use and then the same object comes back each time, so
        // requests and workers of a session share one monitor.
        List<RpcCall> results = (List<RpcCall>)session.getAttribute(
            "relayrpc.results");
        if (results == null)
        {
            results = new ArrayList<RpcCall>();
            session.setAttribute(
                "relayrpc.results",
                results);
        }
        return results;
    }

    /**
     * The default returns no data. The return value goes to initThread on the request thread in
     * processCall and again to the worker.
     */
    protected Object[] prepareThread()
    {
        return null;
    }

    protected void initThread(
        Object[] data)
    {
    }

    /**
     * This runs at the end of each request path and in each worker's finally block.
     */
    protected void destroyThread()
    {
    }

    /**
     * The session, context and locale set for a call are dropped again, so that they do not stay
     * on pooled container threads.
     */
    private void clearThreadLocals()
    {
        perThreadSession.remove();
        perThreadContext.remove();
        perThreadLocale.remove();
    }

    /**
     * This runs on the worker before the service method is invoked.
     */
    protected void startProcess(
        int relayId,
        String name,
        HttpSession session,
        Thread thread)
    {

    }

    /**
     * This runs on the worker after finished is set and waiters are notified.
     */
    protected void endProcess(
        int relayId,
        HttpSession session,
        Thread thread)
    {

    }

    /**
     * This runs on the request thread handling _KILL_, with the results monitor held and after the
     * thread's kill flag is set.
     */
    protected void killProcess(
        int relayId,
        HttpSession session,
        Thread thread)
    {

    }


    /**
     * These getters return what was set for the current thread: the request thread during
     * processCall, or the worker during its call.
     */
    protected HttpSession getThreadLocalSession()
    {
        return perThreadSession.get();
    }

    protected String getThreadLocalContext()
    {
        return perThreadContext.get();
    }

    protected Locale getThreadLocalLocale()
    {
        return perThreadLocale.get();
    }

    private transient ThreadLocal<HttpSession> perThreadSession;

    private transient ThreadLocal<String> perThreadContext;

    private transient ThreadLocal<Locale> perThreadLocale;
}
