package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.exception.DaoException;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dao.JdbcCopyTaskDao;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.JmxException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("copyService")
public class CopyService implements ICopyService , InitializingBean {

	@Autowired
	private PoolResourceService poolResourceService;
	
    @Autowired
    private VolumeService volumeService;

	@Autowired
    private ProjectService projectService;
	
    @Autowired
   	private ReplicationSnapshotHelper snapshotHelper;
    
	@Autowired
	private SubProjectService subProjectService;

    @Autowired
    private SnapshotService snapService;
    
    @Autowired
    private DeleteService deleteService;
	
	LibZFS libzfs = new LibZFS();

	@Logging
	protected Logger logger;
	
	// in memory map which holds the state of all active copies in the controller
	private final Map<String, Triplet<CopyTask, State, String>> activeCopyLocalOperationsState = new Hashtable<>();

	/**
	 * State of a copy task, stored in the DB and in the in-memory map.
	 */
	public enum State {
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
		RECEIVE_STARTED
	}
	
	/**
	 * Writes a terminal or paused state with an end time to the local pool DB, then pushes it to
	 * the source controller. The row id is looked up by GUID because copyTask may not carry it.
	 */
	private void setErrorCopyStatusInDB(CopyTask copyTask, State state , String errorCode) {
		logger.debug("CopyTask '{}': Updating pool '{}' DB for setting status {} in the copy task ", copyTask.getTaskGUID(), copyTask.getPoolName(), state.name());
		copyTask.setStatus(state);
		copyTask.setErrorCode(errorCode);
		copyTask.setEndTime(new Date().getTime());
		
		sendEvent(copyTask);
		PoolResource poolResource = poolResourceService.getPoolResource(copyTask.getPoolName());
		JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
		
		long id = poolDao.getRowID(copyTask.getTaskGUID());
		copyTask.setId(id);
		poolDao.update(copyTask);
		try {
			updateCopyStatusInSourceController(copyTask);
		} catch (ReplicationException e) {
			// A pause or abort reported by the source is recorded in the in-memory state instead
			// of being treated as an error. Any other failure is only logged, and the local DB
			// update stands.
			switch (e.getErrorCode()) {
				case ABORTING:
					setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.ABORTING,null);
					break;
				case  PAUSING:
					setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.PAUSING,null);
					break;
				default:
					logger.error("CopyTask '{}': Error updating status in source pool '{}' DB, status: {} ",
						copyTask.getTaskGUID(), copyTask.getSourcePool(), copyTask.getStatus().name(), e);
					break;
			}
		}
		catch(Exception e)
		{
			logger.error("CopyTask '{}': Error updating status in source pool '{}' DB, status: {} ", 
					copyTask.getTaskGUID(), copyTask.getSourcePool(), copyTask.getStatus().name(), e);
		}
	}
	
	/**
	 * Produces "NAME:message" for replication and Zebi codes, and "number:message" for any other
	 * code.
	 */
	private String getErrorCodeString(IErrorCodeIF errorCode) {
		String code;
		if ( errorCode instanceof ReplicationException.ReplicationErrorCode) {
			code = ((ReplicationException.ReplicationErrorCode)errorCode).name();
			code += ":" + errorCode.getErrorDetails().getErrorMessage();
		} else if ( errorCode instanceof ZebiErrorCode) {
			code =((ZebiErrorCode)errorCode).name();	
			code += ":" + errorCode.getErrorDetails().getErrorMessage();
		} else {
			code = String.valueOf(errorCode.getErrorDetails().getErrorCode());
			code += ":" + errorCode.getErrorDetails().getErrorMessage();
		}
		return code;
	}
	
	/**
	 * A JmxException gets a fixed hint about target reachability and version. Other exceptions
	 * fall back to the class name when their message is null.
	 */
	private String getErrorCodeString(Exception exception){
		String code;
		
		if ( exception instanceof ReplicationException) {
			code = getErrorCodeString(((ReplicationException)exception).getErrorCode());
			code += exception.getMessage();
		} else if ( exception instanceof ZebiException) {
			code = getErrorCodeString(((ZebiException)exception).getZebiErrorCode());
			code += exception.getMessage();
		} else if (exception instanceof ZFSException) {
			code = ((ZFSException)exception).getCode().name();
			code += ":" + exception.getMessage();
		} else if (exception instanceof JmxException) {
			code = ZebiErrorCode.EZEBI_GENERAL.name();
			code += ":" + "Failure during copy. Make sure that the target is reachable and target's version is compatible with source.";
		} else {
			code = ZebiErrorCode.EZEBI_GENERAL.name();
			code += ":" + (exception.getMessage() == null ? "Failure during copy. Encountered unexpected exception: " + exception.getClass().getSimpleName():exception.getMessage());
		}
		
		return code;
	}

	// Updates the completion percentage status in the DB
	private void incrementCompletionCopyStatusInDB(CopyTask copyTask) {
		logger.debug("CopyTask '{}': Updating pool '{}' DB for incrementing completion count of datasets in the copy task ", 
					copyTask.getTaskGUID(), copyTask.getPoolName());
		PoolResource poolResource = poolResourceService.getPoolResource(copyTask.getPoolName());
		JdbcCopyTaskDao poolDao = poolResource.getDao(JdbcCopyTaskDao.class);
		
		// The stored row is read first so that an abort, pause or error written there by another
		// path is copied into copyTask rather than overwritten. If this item is the last one,
		// COMPLETED wins over any such stored status.
		CopyTask currentTask = poolDao.findByTaskGUID(copyTask.getTaskGUID());
		copyTask.setCompleted(copyTask.getCompleted() + 1);
		// The percentage is truncated: 3 of 8 done gives 3 * 100.0 / 8 = 37.5, stored as 37.
		copyTask.setPercentComplete((long) (copyTask.getCompleted() * 100.0 / copyTask.getTotal()));
		
		if (copyTask.getTotal() == copyTask.getCompleted()) {
			logger.debug("CopyTask '{}': Updating pool '{}' DB for for completion of all the datasets in the copy task ", 
						copyTask.getTaskGUID(), copyTask.getPoolName());
			copyTask.setStatus(State.COMPLETED);
			copyTask.setErrorCode(null);
			copyTask.setEndTime(new Date().getTime());
		} else {
			
			// Mirrors the stored status into the in-memory state so the running copy sees the
			// pause, abort or error.
			switch (currentTask.getStatus()) {
				case ABORTING:
				case ABORTED:
					setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.ABORTING,null);
					break;
				case  PAUSING:
                case  PAUSED:
                    setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.PAUSING,null);
					break;
                case ERROR:
                    setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.ERROR,null);
                    break;
    		    default:
		    	    break;
			}
			
			switch (currentTask.getStatus()) {
				case ABORTING:
                case PAUSING:
                case ERROR:
                case ABORTED:
                case PAUSED:
                    copyTask.setStatus(currentTask.getStatus());
                    copyTask.setErrorCode(currentTask.getErrorCode());
                    break;
                default:
                    break;
            }
		}
		// Takes the id from the stored row so the update hits the existing record.
		copyTask.setId(currentTask.getId());
		poolDao.update(copyTask);
		try {
			updateCopyStatusInSourceController(copyTask);
		} catch (ReplicationException e) {
			switch (e.getErrorCode()) {
				case ABORTING:
					setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.ABORTING,null);
					break;
				case  PAUSING:
					setActiveCopyLocalOperationsState(copyTask.getTaskGUID(), copyTask,State.PAUSING,null);
					break;
				default:
					logger.error("CopyTask '{}': Error updating status in source pool '{}' DB, status: {} ",
							copyTask.getTaskGUID(), copyTask.getSourcePool(), copyTask.getStatus().name(), e);
					break;
			}
		}
		catch(Exception e) {
			logger.error("CopyTask '{}': Error updating status in source pool '{}' DB, status: {} ",
					copyTask.getTaskGUID(), copyTask.getSourcePool(), copyTask.getStatus().name(), e);
		}
		
		sendEvent(copyTask);
	}
	

	
	// local copy
	
	@Secured("method#replication#operate")
	private void replicateCopies(CopyTask copyTask, String source, boolean changeSourceAfterFirstCopy, boolean resuming) {

		String copyTaskGUID = copyTask.getTaskGUID();
		logger.debug("CopyTask '{}': start replicateCopies", copyTaskGUID);
		
		try {
			String poolName = copyTask.getPoolName();
			// Registers the task in the in-memory map before the first stop check, so a pause or
			// abort requested now can be seen.
			setActiveCopyLocalOperationsState(copyTaskGUID, copyTask,copyTask.getStatus(),null);
			stopCopyLocalOperationsIfRequired(copyTaskGUID);
			
			String projectName = copyTask.getProjectName();
			
			ZFSObject z = libzfs.open(source);
			boolean isLUN;
			try {
				String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
				
				// A ZFS type of "volume" means a zvol, which is copied with fastcopy. Anything
				// else goes through replicateShare.
				isLUN = (type != null && "volume".equals(type));
			}
			finally {
				z.dispose();
			}
			
			copyTask.setStatus(State.LOCAL_REPLICATION);
			
			sendEvent(copyTask);
			
			ReplicationStatus status = new ReplicationStatus();
			startPercentageThread(status, copyTask, true);
			
			// A task size of -1 (no source dataset) makes replicateLUN add each volume's size to
			// the estimate instead of setting it once.
			status.setTaskSize(StringUtils.isEmpty(copyTask.getSourceDataset()) ? -1 : 1);
			// Loop on all the  replication entries
			for (long i = copyTask.getCompleted(); i < copyTask.getTotal(); i++) {
				stopCopyLocalOperationsIfRequired(copyTaskGUID);
				
				// With more than one item, only the first item copies from the original source.
				// Every later item copies from the first destination. Once that first item is
				// done, the snapshot is moved there: it is deleted on the old source and created
				// on the new one if missing.
				boolean changeSource = (changeSourceAfterFirstCopy && i == 0 && copyTask.getTotal() > 1);

				DatasetPath  datasetPath = new DatasetPath();
				datasetPath.setPoolName(poolName);
				datasetPath.setContainerName("Local");
				datasetPath.setProjectName(projectName);
				
				datasetPath.setDatasetName(copyTask.getSubProjectNameAtIndex(i));
				
				String destination = datasetPath.getDatasetPath();
				
				logger.debug("CopyTask '{}': replicateCopies Creating dataset: '{}' from source: '{}'. ", copyTaskGUID, destination, source);
				setActiveCopyLocalOperationsState(copyTaskGUID, copyTask, copyTask.getStatus(),destination);
				
				if (isLUN) {
					replicateLUN(copyTaskGUID, source, destination, copyTask.getSnapshot(),changeSource,resuming,status);
				} else {
					replicateShare(copyTaskGUID, source, destination, copyTask.getSnapshot(), StringUtils.isEmpty(datasetPath.getDatasetName()), changeSource,resuming,status);
				}
				
				// After each item, the estimate becomes that item's sent bytes and the sent
				// counter restarts at zero for the next item.
				status.setTotalEstimatedSize(status.getDataSent());
                status.setDataSent(0L);
				logger.debug("CopyTask '{}': replicateCopies Completed creation of dataset: '{}' from source: '{}'.", copyTaskGUID, destination, source);							
				setActiveCopyLocalOperationsState(copyTaskGUID, copyTask, copyTask.getStatus(),null);
				incrementCompletionCopyStatusInDB(copyTask);
				
				if (changeSource) {
					deleteSnapshot(copyTaskGUID, source, copyTask.getSnapshot(), true);
					// Modify the source for the next item if more than one item is present
					source = destination;
					String snapshotPath = source + "@" + copyTask.getSnapshot();
					boolean snapshotExists = libzfs.exists(snapshotPath);
					
					if (!snapshotExists) {
						logger.debug("CopyTask '{}': Creating snapshot for new source dataset: '{}'", 
								copyTaskGUID, source);
						snapshotHelper.createSnapshot(source, copyTask.getSnapshot(), true);
						snapService.setQuiesceResult(snapshotPath,"no","");
					}
				}
			}

			// The source may by now be the first destination. A failure here is only logged so the
			// project-level snapshot below still gets removed.
			try {
				deleteSnapshot(copyTaskGUID, source, copyTask.getSnapshot(), true);
			} catch (Exception e) {
				logger.error("CopyTask '{}': Snapshot cleanup failed for dataset: {}, snapshot: {}", copyTaskGUID, source, copyTask.getSnapshot(), e);
			}
			
			DatasetPath datasetPath = new DatasetPath();
			datasetPath.setPoolName(poolName);
			datasetPath.setContainerName("Local");
			datasetPath.setProjectName((projectName));
			deleteSnapshot(copyTaskGUID, datasetPath.getDatasetPath(), copyTask.getSnapshot(), false);
		}
		 catch (ReplicationException e) {
			ReplicationException.ReplicationErrorCode errorCode = e.getErrorCode();
			if (errorCode.equals(ReplicationException.ReplicationErrorCode.ABORTING)) {
				setErrorCopyStatusInDB(copyTask, State.ABORTED,State.ABORTED.name());
                cleanIncomplete(copyTask);
				return;
			}
			if (errorCode.equals(ReplicationException.ReplicationErrorCode.PAUSING)) {
                try {
                    // Keeps an error code already on the task, and falls back to "PAUSED" only
                    // when none is set.
                    setErrorCopyStatusInDB(copyTask, State.PAUSED, StringUtil.isEmpty(copyTask.getErrorCode())?State.PAUSED.name():copyTask.getErrorCode());
                    return;
                }
                catch(DaoException de) {
                    logger.error("CopyTask '{}': Unable to update the DB with PAUSED status", copyTaskGUID, de);
                    return;
                }
            }
			setErrorCopyStatusInDB(copyTask, State.ERROR,getErrorCodeString(e));
		}
		
		 catch (Exception e) {
			 
			// For non-replication failures, the source snapshot is kept only when the task is
			// pausing, so a resume can reuse it. When no map entry exists, the exception is
			// swallowed without any DB update.
			Triplet<CopyTask, State,String> activeCopyLocalOperationsState = getActiveCopyLocalOperationsState(copyTaskGUID);
			
			if (activeCopyLocalOperationsState != null) {
				if ( !State.PAUSING.equals(activeCopyLocalOperationsState.getSecond())) {
					// Delete the source snapshot on any exception if it is not pausing
					deleteSnapshot(copyTaskGUID, source, copyTask.getSnapshot(), true);
					throw e;
				}
				else {
					logger.debug("CopyTask '{}': Copy is Pausing, not setting error in DB to prevent deletion of source snapshot", copyTaskGUID, e);
				}
			}
		} finally {
			// Always drops the map entry, whatever the outcome.
			clearActiveCopyLocalOperationsState(copyTaskGUID);
		}
	}

	private void replicateLUN(String taskGUID, String source, String destination, String lastSnapshotName, boolean keepSnapshot, final boolean resuming, final ReplicationStatus status) {
		try {
			logger.debug("CopyTask '{}': Creating the volume container for dataset: {}",taskGUID, destination );
            Volume srcVol = (Volume) subProjectService.getSubProject(source);

			Volume dstVol = new Volume();
			dstVol.setZfsDataSetName(destination);
			dstVol.setVolSize(srcVol.getVolSize());
			dstVol.setVolSizeUnit(srcVol.getVolSizeUnit());
			dstVol.setAllocatedSize(srcVol.getAllocatedSize());
			dstVol.setAllocatedSizeUnit(srcVol.getAllocatedSizeUnit());
			dstVol.setBlockSize(srcVol.getBlockSize());
			dstVol.setOverrideProjectSnapshotSettings(srcVol.isOverrideProjectSnapshotSettings());
			dstVol.setForceBlockSize(srcVol.isForceBlockSize());
			dstVol.setSnapshotTemplateGroupName(srcVol.getSnapshotTemplateGroupName());
			dstVol.setProtocol(srcVol.getProtocol());
			dstVol.setThinProvisioning(srcVol.getThinProvisioning());

			Project srcProject = projectService.findProject(srcVol.getPoolName(), srcVol.getProjectName());
			Project dstProject = projectService.findProject(dstVol.getPoolName(), dstVol.getProjectName());

			// The purpose is copied only when both projects are found and their purposes match, or
			// the destination project's purpose is "custom".
			if (srcProject != null && dstProject != null && (StringUtil.equals(srcProject.getPurpose(), dstProject.getPurpose()) || "custom".equals(dstProject.getPurpose()))){
				dstVol.setPurpose(srcVol.getPurpose());
			}
			// The destination stays non-editable with overridden views until the copy finishes.
			// Both flags are reversed after the last chunk.
			dstVol.setEdit(false);
			dstVol.setOverrideViews(true);
			try {
				volumeService.saveVolume(dstVol, true, false);
			}
			catch(ZebiException e) {
				// An existing destination volume is accepted only when resuming. Otherwise the
				// failure is rethrown.
				if (!ZebiErrorCode.EZEBI_RESOURCE_EXIST.equals(e.getZebiErrorCode()) || !resuming) {
					throw e;
				}
			}
			
			// The first volume sets the estimate to its size. Later volumes add to it only when
			// the task size is -1.
			if (status.getTotalEstimatedSize() == 0) {
				status.setTotalEstimatedSize(SizeUtil.convertUnitToBytes(srcVol.getVolSize().doubleValue(), srcVol.getVolSizeUnit()));
			}
			else if (status.getTaskSize() == -1){
				status.setTotalEstimatedSize(status.getTotalEstimatedSize() + SizeUtil.convertUnitToBytes(srcVol.getVolSize().doubleValue(), srcVol.getVolSizeUnit()));
			}
			
			// set the copy in progress as a property of the volume
			setZFSProperty(destination, "com.selsario.zebi:copy_in_progress", taskGUID);
			
			copyZFSProperties(source, destination);

			// begin fast copy
			ZFSObject targetZfsObject = null;
			ZFSObject srcZfsObject = null;
			try {

				targetZfsObject = libzfs.open(destination);

				// Copies from the named snapshot when one is given, otherwise from the live
				// volume. The type check enforces the matching ZFS type.
				source = StringUtil.isEmpty(lastSnapshotName)?source:source + "@" + lastSnapshotName;
				srcZfsObject = libzfs.open(source);
				
				ZFSType datasetType = StringUtil.isEmpty(lastSnapshotName)?ZFSType.VOLUME:ZFSType.SNAPSHOT;
				
				if(srcZfsObject.getType() != datasetType) {
					throw new ZebiException("specified source subproject must be of type '"+ datasetType.name() +"'.");
				}

				// Each fastcopy call moves one 128 MB chunk (128 * 1024 * 1024 bytes). The offset
				// and data-sent count grow by a full chunk even when the last one is partial, so a
				// 200 MB volume reports 256 MB sent.
				long chunkSize=134217728L; // 128 MB is size for each iteration
				long offset=0;

				logger.debug("CopyTask '{}': fastcopy starting copy of dataset: '{}'.",taskGUID, destination);
				try {
					// The loop only ends by exception. The stop check runs before every chunk, so
					// a pause or abort takes effect at a 128 MB boundary.
					while (true) {
						stopCopyLocalOperationsIfRequired(taskGUID);

						srcZfsObject.fastcopy(destination,offset,chunkSize);
						offset += chunkSize;
						status.setDataSent(status.getDataSent()+chunkSize);
					}
				} catch (ZFSException e) {
					// EZFS_NAMETOOLONG marks the end of the fast copy
					if (!ErrorCode.EZFS_NAMETOOLONG.equals(e.getCode())) {
						throw e;
					}
					logger.debug("CopyTask '{}': fastcopy finishes copy of dataset: '{}'.",taskGUID, destination);
					// after copy finishes remove the volume copy in progress and set the volume editable.
					setZFSProperty(destination, "com.selsario.zebi:copy_in_progress", null);
					dstVol = (Volume) subProjectService.getSubProject(destination); 
					
					dstVol.setEdit(true);
	                dstVol.setOverrideViews(false);
					volumeService.saveVolume(dstVol, true, false);				
				}
			} finally {
				if (targetZfsObject != null) {
					targetZfsObject.dispose();
				}
				if (srcZfsObject != null) {
					srcZfsObject.dispose();
				}
			}
			
			// The snapshot is kept on the destination when that destination becomes the next
			// item's source.
			if (!keepSnapshot) {
				deleteSnapshot(taskGUID, destination, lastSnapshotName, false);
			}
		} catch (ReplicationException e) {
			// On abort, the partial destination is deleted, and a failed delete is only logged.
			// The fall-through into default is harmless. The exception is always rethrown.
			switch (e.getErrorCode()) {
				case ABORTING:
					logger.debug("CopyTask '{}': Attempting cleaning up of incomplete dataset: {}",taskGUID, destination);
					try {
						deleteService.deleteDataset(destination, false,true, false, false);
					} catch (Exception e1) {
						// Log and quit
						logger.error("CopyTask '{}': Cleaning up incomplete dataset failed, attempt to restart copy will fail", taskGUID, e1);
					}
				default:
					break;
			}
			throw e;
		} catch (ZFSException e) {
			logger.error("CopyTask '{}': replicateLUN failed for  source: {}, snapshot: {}, destination: {}",
					taskGUID, source, lastSnapshotName, destination, e);
			throw e;
		}
	}
	
	/**
	 * Only checksum, compression and dedup are compared. Values that differ are set as local on
	 * the target, and then the whole target map is applied.
	 */
	private void copyZFSProperties(String source, String destination) {
		Collection<zfs_prop_t> zpl = new ArrayList<zfs_prop_t>() {{
            add(zfs_prop_t.ZFS_PROP_CHECKSUM);
            add(zfs_prop_t.ZFS_PROP_COMPRESSION);
            add(zfs_prop_t.ZFS_PROP_DEDUP);
        }};
        
		Map<String,ZFSProperty> sourceProperties = snapshotHelper.gatherAllGeneralProjectProperties(source, zpl , new ArrayList<>());
		
		Map<String,ZFSProperty> targetProperties = snapshotHelper.gatherAllGeneralProjectProperties(destination, zpl , new ArrayList<>());
		for (Map.Entry<String, ZFSProperty> propertyEntry : sourceProperties.entrySet()) {
			ZFSProperty sourceZFSValue = propertyEntry.getValue();
			ZFSProperty targetZFSValue = targetProperties.get(propertyEntry.getKey());
			
			// Explicitly set the target
			if (!StringUtil.equals(sourceZFSValue.getValue(), targetZFSValue.getValue())) {
				targetZFSValue.setSource(zprop_source_t.ZPROP_SRC_LOCAL);
				targetZFSValue.setValue(sourceZFSValue.getValue());
			}
		}

		snapshotHelper.applyZfsProperties(destination, targetProperties,false);
	}
}
