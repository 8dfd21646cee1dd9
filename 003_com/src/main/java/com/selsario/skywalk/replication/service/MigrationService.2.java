package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStates;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationWizardDestinationPoolData;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

    @Autowired
    SubProjectService subProjectService;

    @Autowired
    FcService fcService;

    @Autowired
    DashboardService dashboardService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    /**
     * Keyed by migration config GUID. In the code shown it is read and changed only while holding
     * this object's lock.
     */
    private Map<String, MigrationProcess> activeMigrationGroup;
    @RemotingInclude
    @Secured("auth#")
    public List<TargetGroup> getDstFcTargetGroupList(String hostname, String poolName) {
        List<TargetGroup> targetGroupList = new ArrayList<TargetGroup>();
        logger.trace("Getting FC Target Group list from target: '{}'", hostname);
        // An empty hostname means the local system; any other value queries the partner host.
        if(StringUtil.isEmpty(hostname)) {
            targetGroupList = fcService.listFcTargetGroupByPool(poolName, true);

        } else {
            try {
                IMigrationPartnerService service = getMigrationPartnerService("", hostname);
                targetGroupList = service.listFcTargetGroup(poolName);
            } catch (Exception e) {
                // Only partner failures are wrapped; local lookup errors pass through unchanged.
                throw new ZebiException("Unable to get the FC target Group list from target host.", e);
            }
        }

        // Now we need to clean up the final list of unwanted entries i.e. internal\remote targetgroups
        List<TargetGroup> finalTargetGroupList = new ArrayList<TargetGroup>();
        for(TargetGroup targetGroup : targetGroupList) {
            // Internal and remote target groups are never offered as migration destinations.
            if(targetGroup.isInternalTargetGroup() || targetGroup.isRemoteTargetGroup()) {
                logger.trace("Skipping internal\remote targte group: '{}'", targetGroup.getTargetGroupName());
                continue;
            } else {
                finalTargetGroupList.add(targetGroup);
            }
        }

        return finalTargetGroupList;
    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    @AutoForward
    public List<Volume> listVolumes(Project p) {
        List<Volume> volumeList = new ArrayList<>();
        logger.debug("Getting list of volumes for project {}", p.getZfsDataSetName());
         try {
            volumeList = subProjectService.getVolumeList(p);
            Iterator<Volume> volumeItr = volumeList.iterator();
            // Remove volumes already migrated, marked for delete, or taking part in a clone relation
            while (volumeItr.hasNext()) {
                Volume vol =  volumeItr.next();
                // Excludes volumes already migrated, marked for delete, or with clone type 1 or 2.
                if( (vol.isMigrationCompleted() || vol.getMarkedForDelete() || 1L == vol.getCloneType()
                        || 2L == vol.getCloneType()))
                    volumeItr.remove();
            }

            Iterator<Volume> volumeIterator = volumeList.iterator();
            // Remove the volume whose protocol differs from the project's, unless the project is custom
            while (volumeIterator.hasNext()) {
                String protocol = volumeIterator.next().getProtocol();
                // Unless the project purpose is "custom", a volume is kept only if its protocol
                // equals the first entry of the project's intended protocol list, so that list
                // must not be empty.
                if (!(p.getPurpose().equals("custom")) && !(p.getIntendedProtocolList().get(0).equals(protocol)))
                    volumeIterator.remove();
            }

            //check for volume which is a part of some old configuration but not yet completed.
            // In that case, we don't want to reconfigure it and remove that from the list
            List<MigrationConfig> configList = getMigrationConfigByProject(p.getPoolName(), p.getProjectName());
            for(MigrationConfig config: configList){
                Iterator<Volume> volIterator = volumeList.iterator();

                while(volIterator.hasNext()){
                    String volumeName = volIterator.next().getName();
                    // A volume in a completed config stays listed; only one in a config that is
                    // not yet complete is removed.
                    if(isMigrationConfigIncludeDataset(config, volumeName) && !config.isMigrationCompleted()){
                         logger.info("Volume {} is already part of existing config: {} and cannot be reconfigured for migration. ",volumeName, config.getGuid());
                         volIterator.remove();
                    }
                }
            }
        } catch(Exception e) {
            // Any failure, including in the filters, is wrapped with the project name.
            throw new ZebiException("Unable to get the list of volumes for project: "+p.getProjectName()+".", e);
        }
        logger.debug("Successfully return the volume list for project '{}'.",  p.getProjectName());
        return volumeList;
    }

    /**
     * Returns data by pool. Details include
     * 1.) Destination pool details
     * 2.) Space usage information of the pool
     * 3.) List of projects of the pool
     * @param targetHost
     * @return List of Migration data.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<MigrationWizardDestinationPoolData> getMigrationWizardDestinationPoolData(String targetHost) {
        List<MigrationWizardDestinationPoolData> migrationWizardDestinationPoolDataList = new ArrayList<MigrationWizardDestinationPoolData>();

        HashMap<String, PoolSpaceUsageWidgetStat> poolSpaceUsageWidgetMap = new HashMap<String, PoolSpaceUsageWidgetStat>();
        // The pool list is fetched before space data; a pool missing from the space map gets a
        // null stat.
        List<Pool> poolList = getDstLightPoolsList(targetHost);
        if(StringUtil.isEmpty(targetHost)) {
            // Locally, space usage comes from the dashboard's latest widget data, whose
            // POOL_SPACE_USAGE_DATA entry is cast to a map keyed by pool name.
            HashMap<String, Object> spaceUsageWidgetMap = dashboardService.fetchLatestDataForWidget("SPACE_USAGE_WIDGET");
            poolSpaceUsageWidgetMap = (HashMap<String, PoolSpaceUsageWidgetStat>) spaceUsageWidgetMap.get("POOL_SPACE_USAGE_DATA");
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            poolSpaceUsageWidgetMap = service.getPoolSpaceUsage();
        }

        for(Pool pool: poolList) {
                MigrationWizardDestinationPoolData m = new MigrationWizardDestinationPoolData();
                m.setPool(pool);
                m.setPoolSpaceUsageWidgetStat(poolSpaceUsageWidgetMap.get(pool.getPoolName()));
                // Makes one project lookup per pool, on the same host.
                m.setProjectList(getDstProjectsList(pool.getPoolName(), targetHost));
                migrationWizardDestinationPoolDataList.add(m);
        }
        return migrationWizardDestinationPoolDataList;
    }

    /**
     * Runs one migration's preparation end to end: register the process, mark it PREPARING, check
     * the controller and space, set up initiator and target groups, create the destination project
     * and LUNs, add mappings, then record the result. Any failure inside the try leaves status
     * ERROR, runs cleanup, sends a failure event and rethrows as ZebiException.
     */
    private synchronized void prepareMigration(MigrationConfig config) {

        Instant start = Instant.now();
        MigrationStatus status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(),config.getGuid());
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = (JdbcMigrationStatusDao) poolResource.getDao(JdbcMigrationStatusDao.class);
        String jobId=config.getJobId();
        //add process entry to keep track of all migrations status
        synchronized (this) {
            MigrationProcess existProcess = activeMigrationGroup.get(config.getGuid());
            // An entry already present for this GUID is kept, not replaced.
            if(existProcess == null) {
                MigrationProcess process = new MigrationProcess(config, status);
                activeMigrationGroup.put(config.getGuid(), process);
            }
        }

        logger.info("Start preparing for migration..");
        status.setCurrentStatus(MigrationStatus.State.PREPARING);
        // Later steps use the status object returned by update, whose id becomes the parent id of
        // each LUN row.
        status = statusDao.update(status);
        Map<String,String> eventDescriptionParameters = new HashMap<>();
        String datasetType = config.isProjectLevelMigration()?"Project":"Volume";
        // A volume-level config is named after its first source dataset. This runs before the try,
        // so an error here never sets status ERROR.
        String datasetName=config.isProjectLevelMigration() ? config.getSrcProjectName() : config.getSrcDatasetList().get(0);
        eventDescriptionParameters.put("<dataset_type>", datasetType);
        eventDescriptionParameters.put("<dataset_name>", datasetName);
        try {
            //check whether source and destination pool are not active on same controller
            if(isDstPoolActiveOnCurrentController(config)) {
                throw new ZebiException("Source and destination pools are active on same controller.");
            }
            if(!isValidDstSpaceForMigration(config)) {
                throw new ZebiException("Migration failed as destination pool/project doesn't have enough space.");
            }
            SystemEventLogIF eventLogIF=getMigrationEventLog(jobId);
            if(eventLogIF != null) {
                sendMigrationEvent(eventLogIF,MigrationEventTypeIF.PREPARING_FOR_MIGRATION,MigrationStates.PREPARING_MIGRATION_SETUP, config,eventLogIF.getErrorMessage(),eventDescriptionParameters);
            }
            else {
                sendMigrationEvent(jobId,config.getDstHostName(),MigrationEventTypeIF.PREPARING_FOR_MIGRATION,MigrationStates.PREPARING_MIGRATION_SETUP, "", config,eventDescriptionParameters);
            }

            createInternalInitiatorGroups(config.getDstHostName());
            updateInternalTargets(config.getSrcPoolName(),config.getDstPoolName(),config.getDstHostName());
            cleanupTargets(config);
            setTargets(config.getSrcPoolName(), config.getDstPoolName(),config.getDstHostName());
            eventLogIF=getMigrationEventLog(jobId);
            sendMigrationEvent(eventLogIF,MigrationEventTypeIF.PREPARING_FOR_MIGRATION,MigrationStates.CREATING_DESTINATION_PROJECT, config,eventLogIF.getErrorMessage(),eventDescriptionParameters);
            boolean iscreated = createDstProject(config);
            eventLogIF=getMigrationEventLog(jobId);
            sendMigrationEvent(eventLogIF,MigrationEventTypeIF.PREPARING_FOR_MIGRATION,MigrationStates.CREATING_DESTINATION_LUNs, config,eventLogIF.getErrorMessage(),eventDescriptionParameters);
            createDstVolume(config, iscreated);
            eventLogIF=getMigrationEventLog(jobId);
            sendMigrationEvent(eventLogIF,MigrationEventTypeIF.MIGRATION_SETUP_DONE,MigrationStates.MIGRATION_SETUP_COMPLETED, config,eventLogIF.getErrorMessage(),eventDescriptionParameters);
            addMappingsData(config);

            long endTime = new Date().getTime();
            Instant end = Instant.now();
            Duration timeTaken = Duration.between(start,end);
            Map<String, String> migrationPreparationMap = new HashMap<String, String>();
            Map<String, String> migratingMap = new HashMap<String, String>();

            // Counts configured source datasets, e.g. a config with 3 volumes records "3".
            migrationPreparationMap.put("lunCreatedCount", String.valueOf(config.getSrcDatasetList().size()));
            migrationPreparationMap.put("startTime", String.valueOf(status.getStartTimestamp()));
            // A connectivity-test run records counts and start time but never sets PREPARED,
            // endTime or timeTaken, so its status stays PREPARING.
            if (!config.isTestHostConnectivity()) {
                migrationPreparationMap.put("status", "Completed");
                migrationPreparationMap.put("endTime", String.valueOf(endTime));
                // Milliseconds from the start of this method, so the status and pool lookups are
                // included.
                migrationPreparationMap.put("timeTaken", String.valueOf(timeTaken.toMillis()));
                status.setCurrentStatus(MigrationStatus.State.PREPARED);
            }
            status.setMigrationPreparation(migrationPreparationMap);
            status.setMigrationStarted(migratingMap);
            status = statusDao.update(status);

            config.setStatus(status);
            // creating LUN level migration Status
            if (config.isProjectLevelMigration()) {
                List<String> srcVolumeNameList = config.getSrcDatasetList();
                for(String volumeName : srcVolumeNameList ) {
                    MigrationStatus lunStatus = new MigrationStatus();
                    // Gives e.g. "p1/Local/proj/v1" for pool p1, project proj, volume v1.
                    lunStatus.setBaseDataSetName(config.getSrcPoolName()+"/"+"Local"+"/"+config.getSrcProjectName()+"/"+volumeName);
                    // Links each LUN row to the project-level status saved just above.
                    lunStatus.setParentId(config.getStatus().getId());
                    lunStatus.setCurrentStatus(MigrationStatus.State.PREPARED);
                    lunStatus.setGuid(config.getGuid());
                    lunStatus.setStartTimestamp(new java.util.Date().getTime());
                    lunStatus.setMigrationConfigId(config.getId());
                    lunStatus.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
                    statusDao.updateLunLevelMigrationStatus(lunStatus);
                }
            }

        } catch (Exception e) {
            logger.error("Migration failed. Reason : ", e);

            //update migration status
            status.setCurrentStatus(MigrationStatus.State.ERROR);
            // Only MigrationException and ZebiException messages reach the user; any other
            // exception shows the generic text, and its raw message goes to errMsg only.
            if(e instanceof MigrationException || e instanceof ZebiException) {
                status.setErrMessageForUser(e.getMessage());
            }
            else {
                status.setErrMessageForUser("Unable to prepare for migration.");
            }
            status.setErrMsg(e.getMessage());
            status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
            // A failed status write is only logged, so LUN status updates, cleanup and the failure
            // event still run.
            try {
                statusDao.update(status);
            }
            catch(Exception ex) {
                logger.error("Failed to update migration status for migration config {} ", config, ex);
            }

            //update migration status of all lun level migration
            if (config.isProjectLevelMigration()) {
                // Reads LUN rows by the parent status id, so only rows already written by the
                // success path are set to ERROR.
                List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                for(MigrationStatus lunLevelstatus : lunLevelMigrationStatusList){
                    lunLevelstatus.setCurrentStatus(MigrationStatus.State.ERROR);
                    statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                }
            }

            synchronized (this) {
                activeMigrationGroup.remove(config.getGuid());
            }

            //clean up migration config stuff after the failure
            try {
                // Cleanup errors are logged and swallowed so the original cause is the one
                // rethrown.
                cleanUpAtFailedState(config);
            }
            catch(Exception ex) {
                logger.error("Unable to do cleanup during prepare migration failure for config: {}. ", config, ex);
            }

            // The failure event needs the <failure_message> parameter on top of the type and name
            // set before the try.
            eventDescriptionParameters.put("<failure_message>", e.getMessage());          // in case of failure err message param should be added
            SystemEventLogIF eventLogIF=getMigrationEventLog(jobId);
            if(eventLogIF != null) {
                sendMigrationEvent(eventLogIF,MigrationEventTypeIF.MIGRATION_FAILED,MigrationStates.MIGRATION_FAILED, config,eventLogIF.getErrorMessage(),eventDescriptionParameters);
            }
            else{
                sendMigrationEvent(jobId,config.getDstHostName(),MigrationEventTypeIF.MIGRATION_FAILED,MigrationStates.MIGRATION_FAILED, "", config,eventDescriptionParameters);
            }
            logger.error("Failed during migration prepare for "+datasetType+" '"+datasetName+  "'. Reason: " + e.getMessage(), e);
            throw new ZebiException("Failed during migration prepare for "+datasetType+" '"+ datasetName +"'. Reason: ", e);
        } finally {
            // remove migration process from tracker
            synchronized (this) {
                // Runs on success and on failure, so the GUID stays in activeMigrationGroup only
                // while preparation is running.
                activeMigrationGroup.remove(config.getGuid());
            }
        }
    }


    /**
     * Update internal targets for the source pool and for the destination pool,
     * locally or on the target host
     * @param targetHost
     */
    private void updateInternalTargets(String srcPoolName,String dstPoolName, String targetHost) {

        logger.debug("Updating internal targets...");
        // Locally both pools are updated here; with a target host only the source pool is, and the
        // destination pool is updated on the partner.
        if(StringUtil.isEmpty(targetHost)) {

            migrationHelperService.updateInternalTarget(srcPoolName);
            migrationHelperService.updateInternalTarget(dstPoolName);

        } else {
            migrationHelperService.updateInternalTarget(srcPoolName);

            // Obtained outside the try, so a failure to get the partner service is not wrapped in
            // the message below.
            IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
            try {
                service.updateInternalTargetAtDst(dstPoolName);
            } catch (Exception e) {
                throw new ZebiException("Unable to update internal targets", e);
            }
        }

    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    @AutoForward
    public String saveMigrationConfig(MigrationConfig config) {
        // Delegates to the two-argument overload with false.
        return saveMigrationConfig(config,false);
    }
}
