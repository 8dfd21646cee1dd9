/*
 * Declares the copy operations a copy service provides: starting local and remote dataset copies,
 * recording copy task status in the source and target pool databases, aborting and cleaning up
 * copies, and resolving task GUIDs and pool names. CopyUIService drives it through the start
 * methods, getCopyTaskGUID, abortCopy and getCopyOperationsInPool.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;

import java.util.List;

public interface ICopyService {
    public void initCopyStatusInTargetPool(ReplicationConfig config);
    public void finishCopy(ReplicationConfig config);
    public void startCopyDataset(String poolName, ReplicationConfig config, boolean isDestSnapshotIncluded);
    /**
     * CopyUIService.copyDataset calls this when the config has no remote host and the destination
     * pool appears in the local pool list. In every other case it calls startRemoteCopyDataset,
     * and it passes false as the flag in both cases.
     */
    public void startLocalCopyDataset(String poolName, ReplicationConfig config, boolean snapshotIncluded);
    public void startRemoteCopyDataset(String poolName, ReplicationConfig config, boolean snapshotIncluded);
    public boolean abortCopy(String poolName, String taskGuid) throws Exception;
    public long initCopyStatusInSourcePoolDB(String poolName, CopyTask task);
    /**
     * The outcome comes back as a ReplicationErrorCode value, so the caller has to inspect the
     * returned code.
     */
    public ReplicationException.ReplicationErrorCode updateCopyStatusInSourcePoolDB(String poolName, CopyTask task);
    public boolean copyDestinationExist(ReplicationConfig replicationConfig, boolean checkSnapshot, boolean checkSnapEx, List<String> snapshots, ProjectService.DatasetType type);
    /**
     * CopyUIService.listAllCopyOperations concatenates the results of this method across every
     * pool in the HA pool list.
     */
    public List<String> getCopyOperationsInPool(String poolName, boolean runningOnly);
    public void restartLocalCopyInPool(String poolName);
    public String getCopyTaskGUID(String poolName, String taskName);
    public String getPoolNameFromCopyTaskGuid(String copyTaskGUID);
    public void abortTargetCopyLocalProcess(String poolName, String copyTaskGuid);
    public void setSourceRoleTakeOver(ReplicationConfig config);
    public void abandonCopyByPool(String poolName);
    public void sendReceivingEvent(String poolName, CopyTask task);
    public void populateCopyInfo(SubProject subProject);
    void cleanupPartialCopy(String poolName, CopyTask copyTask);
}
