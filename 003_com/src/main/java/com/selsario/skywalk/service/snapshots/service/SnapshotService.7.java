package com.selsario.skywalk.service.snapshots.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolStoppableChecker;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.service.ReplicationSnapshotHelper;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Spring service for ZFS snapshots: schedules per dataset, creating, renaming and quiescing
 * snapshots, and promoting clones. Most methods open objects through the shared libzfs handle and
 * dispose each opened object themselves.
 */
@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService{

	@Logging private Logger logger;
	private final LibZFS libzfs = new LibZFS();
	@Autowired private ProjectService projectService;
	@Autowired private SubProjectService subProjectService;
	@Autowired private PoolResourceService poolResourceService;
	@Autowired private EventCreatorIF eventCreatorIF;
	@Autowired public ReplicationSnapshotHelper snapshotHelper;
	@Autowired private SyncReplicationService syncRepService;

	@Override
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
	public void deleteSnapshotSchedules(String path) {
		// The dataset must exist before any schedule rows are touched; otherwise
		// RESOURCE_NOT_FOUND is thrown and nothing is deleted.
		DatasetPath dataset = new DatasetPath(path);
		if(!projectService.checkIfDatasetExists(dataset.getDatasetPath()))
		{
			throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(dataset.getPoolName());
		jdbcSnapshotScheduleDao.deleteByPath(path, false);
		// The removal notice carries only the path and project flag, because the schedules were
		// deleted without being loaded.
		SnapshotSchedule sch = new SnapshotSchedule();
		sch.setDatasetPath(path);
		sch.setProjectSnapshot(dataset.isProjectSnapshot());
		notifyScheduleRemoved(sch);
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public List<SnapshotSchedule> fetchSnapshotSchedulesForShare(SubProject share) {
		String path = share.getZfsDataSetName();
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(share.getPoolName());
		List<SnapshotSchedule> list = jdbcSnapshotScheduleDao.getSchedulesForShare(path);
		for(SnapshotSchedule sch:list){
			String ruleDisplayString = SchedulerUtils.getRuleDisplayString(sch);
			sch.setRuleDisplay(ruleDisplayString);
			if(sch.getStartDate() != null)
			{
				// start date is stored in local time; hand it out as UTC
				Calendar localStartDate = Calendar.getInstance();
				localStartDate.setTimeInMillis(sch.getStartDate().getTime());
				Calendar utcStartDate = SchedulerUtils.convertLocaltoUTCCalendar(localStartDate);
				sch.setStartDate(new Timestamp(utcStartDate.getTimeInMillis()));
			}
		}
		return list;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public List<SnapshotSchedule> fetchSnapshotSchedulesForProject(Project project) {
		String path = project.getZfsDataSetName();
		logger.debug("fetching the following schedules for path: {}", path);
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(project.getPoolName());
		List<SnapshotSchedule> list = jdbcSnapshotScheduleDao.getSchedulesForProject(path);
		for(SnapshotSchedule sch:list){
			String ruleDisplayString = SchedulerUtils.getRuleDisplayString(sch);
			sch.setRuleDisplay(ruleDisplayString);
			if(sch.getStartDate() != null)
			{
				// start date is stored in local time; hand it out as UTC
				Calendar localStartDate = Calendar.getInstance();
				localStartDate.setTimeInMillis(sch.getStartDate().getTime());
				Calendar utcStartDate = SchedulerUtils.convertLocaltoUTCCalendar(localStartDate);
				sch.setStartDate(new Timestamp(utcStartDate.getTimeInMillis()));
			}
		}
		return list;
	}

	@Override
	@Secured("path#data#create")
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
	public void createSnapshotByPath(String path, String snapshotName, boolean isManual, String quiesceStatus, boolean notify, String failVMList) {
		ZFSObject zfsObject = libzfs.open(path);
		DatasetPath datasetPath = new DatasetPath(path);
		String projectName = datasetPath.getProjectName();
		String poolName = datasetPath.getPoolName();
		String containerName = datasetPath.getContainerName();
		String datasetName = datasetPath.getDatasetName();
		String datasetType = ProjectServiceHelper.getObjectType(zfsObject);
		String version = "";
		String luName = subProjectService.getZfsLuName(zfsObject, path, version);
		// Title is the snapshot name followed by the dataset path in braces. It is used as the
		// event title and as the <snapshot_name> description parameter.
		String snapshotTitle = snapshotName + " {" + datasetPath + "}";
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
		String uuid = UUID.randomUUID().toString();
		if(notify)
		{
			try{
				EventGeneralData eventGeneralData = new EventGeneralData(uuid, snapshotTitle, "snapshot-service-scheduler", eventDescriptionParameters);
				SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATION_IN_PROGRESS;
				SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType, datasetName, snapshotName, quiesceStatus, Boolean.valueOf(isManual));
				eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
			}catch(Exception e){
				logger.error("Unable to create snapshot creation notification for {} '{}'.", datasetType, path);
			}
		}
		// Any exception from the state check or from snapshot creation lands in the catch below.
		// There it raises a failure event and is rethrown unchanged.
		try{
			// Starts as DISABLE, but the value returned by the sync replication check replaces it.
			// Only DISABLE and SOURCE create a snapshot here; any other state falls through with
			// no snapshot taken.
			String repState = "DISABLE";
			String action = String.format("Create snapshot (path) is not allowed on '%s'", path);
			luName = subProjectService.getZfsLuName(zfsObject, path, version);
			repState = syncRepService.checkSyncReplicationStateValidDataset(path, action, luName, datasetType);
			if("DISABLE".equals(repState))
			{
				ZFSSnapshot zfsSnapshot = zfsObject.createSnapshot(snapshotName);
				zfsSnapshot.dispose();
			}
			else if("SOURCE".equals(repState))
			{
				// dataset is a sync replication source: snapshot through the replication config
				Project proj = projectService.getProject(datasetPath.getProjectPath());
				SyncReplicationConfig config = null;
				if(proj != null)
				{
					config = syncRepService.getSyncReplicationConfigByGuid(poolName, proj.getGuid());
				}
				if(null == config)
				{
					// The detail text tells whether the project or its sync replication config was
					// missing.
					throw new ZebiException("Failed to find replication configuration for replicated snapshot", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND, String.format("Missing %s", null == proj ? "project" : "syncrep config"));
				}
				syncRepService.takeSyncrepSnapshots(config, path, snapshotName, false);
			}
			if(notify)
			{
				try{
					EventGeneralData eventGeneralData = new EventGeneralData(uuid, snapshotTitle, "snapshot-service-scheduler", eventDescriptionParameters);
					SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY;
					SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType, datasetName, snapshotName, quiesceStatus, Boolean.valueOf(isManual));
					if(!StringUtil.isWhite(failVMList))
					{
						snapshotEventData.setQuiesceFailedVMList(failVMList);
					}
					eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
				}catch(Exception e){
					logger.error("Unable to create snapshot creation notification for {} '{}'.", datasetType, path);
				}
			}
		}catch(Exception e){
			if(notify)
			{
				try{
					String errorMessage = e.getMessage();
					EventGeneralData eventGeneralData = new EventGeneralData(uuid, snapshotTitle, "snapshot-service-scheduler", eventDescriptionParameters, errorMessage);
					SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATION_FAILED;
					SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType, datasetName, snapshotName, quiesceStatus, Boolean.valueOf(isManual));
					eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
				}catch(Exception e1){
					logger.error("Unable to create snapshot creation notification for {} '{}'.", datasetType, path);
				}
			}
			// Rethrown after notifying, so callers still see the original error. The finally block
			// disposes zfsObject on every path.
			throw e;
		}finally{
			zfsObject.dispose();
		}
	}

	@Override
	@Secured("path#data#create")
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH,paramIndex=0)
	public void createFastSnapshotByPath(String path, String snapshotName) {
		LibZFS mylibzfs = new LibZFS();
		try{
			ZFSObject zfsObject = mylibzfs.open(path);
			try{
				ZFSSnapshot snapshot = zfsObject.createSnapshot(snapshotName);
				snapshot.dispose();
			}finally{
				zfsObject.dispose();
			}
		}finally{
			mylibzfs.dispose();
		}
	}

	@Override
	@Secured({"path#data#create","path#data#update_property"})
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH,paramIndex=0)
	public void setQuiesceResult(String snapshotPath, String quiesceStatus, String quiesceDetail)
	{
		// Empty client machine and final name mean quiesce_finalsnapshot is never set from this
		// entry point.
		doSetQuiesceResult(snapshotPath, quiesceStatus, quiesceDetail,"","");
	}
	
	@Override
	@Secured({"path#data#create","path#data#update_property"})
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH,paramIndex=0)
	public void setQuiesceResultEx(String snapshotPath, String quiesceStatus, String quiesceDetail, String quiesceClientMachine, String zfsSnapshotFinalName)
	{
		doSetQuiesceResult(snapshotPath, quiesceStatus, quiesceDetail, quiesceClientMachine, zfsSnapshotFinalName);
	}
    
    /**
     * Writes the quiesce outcome as user properties on the snapshot. Any failure is logged and
     * swallowed, so callers never see an exception from here.
     */
    public void doSetQuiesceResult(String snapshotPath, String quiesceStatus, String quiesceDetail, String quiesceClientMachine, String zfsSnapshotFinalName)
    {
        ZFSObject zfsObject = null;
        try{
            zfsObject = libzfs.open(snapshotPath);
            zfsObject.setProperty("com.selsario.zebi:quiesce_status",quiesceStatus);
            zfsObject.setProperty("com.selsario.zebi:quiesce_detail",quiesceDetail);
            zfsObject.setProperty("com.selsario.zebi:quiesce_clientmachine",quiesceClientMachine);
            // The final snapshot is recorded only when a non-blank name is given and project path
            // + "/" + name already exists.
            if (!StringUtil.isWhite(zfsSnapshotFinalName)){
                DatasetPath dsFinalSnap = new DatasetPath(snapshotPath);
                String finalAutoRecovSnapPath = dsFinalSnap.getProjectPath() + "/" + zfsSnapshotFinalName;
                if (libzfs.exists(finalAutoRecovSnapPath)){
                    zfsObject.setProperty("com.selsario.zebi:quiesce_finalsnapshot",finalAutoRecovSnapPath);
                }
            }
        }catch(Exception e){
            logger.error("Unable to set quiesce result for snapshot " + snapshotPath, e);
        }finally{
            if(zfsObject != null){zfsObject.dispose();}
        }
    }

	
	@Override
    @Secured({"path#data#create","path#data#update_property"})
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH,paramIndex=0)
	public void renameSnapshot(String oldSnapshotName, String newSnapshotName) {
		ZFSObject zfsObject = libzfs.open(oldSnapshotName);
		try{
			// rename snapshot
			zfsObject.rename(newSnapshotName, false);
		}catch(Throwable th){
			logger.error("Failed to rename snapshot from {} to {}, error:{}", oldSnapshotName, newSnapshotName, th.toString());
			throw th;
		}finally{
			zfsObject.dispose();
		}
	}
	
    @Secured({"path#data#create"})
    public void promoteClone(String clonePath) {
        ZFSObject zfsObject = libzfs.open(clonePath);
        try{
            // promote
            zfsObject.promote();
        }finally{
            zfsObject.dispose();
        }
    }

	
	/**
	 * Returns the name of the snapshot whose quiesce_detail equals the given full path, or "" when
	 * the input is empty, has no '@', or starts with '@'. If several snapshots match, the last one
	 * listed wins.
	 */
	public String searchRenamedSnapshot(String vssSnapshotPath)
	{
		String snapshotFound = "";
		if(!StringUtil.isEmpty(vssSnapshotPath))
		{
			int i = vssSnapshotPath.indexOf("@");
			if(i>0)
			{
				// The dataset part before '@', e.g. "pool/proj/share@vss1" gives
				// "pool/proj/share".
				final String zfsDatasetPath = vssSnapshotPath.substring(0, i);
				PoolResource poolResource = poolResourceService.getPoolResourceByDataset(zfsDatasetPath);
				ZFSObject dataset = libzfs.open(zfsDatasetPath);
				List<ZFSSnapshot> snapshots = dataset.snapshotList(new PoolStoppableChecker(poolResource));
				for(ZFSSnapshot snapshot:snapshots){
					String quiesceDetail = snapshot.getUserProperty("com.selsario.zebi:quiesce_detail");
					if(vssSnapshotPath.equals(quiesceDetail))
					{
						snapshotFound = snapshot.getName();
					}
					// Every listed snapshot is disposed, matched or not, because only its name is
					// kept.
					snapshot.dispose();
				}
				dataset.dispose();
			}
		}
		return snapshotFound;

	}
	
	@Override
	@RemotingInclude
    @Secured({"path#data#create"})
	public String promoteCloneFromLatestSnapshot(String zfsDatasetPath) {
		ZFSObject dataset = libzfs.open(zfsDatasetPath);
    	PoolResource poolResource = poolResourceService.getPoolResourceByDataset(zfsDatasetPath);
		final List<ZFSSnapshot> snapshots = dataset.snapshotList(new PoolStoppableChecker(poolResource));
		long latestTimeStamp = 0;
		ZFSSnapshot latestSnapshot = null;
		for(ZFSSnapshot snapshot:snapshots){
			String creationTimeInEpoch = snapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
			// Creation is read as epoch seconds. The strict '>' keeps the first snapshot seen when
			// two share the same creation time.
			long timeInEpoch = Long.parseLong(creationTimeInEpoch);
			if(timeInEpoch > latestTimeStamp&&snapshot.clones(true).size() > 0)
			{
				latestTimeStamp = timeInEpoch;
				latestSnapshot = snapshot;
			}
		}
		
		final List<ZFSObject> clones ; 
		String promotedCloneName = null;
		latestTimeStamp = 0;
		ZFSObject latestClone = null;
		if(latestSnapshot!=null)
		{
			clones = latestSnapshot.clones(true);
			for(ZFSObject clone:clones){
				String creationTimeInEpoch = clone.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
				long timeInEpoch = Long.parseLong(creationTimeInEpoch);
				if(timeInEpoch > latestTimeStamp)
				{
					latestClone = clone;
					latestTimeStamp = timeInEpoch;
				}
			}
			
			promotedCloneName = latestClone.getName();
			try {
				latestClone.promote();
				// Runs only after a successful promote. A failure in either step is logged and
				// rethrown as a ZebiException without the cause attached.
				snapshotHelper.renameReplicationSnapshots(promotedCloneName,true);

			} catch (Exception e) {
				logger.error("Failed to promote clone: "+promotedCloneName+" for: "+zfsDatasetPath+". ", e);
				throw new ZebiException("Failed to promote clone: "+promotedCloneName+" for: "+zfsDatasetPath+". ");
			}finally{
				for (ZFSObject clone : clones) {
					clone.dispose();
				}
				for(ZFSSnapshot snapshot:snapshots){
					snapshot.dispose();
				}
				dataset.dispose();
			}
		}
		return promotedCloneName;
	}

	@RemotingInclude
    @Secured("method#data#read")
	public List<String> getAllClonesFromLaterSnapshots(VMWareZebiDatastore vz) {
		List<String> cloneList = new ArrayList<String>();
		ZFSObject dataset = libzfs.open(vz.getZfsDatasetPath());
    	PoolResource poolResource = poolResourceService.getPoolResourceByDataset(vz.getZfsDatasetPath());
		final List<ZFSSnapshot> snapshots = dataset.snapshotList(new PoolStoppableChecker(poolResource));
		ZFSSnapshot manualSnapshot = (ZFSSnapshot) libzfs.open(vz.getZfsDatasetPath()+"@"+vz.getManualSnapshotName());
		long latestTimeStamp = Long.parseLong(manualSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION));

		for(ZFSSnapshot snapshot:snapshots){
			String creationTimeInEpoch = snapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
			long timeInEpoch = Long.parseLong(creationTimeInEpoch);
			if(timeInEpoch > latestTimeStamp&&snapshot.clones().size() > 0)
			{
				for(ZFSObject clone:snapshot.clones())
				{
					String clonePath = clone.getName();
					cloneList.add(clonePath);
				}
			}
		}
		
		return cloneList;
	}

	@Override
	@Secured("auth#")
	public String promoteCloneFromLaterSnapshot(VMWareZebiDatastore vz) {
		ZFSObject dataset = libzfs.open(vz.getZfsDatasetPath());
    	PoolResource poolResource = poolResourceService.getPoolResourceByDataset(vz.getZfsDatasetPath());
		final List<ZFSSnapshot> snapshots = dataset.snapshotList(new PoolStoppableChecker(poolResource));
		ZFSSnapshot manualSnapshot = (ZFSSnapshot) libzfs.open(vz.getZfsDatasetPath()+"@"+vz.getManualSnapshotName());
		long latestTimeStamp = Long.parseLong(manualSnapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION));
		ZFSSnapshot latestSnapshot = null;
		for(ZFSSnapshot snapshot:snapshots){
			String creationTimeInEpoch = snapshot.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
			long timeInEpoch = Long.parseLong(creationTimeInEpoch);
			if(timeInEpoch > latestTimeStamp&&snapshot.clones(true).size() > 0)
			{
				latestTimeStamp = timeInEpoch;
				latestSnapshot = snapshot;
			}
		}
		
		String promotedCloneName = null;
		if(latestSnapshot!=null)
		{
			final List<ZFSObject> clones = latestSnapshot.clones(true);
			// Promotes the first clone in the list, not the newest by creation time.
			promotedCloneName = clones.get(0).getName();
			try {
				clones.get(0).promote();
			} catch (Exception e) {
				logger.error("Failed to promote clone: "+promotedCloneName+" for: "+vz.getZfsDatasetPath()+". ", e);
				throw new ZebiException("Failed to promote clone: "+promotedCloneName+" for: "+vz.getZfsDatasetPath()+". ");
			}finally{
				for (ZFSObject clone : clones) {
					clone.dispose();
				}
				for(ZFSSnapshot snapshot:snapshots){
					snapshot.dispose();
				}
				dataset.dispose();
			}
		}
		return promotedCloneName;
	}

}
