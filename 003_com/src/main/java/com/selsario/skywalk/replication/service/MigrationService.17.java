package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSType;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

    @Autowired
    ProjectService projectService;
    @Autowired
    SubProjectService subProjectService;
    @Autowired
    PoolResourceService poolResourceService;
    @Autowired
    private PoolService poolService;
    @Autowired
    private MigrationHelperService migrationHelperService;
    @Autowired
    VolumeService  volumeService;
    @Autowired
    private ServiceManager serviceManager;

    @Value("${project.migration.max.dataset.count}")
    public int maxDatasetCountForProjectMigration;

    /**
     * Hash map to store Migration details of active or in progress migrations.
     * MapKey  : Guid of Migration Config
     * MapData : MigrationProcess of the migration.
     */
    private Map<String, MigrationProcess> activeMigrationGroup;

    
    @RemotingInclude
    @Secured("auth#")
    public int getMaxDatasetCountForProjectMigration() {
        return maxDatasetCountForProjectMigration;
    }	
    
    /**
     * Get the source volume from migration config object
     * In case of project level migration consider any 1 volume.
     *
     * @param migrationConfig
     * @return Volume
     */
    private Volume getSrcVolume(MigrationConfig migrationConfig) {
        // Requires a non-empty source dataset list. For project-level migration, only the first
        // dataset stands in for the whole project.
        String srcDatasetName = (String) migrationConfig.getSrcDatasetList().get(0);
        return (Volume) subProjectService.getSubProject(migrationConfig.getSrcDatasetPath(srcDatasetName));
    }

    /**
     * Get the destination volume from migration config object
     * In case of project level migration consider any 1 volume.
     *
     * @param migrationConfig
     * @return Volume
     */
    private Volume getDstVolume(MigrationConfig migrationConfig) {
        // For project-level migration, the destination path is built from the source dataset name,
        // so both sides must use the same name.
        String dstDatasetName = migrationConfig.isProjectLevelMigration() ? (String) migrationConfig.getSrcDatasetList().get(0):
                migrationConfig.getDstDatasetName();

        if (migrationConfig.isLocalArrayMigration()) {
            return (Volume) subProjectService.getSubProject(migrationConfig.getDstDatasetPath(dstDatasetName));
        } else {
            IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(),
                    migrationConfig.getDstHostName());
            return service.getVolumeByPath(migrationConfig.getDstDatasetPath(dstDatasetName));
        }
    }

    /**
     * The return value of rescanHba is dropped here, so failed initiators are only logged when run
     * this way.
     */
    private class scanHostRunner implements Runnable {
        MigrationConfig config;
        Volume srcVolume;
        Volume dstVolume;

        public scanHostRunner(MigrationConfig config, Volume srcVolume, Volume dstVolume) {
            this.config = config;
            this.srcVolume = srcVolume;
            this.dstVolume = dstVolume;
        }

        @Override
        public void run() {
            rescanHba(config, srcVolume, dstVolume);
        }
    }

    /**
     * Perform rescan hba on source and destination datasets
     * of the migration ( based on migration config ).
     * Returns the initiators that failed to be scanned.
     */
    private Set<String> rescanHba(final MigrationConfig migrationConfig, final Volume srcVolume, Volume dstVolume) {
        logger.debug("Scanning hosts for source and destination volumes...");
        List<String> failedInitiatorListSrc = new ArrayList<String>();
        List<String> failedInitiatorListDst = new ArrayList<String>();
        Set<String> failedInitiators = new HashSet<String>();
        try {

            if ( srcVolume != null ) {
                failedInitiatorListSrc = migrationHelperService.rescanHbaForVolume(srcVolume);
            } else {
                logger.error("Unable to scan hosts mapped to source dataset. Unable to get source volume from config {}",
                        migrationConfig);
            }

            if ( dstVolume != null ) {
                if(migrationConfig.isLocalArrayMigration()) {
                    failedInitiatorListDst = migrationHelperService.rescanHbaForVolume(dstVolume);
                } else {
                    try {
                        IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getDstHostGuid(),
                                migrationConfig.getDstHostName());
                        failedInitiatorListDst = service.rescanHbaForDestinationVolume(dstVolume);
                    } catch(Exception e) {
                        logger.error("Error while scanning hosts mapped to destination dataset for config {}.", migrationConfig, e);
                    }
                }
            } else {
                logger.error("Unable to scan hosts mapped to destination dataset. Unable to get destination volume from config");
            }

            if ( ! failedInitiatorListSrc.isEmpty() ) {
                logger.error("Failed to scan source initiators : {}", failedInitiatorListSrc);
            }

            if ( ! failedInitiatorListDst.isEmpty() ) {
                logger.error("Failed to scan destination initiators : {}", failedInitiatorListDst);
            }

            // Both lists start empty, so a skipped or failed side adds nothing.
            failedInitiators.addAll(failedInitiatorListSrc);
            failedInitiators.addAll(failedInitiatorListDst);
        } catch ( Exception e ) {
            logger.error("Error during scan host.", e);
        }
        return failedInitiators;

    }

    /**
     * Checks the CPU utilisation on the source pool of the migration.
     * @param config
     * @return result of the CPU utilisation check for the source pool
     */
    private boolean checkCPUUtilisatonForMigrationAtSrcSide(MigrationConfig config) {
        
        String srcPoolName = config.getSrcPoolName();
        return migrationHelperService.checkCPUUtilisatonForMigration(srcPoolName);
    }
    
    /**
     * Checks the CPU utilisation on the destination pool of the migration,
     * locally or through the migration partner.
     * @param config
     * @return result of the CPU utilisation check for the destination pool
     */
    private boolean checkCPUUtilisatonForMigrationAtDstSide(MigrationConfig config) {
        
        boolean flag = false;
        String dstPoolName = config.getDstPoolName();
        if(config.isLocalArrayMigration()) {
            flag = migrationHelperService.checkCPUUtilisatonForMigration(dstPoolName);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService("", config.getDstHostName());
            flag = service.checkCPUUtilisatonForMigrationAtDst(dstPoolName);
        }
        
        return flag;
    }
    
    /**
     * This method returns a map containing dataset migration details.
     *
     * @param datasetPath
     * @return map
     */
    private Map<String, String> getMigrationDetailsForDataset(String datasetPath)
    {
        Map<String, String> migrationDetailsMap = new HashMap<>();
        List<MigrationConfig> configList = getMigrationConfigForDataset(datasetPath);
        MigrationConfig config = null;
        DatasetPath dp = new DatasetPath(datasetPath);

        // One config is used as is. With two, a config is picked only when the path is a dataset,
        // and only the source-side one. With zero, more than two, or two and no match, the map
        // comes back empty.
        if(configList.size()==1) {
            config = configList.get(0);
        } else if(configList.size()==2) {
            if(dp.isDataset()) {
                for(MigrationConfig conf : configList) {
                    if(conf.isSourceConfig()){
                        config = conf;
                        break;
                    }
                }
            }
        }
        
        // A state outside the six handled ones leaves "status" unset but still fills the
        // destination and source-config keys. Callers test "status" for null, so such a dataset
        // counts as not under migration.
        if(config != null) {
            MigrationStatus status = config.getStatus();
            if(status.isProgressState()) {
                migrationDetailsMap.put("status", "Migration in progress");
            } else if(status.isPreparingState()) {
                migrationDetailsMap.put("status", "Preparing for migration");
            } else if(status.isPreparedState()) {
                migrationDetailsMap.put("status", "Prepared for migration");
            } else if(status.isCompletingState()) {
                migrationDetailsMap.put("status", "Migration completing");
            } else if(status.getCurrentStatus() == MigrationStatus.State.COMPLETED ) {
                migrationDetailsMap.put("status", "Migration completed");
            } else if( status.getCurrentStatus() == MigrationStatus.State.NOT_STARTED){
                migrationDetailsMap.put("status", "Configured for migration");
            }
            
            // The destination path is derived from the dataset's own name, so both sides share the
            // same dataset name.
            migrationDetailsMap.put("Destination dataset", config.getDstDatasetPath(dp.getDatasetName()));
            migrationDetailsMap.put("Destination hostname", config.getDstHostName());
            migrationDetailsMap.put("Source config", config.isSourceConfig() ?"true":"false");
        }

        return migrationDetailsMap;
    }

    /**
     * Returns the migration details of the dataset backing the given LU.
     * 
     * @param luGuid
     * @return map containing migration details
     */
    @Secured("auth#")
    public Map<String, String> checkMigrationStatusByGuid(String luGuid)
    {
        // An LU not registered locally is resolved through the peer service. A blank dataset name
        // from either path is reported as EZEBI_RESOURCE_NOT_FOUND.
        boolean luExists = LibStmf.existsLu(luGuid);
        String datasetName = "";

        if(!luExists) {
            IMigrationHelperService peerService = serviceManager.getPeerService(IMigrationHelperService.class);
            datasetName = peerService.getLuDatasetName(luGuid);
        } else {
            StmfLu stmflu = new StmfLu(luGuid);
            datasetName = stmflu.getDatasetName();
        }

        if(!StringUtil.isWhite(datasetName)) {
            return getMigrationDetailsForDataset(datasetName);
        } else {
            throw new ZebiException("Invalid guid or Lu does not exist for guid " + luGuid, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
    }

    /*
     * Checks if the target group is used by volumes which are
     * in progress or prepared for migration.
     */
    @Secured("auth#")
    public boolean checkIfTargetGroupInUseForMigration(TargetGroup targetGroup) {
        String tgName = targetGroup.getTargetGroupName();
        if(tgName != null) {
            List<String> volList = volumeService.getVolumePathsMappedToTargetGroup(tgName);
            // Each mapped path must have at least three "/"-separated segments, or indexing
            // path[2] throws ArrayIndexOutOfBoundsException.
            for(String vol : volList) {
                String[] path = vol.split("/");
                String datasetName = new StringBuilder().append("/").append(path[0]).append("/").append("Local").append("/").append(path[1]).append(path[2]).toString() ;
                Map<String, String> migrationDetails = getMigrationDetailsForDataset(datasetName);
                if(migrationDetails.get("status") != null) {
                    String status = migrationDetails.get("status");
                    // Only "in progress" and "prepared" count as in use. Preparing, completing,
                    // configured and completed volumes do not block the target group.
                    if((status.compareToIgnoreCase("Migration in progress") == 0) || (status.compareToIgnoreCase("Prepared for migration") == 0)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * This method checks if the dataset is present in migration or not and, depending on
     * the migration state, throws an exception so the calling operation is not performed.
     *
     * @param datasetPath (source dataset name, only in case of source)
     * @param errorMessage (message from the calling function)
     * @param checkMigrationPrepared (If migration state is "prepared", depending on this flag we allow/deny operation)
     * @throws ZebiException
     */
    @Override
    @Secured("auth#")
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    public void checkMigrationStatusForDataset(String datasetPath, String errorMessage, boolean checkMigrationPrepared)
            throws ZebiException {
        // Paths with a leading "/" are treated as share folders and skip all migration checks.
        if ( datasetPath.startsWith("/")) { // check for share folder
            logger.debug("Dataset {} is a share folder. Ignoring migration checks for this dataset.", datasetPath);
            return;
        }
        ZFSObject z = null;
        try {
            // Opened only to read its type. Anything that is not a ZFS volume returns with no
            // checks. Any failure to open or read it becomes a ZebiException. The finally block
            // disposes the handle even on the early return.
            z = libzfs_2.open(datasetPath);
            if ( z.getType() != ZFSType.VOLUME ) {
                return;
            }
        } catch ( Exception e ){
            throw new ZebiException("Dataset path '" + datasetPath + "' is invalid or does not exist");
        } finally {
            if ( z != null) {
                z.dispose();
            }
        }

        Map<String, String> migrationStatusMap = getMigrationDetailsForDataset(datasetPath);

        if(migrationStatusMap.get("status") != null) {
            String status = migrationStatusMap.get("status");
            // Removed so the source/destination flag is not attached to the exception's extended
            // data. It is never null here, because "status" is only present when a config was
            // found, and that same branch always fills "Source config".
            String isSource = migrationStatusMap.remove("Source config");

            // && binds tighter than ||, so "Preparing for migration" blocks only when
            // checkMigrationPrepared is true, while "Migration completing" blocks whatever the
            // flag. Either way the error is raised only for the source side. In the next branch,
            // "Prepared" and "Configured" block only with the flag set, and "Migration in
            // progress" always blocks, on either side.
            if(checkMigrationPrepared && (status.compareToIgnoreCase("Preparing for migration") == 0)
                    ||  (status.compareToIgnoreCase("Migration completing") == 0) ) {
                /**
                 * If dataset migration is preparing or completing and it is the source dataset then
                 * errors out
                 */
                if(isSource.equalsIgnoreCase("true")) {
                    ZebiException exception = new ZebiException(errorMessage + ". Reason: Dataset under migration. Please abort the migration job or wait until it finishes and then try again.",
                            ZebiErrorCode.EZEBI_MIGRATION_IN_PROGRESS);
                    exception.setExtendedData(migrationStatusMap);
                    throw exception;
                }
            }
            else if((checkMigrationPrepared && (status.compareToIgnoreCase("Prepared for migration") == 0
                    || status.compareToIgnoreCase("Configured for migration") == 0 ))
                    || (status.compareToIgnoreCase("Migration in progress") == 0)) {
               /**
                * If dataset migration is in progress, or prepared/configured when checked, then errors out
                */
                ZebiException exception = new ZebiException(errorMessage + ". Reason: Dataset under migration. Please abort the migration job or wait until it finishes and then try again.",
                         ZebiErrorCode.EZEBI_MIGRATION_IN_PROGRESS);             
                exception.setExtendedData(migrationStatusMap);
                throw exception;
            } else if((status.compareToIgnoreCase("Migration completed") == 0) && (isSource.equalsIgnoreCase("true"))) {
               /**
                * Dataset has been migrated and can't be associated with any other operation
                */
               ZebiException exception = new ZebiException(errorMessage + ". Reason: Dataset has been migrated. ",
                       ZebiErrorCode.EZEBI_DATASET_MIGRATED);
               exception.setExtendedData(migrationStatusMap);
               throw exception;
           }
       }
    }
    
    /**
     * Get the remote internal TPG list of migration partner 
     * @param migrationConfig
     * @return remoteInternalTPGList 
     */
    private List<String> getRemoteTargetList(MigrationConfig migrationConfig) {
        String remotePoolName = "";
        String targetHost = "";
        String guid = "";
        IscsiTarget remoteInternalTarget = null;
        List<String> remoteInternalTPGList = new ArrayList<String>();
                
        // "Remote" means the opposite end of this config. A source config looks at the destination
        // pool and host, a destination config at the source pool and host.
        if(migrationConfig.isSourceConfig()) {
            remotePoolName = migrationConfig.getDstPoolName();
            targetHost = migrationConfig.getDstHostName();
            guid = migrationConfig.getDstHostGuid();
        } else {
            remotePoolName = migrationConfig.getSrcPoolName();
            targetHost = migrationConfig.getSrcHostName();
            guid = migrationConfig.getSrcHostGuid();
        }
        
        if(migrationConfig.isLocalArrayMigration()) {
            remoteInternalTarget = poolService.getDefaultIscsiTarget(remotePoolName, true);
        } else {
            IMigrationPartnerService service = getMigrationPartnerService(guid, targetHost);
            remoteInternalTarget = service.getIscsiInternalTarget(remotePoolName);
        }
        
        for(String tpg : remoteInternalTarget.getTpgTagList()) {
            // Each entry is "targetName,tpgTag". For example, target "t1" with tags "2" and "3"
            // gives "t1,2" and "t1,3".
            remoteInternalTPGList.add(remoteInternalTarget.getTargetName() + "," + tpg);
        }
        
        return remoteInternalTPGList;
    }
    
    /**
     * Checks if migration config is in activemigration group or not.
     * 
     * @param config
     * @return true if active else false
     */
    public boolean isMigrationActive(MigrationConfig config) {
        // Keyed by the migration config's GUID, so only the GUID decides whether it matches.
        return activeMigrationGroup.containsKey(config.getGuid());
    }
    
    /**
     * Check if replication config is present on source pool of migration pair
     * for all volumes present in project included for migration
     */
    private ReplicationConfig getReplicationConfigForSourceDataset(String srcPoolName, String srcProjectName, List<String> srcDatasetList) {
        PoolResource poolResource = poolResourceService.getPoolResource(srcPoolName);
        JdbcReplicationConfigDao replicationConfigDao = (JdbcReplicationConfigDao)poolResource.getDao(JdbcReplicationConfigDao.class);
        List<ReplicationConfig> replicationConfigList = replicationConfigDao.findByNameForMigration(srcPoolName, srcProjectName);
        if ( replicationConfigList != null ) {
            for ( ReplicationConfig repConfig : replicationConfigList ) {
                // Returns the first config, in DAO order, whose included datasets are all in the
                // source list. A config with an empty included list always matches. A null DAO
                // result gives null.
                if (srcDatasetList.containsAll(repConfig.getIncludedDataSetList()) ) {
                    return repConfig;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns false only if the destination project reports the source project's GUID
     * as its source; true otherwise or on error.
     * @param config
     * @return isMigratingToExistingProject
     */
    private boolean isMigratingToExistingProject(MigrationConfig config) {
        // Returns false only when the destination project reports the source project's GUID as its
        // source. Any other outcome returns true, including a missing GUID or any exception.
        String partnerSrcGUID = "";
        try {
            // The partner service is looked up even for local-array migration, so a failure here
            // also lands in the catch and returns true.
            IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
            if(config.isLocalArrayMigration()) {
                partnerSrcGUID = migrationHelperService.getSrcGUIDFromDst(config.getDstDatasetPath(null));
            } else {
                partnerSrcGUID =  service.getSrcGUIDFromDestination(config.getDstDatasetPath(null));
            }
            String srcZfsDatasetPath = config.getSrcDatasetPath(null);
            // A missing source project, or one without a GUID, never matches, so the result is
            // true.
            Project srcProject = projectService.getProject(srcZfsDatasetPath);
            String GUID = srcProject.getGuid();
            if(partnerSrcGUID != null && partnerSrcGUID.equals(GUID)) {
                return false;
            }
        } catch (Exception e) {
            logger.error("Error in checking destination project details.{} ", config.getDstDatasetPath(null), e);
            return true;
        } 
        return true;
    }
    
    /**
     * Checks if snapshot schedules of source project should be migrated or not based on 
     * whether migrating into existing project or not and if snapshot schedules already exist- list  
     * @param config
     * @return isMigrationRequired
     */
    private boolean isProjSnapshotScheduleMigrationRequired(MigrationConfig config) {
        logger.debug("Checking if project snapshot schedules should be migrated for source project {}", config.getSrcProjectName());
        List<SnapshotSchedule> snapshotScheduleList = null;
        try {
            // A true result from isMigratingToExistingProject means the destination is not linked
            // to this source project, and schedules are then not migrated.
            if(isMigratingToExistingProject(config)) {
                return false;
            }
            logger.debug("Checking snapshot schedule list on destination project {}", config.getDstDatasetPath(null));
            IMigrationPartnerService service =  getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
            
            if(config.isLocalArrayMigration()) {
                snapshotScheduleList  = migrationHelperService.listSnapshotSchedulesHelper(config.getDstDatasetPath(null));
            }else {
                snapshotScheduleList  = service.listSnapshotSchedulesForDstProject(config.getDstDatasetPath(null));
            }
            // Existing schedules on the destination project are never overwritten. Only an empty
            // or null list allows migration.
            if(snapshotScheduleList!= null && snapshotScheduleList.size()!=0) {
                return false;
            } else {
                logger.debug("There are no snapshot schedules on destination project {}.", config.getDstDatasetPath(null));
            }
        } catch (Exception e) {
            logger.error("Cannot migrate snapshot schedules. Error in getting destination project {} details", config.getDstDatasetPath(null), e);
            return false;
        }  
        return true;
    }
}
