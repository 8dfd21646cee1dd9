/*
 * Supports SRA operations with three kinds of work: storing the test-clone project name for a
 * replication config in that pool's database, rolling a project and its replicable ZFS filesystems
 * back to a named snapshot, and checking for snapshots or iSCSI sessions. The rollback reports per
 * dataset in a map from the dataset's guid user property to an empty string on success or an error
 * message on failure. Session listing merges local sessions with those reported by a peer service,
 * which answers through listLocalSession.
 */
package com.selsario.skywalk.sra.service;

import com.selsario.skywalk.common.service.BaseJmxService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.service.ReplicationSnapshotHelper;
import com.selsario.skywalk.sra.dao.JdbcSRAConfigDao;
import com.selsario.skywalk.sra.dao.SRAConfigDao;
import com.selsario.skywalk.sra.dto.SRAConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("sraHelperService")
public class SRAHelperService extends BaseJmxService implements ISRAHelperService {
    
    @Autowired
    private PoolResourceService poolResourceService;
    
    @Autowired
    private IscsiService iscsiService;

    @Autowired
    private ReplicationSnapshotHelper snapHelper;

    /**
     * A new DAO is built on each call, bound to the data source of the pool named by the config,
     * so SRA records live in that pool.
     */
    private SRAConfigDao getSRAConfigDaoInstance(ReplicationConfig config) {
        String poolName = config.getPoolName();
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        return new JdbcSRAConfigDao(poolResource.getDataSource());
    }
    
    @Override
    @AutoForward
    public String getTestCloneProjectName(ReplicationConfig config) {
        SRAConfig sraConfig = getSRAConfigDaoInstance(config).findByConfigGuid(config.getConfigGuid());
        if (sraConfig == null) {
            // An empty string, not null, signals that no record exists for this config guid.
            return "";
        }
        
        return sraConfig.getTestCloneProject();
    }
    
    @Override
    @AutoForward
    public void storeTestCloneProjectName(ReplicationConfig config, String name) {
        SRAConfig sraConfig = new SRAConfig();
        sraConfig.setReplicationConfigGuid(config.getConfigGuid());
        sraConfig.setTestCloneProject(name);
        // Always inserts a new record; any replacement or duplicate handling is left to the DAO.
        getSRAConfigDaoInstance(config).insert(sraConfig);
    }
    
    @Override
    @AutoForward
    public void deleteTestCloneProjectName(ReplicationConfig config) {
        getSRAConfigDaoInstance(config).deleteByConfigGuid(config.getConfigGuid());
    }
    
    private void rollbackToSnapshot(LibZFS libzfs, ZFSObject zfsObj, String snapshotName, Map<String, String> resultMap) {
        ZFSSnapshot s = null;
        String guid = null;
        // The snapshot is addressed as "dataset@snapshot"; if it is missing, only a warning is
        // logged and no map entry is made, so such datasets are absent from the results.
        s = (ZFSSnapshot) libzfs.open(zfsObj.getName() + "@" + snapshotName);
        if (s == null) {
            logger.warn("Unable to find Snapshot '{}' on dataset '{}'.", snapshotName, zfsObj.getName());
        } else {
            guid = zfsObj.getUserProperty("com.selsario.zebi:guid");
            try {
                logger.info("Start rolling back datset '{}' to snapshot '{}'.", zfsObj.getName(), snapshotName);
                s.rollback(true);
                // An empty value marks success for this guid; a failure stores the message plus
                // the ZFS error text instead.
                resultMap.put(guid, "");
                logger.info("Finish rolling back datset '{}' to snapshot '{}'.", zfsObj.getName(), snapshotName);
            } catch (ZFSException ze) {
                String msg = "Failed to roll back datset '"
                             + zfsObj.getName()
                             + "' to snapshot '"
                             + snapshotName + "'.";
                logger.error(msg, ze);
                resultMap.put(guid, msg + "\n" + ze.getMessage());
            }
            // The snapshot handle is released whether the rollback succeeded or failed, because a
            // caught ZFSException falls through to here.
            s.dispose();
        }
    }
    
    @Override
    @AutoForward
    public Map<String, String> rollbackReplicaProject(ReplicationConfig config, Project proj, String snapshotName) {
        Map<String, String> resultMap = new HashMap<String, String>();
        LibZFS libzfs = new LibZFS();
        try {
            String projectPath = proj.getZfsDataSetName();
            ZFSObject projZfsObj = libzfs.open(projectPath);
            // A missing project is reported by throwing into the catch below, so the caller gets
            // an empty map instead of an exception.
            if (null == projZfsObj) {
                logger.warn("Unable to find Project '{}'.", projectPath);
                // Exit from the rollback process.
                throw new Exception("get out");
            }
            // First rollback project itself
            rollbackToSnapshot(libzfs, projZfsObj, snapshotName, resultMap);
            // Then rollback all the replicable datasets
            List<ZFSObject> list = projZfsObj.filesystems(false);
            for (ZFSObject z : list) {
                String zfsDatasetName = z.getName();
                // Datasets that the config does not mark as replicable are released and skipped,
                // so they are never rolled back and have no map entry.
                if (!config.isReplicable(zfsDatasetName)) {
                    z.dispose();
                    continue;
                }
                rollbackToSnapshot(libzfs, z, snapshotName, resultMap);
                z.dispose();
            }
            projZfsObj.dispose();
        } catch (Exception e) {
            // Logs the error and exits with the results gathered so far
            logger.error("Rollback of project '{}' to snapshot '{}' ended early.", proj.getZfsDataSetName(), snapshotName, e);
            // Any failure ends the loop early and returns whatever entries were gathered up to
            // that point.
            return resultMap;
        } finally {
            // The LibZFS handle is released on every path, including the early return.
            libzfs.dispose();
            libzfs = null;
        }

        return resultMap;
    }
    
    @Override
    @AutoForward
    public boolean snapshotExitsForAllDatasets(Project project, String snapshotName, List<String> datasetList) {
        // Stops at the first dataset missing the snapshot; an empty list yields true.
        for (String dataset : datasetList) {
            if (!snapHelper.snapshotExists(dataset, snapshotName)) {
                return false;
            }
        }
        return true;
    }

    public Set<String> listSession(String target) {
        Set<String> set = iscsiService.listSession(target);
        logger.debug("Got list of seesions on target '{}' from local: {}", target, set);
        
        try {
            // The peer's sessions are added to the local set; if the peer is unavailable or fails,
            // only local sessions are returned.
            ISRAHelperService peerServiceHelper = getService(ISRAHelperService.class, false);
            if (peerServiceHelper != null) {
                // The peer is asked through listLocalSession rather than listSession, so it does
                // not query back in turn.
                Set<String> peerSessions = peerServiceHelper.listLocalSession(target);
                logger.debug("Got list of seesions on target '{}' from peer: {}", target, peerSessions);
                set.addAll(peerSessions);
            } else {
                logger.debug("Peer ISRAHelperService returns 'null'.");
            }
        } catch (Exception e) {
            logger.error("Failed to get list of seesion on target '{}' from peer.", target, e);
        }
        
        return set;
    }

    @Override
    public Set<String> listLocalSession(String target) {
        return iscsiService.listSession(target);
    }

}
