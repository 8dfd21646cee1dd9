package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.replication.dao.JdbcMigrationTaskDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring service, also exposed as a Flex remoting destination. Partner-array calls go through
 * IMigrationPartnerService and wrap failures in ZebiException.
 */
@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

    @Autowired
    ReplicationService replicationService;
    @Autowired
    ReplicationConfigService replicationConfigService;
    @Autowired
    ClusterService clusterService;
    @Autowired
    FcService fcService;
    @Autowired
    IscsiService iscsiService;
    @Autowired
    PoolResourceService poolResourceService;
    @Autowired
    private PoolService poolService;
    @Autowired
    private MigrationHelperService migrationHelperService;
    @Autowired
    private ServiceManager serviceManager;
    @Autowired
    NetworkService networkService;

    /**
     * local=true creates, on this array, copies of the partner's FC targets. local=false creates
     * this array's targets on the partner. The group suffix is always the guid of the array that
     * owns the original targets.
     */
    private void createFcTargets(List<FcHbaPort> fcTargetList, boolean local, String targetHost) {
        logger.debug("Creating FC target group and targets.");
        Map<TargetGroup, List<BaseTarget>> fcMap = new HashMap<>();
        IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
        String arrayGuid = "";
        if (local) {
            arrayGuid = service.getManagementGuid();
        } else {
            arrayGuid = clusterService.getManagementGuid();
        }
        for (FcHbaPort fcPort : fcTargetList) {
            TargetGroup tg = fcPort.getTargetGroup();
            // Members are collected before the group is renamed. They are matched by the group's
            // current name.
            List<BaseTarget> members = getMembers(tg, fcTargetList);
            tg.setTargetGroupName(tg.getTargetGroupName() + "-remote-" + arrayGuid);
            // The group is put into the map only after renaming, so it is not changed while it is
            // a key.
            fcMap.put(tg, members);
        }
        if (local) {
            migrationHelperService.createFcTargets(fcMap);
        } else {
            try {
                service.createFcTargets(fcMap);
            } catch (Exception e) {
                throw new ZebiException("Unable to save the FC target list in target host.", e);
            }
        }
    }

    private List<BaseTarget> getMembers(TargetGroup tg, List<FcHbaPort> fcTargetList) {
        List<BaseTarget> members = new ArrayList<>();
        for (FcHbaPort fcPort : fcTargetList) {
            if (fcPort.getTargetGroup().getTargetGroupName().equals(tg.getTargetGroupName())) {
                BaseTarget target = new BaseTarget();
                // replaceAll treats "wwn" as a regex and replaces every occurrence, not just a
                // prefix.
                target.setTargetName(fcPort.getTargetName().replaceAll("wwn", "rwwn"));
                target.setTargetGroup(tg);
                target.setOfflineNeeded(false);
                members.add(target);
            }
        }
        return members;
    }

    /**
     * Reads the TPG ids from the side that owns the FC ports: local reads here, otherwise from the
     * partner.
     */
    private Map<String, Integer> getTpgIds(boolean local, String targetHost, List<FcHbaPort> fcTargetList) {
        Map<String, Integer> fcMap = new HashMap<>();
        if (local) {
            fcMap = migrationHelperService.getNpivTpgIds(fcTargetList);
        } else {
            try {
                IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
                fcMap = service.getTpgIds(fcTargetList);
            } catch (Exception e) {
                throw new ZebiException("Unable to get Tpg Ids from target host.", e);
            }
        }
        return fcMap;
    }

    private void assignTpgIds(Map<String, Integer> targetMap, boolean local, String targetHost) {
        if (local) {
            migrationHelperService.assignRemoteTpgIds(targetMap);
        } else {
            try {
                IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
                service.assignTpgId(targetMap);
            } catch (Exception e) {
                throw new ZebiException("Unable to assign tpgids in target host.", e);
            }
        }
    }


    private void copyDestinationTargetsOnLocalForProject(String targetHost, Project destProject) {
        // A local-array migration has no partner, so there is nothing to copy.
        if (StringUtils.isEmpty(targetHost)) {
            return;
        }
        Map<String, Integer> targetMap = new HashMap<>();
        IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
        // Only the first intended protocol decides. Anything other than an exact, case-sensitive
        // "iSCSI" is treated as FC. An empty protocol list throws.
        if (destProject.getIntendedProtocolList().get(0).equals("iSCSI")) {
            List<IscsiTarget> iscsiTargetList = new ArrayList<>();
            try {
                iscsiTargetList = service.getIscsiTargetListForProject(destProject);
            } catch (Exception e) {
                throw new ZebiException("Unable to get ISCSI target list from target host.", e);
            }
            createIscsiTargets(iscsiTargetList, true, targetHost);
        } else {
            List<FcHbaPort> fcTargetList = new ArrayList<>();
            try {
                fcTargetList = service.getNpivHbaPortListForProject(destProject);
            } catch (Exception e) {
                throw new ZebiException("Unable to get FC target list from target host.", e);
            }
            // FC order: read the TPG ids on the partner, assign them here, then create the
            // targets. The target groups are created only after the ids are in place.
            targetMap = getTpgIds(false, targetHost, fcTargetList);
            assignTpgIds(targetMap, true, targetHost);
            createFcTargets(fcTargetList, true, targetHost);

        }
    }

    private void copyDestinationTargetsOnLocalForVolume(String targetHost, Volume destVol) {
        if (StringUtils.isEmpty(targetHost)) {
            return;
        }
        Map<String, Integer> targetMap = new HashMap<>();
        IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
        if (destVol.getProtocol().equals("iSCSI")) {
            List<IscsiTarget> iscsiTargetList = new ArrayList<>();
            try {
                iscsiTargetList = service.getIscsiTargetListForVolume(destVol);
            } catch (Exception e) {
                throw new ZebiException("Unable to get the iSCSI target list from target host.", e);
            }
            createIscsiTargets(iscsiTargetList, true, targetHost);
        } else {
            List<FcHbaPort> fcTargetList = new ArrayList<>();
            try {
                fcTargetList = service.getNpivHbaPortListForVolume(destVol);
            } catch (Exception e) {
                throw new ZebiException("Unable to get the FC target list from target host.", e);
            }
            targetMap = getTpgIds(false, targetHost, fcTargetList);
            assignTpgIds(targetMap, true, targetHost);
            createFcTargets(fcTargetList, true, targetHost);
        }
    }

    /**
     * Mirror of copyDestinationTargetsOnLocalForProject. Ids are read here and assigned, then
     * targets are created, on the partner.
     */
    private void copyLocalTargetsOnDestinationForProject(String targetHost, Project srcProject) {
        if (StringUtils.isEmpty(targetHost)) {
            return;
        }
        if (srcProject.getIntendedProtocolList().get(0).equals("iSCSI")) {
            List<IscsiTarget> iscsiTargetList = iscsiService.getIscsiTargetListForProject(srcProject);
            createIscsiTargets(iscsiTargetList, false, targetHost);
        } else {
            List<FcHbaPort> fcTargetList = fcService.getNpivHbaPortListForProject(srcProject);
            // Ids come from this array's ports and are assigned on the partner before its targets
            // are created.
            Map<String, Integer> targetMap = getTpgIds(true, targetHost, fcTargetList);
            assignTpgIds(targetMap, false, targetHost);
            createFcTargets(fcTargetList, false, targetHost);
        }
    }

    private void copyLocalTargetsOnDestinationForVolume(String targetHost, Volume srcVol) {
        if (StringUtils.isEmpty(targetHost)) {
            return;
        }
        if (srcVol.getProtocol().equals("iSCSI")) {
            List<IscsiTarget> iscsiTargetList = iscsiService.getIscsiTargetListForVolume(srcVol);
            createIscsiTargets(iscsiTargetList, false, targetHost);
        } else {
            List<FcHbaPort> fcTargetList = fcService.getNpivHbaPortListForVolume(srcVol);
            Map<String, Integer> targetMap = getTpgIds(true, targetHost, fcTargetList);
            assignTpgIds(targetMap, false, targetHost);
            createFcTargets(fcTargetList, false, targetHost);
        }
    }

    private void createIscsiInitiatorsOnDest(String targetHost, List<IscsiInitiator> initiators) {
        IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
        try {
            service.createIscsiInitiators(initiators);
        } catch (Exception e) {
            throw new ZebiException("Unable to create iSCSI initiator in target host.", e);
        }
    }

    /**
     * An empty target host means both pools are on this HA pair, so the internal targets are wired
     * between this node and its peer.
     */
    private void setTargets(String srcPoolName, String destPoolName, String targetHost) {
        if (StringUtil.isEmpty(targetHost)) {
            logger.debug("Setting internal target for local and peer node...");
            IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(srcPoolName, true);
            IscsiTarget remoteInternalTarget = poolService.getDefaultIscsiTarget(destPoolName, true);
            List<Pair<IPInterface, String>> allIPsHAPair = networkService.getAllIPsHA();
            try {
                // The peer is configured before this node. If the peer is unreachable, the method
                // throws before any local change is made.
                serviceManager.getPeerService(IMigrationHelperService.class).setTarget(localInternalTarget, remoteInternalTarget, allIPsHAPair);
            } catch (Exception e) {
                logger.debug("Source is unable to reach destination. Please check network connectivity.\n" + e);
                throw new ZebiException("Source is unable to reach destination. Please check network connectivity.", e);
            }
            // Arguments are mirrored relative to the peer call: each side gets the other side's
            // target first.
            migrationHelperService.setTarget(remoteInternalTarget, localInternalTarget, allIPsHAPair);
        } else {
            logger.debug("Setting internal target for source and partner array...");
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(srcPoolName, true);
            try {
                // The combined IP list holds this array's HA addresses followed by the partner's.
                // Both sides receive the same list.
                List<Pair<IPInterface, String>> allIPs = new ArrayList<>();
                List<Pair<IPInterface, String>> localIPsPair = networkService.getAllIPsHA();
                List<Pair<IPInterface, String>> remoteIPsPair = service.getAllIPs();
                allIPs.addAll(localIPsPair);
                allIPs.addAll(remoteIPsPair);
                IscsiTarget remoteInternalTarget = service.getIscsiInternalTarget(destPoolName);
                // The destination is set up before the source, inside the same try, so any failure
                // is reported as a connectivity error.
                service.setTargetHAatDst(destPoolName, localInternalTarget, remoteInternalTarget, allIPs);
                migrationHelperService.setTargetHA(srcPoolName, remoteInternalTarget, localInternalTarget, allIPs);
            } catch (Exception e) {
                logger.debug("Source is unable to reach destination. Please check network connectivity.\n" + e);
                throw new ZebiException("Source is unable to reach destination. Please check network connectivity.", e);
            }
        }
    }

    private void cleanupTargets(MigrationConfig migrationConfig) {
        String targetHost = "";
        String localPoolName = "";
        String remotePoolName = "";
        List<MigrationConfig> migrationConfigList = null;
        try {
            targetHost = migrationConfig.getDstHostName();
            String guid = migrationConfig.getGuid();
            migrationConfigList = this.loadAllMigrationConfig();
            Boolean isActive = false;
            for (MigrationConfig config : migrationConfigList) {
                // Configs that are finished, failed, aborted or never started do not hold the
                // shared targets.
                if (config.getStatus().getCurrentStatus().equals(MigrationStatus.State.COMPLETED) || config.getStatus().getCurrentStatus().equals(MigrationStatus.State.ERROR) || config.getStatus().getCurrentStatus().equals(MigrationStatus.State.ABORTED) || config.getStatus().getCurrentStatus().equals(MigrationStatus.State.NOT_STARTED)) {
                    continue;
                }
                // Skips the config being cleaned up.
                if (config.getGuid().compareTo(guid) == 0) {
                    continue;
                }
                // For a destination-side config the roles are swapped. Our destination host is
                // compared with its source host, and the pools are crossed.
                if (config.isSourceConfig()) {
                    if (migrationConfig.getDstHostGuid().equals(config.getDstHostGuid())) {
                        // Sharing either pool with the same partner is enough to keep the targets.
                        if (migrationConfig.getSrcPoolName().equals(config.getSrcPoolName()) || migrationConfig.getDstPoolName().equals(config.getDstPoolName())) {
                            isActive = true;
                            break;
                        }
                    }
                } else {
                    if (migrationConfig.getDstHostGuid().equals(config.getSrcHostGuid())) {
                        if (migrationConfig.getDstPoolName().equals(config.getSrcPoolName()) || migrationConfig.getSrcPoolName().equals(config.getDstPoolName())) {
                            isActive = true;
                            break;
                        }
                    }
                }
            }
            // Targets are removed only when no other running migration between these arrays uses
            // either pool.
            if (!isActive) {
                localPoolName = migrationConfig.getSrcPoolName();
                remotePoolName = migrationConfig.getDstPoolName();
                if (migrationConfig.isLocalArrayMigration()) {
                    IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(localPoolName, true);
                    IscsiTarget remoteInternalTarget = poolService.getDefaultIscsiTarget(remotePoolName, true);
                    migrationHelperService.cleanupTargetHA(remoteInternalTarget);
                    migrationHelperService.cleanupTargetHA(localInternalTarget);
                } else {
                    IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(), targetHost);
                    IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(localPoolName, true);
                    IscsiTarget remoteInternalTarget = service.getIscsiInternalTarget(remotePoolName);
                    migrationHelperService.cleanupTargetHA(remoteInternalTarget);
                    service.cleanupTargetHA(localInternalTarget);
                }
            }
        } catch (Exception e) {
            logger.error("Unable to cleanup targets for config {}. ", migrationConfig, e);
        }
    }

    private class MigrationRunner implements Runnable {
        MigrationProcess process;
        String jobId;

        public MigrationRunner(MigrationProcess process, String jobId) {
            this.process = process;
            this.jobId = jobId;
        }
    }

    /**
     * With no partner, this array's internal initiators are grouped under its own guid. Otherwise
     * each array gets a group of the other array's initiators, named with the other array's guid.
     */
    private void createInternalInitiatorGroups(String targetHost) {
        logger.debug("Creating internal initiator groups...");
        if (StringUtil.isEmpty(targetHost)) {
            List<String> localHostList = migrationHelperService.getInternalInitiatorList();
            String arrayGuid = clusterService.getManagementGuid();
            migrationHelperService.createInternalInitiatorGroup(localHostList, arrayGuid);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            List<String> remoteHostList = service.getInternalInitiatorList();
            String arrayGuid = service.getManagementGuid();
            migrationHelperService.createInternalInitiatorGroup(remoteHostList, arrayGuid);

            List<String> localHostList = migrationHelperService.getInternalInitiatorList();
            arrayGuid = clusterService.getManagementGuid();
            service.createInternalInitiatorGroup(localHostList, arrayGuid);
        }

    }

    /**
     * An empty guid with a non-empty host makes the guid be looked up from the host. With an empty
     * host, the guid is used as passed.
     */
    protected IMigrationPartnerService getMigrationPartnerService(String arrayGuid, String remoteHost) {
        if (!StringUtils.isEmpty(remoteHost) && StringUtils.isEmpty(arrayGuid)) {
            arrayGuid = getTargetArrayGuid(remoteHost);
        }
        return replicationConfigService.getTargetService(arrayGuid, remoteHost, IMigrationPartnerService.class);
    }


    /**
     * Replication task DAOs are per pool and come from that pool's resource.
     */
    private JdbcReplicationTaskDao getJdbcReplicationTaskDaoInstance(String poolName) {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcReplicationTaskDao dao = (JdbcReplicationTaskDao) poolResource.getDao(JdbcReplicationTaskDao.class);
        return dao;
    }

    /**
     * An empty destination dataset name means a project migration. That gives one task for the
     * project, plus one per source dataset keeping its own name.
     */
    private List<MigrationTask> prepareMigrationTask(MigrationConfig config) {
        List<MigrationTask> migrationTaskList = new ArrayList<>();
        if (StringUtil.isEmpty(config.getDstDatasetName())) {
            logger.info("Saving migration task for project {}...", config.getSrcProjectName());
            MigrationTask task = new MigrationTask();
            task.setMigrationConfigId(config.getId());
            task.setSrcPoolName(config.getSrcPoolName());
            task.setLocal(config.isLocal());
            task.setSrcProjectName(config.getSrcProjectName());
            task.setDstHostName(config.getDstHostName());
            task.setDstPoolName(config.getDstPoolName());
            task.setDstProjectName(config.getDstProjectName());
            migrationTaskList.add(task);

            for (String srcDataset : config.getSrcDatasetList()) {
                logger.info("Saving migration task for volume {}...", srcDataset);
                task = new MigrationTask();
                task.setMigrationConfigId(config.getId());
                task.setSrcPoolName(config.getSrcPoolName());
                task.setLocal(config.isLocal());
                task.setSrcProjectName(config.getSrcProjectName());
                task.setSrcDatasetName(srcDataset);
                task.setDstHostName(config.getDstHostName());
                task.setDstPoolName(config.getDstPoolName());
                task.setDstProjectName(config.getDstProjectName());
                task.setDstDatasetName(task.getSrcDatasetName());
                migrationTaskList.add(task);
            }
        } else {
            logger.info("Saving migration task for volume {}...", config.getSrcDatasetList().get(0));
            MigrationTask task = new MigrationTask();
            task.setMigrationConfigId(config.getId());
            task.setSrcPoolName(config.getSrcPoolName());
            task.setLocal(config.isLocal());
            task.setSrcProjectName(config.getSrcProjectName());
            task.setSrcDatasetName(config.getSrcDatasetList().get(0));
            task.setDstHostName(config.getDstHostName());
            task.setDstPoolName(config.getDstPoolName());
            task.setDstProjectName(config.getDstProjectName());
            task.setDstDatasetName(config.getDstDatasetName());
            migrationTaskList.add(task);
        }
        logger.info("Saving migration tasks to db...");
        // Tasks are stored in the source pool's database, one insert per task. A failure part way
        // leaves the earlier inserts in place.
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationTaskDao migrationTaskDao = (JdbcMigrationTaskDao) poolResource.getDao(JdbcMigrationTaskDao.class);
        for (MigrationTask task : migrationTaskList) {
            migrationTaskDao.insert(task);
        }
        return migrationTaskList;
    }


    private List<ReplicationTask> prepareReplicationTask(MigrationTask migrationTask, MigrationConfig config, ReplicationConfig replicationConfig) {
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        List<Snapshot> snapshotList = new ArrayList<>();
        List<String> snapshotNameList = new ArrayList<>();
        int execOrder = 0;
        String startSnapshot = null;
        // The handle is opened before the snapshot lookup and disposed only after the task loop.
        ZFSObject z = libzfs_2.open(migrationTask.getSrcPath());
        try {
            snapshotList = getSrcFilteredSnapshotList(config, migrationTask);
            for (Snapshot s : snapshotList) {
                snapshotNameList.add(s.getSnapshotName());
            }
        } catch (Exception e) {
            logger.error("Unable to get the snapshot list from source during prepare replicaiton task.", e);
        }
        // Builds an incremental chain, one task per snapshot in list order. For snapshots a, b, c
        // the tasks are (null→a, order 0), (a→b, 1), (b→c, 2). The first has no start snapshot, so
        // it is a full send. If the snapshot lookup failed, the list is empty and no tasks are
        // returned.
        for (String snapshotName : snapshotNameList) {
            ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, migrationTask.getSrcDatasetName());
            replicationTask.setDstDataSet(migrationTask.getDstPath());
            replicationTask.setExecOrder(execOrder++);
            replicationTask.setEndSnapshot(snapshotName);
            replicationTask.setStartSnapshot(startSnapshot);
            replicationTask.setForceRollback(true);
            // Sync replication is set only for single-volume tasks, which are the ones carrying a
            // destination dataset name.
            if (!StringUtil.isEmpty(migrationTask.getDstDatasetName())) {
                replicationTask.setSyncrep(true);
            }
            startSnapshot = replicationTask.getEndSnapshot();
            replicationTaskList.add(replicationTask);
        }
        z.dispose();
        return replicationTaskList;
    }

    private List<ReplicationTask> prepareReplicationTaskForPreprime(MigrationTask migrationTask, ReplicationConfig replicationConfig, MigrationProcess process) throws Exception {
        int execOrder = 0;
        List<ReplicationTask> replicationTaskList = new ArrayList<>();
        ReplicationTask replicationTask = replicationService.newReplicationTask(replicationConfig, migrationTask.getSrcDatasetName());
        replicationTask.setDstDataSet(migrationTask.getDstPath());
        replicationTask.setExecOrder(execOrder++);
        // One task from the latest existing snapshot to "preprime_snap". execOrder++ gives it
        // order 0.
        replicationTask.setEndSnapshot("preprime_snap");
        // The snapshot is fetched by reflective method name. Renaming getLatestSnapshot breaks
        // this at runtime, not at compile time.
        replicationTask.setStartSnapshot((String) invoke("getLatestSnapshot", new Class[]{MigrationTask.class}, new Object[]{migrationTask}, process));
        replicationTask.setForceRollback(true);
        if (!StringUtil.isEmpty(migrationTask.getDstDatasetName())) {
            replicationTask.setSyncrep(true);
        }
        replicationTaskList.add(replicationTask);
        return replicationTaskList;
    }
}
