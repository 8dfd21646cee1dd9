/*
 * Manages one pool's embedded Derby database under /<poolName>/Database: getDataSource opens,
 * creates and upgrades it on demand, getDao caches one DAO per class bound to it, and the release,
 * shutdown, export and destroy methods tear it down. The state these share is the dataSource's
 * closed flag, the DAO cache and two volatile flags (cooling off and creating pool). While either
 * flag is set, getDataSource refuses to reopen a closed or missing database. dbMutex serializes
 * opening and creation against teardown. Each teardown raises cooling off first, then closes the
 * source, clears cached DAOs and shuts Derby down, so nothing reopens the database partway
 * through. An empty pool name bypasses all of this and yields the service's pgDataSource.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.common.dao.SimpleDataSource;
import com.selsario.skywalk.common.exception.DaoException;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.service.PoolResourceService;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is to manage pool embedded DB resources.
 * All users of embedded database should use this class for access.
 *
 */
public class PoolResource {

    private static final Logger logger = LoggerFactory.getLogger(PoolResource.class);

    private final String poolName;
    private final PoolResourceService poolResourceService;
    private final SimpleDataSource dataSource;
    /**
     * Keyed by DAO class name, one instance per class bound to dataSource; every teardown clears
     * it so DAOs are rebuilt after a reopen.
     */
    private final Hashtable<String, JdbcBaseDao<?>> daoMap = new Hashtable<>();
    private final String dbUrl;
    private final String dbPath;
    private final File poolDirectory;
    private final File localDirectory;
    private final File replicaDirectory;
    /**
     * Existence of service.properties inside the database directory is the test used throughout
     * for whether the database has been created.
     */
    private final File dbFile;

     // this is to protect db status while pool resources are being opened or released
     // Also, this will serialize the creation of the database in separate threads.
    private final Object dbMutex = new Object();

    /**
     * Volatile so that the unlocked first check in getDataSource sees flags set by teardown
     * threads.
     */
    private volatile boolean isCoolingOff = false;
    private volatile boolean isCreatingPool = false;

    private static final String DERBY_CREATE_DATABASE_FAILED = "XJ041";
    private static final String DERBY_SERVICE_PROPERTIES_MISSING = "XBM0A";

    /**
     * For poolName "tank": dbPath is /tank/Database, the URL is jdbc:derby:/tank/Database, the
     * marker is /tank/Database/service.properties, and the directories are /tank, /tank/Local and
     * /tank/Replica; nothing on disk is touched here.
     */
    public PoolResource(String poolName, PoolResourceService poolResourceService) {
        this.poolName = poolName;
        this.poolResourceService = poolResourceService;
        this.dbPath = "/" + poolName + "/Database";
        this.dbUrl = "jdbc:derby:" + this.dbPath;

        this.poolDirectory = new File("/" + poolName);
        this.localDirectory = new File("/" + poolName + "/Local");
        this.replicaDirectory = new File("/" + poolName + "/Replica");
        this.dbFile = new File(this.dbPath + "/" + "service.properties");

        this.dataSource = new SimpleDataSource();
        this.dataSource.setDriver(poolResourceService.embeddedDriver);
        this.dataSource.setUrl(this.dbUrl);

        // start closed so that the first getDataSource call opens it
        this.dataSource.close();
    }

    /**
     * True while either flag is set; getDataSource throws DaoException instead of opening or
     * creating the database during this time.
     */
    public boolean isCoolingOffPeriod() {
        return this.isCoolingOff || this.isCreatingPool;
    }

    public void startCreatingPool() {
        this.isCreatingPool = true;
    }

    public void finishCreatingPool() {
        this.isCreatingPool = false;
    }

    public void startCoolingOffPeriod() {
        this.isCoolingOff = true;
    }

    public void stopCoolingOffPeriod() {
        this.isCoolingOff = false;
    }

