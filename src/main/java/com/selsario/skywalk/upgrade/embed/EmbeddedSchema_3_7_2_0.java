package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.upgrade.DBUpgradeException;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads inherited state set by the manager before upgrade() or restore() is called:
 * previousVersion, poolName, jdbc, embeddedUpgradeService and the tableExists/columnExists
 * helpers.
 */
public class EmbeddedSchema_3_7_2_0 extends AbstractEmbeddedDBUpgrade {

    /**
     * upgradeSystemInfo writes this as the db_version value, which the manager's
     * getCurrentEmbeddedSchemaVersion reads back to decide whether any upgrade is needed.
     */
    public static final String VERSION = "3.7.2.0";
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_7_2_0.class);

    private final String[] upgradableVersions = {"3.7.1.0"};

    @Override
    public void upgrade() {
        if (previousVersion.equals(upgradableVersions[0])) {
            logger.info("Upgrade Database from version {} to {}", previousVersion,
                    VERSION);
            upgradeDB();
        } else {
            // An unsupported version is only logged and no exception is raised, so the manager
            // treats this step as done and goes on to the next one.
            logger.info("{} is not a supported version", previousVersion);
        }
    }

    @Override
    public void restore() {
        String sql = "";

        // Removes just the system-info table, if present; nothing else that upgradeDB created is
        // touched here.
        if (tableExists("skywalk_system_info")) {
            sql = "DROP TABLE skywalk_system_info";
            jdbc.update(sql);
        }
    }

    @Override
    public String[] getUpgradableVersions() {
        // The manager reads this for path computation and, on a forced re-run, takes its last
        // entry as the previous version.
        return upgradableVersions;
    }

    /**
     * The steps run in this fixed order with no try block, so the first exception stops the
     * sequence; the manager catches it, logs it and returns 1. Because db_version was not yet
     * rewritten, the next call to the manager computes the same path and retries, and tables
     * already created are skipped by their checks.
     */
    protected void upgradeDB() {
        // The three migration tables declare no foreign keys, so the database does not enforce
        // their creation order; migration_task and migration_status only store a
        // migration_config_id value.
        createMigrationConfigTable();
        createMigrationTaskTable();
        createMigrationStatusTable();

        addInternalDefaultIscsiTargetAndTargetGroup();
        addPoolResourceGroupProperty();

        // The column check makes this repeatable, but replication_task itself is not checked here,
        // so the ALTER needs that table to exist already.
        addSyncrepColumnToReplicationTask();
        changeIscsiInitiatorName();

        // When these six S3 tables already exist, nothing is logged, unlike the migration tables,
        // which log a warning.
        createS3ConsistencyRecordTable();
        createS3BackupConfigTable();
        createS3BackupTaskTable();
        createS3RestoreTaskTable();
        createS3RestoreProcessTable();
        createS3BackupHistoryTable();

        // Runs after all schema changes, so a failure in the pool upgrade also leaves db_version
        // at the old value.
        upgradePool();
        // this must be the last action.
        upgradeSystemInfo();
    }

    private void upgradePool() {
        embeddedUpgradeService.upgradePool(poolName);
    }

    private void changeIscsiInitiatorName() {
        // Only the pool named ZebiSystem gets the HA initiator-name change; every other pool skips
        // it.
        if (poolName.equals("ZebiSystem")) {
            embeddedUpgradeService.getHAService().changeIscsiInitiatorName();
        }
    }

    private void createMigrationTaskTable() {
        // An existing table is left as it is, even if its columns differ from the definition
        // below.
        if (!tableExists("migration_task")) {
            logger.info("Creating {}", "migration_task");

            // The id column is GENERATED ALWAYS AS IDENTITY, so inserts must omit it and let the
            // database assign the values.
            String sql = "CREATE TABLE migration_task" + "("
                    + "id bigint GENERATED ALWAYS AS IDENTITY, "
                    + "migration_config_id bigint, " + "src_pool_name varchar(1024), "
                    + "local boolean, "
                    + "src_project_name varchar(1024), "
                    + "src_dataset_name varchar(1024), "
                    + "dst_host_name varchar(1024), "
                    + "dst_pool_name varchar(1024), "
                    + "dst_project_name varchar(1024), "
                    + "dst_dataset_name varchar(1024) , "
                    + "completed int" + ")";
            jdbc.update(sql);
            logger.info("Table '{}' is created.", "migration_task");
        } else {
            logger.warn("Table '{}' exists already", "migration_task");
        }
    }

    private void createMigrationConfigTable() {
        if (!tableExists("migration_config")) {
            logger.info("Creating {}", "migration_config");

            String sql = "CREATE TABLE migration_config" + "("
                    + "id bigint GENERATED ALWAYS AS IDENTITY, "
                    + "guid varchar(128), " + "src_pool_name varchar(1024), "
                    + "src_project_name varchar(1024), "
                    + "src_dataset_list varchar(32000), "
                    + "dst_host_name varchar(1024), " + "dst_guid varchar(128), "
                    + "dst_pool_name varchar(1024), "
                    + "dst_project_name varchar(1024), "
                    + "dst_dataset_name varchar(1024), " + "views varchar(32000), "
                    + "snapshot_start_time bigint," + "schedule boolean,"
                    + "src_host_name varchar(1024), " + "src_guid varchar(128), "
                    + "src_config boolean,"
                    + "schedule_time bigint ," + "automatic_cut_over boolean, "
                    + "test_host_connectivity boolean,"
                    + "paused boolean , " + "job_id varchar(128), "
                    + "completed boolean, " + "dst_cleanup_pending int , "
                    + "src_failure_cleanup_pending boolean ,"
                    + "dst_cutover_pending boolean" + ")";
            jdbc.update(sql);
            logger.info("Table '{}' is created.", "migration_config");
        } else {
            logger.warn("Table '{}' exists already", "migration_config");
        }
    }

    private void createMigrationStatusTable() {
        if (!tableExists("migration_status")) {
            logger.info("Creating {}", "migration_status");

            String sql = "CREATE TABLE migration_status" + "("
                    + "id bigint GENERATED ALWAYS AS IDENTITY, "
                    + "guid varchar(128), " + "migration_config_id bigint,"
                    + "start_time bigint," + "migration_preparation varchar(32000),"
                    + "migration_configured varchar(32000),"
                    + "migration_started varchar(32000),"
                    + "migration_transfer_completed varchar(32000),"
                    + "migration_connection_established varchar(32000),"
                    + "migration_finished varchar(32000),"
                    + "end_time bigint, " + "transferred_data bigint,"
                    + "average_speed bigint," + "current_state int, "
                    + "err_msg varchar(32000) , " + "err_message_for_user varchar(32000),"
                    + "err_code varchar(128)," + "parent_id bigint,"
                    + "base_dataset_name varchar(32000)" + ")";
            jdbc.update(sql);
            logger.info("Table '{}' is created.", "migration_status");
        } else {
            logger.warn("Table '{}' exists already", "migration_status");
        }
    }

    private void addInternalDefaultIscsiTargetAndTargetGroup() {
        // Only the two exact local pool names are excluded; any other name, including an
        // unexpected one, gets the default iSCSI target configured.
        if (poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool")) {
            // Do not enable iSCSI on Local Pool
        } else {
            embeddedUpgradeService.getIscsiService().configureDefaultIscsiTarget(poolName, true);
        }
    }

    protected void upgradeSystemInfo() {
        String tableName = "skywalk_system_info";
        // A missing system-info table stops the upgrade: the unchecked DBUpgradeException
        // propagates out of upgrade() and the manager reports failure with 1.
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }
        String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='"
                + "db_version" + "'";
        jdbc.update(sql);
        logger.info("Table '{}' is upgraded.", tableName);
    }

    private void createS3ConsistencyRecordTable() {
        String table = "s3_consistency_record";

        if (!tableExists(table)) {
            String sql = "CREATE TABLE " + table + " (id bigint GENERATED ALWAYS AS IDENTITY, "
                    + "bucket_name varchar(1024), "
                    + "s3_key varchar(1024), "
                    + "type varchar(32), "
                    + "last_modified bigint" + ")";
            jdbc.update(sql);
        }
    }

    private void createS3BackupTaskTable() {
        String table = "s3_backup_task";

        if (!tableExists(table)) {
            String sql = "CREATE TABLE " + table + " (id bigint GENERATED ALWAYS AS IDENTITY, "
                    + "config_guid varchar(128), "
                    + "dataset_path varchar(4096), "
                    + "dataset_guid varchar(128), "
                    + "project_guid varchar(128), "
                    + "start_snapshot varchar(256), "
                    + "start_snapshot_guid varchar(128), "
                    + "end_snapshot varchar(256), "
                    + "end_snapshot_guid varchar(128), "
                    + "compress boolean, "
                    + "dedup boolean, "
                    + "exec_order integer, "
                    + "estimated_bytes bigint, "
                    + "sent_bytes bigint, "
                    + "chunk_number integer, "
                    + "chunk_size bigint, "
                    + "resumeable_part integer, "
                    + "part_size integer, "
                    + "auto_snapshot boolean, "
                    + "project_upload_snapshot boolean, "
                    + "resume_upload_id varchar(256), "
                    + "completed boolean" + ")";

            jdbc.update(sql);
            logger.info("Created table {}", table);
        }
    }

    private void createS3RestoreTaskTable() {
        String table = "s3_restore_task";

        if (!tableExists(table)) {
            String sql = "CREATE TABLE " + table + " (id bigint GENERATED ALWAYS AS IDENTITY, "
                    + "process_guid varchar(128), "
                    + "target_dataset_path varchar(4096), "
                    + "config_guid varchar(128), "
                    + "dataset_guid varchar(128), "
                    + "project_guid varchar(128), "
                    + "start_snapshot varchar(256), "
                    + "start_snapshot_guid varchar(128), "
                    + "end_snapshot varchar(256), "
                    + "end_snapshot_guid varchar(128), "
                    + "compress boolean, "
                    + "dedup boolean, "
                    + "exec_order integer, "
                    + "estimated_bytes bigint, "
                    + "downloaded_bytes bigint, "
                    + "num_chunks integer, "
                    + "chunk_size bigint, "
                    + "part_size bigint, "
                    + "completed boolean, "
                    + "snapshot_version varchar(32)" + ")";

            jdbc.update(sql);
            logger.info("Created table {}", table);
        }
    }

    private void createS3RestoreProcessTable() {
        String table = "s3_restore_process";

        if (!tableExists(table)) {
            // Unlike the other new tables, s3_restore_process has no identity column, so rows can
            // be told apart only by guid, which has no uniqueness constraint.
            String sql = "CREATE TABLE " + table + " ("
                    + "guid varchar(128), "
                    + "config_guid varchar(128), "
                    + "dataset_guid varchar(128), "
                    + "dataset_name varchar(4096), "
                    + "target_dataset varchar(4096), "
                    + "estimated_bytes bigint, "
                    + "target_guid varchar(128), "
                    + "snapshot_guid varchar(128), "
                    + "snapshot_name varchar(256), "
                    + "project_mountpoint varchar(4096), "
                    + "project_guid varchar(128), "
                    + "paused boolean, "
                    + "completed boolean" + ")";

            jdbc.update(sql);
            logger.info("Created table {}", table);
        }
    }

    private void createS3BackupConfigTable() {
        String table = "s3_backup_config";

        if (!tableExists(table)) {
            String sql = "CREATE TABLE " + table + " (id bigint GENERATED ALWAYS AS IDENTITY, "
                    + "guid varchar(128), "
                    + "pool_name varchar(512), "
                    + "pool_guid varchar(128), "
                    + "project_path varchar(1028), "
                    + "project_guid varchar(128), "
                    + "scope_option varchar(16), "
                    + "include_ds varchar(32000), "
                    + "exclude_ds varchar(32000), "
                    + "compress boolean, "
                    + "dedup boolean, "
                    + "last_snapshot_name varchar(256), "
                    + "last_backup_timestamp bigint, "
                    + "sparse boolean, "
                    + "disabled boolean, "
                    + "paused boolean, "
                    + "last_failed boolean, "
                    + "num_full_backups integer, "
                    + "backups_to_keep_incrementals integer, "
                    + "keep_all_incrementals boolean, "
                    + "incremental_schedule_id integer, "
                    + "full_schedule_id integer, "
                    + "target_guid varchar(256), "
                    // indicate last backup is full backup or not
                    + "last_backup_full boolean,"
                    // indicate last backup is manual backup or not
                    + "last_backup_manual boolean,"
                    + "error_message varchar(2048)" + ")";

            jdbc.update(sql);
            logger.info("Created table {}", table);
        }
    }

    private void createS3BackupHistoryTable() {
        String table = "s3_backup_history";

        if (!tableExists(table)) {
            String sql = "CREATE TABLE " + table + " (id bigint GENERATED ALWAYS AS IDENTITY, "
                    + "config_id varchar(128), "
                    + "status varchar(128), "
                    + "start_time bigint, "
                    + "end_time bigint, "
                    + "no_subprojects integer, "
                    + "bandwidth bigint, "
                    + "full_backup boolean, "
                    + "sent_data bigint" + ")";

            jdbc.update(sql);
            logger.info("Created table {}", table);
        }
    }

    private void addPoolResourceGroupProperty() {
        ZFSObject poolZFSObject = null;
        // LibZFS is created before the try so the finally block can dispose it. The pool handle
        // starts as null so it is disposed only if open() returned one.
        LibZFS libzfs = new LibZFS();

        String resourceGroup = "";
        try {
            // Work happens only when HA is supported and the pool is not one of the two local
            // pools; otherwise the method does nothing beyond creating and disposing LibZFS.
            if (embeddedUpgradeService.haSupported()
                    && !poolName.equals("ZebiVarPool") && !poolName.equals("ZebiSystem")) {
                // try to get resource group info for this pool from in memory map
                resourceGroup = PoolService.poolToResourceGroupMap.get(poolName);
                // The static map on PoolService is consulted first; a null or empty entry falls
                // back to the cluster service lookup.
                if (resourceGroup == null || resourceGroup.isEmpty()) {
                    // if not exists, try to get from cluster service
                    ClusterService clusterService = embeddedUpgradeService.getClusterService();
                    resourceGroup = clusterService.getResourceGroupNameByPool(poolName);
                }

                // add resource group info on disk
                if (resourceGroup != null && !resourceGroup.isEmpty()) {
                    // If open returns null, the property is not set and nothing is logged.
                    poolZFSObject = libzfs.open(poolName);
                    if (poolZFSObject != null) {
                        // The property name contains a colon, which ZFS requires for user-defined
                        // properties, so the resource group is stored on the pool itself.
                        poolZFSObject.setProperty("com.selsario.zebi:resource_group", resourceGroup);
                    }
                } else {
                    // A missing resource group is only logged; the upgrade continues and
                    // db_version is still rewritten later.
                    logger.error("Unable to set resource group info for pool {} as resource group is empty", poolName);
                }
            }
        } finally {
            if (poolZFSObject != null) {
                poolZFSObject.dispose();
            }
            // Runs whether or not an exception escaped, after the pool handle has been released.
            libzfs.dispose();
        }
    }

    private void addSyncrepColumnToReplicationTask() {
        String tableName = "replication_task";
        if (!columnExists(tableName, "syncrep")) {
            // Existing rows get NULL in the new column since no default is given.
            String sql = "ALTER TABLE " + tableName + " ADD syncrep boolean ";
            jdbc.update(sql);

            logger.info("Added syncrep column to replication task table");
        }
    }

}
