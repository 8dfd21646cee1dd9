/*
 * Declares, as an interface with no code of its own, the operations a replication target offers:
 * listing pools, projects and snapshots, preparing and driving transfers, retention, port
 * settings, and creating datasets with the libzfs types. A transfer is set up through
 * prepareReplication or prepareCopy. Each takes a ReplicationConfig and a ReplicationTask and
 * returns a ReplicationChannel. The ReplicationTask is also what startReplication,
 * resumeReplication, abortReplication, pauseReplicationTask and getReplicationStatus accept. The
 * only state declared is the OBJ_ID constant.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.network.dto.ReplicationNetwork;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.replication.dto.ReplicaRetention;
import com.selsario.skywalk.replication.dto.ReplicationChannel;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.dto.ReplicationTaskStatus;
import com.selsario.skywalk.replication.portconfig.dto.ReplicationTargetPortConfig;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;

import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.ZFSType;

public interface IReplicationTargetService {

    /**
     * Interface fields are implicitly static and final, so this is one shared constant. It holds
     * the same value, 6, as IReplicationService.OBJ_ID.
     */
    public final static Long OBJ_ID = 6L;

    public List<String> listPool();

    public List<String> listPoolByHostName(String hostName);

    public List<String> getServiceIPListByPool(String poolName);

    public List<String> listAllPools();

    public List<String> listAllProjects(String poolName);

    public void addReplication(ReplicationConfig replicationConfig);

    /**
     * First of three overloads: this one takes a ZebiInfo, the next adds a boolean flag, and the
     * third leaves out ZebiInfo. All three return a ReplicationChannel.
     */
    public ReplicationChannel prepareReplication(ReplicationConfig replicationConfig,
        ReplicationTask replicationTask, ZebiInfo zebiInfo);

    public ReplicationChannel prepareReplication(ReplicationConfig replicationConfig,
        ReplicationTask replicationTask, ZebiInfo zebiInfo, boolean increamental);

    public ReplicationChannel prepareReplication(ReplicationConfig replicationConfig,
        ReplicationTask replicationTask);

    /**
     * Returns a ReplicationTaskStatus, the same type getReplicationStatus and
     * getInboundReplicationStatus return.
     */
    public ReplicationTaskStatus startReplication(ReplicationTask replicationTask);

    public ReplicationChannel resumeReplication(ReplicationTask replicationTask);

    public void abortReplication(ReplicationTask replicationTask);

    public ReplicationTaskStatus getReplicationStatus(ReplicationTask replicationTask);

    /**
     * Has the same parameters and return type as the first prepareReplication overload.
     */
    public ReplicationChannel prepareCopy(ReplicationConfig replicationConfig,
        ReplicationTask replicationTask, ZebiInfo zebiInfo);

    public String getLastSnapshot(ReplicationConfig replicationConfig);

    /**
     * Returns a map from string keys to lists of strings. The next overload gives the same shape
     * keyed by a raw dataset path instead of a config.
     */
    public Map<String, List<String>> listSnapshot(ReplicationConfig replicationConfig);

    public Map<String, List<String>> listSnapshot(String dataSetPath);

    public List<ZFSSnapshot> getSnapshotList(ReplicationConfig replicationConfig);

    /**
     * The cut-off is a boxed Long, so null is accepted at compile time.
     */
    public List<ZFSSnapshot> getSnapshotListAfter(ReplicationConfig replicationConfig,
        Long snapshotTimeStamp);

    public void removeReplicationConfig(ReplicationConfig replicationConfig, boolean local);

    public void destroySnapshot(String dataSetPath, String snapshotName);

    public void finishReplication(ReplicationConfig replicationConfig, String snapshotName);

    /**
     * Returns a ReplicaRetention, as the schedule-taking finishReplication overload does.
     */
    public ReplicaRetention removeReplicaSnapshots(ReplicationConfig replicationConfig);

    public void rollbackSnapshot(String dataSetPath, String snapshotName, String ipAddress);

    public ReplicationTargetPortConfig getReplicationTargetPortConfig(String hostName);

    /**
     * Takes interface names as plain strings plus a port configuration, and returns a list of
     * Integer values rather than a single flag.
     */
    public List<Integer> checkIfPortsInUse(List<String> interfacesList,
        ReplicationTargetPortConfig portConfig);

    public void saveTargetPortConfig(ReplicationTargetPortConfig portConfig);

    public void cleanUpReplicationTarget(String hostName, ZebiInfo info);

    public Long getReplicationVersion();

    public boolean snapshotExists(String snapshotName);

    public void populateReplicationConfig(Project project, List<ReplicationConfig> configList);

    public void populateReplicationConfig(ReplicationConfig replicationConfig);

    public void populateProjectSnapshotSchedule(Project project, List<SnapshotSchedule> schedule);

    public void populateSubProjectSnapshotSchedule(SubProject subProject,
        List<SnapshotSchedule> schedule);

    /**
     * Only the project form takes a withRetention flag; the SubProject form below has none.
     */
    public void deleteReplicaProjectSnapshotSchedule(Project project, boolean withRetention);
    
    public void deleteReplicaSubProjectSnapshotSchedule(SubProject subProject);

    public void unPopulateReplicationConfig(List<ReplicationConfig> replicationConfigList);

    public void unPopulateReplicationConfig(Project project,
        List<ReplicationConfig> replicationConfigList);

    public void reverseRole(ReplicationConfig replicationConfig);

    public void setSourceRoleTakeOver(ReplicationConfig replicationConfig);

    public void bringUpProject(ReplicationConfig replicationConfig);

    public void bringDownProject(ReplicationConfig replicationConfig);

    public void makeSource(ReplicationConfig replicationConfig);

    public void makeTarget(ReplicationConfig replicationConfig);

    /**
     * Properties arrive here as string-to-string pairs. applyZfsProperties below keys its map with
     * libzfs ZFSProperty values, so callers build different maps for the two.
     */
    public void createDataset(String dataSetPath, ZFSType type, Map<String, String> zfsPropertyMap);

    public void applyZfsProperties(String dataSetPath, Map<String, ZFSProperty> propertyMap,
        boolean inheritProperties);

    public void isValidSourceRole(ReplicationConfig replicationConfig);

    /**
     * Overloaded: this form takes a dataset path, snapshot name and force flag, and the next takes
     * a host name and data path. Both return a String.
     */
    public String getReceiveCheckPoint(String dataSetPath, String snapName, boolean forceFlag);

    public String getReceiveCheckPoint(String hostName, String dataPath);

    public void pauseReplicationTask(ReplicationTask task); 

    public void abortReplicationProcess(ReplicationConfig replicationConfig);

    public List<ReplicationNetwork> getReplicationNetworksByPool(String poolName);

    public ReplicationTaskStatus getInboundReplicationStatus(String hostName, String name);

    public void depart(ReplicationConfig replicationConfig);

    /**
     * Declared without public, yet interface methods are implicitly public, so it is as visible as
     * the rest. It overloads finishReplication above, taking snapshot schedules instead of a
     * snapshot name and returning a ReplicaRetention instead of void.
     */
    ReplicaRetention finishReplication(ReplicationConfig replicationConfig,
        List<SnapshotSchedule> schedule);

    public void createResolveConflictSnapshots(ReplicationConfig replicationConfig);

    public void setSnapshotSchedulesSynced(ReplicationConfig replicationConfig);

    public void abortOldReplicationRecvProcess(ReplicationTask task);

}
