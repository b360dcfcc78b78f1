/*
 * Walks the model names from the model manager, treats each one as a catalog, and filters them by
 * the request's Catalog property and the catalog-name restriction. Each surviving model is loaded
 * through the given process and passed to populateModel, with the schema name set equal to the
 * catalog name.
 */
package de.dorlevex.xmla.rowsets;

import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xmla.PropertyDefinition;
import de.dorlevex.xmla.XmlaHandler;
import de.dorlevex.xmla.XmlaRequest;
import de.dorlevex.xmla.XmlaResponse;

import java.util.List;

public abstract class RowsetWithModel extends RowsetWithProcess {

    private String datasourceProperty;
    private String catalogProperty;

    /**
     * Unlike cubeNameRT, catalogNameRT may stay null, which turns off the catalog filter.
     */
    protected RestrictionTest catalogNameRT = null;
    protected RestrictionTest schemaNameRT = null;

    RowsetWithModel(RowsetDefinition definition, XmlaRequest request, XmlaHandler handler) {
        super(definition, request, handler);
        // Both property values are cast to String, so a non-string value fails here with a
        // ClassCastException.
        this.datasourceProperty = (String) request.getProperties().get(PropertyDefinition.DataSourceInfo.name());
        this.catalogProperty = (String) request.getProperties().get(PropertyDefinition.Catalog.name());
    }

    @Override
    protected final void populate(XmlaResponse response, List<Row> rows, IOlapProcess process) throws Exception {
        for (String modelName : modelManager.findModelNames()) {
            String catalogName = modelName;
            // A Catalog property that is set must equal the model name exactly; for example,
            // Catalog "Sales" keeps only the model "Sales".
            if (catalogProperty != null && !catalogProperty.equals(catalogName))
                continue;
            if (catalogNameRT != null && !catalogNameRT.passes(catalogName))
                continue;

            String schemaName = catalogName;
            Model model = loadModel(process, modelName);
            // A model that fails to load comes back as null and is skipped instead of ending the
            // whole rowset.
            if (model == null)
                continue;
            populateModel(catalogName, schemaName, model, rows);
        }
    }

    protected abstract void populateModel(String catalogName, String schemaName, Model model, List<Row> rows)
            throws Exception;

    @Override
    protected Model loadModel(IOlapProcess process, String name) {
        try {
            return modelManager.loadModel(process, name);
        } catch (Exception e) {
            return null;
        }
    }

}
