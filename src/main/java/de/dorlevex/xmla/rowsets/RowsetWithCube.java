/*
 * Narrows the per-model population to each cube of a model: hidden cubes, cubes whose dimensions
 * fail to load and cubes rejected by the cube-name restriction are skipped. Each remaining cube is
 * handed to the subclass's populateCube.
 */
package de.dorlevex.xmla.rowsets;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Model;
import de.dorlevex.xmla.XmlaHandler;
import de.dorlevex.xmla.XmlaRequest;

import java.util.List;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public abstract class RowsetWithCube extends RowsetWithModel {

    /**
     * passes is called on this without a null check, so a subclass must set it before rows are
     * populated.
     */
    protected RestrictionTest cubeNameRT = null;

    RowsetWithCube(RowsetDefinition definition, XmlaRequest request, XmlaHandler handler) {
        super(definition, request, handler);
    }

    @Override
    protected final void populateModel(String catalogName, String schemaName, Model model, List<Row> rows)
            throws Exception {
        for (Cube cube : model.getCubes()) {
            if (!cube.isVisible())
                continue;
            // skip cubes whose dimensions cannot be loaded
            try {
                // The result is discarded; the call only probes whether the dimensions can be
                // loaded.
                cube.getDimensions();
            } catch (NotImplementedException e) {
                continue;
            } catch (IOlapException e) {
                continue;
            }

            // Null names are dropped before the restriction test sees them.
            if (cube.getName() == null || !cubeNameRT.passes(cube.getName()))
                continue;

            populateCube(catalogName, schemaName, cube, rows);
        }
    }

    protected abstract void populateCube(String catalogName, String schemaName, Cube cube, List<Row> rows)
            throws Exception;

}
