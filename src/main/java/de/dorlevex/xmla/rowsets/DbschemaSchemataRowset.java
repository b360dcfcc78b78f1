/*
 * Produces DBSCHEMA_SCHEMATA rows, one for each call RowsetWithModel makes to populateModel with a
 * catalog name, a schema name and a model. getRowset on the definition creates a fresh instance
 * for each request. Its constructor fills the inherited catalogNameRT field from the CATALOG_NAME
 * column. Each row repeats the names it was given.
 */
package de.dorlevex.xmla.rowsets;

import de.dorlevex.server.model.Model;
import de.dorlevex.xmla.XmlaHandler;
import de.dorlevex.xmla.XmlaRequest;
import de.dorlevex.xmla.rowsets.RowsetDefinition.Column;
import de.dorlevex.xmla.rowsets.RowsetDefinition.Type;

import java.util.List;

public class DbschemaSchemataRowset extends RowsetWithModel {

    private final static Column CatalogName = new Column("CATALOG_NAME", Type.String, null, true, false,
            "The provider-specific data type name.");
    private final static Column SchemaName = new Column("SCHEMA_NAME", Type.String, null, true, false,
            "The indicator of the data type.");
    private final static Column SchemaOwner = new Column("SCHEMA_OWNER", Type.String, null, true, false,
            "The length of a non-numeric column. If the data type is numeric, this is the upper bound on the maximum precision of the data type.");

    /**
     * The definition passes null for both the GUID and the description, and lists all three
     * columns again in the second array.
     */
    static RowsetDefinition DBSCHEMA_SCHEMATA = new RowsetDefinition("DBSCHEMA_SCHEMATA", null, 8, null, new Column[] { CatalogName,
            SchemaName, SchemaOwner }, new Column[] /* rs */{ CatalogName, SchemaName, SchemaOwner }) {
        @Override
        public Rowset getRowset(XmlaRequest request, XmlaHandler handler) {
            return new DbschemaSchemataRowset(request, handler);
        }
    };

    DbschemaSchemataRowset(XmlaRequest request, XmlaHandler handler) {
        super(DBSCHEMA_SCHEMATA, request, handler);
        catalogNameRT = getRestrictionTest(CatalogName);
    }

    @Override
    protected void populateModel(String catalogName, String schemaName, Model model, List<Row> rows) throws Exception {
        Row row = new Row();
        row.set(CatalogName.name, catalogName);
        row.set(SchemaName.name, schemaName);
        // SCHEMA_OWNER gets an empty string rather than being left unset, so every row carries all
        // three columns.
        row.set(SchemaOwner.name, "");
        addRow(row, rows);
    }

}