    /**
     * The pool named ZebiSystem needs only its pool directory; any other pool also needs Local and
     * Replica, and createDatabaseIfNotExists treats a false result as not mounted.
     */
    public boolean poolDirectoryExists() {
        if (this.poolName.equals("ZebiSystem")) {
            return this.poolDirectory.isDirectory();
        } else {
            return this.poolDirectory.isDirectory() &&
                    this.localDirectory.isDirectory() &&
                    this.replicaDirectory.isDirectory();
        }
    }

    /**
     * getDataSource runs first, so the database is opened, created or upgraded (or the call fails)
     * before any DAO is built; daoClass needs a no-argument constructor and must extend
     * JdbcBaseDao, otherwise the failure is wrapped in DaoException.
     */
    @SuppressWarnings("unchecked")
    public <T> T getDao(Class<T> daoClass) {
        DataSource ds = getDataSource();
        String daoName = daoClass.getName();
        JdbcBaseDao<?> dao = daoMap.get(daoName);

        if (dao == null)             {
            try {
                dao = (JdbcBaseDao<?>) daoClass.newInstance();
                dao.setDSource(ds);
                dao.setLogger(LoggerFactory.getLogger(daoClass));
                dao.init();
                // Cached only after init succeeds, so a failed init leaves nothing behind and the
                // next call tries again.
                daoMap.put(daoName, dao);
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new DaoException(e);
            }
        }
        return (T) dao;
    }

    /*
    * This method is to check the availability of the pool embedded DB resource and open it if necessary.
    */
    public DataSource getDataSource() {
        // Without a pool name the service's pgDataSource is returned and the cooling-off checks
        // are skipped.
        if (StringUtil.isEmpty(this.poolName)) {
            return poolResourceService.pgDataSource;
        }

        // Fast path without the lock when the source is open and the marker exists; otherwise
        // cooling off is checked before locking so callers fail quickly during teardown.
        if (this.dataSource.closed || !this.dbFile.exists()) {
            if (isCoolingOffPeriod()) {
                throw new DaoException("Pool " + this.poolName + " is unavailable.");
            }

            synchronized (this.dbMutex) {
                // Checked again under the lock because a teardown may have raised the flag while
                // this thread waited on dbMutex.
                if (isCoolingOffPeriod()) {
                    throw new DaoException("Pool " + this.poolName + " is unavailable.");
                }

                if (!this.dbFile.exists())            {
                    // The marker vanished while the source was still open, so the running Derby
                    // instance is closed and shut down before creating a fresh database.
                    if (!this.dataSource.closed) {
                        this.dataSource.close();
                        shutdownPoolDB();
                    }

                    // Passing true allows a single cleanup-and-retry when Derby finds the folder
                    // without service.properties.
                    createDatabaseIfNotExists(true);
                }

                if (this.dataSource.closed && this.dbFile.exists()) {
                    // The upgrade runs on each reopen before the shared source opens; if it
                    // throws, the source stays closed and the next call repeats the attempt.
                    upgradeDatabase();
                    this.dataSource.open();
                }
            }
        }

        return this.dataSource;
    }

    /*
    * This method tries to shutdown all connections to the pool embedded DB.
    */
    public void releasePoolResources() {
        // Does nothing if already cooling off or creating; unlike the other teardowns it never
        // clears the flag, so the database stays unavailable until stopCoolingOffPeriod is called.
        if (!isCoolingOffPeriod()) {
            this.poolResourceService.shutdownPoolLevelRRDMonitoring(this.poolName);
            startCoolingOffPeriod();
            this.poolResourceService.abandonReplications(this.poolName);
            this.poolResourceService.abandonS3Backups(this.poolName);
            this.poolResourceService.abandonS3Restores(this.poolName);
            this.poolResourceService.abandonDatasetAudit(this.poolName, PoolEventTypeIF.POOL_EXPORT_IN_PROGRESS.name());

            // Close, DAO clear and Derby shutdown happen under dbMutex so they cannot interleave
            // with an open or creation inside getDataSource.
            synchronized (this.dbMutex) {
                this.dataSource.close();
                this.daoMap.clear();
                shutdownPoolDB();
            }
        }
    }

