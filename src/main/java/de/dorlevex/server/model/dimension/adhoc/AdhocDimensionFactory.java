/*
 * Builds an AdhocDimension from a DimensionType configuration. It takes the root id, name,
 * caption, visibility, description and level name from the configuration, and it rejects a root
 * key that has any content.
 */
package de.dorlevex.server.model.dimension.adhoc;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.config.BasicFactory;
import de.dorlevex.server.model.Model;
import de.dorlevex.xml.data.config.DimensionType;
import de.dorlevex.xml.data.config.KeyType;

public class AdhocDimensionFactory extends BasicFactory {
    static public AdhocDimension create(Model model, DimensionType config, boolean isFactDimension) throws IOlapException {
        try {
            KeyType rootKeyType = config.getKey();
            // The root key must have empty content. Any content raises an IOlapError, which the
            // catch below converts.
            if (!rootKeyType.getContent().isEmpty())
                throw new IOlapError("No loaders allowed for adhoc dimensions");
            AdhocDimension dimension = new AdhocDimension(model, config.getName(), config.getCaption(), isFactDimension,
                    rootKeyType.getId(), config.isCacheAccessRights());
            dimension.setVisible(config.isVisible());
            dimension.setDescription(config.getDescription());
            // Level 0 is named only when the configuration supplies a level name, and
            // addMissingLevelNames runs in either case.
            if (rootKeyType.getLevelName() != null) {
                dimension.setLevelName(0, rootKeyType.getLevelName());
            }
            dimension.addMissingLevelNames();
            return dimension;
        } catch (Throwable e) {
            throw IOlapException.convert(e);
        }
    }

}
