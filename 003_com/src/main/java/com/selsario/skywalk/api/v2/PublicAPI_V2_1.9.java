package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.snmp.dto.IpAddressPort;
import com.selsario.skywalk.snmp.dto.SNMPSettings;
import com.selsario.skywalk.snmp.service.SNMPService;
import com.selsario.skywalk.zebiupgrade.service.UpgradeService;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service("publicAPI_V2_1")
@Validated
public class PublicAPI_V2_1 extends PublicAPI_V2 implements IPublicAPI_V2_1 {

    @Autowired
    private ProjectService projectService;
    @Autowired
    private PoolService poolService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private SnapshotService snapshotService;
    @Autowired
    private SNMPService snmpService;
    @Autowired
    protected UpgradeService upgradeService;

    @Override
    public SNMP_Setting_V2_1 getSNMPSettings() {
        SNMP_Setting_V2_1 snmpSetting_V2_1 = new SNMP_Setting_V2_1();
        
        // This check is outside the try, so a disabled service escapes with its own
        // EZEBI_RESOURCE_NOT_FOUND code. Any failure inside the try is wrapped with a generic
        // message.
        checkSnmpServiceEnabled();
        
        try {
            SNMPSettings snmpSettings = snmpService.getSNMPSettings();
            
            snmpSetting_V2_1 = convertSnmpSettingToV2_1(snmpSettings);
            
            return snmpSetting_V2_1;
        } catch (Exception ex) {
            throw new ZebiException("Failed to get the current SNMP settings", ex);
        }
    }
    
    @Override
    public ArrayUpgrade_V2_1[] getUpgradeHistory() {
        // Each entry is version -> (time on node A, time on node B). An empty history gives an
        // empty array.
        List<Pair<String, Pair<String, String>>> upgradeHistory = upgradeService.getUpgradeHistoryHA();
        List<ArrayUpgrade_V2_1> upgrades = new ArrayList<>();
        
        for (Pair<String, Pair<String, String>> upgrade : upgradeHistory) {
            ArrayUpgrade_V2_1 arrayOsUpgrade = new ArrayUpgrade_V2_1();
            arrayOsUpgrade.version = upgrade.getFirst();
            arrayOsUpgrade.timeInstalledOnNodeA = upgrade.getSecond().getFirst();
            arrayOsUpgrade.timeInstalledOnNodeB = upgrade.getSecond().getSecond();
            upgrades.add(arrayOsUpgrade);
        }
        return upgrades.toArray(new ArrayUpgrade_V2_1[0]);
    }
    
    
    /**
     * Each trap listener becomes one "address:port" string, in the order the service returns them.
     * No listeners gives an empty array.
     */
    private SNMP_Setting_V2_1 convertSnmpSettingToV2_1(SNMPSettings snmpSettings) {
        final SNMP_Setting_V2_1 snmpSetting_V2_1 = new SNMP_Setting_V2_1();

        final List<String> ipPortList = new ArrayList<String>();
        for (IpAddressPort ipPort : snmpSettings.getTrapListeners()) {
            ipPortList.add(getIpPortString(ipPort.getIpAddress(), ipPort.getPort()));
        }
        
        snmpSetting_V2_1.trapListeners = ipPortList.toArray(new String[0]);
        snmpSetting_V2_1.communityString = snmpSettings.getCommunityString();
        
        return snmpSetting_V2_1;
    }
    
    private String getIpPortString(String ipAddress, int port) {
        return ipAddress + ":" + String.valueOf(port);
    }
    
