package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;

import java.util.List;

/**
 * Persistence for MigrationConfig. Beyond the BaseDao methods, each save or update method writes
 * one group of fields and returns the config.
 */
public interface MigrationConfigDao extends BaseDao<MigrationConfig>{

    /**
     * Looks up a single config by its guid.
     */
    MigrationConfig findByGuid(String guid);

    /**
     * Several configs may share a source project, hence a list.
     */
    List<MigrationConfig> findBySrcProjectName(String projectName);

    MigrationConfig savePauseStatus(MigrationConfig migrationConfig);

    MigrationConfig saveSnapshotData(MigrationConfig migrationConfig);

    MigrationConfig saveSettingsData(MigrationConfig migrationConfig);

    MigrationConfig saveMappingsData(MigrationConfig migrationConfig);

    /**
     * Returns nothing, unlike the save methods, which return the config.
     */
    void addMigrationConfig(MigrationConfig migrationConfig);

    MigrationConfig updateJobIdAndScheduleTime(MigrationConfig migrationConfig);

    List<MigrationConfig> findLatestMigrationConfig();

    List<MigrationConfig> findByDstProjectName(String dstProjectName);

    MigrationConfig updateCompletedStatus(MigrationConfig migrationConfig);

    /**
     *
     * @param projectName
     * @return
     *
     * @Descriptions : Find all ongoing migrations associated with the project
     * which can be a source of the migration.
     *
     */

    List<MigrationConfig> getUnfinishedSrcMigrationConfig(String projectName);

    /**
     *
     * @param projectName
     * @return
     *
     * @Descriptions : Find all ongoing migrations associated with the project
     * which can be a destination of the migration.
     *
     */
    List<MigrationConfig> getUnfinishedDstMigrationConfig(String projectName);

    /**
     * @param config
     * @return
     *
     * @Descriptions: update the dst pending cleanup flag.
     */
    MigrationConfig updateDstCleanupPendingFlag(MigrationConfig config);

    /**
     * @param config
     * @return
     *
     * @Descriptions: update the src pending cleanup flag.
     */
    MigrationConfig updateSrcCleanupPendingFlag(MigrationConfig config);

    /**
     * @param config
     * @return
     *
     * @Descriptions: update the dst pending cutover flag.
     */
    MigrationConfig updateDstCutOverPendingFlag(MigrationConfig config);
}
