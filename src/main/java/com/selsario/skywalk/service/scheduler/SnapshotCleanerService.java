package com.selsario.skywalk.service.scheduler;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.DaoException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.PoolStoppableChecker;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.replication.service.ReplicationSourceService;
import com.selsario.skywalk.s3.service.S3BackupService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("snapshotCleanerService")
public class SnapshotCleanerService implements ISchedulerInterface {

	@Autowired
	private SnapshotService snapService;

	/**
	 * this "logger" field is for internal use.
	 */
	@Logging
	protected Logger logger;

	/**
	 * for internal use.
	 */
	protected LibZFS libzfs = new LibZFS();

	@Autowired
	private PoolResourceService poolResourceService;

	/**
	 * inject pool service.
	 */
	@Autowired
	private PoolService poolService;
	
	@Autowired
	private AuthenticationService authService;

	@Autowired
	private ReplicationService replicationService;

	@Autowired
	private EventCreatorIF eventCreatorIF;
	
	@Autowired
	private ReplicationSourceService replicationSourceService;

	@Autowired
	private MigrationService migrationService;
	
	/**
	 * s3 backup service reference
	 */
	@Autowired
	S3BackupService s3BackupService;

	/*
	 * Single Thread Executor for workers.
	 */
	private ExecutorService singleThreadExec;

	/*
	 * Hash Set Common Across the Threads
	 */
	private static final HashSet<String> ACTIVE_TOKEN_SET;

	static {
		ACTIVE_TOKEN_SET = new HashSet<String>();
	}

	private static synchronized boolean isTokenActive(String token) {
		return ACTIVE_TOKEN_SET.contains(token);
	}

	private static synchronized void addTokenToActiveSet(String token) {
		ACTIVE_TOKEN_SET.add(token);
	}

	private static synchronized void removeTokenFromActiveSet(String token) {
		ACTIVE_TOKEN_SET.remove(token);
	}

	/**
	 * Walks every pool, not only the one passed to run(), and releases its token when it finishes,
	 * even after an error.
	 */
	private class SnapshotCleanerWorker implements Runnable {

		private final String token;

		public SnapshotCleanerWorker(final String token) {
			this.token = token;
		}

		@Override
		public void run() {
			try {
				//Grant system role for scheduler service
				authService.grantSystemRole();
				
				//Run Snapshot Cleaner on each pool
				List<Pool> poolList = poolService.getLightPoolList();
				for (Pool p :poolList) {
					String poolName = p.getPoolName();
					PoolResource	poolResource = 	poolResourceService.getPoolResource(poolName);
					// Pools in their cooling-off period are skipped entirely. The same check
					// inside the loop stops a pool that enters the period partway through its
					// schedules.
					if(poolResource.isCoolingOffPeriod()){
						continue;
					}

					List<SnapshotSchedule> scheduleList = null;
					try{
						JdbcSnapshotScheduleDao ssDao  = poolResource.getDao(JdbcSnapshotScheduleDao.class);
						scheduleList = ssDao.getAllSnapshotScheduleDefinitions();
						for (SnapshotSchedule ss : scheduleList) {
							try {
								if (poolResource.isCoolingOffPeriod()) {
									//stop processing this pool's schedules once it enters the cooling off period.
									break;
								}
								// A failure on one schedule is logged and the loop moves on to the
								// next one.
								processDeleteForSnapshotSchedule(ss) ;
								// Waits 5 seconds between schedules to space out the deletions.
								Thread.sleep(5000);
							} catch (Exception e) {
								logger.error("Error in deleting process of snapshot schedule: {}",
										ss.getFullSnapshotSuffix(), e);
							}
						}
					}catch(DaoException e){
						logger.error("DaoException obtained for pool {}",poolName);
					}

					// Runs even when the schedule DAO failed for this pool.
					try {
						replicationSourceService.cleanUpResolveConflictReplicaSnaphots(p);
					}catch (Exception e) {
						logger.error("Snapshot Cleaner error in replica-resolve-conflict snaposhts. ", e);
					}
				}      
			} catch (Exception e) {
				logger.error("Exception in SnapshotCleanerWorker", e);
			}finally {
				// Release the token from the ACTIVE_TOKEN_SET
				removeTokenFromActiveSet(token);
			}
		}
	}
	
