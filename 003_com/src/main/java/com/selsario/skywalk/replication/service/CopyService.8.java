package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.ha.service.ClusterService;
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
import com.selsario.skywalk.security.service.AuthenticationService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSType;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Tracks active copies in memory on this host and runs background copy cleanup on a pool created
 * at bean initialization.
 */
@Service("copyService")
public class CopyService implements ICopyService, InitializingBean
{

	@Autowired
    private PoolResourceService 			    poolResourceService;

	@Autowired
    private ProjectService 					projectService;

  	@Autowired
    private ClusterService 					clusterService;

	@Autowired
	private ReplicationSnapshotHelper 		snapshotHelper;

	@Autowired
	private AuthenticationService           authService;

    @Autowired
    private PoolService                     poolService;

    LibZFS libzfs = new LibZFS();

	@Logging
	protected Logger logger;

	private ExecutorService 							copyExecutor;

    public static enum State {
        UNKNOWN,
        START,
        CONNECTED,
        SENDING,
        LOCAL_REPLICATION,
        COMPLETED,
        ERROR,
        PAUSING,
        PAUSED,
        ABORTING,
        ABORTED,
        RESUMING,
        SOURCE_SENT,
        RECEIVE_STARTED;
    }

	public static enum Role {
        Source, Target, Both;
	}

	// Copy tasks with an active source process on this host, keyed by task GUID.
	// Volatile, not persisted.
	private final Map<String, ReplicationProcess> activeCopySourceProcess = new Hashtable<>();

	// In-memory state of active local copy operations, keyed by task GUID:
	// the copy task, its state and the dataset currently being copied.
	// Volatile, not persisted.
    private final Map<String, Triplet<CopyTask, State, String>> activeCopyLocalOperationsState = new Hashtable<>();

	/**
     * Updates the receiving copy task in the DB with the given progress and sends an event,
     * if the stored task is connected or already receiving.
     */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
	@Secured("method#replication#operate")
	public void sendReceivingEvent(String poolName, CopyTask cpTask)
	{
        // The caller's progress must be read here, because cpTask is replaced by the stored copy
        // below and only this value carries over.
        long percentCompleted = cpTask.getPercentComplete();
        PoolResource poolResource = poolResourceService.getPoolResource(cpTask.getPoolName());
        JdbcCopyTaskDao poolCopyTaskDao = (JdbcCopyTaskDao)poolResource.getDao(JdbcCopyTaskDao.class);

        // The status test uses the stored row, not the caller's object. Only a task stored as
        // CONNECTED or RECEIVE_STARTED moves to RECEIVE_STARTED and sends an event. Any other
        // stored state, such as ABORTING or ERROR, leaves the row unchanged and sends no event.
        cpTask = poolCopyTaskDao.findByTaskGUID(cpTask.getTaskGUID()); // need to get the info from the DB
        if ((cpTask.getStatus().equals(State.CONNECTED)) || (cpTask.getStatus().equals(State.RECEIVE_STARTED))) {
	        cpTask.setStatus(State.RECEIVE_STARTED);
	        cpTask.setPercentComplete(percentCompleted);
	        poolCopyTaskDao.update(cpTask);
	        sendEvent(cpTask);
        }

	}

