/*
 * Supplies the fixed engine settings that BasicTestImpl passes to Engine.start: repository and
 * data locations under target, role names, limits and a single task worker. The repository and
 * session manager are built once in the constructor, so every getter call on one configuration
 * returns the same two objects. Settings the tests do not use come back as null or false.
 */
package de.dorlevex.server.test;

import de.dorlevex.server.IConfiguration;
import de.dorlevex.server.process.ISessionManager;
import de.dorlevex.server.repository.FileRepositoryProvider;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.server.repository.RepositoryImpl;

import javax.mail.Session;
import javax.sql.DataSource;

public class TestConfiguration implements IConfiguration {

    /**
     * One instance per configuration, built from files under target/test-classes/repository and
     * handed out unchanged by getRepository.
     */
    private IRepository repository;

    /**
     * Shared by all callers of getSessionManager; its createDummySession still produces a fresh
     * TestSession on each call.
     */
    private TestSessionManager sessionManager;

    public TestConfiguration() {
        repository = new RepositoryImpl(new FileRepositoryProvider("target/test-classes/repository", false));
        sessionManager = new TestSessionManager();
    }

    @Override
    public boolean isAddFreeLicense() {
        return true;
    }

    @Override
    public String getClusterName() {
        return null;
    }

    @Override
    public String getCurrentUser() {
        return "TestUser";
    }

    @Override
    public String getDataPath() {
        return "target/testdata/data";
    }

    @Override
    public DataSource getEventDatasource() {
        return null;
    }

    @Override
    public DataSource getUserDatasource() {
        return null;
    }

    @Override
    public String getEventPath() {
        return null;
    }

    @Override
    public String getLicenseFilename() {
        return "license.txt";
    }

    @Override
    public String getMailRecipients() {
        return null;
    }

    @Override
    public String getMailSender() {
        return null;
    }

    @Override
    public Session getMailSession() {
        return null;
    }

    /**
     * Role names: TestSession.isInRole grants only the user role value "iolapUser", so a test
     * session holds none of the manager, admin or power-user roles, while checkRole below grants
     * any role.
     */
    @Override
    public String getManagerRole() {
        return "iolapManager";
    }

    @Override
    public int getMaxEventAge() {
        return 60 * 60;
    }

    @Override
    public IRepository getRepository() {
        return repository;
    }

    @Override
    public String getServerName() {
        return "TestServer";
    }

    @Override
    public ISessionManager getSessionManager() {
        return sessionManager;
    }

    @Override
    public long getTempModelShutdownTime() {
        return 60 * 60;
    }

    @Override
    public long getTransactionTimeout() {
        return 120000;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    public String getDataFolder() {
        return "data";
    }

    @Override
    public int getMaxMemoryNodeCount() {
        return 10000;
    }

    @Override
    public int getPersistentCollectionLimit() {
        return 5000;
    }

    @Override
    public String getAdminRole() {
        return "iolapAdmin";
    }

    @Override
    public String getPowerUserRole() {
        return "iolapPowerUser";
    }

    @Override
    public String getUserRole() {
        return "iolapUser";
    }

    /**
     * Grants every role check: both the request and the role name are ignored and the answer is
     * always true.
     */
    @Override
    public boolean checkRole(Object request, String adminRole) {
        return true;
    }

    /**
     * Only one task worker is requested; BasicTestImpl.init waits until TaskManager lists no tasks
     * and the model is online before a test starts.
     */
    @Override
    public int getTaskWorkers()
    {
        return 1;
    }
}