    private void checkSnmpServiceEnabled() {
        if (!isSNMPServiceEnabled()) {
            throw new ZebiException("SNMP Service must be enabled for this operation. Please enable SNMP and try again.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        
    }
    
    @Override
    public synchronized int deletePool(String poolName, boolean force) {
        // Fail if the pool being deleted is a system pool
        final List<Pool> systemPools = poolService.getSystemPools();
        for (Pool pool : systemPools) {
            if (pool.getPoolName().equals(poolName)) {
                // The throw-and-catch makes the permission-denied error the cause of the exception
                // that names the pool. The system pool check runs before any lookup, so a system
                // pool never reaches destroyPool, even with force.
                try {
                    throw new ZebiException("Permission Denied.", ZebiErrorCode.EZEBI_PERMISSION_DENIED);
                } catch(Exception ex) {
                    throw new ZebiException(String.format("Not allowed to delete system pool [%s].", poolName), ex);
                }
            }
        }
        
        try {
            final Pool pool = poolService.findPoolByName(poolName);
            
            if (null == pool) {
                throw new ZebiException("Pool not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            } else {
                poolService.destroyPool(pool, force);
            }
        } catch(ZebiException ex) {
            if (ex.getZebiErrorCode() == ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND) {
                throw new ZebiException(String.format("The pool [%s] was not found.", poolName), ex);
            } else {
                throw new ZebiException(String.format("Failed to delete pool [%s].", poolName), ex);
            }
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public synchronized int exportPool(String poolName) {
        try {
            final Pool pool = poolService.findPoolByName(poolName);
            
            if (null == pool) {
                throw new ZebiException("Pool not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            } else {
                // Export always passes both force and extremeForce as true. The caller has no way
                // to ask for a softer export.
                boolean force = true;
                boolean extremeForce = true;
                poolService.exportPool(pool, force, extremeForce);
            }
        } catch(ZebiException ex) {
            if (ex.getZebiErrorCode() == ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND) {
                throw new ZebiException(String.format("The pool [%s] was not found.", poolName), ex);
            } else {
                throw new ZebiException(String.format("Failed to export pool [%s].", poolName), ex);
            }
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public synchronized int importPool(String poolName) {
        Pool pool = null;
        try {
            pool = poolService.findPoolByName(poolName);
           
            // The active-pool check comes before the HA check, so an existing pool is reported as
            // EZEBI_RESOURCE_EXIST even when HA is not ready.
            if (null != pool) {
                throw new ZebiException("Pool to import already exists as an active pool.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }
            
            if (!clusterService.isHAReady()) {
                throw new ZebiException("Please configure HA and boot into HA-mode before importing data pools.", ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
            }
            
            String poolId = "";
            boolean checkForSync = false;
            // false is passed as checkForSync.
            final List<PoolConfig> poolConfigs = poolService.getImportablePoolConfigList(checkForSync);
            for (PoolConfig poolCfg : poolConfigs) {
                if (null == poolCfg.getData()) {
                    continue;
                }

                VDevice dataDev = poolCfg.getData();
                // Only the first config whose device name equals poolName decides the outcome.
                // Configs with no data device are skipped and can never match.
                if (null != dataDev && poolName.equals(poolCfg.getDevName())) {
                    // The match is an exact string compare on the action text. Any other action
                    // text for the matching pool is thrown as the error message, so the user sees
                    // why the pool cannot be imported.
                    if ("The pool can be imported.".equals(poolCfg.getAction())) {
                        poolId = dataDev.getPoolId();
                        break;
                    } else {
                        throw new ZebiException(poolCfg.getAction(), ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
                    }
                }
            }

            // poolId stays blank when no config matched, and that case is reported as not found.
            if (!StringUtil.isWhite(poolId)) {
                poolService.importPool(poolId, poolName);
            } else {
                throw new ZebiException("Pool requested for import was not found", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
        } catch(ZebiException ex) {
            // ZebiExceptions keep their own error code. Any other failure is reported as
            // EZEBI_GENERAL.
            throw new ZebiException(String.format("Failed to import the pool [%s].", poolName), ex.getZebiErrorCode(), ex);
        } catch(Exception e) {
            throw new ZebiException(String.format("Failed to import the pool [%s].", poolName), ZebiErrorCode.EZEBI_GENERAL, e);
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int resetPoolError(String poolName) {
        try {
            final Pool pool = poolService.findPoolByName(poolName);
            
            if (null == pool) {
                throw new ZebiException("Pool not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            } else {
                // Unlike export, extremeForce is false here. No device is named.
                boolean force = true;
                boolean extremeForce = false;
                String device  = null ;
                poolService.clearPoolError(pool, device, force, extremeForce);
            }
        } catch(ZebiException ex) {
            if (ex.getZebiErrorCode() == ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND) {
                throw new ZebiException(String.format("The pool [%s] was not found.", poolName), ex);
            } else {
                // Failures other than not-found are rebuilt as EZEBI_GENERAL, carrying only the
                // details of the inner error.
                throw new ZebiException(String.format("Failed to clear error for pool [%s].", poolName),
                        ZebiErrorCode.EZEBI_GENERAL, ex.getDetails());
            }
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int checkPoolIntegrity(String poolName, int start) {
        try {
            final Pool pool = poolService.findPoolByName(poolName);
            
            if (null == pool) {
                throw new ZebiException("Pool not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            } else {
                // start is passed through unchanged to scanPool.
                poolService.scanPool(pool, start);
            }
        } catch(ZebiException ex) {
            if (ex.getZebiErrorCode() == ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND) {
                throw new ZebiException(String.format("The pool [%s] was not found.", poolName), ex);
            } else {
                throw new ZebiException(
                        String.format("Failed to check pool [%s] integrity. This could be due to an invalid scan pool state transition request", poolName),
                        ZebiErrorCode.EZEBI_GENERAL, ex.getDetails());
            }
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public synchronized void recreateSNMPTables() {
        snmpService.recreateSnmpTables();
    }

    @Override
    public synchronized void resyncSNMPTables() {
        snmpService.resyncSnmpTables();
    }

    @Override
    public Map<String, List<IPublicAPI_V1_0.Share_V1_0>> listSharesByMountPoints(String[] mountPointPatterns) {
        // Null and empty input are both rejected as EZEBI_RESOURCE_NOT_FOUND.
        if (null == mountPointPatterns || mountPointPatterns.length == 0) {
            throw new ZebiException("Input is Empty", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        } else {
            // Every pattern is validated before any lookup, so one bad pattern fails the whole
            // call.
            Arrays.stream(mountPointPatterns).forEach(e -> NameFormat.validateMountPointPatternForShareSearch(e));
        }
        Map<String, List<IPublicAPI_V1_0.Share_V1_0>> mountPointsMapToShare = projectService.getSharesListByMountpoints(mountPointPatterns);
        // A null or empty result is turned into not-found, so callers never receive an empty map.
        if (mountPointsMapToShare != null && !mountPointsMapToShare.isEmpty()) {
            return mountPointsMapToShare;
        } else {
            throw new ZebiException("No Share found for given MountPoint/s.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
    }

    @Override
    public int deleteProject(String datasetPath) {
        // The project is looked up by its dataset path. A missing project is reported as not found
        // before any delete is attempted.
        Project project = projectService.getProject(datasetPath);
        if (project == null) {
            throw new ZebiException("Cannot find the specified project '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        projectService.deleteProject(project);

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    private Snapshot_V2_1 convertToV2Snapshot(Snapshot snapshot) {
        // A null snapshot maps to null, which getSnapshot reports as not found.
        if (null == snapshot) {
            return null;
        }
        
        Snapshot_V2_1 snap = new Snapshot_V2_1();
        snap.datasetPath = snapshot.getPath();
        snap.snapshotName = snapshot.getSnapshotName();

        // Change the format of creation time
        String oldSnapshotCreationTime = snapshot.getSnapshotCreationTime();
        // The creation time is parsed with the service's snapshot format and re-emitted as
        // ISO-8601.
        try {
            SnapshotService snapshotService = this.snapshotService;
            SimpleDateFormat oldDateFormat = SnapshotService.getSnapshotSimpleDateFormat();
            Date dateObject = oldDateFormat.parse(oldSnapshotCreationTime);

            // Reformat date
            SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            // XXX writes the zone offset with a colon, such as +05:30, or Z for UTC.
            // SimpleDateFormat is not thread-safe, so a new instance is made on each call.
            String snapshotCreationTime = newDateFormat.format(dateObject);

            snap.snapshotCreationTime = snapshotCreationTime;
        } catch (ParseException e) {
            // Log an error and set the time to original value
            logger.error("Unable to convert date format for snapshot creation time {}.", oldSnapshotCreationTime, e);
            // On a parse failure the original string is kept. Callers may therefore see either the
            // old or the ISO format.
            snap.snapshotCreationTime = oldSnapshotCreationTime;
        }

        // Used Space
        String[] valueUnitPair = snapshot.getUsedSpace().split(" ");
        // Space strings must be exactly "value unit" with one space between them. For example,
        // "1.5 G" splits into ["1.5", "G"]. "1.5G", or a string with extra spaces, fails the whole
        // call. A non-numeric value throws NumberFormatException from parseDouble.
        if (valueUnitPair.length != 2) {
            logger.error("Got unexpected format for snapshot used space: {}", snapshot.getUsedSpace());
            throw new ZebiException("Failed to get snapshot details", ZebiErrorCode.EZEBI_GENERAL);
        }
        final Double usedSpace = Double.parseDouble(valueUnitPair[0]);
        String unit = valueUnitPair[1];
        snap.usedSpace = SizeUtil.convertUnitToBytes(usedSpace, unit);

        // Ref Space
        valueUnitPair = snapshot.getRefSpace().split(" ");
        // The ref space string has the same "value unit" rule as used space.
        if (valueUnitPair.length != 2) {
            logger.error("Got unexpected format for snapshot ref space: {}", snapshot.getRefSpace());
            throw new ZebiException("Failed to get snapshot details", ZebiErrorCode.EZEBI_GENERAL);
        }
        final Double refSpace = Double.parseDouble(valueUnitPair[0]);
        unit = valueUnitPair[1];
        snap.refSpace = SizeUtil.convertUnitToBytes(refSpace, unit);

        // Quiesce Status
        snap.quiesceStatus = StringUtil.isWhite(snapshot.getQuiesceStatus())? "N/A" : snapshot.getQuiesceStatus();
        // Blank status or detail values are shown as "N/A".
        snap.quiesceDetail = StringUtil.isWhite(snapshot.getQuiesceDetail())? "N/A" : snapshot.getQuiesceDetail();

        return snap;
    }

    @Override
    public Snapshot_V2_1 getSnapshot(String path, String snapshotName) {
        DatasetPath dataset = new DatasetPath(path);
        // Dataset existence is checked first. A missing dataset is therefore reported as "Dataset
        // does not exist" rather than as a missing snapshot.
        if (dataset != null && projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
            Snapshot_V2_1 result = convertToV2Snapshot(snapshotService.getSnapshotForPath(path, snapshotName));
            if (result == null) {
                throw new ZebiException(snapshotName + " snapshot does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }

            return result;
        } else {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
    }


    /**
     * Matching is case-insensitive. Unknown purposes are returned unchanged, and null is rejected
     * as EZEBI_INVALID_ARGUMENT.
     */
    private String convertSkywalkToUIDisplaySharePurpose(String skywalkSharePurpose) {
        if (null == skywalkSharePurpose) {
            throw new ZebiException("Invalid (null) share purpose specified", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        String uiDisplaySharePurpose = skywalkSharePurpose;

        // The same key can map differently by kind. Here "custom" becomes "Generic", and there is
        // no "custom_storage" entry as there is for volumes.
        if ("custom_backup".equalsIgnoreCase(skywalkSharePurpose)) {
            uiDisplaySharePurpose = "Backup";
        } else if ("custom_database".equalsIgnoreCase(skywalkSharePurpose)) {
            uiDisplaySharePurpose = "Database";
        } else if ("custom_file_sharing".equalsIgnoreCase(skywalkSharePurpose)) {
            uiDisplaySharePurpose = "File Sharing";
        } else if ("virtual_server".equalsIgnoreCase(skywalkSharePurpose)) {
            uiDisplaySharePurpose = "Virtual Server";
        } else if ("vmware_vdi".equalsIgnoreCase(skywalkSharePurpose)) {
            uiDisplaySharePurpose = "VMware VDI";
        } else if ("hyperv_vdi".equalsIgnoreCase(skywalkSharePurpose)){
            uiDisplaySharePurpose = "Hyper-V VDI";
        }else if ("custom".equalsIgnoreCase(skywalkSharePurpose)) {
            uiDisplaySharePurpose = "Generic";
        }
        else if ("sql_server_smb".equalsIgnoreCase(skywalkSharePurpose)) {
            uiDisplaySharePurpose = "SQL Server";
        }
        return uiDisplaySharePurpose;
    }


    /**
     * Matching is case-insensitive. Unknown purposes pass through unchanged, and null is rejected
     * as EZEBI_INVALID_ARGUMENT.
     */
    private String convertSkywalkToUIDisplayVolumePurpose(String skywalkVolumePurpose) {
        if (null == skywalkVolumePurpose) {
            throw new ZebiException("Invalid (null) volume purpose specified", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        String uiDisplayVolumePurpose = skywalkVolumePurpose;

        if ("custom_database".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "Database";
        } else if ("custom_storage".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "Storage";
        } else if ("custom_backup".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "Backup";
        } else if ("virtual_server".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "Virtual Server";
        } else if ("vmware_vdi".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "VMware VDI";
        } else if ("hyperv_vdi".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "Hyper-V VDI";
        } else if ("sql_server_database".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "SQL Data";
        } else if ("sql_server_log".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "SQL Log";
        } else if ("sql_server_backup".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "SQL Backup";
        } else if ("sql_server_temp_db".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "SQL TempDB Data";
        } else if ("sql_server_temp_db_log".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "SQL TempDB Log";
        } else if ("sql_server_large_object".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "SQL Large Object";
        } else if ("exchange_2007_server_database".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "Exchange Server 2007 Database";
        } else if ("exchange_2007_server_log".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "Exchange Server 2007 Log";
        } else if ("exchange_2010_server_database".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "Exchange Server 2010/2013 Database";
        } else if ("exchange_2010_server_log".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "Exchange Server 2010/2013 Log";
        }else if ("custom".equalsIgnoreCase(skywalkVolumePurpose)) {
            uiDisplayVolumePurpose = "Generic";
        }
        return uiDisplayVolumePurpose;
    }

    /**
     * Project purposes use their own keys, such as "sql_server" and "exchange_2010_server", which
     * differ from the share and volume keys. Unknown values are returned as given.
     */
    private String convertSkywalkToUIDisplayProjectPurpose(String skywalkProjectPurpose) {
        if (null == skywalkProjectPurpose) {
            throw new ZebiException("Invalid (null) project purpose specified", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        String uiDisplayProjectPurpose = skywalkProjectPurpose;

        if ("sql_server".equalsIgnoreCase(skywalkProjectPurpose)) {
            uiDisplayProjectPurpose = "SQL Server";
        } else if ("vmware_vdi".equalsIgnoreCase(skywalkProjectPurpose)) {
            uiDisplayProjectPurpose = "VMware VDI";
        } else if ("virtual_server".equalsIgnoreCase(skywalkProjectPurpose)) {
            uiDisplayProjectPurpose = "Virtual Server";
        } else if ("exchange_2007_server".equalsIgnoreCase(skywalkProjectPurpose)) {
            uiDisplayProjectPurpose = "Exchange Server 2007";
        } else if ("exchange_2010_server".equalsIgnoreCase(skywalkProjectPurpose)) {
            uiDisplayProjectPurpose = "Exchange Server 2010/2013";
        } else if ("hyperv_vdi".equalsIgnoreCase(skywalkProjectPurpose)) {
            uiDisplayProjectPurpose = "Hyper-V VDI";
        } else if ("custom".equalsIgnoreCase(skywalkProjectPurpose)) {
            uiDisplayProjectPurpose = "Generic";
        }
        return uiDisplayProjectPurpose;
    }
}
