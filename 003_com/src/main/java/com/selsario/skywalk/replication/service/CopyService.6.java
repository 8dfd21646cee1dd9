package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.dao.JdbcCopyTaskDao;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.share.dto.Share;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("copyService")
public class CopyService implements ICopyService, InitializingBean {
    public enum State {
        UNKNOWN, START, CONNECTED, SENDING, LOCAL_REPLICATION, COMPLETED,
        ERROR, PAUSING, PAUSED, ABORTING, ABORTED, RESUMING, SOURCE_SENT, RECEIVE_STARTED
    }

    public enum Role {
        Source, Target, Both
    }

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private ReplicationService replicationService;

    @Autowired
    private ReplicationSnapshotHelper snapshotHelper;

    @Autowired
    private PoolService poolService;

    @Autowired
    private NetworkService networkService;

    LibZFS libzfs = new LibZFS();

    @Logging
    protected Logger logger;

    private ExecutorService copyExecutor;
    /**
     * Both maps are keyed by copy task GUID. Hashtable synchronizes single calls, but
     * check-then-act sequences need an explicit lock.
     */
    private final Map<String, ReplicationProcess> activeCopySourceProcess = new Hashtable<String, ReplicationProcess>();
    private final Map<String, Triplet<CopyTask, CopyService.State, String>> activeCopyLocalOperationsState = new Hashtable<String, Triplet<CopyTask, CopyService.State, String>>();

    /**
     * Builds the ordered task list. Order 0 is the project-level task with no dataset, followed by
     * one task per dataset. Each share is followed by its child filesystems.
     */
    protected List<ReplicationTask> generateCopyTasks(ReplicationConfig config, List<SubProject> datasets, String copySnapshotname) {
        List<ReplicationTask> tasks = new ArrayList<ReplicationTask>();
        ReplicationTask task = null;

        int execOrder = 0;
        task = replicationService.newReplicationTask(config, null);
        task.setExecOrder(execOrder++);
        task.setEndSnapshot(copySnapshotname);
        tasks.add(task);

        for (SubProject sp : datasets) {
            String dsName = sp.getZfsDataSetName();

            // Datasets being destroyed are skipped without consuming an execOrder value, so orders
            // stay contiguous.
            if (snapshotHelper.isInconsistent(dsName)) {
                logger.error("Dataset {} is being destroyed.", dsName);
                continue;
            }

            task = replicationService.newReplicationTask(config, sp.getName());
            String firstCopyDataSetName =  config.findFirstCopyDataSetName();
            if (!StringUtils.isEmpty(firstCopyDataSetName)) {
                task.setDstDataSet(config.getRemoteBaseDataSetName() + "/" + firstCopyDataSetName);
            }
            task.setExecOrder(execOrder++);
            task.setEndSnapshot(copySnapshotname);
            tasks.add(task);

            if (sp instanceof Share) {
                ZFSObject zfsObject = libzfs.open(sp.getZfsDataSetName());
                try {
                    List<ZFSObject> list = zfsObject.filesystems(true);
                    for (ZFSObject z : list) {
                        try {
                            String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                            if (type != null && "filesystem".equals(type)) {
                                DatasetPath datasetPath = new DatasetPath(z.getName());
                                String datasetName = datasetPath.getDatasetName();
                                task = replicationService.newReplicationTask(config, datasetName);
                                String dstName;
                                if (StringUtil.isEmpty(firstCopyDataSetName)) {
                                    dstName = datasetName;
                                } else {
                                    // Child names are mapped under the first copy's name. For
                                    // example, if datasetName is "s1/c", the share is "s1" and the
                                    // first copy name is "s1_copy", then dstName is "s1_copy/c"
                                    // under the remote base dataset.
                                    dstName = datasetName.replaceFirst(sp.getName(), firstCopyDataSetName);
                                }
                                task.setDstDataSet(config.getRemoteBaseDataSetName() + "/" + dstName);
                                task.setExecOrder(execOrder++);
                                task.setEndSnapshot(copySnapshotname);
                                tasks.add(task);
                            }
                        } finally {
                            // Each child handle and the parent handle are disposed in finally
                            // blocks, so native handles are released even when reading a property
                            // throws.
                            z.dispose();
                        }
                    }
                } finally {
                    zfsObject.dispose();
                }
            }
        }

        return tasks;
    }

