package com.selsario.skywalk.upgrade;

import com.selsario.skywalk.common.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSchema_3_5_0_1 extends AbstractDBUpgrade {
    /**
     * Written into the db_version row by upgradeSystemInfo, the last step of upgradeDB.
     */
    public static final String VERSION = "3.5.0.1";
    private static final Logger logger =
            LoggerFactory.getLogger(DBSchema_3_5_0_1.class);

    /**
     * The only stored version this class upgrades from; any other previousVersion makes upgrade
     * log a message and return with no changes.
     */
    private final String[] upgradableVersions = {"3.5.0.0"};

    @Override
    public void upgrade() {
        for (String v : upgradableVersions) {
            // On a match, upgradeDB runs once and the method returns, so the unsupported-version
            // log below is reached only when no entry equals previousVersion.
            if (previousVersion.equals(v)) {
                logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
                upgradeDB();
                return;
            }
        }
        logger.info("{} is not a supported version", previousVersion);
    }

    @Override
    public void restore() {
        String sql = "";

        // Restore tables and data
        if (tableExists("skywalk_system_info")) {

            // Revert the version row to the previous version
            sql = "UPDATE skywalk_system_info SET value=? WHERE name='db_version'";
            // Only the version row goes back to previousVersion; the scheduler row, the
            // constraint, the flag, the authority rows and the pool property added by upgradeDB
            // stay in place. With the table missing, nothing is done.
            jdbc.update(sql, previousVersion);
        }
    }

    @Override
    public String[] getUpgradableVersions() {
        return upgradableVersions;
    }

    /**
     * No catch wraps these calls, so an exception from a step without its own try, such as the
     * scheduler insert, the constraint or the role updates, stops every later step. Because
     * upgradeSystemInfo is last, db_version advances only after all earlier calls have returned.
     */
    protected void upgradeDB() {
        initReplicationSourceSchedules();
        addUpgradeDownloadDefaultFlag();
        addUniqueConstraintToDownloadInfoTable();
        updateAutoUpgradeDownloaderSchedule();
        upgradeAD();
        fixApplianceRole();
        fixReplicationRoleForLegacyZebi();
        upgradeDownloadTokenAndPathInfo("/zebi/apps/selsario-sra/Selsario-SRA-1.0.0.zip",
                "/zebi/apps/selsario-sra/IntelliFlash-SRA-1.0.3.zip");
        upgradeSystemInfo();
    }

    /**
     * Assigns role 4 to the user accounts of the machine accounts reserved for Zebi HA.
     */
    private void fixApplianceRole() {

        // The selects are nested: machine_account rows whose peer_host_name is
        // 'account_reserved_for_zebi_ha' give host names, those names select useraccount ids, and
        // every role row of those accounts gets role_id 4. With no matching machine account
        // nothing changes, and a rerun writes the same value again.
        String sql = "UPDATE useraccount_role SET role_id=4 WHERE useraccount_id in " +
                "(SELECT id FROM useraccount WHERE name in " +
                "(SELECT my_host_name FROM machine_account WHERE peer_host_name = '"
                + "account_reserved_for_zebi_ha" + "'))";
        jdbc.update(sql);

    }

    private void fixReplicationRoleForLegacyZebi() {

        // Either node name row may be absent, so the result holds zero, one or two rows.
        String query = "SELECT value FROM skywalk_system_info WHERE name='ha_peer_node' " +
                "or name='ha_local_node'";
        List<Map<String, Object>> resultList = jdbc.queryForList(query);
        boolean isLegacyHaNodeName = false;
        for (Map<String, Object> result : resultList) {

            Object value = result.get("value");
            // One non-null value without the "ha-controller-" prefix is enough. Null values or an
            // empty result leave the flag false, and no authority rows are inserted.
            if (value != null && !value.toString().startsWith("ha-controller-")) {

                isLegacyHaNodeName = true;
                break;
            }
        }

        if (isLegacyHaNodeName) {

            String tableName = "authority";
            String desc = "Legacy Replication Permission";
            Long roleId = new Long(2L);
            // Replication -> ha
            String sql = "INSERT INTO " + tableName +
                    "(owner_id, owner_type, feature, permission, description) " +
                    "SELECT ?, ?, ?, ?, ? " +
                    "WHERE NOT EXISTS (SELECT 1 FROM " + tableName +
                    " WHERE owner_id=? and owner_type=? and feature=?)";
            // Each row binds eight values. The first five feed the SELECT that is inserted, and
            // the last three repeat owner_id, owner_type and feature for the NOT EXISTS guard, so
            // a feature the role already has is skipped and reruns insert nothing.
            List<Object[]> batchArgs = new ArrayList<Object[]>();

            batchArgs.add(new Object[]{roleId, 1,
                    "ha", "*", desc,
                    roleId, 1, "ha"});

            // Replication -> upgrade
            batchArgs.add(new Object[]{roleId, 1,
                    "upgrade", "*", desc,
                    roleId, 1, "upgrade"});

            jdbc.batchUpdate(sql, batchArgs);
            logger.info("Update default authorities for role 'replication' on zebi upgraded from pre-2.1.2.");
        }
    }

    private void addUniqueConstraintToDownloadInfoTable() {

        String tableName = "download_token_and_path_info";
        String constraintName = "unique_constraint_download_path";
        String columnName = "download_path";
        // indexExists is checked with the constraint name; when it finds that name, the ALTER is
        // skipped, so a rerun does not add the constraint twice.
        if (!indexExists(tableName, constraintName)) {

                // This step has no try. If the ALTER fails, for example because download_path
                // already holds duplicate values, the exception leaves upgradeDB and the later
                // steps do not run.
                String sql =
                        "ALTER TABLE " + tableName + " ADD CONSTRAINT "
                                + constraintName + " UNIQUE (" + columnName + ")";
            // update and persist to database.
            jdbc.update(sql);
            logger.info("Table '{}' is upgraded with new unique constraint on '{}'.", tableName, columnName);

        }
    }

    private void upgradeSystemInfo() {

        String tableName = "skywalk_system_info";
        // A missing table aborts the whole upgrade. A failed UPDATE below is logged and
        // rethrown.
        if (!tableExists(tableName)) {

            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        } else {

            try {
            // Only the db_version row is touched; if that row is missing, the UPDATE matches
            // nothing and the version stays unset.
            String sql = "UPDATE "+tableName+" SET value='"+VERSION+"' WHERE name='db_version'";
            jdbc.update(sql);

            } catch (Exception e) {
                logger.error("Couldn't upgrade version of table '{}' ", tableName);
                throw new DBUpgradeException("Couldn't upgrade version of table '" + tableName + "'");
            }
            // in case nothing fails so far, consider the table now upgraded.
            logger.info("Table '{}' is upgraded.", tableName);
        }
    }

    /**
     * Add the upgrade download flag with default value 'true' if it is not there yet.
     */
    private void addUpgradeDownloadDefaultFlag() {

        // Here the flag lives in skywalk_common_info. Any failure, including a missing table, is
        // only logged, so upgradeDB continues with the next step.
        String tableName = "skywalk_common_info";
        try {
            // get current auto download flag value.
            String sql = "SELECT * FROM "+tableName+" where name = ?";
            List<Map<String,Object>> resultList =
                    jdbc.queryForList(sql, "upgrade_download_enabled");
            // Inserts only when no row named upgrade_download_enabled exists, so an existing value
            // is kept whatever it is.
            if (resultList.size() == 0) {
                sql = "INSERT INTO "+tableName+"(name, value) values(?, ?)";
                jdbc.update(sql, "upgrade_download_enabled", "true");
            }
        } catch (Exception e) {
            logger.error("Couldn't add 'Upgrade download enabled' default to table '{}' ", tableName);
        }
    }

    // Add ReplicationSource as an entry to scheduler table if not already there with a timer that runs every
    // 5 minutes.
    private void initReplicationSourceSchedules() {

        // Checking for entries to add into scheduler table for ReplicationSource.
        String sql = "SELECT * FROM scheduler WHERE worker_type = '" + "ReplicationSource" +
                "' and token = '" + "ReplicationSource" + "'";

        List<Map<String, Object>> result =
                jdbc.queryForList(sql);
        // Zero matching rows means the entry is missing; with one or more rows the step does
        // nothing.
        if (result.size() < 1) {

            Calendar cal = Calendar.getInstance();
            Timestamp ts = new Timestamp(cal.getTimeInMillis());

            String sql2 = "INSERT INTO scheduler(interval_type, minutes, worker_type, token, next_time, is_active, offset_minutes, hh, mm, day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            List<Object[]> batchArgs = new ArrayList<Object[]>();
            // The single row sets interval "Minute" every 5 minutes, a first run due now
            // (next_time is the current time), active, with offset, hh and mm at 0 and day null.
            // batchUpdate with one argument array runs the INSERT once.
            batchArgs.add(new Object[]{"Minute", new Integer(5), "ReplicationSource",
                    "ReplicationSource", ts, new Boolean(true), 0, 0, 0, null});

            logger.info("Inserted the new task to scheduler table: " + "ReplicationSource" + ".");
            jdbc.batchUpdate(sql2, batchArgs);
        }
    }

    /**
     * Reschedule the next run to a random time between 9PM and midnight.
     */
    private void updateAutoUpgradeDownloaderSchedule() {

        Calendar cal9PM = Calendar.getInstance();
        cal9PM.set(Calendar.HOUR_OF_DAY, 21);
        cal9PM.set(Calendar.MINUTE, 0);
        Random random = new Random();
        // nextInt(180) yields 0 to 179 minutes added to 21:00, so the run lands between 21:00 and
        // 23:59; for example, 95 gives 22:35. Seconds and milliseconds remain those of the current
        // moment.
        int randomMinutes = random.nextInt(180);
        cal9PM.add(Calendar.MINUTE, randomMinutes);

        // If the chosen time has already passed today, move it to tomorrow
        Calendar cal = Calendar.getInstance();
        // Example: if now is 23:10 and the pick was 22:35, the run moves to 22:35 on the next day,
        // and the hour and minute read below stay 22 and 35.
        if (cal.getTimeInMillis() > cal9PM.getTimeInMillis()) {
            cal9PM.add(Calendar.DAY_OF_MONTH, 1);
        }

        Timestamp ts = new Timestamp(cal9PM.getTimeInMillis());
        int hour   = cal9PM.get(Calendar.HOUR_OF_DAY);
        int minutes = cal9PM.get(Calendar.MINUTE);

        String tableName = "scheduler";
        if (tableExists(tableName)) {
            String sql = "UPDATE "+tableName+" SET next_time = ? , hh = ? , mm = ? WHERE worker_type = ?";
            // Every scheduler row with worker_type AutoUpgradeDownloader gets the new next_time,
            // hh and mm. With no matching row nothing changes, and with the table missing the step
            // is skipped without a log.
            jdbc.update(sql, ts, hour, minutes, "AutoUpgradeDownloader");
            logger.info("Table '{}' is updated to reschedule AutoUpgradeDownloader task.", tableName);
        }
    }

    /**
     * If the previous appliance is AD, then following changes needed:
     *    adding "default computers OU" property to ad-config property in system pool meta-data.
     */
    private void upgradeAD() {

        // Both handles start as null, so the finally block disposes only what was actually opened.
        ZFSObject zfsObject = null;
        LibZFS libzfs = null;
        try {

            libzfs = new LibZFS();
            zfsObject = libzfs.open("ZebiSystem/system");
            String propertyKey = "adconfig:com.selsario.active_directory.config";
            String adConfigVal = zfsObject.getUserProperty(propertyKey);
            logger.info("ad-config property: " + adConfigVal);
            // An empty or missing property ends the step early; the finally block still disposes
            // both handles.
            if (StringUtil.isEmpty(adConfigVal)) {
                return ;
            }
            // check whether system is configured with Domain.
            String[] components = adConfigVal.split("#");
            // Only a DOMAIN value with exactly 10 "#"-separated fields is extended. After the
            // append it has 11 fields, so a rerun fails this check and does not append a second
            // OU.
            if (components[0].equals("DOMAIN")
                    && components.length == 10) {
                String firstLine = null;
                FileInputStream fis = null;
                String defaultOUFilePath = "/etc/default_computer_ou";
                try {
                    fis = new FileInputStream(defaultOUFilePath);
                    Scanner scanner = new Scanner(fis);
                    // Only the first line of the file is used; an empty file leaves firstLine
                    // null.
                    firstLine = scanner.hasNextLine() ? scanner.nextLine() : null;
                } catch (FileNotFoundException e) {
                    logger.info("Default domain OU property file is not available in {} ", defaultOUFilePath);
                } finally {
                     if (fis != null)
                         fis.close();
                }
                // A missing file, an empty file and an empty first line all fall back to
                // "Computers". Example: a 10-field value becomes that value followed by
                // "#Computers".
                if (StringUtil.isEmpty(firstLine)) {
                    firstLine = "Computers";
                }
                adConfigVal = adConfigVal.concat("#").concat(firstLine);
                zfsObject.setProperty(propertyKey, adConfigVal);
                logger.info("Domain OU property is updated in system pool which is already configured with" +
                        " Active Directory (Domain).");
                // Reads the property back after setting it, only to log what the pool now holds.
                adConfigVal = zfsObject.getUserProperty(propertyKey);
                logger.info("After ad-config Property set" + adConfigVal);
            }
        } catch (Exception e) {
            String error = "Error while upgrading the Domain OU in system pool property (in case system pool " +
                    "is configured with Active Directory (Domain)).";
            logger.error(error);
            logger.debug(error, e);
        } finally {
            if (zfsObject != null) {
                zfsObject.dispose();
            }
            if(libzfs != null) {
                 libzfs.dispose();
            }

        }
    }
}
