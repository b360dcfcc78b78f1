/*
 * Describes each cube of a model as a table in the DBSCHEMA_TABLES_INFO rowset. getRowset on the
 * definition creates a new instance for each request. Its constructor fills the inherited catalog
 * and schema restriction fields from the TABLE_CATALOG and TABLE_SCHEMA columns. RowsetWithModel
 * calls populateModel with a catalog name, a schema name and a model. For each cube, the method
 * adds one row carrying the catalog name, the cube name as the table name and a set of fixed
 * values.
 */
package de.dorlevex.xmla.rowsets;

import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Model;
import de.dorlevex.xmla.XmlaHandler;
import de.dorlevex.xmla.XmlaRequest;
import de.dorlevex.xmla.rowsets.RowsetDefinition.Column;
import de.dorlevex.xmla.rowsets.RowsetDefinition.Type;

import java.util.List;

/**
 * DBSCHEMA_TABLES_INFO implementation.
 */
public class DbschemaTablesInfoRowset extends RowsetWithModel {
    private final static Column TableCatalog = new Column("TABLE_CATALOG", Type.String, null, true, true,
            "Catalog name. NULL if the provider does not support catalogs.");
    private final static Column TableSchema = new Column("TABLE_SCHEMA", Type.String, null, true, true,
            "Unqualified schema name. NULL if the provider does not support schemas.");
    private final static Column TableName = new Column("TABLE_NAME", Type.String, null, true, false, "Table name.");
    private final static Column TableType = new Column(
            "TABLE_TYPE",
            Type.String,
            null,
            true,
            false,
            "Table type. One of the following or a provider-specific value: ALIAS, TABLE, SYNONYM, SYSTEM TABLE, VIEW, GLOBAL TEMPORARY, LOCAL TEMPORARY, EXTERNAL TABLE, SYSTEM VIEW");
    private final static Column TableGuid = new Column("TABLE_GUID", Type.UUID, null, false, true,
            "GUID that uniquely identifies the table. Providers that do not use GUIDs to identify tables should return NULL in this column.");
    private final static Column Bookmarks = new Column("BOOKMARKS", Type.Boolean, null, false, false,
            "Whether this table supports bookmarks. Allways is false.");
    private final static Column BookmarkType = new Column("BOOKMARK_TYPE", Type.Integer, null, false, true,
            "Default bookmark type supported on this table.");
    private final static Column BookmarkDataType = new Column("BOOKMARK_DATATYPE", Type.UnsignedShort, null, false, true,
            "The indicator of the bookmark's native data type.");
    private final static Column BookmarkMaximumLength = new Column("BOOKMARK_MAXIMUM_LENGTH", Type.UnsignedInteger, null, false,
            true, "Maximum length of the bookmark in bytes.");
    private final static Column BookmarkInformation = new Column("BOOKMARK_INFORMATION", Type.UnsignedInteger, null, false, true,
            "A bitmask specifying additional information about bookmarks over the rowset. ");
    private final static Column TableVersion = new Column("TABLE_VERSION", Type.Long, null, false, true,
            "Version number for this table or NULL if the provider does not support returning table version information.");
    private final static Column Cardinality = new Column("CARDINALITY", Type.UnsignedLong, null, false, false,
            "Cardinality (number of rows) of the table.");
    private final static Column Description = new Column("DESCRIPTION", Type.String, null, false, true, "Human-readable description of the table.");
    private final static Column TablePropId = new Column("TABLE_PROPID", Type.UnsignedInteger, null, false, true,
            "Property ID of the table. Return null.");

    /**
     * Unlike the schemata definition, this one passes a GUID string. Its final column array is
     * null rather than a list of columns.
     */
    static RowsetDefinition DBSCHEMA_TABLES_INFO = new RowsetDefinition("DBSCHEMA_TABLES_INFO", "C8B522E0-5CF3-11CE-ADE5-00AA0044773D", 10,
            null, new Column[] { TableCatalog, TableSchema, TableName, TableType, TableGuid, Bookmarks, BookmarkType, BookmarkDataType,
                    BookmarkMaximumLength, BookmarkInformation, TableVersion, Cardinality, Description, TablePropId }, null) {
        @Override
        public Rowset getRowset(XmlaRequest request, XmlaHandler handler) {
            return new DbschemaTablesInfoRowset(request, handler);
        }
    };

    DbschemaTablesInfoRowset(XmlaRequest request, XmlaHandler handler) {
        super(DBSCHEMA_TABLES_INFO, request, handler);
        // Fills the inherited restriction fields from this rowset's own column names,
        // TABLE_CATALOG and TABLE_SCHEMA, not from CATALOG_NAME and SCHEMA_NAME.
        catalogNameRT = getRestrictionTest(TableCatalog);
        schemaNameRT = getRestrictionTest(TableSchema);
    }

    @Override
    protected void populateModel(String catalogName, String schemaName, Model model, List<Row> rows) throws Exception {
        // Rows follow the order getCubes returns. A model with three cubes gives three rows, and a
        // model with no cubes adds none.
        for (Cube cube : model.getCubes()) {
            String cubeName = cube.getName();

            String desc = null;
            // Every cube reports the same cardinality of 1,000,000. The value is not computed from
            // the cube's data.
            int cardinality = 1_000_000;
            // TABLE_VERSION is nullable; version information is not supported, so it is a Java null.
            String version = null;

            // TABLE_SCHEMA, TABLE_GUID, the bookmark detail columns and TABLE_PROPID are never set
            // on the row. TABLE_VERSION and DESCRIPTION are set explicitly to null.
            Row row = new Row();
            row.set(TableCatalog.name, catalogName);
            row.set(TableName.name, cubeName);
            // Every cube is reported with the table type TABLE, and BOOKMARKS is always false.
            row.set(TableType.name, "TABLE");
            row.set(Bookmarks.name, false);
            row.set(TableVersion.name, version);
            row.set(Cardinality.name, cardinality);
            row.set(Description.name, desc);
            addRow(row, rows);
        }
    }

}