    /*
    * This method quiesces the pool and shuts down the pool embedded DB
    * by shutting down all connections.
    */
    public synchronized void shutdownPoolResources(PoolResourceCallback caller, boolean autoCooling) {
        // Runs one at a time with export and destroy because all three synchronize on this object;
        // the pool is quiesced first, and abandonDatasetAudit gets the caller's operation or
        // POOL_EXPORT_IN_PROGRESS when caller is null.
        try {
            this.poolResourceService.quiescePool(this.poolName);
            this.poolResourceService.shutdownPoolLevelRRDMonitoring(this.poolName);
            /*
             * turn on the cooling off period so that the DB is not reopened
             * while pool resources are being shut down;
             * it is turned off again at the end only if autoCooling is set
             **/
            startCoolingOffPeriod();
            this.poolResourceService.abandonReplications(this.poolName);
            this.poolResourceService.abandonS3Backups(this.poolName);
            this.poolResourceService.abandonS3Restores(this.poolName);
            this.poolResourceService.abandonDatasetAudit(this.poolName, PoolResourceCallback.getOp(caller));

            synchronized (this.dbMutex) {
            this.dataSource.close();
                this.daoMap.clear();
                shutdownPoolDB();
            }

            if (caller != null) {
                // The callback runs after Derby is shut down, while cooling off is still set.
                caller.callback();
            }
        } finally {
            // With autoCooling false the pool stays unavailable after return, even if an exception
            // escaped.
            if (autoCooling) {
                stopCoolingOffPeriod();
            }
        }
    }

    /**
     * This method stops/disables all pool services and releases FC/iscsi targets.
     */
    public synchronized void exportPoolResources(boolean keepView, PoolResourceCallback caller) {
        // Same teardown as shutdownPoolResources without quiescing; logical units and default
        // targets are removed only after the database is shut down, and the finally block clears
        // cooling off even on failure.
        try {
            this.poolResourceService.shutdownPoolLevelRRDMonitoring(this.poolName);
            startCoolingOffPeriod();
            this.poolResourceService.abandonReplications(this.poolName);
            this.poolResourceService.abandonS3Backups(this.poolName);
            this.poolResourceService.abandonS3Restores(this.poolName);
            this.poolResourceService.abandonDatasetAudit(this.poolName, PoolResourceCallback.getOp(caller));

            synchronized (this.dbMutex) {
                this.dataSource.close();
                this.daoMap.clear();
                shutdownPoolDB();
            }
            this.poolResourceService.tryDeleteLuByPool(this.poolName, keepView);
            this.poolResourceService.unconfigureDefaultTargets(this.poolName);

            if (caller != null) {
                caller.callback();
            }
        } finally {
            stopCoolingOffPeriod();
        }
    }

    /**
     * This method stops/disables all pool services and releases FC/iscsi targets.
     */
    public synchronized void destroyPoolResources(PoolResourceCallback caller) {
        try {
            this.poolResourceService.shutdownPoolLevelRRDMonitoring(this.poolName);
            startCoolingOffPeriod();
            this.poolResourceService.abandonReplications(this.poolName);
            this.poolResourceService.abandonS3Backups(this.poolName);
            this.poolResourceService.abandonS3Restores(this.poolName);
            this.poolResourceService.abandonDatasetAudit(this.poolName, PoolResourceCallback.getOp(caller));

            synchronized (this.dbMutex) {
                this.dataSource.close();
                this.daoMap.clear();
                shutdownPoolDB();
            }
            // Destroy always passes false where export passes the caller's keepView.
            boolean keepView = false;
            this.poolResourceService.tryDeleteLuByPool(this.poolName, keepView);
            this.poolResourceService.unconfigureDefaultTargets(this.poolName);

            if (caller != null) {
                caller.callback();
            }
        } finally {
            stopCoolingOffPeriod();
        }
    }

