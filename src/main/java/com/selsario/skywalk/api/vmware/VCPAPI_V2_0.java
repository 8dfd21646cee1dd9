/*
 * Serves the vCenter plugin's requests for the storage array. Its methods resolve the registered
 * vCenter and the datastore a request names, call the array's VMware, snapshot, pool, project and
 * dataset services, and turn the results into the plugin's info objects. Many changing operations
 * first call checkUpgradeRunning and, once a dataset path is known, checkMigrationRunning, so they
 * stop early while an upgrade or migration runs. A datastore is found by listing the ones a
 * vCenter currently has on the array and matching its managed object reference. A second group of
 * methods moves vCenter credentials around: getKeyForVCCI issues an RSA key pair that
 * configureVCCI later uses once to decrypt credentials, and shareVCCI encrypts the stored
 * credentials into a vCenter customization spec.
 */
package com.selsario.skywalk.api.vmware;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_2;
import com.selsario.skywalk.api.v2.PublicAPI_V2_2;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.vmware.VMWareConnection;
import com.selsario.skywalk.extServers.vmware.VMWareHAPluginService;
import com.selsario.skywalk.extServers.vmware.VMWarePluginRegService;
import com.selsario.skywalk.extServers.vmware.VMWarePluginService;
import com.selsario.skywalk.extServers.vmware.dao.SatpCommandExecutorBridge;
import com.selsario.skywalk.extServers.vmware.dao.VMWareServerDao;
import com.selsario.skywalk.extServers.vmware.dto.DatastoreAlarm;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.quickWizard.dto.QuickWizardNetworkData;
import com.selsario.skywalk.quickWizard.service.QuickWizardConfigService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.security.util.StringEncryptor;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;
import com.selsario.skywalk.zebiupgrade.service.UpgradeService;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSpecItem;
import com.vmware.vim25.Extension;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.NotFound;

import java.lang.reflect.Field;
import java.rmi.ConnectException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * @apiNote Vcp for IFA V2.0 API implementation.
 */
@Service("vcpService")
@Validated
public class VCPAPI_V2_0 implements IVCPAPI_V2_0 {

    /**
     * Prefix that turns a plain datastore managed object reference into the URN form returned to
     * the plugin. getCurrentDatastoresOnZebi adds VCP_SUFFIX after the reference, while
     * queryDatastoreInfoObject adds only a colon.
     */
    private static final String VMWARE_DATASTORE_TYPE = "urn:vmomi:Datastore:";
    /**
     * Suffix appended in getCurrentDatastoresOnZebi. A reference "datastore-12" becomes
     * "urn:vmomi:Datastore:datastore-12:encoded-vcp-source-time".
     */
    private static final String VCP_SUFFIX = ":encoded-vcp-source-time";

    /** maximium entries for auth encryption keys */
    private static final int MAX_KEY_ENTRIES = 2;
    /** time in milliseconds that auth encryption keys are valid */
    private static final int AUTH_KEY_TIMEOUT_MILLISECONDS = 5 * 60 * 1000;
    /**
     * Key algorithm for the credential exchange. getKeyForVCCI generates key pairs with it, and
     * shareVCCI and configureVCCI rebuild public keys from X.509 bytes with it.
     */
    private static final String ENCRYPTION_ALGORITHM = "RSA";
    /**
     * Size of the key pairs generated in getKeyForVCCI. With PKCS#1 v1.5 padding, a 2048-bit key
     * encrypts at most 256 - 11 = 245 bytes in one block. The single doFinal call in shareVCCI
     * needs the username, newline and password to fit inside that limit.
     */
    private static final int ENCRYPTION_KEYSIZE = 2048;
    /**
     * ECB here only names the single-block RSA transform. Each credential payload is encrypted and
     * decrypted as one doFinal block.
     */
    private static final String ENCRYPTION_ALGORITHM_MODE = "RSA/ECB/PKCS1Padding";
    /** LinkedHashMap to store client key in use, in FIFO order */
    private LinkedHashMap<PublicKey, KeyPairWithTimeStamp> auth_encryption_keys = new LinkedHashMap<PublicKey, KeyPairWithTimeStamp>(MAX_KEY_ENTRIES
            + 1, .75F, false) { @Override
    protected boolean removeEldestEntry(Map.Entry<PublicKey, KeyPairWithTimeStamp> eldest) { return size() > MAX_KEY_ENTRIES; }};

    Logger logger = LoggerFactory.getLogger(VCPAPI_V2_0.class);


    /**
     * Supplies the system properties read by getSystemOSVersion and getArrayInfo, and the floating
     * IP list passed through by getFloatingIPList.
     */
    @Autowired
    @Qualifier("publicAPI_V2_2")
    private PublicAPI_V2_2          api_v2_2;
    @Autowired
    private SubProjectService       subProjectService;
    @Autowired
    private VMWareHAPluginService   vmWareHAPluginService;
    @Autowired
    private VMWareAccessService     vmWareAccessService;
    @Autowired
    private VMWareServerDao         vmWareServerDao;
    @Autowired
    private DiskService             diskService;
    @Autowired
    private QuickWizardConfigService    quickWizardConfigService;
    @Autowired
    private DashboardService        dashboardService;
    @Autowired
    private ProjectService          projectService;
    @Autowired
    private PoolService             poolService;
    /**
     * Stored vCenter passwords are encrypted. The lookups below call decrypt before handing a
     * server to the VMware services, and setArrayRegistered calls encrypt for its placeholder
     * password.
     */
    @Autowired
    @Qualifier("stringEncryptor")
    private StringEncryptor encryptor;
    /**
     * Target of unmap. The spec's host credentials are passed straight through with no upgrade or
     * migration check.
     */
    @Autowired
    private SatpCommandExecutorBridge satpCommandExecutorBridge;
    @Autowired
    private SnapshotService         snapshotService;
    @Autowired
    private UpgradeService upgradeService;
    @Autowired
    private MigrationService migrationService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private VolumeService volumeService;
    @Autowired
    private VMWarePluginService vmwarePluginService;
    @Autowired
    private VMWarePluginRegService pluginRegService;
    /**
     * setArrayRegistered and unsetArrayRegistered call it after saving so the
     * "vmware_server_config" change is synced.
     */
    @Autowired
    private CCRService ccrService;


    /**
     * Get VmwareServer instance from VMWareserverDefinitions, looked up by instance UUID first and then by name.
     * @param name
     * @param instanceUuid
     */
    private VMWareServer getVMwareServer(String name, String instanceUuid) {
        // A non-empty instance UUID is tried first, and the first DAO match wins. The name path is
        // used only when the UUID is empty or nothing matches it.
        if (!StringUtils.isEmpty(instanceUuid)) {
            List<VMWareServer> listByUUID = vmWareServerDao.findByInstanceUuid(instanceUuid);
            if (listByUUID.size() > 0) {
                VMWareServer vmWareServer = listByUUID.get(0);
                // decrypt password to feed underlying infrastructures.
                vmWareServer.setPassword(encryptor.decrypt(vmWareServer.getPassword()));
                return vmWareServer;
            }
        }
        // Name fallback: every stored definition is loaded and matched through VMWareServer.equals
        // against a new instance built from the name alone.
        List<VMWareServer> list = vmWareServerDao.loadAll();
        VMWareServer server = new VMWareServer(name);
        // The matching stored instance replaces the probe object. Its password is decrypted only
        // when it is set, whereas the UUID path above decrypts without a null check.
        if (list.contains(server))  {
            server = list.get(list.indexOf(server));
            if (server.getPassword() != null) {
                // decrypt password to feed underlying infrastructures.
                server.setPassword(encryptor.decrypt(server.getPassword()));
            }
            return server;
        } else {
            // Neither the UUID nor the name matched. The error carries both values and
            // EZEBI_VCENTER_NOT_REGISTERED, so every caller that resolves a vCenter through here
            // fails with that code.
            throw new ZebiException(String.format("VCenter (%s-%s) is not registered with the storage array.", name,instanceUuid),
                    ZebiErrorCode.EZEBI_VCENTER_NOT_REGISTERED);
        }
    }

    /**
     * Send an unmap for an entire volume.
     * @param spec  contains the unmap operator info.
     */
    @Override
    public void unmap(UnmapSpec spec) {
        satpCommandExecutorBridge.unmap(spec.host, spec.hostVersion, spec.username, spec.password, spec.volumeLabel, spec.unit);
    }

    @Override
    public List<String> getCloneList(String path){
        return vmWareHAPluginService.getCloneList(path);
    }

    @Override
    public Object getRollbackAffectedEntities(RollbackAffectQuerySpec spec) {
        // Resolves the dataset path to its sub-project first, then asks the snapshot service which
        // datasets a rollback to the named snapshot would affect.
        return snapshotService.getAllDataSetsUnderEffectOnRollbackToSubProjectSnapshot(subProjectService.getSubProject(spec.datapath), spec.snapshotName);
    }

    private void checkUpgradeRunning() {
        // Called first by the changing operations. It throws a plain ZebiException while the
        // upgrade service reports an upgrade in progress, before anything is read or changed.
        if (upgradeService.upgradeStatus()) {
            throw new ZebiException("An upgrade is in progress on the Array. " +
                    "Please try again after the upgrade is complete.");
        }
    }

    private void checkMigrationRunning(String zfsDatasetPath) {
        String userMessageString = "VCP: LLM migration";
        try {
            // Only two error codes from the status check are turned into datastore messages. A
            // ZebiException with any other code is caught and not rethrown, so the caller goes on.
            migrationService.checkMigrationStatusForDataset(zfsDatasetPath, userMessageString, true);
        } catch (ZebiException e) {
            // EZEBI_MIGRATION_IN_PROGRESS means wait, and EZEBI_DATASET_MIGRATED means the data
            // now lives on the target datastore. Both rethrow without an error code.
            if (e.getZebiErrorCode() == ZebiErrorCode.EZEBI_MIGRATION_IN_PROGRESS) {
                throw new ZebiException("Migration is in progress on the datastore. " +
                        "Please try again after the migration is complete.");
            } else if (e.getZebiErrorCode() == ZebiErrorCode.EZEBI_DATASET_MIGRATED) {
                throw new ZebiException("This datastore has been Migrated." +
                        "Please try again on the target datastore.");
            }
        }
    }

