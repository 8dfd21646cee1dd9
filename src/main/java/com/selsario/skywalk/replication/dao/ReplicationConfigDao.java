/*
 * Declares queries for replication configs by name and user, project, pool, config GUID, source
 * permission and sync failure, with separate name lookups for migration and synchronous
 * replication.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;

import java.util.List;

public interface ReplicationConfigDao extends BaseDao<ReplicationConfig> {
    List<ReplicationConfig> findByName(String name, String userName);
    List<ReplicationConfig> findByProjectGuid(String userName);
    List<ReplicationConfig> findByPoolName(String namePool);
    List<ReplicationConfig> findSnapshotByName(String name);
    List<ReplicationConfig> findBySourcePermission(String promotedGuid);
    List<ReplicationConfig> findBySyncFailed(String sourceUser, String targetUser);
    /**
     * Returns a list even for a GUID lookup, so callers must handle zero or several matches.
     */
    List<ReplicationConfig> findByConfigGuid(String guid);
    /**
     * Takes a config GUID rather than a config object and returns nothing.
     */
    public void setSnapshotSchedulesSyncedByConfigGuid(String configGuid);
    List<ReplicationConfig> findByNameForMigration(String name, String userName);
    List<ReplicationConfig> findByNameForSyncReplication(String name, String userName);
}
