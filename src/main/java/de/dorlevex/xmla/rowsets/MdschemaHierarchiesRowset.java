/*
 * Builds the MDSCHEMA_HIERARCHIES rowset by treating each visible dimension as exactly one
 * hierarchy. The hierarchy name is the dimension name, and the hierarchy unique name comes from
 * getUniqueHierarchyName. RowsetWithCube hands each cube to populateCube, which skips unnamed
 * cubes, numbers the visible dimensions, applies three name tests and passes the dimensions that
 * remain to populateDimension. That method fills one Row with fixed flags plus values read from
 * the dimension and its root key, then gives it to addRow. The definition's getRowset override
 * creates a new instance for each request.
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

public class MdschemaHierarchiesRowset extends RowsetWithCube {

	private static final RowsetDefinition.Column CatalogName = new RowsetDefinition.Column("CATALOG_NAME", RowsetDefinition.Type.String, null, true,
			true, "The name of the catalog to which this hierarchy belongs.");

	private static final RowsetDefinition.Column SchemaName = new RowsetDefinition.Column("SCHEMA_NAME", RowsetDefinition.Type.String, null, true,
			true, "Not supported");

	private static final RowsetDefinition.Column CubeName = new RowsetDefinition.Column("CUBE_NAME", RowsetDefinition.Type.String, null, true, false,
			"The name of the cube to which this hierarchy belongs.");

	private static final RowsetDefinition.Column DimensionUniqueName = new RowsetDefinition.Column("DIMENSION_UNIQUE_NAME", RowsetDefinition.Type.String,
			null, true, false, "The unique name of the dimension to which this hierarchy belongs. ");

	private static final RowsetDefinition.Column HierarchyName = new RowsetDefinition.Column("HIERARCHY_NAME", RowsetDefinition.Type.String, null,
			true, false, "The name of the hierarchy. Blank if there is only a single hierarchy in the dimension.");

	private static final RowsetDefinition.Column HierarchyUniqueName = new RowsetDefinition.Column("HIERARCHY_UNIQUE_NAME",
			RowsetDefinition.Type.String, null, true, false, "The unique name of the hierarchy.");

	private static final RowsetDefinition.Column HierarchyGuid = new RowsetDefinition.Column("HIERARCHY_GUID", RowsetDefinition.Type.UUID, null, false,
			true, "Hierarchy GUID.");

	private static final RowsetDefinition.Column HierarchyCaption = new RowsetDefinition.Column("HIERARCHY_CAPTION", RowsetDefinition.Type.String,
			null, false, false, "A label or a caption associated with the hierarchy.");

	private static final RowsetDefinition.Column DimensionType = new RowsetDefinition.Column("DIMENSION_TYPE", RowsetDefinition.Type.Short, null,
			false, false, "The type of the dimension. ");

	private static final RowsetDefinition.Column HierarchyCardinality = new RowsetDefinition.Column("HIERARCHY_CARDINALITY",
			RowsetDefinition.Type.UnsignedInteger, null, false, false, "The number of members in the hierarchy.");

	private static final RowsetDefinition.Column DefaultMember = new RowsetDefinition.Column("DEFAULT_MEMBER", RowsetDefinition.Type.String, null,
			false, true, "The default member for this hierarchy. ");

	private static final RowsetDefinition.Column AllMember = new RowsetDefinition.Column("ALL_MEMBER", RowsetDefinition.Type.String, null, false,
			true, "The member at the highest level of rollup in the hierarchy.");

	private static final RowsetDefinition.Column Description = new RowsetDefinition.Column("DESCRIPTION", RowsetDefinition.Type.String, null, false,
			true, "A human-readable description of the hierarchy. NULL if no description exists.");

	private static final RowsetDefinition.Column Structure = new RowsetDefinition.Column("STRUCTURE", RowsetDefinition.Type.Short, null, false, false,
			"The structure of the hierarchy.");

	private static final RowsetDefinition.Column IsVirtual = new RowsetDefinition.Column("IS_VIRTUAL", RowsetDefinition.Type.Boolean, null, false,
			false, "Always returns False.");

	private static final RowsetDefinition.Column IsReadWrite = new RowsetDefinition.Column("IS_READWRITE", RowsetDefinition.Type.Boolean, null, false,
			false, "A Boolean that indicates whether the Write Back to dimension column is enabled.");

	private static final RowsetDefinition.Column DimensionUniqueSettings = new RowsetDefinition.Column("DIMENSION_UNIQUE_SETTINGS",
			RowsetDefinition.Type.Integer, null, false, false, "Always returns MDDIMENSIONS_MEMBER_KEY_UNIQUE (1).");

	private static final RowsetDefinition.Column DimensionIsVisible = new RowsetDefinition.Column("DIMENSION_IS_VISIBLE", RowsetDefinition.Type.Boolean,
			null, false, false, "Always returns true.");

	private static final RowsetDefinition.Column HierarchyIsVisible = new RowsetDefinition.Column("HIERARCHY_IS_VISIBLE", RowsetDefinition.Type.Boolean,
			null, false, false, "A Boolean that indicates whether the hierarchy is visible.");

	private static final RowsetDefinition.Column HierarchyOrdinal = new RowsetDefinition.Column("HIERARCHY_ORDINAL",
			RowsetDefinition.Type.UnsignedInteger, null, false, false, "The ordinal number of the hierarchy across all hierarchies of the cube.");

	private static final RowsetDefinition.Column DimensionIsShared = new RowsetDefinition.Column("DIMENSION_IS_SHARED", RowsetDefinition.Type.Boolean,
			null, false, false, "Always returns true.");

	private static final RowsetDefinition.Column HierarchyDisplayFolder = new RowsetDefinition.Column("HIERARCHY_DISPLAY_FOLDER",
			RowsetDefinition.Type.String, null, false, true, "The path to be used when displaying the hierarchy in the user interface."
					+ " Folder names will be separated by a semicolon (;). Nested folders are indicated by a backslash (\\).");

	private static final RowsetDefinition.Column ParentChild = new RowsetDefinition.Column("PARENT_CHILD", RowsetDefinition.Type.Boolean, null, false,
			true, "Is hierarchy a parent.");

	/**
	 * There are 23 output columns. The first five (catalog, schema, cube, dimension unique name,
	 * hierarchy name) are the restriction columns. HIERARCHY_UNIQUE_NAME still gets a restriction
	 * test in the constructor.
	 */
	static RowsetDefinition MDSCHEMA_HIERARCHIES = new RowsetDefinition("MDSCHEMA_HIERARCHIES", "C8B522DA-5CF3-11CE-ADE5-00AA0044773D", 15, null, //$NON-NLS-1$ //$NON-NLS-2$
			new RowsetDefinition.Column[] { /* 0 */CatalogName, /* 1 */SchemaName, /* 2 */CubeName, /* 3 */DimensionUniqueName,
					/* 4 */HierarchyName, /* 5 */HierarchyUniqueName, /* 6 */HierarchyGuid, /* 7 */HierarchyCaption, /* 8 */DimensionType,
					/* 9 */HierarchyCardinality, /* 10 */DefaultMember, /* 11 */AllMember, /* 12 */Description, /* 13 */Structure,
					/* 14 */IsVirtual, /* 15 */IsReadWrite, /* 16 */DimensionUniqueSettings, /* 17 */DimensionIsVisible,
					/* 18 */HierarchyIsVisible, /* 19 */HierarchyOrdinal, /* 20 */DimensionIsShared, /* 21 */HierarchyDisplayFolder,
					/* 22 */ParentChild }, new RowsetDefinition.Column[] {
					/* 0 */CatalogName, /* 1 */SchemaName, /* 2 */CubeName, /* 3 */DimensionUniqueName, /* 4 */HierarchyName }
			) {
		@Override
		public Rowset getRowset(XmlaRequest request, XmlaHandler handler) {
			return new MdschemaHierarchiesRowset(request, handler);
		}
	};

	/**
	 * HIERARCHY_NAME is tested against the dimension name and HIERARCHY_UNIQUE_NAME against
	 * getUniqueHierarchyName, because each dimension stands for a single hierarchy.
	 */
	private final RestrictionTest dimensionUniqueNameRT;
	private final RestrictionTest hierarchyUniqueNameRT;
	private final RestrictionTest hierarchyNameRT;

	/**
	 * The inherited catalog, schema and cube tests are assigned after super has received the
	 * definition.
	 */
	MdschemaHierarchiesRowset(XmlaRequest request, XmlaHandler handler) {
		super(MDSCHEMA_HIERARCHIES, request, handler);
		catalogNameRT = getRestrictionTest(CatalogName);
		schemaNameRT = getRestrictionTest(SchemaName);
		cubeNameRT = getRestrictionTest(CubeName);
		dimensionUniqueNameRT = getRestrictionTest(DimensionUniqueName);
		hierarchyUniqueNameRT = getRestrictionTest(HierarchyUniqueName);
		hierarchyNameRT = getRestrictionTest(HierarchyName);
	}

	@Override
	protected void populateCube(String catalogName, String schemaName, Cube cube, List<Row> rows) throws XmlaException, IOlapException {
		// A cube with a null name yields no rows, and none of its dimensions are examined.
		if (cube.getName() == null) {
			// Cube has no name
			return;
		}

		try {
			// The ordinal counts visible dimensions from 0 and advances before the restriction
			// tests. For example, with hidden X, visible Y and visible Z, where only Z passes the
			// restrictions, Z's row gets HIERARCHY_ORDINAL 1.
			int ordinal = -1;
			for (Dimension dimension : cube.getDimensions()) {

				if (!dimension.isVisible()) {
					// Dimension is hidden
					continue;
				}

				ordinal++;
				final String dimensionName = dimension.getName();
				@SuppressWarnings("deprecation")
				final String uniqueDimensionName = dimension.getUniqueName();
				final String uniqueHierarchyName = dimension.getUniqueHierarchyName();

				// A dimension is kept only if all three tests pass. Because hierarchyNameRT
				// receives the dimension name, a HIERARCHY_NAME restriction selects dimensions by
				// their plain name.
				if (!dimensionUniqueNameRT.passes(uniqueDimensionName) || !hierarchyNameRT.passes(dimensionName)
						|| !hierarchyUniqueNameRT.passes(uniqueHierarchyName)) {
					// Hierarchy hidden by restriction
					continue;
				}

				// If any call in the loop, this one included, throws NotImplementedException, rows
				// already added for earlier dimensions stay in the list and later dimensions are
				// not visited.
				populateDimension(catalogName, schemaName, cube, dimension, ordinal, rows);
			}
		} catch (NotImplementedException e) {
			// An unsupported dimension operation ends the listing silently.
		}
	}

	/**
	 * Adds one row describing the hierarchy of the given dimension.
	 */
	protected void populateDimension(String catalogName, String schemaName, Cube cube, Dimension dimension, final int ordinal, List<Row> rows)
			throws XmlaException, IOlapException {
		// SCHEMA_NAME and HIERARCHY_GUID are never set by this method.
		final Row row = new Row();
		row.set(CatalogName.name, catalogName);
		row.set(CubeName.name, cube.getName());
		@SuppressWarnings("deprecation")
		final String uniqueDimensionName = dimension.getUniqueName();
		row.set(DimensionUniqueName.name, uniqueDimensionName);
		row.set(HierarchyName.name, dimension.getName());
		final String hierarchyUniqueName = dimension.getUniqueHierarchyName();
		row.set(HierarchyUniqueName.name, hierarchyUniqueName);
		row.set(HierarchyCaption.name, dimension.getCaption());
		row.set(DimensionType.name, Integer.valueOf(getDimensionType(dimension)));
		// Cardinality is the dimension's count of registered keys, the same value used as
		// DIMENSION_CARDINALITY in the dimensions rowset.
		final int cardinality = dimension.countRegisterdKeys();
		row.set(HierarchyCardinality.name, Integer.valueOf(cardinality));
		// DEFAULT_MEMBER and ALL_MEMBER both take the root key's unique name, so the default
		// member is the top of the rollup. getRootKey is called separately for each column.
		row.set(DefaultMember.name, dimension.getRootKey().getUniqueName());
		row.set(AllMember.name, dimension.getRootKey().getUniqueName());
		// DESCRIPTION is written as null for every hierarchy, while the display folder below
		// repeats the dimension name.
		row.set(Description.name, (String) null);
		row.set(HierarchyDisplayFolder.name, dimension.getName());
		// STRUCTURE, IS_VIRTUAL, IS_READWRITE, DIMENSION_UNIQUE_SETTINGS, DIMENSION_IS_SHARED and
		// PARENT_CHILD get the same value in every row, whatever the dimension.
		row.set(Structure.name, Integer.valueOf(1));
		row.set(IsVirtual.name, false);
		row.set(IsReadWrite.name, false);
		row.set(DimensionUniqueSettings.name, Integer.valueOf(1));
		// When this method is reached through populateCube, both visibility flags are always true,
		// because hidden dimensions never get past the check there.
		row.set(DimensionIsVisible.name, dimension.isVisible());
		row.set(HierarchyIsVisible.name, dimension.isVisible());
		// The ordinal is computed the same way as DIMENSION_ORDINAL in the dimensions rowset: it
		// is the position among visible dimensions, counted before restriction filtering.
		row.set(HierarchyOrdinal.name, Integer.valueOf(ordinal));
		row.set(DimensionIsShared.name, true);
		row.set(ParentChild.name, true);
		addRow(row, rows);
	}

}