	/**
	 * Checks for snapshots to delete and deletes them if found
	 * Sends an event for snapshot deletion after cleaner process runs
	 * @param ss The snapshot schedule for which to cleanup snapshots
	 */
	public void processDeleteForSnapshotSchedule(SnapshotSchedule ss) {
		processDeleteForSnapshotSchedule(ss, true);
	}

	/**
	 * Checks for snapshots to delete and deletes them if found
	 * @param ss The snapshot schedule for which to cleanup snapshots
	 * @param sendEvent If true, sends event after clean service runs
	 */
	public void processDeleteForSnapshotSchedule(SnapshotSchedule ss, boolean sendEvent) {
		String path = ss.getDatasetPath();
		int totalAutoSnaps = 0;
		ArrayList<String> datasetsToDealWith = new ArrayList<String>();		
		PoolResource poolResource = poolResourceService.getPoolResourceByDataset(path);
		datasetsToDealWith.add(path);
		ZFSObject zfsObject = libzfs.open(path);
		List<ZFSObject> list = zfsObject.filesystems(true);
		for (ZFSObject dataset : list) {
			//Do not consider child dataset if it is a project schedule without a suffix serial and the child dataset has an override
			if(!ss.isProjectSnapshot() || ss.getSuffixSerial()!=null || !SnapshotSchedulerService.isSnapOverrideEnabled(dataset)){
				datasetsToDealWith.add(dataset.getName());
			}
			dataset.dispose();
		}
		zfsObject.dispose();
		for(String s: datasetsToDealWith){
			// A dataset that cannot be opened yields an empty list and adds nothing to the count.
			List<ZFSSnapshot> autoSnapshotList = getAutoSnapshotsForPathAndSchedule(s, ss, poolResource);
			totalAutoSnaps += autoSnapshotList.size();
			cleanExpiredSnapshots(autoSnapshotList, s, ss, sendEvent);
			for(ZFSSnapshot snapshot : autoSnapshotList){
				snapshot.dispose();
			}
		}
		if(totalAutoSnaps == 0 && ss.isDeleted()){
			permanentlyDeleteSnapshotSchedule(ss, poolResource);
		}
	}
	/**
	 * Checks if the snapshot is past its retention period, compared to when it was created
	 * @param s Snapshot to check
	 * @param ss The snapshot schedule for which to cleanup snapshots
	 */
	private boolean isSnapshotPastRetentionPeriod(ZFSSnapshot s, SnapshotSchedule ss){
		// The creation property holds epoch seconds, so it is multiplied by 1000 to get
		// milliseconds.
		String creationTimeInEpoch = s.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
		long epochTime = Long.parseLong(creationTimeInEpoch);
		Date creationTime = new Date();
		creationTime.setTime(epochTime * 1000);
		Date currentTime = new Date();
		//to get time in hours
		Double intervalDifference = (currentTime.getTime() - creationTime.getTime())/(1000.0*60.0*60.0);
		/**
		 * Based on interval type, we convert the difference to the given interval type
		 */
		if("Hour".equals(ss.getIntervalType())){
			intervalDifference /= 24;
		}else if("Day".equals(ss.getIntervalType())){
			intervalDifference /= 7*24;
		}else if("Week".equals(ss.getIntervalType())){
			intervalDifference /= 31*24;
		}else if("Month".equals(ss.getIntervalType())){
			intervalDifference /= 365*24;
		}
		return(intervalDifference > ss.getRetentionPeriod());
	}
	/**
	 * Permanently deletes the snapshot schedule
	 * @param ss The snapshot schedule to delete permanently
	 */
	private void permanentlyDeleteSnapshotSchedule(SnapshotSchedule ss, PoolResource poolResource){
		try{
			JdbcSnapshotScheduleDao ssDao  = poolResource.getDao(JdbcSnapshotScheduleDao.class);
			ssDao.permanentlyDeleteById(ss.getId());
		}catch(Exception e){
			logger.error("Could not permanently delete snapshot schedule: ", e);
		}

	}
	/**
	 * Gets all the auto snapshots for a dataset for a snapshot schedule
	 * @param path Dataset path
	 * @param ss The snapshot schedule for which to look for snapshots
	 * @param poolResource Poolresource to use to get snapshots
	 */
	private List<ZFSSnapshot> getAutoSnapshotsForPathAndSchedule(String path, SnapshotSchedule ss, PoolResource poolResource){
		ZFSObject zfsObject = null;
		List<ZFSSnapshot> autoSnapshotList = new LinkedList<ZFSSnapshot>();
		try{
			zfsObject = libzfs.open(path);
			List<ZFSSnapshot> allSnapshotList = null;

			PoolStoppableChecker checker = new PoolStoppableChecker(poolResource);
			allSnapshotList = zfsObject.snapshotList(checker);
			autoSnapshotList = new ArrayList<ZFSSnapshot>();
			// Example: path "p/ds" gives the prefix "p/ds@Auto-<full suffix>-". The trailing dash
			// keeps a suffix from matching a longer suffix that starts with it.
			String prefix = path + "@Auto-" + ss.getFullSnapshotSuffix() + "-";

			for (ZFSSnapshot s : allSnapshotList) {
				String name = s.getName();
				if (null != name && name.startsWith(prefix)) {
					autoSnapshotList.add(s);
				} else {
					s.dispose();
				}

			} // for()
		}catch(Exception ex) { 
			logger.warn("Failed to open dataset: {} in order to obtain snapshots for cleanup.  Error: {}", 
					path, ex);
		}finally{
			if (zfsObject != null)
				zfsObject.dispose();
		}
		return autoSnapshotList;
	}
	/**
	 * Deletes expired snapshots based on max number of snapshots or max retention period of the snapshot schedule
	 * @param autoSnapshotList List of auto snapshots to iterate
	 * @param path Dataset path
	 * @param ss The snapshot schedule for which to look for snapshots
	 * @param sendEvent If true, sends an event after cleanup is complete
	 */
	private void cleanExpiredSnapshots(List<ZFSSnapshot> autoSnapshotList, String path, SnapshotSchedule ss, boolean sendEvent){
		PoolResource poolResource = poolResourceService.getPoolResourceByDataset(path);
		List<String> deletedSnapshots = new ArrayList<String>();
		int maxSnapshots = ss.getMaxNumberOfSnapshots();
		int numSnapshots = autoSnapshotList.size();
		// Example: 12 snapshots with a maximum of 10 give diff 2, so list positions 0 and 1 are
		// deleted whatever their age. When diff is zero or negative, only retention deletes.
		// Unremovable snapshots still use up positions.
		int diff = numSnapshots - maxSnapshots;

		for(int i = 0; i < numSnapshots; i++){
			ZFSSnapshot s = null;
			try{
				s = autoSnapshotList.get(i);
				if (!isAutoSnapshotRemovable(s, poolResource.getPoolName()) ){
					continue;
				}
				//Delete if the snapshot is beyond max snapshots or is past the retention period
				if(i<diff || isSnapshotPastRetentionPeriod(s, ss)){
					try {
						String sname = s.getName();
						snapService.deleteSnapshotByName(sname, true, false, null);
						try{
							String snapshotName;
							// Keeps the part after '@'. Example: "pool/ds@Auto-x" is recorded as
							// "Auto-x {pool/ds}".
							if(sname.contains("@")){
								String[] split = sname.split("@");
								if(split.length==1){
									snapshotName = split[0];
								}else{
									snapshotName = split[1];
								}
							}else{
								snapshotName = sname;
							}
							deletedSnapshots.add(snapshotName + " {" + path + "}");
						}catch(Exception e){
							logger.error("Error in deleting snapshot {}", sname);
							logger.debug("Error in deleting snapshot {}", sname, e);
						}
						logger.debug("Deleted Snapshot : {}", sname);						
					} catch (Exception e) {
						logger.error("Error in deleting snapshot {}", s.getName(), e);
					}
				}
			}catch(Exception e){
				logger.error("Error deleting snapshots: ", e);
			}finally{
				if(s!=null)
					s.dispose();
			}
		} // for(i)			
		// At most one event per dataset, and only when something was deleted.
		if(!deletedSnapshots.isEmpty() && sendEvent){
			sendAutoSnapshotsDeletedEvent(deletedSnapshots);
		}
	}
	/**
	 * Sends an event to notification framework regarding the deletion of auto-snapshots
	 * @param cleanedSnapshots Array to send a list of snapshots cleaned
	 * This array will be used to send automated snapshots that were deleted
	 */
	public void sendAutoSnapshotsDeletedEvent(List<String> cleanedSnapshots){
		try{	 
			Map<String,String> eventDescriptionParameters = new HashMap<String,String>();
			eventDescriptionParameters.put("<snapshot_name>", "Multiple Auto-Snapshots");

			EventGeneralData eventGeneralData = new EventGeneralData(
					UUID.randomUUID().toString(),
					"", 
					"snapshot-cleaner-service",
					eventDescriptionParameters
					);

			String message = "Snapshot clean service is executed. Multiple 'Auto-Snapshots' has been deleted";

			SnapshotEventData snapshotEventData = new SnapshotEventData(cleanedSnapshots.toString(), message);  
			SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETED_SUCCESSFULLY;

			eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,	snapshotEventData);
		}catch(Exception e){
			logger.error("Error in creating Auto Snapshot deletion event.");
			logger.debug("Error in creating Auto Snapshot deletion event.", e);
		}
	}
	
	/**
	 * check if auto snapshot can be removed based on clonability of 
	 * it and its corresponding VSS auto-recovery snapshot if it exists
	 * @param vssSnapshot snapshot
	 * @param poolName poolName
	 * @return snapshot to be deleted or not
	 */
	private boolean isAutoSnapshotRemovable(ZFSSnapshot vssSnapshot, String	poolName) {
		boolean removeOk = false;

		//if replication is in progress for the snapshot, don't delete it.
		if(replicationService.isReplicationInProgressForSnapshot(poolName,vssSnapshot.getName())) {
			logger.debug("Snapshot:{} is being currently used by replication service, not removable.",vssSnapshot.getName());
			return false;
		}
		//s3 backup currently accessing snapshot
		if(s3BackupService.checkForHoldOnSnapshot(vssSnapshot.getName())) {
			logger.debug("Snapshot:{} is being currently used by s3 backup service, not removable.",vssSnapshot.getName());
			return false;
		}
		//check migration is active on dataset or dependent dataset
		try {
			String snapshotPath = vssSnapshot.getName();
			String[] path = snapshotPath.split("@");
			// Signals an active migration by throwing. Any exception here, including a name with
			// no '@', marks the snapshot as not removable.
			migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(path[0],path[1],false);
		}catch(Exception e) {
			logger.debug("Snapshot {} is being currently used in migration., not removable",vssSnapshot.getName());
			return false;
		}

		long numClones = vssSnapshot.getZfsPropertyLong(zfs_prop_t.ZFS_PROP_NUMCLONES);
		// With no clones the snapshot is removable. With exactly one, it is removable only if its
		// VSS auto-recovery snapshot is a different snapshot with no clones. With two or more
		// clones it is never removable.
		if (numClones == 0) {
			removeOk = true;
		} else if (numClones == 1) {
			ZFSObject zfsSnapshot = null;
			try {
				// removable only if the VSS auto-recovery snapshot has no clones
				String vssAutoRecoverySnapshotPath = snapService.findVssAutoRecoverySnapshot(vssSnapshot.getName());
				if (!vssSnapshot.getName().equals(vssAutoRecoverySnapshotPath)) {
					zfsSnapshot = libzfs.open(vssAutoRecoverySnapshotPath);
					if (null != zfsSnapshot) {
						long clones = zfsSnapshot.getZfsPropertyLong(zfs_prop_t.ZFS_PROP_NUMCLONES);
						if (clones == 0) {
							removeOk = true;
						}
					}
				}
			} catch (Exception ex) {
				logger.trace(ex.getMessage(), ex);
			} finally {
				if (null != zfsSnapshot) {
					zfsSnapshot.dispose();
				}
			}
		}

		return removeOk;
	}

	@PostInitialize
	public void startService() {
		logger.debug("Inside the startService method of SnapshotCleanerService");
		// A single worker thread means queued runs execute one at a time, in submission order.
		this.singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("SCS"));
	}

	@PreDestroy
	public void stopService() {
		this.singleThreadExec.shutdown();
		this.singleThreadExec = null;
	}

	/**
	 * The poolName argument is not used; each run processes all pools.
	 */
	@Override
	public void run(final String token, final String poolName) {
		logger.debug("Inside run method of SnapCleanerService");
		// Check if there's any other thread with the same token
		if (isTokenActive(token)) {
			// Refuses to start while a run with the same token is still queued or executing.
			throw new RunnerNotReadyException();
		}

		// Add the token to the ACTIVE_TOKEN_SET
		addTokenToActiveSet(token);
		singleThreadExec.execute(new SnapshotCleanerWorker(token));  
	}
}// class SnapshotCleanerService
