/*
 * Lists one DBSCHEMA_CATALOGS row for each model name the engine's model manager reports.
 * getRowset on the static definition creates a new instance for each request. Its constructor
 * builds the CATALOG_NAME restriction test before populate runs. populate filters the model names
 * with that test and adds a row for each that passes. Any IOlapException from the engine is turned
 * into an XmlaException.
 */
package de.dorlevex.xmla.rowsets;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.ModelManager;
import de.dorlevex.xmla.XmlaException;
import de.dorlevex.xmla.XmlaHandler;
import de.dorlevex.xmla.XmlaRequest;
import de.dorlevex.xmla.XmlaResponse;
import de.dorlevex.xmla.rowsets.RowsetDefinition.Column;
import de.dorlevex.xmla.rowsets.RowsetDefinition.Type;

import java.util.List;

/**
 * DBSCHEMA_CATALOGS rowset implementation.
 */
public class DbschemaCatalogsRowset extends Rowset {

	/**
	 * CATALOG_NAME is the only column also given in the definition's second column array, and it
	 * is the one the constructor builds a restriction test for.
	 */
	private final static Column CatalogName = new Column("CATALOG_NAME", Type.String, null,
			true, false, "Catalog name. Cannot be NULL.");
	private final static Column Description = new Column("DESCRIPTION",
			Type.String, null, false, false, "Human-readable description of the catalog.");
	private final static Column Roles = new Column("ROLES", Type.String, null,
			false, false,
			"A comma delimited list of roles to which the current user belongs. An asterisk (*) is included as a role if the current user is a server or database administrator. Username is appended to ROLES if one of the roles uses dynamic security.");
	private final static Column DateModified = new Column("DATE_MODIFIED", Type.DateTime,
			null, false, true, "The date that the catalog was last modified.");

	public static RowsetDefinition DBSCHEMA_CATALOGS = new RowsetDefinition(
			"DBSCHEMA_CATALOGS",
			"C8B52211-5CF3-11CE-ADE5-00AA0044773D",
			6,
			"Returns information about catalogs supported by the provider.",
			new Column[] { CatalogName, Description, Roles,
					DateModified }, new Column[] /* rs */{ CatalogName }) {

		@Override
		public Rowset getRowset(XmlaRequest request, XmlaHandler handler) {
			return new DbschemaCatalogsRowset(request, handler);
		}
	};

	private final RestrictionTest catalogNameRT;

	public DbschemaCatalogsRowset(XmlaRequest request, XmlaHandler handler) {
		super(DBSCHEMA_CATALOGS, request, handler);
		catalogNameRT = getRestrictionTest(CatalogName);
	}

	@Override
    public void populate(XmlaResponse response, List<Row> rows) throws XmlaException {
	    try {
	        ModelManager mm = Engine.getModelManager();
	        // Each model name becomes one catalog. A name rejected by the restriction adds no row,
	        // so a restriction matching no model leaves the row list empty.
	        for (String modelName : mm.findModelNames()) {
	            if (!catalogNameRT.passes(modelName)) {
	                continue;
	            }
	            Row row = new Row();
	            row.set(CatalogName.name, modelName);
	            // DESCRIPTION and ROLES get the same fixed values for every catalog, and
	            // DATE_MODIFIED is never set on the row.
	            row.set(Description.name, "No description available");
	            row.set(Roles.name, "*");
	            addRow(row, rows);
	        }
	    } catch (IOlapException e) {
	        // Keeps the engine's message and passes the original exception on as the cause.
	        throw new XmlaException(e.getMessage(), e);
	    }
	}

}
