package com.selsario.skywalk.service.snapshots.service;

import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.AutoForward.ForwardType;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.event.SnapshotSchedulerEvent;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Snapshot service: snapshot listing for projects and shares, manual snapshot
 * creation, snapshot rule overrides, snapshot schedule saving and target
 * snapshot retention handling.
 */
@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService {

	@Logging
	private Logger logger;
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
	private static final SimpleDateFormat sdfWithSeconds = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	private final LibZFS libzfs = new LibZFS();

	@Autowired
	private ProjectService projectService;

	@Autowired
	private AuthenticationService authService;

	@Autowired
	private MigrationService migrationService;

	@Autowired
	private SyncReplicationService syncRepService;

	@Autowired
	private UserAccountService userAccountService;

	private final ConcurrentHashMap<String, String> manualSnapWorkerProgressTracker = new ConcurrentHashMap<>();
	private ExecutorService snapshotHelperExecutor;	
	@Override
	@RemotingInclude
	@AutoForward(paramType=ForwardType.DATA_PATH,paramIndex=0)
	public ArrayList<Snapshot> getSnapshotListForPathAll(String path){
		String []paths = path.split("/");
		String containerName = paths[1];
		ArrayList<Snapshot> snapShotList = new ArrayList<Snapshot>();
		   if(containerName.equals("Local")){
			   snapShotList = getSnapshotListForPathFiltered(path, 0);
		   }
		   else if(containerName.equals("Replica")){
			   snapShotList = getSnapshotListForPath(path);
		   }   	
		 return snapShotList;
	}
	
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public ArrayList<Snapshot> getSnapshotListForProject(Project project) {
		String path = project.getZfsDataSetName();
		List<SnapshotSchedule> schedules = null;

		/*
		 * Get schedules for project and shares
		 */
		try {
			JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(project.getPoolName());
			schedules = jdbcSnapshotScheduleDao.getAllSchedulesForProject(path);
		} catch (Exception e) {
			logger.error("Error fetching snapshot schedules for project: ", e);
		}

		return getSnapshotListForPath(path, schedules);
		 
	}
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public ArrayList<Snapshot> getSnapshotListForProjectWithOutReplica(Project project) {
		ArrayList<Snapshot> list = getSnapshotListForProject( project);
		ArrayList<Snapshot> snapShotList = new ArrayList<Snapshot>();
		for(Snapshot snapshot : list){
			if(isSnapshotHidden(snapshot,0))
                continue;
			 snapShotList.add(snapshot);
		 }
		 return snapShotList;
	}
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public ArrayList<Snapshot> getSnapshotListForShares(SubProject share) {
		String path = share.getZfsDataSetName();

		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(share.getPoolName());
		List<SnapshotSchedule> schedules = null;

		try {
			schedules = jdbcSnapshotScheduleDao.getAllSchedulesForShare(path);
			/*
			 * Get schedules for project too
			 */
			String projectPath = share.getPoolName() + "/" + share.getContainerName() + "/" + share.getProjectName();
			schedules.addAll(jdbcSnapshotScheduleDao.getAllSchedulesForProject(projectPath));
		} catch (Exception e) {
          logger.error("Error fetching snapshot schedules for share: ",e);
		}

		return getSnapshotListForPath(path, schedules);
	}
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public ArrayList<Snapshot> getSnapshotListForSharesWithOutReplica(SubProject share) {
		ArrayList<Snapshot> list = getSnapshotListForShares(share);
		ArrayList<Snapshot> snapShotList = new ArrayList<Snapshot>();
		for(Snapshot snapshot : list){
			if(isSnapshotHidden(snapshot,0))
				continue;
			 snapShotList.add(snapshot);
		 }
		return snapShotList;
		
	}
	

	private Double parseZfsSize(String zfsSize) {
		if (zfsSize == null) {
			return 0D;
		}
		return SizeUtil.decimalIntegerToDouble(zfsSize);
	}

	private void populateSizes(Snapshot s, Double usedSize, Double refSize) {

		if (usedSize <= 0) {
			s.setUsedSpace("0 MiB");
		} else {
			s.setUsedSpace(formatSize(usedSize));
		}
		if (refSize <= 0) {
			s.setRefSpace("0 MiB");
		} else {
			s.setRefSpace(formatSize(refSize));
		}
	}

	private String getDateTimeString(long timeInEpoch, boolean includeSeconds) {
		Date creationDate = new Date();
		creationDate.setTime(timeInEpoch * 1000);
		return (includeSeconds ? sdfWithSeconds.format(creationDate) : sdf.format(creationDate));
	}

	private String createManualSnapshot(SubProject subProject, boolean quiesce) {

		String zfsDatasetName = subProject.getZfsDataSetName();
		String errorMessage = "Unable to create manual snapshot";
		migrationService.checkMigrationStatusForDataset(zfsDatasetName, errorMessage, false);

		String snapshotSuffix = "Manual-";
		if (subProject instanceof Share) {
			snapshotSuffix += "S-";
		} else {
			snapshotSuffix += "V-";
		}
		snapshotSuffix += subProject.getManualSnapshotName();
		logger.debug("Got this path for finding snapshots: {}", zfsDatasetName);
		String snapshotPath = zfsDatasetName + "@" + snapshotSuffix;
		if (libzfs.exists(snapshotPath)) {
			throw new ZebiException(snapshotSuffix + " already exists.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
		}

		// Check if any snapshot is already in progress.
		if (manualSnapWorkerProgressTracker.containsKey(zfsDatasetName)) {
			throw new com.selsario.skywalk.common.exception.ZebiException("An earlier snapshot for "+ subProject.getName()+" is already in progress. Please try again later.", //$NON-NLS-1$ //$NON-NLS-2$
					ZebiErrorCode.EZEBI_REQUEST_EXIST);
		}

		// Track the manual snapshot in progress for this dataset.
		manualSnapWorkerProgressTracker.put(zfsDatasetName, snapshotSuffix);

		snapshotHelperExecutor.execute(new ManualSnapshotWorker(zfsDatasetName, snapshotSuffix, false, quiesce));

		return snapshotPath;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#create")
	public String createManualSnapshot(SubProject subProject, String quiesceOption) {
		DatasetPath datasetPath = new DatasetPath(subProject.getZfsDataSetName());
		Project proj=projectService.getProject(datasetPath.getProjectPath());
		SyncReplicationConfig config = syncRepService.loadSyncReplicationConfigByGuid(datasetPath.getPoolName(), proj.getGuid());
		if (config != null && !config.isActive()) {
			throw new ZebiException("Snapshot creation is not allowed on standby array.");
		}
		String snapshotPath = "";
		if ("On".equals(quiesceOption)) {
			snapshotPath = createManualSnapshot(subProject, true);
		} else {
			snapshotPath = createManualSnapshot(subProject, false);
		}
		return snapshotPath;
	}

	private void createManualSnapshotForProject(Project project, boolean quiesce) {

		String zfsDatasetName = project.getZfsDataSetName();
		String snapshotSuffix = "Manual-P-" + project.getManualSnapshotName();

		logger.debug("Trying to obtain snapshot for this project: {} ", zfsDatasetName);
		String snapshotPath = zfsDatasetName + "@" + snapshotSuffix;
		if (libzfs.exists(snapshotPath)) {
			throw new ZebiException(snapshotSuffix + " already exists", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
		}

		// Check if any snapshot is already in progress.
		if (manualSnapWorkerProgressTracker.containsKey(zfsDatasetName)) {
			throw new ZebiException("An earlier snapshot for "+ project.getProjectName()+" is already in progress. Please try again later.", //$NON-NLS-1$ //$NON-NLS-2$
					ZebiErrorCode.EZEBI_REQUEST_EXIST);
		}

		// Track the manual snapshot in progress for this dataset.
		manualSnapWorkerProgressTracker.put(zfsDatasetName, snapshotSuffix);
		snapshotHelperExecutor.execute(new ManualSnapshotWorker(zfsDatasetName, snapshotSuffix, true, quiesce));
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#create")
	public void createManualSnapshotForProject(Project project, String quiesceOption) {

		DatasetPath datasetPath = new DatasetPath(project.getZfsDataSetName());
		
		SyncReplicationConfig config = syncRepService.loadSyncReplicationConfigByGuid(datasetPath.getPoolName(), project.getGuid());
		if (config != null && !config.isActive()) {
			throw new ZebiException("Snapshot creation is not allowed on standby array");
		}

		if ("On".equals(quiesceOption)) {
			createManualSnapshotForProject(project, true);
		} else {
			createManualSnapshotForProject(project, false);
		}
	}

	public void setSnapshotRuleOverrideOps(SubProject subProject, boolean override) {

		String zfsDatasetName = subProject.getZfsDataSetName();
		ZFSObject zfsObject = null;

		try {
			zfsObject = libzfs.open(zfsDatasetName);
			zfsObject.setProperty("com.selsario.zebi:snap_override", "" + override);
			// When the override is turned off, remove the schedules
			// stored for this dataset.
			if (!override) {
				JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(subProject.getPoolName());
				jdbcSnapshotScheduleDao.deleteByPath(subProject.getZfsDataSetName());
			}
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
	}
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#create")
	public void setSnapshotRuleOverride(SubProject subProject, boolean override) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);

		setSnapshotRuleOverrideOps(subProject, override);
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#create")
	public void setSnapshotRuleOverride(SubProject subProject, boolean override, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);

		setSnapshotRuleOverrideOps(subProject, override);
	}
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public boolean getSnapshotRuleOverride(SubProject subProject) {

		String zfsDatasetName = subProject.getZfsDataSetName();
		ZFSObject zfsObject = null;
		boolean override = false;
		try {
			zfsObject = libzfs.open(zfsDatasetName);
			String snapOverride = zfsObject.getUserProperty("com.selsario.zebi:snap_override");
			if (snapOverride != null && "true".equals(snapOverride)) {
				override = true;
			}
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
		return override;
	}


	/*****************************************
	 * Snapshot scheduling starts
	 *****************************************/
	@Override
	@AutoForward(paramType = ForwardType.DATA_PATH, paramIndex = 1)
	public boolean doesSnapshotSuffixExist(String snapshotSuffix, String path) {
		DatasetPath dataset = new DatasetPath(path);
		if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
			throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(dataset.getPoolName());
		return jdbcSnapshotScheduleDao.doesSnapshotSuffixExist(snapshotSuffix, path);

	}
	public void saveSnapshotSchedulesOfSubProjectOps(SnapshotSchedule[] schedules, SubProject subProject) {
		String datasetName = subProject.getZfsDataSetName();
		String poolName = subProject.getPoolName();
		if (!subProject.isLocalDataset()) {
			JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(poolName);

			for (SnapshotSchedule schedule : schedules) {
				schedule.setLocalRetention(true);
				jdbcSnapshotScheduleDao.updateRetention(schedule);
			}
		}else {
			saveSnapshotSchedulesCommon(schedules, subProject.getPoolName(), datasetName);
			fireEvent(new SnapshotSchedulerEvent(subProject, ServiceEventType.CHANGED));
		}
	}
	@Override
	@RemotingInclude
	@AutoForward(paramIndex = 1)
	@Secured("object#data#create")
	public void saveSnapshotSchedulesOfSubProject(SnapshotSchedule[] schedules, SubProject subProject) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);

		saveSnapshotSchedulesOfSubProjectOps(schedules, subProject);
	}

	@Override
	@RemotingInclude
	@AutoForward(paramIndex = 1)
	@Secured("object#data#create")
	public void saveSnapshotSchedulesOfSubProject(SnapshotSchedule[] schedules, SubProject subProject, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);

		saveSnapshotSchedulesOfSubProjectOps(schedules, subProject);
	}
	public void saveSnapshotSchedulesOfProjectOps(SnapshotSchedule[] schedules, Project project) {

		for (SnapshotSchedule schedule : schedules) {
			schedule.setProjectSnapshot(true);
		}
		String datasetName = project.getZfsDataSetName();
		String poolName = project.getPoolName();

		if (!project.isLocalDataset()) {
			JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(poolName);

			for(SnapshotSchedule schedule:schedules) {
				schedule.setLocalRetention(true);
				jdbcSnapshotScheduleDao.updateRetention(schedule);
			}
		} else {
			saveSnapshotSchedulesCommon(schedules, poolName, datasetName);
			fireEvent(new SnapshotSchedulerEvent(project, ServiceEventType.CHANGED));
		}
	}
	@Override
	@RemotingInclude
	@AutoForward(paramIndex = 1)
	@Secured("object#data#create")
	public void saveSnapshotSchedulesOfProject(SnapshotSchedule[] schedules, Project project) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);

		saveSnapshotSchedulesOfProjectOps(schedules, project);
	}

	@Override
	@RemotingInclude
	@AutoForward(paramIndex = 1)
	@Secured("object#data#create")
	public void saveSnapshotSchedulesOfProject(SnapshotSchedule[] schedules, Project project, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);
		saveSnapshotSchedulesOfProjectOps(schedules, project);
	}


	public boolean isTargetSnapshotRetentionOverridden(List<SnapshotSchedule> snapSchedules) {
		boolean override = false;
		if (null != snapSchedules && snapSchedules.size() > 0) {
			if (snapSchedules.get(0).isLocalRetention()) {
				override = true;
			}
		}

		return override;
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = ForwardType.DATA_PATH)
	@Secured("auth#")
	public boolean isTargetSnapshotRetentionOverriddenOnProject(String datasetName) {
		// If no retention rule exists for the project, it will return false.
		DatasetPath path = new DatasetPath(datasetName);
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(path.getPoolName());
		List<SnapshotSchedule> existingSchedules = jdbcSnapshotScheduleDao.getSchedulesForPath(datasetName);
		return isTargetSnapshotRetentionOverridden(existingSchedules);
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("method#replication#operate")
	public boolean isTargetSnapshotRetentionOverriddenOnSubproject(SubProject subproj) {
		boolean override = false;

		// If no retention rule exists for the subproject, it will return false.
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(subproj.getPoolName());

		List<SnapshotSchedule> existingSchedules = jdbcSnapshotScheduleDao.getSchedulesForPath(subproj.getZfsDataSetName());
		if (existingSchedules.size() > 0) {
			boolean localRetention = existingSchedules.get(0).isLocalRetention();
			if (localRetention) {
				override = true;
			}
		}

		return override;
	}

	private void overrideTargetSnapshotRetentionOps(String datasetName, boolean override) {
		DatasetPath path = new DatasetPath(datasetName);
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(path.getPoolName());

		if (override) {
			jdbcSnapshotScheduleDao.overrideRetention(datasetName);
		} else {
			jdbcSnapshotScheduleDao.inheritRetention(datasetName);
		}
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = ForwardType.DATA_PATH)
	@Secured("auth#")
	public void overrideTargetSnapshotRetention(String datasetName, boolean override) {

		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		
		overrideTargetSnapshotRetentionOps(datasetName, override);
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = ForwardType.DATA_PATH)
	@Secured("auth#")
	public void overrideTargetSnapshotRetention(String datasetName, boolean override, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);
		overrideTargetSnapshotRetentionOps(datasetName, override);
	}
	/*****************************************
	 * Snapshot scheduling ends
	 *****************************************/
}