    // Builds the HTML description of a copy task: source, target, partner host, progress and times
    private String getCopyDescription(CopyTask copyTask)
    {

        String arrayManagementAddress = clusterService.getArrayManagementAddress();

        StringBuilder message = new StringBuilder();

        // message part 1, source: pool/project(/dataset)
        message.append("<b>");
        message.append(copyTask.getSourcePool());
        message.append("/");
        message.append(copyTask.getSourceProject());

        if (!StringUtils.isEmpty(copyTask.getSourceDataset()))
        {
            message.append("/");
            message.append(copyTask.getSourceDataset());
        }
        message.append("</b>");
        message.append(".");
        String source = message.toString();

        message = new StringBuilder();
        message.append("<b>");
        message.append(copyTask.getPoolName());
        message.append("/");
        message.append(copyTask.getProjectName());
        message.append("</b>");
        List<String> subProjectNames = copyTask.getSubProjectNames();
        if  (!CollectionUtils.isEmpty(subProjectNames)) {
			int i = 0;
			// completed counts finished sub-projects in list order. With three names, completed=1
			// and status SENDING, the lines read "(completed)", "(copying)" and "(pending)".
			int completed = (int)copyTask.getCompleted();
			for (String subProjectName : subProjectNames){
				message.append("<br>");
				message.append("<b>");
				message.append(subProjectName);
				message.append("</b>");
                // Only the entry at index completed can show "(copying)". Later entries take the
                // task-wide status label, or "(pending)".
                if (i>=completed){
					if (i==completed &&
						(copyTask.getStatus().equals(State.LOCAL_REPLICATION)
						|| copyTask.getStatus().equals(State.SENDING)
						|| copyTask.getStatus().equals(State.CONNECTED)
						|| copyTask.getStatus().equals(State.RECEIVE_STARTED))){
						message.append(" (copying)");
					}else if (copyTask.getStatus().equals(State.ABORTED)){
						message.append(" (aborted)");
					}else if (copyTask.getStatus().equals(State.PAUSED)){
						message.append(" (paused)");
					}else if (copyTask.getStatus().equals(State.ERROR)){
						message.append(" (failed)");
					}else{
						message.append(" (pending)");
					}
				}else{
					message.append(" (completed)");
				}
				i++;
			}
		}else{
			message.append(".");
		}
        // target part
        String target = message.toString();

        // message part 2: hostname
        message = new StringBuilder();

        String partnerHost;
        // The partner host is read from the DAO of the source pool for Source or Both roles, and
        // of the target pool otherwise. Any failure falls back to the host cached on the task.
        try {
            PoolResource poolResource;
            if (copyTask.getRole().equals(Role.Source) || copyTask.getRole().equals(Role.Both)) {
                poolResource = poolResourceService.getPoolResource(copyTask.getSourcePool());
            } else {
                poolResource = poolResourceService.getPoolResource(copyTask.getPoolName());
            }
            final JdbcCopyTaskDao poolCopyTaskDao = (JdbcCopyTaskDao) poolResource.getDao(JdbcCopyTaskDao.class);
            partnerHost =  poolCopyTaskDao.getPartnerHost(copyTask.getTaskGUID());
        } catch (Exception e) {
            partnerHost = copyTask.getPartnerHost();
        }
        // The partner host is omitted when it is this array's own management address, as in an
        // on-array copy.
        if (!StringUtil.isEmpty(partnerHost) && !arrayManagementAddress .equals(partnerHost)) {
            message.append("<b>");
            message.append(" [");
            message.append(partnerHost);
            message.append("] ");
            message.append("</b>");
        }
        String hostname = message.toString();

        message = new StringBuilder();

        // A reason is shown only for ERROR or PAUSED tasks whose error code contains ':'. The text
        // after the first colon is used, so "COPY_FAILED:Unable to recover" shows "Unable to
        // recover".
        if ((copyTask.getStatus().equals(State.ERROR) || copyTask.getStatus().equals(State.PAUSED)) && copyTask.getErrorCode().contains(":")) {
            message.append("Reason: ");
            message.append(org.apache.commons.lang.StringUtils.substringAfter(copyTask.getErrorCode(), ":"));
            message.append("<br>");
        }
        message.append("GUID: ");
        message.append("<b>");
        message.append(copyTask.getTaskGUID());
        message.append("</b>");
        message.append("<br>");
        if (copyTask.getRole().equals(Role.Source) || copyTask.getRole().equals(Role.Both)) {
            message.append("Copying from ");
            message.append(source);
            message.append("<br>");
            message.append("Target: ");
            message.append(hostname);
            message.append(target);
        } else if (copyTask.getRole().equals(Role.Target)) {
            message.append("Copying to: ");
            message.append(target);
            message.append("<br>");
            message.append("Source: ");
            message.append(hostname);
            message.append(source);
        }


        message.append("<br>");
        message.append("Percentage complete: ");
        message.append("<b>");
        message.append(String.valueOf(copyTask.getPercentComplete()));
        message.append("</b>");
        message.append("<br>");
        message.append("Start Time: ");
        message.append("<b>");
        message.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(copyTask.getStartTime()));
        message.append("</b>");
        // An end time of 0 means the task has not ended, and the line is left out.
        if (copyTask.getEndTime() != 0) {
            message.append("<br>");
            message.append("End Time: ");
            message.append("<b>");
            message.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(copyTask.getEndTime()));
            message.append("</b>");
        }
        return message.toString();
    }

	/**
     * Bean initialization creates the executor used for copy work
     */
	@Override
	public void afterPropertiesSet() throws Exception
	{
        // A cached pool creates threads on demand, so cleanup submissions never wait for a free
        // thread.
        copyExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("CopyThreadPool"));
	}

	// used to stop copy service and cancel pending copy request task
	@PreDestroy
	public void stopService()
	{
		// The executor is null if initialization never ran. shutdownNow interrupts running tasks
		// and drops queued ones.
		if (copyExecutor != null)
			copyExecutor.shutdownNow();

		logger.info("Stopping copy service..");
	}

    /**
     * Checks if target location for replication operation exists
     * Input: replication configuration, Dataset Type(Local, Replica)
     * Returns: true if target is valid, false otherwise
     **/
    @Secured({"object#data#read", "method#replication#read"})
    public boolean checkTargetExist(ReplicationConfig replicationConfig, ProjectService.DatasetType datasetType) {

        String remoteHost = replicationConfig.getRemoteHost();
        String arrayManagementAddress = clusterService.getArrayManagementAddress();
        // A non-empty remote host that differs from this array goes to the remote copy service
        // with true as the third argument. Locally, that argument is true only when the target
        // pool is missing from the light pool list.
        if (!StringUtil.isEmpty(remoteHost) &&  !arrayManagementAddress.equals(remoteHost)) {
            ICopyService targetCopyService = getCopyService(replicationConfig.getConfigGuid(), remoteHost);
            return targetCopyService.copyDestinationExist(
                    replicationConfig, false, true, new ArrayList<>(), datasetType);
        }

        // check if the local array has target pool
        boolean targetPoolExists = false;
        List<Pool> poolList = poolService.getLightPoolList(false);
        for (Pool pool : poolList) {
            if (pool.getPoolName().equals(replicationConfig.getPoolName())) {
                targetPoolExists = true;
                break;
            }
        }
        return copyDestinationExist(replicationConfig, false, !targetPoolExists, new ArrayList<>(), datasetType);
    }

    @Override
	@AutoForward
	@Secured({"object#data#read", "method#replication#read"})
	public void populateCopyInfo(SubProject subProject)
	{
        String zfsDataSetName = subProject.getZfsDataSetName();
        // Single Hashtable calls lock the table, but iterating its entrySet does not. Holding the
        // table's own lock keeps put and remove out while the loop runs.
        synchronized (activeCopyLocalOperationsState) {
            Set<Map.Entry<String, Triplet<CopyTask, State, String>>> localCopies = activeCopyLocalOperationsState.entrySet();
            for (Map.Entry<String, Triplet<CopyTask, State, String>> entry : localCopies) {
                try {
                    if (!StringUtil.equals(zfsDataSetName, entry.getValue().getThird())) {
                        continue;
                    }

                    subProject.setCopyReceivingTaskGuid(entry.getKey());
                    // Only the first local copy whose current dataset matches is recorded as the
                    // receiving task.
                    break;
                } catch (Exception e) {
                    logger.debug("Unexpected error in populateCopyInfo while checking if dataset {} is used as source: {}",
                            zfsDataSetName, e.getMessage());
                }
            }
        }

        // check to see if there is a source copy operation
        PoolResource poolResource = poolResourceService.getPoolResource(subProject.getPoolName());
        JdbcCopyTaskDao poolCopyTaskDao = (JdbcCopyTaskDao)poolResource.getDao(JdbcCopyTaskDao.class);
        List<String> copyTaskGuids = poolCopyTaskDao.getAllCopyOperationsByDataset(subProject.getPoolName(), subProject.getProjectName(), subProject.getName(), true, true);
        // Only tasks whose source side is active on this host are kept.
        copyTaskGuids.removeIf(guid -> !isSourceCopying(guid));
        subProject.setCopySourceTaskGuids(copyTaskGuids);

	}

	public boolean isSourceCopying(String copyTaskGuid)
	{
		boolean isCopying = activeCopySourceProcess.containsKey(copyTaskGuid);
		// A task in neither map is never reported as copying.
		if (!isCopying) { // fall back to the active local operations state
			Triplet<CopyTask, State, String> stateObj = getActiveCopyLocalOperationsState(copyTaskGuid);
			if (stateObj != null) {
				CopyTask cpTask = stateObj.getFirst();
				// A copy within one pool counts as copying at any stage.
				if (cpTask.getSourcePool().equals(cpTask.getPoolName())) {
					isCopying = true;
				} else if (cpTask.getCompleted() == 0) {
					//For off-array cases only while no dataset has completed yet
					isCopying = true;
				}
			}
		}
		return isCopying;
	}

	private void createProjectIfRequired(CopyTask copyTask)
	{
        // A project is created only when the task names a first dataset to copy.
        if (copyTask.getFirstCopyDataSetName() != null){
            DatasetPath datasetPath = new DatasetPath();
            datasetPath.setPoolName(copyTask.getPoolName());
            datasetPath.setContainerName("Local");
            datasetPath.setProjectName(copyTask.getProjectName());

            // An existing target project is left as it is.
            if (!projectService.checkIfDatasetExists(datasetPath.getDatasetPath(), true)) {
                logger.debug("CopyTask '{}': Creating project: '{}'.", copyTask.getTaskGUID(), datasetPath.getDatasetPath());

                DatasetPath sourceDatasetPath = new DatasetPath();
                sourceDatasetPath.setPoolName(copyTask.getSourcePool());
                sourceDatasetPath.setContainerName("Local");
                sourceDatasetPath.setProjectName(copyTask.getSourceProject());

                // The new project starts from the source project's properties. The mountpoint and
                // CIFS display name are rewritten, the guid property gets a fresh random UUID, and
                // readonly and quota are dropped.
                Map<String, ZFSProperty> zfsProperties = snapshotHelper.getInitialProjectProperties(sourceDatasetPath.getDatasetPath());
                ZFSProperty zfsProperty = zfsProperties.get("mountpoint");
                String mountpoint = zfsProperty.getValue();
                // The suffix after the first ':' of the task GUID is used; "abc:123" gives "123".
                // With no colon, indexOf returns -1 and the whole GUID is used.
                mountpoint = getNewMountPoint(copyTask.getTaskGUID().substring(copyTask.getTaskGUID().indexOf(":") + 1), copyTask.getSourceProject(),
                        copyTask.getProjectName(), mountpoint, mountpoint);
                zfsProperty.setValue(mountpoint);
                zfsProperties.put("mountpoint", zfsProperty);

                zfsProperty = zfsProperties.get("com.selsario.zebi:guid");
                zfsProperty.setValue(UUID.randomUUID().toString());
                zfsProperties.put("com.selsario.zebi:guid", zfsProperty);
                zfsProperties.remove("readonly");
                zfsProperties.remove("quota");

                zfsProperty = zfsProperties.get("sharesmb");
                zfsProperty.setValue(replaceCIFSDisplayName(zfsProperty.getValue(),getNewCifsDisplayName(
                        copyTask.getTaskGUID().substring(copyTask.getTaskGUID().indexOf(':') + 1), copyTask.getProjectName())));
                zfsProperties.put("sharesmb", zfsProperty);

                Map<String, String> properties = new HashMap<String, String>();
                for (Map.Entry<String, ZFSProperty> entry : zfsProperties.entrySet()) {
                    zfsProperty = entry.getValue();
                    properties.put(entry.getKey(), zfsProperty.getValue());
                }

                snapshotHelper.createDataset(datasetPath.getDatasetPath(), ZFSType.FILESYSTEM, properties);
            }
        }
	}

	/**
     * Cleans up the project if a partial copy exists, after a pool-online event on the target.
     * A copy task that is not already ABORTED is marked as failed.
     */
    @Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, authType = AutoForward.AuthenticationType.MACHINE)
	@Secured("method#replication#operate")
	public void cleanupPartialCopy(String poolName, CopyTask copyTask)
	{
        // Runs on copyExecutor, so cleanupPartialCopy returns before the cleanup happens.
        Runnable cleanupReplicaProject = () -> {
            try {
                //Reset security context for this thread
                SecurityContextHolder.getContext().setAuthentication(null);
                authService.grantSystemRole();

                // Cleanup is skipped while this host still has an active local copy state for the
                // task.
                if (getActiveCopyLocalOperationsState(copyTask.getTaskGUID()) == null) {
                    Project replicaProject = projectService.findProject(copyTask.getPoolName(), copyTask.getProjectName(), false);
                    if (replicaProject != null) {
                        ZFSObject project = null;
                        try {
                            project = libzfs.open(replicaProject.getZfsDataSetName());
                            // The project is deleted only when its copy_in_progress user property
                            // holds this task's GUID. A project of the same name not left by this
                            // task is kept.
                            if (copyTask.getTaskGUID().equals(project.getUserProperty("com.selsario.zebi:copy_in_progress"))) {
                                projectService.deleteProject(replicaProject); //TODO: mark for deletion and let the mechanism we use for clone deletion handle this
                                logger.debug("CopyTask '{}': partial replica {} marked for deletion.", copyTask.getTaskGUID(),
                                        replicaProject.getZfsDataSetName());
                            }
                        } finally {
                            // The ZFS handle is released even when the property read or the delete
                            // throws.
                            if (project != null) {
                                project.dispose();
                            }
                        }
                    }
                }

                // An ABORTED task keeps its status. Any other status becomes ERROR, and the text
                // after the colon is later shown as the reason.
                if (!State.ABORTED.equals(copyTask.getStatus())) {
                    setErrorCopyStatusInDB(copyTask, State.ERROR, "COPY_FAILED:Unable to recover after pool online event.");
                }
            } catch (Exception ex) {
                // Failures are only logged; the caller has already returned and never sees them.
                logger.debug("CopyTask '{}': Exception while cleaning up partial copy", copyTask.getTaskGUID(), ex);
            } finally {
                authService.removeSystemRole();
            }
        };

        copyExecutor.submit(cleanupReplicaProject);
    }

	/**
     * Marks the receiving copy task on the local pool as aborting because the pool is going offline.
     *
     * @param poolName The local pool name
     * @param copyTaskGUID The GUID of the copy task
     */
	public void abortReceivingProcess(String poolName, String copyTaskGUID)
	{

		try {
			// An empty GUID is ignored.
			if (!StringUtil.isEmpty(copyTaskGUID)) {
                PoolResource poolResource = poolResourceService.getPoolResource(poolName);
                JdbcCopyTaskDao poolCopyTaskDao = (JdbcCopyTaskDao)poolResource.getDao(JdbcCopyTaskDao.class);

                // The task is reloaded from the pool's DAO and marked ABORTING with the
                // POOL_OFFLINING error code.
                CopyTask cpTaskCache = poolCopyTaskDao.findByTaskGUID(copyTaskGUID);
                String errorString = getErrorCodeString(ReplicationException.ReplicationErrorCode.POOL_OFFLINING);
                setErrorCopyStatusInDB(cpTaskCache, State.ABORTING, errorString);
			}
		} catch (Exception e) {
			// Errors are logged at debug level and not rethrown.
			logger.debug("Unexpected error while trying to abort copy process {}.", copyTaskGUID, e);
		}
	}

    /**
     * Method to find whether the dataset has copy operations running or not
     *
     * @param zfsDatasetGuid the ZFS dataset name
     * @return true if a copy operation is running on the dataset
     */
	public boolean isCopyRunningOnDataset(String zfsDatasetGuid)
	{
        try {
            DatasetPath datasetPath = new DatasetPath(zfsDatasetGuid);
            PoolResource poolResource = poolResourceService.getPoolResource(datasetPath.getPoolName());
            JdbcCopyTaskDao poolCopyTaskDao = (JdbcCopyTaskDao)poolResource.getDao(JdbcCopyTaskDao.class);
            // The first path segment of the leaf is used; a leaf "a/b" gives "a", and a leaf
            // without '/' is used whole.
            String zfsDatasetName = org.apache.commons.lang.StringUtils.substringBefore(datasetPath.getDatasetPathLeaf(), "/");

            // Only local datasets are checked. Others return false, though the pool and DAO
            // lookups above still run first.
            if (!datasetPath.isLocalDataset()) {
                return false;
            }

            List<String> allSrcTasks;
            if (datasetPath.isProject()) {
                allSrcTasks = poolCopyTaskDao.getAllCopyOperationsByDataset(datasetPath.getPoolName(), datasetPath.getProjectName(), null, true, true);
            } else {
                allSrcTasks = poolCopyTaskDao.getAllCopyOperationsByDataset(datasetPath.getPoolName(), datasetPath.getProjectName(), zfsDatasetName, true, true);
            }

            // get all the target copy operations for this project
            List<String> allTargetTasks = poolCopyTaskDao.getAllCopyOperationsByDataset(datasetPath.getPoolName(), datasetPath.getProjectName(), null, true, false);

            //Ignore operations which are on other datasets (only when not project)
            if (!datasetPath.isProject()) {
                // For a dataset, a target task is kept if its currently copied dataset is this
                // one. It is also kept if this is its first copied dataset and either the partner
                // is another array or the copy is cross-pool with at least one dataset completed.
                // Tasks with no active local state are removed.
                Iterator<String> targetIterator = allTargetTasks.iterator();
                while (targetIterator.hasNext()) {
                    String copyGuid = targetIterator.next();
                    Triplet<CopyTask, State, String> stateObjCache = getActiveCopyLocalOperationsState(copyGuid);
                    if (stateObjCache != null) {
                        String currentCopyingDs = stateObjCache.getThird();
                        if (currentCopyingDs != null) {
                            DatasetPath currentlyCopyingDsPath = new DatasetPath(currentCopyingDs);
                            if (zfsDatasetName.equals(currentlyCopyingDsPath.getDatasetPathLeaf())) {
                                continue;
                            }
                        }

                        //Keep the task if this dataset is its first copied dataset
                        CopyTask copyTask = stateObjCache.getFirst();
                        if ((!clusterService.getArrayManagementAddress().equals(copyTask.getPartnerHost()) ||
                                (!copyTask.getSourcePool().equals(copyTask.getPoolName()) && copyTask.getCompleted() > 0))
                                && zfsDatasetName.equals(copyTask.getFirstCopyDataSetName())) {
                            continue;
                        }
                    }
                    // Not a running copy task on this dataset
                    targetIterator.remove();
                }
            }

            // keep only target copy operations that are still in the active local state
            allTargetTasks.removeIf(copyGuid -> getActiveCopyLocalOperationsState(copyGuid) == null);

            // From all the copy requests which specify this dataset as a source, find out which ones are actually running
            allSrcTasks.removeIf(copyGuid -> !isSourceCopying(copyGuid));

            // Any surviving source or target operation means a copy is running.
            if (allSrcTasks.size() > 0 || allTargetTasks.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            // Any error is logged and the method reports no copy running.
            logger.error("Unexpected error while checking whether dataset: {} is copying", zfsDatasetGuid, e);
        }
        return false;
	}

}