    private void upgradeDatabase() {
        // A separate source on the same URL is handed to upgradeManager; a missing manager or a
        // nonzero result throws DaoException out of getDataSource.
        SimpleDataSource ds = new SimpleDataSource();
        ds.setDriver(this.poolResourceService.embeddedDriver);
        ds.setUrl(this.dbUrl);

        if ((this.poolResourceService.upgradeManager == null) || (this.poolResourceService.upgradeManager.upgrade(this.poolName, ds) != 0)) {
            logger.error("Unable to upgrade {}", this.poolName);
            throw new DaoException("Unable to upgrade pool DB " + this.poolName);
        }
    }

    /*
     * This method is to cleanup pool embedded DB folder.
     */
    private void cleanupDatabaseFolder() {
        // Acts only when the marker is absent: copies Database to Database.bak, then deletes
        // Database so Derby can create it fresh; errors are logged, not thrown, leaving the
        // retried creation to report failure.
        if (!this.dbFile.exists()) {
            try {
                File dbDir = new File(this.dbPath);
                File backupDir = new File(this.dbPath + ".bak");

                FileUtil.copyDirectory(dbDir, backupDir);
                FileUtil.deleteDirectory(dbDir);
                logger.info("Successfully cleaned up pool DB directory {}", this.dbPath);
            }
            catch (Exception e) {
                logger.error("Unable to clean up pool DB directory {}", this.dbPath, e);
            }
        }
    }

    /*
     * This method creates the pool embedded DB if needed. When Derby reports that service.properties
     * is missing, the DB folder is backed up and removed, and creation is retried once.
     */
    private void createDatabaseIfNotExists(boolean retryOnError) {
        SimpleDataSource ds = new SimpleDataSource();
        ds.setDriver(this.poolResourceService.embeddedDriver);
        ds.setUrl(this.dbUrl + ";create=true");

        Connection conn = null;

        // A pool whose directories are missing fails here with a not-mounted error instead of
        // attempting creation.
        if (!poolDirectoryExists()) {
            throw new DaoException("Pool " + this.poolName + " is not mounted.");
        }

        try {
            conn = ds.getConnection();
            logger.info("database ready for pool {}", this.poolName);
        }
        catch (SQLException se) {
            // Only DERBY_CREATE_DATABASE_FAILED chained with DERBY_SERVICE_PROPERTIES_MISSING
            // triggers cleanup; the retry passes false, so a second failure throws instead of
            // looping.
            if (retryOnError && DERBY_CREATE_DATABASE_FAILED.equals(se.getSQLState())) {
                SQLException ne = se.getNextException();

                if ((ne != null) && DERBY_SERVICE_PROPERTIES_MISSING.equals(ne.getSQLState())) {
                    cleanupDatabaseFolder();
                    createDatabaseIfNotExists(false);
                    return;
                }
            }

            throw new DaoException("Unable to create database for pool " + this.poolName, se);
        }
        finally {
            try {
                // The connection exists only to trigger creation; close errors are logged at trace
                // and ignored.
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ce) {
                logger.trace(ce.getMessage());
            }
        }
    }

    /**
     * Derby reports a successful shutdown by throwing SQLException, so the catch is the normal
     * path; any exception is swallowed, making this harmless when the database is not running.
     */
    private void shutdownPoolDB() {
        try {
            SimpleDataSource ds = new SimpleDataSource();
            ds.setDriver(this.poolResourceService.embeddedDriver);
            ds.setUrl(this.dbUrl  + ";shutdown=true");
            ds.getConnection();
        }
        catch (Exception e) {
            logger.info("database has been shutted down for {} ", this.poolName);
        }
    }

    /**
     * May run when the garbage collector reclaims this object, shutting down the pool database if
     * it is still running.
     */
    @Override
    protected void finalize() throws Throwable {
        shutdownPoolDB();
    }

    public String getPoolName() {
        return poolName;
    }
}
