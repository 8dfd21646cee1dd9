package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.network.dto.ReplicationNetwork;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationHistoryDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationHistory;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;

/**
 * <class>ReplicationService</class> provides implementation of the methods defined in <code>IReplicationService</code>
 *
 */
@RemotingDestination
public class ReplicationService implements IReplicationService,ISchedulerInterface,
                                            InitializingBean {

    @Logging
    private Logger logger;

    /**
     * One LibZFS handle is shared by snapshot creation and snapshot listing in this service.
     */
    LibZFS libzfs = new LibZFS();

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private SubProjectService subProjectService;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    @Autowired
    private SnapshotService snapService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private JmxHelper jmxHelper;

    @Autowired
    private MachineAccountDao machineAccountDao;

    /**
     * Both maps are ConcurrentHashMaps, and abandonReplicationByPool removes entries from them
     * through their values() views.
     */
    private final Map<String, ReplicationProcess> activeReplicationGroup = new ConcurrentHashMap<String, ReplicationProcess>();
    private final Map<String, ReplicationStatus> inactiveReplicationGroup = new ConcurrentHashMap<String, ReplicationStatus>();


    /**
     * Creates project & subproject replication tasks as per config.
     *
     * @param replicationConfig
     * @return
     */
    protected List<ReplicationTask> prepareReplicationTasks(ReplicationConfig replicationConfig) {
        List<ReplicationTask> tasks = new ArrayList<ReplicationTask>();
        Project project = projectService.findProject(replicationConfig.getPoolName(), replicationConfig.getProjectName());

        // If Source site goes down and its secondary node restarts, verify project in
        // Transitions state as well.
        if (project == null && replicationConfig.isSourceRole()) {
            // Set isPrimary=false to exclude checking project is primary
            // only while creating Replication tasks
            project = projectService.findProject(replicationConfig.getPoolName(), replicationConfig.getProjectName(), false);
        }

        if (project == null) {
            String message = "Specified Project is not found" + replicationConfig.getProjectName();
            logger.error(message);
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
        }

        // One snapshot name is generated per run and shared by every dataset's snapshot.
        String currentSnapshotName = snapshotHelper.generateSnapshotName();
        List<SubProject> subProjectList = subProjectService.getShareAndVolumeList(project);

        tasks = generateReplicationTasks(replicationConfig, subProjectList, currentSnapshotName);

        // Persist the replication tasks in database
        try {
            // Tasks are stored in the pool's own task table before any snapshot is taken.
            JdbcReplicationTaskDao jdbcDao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
            jdbcDao.insert(tasks);
        } catch (RuntimeException re) {
            String message = "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName()
                    + "' Remote:'" + replicationConfig.getRemoteHost() + "') tasks to database";
            logger.error(message);
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
        }

        logger.debug("Creating snapshot {} on {}.", currentSnapshotName, replicationConfig.getBaseDataSetName());
        takeSnapshots(replicationConfig, tasks, currentSnapshotName);

        logger.debug("{} replication tasks are generated for replication config id={}", tasks.size(), replicationConfig.getId());

        return tasks;
    }

    /**
     * Gets the (fail over) preferred IP of the remote peer
     *
     * @param config Replication configuration
     * @return Preferred IP that is reachable at this time
     */
    private String determineReplicationPreferredIp(ReplicationConfig config) {
        String preferredIP = config.getRemoteHost();

        IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());

        List<String> floatIps = targetService.getServiceIPListByPool(config.getRemotePoolName());
        logger.debug("Target Service IP List:{} ",floatIps);
        // The first reachable floating IP that differs from the remote host wins, in the target's
        // list order. The host comparison ignores case. If none is reachable, the remote host is
        // returned.
        for (String ip : floatIps) {
            if(ip.equalsIgnoreCase(config.getRemoteHost())){
                logger.debug("Floating IP:{}  is same as target IP, skip",ip);
                continue;
            }

            if (clusterService.isNodeReachable(ip)) {
                logger.debug("Floating IP:{}  is reachable",ip);
                preferredIP = ip;
                break;
            }else{
                logger.debug("Floating IP:{}  not reachable",ip);
            }
        }
        logger.debug("found preferred IP:{} ",preferredIP);
        return preferredIP;
    }

    public List<ReplicationNetwork> getTargetReplicationNetworks(ReplicationConfig config){
        List<ReplicationNetwork> repNetworks = new ArrayList<ReplicationNetwork>();

        //This is for copy site-to-site target case where if target host is the partner peer
        //Just add the replication network for local JMX
        if(ReplicationConfig.ScopeOption.COPY.equals(config.getScopeOption()) &&
           (StringUtil.isEmpty(config.getRemoteHost()) || clusterService.getArrayManagementAddress().equals(config.getRemoteHost())) ){
            String peerHostAddress = jmxHelper.getHAJmxHostAddress(HAService.PEER_NODE);
            ReplicationNetwork repNetwork = new ReplicationNetwork();
            repNetwork.setIpAddress(peerHostAddress);
            repNetwork.setType(ReplicationNetwork.IpType.LOCAL);
            repNetworks.add(repNetwork);
        }

        //All REPLICATION_IP's configured on the target for a given pool
        IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
        repNetworks.addAll(targetService.getReplicationNetworksByPool(config.getRemotePoolName()));

        if(logger.isDebugEnabled()){
            for(ReplicationNetwork net: repNetworks){
                logger.debug("Replication Network {}",net);
            }
        }

        return repNetworks;
    }

    public void updateTargetReplicationNetworks(ReplicationProcess process) {
    	try {
        	List<ReplicationNetwork> targetNetworks = getTargetReplicationNetworks(process.getConfig());
	        for(ReplicationTask task : process.getTaskList()){
	            // Every task receives the same list instance.
	            task.setTargetNetworks(targetNetworks);
	        }
    	} catch (Exception e) {
    		// Errors are only logged, so tasks keep whatever networks they had before.
    		logger.error("updateTargetReplicationNetworks error:{}", e.getMessage());
    	}
    }

    /**
     * Takes zfs snapshot on selected datasets.
     *
     * @param replicationTasks
     */
    void takeSnapshots(ReplicationConfig config, List<ReplicationTask> replicationTasks, String snapshotName) {
        // The first task is taken as the project task and the rest as its shares and volumes, so
        // an empty list throws here. A later task flagged as the project replica snapshot replaces
        // it. Either way the project snapshot is taken last, after every child snapshot.
        ReplicationTask projectTask = replicationTasks.get(0);

        List<ReplicationTask> subProjectTasks = replicationTasks.subList(1, replicationTasks.size());
        for (ReplicationTask task : subProjectTasks) {
            if(task.isAutoSnapshot()) {
                logger.debug("takeSnapshots skip auto snapshot task:{}",task.getSrcDataSet());
                continue;
            }
            if(task.isProjectReplicaSnapshot()) {
                projectTask = task;
                logger.debug("This is for replica snapshot for project, skip now, handled next task:{}",task.getSrcDataSet()); 
                continue;
            }
            try {
                String zfsPath = task.getSrcDataSet();
                String snapshotPath = zfsPath + "@" + snapshotName;
                // Check snapshot already exist
                boolean snapshotExists = libzfs.exists(snapshotPath);
                // Snapshot creation is skipped when a snapshot with this name already exists on
                // the dataset.
                if (!snapshotExists) {
                    snapshotHelper.createSnapshot(task.getSrcDataSet(), snapshotName, false);
                    snapService.setQuiesceResult(snapshotPath, "no", "");
                }
            } catch (ZFSException ze) {
                // A failed snapshot does not stop the loop. The task's database row is removed
                // only when the dataset is inconsistent. A database failure during that removal is
                // rethrown and ends the run.
                logger.error("Failed to take replication snapshot {}@{}.", task.getSrcDataSet(), snapshotName);
                // Check if issue is because the dataset is inconsistent then
                // delete/destroy task form list
                if (snapshotHelper.isInconsistent(task.getSrcDataSet())) {
                    logger.warn("Dataset {} is being destroyed, remove it from replication task.", task.getSrcDataSet());
                    try {
                        // Remove the dataset from Replication task DB
                        JdbcReplicationTaskDao jdbcDao = getJdbcReplicationTaskDaoInstance(config.getPoolName());
                        jdbcDao.delete(task);
                    } catch (RuntimeException re) {
                        logger.error("Failed to remove replication task {} from database", task);
                        throw re;
                    }
                }
            }
        }
        // Take Replica Snapshot now
        if(null!=projectTask){
            // This snapshot has no existence check and no catch, so a ZFSException here propagates
            // to the caller.
            snapshotHelper.createSnapshot(projectTask.getSrcDataSet(), snapshotName, false);
            String snapshotPath = projectTask.getSrcDataSet() + "@" + snapshotName;
            snapService.setQuiesceResult(snapshotPath, "no", "");
        }
    }

    /**
     * @param ds
     * @param schedules
     * @return
     */
    private List<String> getAutoSnapshots(String ds, String lastSnapshot, boolean isSparse,
            List<SnapshotSchedule> schedules, List<String> remoteSnapshots) {
        List<String> autoSnapshots = new ArrayList<String>();
        // If the last replica snapshot no longer exists on the dataset, fromsnap becomes null and
        // every snapshot of the dataset is considered.
        String fromsnap = lastSnapshot;
        if(!snapshotHelper.snapshotExists(ds, lastSnapshot)){
            fromsnap = null;
        }
        //get snapshots of ds after lastsnapshot = lastreplica snapshot on source.
        try (ZFSObject ds_zfsObject = libzfs.open(ds);) {
            List<String> snapshots = snapshotHelper.listSnapshotAfterLastSnapshot(ds_zfsObject, fromsnap);
            if(null!=snapshots && !snapshots.isEmpty()) {

                //Code to cater for Sparse replication...
                if (isSparse) {
                    if (null != schedules && !schedules.isEmpty()) {
                        /*
                         * Logic for sparse replication
                         * We need to find the last Hour snapshot, last day snapshot , last
                         * week snapshot and last month snapshot out of the auto snapshot
                         * names. Once we get them we replicate them
                         */
                        TreeMap<Integer, String> snapsTreeMap = new TreeMap<Integer, String>();
                        // For each schedule, only the newest matching snapshot is kept. The list
                        // is scanned from the end, so it is read as ordered oldest to newest.
                        // Keying the TreeMap by list index restores that order and merges
                        // schedules that hit the same snapshot. Example: with [Auto-A-1, Auto-B-1,
                        // Auto-A-2] and schedules A and B, the map is {1: Auto-B-1, 2: Auto-A-2},
                        // and the result is Auto-B-1 then Auto-A-2.
                        for (SnapshotSchedule ss : schedules) {
                            String prefix = "Auto-" + ss.getFullSnapshotSuffix() + "-";
                            for (int i = snapshots.size() - 1; i >= 0; i--) {
                                if (snapshots.get(i).startsWith(prefix)) {
                                    snapsTreeMap.put(i, snapshots.get(i));
                                    break;
                                }
                            }
                        }
                        // put all from snapsTreeMap keySet to autoSnapshots
                        for (Integer key : snapsTreeMap.keySet()) {
                            autoSnapshots.add(snapsTreeMap.get(key));
                        }
                    }
                } else {
                    //list all snapshots starting with Auto-
                    for (String snapname : snapshots) {
                        if (snapname.startsWith("Auto-")) {
                            autoSnapshots.add(snapname);
                        }
                    }
                }
            }
        }

        //print debug if debug is enabled.
        if(logger.isDebugEnabled()) {
            logger.debug("getAutoSnapshots list:");
            for (String dn : autoSnapshots) {
                logger.debug(" auto-snapshots: {}",dn);
            }
        }
        // Find remote last auto snapshot
        String lastremoteSnap = null;
        // The marker is the newest remote snapshot that is not a replica and is also in the local
        // candidate list. Remote names missing from the local list are passed over.
        if (null != remoteSnapshots && !remoteSnapshots.isEmpty()) {
            // this list ordered, last entry will be last latest
            for (int i = remoteSnapshots.size() - 1; i >= 0; i--) {
                String snapname = remoteSnapshots.get(i);
                if (!snapname.startsWith("replica-")) {
                    // If this entry exist in autosnapshots list irrespective of 
                    // isSparse option pick as a marker
                    if(autoSnapshots.contains(snapname)){
                        lastremoteSnap = snapname;
                        logger.debug("This is the last auto snapshot:{} that exist on remote for baseDsName {}."
                                ,lastremoteSnap,ds);
                        break;
                    }
                }
            }
        }
        List<String> filteredAutoSnaps = new ArrayList<String>();
        // Populate the Filtered AutoSnaps List to Return
        boolean islastremoteSnap = StringUtil.isEmpty(lastremoteSnap);
        boolean foundlastremote = false;

        for (String as : autoSnapshots) {
            if (islastremoteSnap || foundlastremote) {
                logger.debug("add auto snapshot:{} to send list.",as);
                filteredAutoSnaps.add(as);
                continue;
            }

            if (as.equals(lastremoteSnap)) {
                logger.debug("found lastremoteSnap:{}, skip this..send all the snapshot after this.",as);
                foundlastremote = true;
            }
        }
        return filteredAutoSnaps;
    }

    private JdbcReplicationTaskDao getJdbcReplicationTaskDaoInstance(String poolName){
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        // Task and history DAOs are kept per pool and come from that pool's resource.
        JdbcReplicationTaskDao jdbcDao = (JdbcReplicationTaskDao) poolResource.getDao(JdbcReplicationTaskDao.class);

        return jdbcDao;
    }

    private JdbcReplicationHistoryDao getJdbcReplicationHistoryDaoInstance(String poolName){
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcReplicationHistoryDao jdbcDao = (JdbcReplicationHistoryDao) poolResource.getDao(JdbcReplicationHistoryDao.class);

        return jdbcDao;
    }

    private void acquireActiveSource(ReplicationConfig config, JdbcReplicationConfigDao jdbcDao,
            String compositeKey, String targetEntity) {
        // An empty active source GUID marks the first takeover by this source. Only that path
        // checks the version, sets up GUIDs and machine trust, and switches roles on the target.
        // The second block below then runs in both cases.
        boolean isFirstTakeOver = StringUtil.isEmpty(config.getActiveSourceGuid());
        if (isFirstTakeOver) {
            logger.debug("Replication first time takeover for host:{}.", config.getRemoteHost());
            try {
                IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
                long version = targetService.getReplicationVersion();
                if (version < IReplicationService.OBJ_ID) {
                    String error = "Target host replication "
                            + " version is not compatible. Supported version is:'"
                            + IReplicationService.OBJ_ID + "'";
                    logger.error(error);

                    throw new ReplicationException(
                            ReplicationException.ReplicationErrorCode.REPLICATION_VERSION_NOT_COMPATIBLE,
                            error);
                }

                // These config changes are made in memory first. They are written to the database
                // only at the end of this block, after the target has accepted the takeover.
                config.setActiveSourceGuid(clusterService.getManagementGuid());

                //Populate config guid and peerGuid
                if (StringUtil.isEmpty(config.getConfigGuid())) {
                    // A config GUID is generated only when absent, so a config that already has
                    // one keeps it.
                    config.setConfigGuid(UUID.randomUUID().toString());
                }
                //Create a new Machine Account if alternate IP
                //E.g. Cluster IP takeover can happen where cluster VIP1 on Host1 and takeover happenes to take Host2 cluster VIP2 IP
                String origHost = config.getRemoteHost();
                boolean deleteAccount = false;
                // With no peer GUID, the GUID is looked up through the remote host. An existing
                // machine account for that GUID may carry a different host name, for example after
                // a cluster IP takeover.
                if (StringUtil.isEmpty(config.getPeerGuid())) {

                    String peerGuid = replicationConfigService.getTargetMachineGuid("", config.getRemoteHost());
                    config.setPeerGuid(peerGuid);
                    //Possibility of alternate IP takeover in a cluster or new peer host which has a
                    //pre-existing partnership with the source host
                    MachineAccount ma = machineAccountDao.findByPeerHostId(peerGuid);

                    if (ma != null) {
                        logger.trace("Machine account exist for peer hostid:{} and current config host:{}",ma.getPeerHostId(), ma.getPeerHostName());
                        //Ensure Full Mesh between the clusters/Nodes
                        jmxHelper.updateMachineTrust(config.getPeerGuid(), ma.getPeerHostName());
                        
                    }else {
                        //Create the Machine Account and update the config.
                        jmxHelper.updateMachineTrust(config.getPeerGuid(), origHost);
                    }
                    // The account is read again because updateMachineTrust above may have created
                    // or changed it. If its host differs from the configured one, all configs
                    // using the original host are repointed, and the account of the original host
                    // is deleted below.
                    ma = machineAccountDao.findByPeerHostId(peerGuid);                    
                    if (ma != null && !ma.getPeerHostName().equals(config.getRemoteHost())) {
                        logger.trace("found machine account host:{} and current config host:{}",ma.getPeerHostName(), config.getRemoteHost());

                        //Sync the config alternate host & peerGuid
                        replicationConfigService.updateReplicationConfigsTargetHostForIp(origHost, ma);
                        config.setRemoteHost(ma.getPeerHostName());

                        //Now clean-up the original remote host invalid machine account
                        deleteAccount = true;
                    }
                }
                
                //Cleanup redundant machine account
                if(deleteAccount) {
                    logger.trace("Delete machine account for host:{}, as using new host:{} account",origHost, config.getRemoteHost());
                    MachineAccount accountToDelete = machineAccountDao.findByPeer(origHost);
                    if (accountToDelete != null) {
                        machineAccountDao.delete(accountToDelete);
                    }
                }

                //Refresh the targetService if config host updated
                targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
                //Sync up the source/target configService

                ReplicationConfig targetConfig = replicationConfigService.changeRolesForReplication(config);
                logger.trace("Replication first time takeover , setSourceRoleTakeOver for host:{}.", config.getRemoteHost());
                targetService.setSourceRoleTakeOver(targetConfig);

                //Create machine account for first time takeover
                jmxHelper.createMachineTrustForTarget(config.getRemoteHost());

                //Persist config guid and peerGuid on success
                jdbcDao.update(config);
            } catch (ReplicationException re) {
                String message = "Failed to takeover first time replication from Pool:'"
                    + config.getPoolName() + "', Project:'" + config.getProjectName()
                    + "' to Host:'" + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName()
                    + "', Project:'" + config.getRemoteProjectName() + "'.";
                String details = "Reason:" + re.getMessage();
                String error = message + " " + details;
                logger.error(error, re);

                throw re;
            } catch (Exception e) {
                String message = "Failed to takeover first time replication from Pool:'"
                    + config.getPoolName() + "', Project:'" + config.getProjectName()
                    + "' to Host:'" + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName()
                    + "', Project:'" + config.getRemoteProjectName() + "'.";
                String details = "Reason:" + e.getMessage();
                String error = message + " " + details;
                logger.error(error, e);

                throw new ReplicationException(
                        ReplicationException.ReplicationErrorCode.CONFIG_ERROR,
                        "Error in setting the first time takeover replication, error:"
                                + e.getMessage());
            }
        }
        try {
            // On first takeover the version check and trust update were already done above. They
            // are repeated only for an existing active source.
            if (!isFirstTakeOver) {
                //Sync up the source/target configService
                //Get updated peerGuid from imported configs and ensure secure channel
                IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
                long targetversion = targetService.getReplicationVersion();
                if (targetversion < IReplicationService.OBJ_ID) {
                    String error = "Target host replication "
                            + " version is not compatible. Supported version is:'"
                            + IReplicationService.OBJ_ID + "'";
                    logger.error(error);

                    throw new ReplicationException(
                            ReplicationException.ReplicationErrorCode.REPLICATION_VERSION_NOT_COMPATIBLE,
                            error);
                }

                jmxHelper.updateMachineTrust(config.getPeerGuid(), config.getRemoteHost());
            }

            ReplicationConfig targetConfig = replicationConfigService.changeRolesForReplication(config);
            //Sync up the source/target configService
            IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
            // isValidSourceRole reports a conflict as INVALID_SOURCE_ROLE_MEMBER, which the first
            // catch handles. Other ReplicationExceptions are logged and rethrown with their own
            // error code.
            targetService.isValidSourceRole(targetConfig);
            logger.debug("Yes this is the valid Source Role Host for config GUID:{}.", config.getConfigGuid());
        } catch (ReplicationException re) {
            String message = "Failed to start replication from Pool:'" + config.getPoolName()
                    + "', Project:'" + config.getProjectName() + "' to Host:'"
                    + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName()
                    + "', Project:'" + config.getRemoteProjectName() + "'.";
            String details = "Reason:" + re.getMessage();
            String error = message + " " + details;
            logger.error(error, re);

            // A source role conflict is recorded once in history, guarded by the config flag. The
            // flag is then set and saved, and the exception is still rethrown.
            if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER) {
                logger.error(
                        "Failed to start replication due to source role conflict, target host '{}' has taken over the project:{}.",
                        config.getRemoteHost(), targetEntity);
                // Check already conflict history is there, no need to add again
                if (!config.isSourceRoleConflict()) {
                    JdbcReplicationHistoryDao rhd = null;
                    try {
                        rhd = getJdbcReplicationHistoryDaoInstance(config.getPoolName());
                        ReplicationHistory rhe = new ReplicationHistory();
                        rhe.setConfid(config.getId());
                        rhe.setPoolName(config.getPoolName());
                        rhe.setProjectname(config.getProjectName());
                        rhe.setStatus(ReplicationStatus.State.CONFLICT.name());
                        // This history entry has zero duration and zero data. It only records that
                        // the conflict happened.
                        rhe.setNoOfsubProjects(1);
                        rhe.setStartTime(new Date().getTime());
                        rhe.setEndTime(new Date().getTime());
                        rhe.setReplicatedData(0L);
                        rhe.setBandWidth(0L);

                        // Save the history
                        rhe = rhd.insert(rhe);

                    } catch (Exception e) {
                        // A history failure is only logged, so the conflict flag below is still
                        // set and saved.
                        logger.error("Exception in saving replication history: ", e);
                    }
                }
                // mark the config source Role Conflict
                config.setSourceRoleConflict(true);
                jdbcDao.update(config);
            }
            throw re;
        } catch (Exception e) {
            String message = "Failed to start replication from Pool:'" + config.getPoolName()
                    + "', Project:'" + config.getProjectName() + "' to Host:'"
                    + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName()
                    + "', Project:'" + config.getRemoteProjectName() + "'.";
            String details = "Reason:" + e.getMessage();
            String error = message + " " + details;
            logger.error(error, e);

            throw new ReplicationException(
                    ReplicationException.ReplicationErrorCode.CONFIG_ERROR,
                    "Unable to validate replication source owner, error:" + e.getMessage());
        }
    }

    /**
     * synchronized serializes concurrent abandon calls on this service. An empty or null pool name
     * is rejected with NullPointerException.
     */
    public synchronized void abandonReplicationByPool(String poolName) {
        logger.debug("Abandon running replication process for the pool {}.", poolName);
        if (StringUtil.isEmpty(poolName)) {
            logger.error("Abandon replication called with empty pool name.");
            throw new NullPointerException("Pool Name can not be empty.");
        }

        Collection<ReplicationProcess> procCollection = activeReplicationGroup.values();
        // The loop runs over a copied array. Removing through the values() view deletes the
        // matching map entry.
        for (ReplicationProcess process : procCollection.toArray(new ReplicationProcess[] {})) {
            if (poolName.equals(process.getConfig().getPoolName())) {
                // Each matching process is abandoned before its entry is removed.
                process.abandon();
                procCollection.remove(process);
            }
        }

        Collection<ReplicationStatus> statusCollection = inactiveReplicationGroup.values();
        for (ReplicationStatus status : statusCollection.toArray(new ReplicationStatus[] {})) {
            ReplicationProcess process = status.getProcess();
            // Statuses without a process are kept, since they cannot be matched to a pool.
            if (null != process && poolName.equals(process.getConfig().getPoolName())) {
                statusCollection.remove(status);
            }
        }
    }

}
