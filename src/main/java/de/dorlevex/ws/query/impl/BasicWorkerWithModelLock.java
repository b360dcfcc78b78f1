/*
 * Runs a worker against one model while holding that model's read lock. perform resolves the model
 * and optional cube from a single "model:cube" name, then sets the process deadline from the
 * model's query timeout. It then calls performWithLock under the read lock and releases the lock
 * afterwards, even on failure. Subclasses supply the work by overriding either performWithLock
 * overload.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;

public class BasicWorkerWithModelLock extends BasicWorkerImpl {

    private String modelName;

    public BasicWorkerWithModelLock(String name, String modelName) {
        super(name);
        this.modelName = modelName;
    }

    /**
     * Subclasses may override this to supply the name from elsewhere, which is why it may throw.
     */
    public String getModelName() throws Throwable {
        return modelName;
    }

    /**
     * Final so every subclass goes through the same name parsing, timeout and lock handling.
     */
    @Override
    public final void perform(IOlapProcess process) throws Throwable {

        String modelName = getModelName();
        if (modelName == null) {
            throw new IOlapError("No model specified");
        }
        String cubeName = null;
        // The name is split at its first colon only. For example, "sales:Orders:2" gives model
        // "sales" and cube "Orders:2", while "sales" alone keeps the model's all-cube.
        int index = modelName.indexOf(":");
        if (index != -1) {
            cubeName = modelName.substring(index + 1);
            modelName = modelName.substring(0, index);
        }

        Model model = ensureGetModel(process, modelName);

        Cube cube = model.getAllCube();
        if (cubeName != null) {
            cube = model.getCube(cubeName);
            if (cube == null) {
                throw new IOlapError("Unknown cube " + cubeName);
            }
        }

        // The deadline is absolute. With a query timeout of 30000 ms, it lands 30 s after this
        // moment, before the lock is even taken.
        process.setTimeoutTimestamp(System.currentTimeMillis() + model.getQueryTimeout());

        // The lock is taken outside the try, so a failed acquisition skips releaseReadLock and no
        // lock is released that was never held.
        model.getReadLock(process);
        try {
            performWithLock(process, model, cube);
        }
        finally {
            model.releaseReadLock();
        }
    }

    /**
     * The default ignores the cube and forwards to the two-argument form, so subclasses that don't
     * need the cube can override that one.
     */
    protected void performWithLock(IOlapProcess process, Model model, Cube cube) throws Throwable {
        performWithLock(process, model);
    }

    /**
     * No-op by default: a subclass that overrides neither overload does nothing while holding the
     * lock.
     */
    protected void performWithLock(IOlapProcess process, Model model) throws Throwable {

    }
}
