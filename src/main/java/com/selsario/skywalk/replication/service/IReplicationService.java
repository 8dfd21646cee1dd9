package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationOperationStatus;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;

import java.util.List;

/**
 * getReplicationStatus takes either a ReplicationConfig or a List<String>. A bare null literal
 * fits both and fails to compile. startReplication(config) returns a String, but the overload with
 * a manual flag returns nothing.
 */
public interface IReplicationService {
    /**
     * Same value and name as IReplicationTargetService.OBJ_ID. A class implementing both
     * interfaces cannot refer to OBJ_ID by simple name, because the reference is ambiguous at
     * compile time.
     */
    public final static  Long OBJ_ID = 6L;
    /**
     * @param replicationConfig
     * @return
     */
    public ReplicationStatus _getReplicationStatus(ReplicationConfig replicationConfig);

    /**
     * @param replicationConfig
     * @return
     */
    public ReplicationStatus getReplicationStatus(ReplicationConfig replicationConfig);

    /**
     * @param taskId
     * @return
     */
    public ReplicationStatus getReplicationStatusById(String taskId);
    /**
     * 
     * @param replicationConfigList
     * @return list of replication status for all config in the list.
     */
    public List<ReplicationStatus> getReplicationStatus(List<String> replicationConfigList);

    /**
     * @param replicationConfig
     * @return
     */
    public String getReplicationProgress(ReplicationConfig replicationConfig);

    /**
     * @param replicationConfig
     * @return
     */
    public String startReplication(ReplicationConfig replicationConfig);

    /**
     * @param replicationConfig
     * @param manual
     */
    public void startReplication(ReplicationConfig replicationConfig,
        boolean manual);

    /**
     * Do not use this API directly
     * use bringDownProject or revokeSourceRole APIs instead
     * @param replicationConfig
     */
    public void removeReplicationConfig(ReplicationConfig replicationConfig, boolean forceFlag);
    
    /**
     * @param replicationConfig
     * @param removeConfig
     */
    public void abortReplication(ReplicationConfig replicationConfig,
        boolean removeConfig);

    /**
     * Abort Replication
     * @param replicationConfig
     */
    public void abortReplication(ReplicationConfig replicationConfig);

    /**
     * Pause Replication
     * @param replicationConfig
     */
    public void pauseReplication(
        ReplicationConfig replicationConfig);

    /**
     * Resume replication
     * @param config
     */
    public void resumeReplication(ReplicationConfig config);

    /**
     * Boxed Long, so unboxing a null result throws NullPointerException.
     */
    public Long getReplicationVersion();

    /**
     * @param configGuid
     * @return
     */
    public ReplicationStatus getReplicationStatusByConfigGuid(String configGuid);

    /**
     * @param configGuid
     * @return
     */
    public ReplicationOperationStatus getReplicationOperationStatusById(
        String configGuid);

    /**
     * @param replicationConfig
     */
    public void failback(ReplicationConfig replicationConfig);
    /**
     * @param replicationConfig
     * @return
     */
    public ReplicationTask getCurrentRunningTask(ReplicationConfig replicationConfig);
}
