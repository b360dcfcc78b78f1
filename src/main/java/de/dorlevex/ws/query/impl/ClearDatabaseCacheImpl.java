/*
 * Unmarshals a database configuration from XML and clears the database cache that DatabaseFactory
 * holds for it. No database is opened. An unmarshalling failure propagates before anything is
 * cleared.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.datasource.sql.DatabaseFactory;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.xml.data.config.DatabaseType;
import de.dorlevex.xml.util.XMLHelper;

public class ClearDatabaseCacheImpl extends BasicWorkerImpl {

    private String databaseXML;

    public ClearDatabaseCacheImpl(String databaseXML) {
        super("Clear database cache");
        this.databaseXML = databaseXML;
    }

    @Override
    public void perform(IOlapProcess process) throws Throwable {

        DatabaseType databaseConfig;
        {
            databaseConfig = XMLHelper.unmarshal(databaseXML, DatabaseType.class);
        }
        DatabaseFactory.clearDatabaseCache(databaseConfig);
    }
}