    /**
     * Non-Blocking API that starts the copy operation locally.
     * The copy itself runs in the background.
     *
     * @param poolName
     *            name of the pool on which to perform the copy operation on.
     * @param config
     *            All required parameters and data set are defined in the ReplicationConfig.
     * @param  resume
     *            resume flag passed on to startCopyDataset.
     * @throws ZebiException if the replication service is not ready.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    @Secured("path#data#create")
    public void startLocalCopyDataset(String poolName, ReplicationConfig config,
            boolean resume) {
        startCopyDataset(poolName, config, resume);
    }

    /**
     * Non-Blocking API that starts the copy operation remotely.
     * The copy itself runs in the background.
     *
     * @param poolName  name of the pool on which to perform the copy operation on
     * @param config    All required parameters and data set are defined in the ReplicationConfig.
     * @param  resume    resume flag passed on to startCopyDataset.
     * @throws ZebiException if the replication service is not ready.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    @Secured("method#replication#operate")
    public void startRemoteCopyDataset(String poolName, ReplicationConfig config,
                                        boolean resume) {
        startCopyDataset(poolName, config, resume);
    }

    @Override
    @Secured({"path#data#create", "method#replication#operate"})
    public void startCopyDataset(String poolName, ReplicationConfig config, boolean resume) {
        if (!replicationService.isServiceReady()) {
            throw new ZebiException("Replication service is not ready yet.");
        }

        CopyTask copyTask = new CopyTask();
        copyTask.setTaskGUID(getCopyTaskGUID(config.getPoolName(), config.getConfigGuid()));
        copyTask.setStatus(CopyService.State.START);

        String remoteHost = config.getRemoteHost();
        String arrayManagementAddress = clusterService.getArrayManagementAddress();
        // Only an empty host or the management address counts as local directly. A host outside
        // the target list is also made local when it is this node, the peer, a service IP, or a
        // name that resolves to a service IP. Anything else is rejected. Clearing the config's
        // remote host marks the copy as local for later steps.
        if (!StringUtil.isEmpty(remoteHost) && !arrayManagementAddress.equals(remoteHost)) {
            List<String> targetHostList = replicationConfigService.getTargetHostList();
            if (!targetHostList.contains(remoteHost)) {
                if (remoteHost.equals(clusterService.getLocalHostAddress()) || remoteHost.equals(clusterService.getPeerHostAddress())) {
                    remoteHost = arrayManagementAddress;
                    config.setRemoteHost(null);
                } else {
                    List<String> floatingIpList = networkService.getServiceIPList();
                    if (floatingIpList.contains(remoteHost)) {
                        // A service IP of this array is treated as a local copy
                        remoteHost = arrayManagementAddress;
                        config.setRemoteHost(null);
                    } else {
                        // The host name may resolve to one of this array's service IPs
                        List<String> remoteHostDnsIps = lookupRemoteHostDnsIps(remoteHost);
                        List<String> hostDnsMatchesServiceIp = remoteHostDnsIps
                                .stream()
                                .filter(dnsip -> floatingIpList.stream().anyMatch(fltip -> dnsip.equals(fltip)))
                                .collect(Collectors.toList());;
                        if (hostDnsMatchesServiceIp.isEmpty()) {
                            throw new ZebiException("Invalid remoteHost: " + remoteHost, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                        } else {
                            remoteHost = arrayManagementAddress;
                            config.setRemoteHost(null);
                        }
                    }
                }
            }

        } else {
            remoteHost = arrayManagementAddress;
        }
        copyTask.setPartnerHost(remoteHost);
        // Both is set only for a local copy whose source and destination pool names match. Role is
        // stored as an ordinal (Source 0, Target 1, Both 2), so the order of the enum constants
        // matters to anything that reads it back.
        if (arrayManagementAddress.equals(remoteHost) && config.getPoolName().equals(config.getRemotePoolName())) {
            copyTask.setRole(Role.Both.ordinal());
        } else {
            copyTask.setRole(Role.Source.ordinal());
        }
        copyTask.setPartnerHostGUID("");

        copyTask.setSourcePool(config.getPoolName());
        copyTask.setSourceProject(config.getProjectName());

        // An empty included list leaves the source dataset null.
        copyTask.setSourceDataset(config.getIncludedDataSetList().size() > 0 ?
                config.getIncludedDataSetList().get(0) : null);
        copyTask.setSnapshot(config.getLastSnapshotName());
        copyTask.setStartTime(new Date().getTime());

        copyTask.setPoolName(config.getRemotePoolName());
        copyTask.setProjectName(config.getRemoteProjectName());

        copyTask.setSubProjectNamePrefix(config.getCopySubProjectNamePrefix());
        copyTask.setSubProjectNameSuffixStart(config.getCopysubProjectNameSuffixStart());
        copyTask.setSubProjectNameSuffixEnd(config.getCopysubProjectNameSuffixEnd());
        copyTask.setSubProjectNameExpansionString(config.getCopysubProjectNameExpansionString());

        copyTask.setPercentComplete(0L);
        copyTask.setCompleted(0L);
        copyTask.updateAndGetTotal();

        // The status row is written before the runner is queued, so the task can be found by its
        // GUID as soon as this method returns.
        initCopyStatusInSourcePoolDB(copyTask.getSourcePool(), copyTask);
        CopyOperationRunner runner = new CopyOperationRunner(config, copyTask);
        // This returns without waiting, so failures inside the runner never reach this caller.
        copyExecutor.execute(runner);
        return;
    }

    /**
     * An unresolvable name yields an empty list, which the caller treats as an invalid remote
     * host.
     */
    private List<String> lookupRemoteHostDnsIps(String dnsHostName) {
        List<String> hostDnsIps = new ArrayList<String>();
        try {
            InetAddress[] inetAddresses = InetAddress.getAllByName(dnsHostName);
            for (int i = 0; i< inetAddresses.length; i++) {
                hostDnsIps.add(inetAddresses[i].getHostAddress());
            }
        } catch (UnknownHostException e) {
            // Squash this; an unresolved name yields an empty list
            logger.trace("Error looking up hostname ip: " + dnsHostName, e);
        }
        return hostDnsIps;
    }