    /**
     * get VMware datastores that are currently on the array for the given vcenter
     */
    @Override
    public List<VMWareZebiDatastore> getCurrentDatastoresOnZebi(DatastoreQuerySpec spec) {
        // The vCenter is resolved by name or UUID and may throw EZEBI_VCENTER_NOT_REGISTERED
        // before any datastore is listed.
        List<VMWareZebiDatastore> res = vmWareHAPluginService.getCurrentDatastoresOnZebi(getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid));
        for (VMWareZebiDatastore vmWareZebiDatastore : res) {
            // Each returned datastore's reference is rewritten in place to the URN form with
            // VCP_SUFFIX. For example, "datastore-7" becomes
            // "urn:vmomi:Datastore:datastore-7:encoded-vcp-source-time".
            vmWareZebiDatastore.setVijavaMor(VMWARE_DATASTORE_TYPE + vmWareZebiDatastore.getVijavaMor() + VCP_SUFFIX);
        }
        return res;
    }

    /**
     * get the usage values for the input VMWare storage
     */
    @Override
    public SubProjectUsageStat getUsageValues(DSUsageQuerySpec spec) {
        // Usage needs only the storage type and sub-project path. That converter resolves no
        // vCenter, so this call needs no registered server.
        return vmWareHAPluginService.getUsageValues(convertToVMWareZebiDatastore(spec));
    }

    /**
     * get the alarm values for the VMWare storage
     */
    @Override
    public DatastoreAlarm retrieveAlarmList(DSAlarmQuerySpec spec) {
        return vmWareHAPluginService.retrieveAlarmList(convertToVMWareZebiDatastore(spec));
    }

    /**
     * update the alarm values and usage thresholds for the VMWare storage
     */
    @Override
    public Object updateUsageAlarm(DSUpdateAlarmSpec spec) {
        // The spec's managed object reference becomes the query value. queryVMWareZebiDatastore
        // then sets the key and type itself.
        DatastoreQuerySpec    querySpec = new DatastoreQuerySpec();
        querySpec.queryValue            = spec.dsMoRefId;
        querySpec.vcenterName = spec.vcenterName;
        querySpec.vcenterInstanceUuid = spec.vcenterInstanceUuid;
        VMWareZebiDatastore ds = new VMWareZebiDatastore();
        // The placeholder object built on the line above is replaced by the lookup result, which
        // is null when the vCenter has no datastore with that reference.
        ds = queryVMWareZebiDatastore(querySpec);
        if (null == ds) {
            throw new ZebiException("Datastore was not found. The host may be offline or the datastore wasn't fully registered.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // A migrating or migrated dataset stops the update here, before any threshold is touched.
        checkMigrationRunning(ds.getZfsDatasetPath());

        // Update usage thresholds locally
        SubProject subProject = subProjectService.getSubProject(ds.getZfsDatasetPath());
        // red is stored as the critical threshold and yellow as the warning threshold, and
        // isEnabled sets whether thresholds are configured. This object replaces the sub-project's
        // existing threshold object.
        SpaceUsageThreshold spaceUsageThreshold = new SpaceUsageThreshold();
        spaceUsageThreshold.setConfiguredCriticalThreshold(spec.red);
        spaceUsageThreshold.setConfiguredWarningThreshold(spec.yellow);
        spaceUsageThreshold.setConfigured(spec.isEnabled);
        subProject.setSpaceUsageThreshold(spaceUsageThreshold);

        // The vCenter alarm is updated before the local save. If this call throws, the new
        // thresholds set on the sub-project object are never persisted.
        vmWareHAPluginService.updateUsageAlarm(convertToVMWareZebiDatastore(spec));
        // Shares are saved through the share's general properties, and every other sub-project is
        // cast to Volume and saved through the volume service.
        if (subProject instanceof  Share) {
            Share share = (Share)subProject;
            subProjectService.saveGeneralPropertiesOfShare(share);
        } else {
            Volume vol = (Volume)subProject;
            volumeService.saveVolume(vol);
        }
        return true;
    }

    /**
     * delete the alarms and usage thresholds
     */
    @Override
    public Object deleteUsageAlarm(DSAlarmDeleteSpec spec) {
        // Builds the same reference query as updateUsageAlarm, so a datastore unknown to the
        // vCenter fails with EZEBI_RESOURCE_NOT_FOUND.
        DatastoreQuerySpec    querySpec = new DatastoreQuerySpec();
        querySpec.queryValue            = spec.dsMoRefId;
        querySpec.vcenterName = spec.vcenterName;
        querySpec.vcenterInstanceUuid = spec.vcenterInstanceUuid;
        VMWareZebiDatastore ds = new VMWareZebiDatastore();
        ds = queryVMWareZebiDatastore(querySpec);
        if (null == ds) {
            throw new ZebiException("Datastore was not found. The host may be offline or the datastore wasn't fully registered.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        checkMigrationRunning(ds.getZfsDatasetPath());

        // Update usage thresholds locally
        SubProject subProject = subProjectService.getSubProject(ds.getZfsDatasetPath());
        SpaceUsageThreshold spaceUsageThreshold = new SpaceUsageThreshold();
        // A new threshold object marked unconfigured replaces the old one, so the previous red and
        // yellow values are not kept.
        spaceUsageThreshold.setConfigured(false);
        subProject.setSpaceUsageThreshold(spaceUsageThreshold);

        // Unlike updateUsageAlarm, the local save happens before the vCenter alarm is removed. A
        // failure in the vCenter call leaves the array thresholds already cleared.
        if (subProject instanceof  Share) {
            Share share = (Share)subProject;
            subProjectService.saveGeneralPropertiesOfShare(share);
        } else {
            Volume vol = (Volume)subProject;
            volumeService.saveVolume(vol);
        }
        vmWareHAPluginService.deleteUsageAlarm(convertToVMWareZebiDatastore(spec));

        return true;
    }

    /**
     * get all the disks for appliances in the array
     */
    @Override
    public Appliance getApplianceDisks() {
        // Includes every disk type, and passes false for the service's boolean flag.
        return diskService.getApplianceDisks(IncludeType.ALL, false);
    }

    @Override
    public QuickWizardNetworkData getNetworkData() throws ConnectException {return quickWizardConfigService.getNetworkData();}

    @Override
    public List<Pool> getPoolList() {
        // Light pool list from the HA-aware call, with false for its flag. getIFATopologicalData
        // walks this same list.
        return poolService.getLightPoolListHA(false);
    }

    @Override
    public Object getUsageData() {
        // Returns the latest stored data of the space usage dashboard widget as is.
        return dashboardService.fetchLatestDataForWidget("SPACE_USAGE_WIDGET");
    }

    /**
     * -- query the VM list on IFA for all the VMDK and VMX information
     * @param spec vmware server identification
     */
    @Override
    public Object getAllVMInformationOnIFA(VMwareServerQuerySpec spec) {
        // Lists, for every array datastore of the resolved vCenter, its VMs and their files.
        return vmWareHAPluginService.getVMListAndItsFileInfoForAllDatastores(getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid));
    }

    /**
     * -- query the VM list on IFA, which intends on a particular datastore
     * @param spec datastore spec
     */
    @Override
    public Object getVMByDatastore(DatastoreQuerySpec spec) {
        // Returns null rather than throwing when the reference matches no current datastore.
        VMWareZebiDatastore zd = queryVMWareZebiDatastore(spec);
        if (null != zd) {
            return vmWareHAPluginService.getVMStats(zd);
        }
        return null;
    }

    /**
     * -- query the IFA topological data: the local projects of each pool
     */
    @Override
    public Object getIFATopologicalData() {

        // Builds a map from pool name to that pool's local projects, each reduced to a VCPProject.
        // A pool with no local projects still gets an entry with an empty list.
        List<Pool> pools = getPoolList();
        Map<String, List<Object>> res = new HashMap<>();
        for (Pool pool : pools) {
            List<Object> tmp = projectService.getProjectList(pool).stream()
                    .filter(Project::isLocalDataset)
                    .map( proj -> getVCPProject(proj)).collect(Collectors.toList());
            res.put(pool.getPoolName(), tmp);
        }
        return res;
    }

    /**
     * -- provision an IFA datastore |vmfs|nfs
     *
     * @param spec vmware server related configuration to perform VMWare server related datastore creation.
     * @return datastore information object
     */
    @Override
    public DatastoreInfoObject provisionDatastore(DatastoreProvisionSpec spec) {

        // Provisioning is refused during an upgrade before the vCenter is resolved. An
        // unregistered vCenter then fails in getVMwareServer before anything is created.
        checkUpgradeRunning();

        VMWareServer vmWareServer = getVMwareServer(spec.vcenterName, spec.vcenterInstanceUuid);
        DatastoreInfoObject datastoreInfoObject= new DatastoreInfoObject();
        VMWareZebiDatastore vmwDatastore = new VMWareZebiDatastore();
        // vmwDatastore starts as an empty object so that both catch blocks can call getName even
        // when the conversion itself throws.
        try {
            vmwDatastore = convertToVMWareZebiDatastore(spec, vmWareServer);
            datastoreInfoObject = vmWareHAPluginService.provisionDatastore(vmwDatastore, spec.poolName,
                    spec.projectName, spec.inheritNFSPropertiesFromProject, spec.inheritSANITViewFromProject, vmWareServer, spec.thinProvisioning);
        } catch (ZebiException zex) {
            // ZebiExceptions are logged with their message and rethrown unchanged. Any other
            // exception is wrapped in a new ZebiException carrying the datastore name.
            String msg = String.format("Failed to provision the datastore %s. ZebiException:%s", vmwDatastore.getName(),zex.getMessage());
            logger.error(msg, zex);
            throw zex;
        } catch (Exception ex) {
            String msg = String.format("Failed to provision the datastore %s", vmwDatastore.getName());
            logger.error(msg, ex);
            throw new ZebiException(msg, ex);
        }

        // return the successfully provisioned vmware-datastore
        // or exception
        DatasetPath datasetPath = new DatasetPath();
        // The new dataset is read back from the "Local" container of the requested pool and
        // project, under the spec's datastore name.
        datasetPath.setPoolName(spec.poolName);
        datasetPath.setContainerName("Local");
        datasetPath.setProjectName(spec.projectName);
        datasetPath.setDatasetName(spec.name);
        SubProject subProject = subProjectService.getSubProject(datasetPath.getDatasetPath());
        datastoreInfoObject.mountpoint = subProject.getMountPoint();
        // For a volume the LU name is returned in lower case, and the path leaves out the
        // container, as pool/project/dataset. For a share the path is DatasetPath's full string.
        if (subProject instanceof Volume) {
            Volume vol = (Volume)subProject;
            datastoreInfoObject.luid = StringUtils.lowerCase(vol.getLuName());
            datastoreInfoObject.selsarioDatasetPath = String.format("%s/%s/%s", datasetPath.getPoolName(), datasetPath.getProjectName(), datasetPath.getDatasetName());
        } else {
            datastoreInfoObject.selsarioDatasetPath = datasetPath.getDatasetPath();
        }
        logger.debug("created ds, sanClus:{} status:{} path:{} id:{} warn:{}", datastoreInfoObject.sanClustered, datastoreInfoObject.status,
                datastoreInfoObject.selsarioDatasetPath, datastoreInfoObject.luid, datastoreInfoObject.warnings);
        return datastoreInfoObject;
    }


    /**
     * --Delete an IFA datastore
     *
     * @param spec  contains all delete information for the VMWare storage
     */
    @Override
    public DatastoreInfoObject deleteDatastore(DatastoreDeleteSpec spec) {

        // The upgrade check comes before the dataset lookup, so nothing is read or deleted while
        // an upgrade runs.
        checkUpgradeRunning();

        DatastoreInfoObject datastore = new DatastoreInfoObject();
        String zfsDatasetPath = null;
        // This block only gathers what to return. Any failure in it is logged and clears
        // selsarioDatasetPath, and deletion continues anyway.
        try {
            DatasetPath datasetPath = new DatasetPath(spec.selsarioDatasetPath);
            SubProject subProject = subProjectService.getSubProject(datasetPath.getDatasetPath());
            datastore.mountpoint = subProject.getMountPoint();
            if (subProject instanceof Volume) {
                // Only volumes set zfsDatasetPath, here to the project's ZFS path. For shares, and
                // when the lookup failed, the migration check below is skipped.
                zfsDatasetPath = subProject.getProjectZfsPath();
                Volume vol = (Volume) subProject;
                datastore.luid = StringUtils.lowerCase(vol.getLuName());
                datastore.selsarioDatasetPath = String.format("%s/%s/%s", datasetPath.getPoolName(), datasetPath.getProjectName(), datasetPath.getDatasetName());
            } else {
                datastore.selsarioDatasetPath = datasetPath.getDatasetPath();
            }
        } catch (Exception ex) {
            // A bad or unknown dataset path does not stop the vCenter datastore from being
            // deleted. The result then has a null path.
            String msg = String.format("Failed to detect datastore (%s) for delete", spec.selsarioDatasetPath);
            logger.error(msg, ex);
            datastore.selsarioDatasetPath = null;
        }

        // The migration check runs after the lookup but before any deletion, so a migrating
        // volume's datastore is left intact.
        if (zfsDatasetPath!= null) {
            checkMigrationRunning(zfsDatasetPath);
        }

        // Pre-set to an empty object for the same reason as in provisionDatastore: the catch
        // blocks log its name even if the conversion fails.
        VMWareZebiDatastore vmwDatastore = new VMWareZebiDatastore();
        try {
            vmwDatastore = convertToVMWareZebiDatastore(spec);
            vmWareHAPluginService.deleteVMWareDatastore(vmwDatastore);
        } catch (ZebiException zex) {
            String msg = String.format("Failed to delete the datastore %s", vmwDatastore.getName());
            logger.error(msg, zex);
            throw zex;
        } catch (Exception ex) {
            String msg = String.format("Failed to delete the datastore %s", vmwDatastore.getName());
            logger.error(msg, ex);
            throw new ZebiException(msg, ex);
        }

        // The backing share or volume is deleted only on request and only after the vCenter
        // datastore is gone. A failure here is logged and rethrown as is.
        if (spec.deleteSelsarioDataset) {
            try {
                vmWareHAPluginService.deleteShareOrVolume(spec.selsarioDatasetPath);
            } catch (Exception ex) {
                logger.error(String.format("Failed to delete datstore backing (%s)", spec.selsarioDatasetPath), ex);
                throw ex;
            }
        }
        return datastore;
    }


    /**
     * -- retrieve info objects for all datastores, or for the datastore matching the query
     *
     * @param spec selector to query on the VMWare datastore list
     * @return the query results about datastores
     */
    @Override
    public DatastoreInfoObject[] queryDatastoreInfoObject(DatastoreQuerySpec spec) {

        // ANY lists every array datastore of the vCenter, and DATASTORE looks up one by reference.
        // Any other type returns an empty array.
        List<DatastoreInfoObject> res = new ArrayList<>();
        if (spec.type == VMWareEntityType.ANY) {
            List<VMWareZebiDatastore> list = vmWareHAPluginService.getCurrentDatastoresOnZebi(getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid));
            for  ( VMWareZebiDatastore ds : list) {
                DatastoreInfoObject object = new DatastoreInfoObject();
                object.name = ds.getName();
                // Here the URN ends with a bare colon instead of VCP_SUFFIX. For example,
                // "datastore-12" becomes "urn:vmomi:Datastore:datastore-12:".
                object.mor  = VMWARE_DATASTORE_TYPE + ds.getVijavaMor() + ":";
                object.selsarioDatasetPath = ds.getZfsDatasetPath();
                res.add(object);
            }
        } else if (spec.type == VMWareEntityType.DATASTORE) {
            VMWareZebiDatastore ds = queryVMWareZebiDatastore(spec);
            if (null != ds ) {
                DatastoreInfoObject object = new DatastoreInfoObject();
                object.name = ds.getName();
                object.mor  = VMWARE_DATASTORE_TYPE + ds.getVijavaMor() + ":";
                object.selsarioDatasetPath = ds.getZfsDatasetPath();
                res.add(object);
            }
        }
        // The array holds zero or more entries for ANY, and zero or one for DATASTORE.
        return res.toArray(new DatastoreInfoObject[0]);
    }

    /**
     * get a datastore of the vcenter by its mor
     * @param spec the query value holds the mor; the query key and type are set by this method.
     * @return VMWareZebiDatastore object that represents an IFA datastore object, or null if not found
     */
    private VMWareZebiDatastore queryVMWareZebiDatastore(DatastoreQuerySpec spec) {

        // The caller's spec is changed in place, so after this call it reads as a "mor" query of
        // type DATASTORE whatever it held before.
        spec.queryKey = "mor";
        spec.type  = VMWareEntityType.DATASTORE;
        List<VMWareZebiDatastore>  list = vmWareHAPluginService.getCurrentDatastoresOnZebi(getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid));
        VMWareZebiDatastore res = null;
        for  ( VMWareZebiDatastore ds : list) {
            // The match is case-insensitive and compares the reference as the plugin service
            // returns it, without the URN prefix or suffix added elsewhere. The first match stops
            // the scan.
            if (ds.getVijavaMor().equalsIgnoreCase(spec.queryValue)) {
                res = ds;
                break;
            }
        }
        // A miss is logged only at debug level, and callers decide whether null is an error.
        if ( null == res) {
            logger.debug(String.format("Failed to find datastore (%s %s) on the vcenter (%s). It may be on a disconnected ESX host, offline, or hasnt been registered yet.",
                    spec.queryKey, spec.queryValue, spec.vcenterName));
        }
        return res;
    }

    /**
     * -- Resize the IFA datastore
     *
     * @param spec datastore identification info and the new size.
     */
    @Override
    public String reconfigureDatastore(ReconfigureDatastoreSpec spec) {

        // Resizing is refused during an upgrade, before the datastore is built.
        checkUpgradeRunning();

        // The conversion resolves the vCenter and throws if it is not registered, so the migration
        // check only runs for a known vCenter.
        VMWareZebiDatastore datastore = convertToVMWareZebiDatastore(spec);
        checkMigrationRunning(datastore.getZfsDatasetPath());
        vmWareHAPluginService.resizeDatastore(datastore, spec.newSize, spec.newSizeMetric);
        return "Success";
    }


    /**
     * -- create a manual snapshot of a datastore
     *
     * @param spec the datastore backing that's to be snapshotted
     */
    @Override
    public SnapshotInfoObject createDatastoreSnapshot(SelsarioDatastoreSnapshotCreationSpec spec) {

        // Both checks run before the snapshot is taken. spec.target is used as the dataset path
        // for the migration check and as the snapshot target.
        checkUpgradeRunning();
        checkMigrationRunning(spec.target);

        // The quiesce flag is passed as the strings "On" or "Off".
        String snapshotPath = vmWareHAPluginService.createManualSnapshotForDatastore(spec.name, spec.target, spec.isQuiesced ? "On" : "Off");
        SnapshotInfoObject snapResult = new SnapshotInfoObject();
        snapResult.path = snapshotPath;
        // The status follows the request flag: QUIESCE_SUCCEED when quiescing was asked for, and
        // QUIESCE_NONE otherwise.
        snapResult.quiesceStatus = spec.isQuiesced ? SelsarioSnapshotStatus.QUIESCE_SUCCEED : SelsarioSnapshotStatus.QUIESCE_NONE;

        return snapResult;
    }

    /**
     * -- roll a datastore back to one of its snapshots.
     *
     * @param target
     */
    @Override
    public Boolean rollbackToVMwareDatastoreSnapshot(DatastoreRollbackSpec target) {
        // Rollback is refused during an upgrade, before the datastore is searched.
        checkUpgradeRunning();

        DatastoreQuerySpec spec = new DatastoreQuerySpec();
        spec.queryValue = target.datastoreMor;
        spec.vcenterName = target.vcenterName;
        spec.vcenterInstanceUuid = target.vcenterInstanceUuid;
        // The datastore is found by the reference in the rollback target. The snapshot name is
        // then attached to the found object, which the plugin service reads.
        VMWareZebiDatastore vmWareZebiDatastore = queryVMWareZebiDatastore(spec);
        if (null != vmWareZebiDatastore) {

            // make sure no migration is running for this datastore.
            checkMigrationRunning(vmWareZebiDatastore.getZfsDatasetPath());

            // The snapshot name travels to the plugin service as the datastore's manual snapshot
            // name.
            vmWareZebiDatastore.setManualSnapshotName(target.snapshot);
            vmWareHAPluginService.rollbackToDatastoreSnapshot(vmWareZebiDatastore);
            return Boolean.TRUE;
        } else {
            throw new ZebiException("Datastore was not found. The host may be offline or the datastore wasn't fully registered.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
    }

    /**
     * -- create a live datastore as a snapshot child
     *
     * @param spec the snapshot is the parent datastore snapshot, and the other info describes the spec of the new child datastore
     */
    @Override
    public DatastoreInfoObject cloneDatastoreFromSnapshot(DatastoreCloneSpec spec) {

        checkUpgradeRunning();

        // The source datastore is located by reference in the vCenter named in the spec, just as
        // rollback does.
        DatastoreQuerySpec querySpec = new DatastoreQuerySpec();
        querySpec.queryValue = spec.datastoreMor;
        querySpec.vcenterName = spec.vcenterName;
        querySpec.vcenterInstanceUuid = spec.vcenterInstanceUuid;
        // the clone is created writable; the read-only property is applied afterwards.
        Boolean readOnly = false;
        // The caller's spec is changed in place, so spec.isReadOnly reads false from here on,
        // including in the clone call below.
        if (spec.isReadOnly) {
            readOnly = spec.isReadOnly;
            spec.isReadOnly = false;
        }

        DatastoreInfoObject datastore = new DatastoreInfoObject();
        VMWareZebiDatastore ds = new VMWareZebiDatastore();
        // Every failure in this block is wrapped in a new ZebiException naming the clone and
        // snapshot, including the not-found exception thrown inside it.
        try {
            ds = queryVMWareZebiDatastore(querySpec);

            if (null != ds) {

                // make sure no migration is running for this datastore.
                checkMigrationRunning(ds.getZfsDatasetPath());

                // The plugin service's result only fills the sanClustered flag. The remaining
                // fields are read back from the new dataset afterwards.
                datastore.sanClustered= vmWareHAPluginService.cloneVMWareDatastoreSnapshot(ds, spec.snapshot.name,
                        spec.cloneName, spec.isReadOnly,spec.isCloneFromShareSetting);
            } else {
                throw new ZebiException("Datastore was not found. The host may be offline or the datastore wasn't fully registered.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
        } catch (Exception ex) {
            // The names start empty, and each read is guarded on its own. If spec.snapshot is
            // null, the error message can still be built with the clone name and an empty snapshot
            // name.
            String snapshotName = "";
            String cloneName = "";
            try {
                cloneName = spec.cloneName;
            }catch (Exception e) {}
            try {
                snapshotName = spec.snapshot.name;
            }catch (Exception e) {}
            String msg = String.format("Failed to create datastore clone (%s) from the snapshot (%s).", cloneName, snapshotName);
            logger.error(msg, ex);
            throw new ZebiException(msg, ex);
        }

        // --- retrieve the info of the newly created dataset and put it
        // into the result. Only takes care of the frequently used properties.
        try {
            // The clone shares the source's pool, container and project. So the source sub-project
            // is read only to copy those three parts, with the clone name as the dataset name.
            DatasetPath datasetPath = new DatasetPath();
            SubProject subProject = subProjectService.getSubProject(ds.getZfsDatasetPath());
            datasetPath.setPoolName(subProject.getPoolName());
            datasetPath.setContainerName(subProject.getContainerName());
            datasetPath.setProjectName(subProject.getProjectName());
            datasetPath.setDatasetName(spec.cloneName);

            // This second lookup returns the clone itself, and its mount point and type fill the
            // result.
            subProject = subProjectService.getSubProject(datasetPath.getDatasetPath());
            datastore.mountpoint = subProject.getMountPoint();

            if (subProject instanceof Volume) {
                Volume vol = (Volume) subProject;
                datastore.luid = StringUtils.lowerCase(vol.getLuName());
                datastore.selsarioDatasetPath = String.format("%s/%s/%s", datasetPath.getPoolName(), datasetPath.getProjectName(), datasetPath.getDatasetName());
                datastore.type = "SAN";
                datastore.protocol = ds.getSanProtocol();
                // A read-only request is applied to the clone now, with the override flag set and
                // readonly "on", then saved through the volume service.
                if (readOnly) {
                    vol.setOverrideReadonly(readOnly);
                    vol.setReadonly("on");
                    volumeService.saveVolume(vol);
                }
            } else {
                datastore.type = "NAS";
                datastore.selsarioDatasetPath = datasetPath.getDatasetPath();
                // The share branch applies the same read-only override and saves it through the
                // share's general properties.
                if (readOnly) {
                    Share share = (Share)subProject;
                    share.setOverrideReadonly(readOnly);
                    share.setReadonly("on");
                    subProjectService.saveGeneralPropertiesOfShare(share);
                }
            }

        } catch (Exception e) {
            logger.error("Error on fetching info from datastore ds", e);
            throw new ZebiException("Error on fetching info from datastore ds", e);
        }

        return datastore;
    }

    /**
     * Create a snapshot holding only the path and the snapshot name.
     * @param path dataset path of the snapshot
     * @param snapshotName name of the snapshot
     * @return {@link Snapshot} with only the two key values filled.
     */
    public static Snapshot createIfaSnapshot(String path, String snapshotName) {
        Snapshot snap = new Snapshot();
        snap.setPath(path);
        snap.setSnapshotName(snapshotName);
        return snap;
    }

    @Override
    public Boolean deleteDatastoreSnapshot(SnapshotDeleteSpec spec) {
        // Both checks use the request's dataset path, so a migrating dataset keeps all its
        // snapshots.
        checkUpgradeRunning();
        checkMigrationRunning(spec.selsarioDatasetPath);

        // Each target name becomes a Snapshot holding only this dataset path and that name, and
        // all of them go to the service in one call.
        vmWareHAPluginService.deleteDatastoreSnapshots(spec.selsarioDatasetPath,
                Arrays.stream(spec.targets)
                        .map( snapNameTarget -> createIfaSnapshot(spec.selsarioDatasetPath, snapNameTarget))
                        .collect( Collectors.toList() ) );
        return Boolean.TRUE;
    }

    @Override
    public Boolean querySelsarioDatasetExistance(String path) {
        // Reports whether the array has a dataset at the given path.
        return vmwarePluginService.datasetExists(path);
    }
    @Override
    public SelsarioPoolInfoObject[] querySelsarioPool(Boolean includeSystemPool) {
        List<SelsarioPoolInfoObject> res = new ArrayList<>();
        // Boolean.TRUE.equals turns a null flag into false, so system pools are left out unless
        // the caller passes true.
        for (Pool pool : poolService.getLightPoolList(Boolean.TRUE.equals(includeSystemPool))) {
            SelsarioPoolInfoObject object = new SelsarioPoolInfoObject();
            object.name = pool.getPoolName();
            object.id   = pool.getGuid();
            res.add(object);
        }
        return res.toArray(new SelsarioPoolInfoObject[0]);
    }
    @Override
    public SelsarioProjectInfoObject[] querySelsarioProject(SelsarioProjectQuerySpec spec) {
        List<SelsarioProjectInfoObject> res = new ArrayList<>();
        // Pool and protocol filters are applied by queryProjects. Name and id filtering is done
        // per project by matchesQuery.
        for (Project project : queryProjects(spec.poolName, spec.protocol)) {
            SelsarioProjectInfoObject object = new SelsarioProjectInfoObject();
            object.name = project.getProjectName();
            object.id   = project.getZfsDataSetName();
            // The id compared here is the project's ZFS dataset name.
            if (matchesQuery(spec, object)) {
                res.add(object);
            }
        }
        return res.toArray(new SelsarioProjectInfoObject[0]);
    }

    /** No query key keeps every object; the key "name" or "id" keeps the objects whose name or id is the query value. */
    private static boolean matchesQuery(QuerySpecBase spec, InfoObjectBase object) {
        // An empty query key keeps everything. The key "id", in any case, compares the id, and any
        // other key compares the name, both ignoring case. For example, key "ID" with value "p1"
        // keeps an object whose id is "P1".
        return StringUtils.isEmpty(spec.queryKey) || spec.queryValue.equalsIgnoreCase("id".equalsIgnoreCase(spec.queryKey) ? object.id : object.name);
    }

    /** The projects of the named pool (of all pools when null), of the given protocol when one is named. */
    private List<Project> queryProjects(String poolName, String protocol) {
        List<Project> res = new ArrayList<>();
        // Passes false for the same flag querySelsarioPool uses to leave out system pools. A pool
        // name must match exactly, case included.
        for (Pool pool : poolService.getLightPoolList(false)) {
            if (poolName == null || poolName.equals(pool.getPoolName())) {
                // Without a protocol the light project list is used, and with one only that
                // protocol's projects are returned.
                res.addAll(StringUtils.isEmpty(protocol) ? projectService.getLightProjectList(pool)
                        : projectService.getLightProjectListForProtocol(pool, protocol));
            }
        }
        return res;
    }
    @Override
    public SnapshotInfoObject[] queryDatastoreSnapshot(SnapshotQuerySpec spec) {

        // Every snapshot of the dataset is converted through convertToVcp2Snapshot before the
        // optional name lookup below.
        final SnapshotInfoObject[] list = vmWareHAPluginService.getSnapshotListForPath(spec.selsarioDatasetPath).stream()
                .map(VCPAPI_V2_0::convertToVcp2Snapshot)
                .collect(Collectors.toList())
                .toArray(new SnapshotInfoObject[0]);

        Arrays.sort(list, new Comparator<SnapshotInfoObject>() {
            @Override
            public int compare(SnapshotInfoObject o1, SnapshotInfoObject o2) {
                return 0;
            }
        });


        // In this query the key itself holds the snapshot name, and queryValue is not read.
        if (spec.queryKey != null && !spec.queryKey.isEmpty()) {
            for (SnapshotInfoObject infoObject : list) {
                // Names match ignoring case, and the first match is returned alone in a
                // one-element array.
                if (infoObject.name.equalsIgnoreCase(spec.queryKey)) {
                    return new SnapshotInfoObject[]{infoObject};
                }
            }

            // A named snapshot that is absent throws instead of returning an empty array.
            throw new ZebiException("Unable to locate specified snapshot: " + spec.queryKey );
        }
        return list;
    }
    @Override
    public SelsarioDatasetInfoObject[] querySelsarioDataset(SelsarioDatasetQuerySpec spec) {
        List<SelsarioDatasetInfoObject> res = new ArrayList<>();
        for (Project project : queryProjects(spec.poolName, spec.protocol)) {
            // A project filter must equal the project name exactly. A null project filter keeps
            // every project.
            if (spec.project != null && !spec.project.equals(project.getProjectName())) {
                continue;
            }
            for (SubProject sub : subProjectService.getShareAndVolumeList(project, true, false)) {
                boolean volume = sub instanceof Volume;
                // With a type given, a volume is kept only for ISCSI_LUN or FC_LUN, and a share
                // only for any other type. For example, FC_LUN drops every share.
                if (spec.type != null && volume != (spec.type == SelsarioDatasetType.ISCSI_LUN || spec.type == SelsarioDatasetType.FC_LUN)) {
                    continue;
                }
                SelsarioDatasetInfoObject object = new SelsarioDatasetInfoObject();
                object.name          = sub.getName();
                object.id            = sub.getGuid();
                object.path          = sub.getZfsDataSetName();
                object.parentPool    = project.getPoolName();
                object.parentProject = project.getProjectName();
                // The id is the sub-project's GUID, so key "id" filters by GUID and any other key
                // filters by name.
                if (matchesQuery(spec, object)) {
                    res.add(object);
                }
            }
        }
        return res.toArray(new SelsarioDatasetInfoObject[0]);
    }
    @Override
    public IPublicAPI_V2_2.FloatingIP_V2_2[] getFloatingIPList()  { return this.api_v2_2.getFloatingIPList(""); }
    @Override
    public String getSystemOSVersion() {
        // Reads the single ZEBI_GUI_VERSION property, and the first returned entry is taken as the
        // version.
        String[] properties = { "ZEBI_GUI_VERSION" };
        String[] list = this.api_v2_2.listSystemProperties(properties);
        String version = list[0];
        logger.info("zebi gui version: {}", version);
        return version;
    }

    /**
     * installs or uninstalls the VAAI plugin on the ESX host.
     * @param spec
     */
    @Override
    public String patchVAAIFromIFA(VAAIPatchSpec spec) {
        checkUpgradeRunning();
        VMWareServer     server = getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid);
        // Any operation other than INSTALL uninstalls the VAAI plugin. The host is built from the
        // target name and the VIB acceptance level.
        if (spec.ops == PluginOperationType.INSTALL) {
            vmWareAccessService.installVAAIPlugin(server, convertToLegacyVMWareHost(spec));
        } else {
            vmWareAccessService.uninstallVAAIPlugin(server, convertToLegacyVMWareHost(spec));
        }
        return "";
    }

    /**
     * adds selsario satp rules on the esx host. Only the install operation is supported.
     * @param spec
     */
    @Override
    public String patchSATPRules(SATPPatchSpec spec) {
        checkUpgradeRunning();
        VMWareServer     server = getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid);
        // Only INSTALL adds the SATP rules. Other operations change nothing and return "Not
        // supported".
        if (spec.ops == PluginOperationType.INSTALL) {
            vmWareHAPluginService.addEsxSatpRules(server, convertToLegacyVMWareHost(spec));
            return "Success";
        } else {
            return "Not supported";
        }
    }

    @Override
    public String configureVMwareServer(SelsarioESXiServerConfigSpec spec) {
        checkUpgradeRunning();
        VMWareServer     server = getVMwareServer(spec.vcenterName, spec.vcenterInstanceUuid);
        // The host carries the target name, FC and NFS queue depths, NFS timing values and vSphere
        // version from the spec.
        vmWareHAPluginService.saveEsxSettings(server, convertToLegacyVMWareHost(spec));
        return "Success";
    }

    @Override
    public ESXiServerInfoObject queryVMwareServer(VMwareServerQuerySpec spec) {
        VMWareServer     server = getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid);
        // The credentials and ESXi name come from the request, and the service returns a host
        // object filled with the current settings.
        VMWareHost vh = new VMWareHost();
        vh.setUsername(spec.username);
        vh.setPassword(spec.password);
        vh.setEsxServerName(spec.esxiServerName);
        vh.setVersion(spec.version);

        vh = vmWareHAPluginService.getEsxSettings(server, vh);
        ESXiServerInfoObject res = new ESXiServerInfoObject();
        res.name = vh.getEsxServerName();
        res.installedVAAIVerison = vh.getVaaiPluginVersion();
        res.selsarioSATPSupportability =  vh.getIsSatpRulesAdded();
        res.advancedOptions = new HashMap<>();
        // The FC maximum queue depth is reported under the ESXi advanced option name
        // Disk.SchedNumReqOutstanding.
        res.advancedOptions.put("Disk.SchedNumReqOutstanding", vh.getFcMaxQueueDepth());
        return res;
    }

    @Override
    public LuIDInfoObject fetchAllDiskLuIDs() {
        // Wraps the service's nested map unchanged in the info object.
        Map<String,Map<String,String>> res = vmWareHAPluginService.fetchAllDiskLuIDs();
        LuIDInfoObject object = new LuIDInfoObject();
        object.luIDs = res;
        return object;
    }
    @Override
    public SystemInfoObject fetchSystemInfo() {
        SystemInfoObject infoObject = new SystemInfoObject();
        // Returns the latest stored data of the system info dashboard widget.
        infoObject.systemInfo = dashboardService.fetchLatestDataForWidget("SYSTEM_INFO_WIDGET");
        return infoObject;
    }

    @Override
    public SharePathInfoObject fetchAllSharepath() {
        SharePathInfoObject infoObject = new SharePathInfoObject();
        // Wraps the service's share path map unchanged in the info object.
        infoObject.sharePathMap = vmWareHAPluginService.fetchAllSharepath();
        return infoObject;
    }

    @Override
    public List<String> getVmwareExtensionList(String vcenter) {
        // With a null instance UUID, getVMwareServer goes straight to the lookup by name.
        return getVmwareExtensionList(vcenter, null);
    }

    @Override
    public List<String> getVmwareExtensionList(String vcenter,String instanceUuid) {
        Extension[] list = vmWareHAPluginService.getVmwareExtensionList(getVMwareServer(vcenter,instanceUuid));
        // Only each extension's key is returned.
        return Arrays.stream(list).map( item -> item.key).collect(Collectors.toList());
    }

    // =============================== helpers =====================================================================================


    /**
     * convert DatastoreProvisionSpec to VMWareZebiDatastore
     * @param spec
     * @param server
     */
    private VMWareZebiDatastore convertToVMWareZebiDatastore(DatastoreProvisionSpec spec, VMWareServer server) {

        /**
         * map fields from the two class
         */
        VMWareZebiDatastore ds = new VMWareZebiDatastore();
        // Every declared field of the datastore, keyed by name, is a possible copy target.
        final Map<String,Field> dsFieldMap = Arrays.stream(VMWareZebiDatastore.class.getDeclaredFields())
                .collect(Collectors.toMap(Field::getName, Function.identity()));
        // Only fields declared in DatastoreProvisionSpec itself that are non-null on this spec are
        // copied, and inherited fields are not included. isInstancePropertyNotNull drops fields it
        // cannot read.
        final Map<String,Field> specFieldMap = Arrays.stream(DatastoreProvisionSpec.class.getDeclaredFields())
                .filter(field -> isInstancePropertyNotNull(field,spec))
                .collect(Collectors.toMap(Field::getName, Function.identity()));
        for (Map.Entry<String, Field> e : specFieldMap.entrySet()) {
            // These names are matched ignoring case. They are either passed to the plugin service
            // as separate arguments or handled after the loop, and everything else is copied by
            // name.
            if(e.getKey().equalsIgnoreCase("vcentername")
            || e.getKey().equalsIgnoreCase("vcenterinstanceuuid")
            || e.getKey().equalsIgnoreCase("inheritNFSPropertiesFromProject")
            || e.getKey().equalsIgnoreCase("thinProvisioning")
            || e.getKey().equalsIgnoreCase("inheritSANITViewFromProject")
            || e.getKey().equalsIgnoreCase("poolName")
            || e.getKey().equalsIgnoreCase("projectName")
            || e.getKey().equalsIgnoreCase("nfsV4ServiceIPs")) {
                // skip vcenter identification
                // skip inheritNFSProperties/SanIt and thinProvisioning - passed separately, not datastore properties
                // skip poolName - which is Array ZFS org identification
                // skip projectName - which is Array ZFS org identification
                // skip nfsV4ServiceIPs - mapped below
            } else {
                try {
                    // The target is the datastore field with exactly the same name as the spec
                    // field, and setAccessible allows writing private fields.
                    final Field f = dsFieldMap.get(e.getKey());
                    f.setAccessible(true);
                    f.set(ds, e.getValue().get(spec));
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
				}
			}
        }

		// NFS v4 service IPs
        if (StringUtil.isArrayEmpty(spec.nfsV4ServiceIPs) && !StringUtil.isWhite(spec.nasProtocol) && spec.nasProtocol.toUpperCase().startsWith("NFS4")) {
            // for NFS4 datastores without service IPs, fall back to the service IP
			spec.nfsV4ServiceIPs = new String [] { spec.serviceIp };
		}

		// When the NFS4 fallback above ran, the list holds only serviceIp. For example,
		// nasProtocol "nfs4" with no IPs yields one entry, while "NFS3" yields none. Each IP is
		// appended to the datastore's own list.
		if (!StringUtil.isArrayEmpty(spec.nfsV4ServiceIPs)) {
		    for (String nfsV4ServiceIP : spec.nfsV4ServiceIPs) {
                ds.getNfsV4ServiceIPs().add(nfsV4ServiceIP);
            }
        }

        /**
         * map additional fields
         */
        VMWareHost vh = new VMWareHost();
        // The ESX host is the first entry of the comma-separated shared hosts, so "esx1,esx2"
        // gives "esx1". A spec with no sharedHosts throws here.
        vh.setEsxServerName(spec.sharedHosts.split(",")[0]);
        vh.setParentId(server.getId());
        ds.setVmwareHost(vh);
        // The sub-project path leaves out the container, as pool/project/name.
        String subproj = spec.poolName + "/" + spec.projectName + "/" + spec.name;
        ds.setSubproject(subproj);

        return ds;
    }

    /**
     * Filter used by the provisioning converter. A field that cannot be read is logged and treated
     * as null, so it is not copied.
     */
    public boolean isInstancePropertyNotNull(Field f, Object o) {
        try {
            return f.get(o) != null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * convert DatastoreDeleteSpec to VMWareZebiDatastore
     * @param spec
     */
    private VMWareZebiDatastore convertToVMWareZebiDatastore(DatastoreDeleteSpec spec) {

        // Built from the delete spec, and used by deleteDatastore only to remove the vCenter
        // datastore.
        VMWareZebiDatastore vmzd = new VMWareZebiDatastore();
        vmzd.setName(spec.targetName);
        // All hosts are joined with commas, and the first one also becomes the ESX host below.
        vmzd.setSharedHosts(Arrays.stream(spec.hosts).collect(Collectors.joining(",")));
        vmzd.setType(spec.storageType);
        VMWareHost vh = new VMWareHost();
        // An empty hosts array throws here.
        vh.setEsxServerName(spec.hosts[0]);
        VMWareServer     server = getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid);
        vh.setParentId(server.getId());
        vmzd.setVmwareHost(vh);

        // convert the dataset path to zfsdataset path.
        String[] strs   = spec.selsarioDatasetPath.split("/");
        // Leaves out the second segment of the four-part dataset path. For example,
        // "pool1/Local/proj1/ds1" becomes "pool1/proj1/ds1". Paths with fewer than four segments
        // throw.
        String subproj = strs[0] + "/" + strs[2] + "/" + strs[3];
        vmzd.setSubproject(subproj);
        return vmzd;
    }


    /**
     * convert DSAlarmQuerySpec to VMWareZebiDatastore
     *
     * @param spec
     */
    private VMWareZebiDatastore convertToVMWareZebiDatastore(DSAlarmQuerySpec spec) {

        // The alarm query needs only the datastore name and the first host under the resolved
        // vCenter.
        VMWareZebiDatastore vmzd = new VMWareZebiDatastore();
        vmzd.setName(spec.dsName);
        VMWareHost vh = new VMWareHost();
        vh.setEsxServerName(spec.hosts[0]);
        VMWareServer     server = getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid);
        vh.setParentId(server.getId());
        vmzd.setVmwareHost(vh);

        return vmzd;
    }

    /**
     * convert DSUpdateAlarmSpec to VMWareZebiDatastore
     *
     * @param spec
     */
    private VMWareZebiDatastore convertToVMWareZebiDatastore(DSUpdateAlarmSpec spec) {

        VMWareZebiDatastore vmzd = new VMWareZebiDatastore();
        vmzd.setName(spec.dsName);
        // Same mapping as updateUsageAlarm uses locally: red is the alert threshold, yellow the
        // warning threshold, and isEnabled the alarm switch.
        vmzd.isAlarmEnabled = spec.isEnabled;
        vmzd.setDiskUsageAlertThreshold(spec.red);
        vmzd.setDiskUsageWarningThreshold(spec.yellow);

        VMWareHost vh = new VMWareHost();
        vh.setEsxServerName(spec.hosts[0]);
        VMWareServer     server = getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid);
        vh.setParentId(server.getId());
        vmzd.setVmwareHost(vh);

        return vmzd;
    }

    /**
     * convert DSAlarmDeleteSpec to VMWareZebiDatastore
     *
     * @param spec
     */
    private VMWareZebiDatastore convertToVMWareZebiDatastore(DSAlarmDeleteSpec spec) {

        // Same shape as the alarm query conversion. Deletion needs no thresholds.
        VMWareZebiDatastore vmzd = new VMWareZebiDatastore();
        vmzd.setName(spec.dsName);
        VMWareHost vh = new VMWareHost();
        vh.setEsxServerName(spec.hosts[0]);
        VMWareServer server = getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid);
        vh.setParentId(server.getId());
        vmzd.setVmwareHost(vh);

        return vmzd;
    }

    /**
     * Returns a function that builds a fresh T from the supplier and then passes each input value
     * to the setter. For example, createAndSet(Snapshot::new, Snapshot::setSnapshotName) maps "s1"
     * to a Snapshot named "s1".
     */
    public static <T, V> Function<V, T> createAndSet(Supplier<? extends T> constructor, BiConsumer<? super T, ? super V> setter) {
        return v -> {
            T t = constructor.get();
            setter.accept(t, v);
            return t;
        };
    }

    /**
     * A null snapshot yields an info object with every field left unset instead of throwing.
     */
    public static SnapshotInfoObject convertToVcp2Snapshot(Snapshot snapshot) {
        SnapshotInfoObject snapshotInfoObject = new SnapshotInfoObject();
        if (snapshot != null) {
            snapshotInfoObject.name = snapshot.getSnapshotName();
            snapshotInfoObject.path = snapshot.getPath();
            // A missing quiesce status reads as QUIESCE_NONE, the same as an explicit "no".
            if (snapshot.getQuiesceStatus() == null) {
                snapshotInfoObject.quiesceStatus = SelsarioSnapshotStatus.QUIESCE_NONE;
            } else {
                // Matching is case-insensitive, so "Yes" and "YES" both mean QUIESCE_SUCCEED. Any
                // unlisted value leaves the status null.
                switch (snapshot.getQuiesceStatus().toLowerCase()) {
                    case "yes":
                        snapshotInfoObject.quiesceStatus = SelsarioSnapshotStatus.QUIESCE_SUCCEED;
                        break;
                    case "no":
                        snapshotInfoObject.quiesceStatus = SelsarioSnapshotStatus.QUIESCE_NONE;
                        break;
                    case "failed":
                        snapshotInfoObject.quiesceStatus = SelsarioSnapshotStatus.QUIESCE_FAILED;
                        break;
                    case "partial":
                        snapshotInfoObject.quiesceStatus = SelsarioSnapshotStatus.QUIESCE_PARTIAL;
                        break;
                    default:
                        snapshotInfoObject.quiesceStatus = null;
                }
            }
            snapshotInfoObject.refSpace = snapshot.getRefSpace();
            snapshotInfoObject.usedSpace = snapshot.getUsedSpace();
            // The creation time is parsed with the snapshot service's format and reformatted. With
            // a null logger, a parse failure quietly keeps the original string.
            snapshotInfoObject.snapshotCreationTime = convertToRfc3339DateFormat(snapshot.getSnapshotCreationTime(),
                    SnapshotService.getSnapshotSimpleDateFormat(), null);
        }
        return snapshotInfoObject;
    }

    /**
     * Returns the input unchanged when it cannot be parsed, logging only if a logger is supplied.
     */
    public static String convertToRfc3339DateFormat(String timeIn, SimpleDateFormat timeInFormat, Logger logger) {
        String convertedTime = timeIn;
        try {
            Date dateObject = timeInFormat.parse(timeIn);
            // Convert time to RFC3339 compliant date format, e.g. "2019-05-11T18:00:01+00:00"
            SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            // A new formatter is made on each call because SimpleDateFormat holds mutable state.
            // It formats in the JVM's default time zone.
            convertedTime = newDateFormat.format(dateObject);
        }
        catch (ParseException ex) {
            if (logger != null) {
                logger.error("Unable to convert date format for time {}.", timeIn, ex);
            }
        }
        return convertedTime;
    }

    /**
     * Maps the ESXi configuration spec onto the host fields that saveEsxSettings reads.
     */
    public static VMWareHost convertToLegacyVMWareHost(SelsarioESXiServerConfigSpec spec) {
        VMWareHost host = new VMWareHost();
        host.setEsxServerName(spec.target);
        host.setFcMaxQueueDepth(spec.FcMaxQueueDepth);
        host.setNfsDeleteRPCTimeout(spec.NFSDeleteRPCTimeout);
        host.setNfsHeartbeatFrequency(spec.NFSHeartbeatFreq);
        host.setNfsMaxQueueDepth(spec.NFSMaxQueueDepth);
        host.setVersion(spec.targetVsphereVersion);
        return host;
    }

    /**
     * The VAAI calls need only the target host name and the VIB acceptance level.
     */
    private static VMWareHost convertToLegacyVMWareHost(VAAIPatchSpec spec) {
        VMWareHost host = new VMWareHost();
        host.setEsxServerName(spec.target);
        host.setVibAcceptanceLevel((spec.hostAcceptanceLevel));
        return host;
    }

    /**
     * The SATP rule installation needs the target host name and its login credentials.
     */
    private static VMWareHost convertToLegacyVMWareHost(SATPPatchSpec spec) {
        VMWareHost host = new VMWareHost();
        host.setEsxServerName(spec.target);
        host.setUsername(spec.username);
        host.setPassword(spec.password);
        return host;
    }
    /**
     * convert ReconfigureDatastoreSpec to VMWareZebiDatastore
     * @param spec
     */
    private VMWareZebiDatastore convertToVMWareZebiDatastore(ReconfigureDatastoreSpec spec) {
        // The hosts are joined with commas for the datastore, and the first one becomes the ESX
        // host. An empty hosts array throws.
        VMWareZebiDatastore datastore = new VMWareZebiDatastore();
        datastore.setSharedHosts(Arrays.stream(spec.hosts).collect(Collectors.joining(",")));
        datastore.setType(spec.storageType);
        datastore.setName(spec.datastoreName);
        datastore.setSubproject(spec.subprojectPath);
        VMWareHost host = new VMWareHost();
        host.setEsxServerName(spec.hosts[0]);
        VMWareServer     server = getVMwareServer(spec.vcenterName,spec.vcenterInstanceUuid);
        host.setParentId(server.getId());
        datastore.setVmwareHost(host);
        return datastore;
    }

    /**
     * convert DSUsageQuerySpec to VMWareZebiDatastore
     * @param spec
     */
    private VMWareZebiDatastore convertToVMWareZebiDatastore(DSUsageQuerySpec spec) {
        // The only converter that does not resolve a vCenter. The type and sub-project path are
        // enough for the usage query.
        VMWareZebiDatastore datastore = new VMWareZebiDatastore();
        datastore.setType(spec.storageType);
        datastore.setSubproject(spec.subproject);

        return datastore;
    }

    /**
     * Copies the project fields the plugin shows into a VCPProject for getIFATopologicalData.
     */
    private VCPProject getVCPProject(Project project){
        VCPProject vcpProject = new VCPProject();
        vcpProject.guid = project.getGuid();
        vcpProject.localDataset = project.isLocalDataset();
        vcpProject.mountPoint = project.getMountPoint();
        vcpProject.poolName = project.getPoolName();
        vcpProject.projectName = project.getProjectName();
        vcpProject.intendedProtocolList = project.getIntendedProtocolList();
        vcpProject.purpose = project.getPurpose();
        return vcpProject;
    }


    public int registerArray(){
        return 0;
    }

    /**
     * @apiNote Checks if VCCI is configured. If {@param spec.connect} is true, also checks that connection is available.
     * @return true if every requested vcenter has a VMWareServer definition and, optionally, is accessible; otherwise an exception is thrown.
     */
    @Secured("method#app_aware/vmware#read")
    @Override
    public boolean isVCCIConfigured(VMwareServerQuerySpec spec) {
        // Each requested vCenter is checked in turn, and the first one that fails throws, so true
        // means all of them passed.
        VMWareServer vmWareServer = null;
        try {
            validateVMwareServerQuerySpec(spec);
            logger.trace(String.format("ENTER: isVCCIConfigured connect:%b vcenters:%d", spec.connect, spec.vcenters.size()));
            for (VCenterInfo vcenter : spec.vcenters) {
                try {
                    vmWareServer=null;
                    // The instance UUID is tried first, and the stored password is decrypted only
                    // when a connection test will follow.
                    if (!StringUtils.isEmpty(vcenter.vcenterInstanceUuid)) {
                        List<VMWareServer> vmWareServers = vmWareServerDao.findByInstanceUuid(vcenter.vcenterInstanceUuid);
                        vmWareServer = vmWareServers.size() > 0 ? vmWareServers.get(0) : null;
                        if (spec.connect & vmWareServer != null) {
                            // decrypt password to feed underlying tasks.
                            vmWareServer.setPassword(encryptor.decrypt(vmWareServer.getPassword()));
                        }
                    }
                    // Without a UUID match, the vCenter is looked up by name through the access
                    // service.
                    if (null == vmWareServer) {
                        vmWareServer = vmWareAccessService.getCurrentVcenter(vcenter.vcenterName);
                    }
                    if (null == vmWareServer) {
                        throw new ZebiException("Failed to find array connection to: " + vcenter.vcenterName);
                    }
                    // With connect set, the stored credentials are tested against the vCenter, and
                    // a failed connection throws.
                    if (spec.connect) {
                        vmWareAccessService.testVMWareServerConnect(vmWareServer);
                    }
                }
                catch (ZebiException exZ) {
                    logger.error("Unable to verify (exZ) vCenter credentials while trying to connect to server " + vcenter.vcenterName, exZ);
                    throw exZ;
                }
                catch (Exception ex) {
                    logger.error("Unable to verify (ex) vCenter credentials while trying to connect to server " + vcenter.vcenterName, ex);
                    // Other exceptions are wrapped, and the message names only the exception
                    // class, not its text.
                    throw new ZebiException(String.format("Unable to verify vCenter [%s] connection, error: %s", vcenter.vcenterName, ex.getClass().getSimpleName()), ex);
                }
            }
        } catch (ZebiException e) {
            throw e;
        }
        return true;
    }

    /**
     * Share the vcenter credentials, encrypted with the given public key, through the named customization spec.
     * @param spec
     * @return true if the credentials were stored in the customization spec.
     */
    @Secured("method#app_aware/vmware#update")
    @Override
    public boolean shareVCCI(VMwareServerQuerySpec spec) {
        try {
            validateVMwareServerQuerySpec(spec);
            // Only the first vCenter of the request is used, looked up by UUID and then by name.
            List<VMWareServer> vmWareServers = vmWareServerDao.findByInstanceUuid(spec.vcenters.get(0).vcenterInstanceUuid);
            VMWareServer vmWareServer = vmWareServers.size() > 0 ? vmWareServers.get(0) : null;
            if (vmWareServer == null) {
                vmWareServer = vmWareAccessService.getCurrentVcenter(spec.vcenters.get(0).vcenterName);
            } else {
                // decrypt password to feed underlying tasks.
                vmWareServer.setPassword(encryptor.decrypt(vmWareServer.getPassword()));
            }
            // An unknown vCenter returns false instead of throwing.
            if (vmWareServer == null) {
                return false;
            }

            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM_MODE);

            byte[] decoded = Base64.getDecoder().decode(spec.publicKey);
            // The caller's key arrives as Base64 text of X.509-encoded bytes, the same form
            // getKeyForVCCI returns.
            PublicKey key = KeyFactory.getInstance(ENCRYPTION_ALGORITHM).generatePublic(new X509EncodedKeySpec(decoded));

            cipher.init(Cipher.ENCRYPT_MODE, key);

            // The payload is the username, a newline, then the password. configureVCCI splits on
            // that newline after decrypting.
            String credentials = vmWareServer.getUsername() + "\n" + vmWareServer.getPassword();
            // getBytes uses the platform default charset, and configureVCCI decodes with new
            // String, also in the default charset.
            byte[] encryptedBytes = cipher.doFinal(credentials.getBytes());

            byte []encoded = Base64.getEncoder().encode(encryptedBytes);

            // The Base64 text of the ciphertext goes into the named customization spec.
            // setCustomSpec returns false on any vCenter error.
            return setCustomSpec(vmWareServer, spec.encryptData, encoded);

        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException | BadPaddingException
                | IllegalBlockSizeException | InvalidKeySpecException e) {
            logger.error("Unable to send vCenter credentials due to encryption problem.", e);
        }
        catch (ZebiException e) {
            logger.error("Unable to send vCenter credentials.", e);
        }
        return false;
    }

    /**
     * Sets custom spec using vCenter credentials.
     * Used to send credentials from array to plugin.
     * @param vmWareServer
     * @param customSpecName
     * @param encoded encrypted and Base64 encoded credentials
     * @return True if successfully set.
     */
    private boolean setCustomSpec(VMWareServer vmWareServer, String customSpecName, byte[] encoded) {
        // Runs before the try, so an upgrade in progress throws out of here. shareVCCI catches
        // that ZebiException and returns false.
        checkUpgradeRunning();

        VMWareConnection con = null;
        try {
            // Opens a fresh vCenter connection for this one update. The finally block below closes
            // it.
            con = vmWareAccessService.connect(vmWareServer, new ArrayList<>());

            CustomizationSpecItem item = con.getCustomizationSpecManager().getCustomizationSpec(customSpecName);
            CustomizationSpec spec = item.getSpec();
            // The Base64 ciphertext bytes are placed in the spec's encryption key field, and the
            // whole item is written back.
            spec.setEncryptionKey(encoded);
            con.getCustomizationSpecManager().overwriteCustomizationSpec(item);
            return true;
        }
        catch (NoPermission np){
            logger.error("Unable to update the custom spec: Permission Denied.", np);
        }
        catch (NotFound nf){
            logger.error("Unable to update the custom spec: Spec not found.", nf);
        }
        catch (Exception e) {
            logger.error("Unable to update the custom spec", e);
        }
        finally {
            // Disconnect errors are only logged at debug level, so they never replace the method's
            // result.
            try {
                if (con !=null) {
                    con.disconnect();
                }
            }
            catch (Exception ex) {
                logger.debug("Error disconnecting from vmware server", ex);
            }
        }
        // Reached after any of the caught errors, so a failure shows up only as false and in the
        // log.
        return false;
    }

    /**
     * Receive shared vCenter credentials.
     * Accepting and configuring multiple vcenters is supported.
     * @param spec
     * @return true if successfully registered.
     */
    @Secured("method#app_aware/vmware#update")
    @Override
    public boolean configureVCCI(VMwareServerQuerySpec spec) {
        // Receiving end of the exchange. It needs a key pair issued by getKeyForVCCI for the same
        // vCenter UUID within the last AUTH_KEY_TIMEOUT_MILLISECONDS, that is 300000 ms.
        try {
            validateVMwareServerQuerySpec(spec);

            byte[] decoded = Base64.getDecoder().decode(spec.publicKey);
            PublicKey key = KeyFactory.getInstance(ENCRYPTION_ALGORITHM).generatePublic(new X509EncodedKeySpec(decoded));
            KeyPairWithTimeStamp keyPairWithTimeStamp;
            // The key pair is removed as it is read, so each issued key works once only, even if a
            // later check fails. The lookup depends on the rebuilt PublicKey being equal to the
            // stored one.
            synchronized (auth_encryption_keys) {
                keyPairWithTimeStamp = auth_encryption_keys.remove(key);
            }
            Date currentTimeStamp = new Date();

            // Empty encrypted data returns false, but only after the key has already been used up.
            if (StringUtils.isEmpty(spec.encryptData)) {
                return false;
            }

            // The pair must exist, belong to the first requested vCenter's UUID, and be at most
            // 300000 ms old. For example, a key issued 400000 ms ago fails with "Invalid key",
            // while one issued 200000 ms ago passes.
            if ((keyPairWithTimeStamp == null) || (!StringUtils.equals(keyPairWithTimeStamp.vcenter, spec.vcenters.get(0).vcenterInstanceUuid)) || (currentTimeStamp.getTime() - keyPairWithTimeStamp.timestamp.getTime() > AUTH_KEY_TIMEOUT_MILLISECONDS)) {
                throw new ZebiException("Invalid key");
            }

            Cipher decryptCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM_MODE);
            // Decrypts with the private half of the issued pair, so only data encrypted with the
            // matching public key decrypts.
            decryptCipher.init(Cipher.DECRYPT_MODE, keyPairWithTimeStamp.kp.getPrivate());
            byte[] decryptedBytes = decryptCipher
                    .doFinal(Base64.getDecoder().decode(spec.encryptData.getBytes()));

            String decrypted = new String(decryptedBytes);
            // The first line is the username and the second the password, the layout shareVCCI
            // produces.
            String[] split = decrypted.split("\n");
            String username = split[0];
            String password = split[1];

            // The same credentials are saved for every requested vCenter, and each is
            // connection-tested before its save.
            for (VCenterInfo vcenter : spec.vcenters) {
                VMWareServer vmWareServer = new VMWareServer();
                vmWareServer.setHostname(vcenter.vcenterName);
                vmWareServer.setUsername(username);
                vmWareServer.setPassword(password);

                vmWareAccessService.testVMWareServerConnect(vmWareServer);
                try {
                    vmWareAccessService.saveVMWareServerDefinition(vmWareServer);
                }
                catch (ZebiException e) {
                    // An already existing definition is accepted, so repeating the exchange for a
                    // registered vCenter still succeeds.
                    if (!ZebiErrorCode.EZEBI_RESOURCE_EXIST.equals(e.getZebiErrorCode())) {
                        throw e;
                    }
                }
            }
        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException | IllegalBlockSizeException
                | BadPaddingException | InvalidKeySpecException | IllegalArgumentException e) {
            // IllegalArgumentException is caught too because Base64 decoding throws it on
            // malformed text. These decryption-side failures return false, while ZebiExceptions
            // propagate.
            logger.error("Unable to receive vCenter credentials due to decryption problem.", e);
            return false;
        }
        catch (ZebiException e) {
            logger.error("Unable to register vCenter credentials, user action needed.", e);
            throw e;
        }
        return true;
    }

    /**
     * Request encryption key.
     *
     * @param spec
     * @return Base64 encoded public key for encrypting vCenter credentials, null in case of error.
     */
    @Secured("method#app_aware/vmware#update")
    @Override
    public String getKeyForVCCI(VMwareServerQuerySpec spec) {
        // Issues a single-use key for configureVCCI, tied to the first requested vCenter's
        // instance UUID and the time of issue.
        KeyPairGenerator kpg;
        try {
            validateVMwareServerQuerySpec(spec);

            kpg = KeyPairGenerator.getInstance(ENCRYPTION_ALGORITHM);
            kpg.initialize(ENCRYPTION_KEYSIZE);

            KeyPair kp = kpg.generateKeyPair();
            PublicKey publicKey = kp.getPublic();
            // The map keeps insertion order and drops its eldest entry once it holds more than
            // MAX_KEY_ENTRIES. For example, after keys A and B, issuing C drops A, and
            // configureVCCI with A then fails as an invalid key.
            synchronized (auth_encryption_keys) {
                auth_encryption_keys.put(publicKey, new KeyPairWithTimeStamp(kp, new Date(), spec.vcenters.get(0).vcenterInstanceUuid));
            }
            // The X.509 encoding of the RSA public key, as Base64 text, is what configureVCCI and
            // shareVCCI decode.
            return Base64.getEncoder().encodeToString(publicKey.getEncoded());

        } catch (NoSuchAlgorithmException e) {
            logger.error("Unable to create public key.", e);
            return null;
        }
    }

    @Override
    public void uninstallSelsarioLegacyPlugin(VMwareServerQuerySpec spec) {
        // Records a ZebiException from either step instead of stopping, so the plugin type check
        // still runs after a failed V1 unregistration.
        ZebiException lastError=null;
        validateVMwareServerQuerySpec(spec);

        checkUpgradeRunning();
        VMWareServer vmWareServer = null;

        // attempt uninstall V1
        try {
            // Only the first requested vCenter is handled. If it cannot be resolved, vmWareServer
            // stays null for the type check below.
            vmWareServer = getVMwareServer(spec.vcenters.get(0).vcenterName,spec.vcenters.get(0).vcenterInstanceUuid);
            pluginRegService.unRegisterSelsarioPlugin_V1(vmWareServer);
        }
        catch (ZebiException exZebi) {
            // if V1 plugin was not found, continue processing
            logger.trace("Unable to uninstall Selsario plugin V1. zebiEx", exZebi);
            // A V1 plugin that is not found counts as already uninstalled. Any other error code is
            // kept as lastError.
            if (!exZebi.getCode().equals(ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.toString())) {
                lastError = exZebi;
            }
        }
        catch (Exception ex1){
            logger.error("Unable to uninstall Selsario plugin V1.", ex1);
            throw new ZebiException("Error processing request to uninstall V1 plugin. Message: " + ex1.getMessage());
        }

        // new plugin type validation required after V1 uninstall attempt
        try {
            logger.trace(String.format("uninstallSelsarioLegacyPlugin, verifing plugin type:%s ver:%s", spec.pluginType, spec.pluginVersion));
            // A failure here overwrites any error recorded by the V1 step, so the type check error
            // wins when both fail.
            pluginRegService.verifyExistingPluginType(spec.pluginType, spec.pluginVersion, vmWareServer);
        }
        catch (ZebiException exZebi) {
            logger.error("Error verify plugin type. zebiEx", exZebi);
            lastError = exZebi;
        }
        catch (Exception ex2){
            logger.error("Unable to verify existing plugin type, ex2.", ex2);
            throw new ZebiException("Error processing request to verify plugin type. Message: " + ex2.getMessage());
        }

        // rethrow the last recorded ZebiException of the two steps
        if (null != lastError) {
            logger.trace("uninstallSelsarioLegacyPlugin, return, throwing last error", lastError);
            throw lastError;
        }
    }

    private void validateVMwareServerQuerySpec(VMwareServerQuerySpec spec) {
        // backward compatibility
        if (spec.vcenters==null || spec.vcenters.isEmpty()) {
            // Backward compatibility: a request without a vCenter list gets a one-entry list built
            // from its single name and UUID fields. Every later get(0) then has an entry.
            spec.vcenters = new ArrayList<>(MAX_KEY_ENTRIES);
            spec.vcenters.add(new VCenterInfo(spec.vcenterName,spec.vcenterInstanceUuid ));
        }
    }

    @Override
    public Object getCloneListForSnapshots(QueryCloneListSpec spec) {
        // Each name becomes a Snapshot holding only that name, with no path, and the data path is
        // passed separately.
        List<Snapshot> deleteSnapshotList = new ArrayList<>();
        for (String snapshotName : spec.snapshotNames) {
            Snapshot snapshot = new Snapshot();
            snapshot.setSnapshotName(snapshotName);
            deleteSnapshotList.add(snapshot);
        }
        return vmWareHAPluginService.getCloneListForSnapshots(spec.datapath, deleteSnapshotList);
    }
    /**
     * Retrieve array's unique identifier.
     * @return ZEBI_GUI_VERSION, INTELLIFLASH_ARRAY_GUID, HOST_DISPLAY_NAME and FCSUPPORT
     */
    @Override
    public Map<String, String> getArrayInfo() {
        try {
            Map<String, String> arrayInfoMap = new HashMap<String, String>();
            // The two properties come back in request order, so index 0 is the version and index 1
            // the array GUID.
            String[] propIDs = {"ZEBI_GUI_VERSION", "INTELLIFLASH_ARRAY_GUID"};
            String[] properties = api_v2_2.listSystemProperties(propIDs);
            arrayInfoMap.put("ZEBI_GUI_VERSION", properties[0]);
            arrayInfoMap.put("INTELLIFLASH_ARRAY_GUID", properties[1]);
            // The display host name and the FC support flag come from other services, and the flag
            // is stored as "true" or "false".
            arrayInfoMap.put("HOST_DISPLAY_NAME", dashboardService.getDisplayHostname());
            arrayInfoMap.put("FCSUPPORT", String.valueOf(vmwarePluginService.isFCSupportedOnZebi()));
            logger.debug("array info: {}", arrayInfoMap.toString());
            return arrayInfoMap;
        }
        catch (ZebiException e) {
            throw e;
        }
        catch (Throwable th) {
            logger.error("Unable to get system info", th);
            // Any other Throwable, errors included, is logged and wrapped with its message, and
            // ZebiExceptions pass through unchanged.
            throw new ZebiException("Error processing request to get array properties. Message: " + th.getMessage());
        }
    }

    /**
     * @return true if the array is marked as registered with vcenter, false otherwise or if the vcenter cannot be found.
     */
    @Secured("method#app_aware/vmware#read")
    @Override
    public boolean getArrayRegistered (VMwareServerQuerySpec spec) {
        try {
            validateVMwareServerQuerySpec(spec);
            // Looks up by UUID first and then by name. A lookup failure counts as not registered,
            // so this returns false instead of throwing.
            VMWareServer vmWareServer = null;
            if (!StringUtils.isEmpty(spec.vcenters.get(0).vcenterInstanceUuid)) {
                List<VMWareServer> vmWareServers = vmWareServerDao.findByInstanceUuid(spec.vcenters.get(0).vcenterInstanceUuid);
                vmWareServer = vmWareServers.size() > 0 ? vmWareServers.get(0) : null;
            }
            if (vmWareServer == null) {
                vmWareServer = vmWareAccessService.getCurrentVcenter(spec.vcenters.get(0).vcenterName);
            }
            return vmWareServer != null && vmWareServer.isArrayRegistered();
        } catch (ZebiException e) {
            // if it is not possible to find vSphere host matching the spec, then it cannot be registered.
            logger.error("Unable to check array registration status.", e);
        }
        return false;
    }

    /**
     *Mark the array as registered with vcenter.
     * @param spec
     */
    @Secured("method#app_aware/vmware#update")
    @Override
    public void setArrayRegistered(VMwareServerQuerySpec spec) {
        // The upgrade check sits outside the try, so its exception reaches the caller unwrapped,
        // while later ZebiExceptions are wrapped.
        checkUpgradeRunning();

        try {
            validateVMwareServerQuerySpec(spec);

            VMWareServer vmWareServer = null;
            if (!StringUtils.isEmpty(spec.vcenters.get(0).vcenterInstanceUuid)) {
                List<VMWareServer> vmWareServers = vmWareServerDao.findByInstanceUuid(spec.vcenters.get(0).vcenterInstanceUuid);
                vmWareServer = vmWareServers.size() > 0 ? vmWareServers.get(0) : null;
            }
            // The name lookup runs only when a name is present, and its failure just leaves
            // vmWareServer null.
            if (vmWareServer == null && !StringUtils.isEmpty(spec.vcenters.get(0).vcenterName)) {
                try {
                    vmWareServer = vmWareAccessService.getCurrentVcenter(spec.vcenters.get(0).vcenterName);
                } catch (ZebiException e) {
                    logger.debug("Unable to find VMWare server, it may not be registered");
                }
            }
            
            // don't perform creation unless valid vcenter info exists
            if (vmWareServer == null && !StringUtil.isWhite(spec.vcenters.get(0).vcenterName) && !StringUtil.isWhite(spec.vcenters.get(0).vcenterInstanceUuid)) {
                // create a new instance
                vmWareServer = new VMWareServer();
                // A new definition is created only when neither lookup found one and both the name
                // and the UUID are non-blank.
                vmWareServer.setHostname(spec.vcenters.get(0).vcenterName);
                vmWareServer.setInstanceUuid(spec.vcenters.get(0).vcenterInstanceUuid);
                vmWareServer.setUsername("NOT SET");
                // The placeholder password is stored encrypted, because the lookups decrypt stored
                // passwords before use.
                vmWareServer.setPassword(encryptor.encrypt("NOT SET"));
            }

            if (vmWareServer != null) {
                
                // The flag is saved through the DAO and synced, and the plugin operation is traced
                // against the server's plugin info.
                vmWareServer.setArrayRegistered(true);
                vmWareServerDao.save(vmWareServer);
                
                // sync changes to CCR
                ccrService.sync("vmware_server_config");
                
                pluginRegService.tracePluginOperation("setArrayRegistered", vmWareServer.getSelsarioPluginInfo(), vmWareServer);
            } else {
                logger.error("Unable to set array registration status. Invalid input: name: '{}', UUID: '{}'", spec.vcenters.get(0).vcenterName, spec.vcenters.get(0).vcenterInstanceUuid);
            }
        } catch (ZebiException e) {
            logger.error("Unable to set array registration status.", e);
            throw new ZebiException("Unable to set array registered.", e);
        }
    }

    /**
     *Mark the array as not registered with vcenter.
     * @param spec
     */
    @Secured("method#app_aware/vmware#update")
    @Override
    public void unsetArrayRegistered(VMwareServerQuerySpec spec) {
        // Upgrade check first, then the same UUID-then-name lookup as setArrayRegistered, but no
        // definition is ever created here.
        checkUpgradeRunning();
        try {
            validateVMwareServerQuerySpec(spec);

            VMWareServer vmWareServer = null;
            if (!StringUtils.isEmpty(spec.vcenters.get(0).vcenterInstanceUuid)) {
                List<VMWareServer> vmWareServers = vmWareServerDao.findByInstanceUuid(spec.vcenters.get(0).vcenterInstanceUuid);
                vmWareServer = vmWareServers.size() > 0 ? vmWareServers.get(0) : null;
            }

            if (vmWareServer == null) {
                try {
                    vmWareServer = vmWareAccessService.getCurrentVcenter(spec.vcenters.get(0).vcenterName);
                } catch (ZebiException e) {
                    logger.debug("Unable to find VMWare server, it may not be registered");
                }
            }

            // An unknown vCenter is a no-op, and the later ZebiExceptions are only logged, so
            // callers see success either way.
            if (vmWareServer != null) {
                vmWareServer.setArrayRegistered(false);
                vmWareServerDao.save(vmWareServer);
                
                // sync changes to CCR
                ccrService.sync("vmware_server_config");
            }
        } catch (ZebiException e) {
            logger.error("Unable to unset array registration status.", e);
        }
    }
}
