/*
 * Builds the MDSCHEMA_DIMENSIONS rowset, with one row for each visible dimension of each cube that
 * the RowsetWithCube base hands to populateCube. The static DEF definition fixes the seventeen
 * output columns and the four restriction columns. Because the constructor is private, DEF's
 * getRowset override is the only place instances are created. The constructor resolves restriction
 * tests once per request. populateCube then walks the cube's dimensions, numbers the visible ones,
 * drops those that fail the name tests, and passes each remaining one to populateDimension, which
 * fills a Row and gives it to addRow.
 */
package de.dorlevex.xmla.rowsets;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.model.Cube;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.xmla.XmlaException;
import de.dorlevex.xmla.XmlaHandler;
import de.dorlevex.xmla.XmlaRequest;

import java.util.List;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class MdschemaDimensionsRowset extends RowsetWithCube {

	/**
	 * Each column is built from its wire name, a data type, a null third argument, two flags and a
	 * description. The same Column objects are used in DEF's arrays and, through their name field,
	 * as keys when filling rows.
	 */
	private static final RowsetDefinition.Column CatalogName = new RowsetDefinition.Column("CATALOG_NAME", RowsetDefinition.Type.String, null,
			true, true, "The name of the database.");

	private static final RowsetDefinition.Column SchemaName = new RowsetDefinition.Column("SCHEMA_NAME", RowsetDefinition.Type.String, null, true,
			true, "Not supported.");

	private static final RowsetDefinition.Column CubeName = new RowsetDefinition.Column("CUBE_NAME", RowsetDefinition.Type.String, null, true,
			false, "The name of the cube.");

	private static final RowsetDefinition.Column DimensionName = new RowsetDefinition.Column("DIMENSION_NAME", RowsetDefinition.Type.String, null,
			true, false, "The name of the dimension. ");

	private static final RowsetDefinition.Column DimensionUniqueName = new RowsetDefinition.Column("DIMENSION_UNIQUE_NAME", //$NON-NLS-1$
			RowsetDefinition.Type.String, null, true, false, "The unique name of the dimension.");

	private static final RowsetDefinition.Column DimensionGuid = new RowsetDefinition.Column("DIMENSION_GUID", RowsetDefinition.Type.UUID, null,
			false, true, "Not supported.");

	private static final RowsetDefinition.Column DimensionCaption = new RowsetDefinition.Column("DIMENSION_CAPTION", RowsetDefinition.Type.String,
			null, false, false, "The caption of the dimension.");

	private static final RowsetDefinition.Column DimensionOrdinal = new RowsetDefinition.Column("DIMENSION_ORDINAL",
			RowsetDefinition.Type.UnsignedInteger, null, false, false, "The position of the dimension within the cube.");

	private static final RowsetDefinition.Column DimensionType = new RowsetDefinition.Column("DIMENSION_TYPE", RowsetDefinition.Type.Short, null,
			false, false, "The type of the dimension.");

	private static final RowsetDefinition.Column DimensionCardinality = new RowsetDefinition.Column("DIMENSION_CARDINALITY",
			RowsetDefinition.Type.UnsignedInteger, null, false, false, "The number of members in the key attribute.");

	private static final RowsetDefinition.Column DefaultHierarchy = new RowsetDefinition.Column("DEFAULT_HIERARCHY", RowsetDefinition.Type.String,
			null, false, false, "A hierarchy from the dimension. Preserved for backwards compatibility.");

	private static final RowsetDefinition.Column Description = new RowsetDefinition.Column("DESCRIPTION", RowsetDefinition.Type.String, null, false,
			true, "A user-friendly description of the dimension.");

	private static final RowsetDefinition.Column IsVirtual = new RowsetDefinition.Column("IS_VIRTUAL", RowsetDefinition.Type.Boolean, null, false,
			true, "Always FALSE.");

	private static final RowsetDefinition.Column IsReadWrite = new RowsetDefinition.Column("IS_READWRITE", RowsetDefinition.Type.Boolean, null,
			false, true, "A Boolean that indicates whether the dimension is write-enabled.");

	private static final RowsetDefinition.Column DimensionUniqueSettings = new RowsetDefinition.Column("DIMENSION_UNIQUE_SETTINGS",
			RowsetDefinition.Type.Integer, null, false, true, "A bitmap that specifies which columns contain unique values if the dimension"
				+ " contains only members with unique names."); //$NON-NLS-1$

	private static final RowsetDefinition.Column DimensionMasterUniqueName = new RowsetDefinition.Column("DIMENSION_MASTER_UNIQUE_NAME", //$NON-NLS-1$
			RowsetDefinition.Type.String, null, false, true, "Always NULL.");

	private static final RowsetDefinition.Column DimensionIsVisible = new RowsetDefinition.Column("DIMENSION_IS_VISIBLE", RowsetDefinition.Type.Boolean,
			null, false, true, "Always TRUE.");

	/**
	 * Output columns follow the order given by the index comments, and the second array holds the
	 * restriction columns. The anonymous subclass binds this definition to the class by creating a
	 * new rowset in getRowset for every request.
	 */
	static RowsetDefinition DEF = new RowsetDefinition("MDSCHEMA_DIMENSIONS", "C8B522D9-5CF3-11CE-ADE5-00AA0044773D", 13, null, //$NON-NLS-1$ //$NON-NLS-2$
			new RowsetDefinition.Column[] { /* 0 */CatalogName, /* 1 */SchemaName, /* 2 */CubeName, /* 3 */DimensionName,
					/* 4 */DimensionUniqueName, /* 5 */DimensionGuid, /* 6 */DimensionCaption, /* 7 */DimensionOrdinal, /* 8 */DimensionType,
					/* 9 */DimensionCardinality, /* 10 */DefaultHierarchy, /* 11 */Description, /* 12 */IsVirtual, /* 13 */IsReadWrite,
					/* 14 */DimensionUniqueSettings, /* 15 */DimensionMasterUniqueName, /* 16 */DimensionIsVisible }, new RowsetDefinition.Column[] {
					/* 0 */CatalogName, /* 1 */SchemaName, /* 2 */CubeName, /* 3 */DimensionName } ) {
		@Override
		public Rowset getRowset(XmlaRequest request, XmlaHandler handler) {
			return new MdschemaDimensionsRowset(request, handler);
		}
	};

	/**
	 * Restriction tests for the two name checks that populateCube applies to each dimension. The
	 * catalog, schema and cube tests are inherited fields, assigned in the constructor.
	 */
	private final RestrictionTest dimensionUniqueNameRT;
	private final RestrictionTest dimensionNameRT;

	public static final int MD_DIMTYPE_OTHER = 3;
	public static final int MD_DIMTYPE_MEASURE = 2;
	public static final int MD_DIMTYPE_TIME = 1;

	private MdschemaDimensionsRowset(XmlaRequest request, XmlaHandler handler) {
		super(DEF, request, handler);
		// The inherited catalog, schema and cube tests are assigned after super has received DEF.
		// DIMENSION_UNIQUE_NAME also gets a test, although it is not among DEF's restriction
		// columns.
		catalogNameRT = getRestrictionTest(CatalogName);
		schemaNameRT = getRestrictionTest(SchemaName);
		cubeNameRT = getRestrictionTest(CubeName);
		dimensionUniqueNameRT = getRestrictionTest(DimensionUniqueName);
		dimensionNameRT = getRestrictionTest(DimensionName);
	}

	@Override
	protected void populateCube(String catalogName, String schemaName, Cube cube, List<Row> rows) throws XmlaException, IOlapException {
		try {
			// Starting at -1 gives the first visible dimension ordinal 0. The counter advances for
			// every visible dimension before the restriction check, so filtering does not shift
			// ordinals. For example, with visible A, hidden B and visible C, and a restriction
			// that matches only C, C is reported with ordinal 1.
			int ordinal = -1;
			for (Dimension dimension : cube.getDimensions()) {
				if (!dimension.isVisible()) {
					// Dimension is hidden
					continue;
				}

				ordinal++;
				final String name = dimension.getName();
				@SuppressWarnings("deprecation")
				final String unique = dimension.getUniqueName();

				// Both tests must pass. A dimension whose name matches but whose unique name does
				// not is skipped.
				if (!dimensionNameRT.passes(name) || !dimensionUniqueNameRT.passes(unique)) {
					// Dimension hidden by restriction
					continue;
				}

				// The ordinal passed down is the dimension's position among visible dimensions,
				// not its index among the rows emitted. If a NotImplementedException is thrown
				// here or above, rows already added remain in the list.
				populateDimension(catalogName, schemaName, cube, dimension, ordinal, rows);
			}
		} catch (NotImplementedException e) {
			// An unsupported dimension operation ends the listing silently.
		}
	}

	/**
	 * Adds one row describing the given dimension.
	 */
	protected void populateDimension(String catalogName, String schemaName, Cube cube, Dimension dimension, int ordinal, List<Row> rows)
				throws XmlaException, IOlapException {

		// SCHEMA_NAME, DIMENSION_GUID, IS_READWRITE and DIMENSION_MASTER_UNIQUE_NAME are never set
		// by this method.
		final Row row = new Row();
		row.set(CatalogName.name, catalogName);
		row.set(CubeName.name, cube.getName());
		row.set(DimensionName.name, dimension.getName());
		@SuppressWarnings("deprecation")
		final String uniqueName = dimension.getUniqueName();
		row.set(DimensionUniqueName.name, uniqueName);
		row.set(DimensionCaption.name, dimension.getCaption());
		row.set(DimensionOrdinal.name, Integer.valueOf(ordinal));
		row.set(DimensionType.name, Integer.valueOf(getDimensionType(dimension)));
		// Cardinality is taken from the dimension's count of registered keys.
		row.set(DimensionCardinality.name, Integer.valueOf(dimension.countRegisterdKeys()));
		// DEFAULT_HIERARCHY repeats the dimension name, which is the same value that the
		// hierarchies rowset writes as HIERARCHY_NAME for this dimension.
		row.set(DefaultHierarchy.name, dimension.getName());
		row.set(Description.name, dimension.getDescription());
		// IS_VIRTUAL and DIMENSION_UNIQUE_SETTINGS get the same value for every dimension.
		row.set(IsVirtual.name, false);
		row.set(DimensionUniqueSettings.name, Integer.valueOf(0));
		// When this method is reached through populateCube, the value is always true, because
		// hidden dimensions are skipped there.
		row.set(DimensionIsVisible.name, dimension.isVisible());

		addRow(row, rows);

	}

}
