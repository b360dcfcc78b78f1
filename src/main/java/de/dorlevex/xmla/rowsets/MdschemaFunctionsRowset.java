/*
 * Defines the MDSCHEMA_FUNCTIONS rowset on top of RowsetWithModel, whose populateModel hook
 * receives a model, the catalog and schema names, and the row list. The static MDSCHEMA_FUNCTIONS
 * definition holds eight output columns and four restriction columns, and its getRowset override
 * creates a new rowset for each request. The constructor resolves a restriction test only for
 * FUNCTION_NAME.
 */
package de.dorlevex.xmla.rowsets;

import de.dorlevex.server.model.Model;
import de.dorlevex.xmla.XmlaHandler;
import de.dorlevex.xmla.XmlaRequest;

import java.util.List;

public class MdschemaFunctionsRowset extends RowsetWithModel {

	private static final RowsetDefinition.Column FunctionName = new RowsetDefinition.Column("FUNCTION_NAME", RowsetDefinition.Type.String, null, true,
			false, "The name of the function.");

	private static final RowsetDefinition.Column Description = new RowsetDefinition.Column("DESCRIPTION", RowsetDefinition.Type.String, null, false,
			true, "A description of the function.");

	private static final RowsetDefinition.Column ParameterList = new RowsetDefinition.Column("PARAMETER_LIST", RowsetDefinition.Type.String, null,
			false, true, "A comma delimited list of parameters.");

	private static final RowsetDefinition.Column ReturnType = new RowsetDefinition.Column("RETURN_TYPE", RowsetDefinition.Type.Integer, null, false,
			false, "The VARTYPE of the return data type of the function.");

	private static final RowsetDefinition.Column Origin = new RowsetDefinition.Column("ORIGIN", RowsetDefinition.Type.Integer, null, true, false,
			"The origin of the function:  1 for MDX functions.  2 for user-defined functions.");

	private static final RowsetDefinition.Column InterfaceName = new RowsetDefinition.Column("INTERFACE_NAME", RowsetDefinition.Type.String, null,
			true, false, "The name of the interface for user-defined functions");

	private static final RowsetDefinition.Column LibraryName = new RowsetDefinition.Column("LIBRARY_NAME", RowsetDefinition.Type.String, null, true,
			true, "The name of the type library for user-defined functions. NULL for MDX functions.");

	private static final RowsetDefinition.Column Caption = new RowsetDefinition.Column("CAPTION", RowsetDefinition.Type.String, null, false, true,
			"The display caption for the function.");

	/**
	 * The restriction columns are ordered LIBRARY_NAME, INTERFACE_NAME, FUNCTION_NAME, ORIGIN,
	 * which differs from their order among the output columns.
	 */
	static RowsetDefinition MDSCHEMA_FUNCTIONS = new RowsetDefinition("MDSCHEMA_FUNCTIONS", "A07CCD07-8148-11D0-87BB-00C04FC33942", 14, null, //$NON-NLS-1$ //$NON-NLS-2$
			new RowsetDefinition.Column[] { /* 0 */FunctionName, /* 1 */Description, /* 2 */ParameterList, /* 3 */ReturnType, /* 4 */Origin,
					/* 5 */InterfaceName, /* 6 */LibraryName, /* 7 */Caption }, new RowsetDefinition.Column[] { /* 0 */LibraryName, /* 1 */InterfaceName,
					/* 2 */FunctionName, /* 3 */
					Origin }) {
		@Override
		public Rowset getRowset(XmlaRequest request, XmlaHandler handler) {
			return new MdschemaFunctionsRowset(request, handler);
		}
	};

	private final RestrictionTest functionNameRT;

	/**
	 * The constructor is package-private, so classes in the same package can create this rowset
	 * directly as well as through getRowset.
	 */
	MdschemaFunctionsRowset(XmlaRequest request, XmlaHandler handler) {
		super(MDSCHEMA_FUNCTIONS, request, handler);
		functionNameRT = getRestrictionTest(FunctionName);
	}

	@Override
	protected void populateModel(String catalogName, String schemaName, Model model, List<Row> rows) throws Exception {
		throw new Error(
				"Unresolved compilation problems: \n\tparamCategories cannot be resolved to a variable\n\treturnCategories cannot be resolved to a variable\n\tCategory cannot be resolved\n\tCategory cannot be resolved to a variable\n\tVarType cannot be resolved to a type\n\tVarType cannot be resolved\n");
	}

}
