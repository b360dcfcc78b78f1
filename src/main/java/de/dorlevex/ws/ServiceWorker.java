/*
 * Base for one unit of work run by BaseServiceImpl.perform. A subclass implements
 * perform(IOlapProcess) and may override hooks for log severity, whether a licensed session is
 * required, and a custom process id. checkAccess lets a worker test execute or admin rights on
 * repository resources.
 */
package de.dorlevex.ws;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.process.Session;
import de.dorlevex.server.repository.AccessManager;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.util.file.FileUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class ServiceWorker {

    private String _logInfo;

    public ServiceWorker(String logInfo) {
        _logInfo = logInfo;
    }

    public String getLogInfo() {
        return _logInfo;
    }

    /**
     * Log.SERVERITY_NONE means no per-thread logger is installed. BaseServiceImpl reads this value
     * twice per call, so an override must return it consistently.
     */
    public byte getServerity() {
        return Log.SERVERITY_NONE;
    }

    /**
     * This value reaches BaseServiceImpl.getSession as needsSession. When it is false, a license
     * refusal still lets the call run on a dummy session.
     */
    public boolean needsProcess() {
        return true;
    }

    /**
     * A non-null id may name a parent, as in "parent@child".
     */
    public String getCustomProcessId() {
        return null;
    }

    public boolean checkAccess(Session session, String action, String... resources) throws Exception {
        return checkAccess(session, action, new HashMap<String, AccessManager>(), resources);
    }

    /**
     * Grants access as soon as any one resource allows the action; it returns false when none does
     * or the list is empty, and a null action is always allowed. The cache maps each folder to its
     * AccessManager, so resources in one folder share one manager and callers can reuse the map
     * across calls.
     */
    public boolean checkAccess(Session session, String action, Map<String, AccessManager> cache, String... resources)
            throws Exception {

        if (action == null)
            return true;

        for (String resource : resources) {
            resource = FileUtils.cleanPath(resource);
            String folder = FileUtils.getFolder(resource);
            String fileName = FileUtils.getFileName(resource);

            AccessManager accessManager = cache.get(folder);
            if (accessManager == null) {
                IRepository repository = Engine.getConfig().getRepository();
                accessManager = new AccessManager(repository, session, folder);
                cache.put(folder, accessManager);
            }

            if (action.equals("execute")) {
                if (accessManager.canExecute(fileName))
                    return true;
            } else if (action.equals("admin")) {
                if (accessManager.canAdmin(fileName))
                    return true;
            } else {
                // An unknown action is only detected inside the loop, so with no resources the
                // method returns false instead of throwing.
                throw new IOlapException("Unknown access-type '" + action + "'");
            }
        }

        return false;
    }

    public abstract void perform(IOlapProcess process) throws Throwable;

}
