/*
 * Holds the fixed table of supported rowset definitions, builds it lazily on the first call to
 * either public method, and finds a definition by its exact name with a linear scan.
 */
package de.dorlevex.xmla.rowsets;

public class RowsetDefinitions {

    /**
     * Stays null until the first lookup calls init; both public methods check it before use.
     */
    static RowsetDefinition[] definitions = null;

    private static void init() {

        // The order of this array is the order getDefinitions returns, and a lookup by name
        // returns the first match in this order.
        definitions = new RowsetDefinition[] {

                DbschemaCatalogsRowset.DBSCHEMA_CATALOGS,
                DbschemaColumnsRowset.DBSCHEMA_COLUMNS,
                DbschemaProviderTypesRowset.DBSCHEMA_PROVIDER_TYPES,
                DbschemaTablesInfoRowset.DBSCHEMA_TABLES_INFO,
                DbschemaTablesRowset.DBSCHEMA_TABLES,
                DiscoverDatasourcesRowset.DISCOVER_DATASOURCES,
                DiscoverEnumeratorsRowset.DISCOVER_ENUMERATORS,
                DiscoverKeywordsRowset.DISCOVER_KEYWORDS,
                DiscoverLiteralsRowset.DISCOVER_LITERALS,
                DiscoverPropertiesRowset.DISCOVER_PROPERTIES,
                DiscoverSchemaRowsetsRowset.DISCOVER_SCHEMA_ROWSETS,
                DiscoverInstancesRowset.DISCOVER_INSTANCES,
                MdschemaActionsRowset.MDSCHEMA_ACTIONS,
                MdschemaCubesRowset.MDSCHEMA_CUBES,
                MdschemaDimensionsRowset.DEF,
                MdschemaFunctionsRowset.MDSCHEMA_FUNCTIONS,
                MdschemaHierarchiesRowset.MDSCHEMA_HIERARCHIES,
                MdschemaLevelsRowset.MDSCHEMA_LEVELS,
                MdschemaMeasuresRowset.MDSCHEMA_MEASURES,
                MdschemaMembersRowset.MDSCHEMA_MEMBERS,
                MdschemaPropertiesRowset.MDSCHEMA_PROPERTIES,
                MdschemaSetsRowset.MDSCHEMA_SETS

        };

    }

    /**
     * Returns the shared array itself, so every caller gets the same instance.
     */
    public static RowsetDefinition[] getDefinitions() {
        if (definitions == null)
            init();
        return definitions;
    }

    /**
     * The name must be non-null because equals is called on it; the match is case-sensitive, and
     * an unknown name yields null.
     */
    public static RowsetDefinition getRowsetDefinition(String name) {
        if (definitions == null)
            init();
        for (RowsetDefinition def : definitions) {
            // Null entries are skipped rather than dereferenced.
            if (def == null)
                continue;
            if (name.equals(def.getName())) {
                return def;
            }
        }
        return null;
    }
}
