/*
 * Moves the database schema from the version swSchema reports to the injected required version,
 * either by running a chain of DBSchema classes or by re-running the current version's class.
 * execute() is the command entry point. It can report the stored version for -ccr, and otherwise
 * runs the upgrade and then may reset the admin password or clear admin 2FA. init() must give the
 * DataSource to SimpleJdbcDaoSupport before any template is used. Upgrade steps are loaded by
 * reflection from class names built from versions, and each one gets the shared template and
 * JdbcUtil before its upgrade() runs.
 */
package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.command.Executable;
import com.selsario.skywalk.common.dao.JdbcUtil;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.security.util.PasswordEncryptor;
import com.selsario.skywalk.security.util.PasswordEncryptor_1_0_0_0;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;
import org.springframework.transaction.annotation.Transactional;

public class DBUpgradeManager extends SimpleJdbcDaoSupport implements Executable, IDBUpgradeManager {
    @Logging
    private Logger logger;
    
    @Autowired
    private DataSource dataSource;
    
    @Autowired @Qualifier("pgJdbcUtil")
    private JdbcUtil jdbcUtil;
    
    @Autowired @Qualifier("requiredDBSchemaVersion")
    private Version requiredDBSchemaVersion;
    

    @Autowired
    private SwSchema_1_0_0_0 swSchema;
    
    @PostConstruct
    void init() {
        // Without this, getSimpleJdbcTemplate() has no DataSource to work with.
        setDataSource(dataSource);
    }

    @Override
    @Transactional
    public int upgrade() {
        
        // Exceptions are logged and turned into return code 1. Success returns 0.
        try {
            doUpgrade();
            return 0;
        } catch (Exception e) {
            logger.error("Error while upgrading DB schema", e);
            return 1;
        }
    }
    
    public String getDBVersion() {

        Version currentVersion = swSchema.getDBVersion();
        return currentVersion.toString();
    }
    
    @Transactional
    public void doUpgrade() throws Exception {


        Version targetVersion = requiredDBSchemaVersion;
        
        Version currentVersion = swSchema.getDBVersion();

        logger.info("Got this value for zebi force upgrade: {} current version:{} target version:{}", 
                forceUpgrade, currentVersion, targetVersion);

        // With equal versions, nothing runs unless forceUpgrade or internalServer is true. In that
        // case the current version's schema class is run again.
        if (targetVersion.equals(currentVersion)) {
            // zebi force upgrade is used to force rerun db-schema
            if (!forceUpgrade && !internalServer) {
                logger.info("Software and Database are at the same version.");
                logger.info("No upgrade is performed.");
            } else {
                logger.info("Software and Database are at the same version. But since forceUpgrade/internalServer is true, re-running the latest db-schema again..");
                runCurrentVersionDBUpgrade(currentVersion);
            }
            return;
        }
        logger.info("Compute database upgrade path from version {} to {}", currentVersion.toString(), targetVersion.toString());
        
        List<DBUpgrade> upgradePath = computeUpgradePath(currentVersion, targetVersion);
        // A null path becomes an IllegalStateException, which upgrade() logs before returning 1.
        if (upgradePath == null) {
            throw new IllegalStateException("No database upgrade path from version " + currentVersion + " to " + targetVersion);
        }
        
        // Steps run from oldest to newest. An exception in one step propagates out and skips all
        // later steps.
        for (DBUpgrade target : upgradePath) {
            target.setSimpleJdbcTemplate(getSimpleJdbcTemplate());
            target.setJdbcutil(jdbcUtil);
            target.upgrade();
        }
    }

    @Value("${zebi.upgrade.force}")
    private boolean forceUpgrade;
    
    @Value("${selsario.internal.server}")
    private boolean internalServer;
    
