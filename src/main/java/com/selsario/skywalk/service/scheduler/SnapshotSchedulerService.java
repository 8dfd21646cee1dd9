/*
 * Runs scheduled ZFS snapshots on a fixed pool of ten worker threads, one worker per schedule
 * token and pool. run() marks the token-and-pool key as active, and a SnapshotWorker removes the
 * key in its finally block, so the same schedule on the same pool never has two workers at once.
 * The worker loads the schedule row, picks the datasets to snapshot, and either snapshots them
 * directly or hands them to createSnapshotWithQuiesceGrouping when quiescing is "On". Both routes
 * end in the boolean createZebiSnapshot, which wraps SnapshotService.createSnapshotByPath and
 * sends in-progress, success and failure events. Project runs also send one summary event at the
 * start and one at the end.
 */
package com.selsario.skywalk.service.scheduler;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.extServers.QuiesceHelper;
import com.selsario.skywalk.extServers.QuiesceOperationsProviderInterface;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SnapshotSchedulerService implements ISchedulerInterface
{
	@Autowired
	private SnapshotService snapService;

	@Logging
	protected Logger logger;

	/**
	 * Shared handle used for every open, exists and filesystem lookup here and passed to
	 * QuiesceHelper; each ZFSObject opened through it is disposed by the code that opened it.
	 */
	protected LibZFS libzfs = new LibZFS();

	@Autowired
	private PoolResourceService poolResourceService;
	
	@Autowired
	private AuthenticationService authService;
	
	@Autowired
	private QuiesceHelper quiesceHelper;
	
	@Autowired
	private EventCreatorIF eventCreatorIF;
	
	@Autowired
	private ProjectService projectService;

	@Autowired
	private MigrationService migrationService;
	
	/**
	 * Created by startService with ten threads and shut down and cleared by stopService; run()
	 * submits every worker to it.
	 */
	private ExecutorService executor;

	// Helps provide unique snapshot name
	private final static SimpleDateFormat sdf = new SimpleDateFormat(
			"MMddyy-HH:mm");
	// Access to sdf is synchronized on sdf, as SimpleDateFormat is not thread-safe.

	private final static HashSet<String> ACTIVE_TOKEN_SET = new HashSet<>();

	/**
	 * These three helpers are static synchronized, so they lock the class and keep all access to
	 * the shared HashSet under one monitor; keys have the form token + "_" + poolName.
	 */
	private static synchronized boolean isTokenActive(String token)
	{
		return ACTIVE_TOKEN_SET.contains(token);
	}

	private static synchronized void addTokenToActiveSet(String token)
	{
		ACTIVE_TOKEN_SET.add(token);
	}

	private static synchronized void removeTokenFromActiveSet(String token)
	{
		ACTIVE_TOKEN_SET.remove(token);
	}

	
	/**
	 * One scheduled snapshot run for one schedule row on one pool; it always releases its active
	 * key in finally, including on early return and on exception.
	 */
	private class SnapshotWorker implements Runnable
	{
		/**
		 * Text form of the SnapshotSchedule row id; it is parsed with Long.parseLong, so a
		 * non-numeric token ends the run in the catch block.
		 */
		private final String token;
		private final String poolName;

		/**
		 * Only stores the key parts; all lookups happen in run() on the executor thread.
		 */
		public SnapshotWorker(String token, String poolName)
		{
			this.token = token;
			this.poolName = poolName;
		}

		@Override
		public void run()
		{
			// Keys are "name {path}" titles and values are quiesce statuses ("no", "yes",
			// "failed", "partial"); LinkedHashMap keeps the event listing in creation order, and
			// an empty map at the end makes the project event a failure.
			Map<String,String> addedSnapshot = new LinkedHashMap<String,String>();
			boolean isProject = false;
			// One id shared by the project's in-progress event and its final success or failure
			// event.
			String jobID = UUID.randomUUID().toString();
			String snapshotName = "";
			String snapshotTitle = "";
			String dataset = "";
			String projectPath = "";
			ZFSObject zfsObject = null;
			// Holds child datasets that are open but not yet disposed, so finally can dispose them
			// if an exception escapes part-way through a loop.
			List<ZFSObject> openChildren = new ArrayList<>();
			try
			{
				// Runs the rest of the work under the system role, because this thread comes from
				// the executor and has no user of its own.
				authService.grantSystemRole();
				// The token contains the SnapshotSchedule row ID.
				Long id = Long.parseLong(token);
				
				
				/*
				 * Skip creating snapshot if pool is in cooling off period
				 */
				PoolResource poolResource = poolResourceService.getPoolResource(poolName);
				// A pool in its cooling off period gets no snapshot; returning here still runs
				// finally, and because isProject is still false no project event is sent.
				if(poolResource.isCoolingOffPeriod()){
					return;
				}

				// The schedule table is reached through the pool's own DAO, so the id is looked up
				// only within this pool.
				JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = poolResource.getDao(JdbcSnapshotScheduleDao.class);
				SnapshotSchedule ss = jdbcSnapshotScheduleDao.findByIdVal(id);

				dataset = ss.getDatasetPath();
				// indexOf > 0 matches "/Replica/" anywhere after the first character, e.g.
				// "pool/c/Replica/x"; such datasets are skipped, with no event.
				if (dataset.indexOf("/Replica/") > 0) // Replica
				{
					logger.debug("This is Replica dataset:{} skip snapshot",
							dataset);
					return;
				}
			
				isProject = ss.isProjectSnapshot();
				// A null projectPath later tells createSnapshotWithQuiesceGrouping to work in
				// single-share mode.
				projectPath = (isProject)?dataset:null;

				// Every dataset in this run gets this same name, so the project and all its
				// children carry matching snapshots.
				snapshotName = "Auto-" + determineSnapshotName(ss);
				snapshotTitle = snapshotName + " {" + dataset + "}";
						
				zfsObject = libzfs.open(ss.getDatasetPath());

                // Datasets whose snapshots must go through the quiesce path; it is filled only
                // when the schedule's quiesce value is exactly "On".
                List<String> subprojectDatasetList = new ArrayList<>();
				// Project run: each child whose snap_override property is not "true" is either
				// queued for quiescing or snapshotted at once, and the project itself is
				// snapshotted after its children.
				if (isProject)
				{
					/*
					 *  Send creation in progress event for the project
					 */
					sendProjectSnapshotsCreatedEvent(jobID,projectPath,dataset, snapshotTitle, null, SnapshotEventTypeIF.SNAPSHOT_CREATION_IN_PROGRESS, false);
					//
					// Snapshot sub-projects
					//					
					List<ZFSObject> list = zfsObject.filesystems(true);
					// Each child is tracked until it is disposed at the end of its own iteration.
					openChildren.addAll(list);
					for (ZFSObject z : list)
					{
						// Cooling off is checked again per child, so a pool that enters the period
						// during the loop gets no further child snapshots.
						if(!poolResource.isCoolingOffPeriod()){
							boolean snapOverrideEnabled = isSnapOverrideEnabled(z);
							if(!snapOverrideEnabled){
								if (ss.getQuiesce() != null && ss.getQuiesce().equals("On"))
								{
									subprojectDatasetList.add(z.getName());
								}else{
									String path = z.getName();
									String zebiSnapshot = createZebiSnapshot(path, snapshotName, ss);
									//Add to the list if only snapshot is created
									if(zebiSnapshot != null){
										// Direct snapshots taken without quiescing are recorded
										// with status "no".
										addSnapshotNameToList(zebiSnapshot, path, "no", addedSnapshot);
									}
								}
							}
						}
						// Removed from the tracking list before disposal so finally never disposes
						// the same object twice.
						openChildren.remove(z);
						z.dispose();
					}
				}
				else
				{
					// Share run: work happens only when the share's snap_override property is
					// "true"; the share and every filesystem under it are then either all queued
					// for quiescing or all snapshotted directly.
					if(!poolResource.isCoolingOffPeriod()){
						boolean snapOverrideEnabled = isSnapOverrideEnabled(zfsObject);
						if(snapOverrideEnabled){
							// Snapshot the share
							if (ss.getQuiesce() != null && ss.getQuiesce().equals("On"))
							{
                                // The share is added first, so createSnapshotWithQuiesceGrouping
                                // uses it as the path for its single-share events.
                                subprojectDatasetList.add(zfsObject.getName());

								// Include the sub-shares as well as part of quiesce
								List<ZFSObject> list = zfsObject.filesystems(true);
								openChildren.addAll(list);
								for (ZFSObject subshare : list)
                                {
                                    subprojectDatasetList.add(subshare.getName());
                                    openChildren.remove(subshare);
									subshare.dispose();
								}

							}else{
								
								String path = zfsObject.getName();
								// notify is true here, so each share and sub-share snapshot sends
								// its own in-progress and result events.
								boolean snapshotCreated = createZebiSnapshot(null, path, snapshotName, false, ss.getQuiesce(), true, null);
								if(snapshotCreated){
									addSnapshotNameToList(snapshotName, path, "no", addedSnapshot);
								}
								
								// Snapshot sub-shares
								List<ZFSObject> list = zfsObject.filesystems(true);
								openChildren.addAll(list);
								for (ZFSObject subshare : list)
								{
									String subsharePath = subshare.getName();
									snapshotCreated = createZebiSnapshot(null, subsharePath, snapshotName, false, ss.getQuiesce(), true, null);
									if(snapshotCreated){
										addSnapshotNameToList(snapshotName, subsharePath, "no", addedSnapshot);
									}
									openChildren.remove(subshare);
									subshare.dispose();		
								}
							}
						}
					}
				}
				
				// The root is disposed and the reference cleared before quiescing starts, so the
				// finally block does not dispose it again.
				zfsObject.dispose();
				
				zfsObject = null;
				// The last argument is true only for share runs, so per-snapshot events come from
				// the grouping call for shares, while projects rely on the summary events sent
				// from this worker.
				if (subprojectDatasetList.size() > 0)
				{
					List<Triplet<String,String,String>> nameToPathListToQuiesce = createSnapshotWithQuiesceGrouping(projectPath,subprojectDatasetList,snapshotName,false, !isProject);
					for(Triplet<String,String,String> nameToPath:nameToPathListToQuiesce){
						addSnapshotNameToList(nameToPath.getFirst(), nameToPath.getSecond(), nameToPath.getThird(), addedSnapshot);
					}
				}
				else{
					// Project without quiescing: the children were snapshotted in the loop above,
					// and the project's own snapshot is taken here, with notifications off.
					if(isProject){
						String zebiSnapshot = createZebiSnapshot(projectPath, snapshotName, ss);
						//Add to the list if only snapshot is created
						if(zebiSnapshot != null){
							addSnapshotNameToList(zebiSnapshot, projectPath, "no", addedSnapshot);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure, including a missing schedule row or a rethrow from the quiesce
				// grouping, ends the run here; finally still releases the key and sends the
				// project result.
				logger.error("Exception in SnapshotWorker", e);
			}
			finally
			{	
				// Only children whose iteration did not finish remain in this list.
				for (ZFSObject child : openChildren)
				{
					child.dispose();
				}
				if (zfsObject != null)
				{
					zfsObject.dispose();
				}
				// Releasing the key lets the next run() call for this schedule and pool submit a
				// new worker instead of throwing RunnerNotReadyException.
				removeTokenFromActiveSet(token + "_" + poolName);
				// For projects the final event reports success when at least one snapshot title
				// was recorded, otherwise failure; this also covers an exception thrown after
				// isProject was set.
				if (isProject)
				{
					if(!addedSnapshot.isEmpty()){
						sendProjectSnapshotsCreatedEvent(jobID, projectPath, dataset, snapshotTitle, addedSnapshot, SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY, false);	
					}else{
						sendProjectSnapshotsCreatedEvent(jobID, projectPath, dataset, snapshotTitle, null, SnapshotEventTypeIF.SNAPSHOT_CREATION_FAILED, false);
					}
				}
			}
		}
	}
	
	/**
	 * Keys by "name {path}", e.g. name "Auto-x" and path "p/c/proj" give "Auto-x {p/c/proj}"; a
	 * repeated title replaces the earlier status.
	 */
	private void addSnapshotNameToList(String snapshotName, String path, String quiesceStatus,Map<String,String> snapshotNameList){
		try{
			String snapshotTitle = snapshotName + " {" + path + "}";
			snapshotNameList.put(snapshotTitle,quiesceStatus);
		}catch(Exception e){
			logger.error("error in creating snapshot name");
			logger.debug("error in creating snapshot name",e);
		}
	}
	
    //Generates notification on autosnapshot for projects
	public void sendProjectSnapshotsCreatedEvent(String jobID, String project,
			String zfsDatasetName, String snapshotName,
			Map<String,String> addedSnapshot, SnapshotEventTypeIF snapshotEventTypeIF , boolean createdManually)
	{

		// Builds one summary event for a project run; the event type picks the message wording,
		// and a non-empty addedSnapshot adds the list of titles and their quiesce statuses. Any
		// failure is logged and never reaches the caller.
		try
		{
			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<snapshot_name>", snapshotName);

			EventGeneralData eventGeneralData = new EventGeneralData(jobID, "",
					"snapshot-service", eventDescriptionParameters);

			String eventAction;

			// Only the three creation types are supported; any other type is logged and no event
			// is sent.
			if (snapshotEventTypeIF
					.equals(SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY))
			{
				eventAction = "creation has completed";
			}
			else if (snapshotEventTypeIF
					.equals(SnapshotEventTypeIF.SNAPSHOT_CREATION_IN_PROGRESS))
			{
				eventAction = "creation is in progress";
			}
			else if (snapshotEventTypeIF
					.equals(SnapshotEventTypeIF.SNAPSHOT_CREATION_FAILED))
			{
				eventAction = "creation has failed";
			}
			else
			{
				logger.error("Invalid event type for project creation for project '{}'", project);
				return;
			}

			String message = "Snapshot " + eventAction + " for project '" + project + "' and its sub-projects. ";
			SnapshotEventData snapshotEventData;

			// With no recorded snapshots, the event carries only the project title.
			if(addedSnapshot != null && !addedSnapshot.isEmpty()){
			
				StringBuilder snapshotsQuiesceStatus = new StringBuilder();
				StringBuilder snapshotNames = new StringBuilder();
				
				String quiesceStatus = "";
				String datasetPath = "";
				// Each entry adds a line-separated title and a line-separated "title=status" pair
				// from Map.Entry.toString.
				for (Map.Entry<String,String> nameToQuiesce: addedSnapshot.entrySet())
				{
					snapshotNames.append(System.lineSeparator()).append(nameToQuiesce.getKey());
					snapshotsQuiesceStatus.append(System.lineSeparator()).append(nameToQuiesce.toString());
					// The title's second space-separated token is "{path}"; substring drops the
					// braces, e.g. "Auto-x {p/c/proj}" gives "p/c/proj", and the status of the
					// entry whose path equals the project dataset becomes the overall status.
					String[] splitString = nameToQuiesce.getKey().split(" ");
					if(!StringUtils.isEmpty(splitString[1])){
						datasetPath = splitString[1].substring(1,splitString[1].length()-1);
						if(zfsDatasetName.equalsIgnoreCase(datasetPath)){
							quiesceStatus = nameToQuiesce.getValue();
						}
					}
					
				}
				// Extra wording is added only to success events, and only when the project's own
				// snapshot was recorded as "partial" or "failed".
				if (snapshotEventTypeIF.equals(SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY)){
					if (quiesceStatus.equalsIgnoreCase("partial")){
						message = message.concat("Quiescing is successful for all sub-projects except for those listed below under Quiesce Status.");
					}else if (quiesceStatus.equalsIgnoreCase("failed")){
						message = message.concat("Quiescing has failed for all sub-projects.");
					}
				}
				snapshotEventData = new SnapshotEventData(
						snapshotNames.toString(), message);
				snapshotEventData.setQuiesceStatus(snapshotsQuiesceStatus.toString());
				
			}else{
				snapshotEventData = new SnapshotEventData(snapshotName, message);
			}
			

			// Pool, container and project names come from the dataset path, not from the project
			// argument.
			DatasetPath datasetPath = new DatasetPath(zfsDatasetName);
			String projectName = datasetPath.getProjectName();
			String poolName = datasetPath.getPoolName();
			String containerName = datasetPath.getContainerName();
			snapshotEventData.setPoolName(poolName);
			snapshotEventData.setContainerName(containerName);
			snapshotEventData.setCreatedManually(createdManually);
			snapshotEventData.setProjectName(projectName);
			
			eventCreatorIF.createAndSendEvent(SnapshotEventIF.class,
					snapshotEventTypeIF, eventGeneralData, snapshotEventData);
		}
		catch (Exception e)
		{
			logger.error("Error in creating project snapshot creation for project {}.", project);
			logger.debug("Error in creating project Snapshot creation for project {}.",
					project, e);
		}
	}

	/**
	 * Returns true only when the dataset is a clone (its origin property is not blank) and its
	 * clone_type user property reads 1; any error while opening or reading gives false.
	 */
	public boolean isInternalVssClone(String zfsPath){
		boolean isInternalTransitoryClone = false;
		ZFSObject zfsObject = null;
		try {
			zfsObject = libzfs.open(zfsPath);
			String origin = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
			if (false == StringUtil.isWhite(origin)) {
				long cloneType = zfsObject.getUserPropertyLong("com.selsario.zebi:clone_type");
				if(1L == cloneType){
					isInternalTransitoryClone = true;
				}
			}
		} catch ( Throwable th ) {
			logger.debug("Unable to get properties of path to snapshot, to see if vss clone, zfs path:{}", zfsPath);
		} finally {
			if ( null != zfsObject ) {
				zfsObject.dispose();
			}
		}		
		return isInternalTransitoryClone;
	}
	
	/**
	 * Quiesces the given datasets through QuiesceHelper, records a quiesce status for each one,
	 * and takes a plain snapshot for datasets that have no quiesce result. When projectPath is set
	 * it then snapshots the project with a combined status. It returns the (name, path, status)
	 * triplets of the snapshots created through createZebiSnapshot.
	 */
	public List<Triplet<String,String,String>> createSnapshotWithQuiesceGrouping(String projectPath, List<String> subprojectDatasetList, String snapshotName, boolean isManual, boolean notify){
		List<Triplet<String,String,String>> createdSnapshots = new ArrayList<Triplet<String,String,String>>();
		String uuid = UUID.randomUUID().toString();
		// Single-share mode: the in-progress event names the first dataset in the list, which the
		// worker sets to the share itself.
		if (projectPath == null && !subprojectDatasetList.isEmpty() && notify){
			
			// Single Share, send notifier events
			String path = subprojectDatasetList.get(0);
			String snapshotTitle = snapshotName + " {" + path + "}";
			sendQuiesceSnapshotEvent(SnapshotEventTypeIF.SNAPSHOT_CREATION_IN_PROGRESS, uuid, path, snapshotName, snapshotTitle, null, null, isManual);	
		}
		
		HashMap<String,QuiesceOperationsProviderInterface> quiesceMap = null;
		HashMap<String,List<ZebiException>> quiesceResults = null;
		try{
			// Picks the datasets that have a quiesce association, then quiesces them and snapshots
			// them in one step; the per-dataset results are read in the loop below.
			quiesceMap = quiesceHelper.filterSubprojectsWithQuiesceAssociation(subprojectDatasetList, libzfs);
			quiesceResults = quiesceHelper.quiesceAndTakeSnapshotOfSubprojects(snapshotName, quiesceMap, libzfs);
		}catch(Exception e){
			if (notify){
				String path = subprojectDatasetList.get(0);
				String snapshotTitle = snapshotName + " {" + path + "}";
				sendQuiesceSnapshotEvent(SnapshotEventTypeIF.SNAPSHOT_CREATION_FAILED, uuid, path, snapshotName, snapshotTitle, null, e.getMessage(), isManual);	
			}
			throw e;
		}
		int numFailed = 0, numSucceed = 0, numSkipped = 0, numPartial = 0;
		// Each dataset adds to exactly one of the counters below, except cooling-off pools and
		// internal VSS clones, which add to none.
		for (String zfsPath: subprojectDatasetList){
			//Check & skip pool if in cooling off period
			DatasetPath dp = new DatasetPath(zfsPath);
			String poolName = dp.getPoolName();
			PoolResource poolResource = poolResourceService.getPoolResource(poolName);
			if(poolResource!= null && poolResource.isCoolingOffPeriod()){
				continue;
			}
			
			String snapshotPath = zfsPath+ '@' + snapshotName;
			// A null list means the dataset had no quiesce association; it gets an unquiesced
			// snapshot with status "no" and counts as skipped.
			List<ZebiException>quiesceResultList = QuiesceHelper.getQuiesceResultList(quiesceResults, zfsPath);
			if (null == quiesceResultList){
				if (snapService.isInternalVssClone(zfsPath))
				{
					// Do not include internal VSS Clone filesystems in snapshot list, do not create snapshots for it
					logger.debug("Internal clone not presented to user, skipping fallback unquiesced snapshot {}", zfsPath);
					continue;
				}

				numSkipped++;
				
				boolean snapshotCreated = createZebiSnapshot(uuid, zfsPath, snapshotName, isManual, "no", notify, null);
				if(snapshotCreated){
					createdSnapshots.add(new Triplet<String,String,String>(snapshotName, zfsPath, "no"));
				}
				snapService.setQuiesceResult(snapshotPath, "no","");
				continue;
			}
			// One dataset can return several results, and each result adds to a counter.
			for (ZebiException quiesceResult:quiesceResultList){
				String renamedSnapshotName = snapshotName;
				String renamedSnapshotPath = snapshotPath;
				String quiesceClientMachine = "";
				String vssAutoRecoverSnapshotName = "";
				if (QuiesceHelper.hasQuiesceData(quiesceResult)){
					quiesceClientMachine = QuiesceHelper.getQuiesceClientMachine(quiesceResult);
					vssAutoRecoverSnapshotName = QuiesceHelper.getFinalSnapshotName(quiesceResult);
				}
				ZebiErrorCode error = quiesceResult.getZebiErrorCode();
				// The quiesce step left a snapshot under another name; the exception message holds
				// its full "dataset@name" path, and the snapshot is renamed to "dataset@" +
				// snapshotName.
				if (error == ZebiErrorCode.EZEBI_QUIESCE_SNAPSHOT_RENAME_NEEDED){
					String quiescedSnapshotPath = quiesceResult.getMessage();
					boolean cleanedUp = false;
					try {
						int j = quiescedSnapshotPath.indexOf("@");
						// An "@" at index 0 or a missing "@" gives no dataset part, so the result
						// is counted as failed.
						if (j > 0){
							String snapshotTitle = renamedSnapshotName + " {"+quiescedSnapshotPath.substring(0, j)+"}" ;
                            renamedSnapshotPath = quiescedSnapshotPath.substring(0, j)+"@"+renamedSnapshotName;
                            
                            try {
                            	// When the rename fails and the target already exists, the extra
                            	// quiesced snapshot is deleted; the rethrow is still caught below,
                            	// but it is not counted as a failure when the cleanup succeeded.
                            	snapService.renameSnapshot(quiescedSnapshotPath,renamedSnapshotPath);
                            } catch (Exception ex) {
                            	// Fallback: if the target snapshot already exists, remove the extra quiesced snapshot
                            	cleanedUp = cleanupExtraQuiescedSnapshot(quiescedSnapshotPath, renamedSnapshotPath, quiesceClientMachine);
                        		throw ex;
                            }
							// The result is recorded on the renamed snapshot together with the
							// original quiesced path and client machine.
							snapService.setQuiesceResultEx(renamedSnapshotPath,"yes" , quiescedSnapshotPath, quiesceClientMachine, vssAutoRecoverSnapshotName);
							if (notify){
								sendQuiesceSnapshotEvent(SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY, uuid, renamedSnapshotPath, renamedSnapshotName, snapshotTitle, "yes", null, isManual);
							}
							numSucceed++;
						}else{
							logger.error("Invalid temp snapshot path {}", quiescedSnapshotPath);
							numFailed++;
						}
					} catch (Exception e) {	
						if (!cleanedUp)
						{
							logger.error("Unable to rename snapshot {} to {}, error:{}", quiescedSnapshotPath, renamedSnapshotName, e.getMessage());
							numFailed++;
						}
					}
				}else if (error == ZebiErrorCode.EZEBI_QUIESCE_SUCCEED){
					// The quiesce succeeded without a snapshot being left behind, so the snapshot
					// is taken here with status "yes".
					numSucceed++;
					boolean snapshotCreated = createZebiSnapshot(uuid, zfsPath, snapshotName, isManual, "yes", notify, null);
					if(snapshotCreated){
						createdSnapshots.add(new Triplet<String,String,String>(snapshotName, zfsPath, "yes"));
					}
					snapService.setQuiesceResult(snapshotPath,"yes" , "");
				}else if (error == ZebiErrorCode.EZEBI_QUIESCE_FAILED){
					// A failed quiesce still gets a snapshot, marked "failed", and the error text
					// is stored with it.
					numFailed++;

					boolean snapshotCreated = createZebiSnapshot(uuid, zfsPath, snapshotName, isManual, "failed", notify, null);
					if(snapshotCreated){
						createdSnapshots.add(new Triplet<String,String,String>(snapshotName, zfsPath, "failed"));
					}
					String msg = quiesceResult.getMessage();
					// Messages of 512 characters or more are cut to their first 512; e.g. 600
					// characters keep 512.
					if (null != msg && msg.length() >= 512)
					{
						msg = msg.substring(0, 512);
					}
					
					snapService.setQuiesceResult(snapshotPath,"failed" , msg);
				}else if ( error == ZebiErrorCode.EZEBI_QUIESCE_PARTIAL){
					// A partial quiesce passes the result details as the failed-VM list so they
					// appear on the snapshot and its events.
					numPartial++;
					boolean snapshotCreated = createZebiSnapshot(uuid, zfsPath, snapshotName, isManual, "partial", notify, quiesceResult.getDetails());
					if(snapshotCreated){
						createdSnapshots.add(new Triplet<String,String,String>(snapshotName, zfsPath, "partial"));
					}
					String msg = quiesceResult.getMessage();
					if (null != msg && msg.length() >= 512)
					{
						msg = msg.substring(0, 512);
					}
					
					snapService.setQuiesceResult(snapshotPath,"partial" , msg); // Set partial result
				}
			}
		}
		
		//For Projects Status of all shares under that project is enough to determine status
		if(projectPath != null){
			//Check & skip pool if in cooling off period
			DatasetPath dp = new DatasetPath(projectPath);
			// The project snapshot is taken only when its pool can be resolved and is not cooling
			// off.
			String poolName = dp.getPoolName();
			PoolResource poolResource = poolResourceService.getPoolResource(poolName);
			if(poolResource!= null && !poolResource.isCoolingOffPeriod()){
				String status = "no";
				// With succeed=2 and failed=1 the status is "partial"; with succeed=3 and nothing
				// skipped it is "yes"; with failed=2 and succeed=0 it is "failed"; when every
				// dataset was skipped it stays "no".
				if(numPartial > 0 || (  (numFailed > 0 || numSkipped> 0) && numSucceed>0))
					status = "partial";
				else if( numSucceed > 0 && numSkipped == 0)
					status = "yes";
				else if(numFailed > 0 )
					status = "failed";

				// The project is snapshotted after every child, so it is the last snapshot in the
				// returned list.
				boolean snapshotCreated = createZebiSnapshot(null, projectPath, snapshotName, isManual, status, notify, null);
				if(snapshotCreated){
					createdSnapshots.add(new Triplet<String,String,String>(snapshotName, projectPath, status));
				}
				// A partial project stores its counts as "succeed,partial,failed,skipped", e.g.
				// "2,1,0,1".
				if(status.equals("partial"))
					snapService.setQuiesceResult(projectPath+'@'+snapshotName, status ,numSucceed+","+numPartial+","+numFailed+","+numSkipped);
				else
					snapService.setQuiesceResult(projectPath+'@'+snapshotName, status,"");
			
			}
		}
		
		// Cleanup runs only when the method reaches its end; earlier exceptions skip it.
		quiesceHelper.postZebiSnapCleanup(snapshotName, quiesceMap, libzfs);
		return createdSnapshots;
	}
	
	/**
	 * Builds a per-dataset event from the parts of the path and the given title; an error message,
	 * when present, goes into the general event data. Failures are logged and never thrown.
	 */
	private void sendQuiesceSnapshotEvent(SnapshotEventTypeIF snapshotEventTypeIF, String uuid, String path, String snapshotName, String snapshotTitle, String quiesceStatus, String errorMessage, boolean isManual) {
		try {
			DatasetPath datasetPath = new DatasetPath(path);
			String poolName = datasetPath.getPoolName();
			String projectName = datasetPath.getProjectName();
			String datasetName = datasetPath.getDatasetName();
			String containerName = datasetPath.getContainerName();
			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
			EventGeneralData eventGeneralData = new EventGeneralData(uuid, snapshotTitle, "snapshot-service-scheduler", eventDescriptionParameters, errorMessage);
			String datasetType = ProjectServiceHelper.getObjectType(path);
			SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType, datasetName, snapshotName, quiesceStatus, isManual);
			eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
			logger.debug("snapshot event: {} in sendQuiesceSnapshotEvent", snapshotEventTypeIF.name());
		} catch (Exception e) {
			logger.error("Unable to create snapshot notification for '{}', event:{}.", path, snapshotEventTypeIF.name(), e);
		}
	}	
	
	/**
	 * Returns true only when the target snapshot already exists and the quiesced source was
	 * deleted; the target's client machine is read just for the log line.
	 */
	private boolean cleanupExtraQuiescedSnapshot(String quiescedSnapshotPath, String finalSnapshotPath, String sourceClientMachine){
		boolean cleanedUp = false;
		ZFSObject zfsObject = null;
		String targetClientMachine = "";
		try{
			// A missing target means the rename failed for another reason, so nothing is deleted
			// and the caller counts a failure.
			if (!libzfs.exists(finalSnapshotPath))
			{
				return cleanedUp;
			}
			try {
				zfsObject = libzfs.open(finalSnapshotPath);
				targetClientMachine = zfsObject.getUserProperty("com.selsario.zebi:quiesce_clientmachine");
			}finally{
				if (null != zfsObject){
					zfsObject.dispose();
				}
			}
			snapService.deleteSnapshotByName(quiescedSnapshotPath, true, false, null);
			cleanedUp = true;
		}catch(Exception ex){
			logger.error("Unable to cleanup possible extra snapshot{}(from {}) error:{}", quiescedSnapshotPath,sourceClientMachine,ex.getMessage());
		}
		if (cleanedUp)
		{
			logger.error("Unable to rename snapshot {} (from {}) to {} (from {}) because the target snapshot exists, removing extra source snapshot", quiescedSnapshotPath, sourceClientMachine, finalSnapshotPath, targetClientMachine);
		}
		return cleanedUp;
	}
	
	/**
	 * Only the exact value "true" enables the override; a null or any other value gives false.
	 */
	public static boolean isSnapOverrideEnabled(ZFSObject z){
		String snapOverride = z.getUserProperty("com.selsario.zebi:snap_override");
		if(snapOverride != null && "true".equals(snapOverride))
			return true;
		return false;
	}
	
	/**
	 * Takes one snapshot through SnapshotService; with notify set it sends an in-progress event
	 * first, then a success or failure event, all under one uuid. It returns true only when
	 * createSnapshotByPath returns without throwing, and failures to send events never change that
	 * result.
	 */
	private boolean createZebiSnapshot(String uuid, String path, String snapshotName, boolean isManual, String quiesceStatus, boolean notify, String failVMList){
		String datasetType = projectService.getDatasetType(path);
		DatasetPath datasetPath = new DatasetPath(path);
		String projectName = datasetPath.getProjectName();
		String poolName = datasetPath.getPoolName();
		String containerName = datasetPath.getContainerName();
		String datasetName = datasetPath.getDatasetName();
		// The title embeds the DatasetPath object's string form.
		String snapshotTitle = snapshotName + " {" + datasetPath + "}";

		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
		
		// A missing uuid is replaced so the events of this one call still share an id.
		if (uuid == null){
			uuid = UUID.randomUUID().toString();
		}

		if (notify){
			try
			{
				EventGeneralData eventGeneralData = new EventGeneralData(
						uuid, snapshotTitle,
						"snapshot-service-scheduler",
						eventDescriptionParameters);
				
				SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATION_IN_PROGRESS;
				SnapshotEventData snapshotEventData = new SnapshotEventData(poolName,containerName,projectName,datasetType,datasetName,snapshotName,quiesceStatus,isManual);
				if(!StringUtil.isWhite(failVMList))
					snapshotEventData.setQuiesceFailedVMList(failVMList);
				eventCreatorIF.createAndSendEvent(
						SnapshotEventIF.class, snapshotEventTypeIF,
						eventGeneralData, snapshotEventData); 
			}
			catch (Exception e)
			{
				logger.error(
						"Unable to create snapshot creation notification for {} '{}'.",
						datasetType, path);
			}
		}
		try
		{
			snapService.createSnapshotByPath(path,
					snapshotName, isManual, quiesceStatus, false, failVMList);

			if (notify)
			{
				try
				{
					EventGeneralData eventGeneralData = new EventGeneralData(
							uuid, snapshotTitle,
							"snapshot-service-scheduler", eventDescriptionParameters);

					SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY;

					SnapshotEventData snapshotEventData = new SnapshotEventData(poolName,containerName,projectName,datasetType,datasetName,snapshotName, quiesceStatus, isManual);
					if(!StringUtil.isWhite(failVMList))
						snapshotEventData.setQuiesceFailedVMList(failVMList);
					eventCreatorIF.createAndSendEvent(SnapshotEventIF.class,
							snapshotEventTypeIF, eventGeneralData,
							snapshotEventData);
				}
				catch (Exception e)
				{
					logger.error(
							"Unable to create snapshot creation notification for {} '{}'.",
							datasetType, path);
				}
			}
			return true;
		}
		catch(Exception e)
		{
			// Continue to next snapshot if failure
			logger.error("Unable to create snapshot for {} with snapshotName as {}", path, snapshotName);	
			
			logger.error("Exception", e);
			
			if (notify){
				try{
					String errorMessage = e.getMessage();
					EventGeneralData eventGeneralData = new EventGeneralData(
							uuid, snapshotTitle, "snapshot-service-scheduler", eventDescriptionParameters, errorMessage);

					SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATION_FAILED;
					SnapshotEventData snapshotEventData = new SnapshotEventData(poolName,containerName,projectName,datasetType,datasetName,snapshotName,quiesceStatus,isManual);
					if(!StringUtil.isWhite(failVMList))
						snapshotEventData.setQuiesceFailedVMList(failVMList);
					eventCreatorIF.createAndSendEvent(SnapshotEventIF.class,
							snapshotEventTypeIF, eventGeneralData,
							snapshotEventData);
				}
				catch (Exception e1){
					logger.error(
							"Unable to create snapshot creation notification for {} '{}'.",
							datasetType, path);
				}
			}

		}
		return false;
	}
	
	/**
	 * Returns the snapshot name when the snapshot was created and null when it failed, so callers
	 * can record only the snapshots that exist.
	 */
	private String createZebiSnapshot(String path, String snapshotName, SnapshotSchedule ss){
		// The worker's snapshot name is used, so children and project share it. Notifications
		// are off on this path.
		boolean snapshotCreated = createZebiSnapshot(null, path, snapshotName, false, ss.getQuiesce(), false, null);
		if(snapshotCreated){
			return snapshotName;
		}
		return null;
	}
	
	/**
	 * Must run before any run() call, since run() submits to this executor.
	 */
	@PostInitialize
	public void startService()
	{
		logger.debug("Inside the startService method of SnapshotSchedulerService");
		executor = Executors.newFixedThreadPool(10, new SelsarioThreadFactory("SSS"));
	}

	/**
	 * Already-submitted workers are allowed to finish; later run() calls find no executor.
	 */
	@PreDestroy
	public void stopService()
	{
    	executor.shutdown();
    	executor = null;
	}
	
	/**
	 * Rejects a second request for a schedule and pool whose worker still holds its key; the
	 * worker releases the key when it finishes.
	 */
	@Override
	public void run(String token, String poolName)
	{
		if (isTokenActive(token+"_"+poolName))
		{
			throw new RunnerNotReadyException();
		}
		
		addTokenToActiveSet(token+"_"+poolName);
		
		executor.execute(new SnapshotWorker(token,poolName));
		
    }

	
	/**
	 * Produces the schedule suffix, a hyphen, then two-digit month, day and year, a hyphen and
	 * hour:minute; two runs in the same minute get the same name.
	 */
	private String determineSnapshotName(SnapshotSchedule ss)
	{
		// Add Suffix
		String suffix = ss.getFullSnapshotSuffix();

		// SimpleDateFormat keeps internal state, so all worker threads share this one instance
		// only while holding its lock.
		synchronized (sdf)
		{
			return suffix + "-" + sdf.format(new Date(System.currentTimeMillis()));
		}
		
	}

}
