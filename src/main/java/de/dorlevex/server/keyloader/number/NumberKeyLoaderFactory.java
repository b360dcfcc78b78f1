/*
 * Builds a number key loader from its XML configuration and registers it with the dimension,
 * taking a parent id given by the caller in preference to the configured one and wrapping any
 * failure in an IOlapError.
 */
package de.dorlevex.server.keyloader.number;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.model.dimension.persistent.PersistentDimension;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xml.data.config.NumberkeyloaderType;

public class NumberKeyLoaderFactory extends BasicFactory {

    public static NumberKeyLoader createNumberKeyLoader(Model model, NumberkeyloaderType c, PersistentDimension dim,
            String parentId, IOlapProcess process) throws IOlapException {

        try {
            // The configured parent is used only when the caller supplies none; if both are null
            // the loader later uses the root key.
            if (parentId == null) {
                parentId = c.getParent();
            }

            Log.debug("Creating Number-KeyLoader");

            NumberKeyLoader kl = new NumberKeyLoader(model, dim, parentId, c.getMin(), c.getMax(), c.getFormat(), c
                    .getLevelName(), c.visible, c.getStep());
            dim.addKeyLoader(kl);

            return kl;
        } catch (Exception e) {
            throw new IOlapError(e.getMessage(), e);
        }
    }

}