    /**
     * 
     * 
     * <p>zebi DbSchema for the current version upgrades from the previous version
     * so when force upgrade is on, we want to run upgrade from the previous version
     * to effectively re-run the db schema for the current version
     * 
     * @param currentVersion
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    private void runCurrentVersionDBUpgrade(Version currentVersion) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // The text toFileString returns must match a class suffix such as _3_11_6_3, or
        // Class.forName throws.
        String className = "com.selsario.skywalk.upgrade.DBSchema" + currentVersion.toFileString();
        DBUpgrade upgrader = (DBUpgrade)(Class.forName(className).newInstance());
        
        String[] upgradableVersions = upgrader.getUpgradableVersions();
        String previousVersion = null;
        
        if (upgradableVersions.length > 0) {
            previousVersion = upgradableVersions[upgradableVersions.length-1];
        }
        if (previousVersion != null) {
            upgrader.setPreviousVersion(previousVersion);
            upgrader.setSimpleJdbcTemplate(getSimpleJdbcTemplate());
            upgrader.setJdbcutil(jdbcUtil);
            upgrader.upgrade();
        }
    }

    protected List<DBUpgrade> computeUpgradePath(Version origin, Version target) 
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (target.equals(origin)) {
            // A mutable list is returned because each level of the recursion appends to it on the
            // way back.
            return new ArrayList<DBUpgrade>(10);
        }
        
        // Reaching version "0" ends a branch without a path. A version with no DBSchema class
        // throws ClassNotFoundException instead of returning null.
        if (target.equals(new Version("0"))) {
            // cannot compute to a valid upgrade path
            return null;
        }
        
        String className = "com.selsario.skywalk.upgrade.DBSchema" + target.toFileString();
        DBUpgrade upgrader = (DBUpgrade)(Class.forName(className).newInstance());
        
        String[] upgradableVersions = upgrader.getUpgradableVersions();
        List<DBUpgrade> list = null;
        for (String newTarget : upgradableVersions) {
            list = computeUpgradePath(origin, new Version(newTarget));
            if (list != null) {
                // The step is told which version it starts from, so its own upgrade() check
                // passes.
                upgrader.setPreviousVersion(newTarget);
                list.add(upgrader);
                return list;
            }
        }
        
        return null;
    }

    @Override
    public int execute(String[] args, BeanFactory factory) {
        
        try {
            // -ccr only reports and does not upgrade. The version is printed without a newline,
            // and equal versions (a comparison of 0) give exit code 3.
            if (args.length >= 2 && "-ccr".equals(args[0])) {
                String ccrVersion = args[1];
                String dbVersion = getDBVersion();
                int comparison = compareVersions(ccrVersion, dbVersion);
                System.out.print("Result:" + dbVersion);
                // exit code is the version comparison shifted by 3
                return comparison + 3;
                
            }
            // The upgrade runs first so disable2FA finds the columns added in 3.11.5.0. Its return
            // code is the exit code, also after the options below have run.
            int upgraded = upgrade();
            // These options run after the upgrade even when upgrade() returned 1, and they do not
            // change the returned code.
            if (args.length >= 2 && "-adminpwd".equals(args[0])) {
                updateAdminPwd(args[1]);
            } else if (args.length >= 1 && "-disable2fa".equals(args[0])) {
                disable2FA();
            }
            return upgraded;
        } catch (Exception e) {
            logger.error("Fail to upgrade.", e);
            return 1;
        }
    }
    
    /**
     * Encrypts the given password with PasswordEncryptor_1_0_0_0 and stores it on the useraccount
     * row named admin, using a batch of one.
     */
    protected void updateAdminPwd(String pwd) {
        String sql = "UPDATE useraccount set password=? WHERE name=?";
        List<Object[]> batchArgs = new ArrayList<Object[]>();
        PasswordEncryptor enc = new PasswordEncryptor_1_0_0_0();
        batchArgs.add(new Object[] { enc.encryptPassword(pwd), "admin" });
        getSimpleJdbcTemplate().batchUpdate(sql, batchArgs);
    }
    
    protected void disable2FA() {
        String sql = "UPDATE useraccount set isUsing2FA=?, "
                + "secret=? WHERE name=?";
        List<Object[]> batchArgs = new ArrayList<Object[]>();
        // Sets the admin's isUsing2FA to false and clears the secret.
        batchArgs.add(new Object[] {false, null, "admin" });
        getSimpleJdbcTemplate().batchUpdate(sql, batchArgs);
    }
    
    /**
     * The sign of the result follows ccr compared with db. execute() turns this into an exit code.
     */
    protected int compareVersions(String ccr, String db) {
        
        Version ccrVersion = new Version(ccr);
        Version currentVersion = new Version(db);
        
        return ccrVersion.compareTo(currentVersion);
        
    }
    
    


}