    /**
     * Aborts the copy task on the source and on the target and waits for the result.
     *
     * @param poolName the pool for the copy task
     * @param taskGuid the unique id of the copy task
     * @return false if aborting the copy on the target failed, otherwise true
     * @throws Exception - <ul>
     *           <li> EZEBI_INVALID_ARGUMENT - the copy task doesn't exist
     *           </ul>
     */
    @Override
    @Secured({"path#data#create", "method#replication#operate"})
    public boolean abortCopy(String poolName, String taskGuid)
            throws Exception {
        logger.debug("CopyTask '{}': Abort copy called.", taskGuid);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The security context is bound to the calling thread, so the caller's authentication is
        // copied onto the executor thread and cleared in the finally block, leaving no identity on
        // the pooled thread afterwards.
        Callable<Boolean> abortTask = () -> {
            SecurityContextHolder.getContext().setAuthentication(authentication);
            try {
                boolean result = false;
                CopyTask copyTask;
                try {
                    PoolResource poolResource = poolResourceService.getPoolResource(poolName);
                    JdbcCopyTaskDao poolDao = (JdbcCopyTaskDao) poolResource.getDao(JdbcCopyTaskDao.class);
                    copyTask = poolDao.findByTaskGUID(taskGuid);
                } catch (Exception e) {
                    throw new ZebiException("Cannot find copy task '" + taskGuid + "' in pool: "
                        + poolName + ".", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
                ReplicationProcess replicationProcess = activeCopySourceProcess.get(taskGuid);
                if (replicationProcess != null) {
                    replicationProcess.abort();
                }

                // The local target side is aborted even when no source process is active here,
                // because the same task may be receiving on this node.
                abortTargetCopyLocalProcess(poolName, taskGuid);
                try {
                    String remoteHost = copyTask.getPartnerHost();
                    String arrayManagementAddress = clusterService.getArrayManagementAddress();
                    ICopyService targetCopyService = null;
                    if (!StringUtil.isEmpty(remoteHost) && !arrayManagementAddress.equals(remoteHost)) {
                        targetCopyService = getCopyService(copyTask.getPartnerHostGUID(), copyTask.getPartnerHost());
                    } else if (!copyTask.getSourcePool().equals(copyTask.getPoolName())) {
                        if (poolService.getLightPoolList(false).stream()
                            .filter(pool -> pool.getPoolName().equals(copyTask.getSourcePool())).count() == 1) {
                            targetCopyService = this;
                        } else {
                            targetCopyService = getCopyService(null, null);
                        }
                    }
                    if (targetCopyService != null) {
                        targetCopyService.abortTargetCopyLocalProcess(copyTask.getPoolName(), taskGuid);
                    }
                } catch (Exception e) {
                    logger.error("CopyTask '{}': Error in aborting copy process on the target", taskGuid, e);
                    // Only a failure while aborting the target returns false. A failure to find
                    // the task is thrown instead.
                    return result;
                }
                result = true;
                return result;
            } finally {
                SecurityContextHolder.getContext().setAuthentication(null);
            }
        };
        Future<Boolean> abortResult = copyExecutor.submit(abortTask);
        boolean result = false;
        try {
            // This blocks until the abort callable finishes. A cause that is an Exception is
            // rethrown, while an Error cause is logged and false is returned.
            result = abortResult.get();
        } catch (ExecutionException ex){
            logger.error("CopyTask '{}': Error in aborting copy process", taskGuid, ex);
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
        }
        return result;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"path#data#create", "method#replication#operate"})
    public void abortTargetCopyLocalProcess(String poolName, String taskGuid) {
        try {
            // Holding the map's monitor makes the running check and the database status update one
            // step for any other code that also locks this map, so a local operation cannot start
            // or finish between them.
            synchronized(activeCopyLocalOperationsState) {
                boolean running = setStopOnRunningCopyLocalOperation(taskGuid, State.ABORTING, null);
                if (!running) {
                    PoolResource poolResource = poolResourceService.getPoolResource(poolName);
                    JdbcCopyTaskDao poolDao = (JdbcCopyTaskDao) poolResource.getDao(
                        JdbcCopyTaskDao.class);
                    CopyTask copyTask = poolDao.findByTaskGUID(taskGuid);
                    // Tasks already ABORTED, COMPLETED or ERROR are left untouched, so aborting
                    // twice or aborting a finished copy does nothing.
                    if (!Arrays.asList(State.ABORTED, State.COMPLETED, State.ERROR).contains(copyTask.getStatus())){
                        if (State.RECEIVE_STARTED.equals(copyTask.getStatus())) {
                            logger.debug("CopyTask '{}': Abort called while receiving datasets.",
                                copyTask.getTaskGUID());
                            cleanupPartialCopy(poolName, copyTask);
                        }
                        copyTask.setStatus(State.ABORTED);
                        sendEvent(copyTask);
                        // When the error code is POOL_OFFLINING the ABORTED status is sent as an
                        // event but not written to the pool database.
                        if (!getErrorCodeString(ReplicationException.ReplicationErrorCode.POOL_OFFLINING).equals(
                                copyTask.getErrorCode())) {
                            poolDao.update(copyTask);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new ZebiException("Cannot find copy task '" + taskGuid + "' in pool: "
                    + poolName + ".", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * The config's pool and project describe the destination. This returns true as soon as any
     * candidate dataset already exists under the "Local" container.
     */
    @Override
    @Secured({"object#data#create", "method#replication#operate"})
    public boolean copyDestinationExist(ReplicationConfig config, boolean checkPoolExist, boolean checkReplicaContainer, List<String> datasets, ProjectService.DatasetType datasetType) {
        DatasetPath datasetPath = new DatasetPath();
        datasetPath.setPoolName(config.getPoolName());
        datasetPath.setContainerName("Local");
        datasetPath.setProjectName(config.getProjectName());

        CopyTask copyTask = new CopyTask();
        copyTask.setSubProjectNamePrefix(config.getCopySubProjectNamePrefix());
        copyTask.setSubProjectNameSuffixStart(config.getCopysubProjectNameSuffixStart());
        copyTask.setSubProjectNameSuffixEnd(config.getCopysubProjectNameSuffixEnd());
        copyTask.setSubProjectNameExpansionString(config.getCopysubProjectNameExpansionString());

        if (checkPoolExist) {
            // The pool check uses the HA pool list, so a pool known on either node is accepted.
            List<Pool> pools = poolService.getLightPoolListHA(false);
            boolean poolFound = false;
            for (Pool pool : pools) {
                if (pool.getPoolName().equals(config.getPoolName())) {
                    poolFound = true;
                    break;
                }
            }
            if (!poolFound) {
                throw new ZebiException("Invalid target pool: " + config.getPoolName(), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
        }

        Project project = projectService.getProject(datasetPath.getDatasetPath());
        if (project != null) {
            if (datasetType == ProjectService.DatasetType.LUNS_AND_SHARES ||
                    datasetType == ProjectService.DatasetType.LUNS_ONLY) {
                if (!projectService.isProjectCompatible(project, ProjectService.DatasetType.LUNS_ONLY)) {
                    throw new ZebiException("Project: '" + config.getProjectName()
                        + "' does not allow copying volumes.", ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
                }
            }
            if (datasetType == ProjectService.DatasetType.LUNS_AND_SHARES ||
                    datasetType == ProjectService.DatasetType.SHARES_ONLY) {
                if (!projectService.isProjectCompatible(project, ProjectService.DatasetType.SHARES_ONLY)) {
                    throw new ZebiException("Project: '" + config.getProjectName()
                        + "' does not allow copying shares.", ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
                }
            }
            // With a first copy name set, every generated name for indexes 0 to total-1 is
            // checked. Otherwise only the given dataset names are checked.
            if (config.findFirstCopyDataSetName() != null) {
                long total = copyTask.updateAndGetTotal();
                for (int i = 0; i < total; i++) {
                    datasetPath.setDatasetName(copyTask.getSubProjectNameAtIndex(i));
                    if (projectService.checkIfDatasetExists(datasetPath.getDatasetPath())) {
                        return true;
                    }
                }
            } else {
                for (String dataset : datasets) {
                    datasetPath.setDatasetName(dataset);
                    if (projectService.checkIfDatasetExists(datasetPath.getDatasetPath())) {
                        return true;
                    }
                }
            }
        } else if (checkReplicaContainer) {
            datasetPath.setContainerName("Replica");
            return projectService.checkIfDatasetExists(datasetPath.getDatasetPath());
        }
        return false;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
    @Secured({"path#data#read", "method#replication#read"})
    public List<String> getCopyOperationsInPool(String poolName, boolean runningOnly) {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcCopyTaskDao poolDao = (JdbcCopyTaskDao) poolResource.getDao(JdbcCopyTaskDao.class);
        return poolDao.getAllCopyOperations(runningOnly, true);
    }
}
