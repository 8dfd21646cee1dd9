/*
 * Declares persistence for migration status records, found by GUID or by owning migration config
 * id, along with per-LUN status entries that are read through a parent id, optionally narrowed by
 * volume name.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.dto.MigrationStatus;

import java.util.List;

public interface MigrationStatusDao extends BaseDao <MigrationStatus> {
    MigrationStatus findByGuid(String guid);

    void addMigrationStatus(MigrationStatus migrationStatus);

    MigrationStatus findByMigrationConfigId(Long id);
    MigrationStatus findLunLevelStatusByParentId(long id, String volumeName);
    List<MigrationStatus> findAllLunLevelStatusByParentId(long pid);
    MigrationStatus updateLunLevelMigrationStatus(MigrationStatus migrationStatus);
    void deleteByMigrationConfigID(Long migrationConfigId);
}
