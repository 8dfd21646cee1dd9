package com.selsario.skywalk.service.snapshots.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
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
import com.selsario.skywalk.project.event.SnapshotSchedulerEvent;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService  {

    @Logging
    private Logger logger;

    private final LibZFS libzfs = new LibZFS();

    @Autowired
    private CommandExecutor commandExecutor;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private ReplicationService replicationService;

    @Autowired
    private MigrationService migrationService;

    @Autowired
    private SyncReplicationService syncRepService;

    private ExecutorService snapshotHelperExecutor;

    enum SnapshotActionType {
        CLONE,
        ROLLBACK
    }

    private void saveSnapshotSchedulesCommon(SnapshotSchedule[] schedules, String poolName, String path) {
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(poolName);
        List<Long> updatedIds = new ArrayList<>();
        Calendar today = Calendar.getInstance();
        today = SchedulerUtils.getStartOfDay(today);
        List<SnapshotSchedule> existingSchedules = jdbcSnapshotScheduleDao.getSchedulesForPath(path);
        boolean isLocalRetention = false;
        if(existingSchedules.size() > 0 && existingSchedules.get(0).isLocalRetention())
            isLocalRetention = true;

        for(SnapshotSchedule schedule: schedules) {
            schedule.setDatasetPath(path);
            SchedulerUtils.populateSnapshotSuffix(schedule);
            if(schedule.getId() != null && schedule.getId() != 0) {
                updatedIds.add(schedule.getId());
            }
            if(!"Week".equals(schedule.getIntervalType())) {
                schedule.setDaysOfWeek("");
            }

            //convert start date time to LocalTimeZone Calendar Instance Object
            if (schedule.getStartDate() != null) {
                Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                startDate.setTime(schedule.getStartDate());
                startDate = SchedulerUtils.getStartOfDay(startDate);
                Calendar localStartDate = SchedulerUtils.convertUTCtoLocalCalendar(startDate);
                schedule.setStartDate(new Timestamp(localStartDate.getTimeInMillis()));
                if (schedule.getId() != null && schedule.getId() != 0) {
                    existing : for (SnapshotSchedule existing: existingSchedules) {
                        if (schedule.getId().equals(existing.getId())) {
                            if (isUpdateExistingSch(schedule, existing)) {
                                logger.info("Update existing schedule of \"{}\" to retention= {} if existing retention={} differs. Local retention={}", schedule.getDatasetPath(), schedule.getRetentionPeriod(), existing.getRetentionPeriod(), isLocalRetention);
                                updateIfRetentionDiffers(jdbcSnapshotScheduleDao, isLocalRetention, schedule, existing);
                            } else {
                                if (!localStartDate.before(today)) {
                                    schedule.setLocalRetention(isLocalRetention);
                                    jdbcSnapshotScheduleDao.update(schedule);
                                }
                            }
                            break existing;
                        }
                    }
                } else {
                    schedule.setLocalRetention(isLocalRetention);
                    jdbcSnapshotScheduleDao.insert(schedule);
                }
            }
        }

        //check if schedule is deleted
        for(SnapshotSchedule existing : existingSchedules) {
            if(!updatedIds.contains(existing.getId())) {
                jdbcSnapshotScheduleDao.delete(existing.getId());
            }
        }
    }

    private void updateIfRetentionDiffers(JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao, boolean isLocalRetention, SnapshotSchedule schedule, SnapshotSchedule existing) {
        if (schedule.getRetentionPeriod() != existing.getRetentionPeriod()) {
            schedule.setLocalRetention(isLocalRetention);
            jdbcSnapshotScheduleDao.updateRetention(schedule);
        }
    }

    private boolean isUpdateExistingSch(SnapshotSchedule schedule, SnapshotSchedule existing) {
        return Objects.equals(schedule.getDay(), existing.getDay()) && schedule.getDayOfMonth() == existing.getDayOfMonth()
                && Objects.equals(schedule.getDaysOfWeek(), existing.getDaysOfWeek()) && schedule.getEndTime() == existing.getEndTime()
                && schedule.getHh() == existing.getHh() && schedule.getMm() == existing.getMm()
                && schedule.getMinutes() == existing.getMinutes() &&  schedule.getOffsetMinutes() == existing.getOffsetMinutes()
                && schedule.getIntervalType().equals(existing.getIntervalType()) && schedule.getRepeatInterval() == existing.getRepeatInterval()
                && schedule.getQuiesce().equals(existing.getQuiesce()) && schedule.getStartDate().equals(existing.getStartDate());
    }

    @Override
    @RemotingInclude
    @AutoForward(paramIndex=1)
    @Secured("object#data#create")
    public long saveSnapshotScheduleOfSubProject(SnapshotSchedule sch, SubProject subProject) {
        if(!"Week".equals(sch.getIntervalType())) {
            sch.setDaysOfWeek("");
        }

        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(subProject.getPoolName());
        String path = "";
        if(subProject != null) {
            path = subProject.getZfsDataSetName();
            sch.setDatasetPath(path);
            List<SnapshotSchedule> existingSchedules = jdbcSnapshotScheduleDao.getSchedulesForPath(path);
            boolean isLocalRetention = false;
            if(existingSchedules.size() > 0 && existingSchedules.get(0).isLocalRetention())
                isLocalRetention = true;
            sch.setLocalRetention(isLocalRetention);
        }
        sch = jdbcSnapshotScheduleDao.insert(sch);
        logger.debug("Inserted snapshot schedule and got this id {}",sch.getId());
        fireEvent(new SnapshotSchedulerEvent(subProject, ServiceEventType.ADDED));
        return sch.getId();
    }

    @Override
    @RemotingInclude
    @AutoForward(paramIndex=1)
    @Secured("object#data#create")
    public long saveSnapshotScheduleOfProject(SnapshotSchedule sch, Project project) {
        if (!"Week".equals(sch.getIntervalType())) {
            sch.setDaysOfWeek("");
        }

        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(project.getPoolName());
        sch.setProjectSnapshot(true);
        if (project != null) {
            String path = project.getZfsDataSetName();
            sch.setDatasetPath(path);
            List<SnapshotSchedule> existingSchedules = jdbcSnapshotScheduleDao.getSchedulesForPath(path);
            boolean isLocalRetention = false;
            if (existingSchedules.size() > 0 && existingSchedules.get(0).isLocalRetention()) {
                isLocalRetention = true;
            }
            sch.setLocalRetention(isLocalRetention);
        }

        sch = jdbcSnapshotScheduleDao.insert(sch);
        logger.debug("Inserted snapshot schedule and got this id {}",sch.getId());
        fireEvent(new SnapshotSchedulerEvent(project, ServiceEventType.ADDED));
        return sch.getId();
    }

    private JdbcSnapshotScheduleDao getJdbcSnapshotScheduleDaoInstance(
            String poolName) {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = (JdbcSnapshotScheduleDao) poolResource.getDao(JdbcSnapshotScheduleDao.class);
        return jdbcSnapshotScheduleDao;
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create")
    public String rollbackToProjectSnapshot(Project project, String snapshotName) {    	
    	if(syncRepService.isSyncReplicationConfigured(project.getZfsDataSetName())) {
    		throw new ZebiException("Rollback can not be done for project: " + project.getProjectName() + ", snapshot: " + snapshotName + ". Reason: Sync Replication is currently running on this dataset. Please delete the sync replication to perform rollback.");
    	}

        if (replicationService.checkIfReplicationIsActiveOnDataset(project.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for project: " + project.getProjectName() + ", snapshot: " + snapshotName + ". Reason: Replication is currently running on this dataset. Please abort the replication or wait until it finishes and then try again.");
        }

        String jobID = project.getZfsDataSetName() + "_snapshot_rollback";
        snapshotHelperExecutor.execute(new SnapshotActionWorker(project, snapshotName, SnapshotActionType.ROLLBACK, jobID));
        return jobID;
    }

    @Override
    @AutoForward
    @Secured("object#data#create")
    public void synchronousRollbackToProjectSnapshot(Project project, String snapshotName) {
        if(syncRepService.isSyncReplicationConfigured(project.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for project: " + project.getProjectName() + ", snapshot: " + snapshotName + ". Reason: Sync Replication is currently running on this dataset. Please delete the sync replication to perform rollback.");
        }
        if (replicationService.checkIfReplicationIsActiveOnDataset(project.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for project: " + project.getProjectName() + ", snapshot: " + snapshotName + ". Reason: Replication is currently running on this dataset. Please abort the replication or wait until it finishes and then try again.");
        }
        String jobID = project.getZfsDataSetName() + "_snapshot_rollback";
        new SnapshotActionWorker(project, snapshotName, SnapshotActionType.ROLLBACK, jobID).rollbackToProjectSnapshot(project, snapshotName);
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create")
    public String rollbackToShareSnapshot(SubProject share) {
        rollbackToSubProjectSnapshot(share, share.getManualSnapshotName());
        return "success";
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create")
    public String rollbackToSubProjectSnapshot(SubProject subProject, String snapshotName) {  
    	if(syncRepService.isSyncReplicationConfigured(subProject.getZfsDataSetName())) {
    		throw new ZebiException("Rollback can not be done for " + ProjectServiceHelper.getObjectType(subProject.getZfsDataSetName()) + ": " + subProject.getName() + ", snapshot: " + snapshotName + ". Reason: Sync Replication is currently running on this dataset. Please delete the sync replication to perform rollback.");
    	}
        if (replicationService.checkIfReplicationIsActiveOnDataset(subProject.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for " + ProjectServiceHelper.getObjectType(subProject.getZfsDataSetName()) + ": "
                    + subProject.getName() + ", snapshot: " + snapshotName + ". Reason: Replication is currently "
                    + "running on this dataset. Please abort the replication or wait until it finishes and then try again.");
        }
        migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(subProject.getZfsDataSetName(), snapshotName,
            true);

        String jobID = subProject.getZfsDataSetName() + "_snapshot_rollback";
        snapshotHelperExecutor.execute(new SnapshotActionWorker(subProject, snapshotName, SnapshotActionType.ROLLBACK, jobID));
        return jobID;
    }

    @Override
    @AutoForward
    @Secured("object#data#create")
    public void synchronousRollbackToSubProjectSnapshot(SubProject subProject, String snapshotName) {
        if (syncRepService.isSyncReplicationConfigured(subProject.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for " + ProjectServiceHelper.getObjectType(subProject.getZfsDataSetName()) + ": " + subProject.getName() + ", snapshot: " + snapshotName + ". Reason: Sync Replication is currently running on this dataset. Please delete the sync replication to perform rollback.");
        }
        if (replicationService.checkIfReplicationIsActiveOnDataset(subProject.getZfsDataSetName())) {
            throw new ZebiException("Rollback can not be done for " + ProjectServiceHelper.getObjectType(subProject.getZfsDataSetName()) + ": " + subProject.getName() + ", snapshot: " + snapshotName + ". Reason: Replication is currently running on this dataset. Please abort the replication or wait until it finishes and then try again.");
        }
        migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(subProject.getZfsDataSetName(), snapshotName,
            true);

        checkForVssDependentClone(subProject.getZfsDataSetName(), snapshotName, "rollback");

        String jobID = subProject.getZfsDataSetName() + "_snapshot_rollback";
        new SnapshotActionWorker(subProject, snapshotName, SnapshotActionType.ROLLBACK, jobID).rollbackToSubProjectSnapshot(subProject, snapshotName);
    }

    @RemotingInclude
    public void rollbackToDatastoreSnapshot(VMWareZebiDatastore vz) {
        String uuid = UUID.randomUUID().toString();
        String manualSnapshotName = vz.getManualSnapshotName();
        String zfsDatasetPath = vz.getZfsDatasetPath();
        String path = zfsDatasetPath + "@" + manualSnapshotName;
        String snapshotTitle = manualSnapshotName + " {" + zfsDatasetPath + "}";
        ZFSObject zfsObj = libzfs.open(path);
        DatasetPath datasetPath = new DatasetPath(path);
        String poolName = datasetPath.getPoolName();
        String containerName = datasetPath.getContainerName();
        String projectName = datasetPath.getProjectName();
        String datasetName = datasetPath.getDatasetName();
        String type = vz.getType();
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        eventDescriptionParameters.put("<data_type>", type);
        eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
        eventDescriptionParameters.put("<datastore>", vz.getName());

        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_STARTED;
        EventGeneralData eventGeneralData = new EventGeneralData(uuid, zfsDatasetPath, "snapshot-service",
                eventDescriptionParameters);
        SnapshotEventData snapshotEventData = new SnapshotEventData(poolName,
                containerName, projectName, type, datasetName, manualSnapshotName, null, null);
        eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                snapshotEventData);

        snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_IN_PROGRESS;
        eventGeneralData = new EventGeneralData(uuid, zfsDatasetPath, "snapshot-service",
                eventDescriptionParameters);
        eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                snapshotEventData);
        try {
            zfsObj.rollback(true);
        } catch (Exception e) {
            logger.error("Error while rollback " + path + ". Reason: " + e.getMessage(), e);
            snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_FAILED;
            eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                    snapshotEventData);
            throw new ZebiException("Error while rollback " + path + ". Reason: " + e.getMessage(), e);
        } finally {
            zfsObj.dispose();
        }

        snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_COMPLETED;
        eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                snapshotEventData);
    }

    private void cloneDataset(String snapshotPath, String cloneName, boolean readonly) {
        String resultMessage = commandExecutor.executeCBCommandString("cloneDataset " + snapshotPath + " " +
                cloneName + " " + readonly, "misc.pl");
        int returnCode = commandExecutor.getExitStatus();
        if (returnCode != 0 || !"success".equals(resultMessage)) {
            if (returnCode == 100 || resultMessage == null) {
                logger.warn("Cloning {} to {} is taking longer than expected.", snapshotPath, cloneName);
            } else {
                logger.error("Fail to clone {} to {}. Result:{}", new Object[]{snapshotPath, cloneName, resultMessage});
                throw new ZebiException("Failed to clone from " + snapshotPath + " to " + cloneName + ". Result message: " + resultMessage);
            }
        }
    }

    private boolean isMessageError(String message) {
        return !("success".equals(message) || message.startsWith("Clone is in progress"));
    }

    private void applyProjectPropertiesToClone(Project replicaProject, String targetProjectName, String targetProjectMountPoint,
                                               boolean readonly, boolean keepGuid) {
        replicaProject.setEdit(true);
        replicaProject.setLocalDataset(true);
        replicaProject.setProjectName(targetProjectName);
        replicaProject.setReadonly(readonly ? "on" : "off");
        replicaProject.setMountPoint(targetProjectMountPoint);
        if(!keepGuid) {
            replicaProject.setGuid(null);
        }
        
        replicaProject.setReservationEnabled(false);
        replicaProject.setSync(null);
        
        String message = projectService.saveGeneralPropertiesOfProject(replicaProject, false);
        if (isMessageError(message)) {
            throw new ZebiException(message);
        }

        projectService.saveCIFSPropertiesOfProject(replicaProject);
        projectService.saveNFSPropertiesOfProject(replicaProject);

        //Migrate the project checksum to "fletcher4" if checksum is "fletcher2"
        migrateFletcher2ToFletcher4(replicaProject.getZfsDataSetName(), true);
    }

    private void migrateFletcher2ToFletcher4(final String zfsDataSetName, final boolean project) {
        ZFSObject zfsObject = libzfs.open(zfsDataSetName);
        ZFSProperty checksum = zfsObject.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_CHECKSUM);
        if(!project && checksum.getSource() != zprop_source_t.ZPROP_SRC_INHERITED &&
                "fletcher2".equals(checksum.getValue())) {
            zfsObject.setProperty("checksum", "fletcher4");
        }
        if(project && "fletcher2".equals(checksum.getValue())) {
            zfsObject.setProperty("checksum", "fletcher4");
        }
        zfsObject.dispose();
    }
}
