/*
 * Implements the Spring service behind version 1.2 of a public remote API. It covers system
 * properties, snapshots, clones and rollback, LUN lookup and the vss-prefixed LUN methods, pool,
 * project, share and volume listings, SAN initiator and target groups with their mappings, local
 * users and groups, share creation with ACLs, and replication. Most public methods validate their
 * arguments, build a domain object such as Volume, Share, Project or LocalUser, and hand it to one
 * of the injected services. Failures become exceptions, with an error code where one applies.
 * Shared state is one LibZFS handle, used for existence checks and opening datasets, and an
 * instance counter that vssGetTargetLun folds into generated LU ids under the instance lock.
 * vssGetTargetLun returns an unused LU id that vssLocateLun can later receive as luName when it
 * creates the clone, its LU and the initiator views.
 */
package com.selsario.skywalk.api.v1;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dto.ClusterMode;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.StmfLunStatus;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.localUserAccounts.dto.LocalUser;
import com.selsario.skywalk.service.localUserAccounts.service.LocalUserService;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.service.snapshots.dto.ProjectCloneStatus;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.tdps.dto.TDPSInfo;
import com.selsario.skywalk.tdps.service.TDPSService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfException;
import com.selsario.solaris.lib.stmf.StmfGroup;
import com.selsario.solaris.lib.stmf.StmfLu;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Public ZeBI API, version 1.x.
 */
@Service
@Validated
public class PublicAPI_V1 implements IPublicAPI_V1_2
{

    @Autowired
    private SnapshotService snapshotService;
    /**
     * Same service type as subprojectService; this field is used to resolve snapshot paths into
     * their SubProject in the clone methods.
     */
    @Autowired
    private SubProjectService datasetService;
    @Autowired
    private VolumeService volumeService;
    @Autowired
    private DeleteService deleteService;
    @Autowired
    private PoolService poolService;
    @Autowired
    private ProjectService projectService;
    /**
     * Used for listings, share space info, share saving and dataset-to-subproject lookups.
     */
    @Autowired
    private SubProjectService subprojectService;
    @Autowired
    private SystemInfoService systemInfoService;
    @Autowired
    private BaseStmfService baseSTMFService;
    /**
     * Does the actual work of createSnapshots once every path has passed validation.
     */
    @Autowired
    private ConcurrentSnapshotHelper concurrentSnapshotHelper;
    @Autowired
    private IscsiService iscsiService;
    @Autowired
    private FcService fcService;
    @Autowired
    private TDPSService tdpsService;
    @Autowired
    private LocalUserService localUserService;
    @Autowired
    private ReplicationConfigService replicationConfigService;
    @Autowired
    private ReplicationService replicationService;
    @Autowired
    private SMBService smbService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private MigrationService migrationService;
    @Autowired
    private SyncReplicationService syncReplicationService;
    @Autowired
    private HAService haService;
    @Autowired
    private UserAccountService userAccountService;
    @Autowired
    private AuthenticationService authenticationService;
    /**
     * Read from the appliance.ses property and used only by vssGetTargetLun. Only its last 12
     * characters are used, and only when it is exactly 16 characters long.
     */
    @Value("${appliance.ses}")
    private String applianceSes;

    /**
     * Reported for the ZEBI_API_VERSION system property; the minor value below is reported
     * separately.
     */
    private static final String ZEBI_API_VERSION_VALUE = "1.2";
    private static final String ZEBI_API_MINOR_VERSION_VALUE = "2";

    /**
     * Protected and non-final, so a subclass can report a different version through
     * listSystemProperties without touching the switch there.
     */
    protected String getZebiAPIVersionValue()
    {
        return ZEBI_API_VERSION_VALUE;
    }

    protected String getZebiAPIMinorVersionValue()
    {
        return ZEBI_API_MINOR_VERSION_VALUE;
    }

    /**
     * Never assigned in this class; every debug, trace and error call below depends on it having
     * been set on the bean.
     */
    @Logging
    protected Logger logger;
    /**
     * One handle shared by every method for exists and open calls. Datasets opened through it are
     * disposed by the caller, as vssLocateLun does in its finally block.
     */
    protected final LibZFS libzfs = new LibZFS();
    /**
     * Advanced only in vssGetTargetLun, which is synchronized. Its low 16 bits make successive
     * generated LU ids differ within the same timestamp.
     */
    protected int counter = 0;
    /**
     * Joins a dataset path and a snapshot name when the pattern-based deleteSnapshots rebuilds
     * full snapshot paths.
     */
    private static final String AT_SYMBOL = "@";

    /**
     * Builds a fallback chassis id by joining host and key with an underscore, for example "hostA"
     * and "keyB" give "hostA_keyB". If either is blank, or anything throws, it returns the empty
     * string, which the caller then treats as "no id".
     */
    private String getSafeIntelliflashChassisIdFromHost(String host, String key)
    {
        String result = "";

        try
        {
            if (!(StringUtil.isWhite(host) || StringUtil.isWhite(key)))
            {
                result = host + "_" + key;
            }
        }
        catch (Exception ex)
        {
            logger.debug("Unexpected error getting ChassisId from host", ex);
        }

        return result;
    }

    /**
     * Falls back to the cluster management key. A blank key raises an exception inside the try so
     * it lands in the same catch as a failing lookup, and both cases return the name of the
     * resource-not-found error code.
     */
    private String getSafeIntelliflashChassisIdMgtKey()
    {
        String result = ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.name();
        try
        {
            result = clusterService.getManagementKey();
            if (StringUtil.isWhite(result))
            {
                throw new ZebiException("Unexpected empty chassiId mgt key");
            }
        }
        catch (Exception ex)
        {

            logger.debug("Unexpected error getting ChassisId from MgtKey", ex);
            result = ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.name();
        }

        return result;
    }

    /**
     * Resolves a chassis id for the local node or the peer in three stages. It first uses the id
     * reported by the appliance info. If that is blank, it builds one from that node's host name
     * and address. If the result is still blank, it returns the not-found marker. Any exception
     * along the way switches to the management-key fallback, which is the same for local and peer.
     */
    private String getSafeIntelliflashChassisId(boolean local)
    {
        String result = ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.name();

        try
        {

            Appliance info = haService.getApplianceInfo(local);
            result = info.getChassisId();
            String host = "";

            if (StringUtil.isWhite(result))
            {
                // no chassis id reported: build one from the host name and address
                if (local)
                {
                    host = clusterService.getLocalHostName();
                    result = getSafeIntelliflashChassisIdFromHost(host, clusterService.getLocalHostAddress());

                }
                else
                {
                    host = clusterService.getPeerHostName();
                    result = getSafeIntelliflashChassisIdFromHost(host, clusterService.getPeerHostAddress());
                }
            }

            // Reached when the reported id and the host-based id are both blank, for example when
            // the host name is missing.
            if (StringUtil.isWhite(result))
            {
                result = ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.name();
            }
        }
        catch (Exception ex)
        {

            logger.debug("Unexpected error getting safe chassis id, reverting to mgtkey", ex);
            result = getSafeIntelliflashChassisIdMgtKey();
        }

        return result;
    }

    /**
     * Answers one string per requested property name, in request order. Names that are not
     * constants of ZEBI_SYSTEM_PROPERTY, including null or wrong-case names, get the not-found
     * marker instead of failing the call. For example, ["ZEBI_API_VERSION", "nope"] yields ["1.2",
     * the marker]. A null array throws before the loop.
     */
    @Override
    @Secured("auth#")
    public String[] listSystemProperties(String[] properties)
    {
        // The results array is sized from the request, so each case fills the slot at the current
        // index and then advances it.
        String[] results = new String[properties.length];
        int i = 0;
        for (String property : properties)
        {
            ZEBI_SYSTEM_PROPERTY systemProperty;
            try
            {
                // valueOf is exact and case-sensitive, so "zebi_api_version" counts as unknown.
                systemProperty = ZEBI_SYSTEM_PROPERTY.valueOf(property);
            }
            catch (Exception e)
            {
                results[i++] = ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.name();
                continue;
            }

            switch (systemProperty)
            {
                case ZEBI_API_VERSION:
                    results[i++] = getZebiAPIVersionValue();
                    break;
                case ZEBI_API_MINOR_VERSION:
                    results[i++] = getZebiAPIMinorVersionValue();
                    break;
                case ZEBI_GUI_VERSION:
                    results[i++] = systemInfoService.getSoftwareVersion();
                    break;
                case ZEBI_APPLIANCE_MODEL:
                    results[i++] = systemInfoService.getApplianceModel();
                    break;
                case ZEBI_APPLIANCE_VERSION:
                    results[i++] = systemInfoService.getApplianceRevision();
                    break;
                case ZEBI_SUPPORTED_TDPS_API_VERSIONS:
                    results[i++] = systemInfoService.getSupportedTdpsApiVersions();
                    break;
                case INTELLIFLASH_ARRAY_GUID:
                    results[i++] = clusterService.getManagementGuid(false);
                    break;
                case INTELLIFLASH_ARRAY_FQDN:
                    results[i++] = networkService.getArrayFQDN();
                    break;
                case INTELLIFLASH_HOST_NAME:
                    results[i++] = clusterService.getLocalHostName();
                    break;
                case INTELLIFLASH_HOST_IP:
                    results[i++] = clusterService.getLocalHostAddress();
                    break;
                case INTELLIFLASH_HA_MODE:
                    // The HA mode is the only property guarded here: any Throwable from reading or
                    // converting the cluster mode is reported as UNKNOWN rather than aborting the
                    // whole request.
                    try
                    {
                        results[i++] = ClusterMode.fromCode(haService.getClusterMode(HAService.LOCAL_NODE)).toString();
                    }
                    catch (Throwable th)
                    {
                        results[i++] = ClusterMode.UNKNOWN.toString();
                    }

                    break;
                case INTELLIFLASH_PEER_HOST_NAME:
                    results[i++] = clusterService.getPeerHostName();
                    break;
                case INTELLIFLASH_PEER_HOST_IP:
                    results[i++] = clusterService.getPeerHostAddress();
                    break;
                case INTELLIFLASH_ARRAY_IP:
                    results[i++] = clusterService.getArrayManagementAddress();
                    break;
                case INTELLIFLASH_ARRAY_NAME:
                    results[i++] = clusterService.getArrayManagementHostName();
                    break;
                // The local and peer chassis id cases share the fallback chain in the chassis id
                // helper above, which never throws.
                case INTELLIFLASH_CHASSIS_ID:
                    results[i++] = getSafeIntelliflashChassisId(HAService.LOCAL_NODE);
                    break;
                case INTELLIFLASH_PEER_CHASSIS_ID:
                    results[i++] = getSafeIntelliflashChassisId(HAService.PEER_NODE);
                    break;
                // Catches enum constants that exist but have no case here, so new constants answer
                // with the not-found marker until they are handled.
                default:
                    results[i++] = ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.name();
                    break;
            }
        }

        return results;
    }

    /**
     * Source list for listSnapshots and, through it, the pattern-based deleteSnapshots. Protected
     * and non-final, so a subclass can change which snapshots those two see.
     */
    protected ArrayList<Snapshot> getSnapshotListForPath(String datasetPath)
    {
        return snapshotService.getSnapshotListForPathFiltered(datasetPath, 1);
    }

    /**
     * Indirection used by createIscsiInitiator so a subclass can apply a different initiator-name
     * rule.
     */
    protected void validateIscsiInitiatorNameForApi(String initiatorName)
    {
        NameFormat.validateIscsiInitiatorNameV1(initiatorName);
        return;
    }


    /**
     * Validates every path before creating any snapshot. Each path is checked for its snapshot
     * name, migration state and synchronous-replication state, so one bad entry aborts the whole
     * batch with nothing created. The batch is then passed unchanged to the concurrent helper,
     * which produces the per-path statuses.
     */
    @Override
    @Secured("auth#")
    public java.util.List<DatasetStatus> createSnapshots(String[] snapshotPaths, boolean override, boolean cleanupOnError)
    {
        for (String snapshotPath : snapshotPaths)
        {
            DatasetPath dataset = new DatasetPath(snapshotPath);
            NameFormat.validateSnapshotName(dataset.getSnapshotName());
            // The same action text is passed to both state checks, so their errors name the
            // dataset on which snapshot creation is blocked.
            String action = String.format("Snapshot creation has been disabled on '%s'", dataset.getDatasetName());
            migrationService.checkMigrationStatusForDataset(dataset.getDatasetPath(), action, false);
            syncReplicationService.checkSyncReplicationStateValid(dataset.getDatasetPath(), action);
        }

        return concurrentSnapshotHelper.createSnapshots(snapshotPaths, override, cleanupOnError);
    }

    /**
     * Deletes each snapshot path independently and returns one status per path, in input order. A
     * missing snapshot counts as success unless errorIfNotExist is set. Any other exception of the
     * project's own type is recorded on that path's status, and the loop continues. An exception
     * of any other type leaves the method and abandons the remaining paths.
     */
    @Override
    @Secured("auth#")
    public DatasetStatus[] deleteSnapshots(String[] snapshotPaths, boolean recursive, boolean errorIfNotExist)
    {
        // The check runs before any deletion: an account with two-factor authentication enabled is
        // refused for the whole call.
        String username = authenticationService.getLoggedInUserName();
        UserAccount user = userAccountService.validateUser(username);
        
        if (user.getIsUsing2FA()) {
            throw new ZebiException("Invalid Request, 2FA is enabled for user "+username+". V2 supports 2FA, please send a request along with valid verification code.");
        }
        DatasetStatus[] statusList = new DatasetStatus[snapshotPaths.length];
        int i = 0;
        for (String snapshotPath : snapshotPaths)
        {
            // The status is placed in the result array before the delete runs, so it is returned
            // even when the delete fails.
            DatasetStatus status = new DatasetStatus();
            status.datasetPath = snapshotPath;
            statusList[i++] = status;
            // Each snapshot gets its own job id, so separate deletions in one call are not grouped
            // under one job.
            final String jobID = UUID.randomUUID().toString();
            try
            {
                snapshotService.deleteSnapshotByName(snapshotPath, recursive, true, jobID);
                status.commandStatus = COMMAND_STATUS.COMMAND_SUCCEED;
            }
            catch (ZebiException e)
            {
                // a missing snapshot counts as success unless errorIfNotExist is set
                if (e.getZebiErrorCode() == ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND && errorIfNotExist == false)
                {
                    status.commandStatus = COMMAND_STATUS.COMMAND_SUCCEED;
                }
                else
                {
                    status.commandStatus = COMMAND_STATUS.COMMAND_FAILED;
                    status.setCommandException(e);
                }
            }
        }

        return statusList;
    }

    /**
     * Returns bare snapshot names, without the dataset part, for the given dataset. A non-empty
     * pattern is a Java regular expression that must match the whole name, since String.matches
     * anchors at both ends. For example, "daily-.*" keeps "daily-1" but drops "mydaily-1". An
     * empty pattern keeps everything, and a null pattern throws.
     */
    @Override
    @Secured("auth#")
    public String[] listSnapshots(String datasetPath, String snapshotPattern)
    {
        ArrayList<Snapshot> snapshotList = getSnapshotListForPath(datasetPath);
        List<String> snapshotNameList = new ArrayList<String>();
        for (Snapshot snapshot : snapshotList)
        {
            String snapshotName = snapshot.getSnapshotName();

            if (snapshotPattern.isEmpty() == false && !snapshotName.matches(snapshotPattern))
            {
                continue;
            }
            snapshotNameList.add(snapshotName);
        }

        return snapshotNameList.toArray(new String[snapshotNameList.size()]);
    }

    /**
     * Expands a pattern into full snapshot paths and reuses the array-based deleteSnapshots. The
     * two-factor check runs here and again in the delegate.
     */
    @Override
    @Secured("auth#")
    public DatasetStatus[] deleteSnapshots(String datasetPath, String snapshotPattern, boolean recursive, boolean errorIfNotExist)
    {
        String username = authenticationService.getLoggedInUserName();
        UserAccount user = userAccountService.validateUser(username);
        
        if (user.getIsUsing2FA()) {
            throw new ZebiException("Invalid Request, 2FA is enabled for user "+username+". V2 supports 2FA, please send a request along with valid verification code.");
        }
        String[] snapshotNameList = listSnapshots(datasetPath, snapshotPattern);

        // The array comes fresh from listSnapshots, so its names can be overwritten in place. For
        // example, "s1" under "pool/Local/proj/vol" becomes "pool/Local/proj/vol@s1".
        int i = 0;
        for (String snapshot : snapshotNameList)
        {
            snapshotNameList[i++] = datasetPath + AT_SYMBOL + snapshot;
        }

        return deleteSnapshots(snapshotNameList, recursive, errorIfNotExist);
    }

    /**
     * Clones the snapshot through the same service call for shares and volumes, copying the source
     * settings when clonesSettings is set. Both the migration and the synchronous-replication
     * checks must pass first. The service reports failure by returning a message that starts with
     * "Error", which is turned into an exception. The return value is the clone source's LU name
     * for volumes and the empty string otherwise.
     */
    @Override
    @Secured("auth#")
    public String cloneSnapshot(String snapshotPath, String cloneName, boolean clonesSettings, boolean readOnlyClone, boolean promotesClone)
    {
        SubProject subProject = datasetService.getSubProject(snapshotPath);
        String action = String.format("Snapshot clone has been disabled on '%s'", subProject.getName());
        migrationService.checkMigrationStatusForDataset(subProject.getZfsDataSetName(), action, false);
        syncReplicationService.checkSyncReplicationStateValid(subProject.getZfsDataSetName(), action);
        // These flags ride on the SubProject that cloneShareSnapshot reads, so they must be set
        // before that call.
        subProject.setReadonlyClone(readOnlyClone);
        subProject.setCloneFromShareSettings(clonesSettings);
        subProject.setCloneFromVolumeSettings(clonesSettings);
        subProject.setCloneName(cloneName);

        logger.debug("Before cloning snapshot {} to {}", snapshotPath, cloneName);
        String message = snapshotService.cloneShareSnapshot(subProject);
        logger.debug("After cloning snapshot {} to {}", snapshotPath, cloneName);
        if (message.startsWith("Error"))
        {
            throw new ZebiException(message);
        }
        // Only an exact lowercase "volume" type is cast to Volume; any other type yields an empty
        // LU name.
        String luName = "volume".equals(subProject.getType()) ? ((Volume) subProject).getLuName() : "";

        if (promotesClone)
        {
            // The clone sits directly under the source's project, next to the source. For example,
            // pool "p", container "Local", project "proj" and clone "c1" give "p/Local/proj/c1".
            String clonePath = subProject.getPoolName() + "/" + subProject.getContainerName() + "/" + subProject.getProjectName() + "/" + subProject.getCloneName();
            logger.debug("Before promoting snapshot {} to {}", snapshotPath, cloneName);
            snapshotService.promoteClone(clonePath);
            logger.debug("After promoting snapshot {} to {}", snapshotPath, cloneName);
        }

        return luName;
    }

    /**
     * Delegates entirely to DeleteService; the recursive and errorIfNotExist flags are passed
     * through with two fixed flags.
     */
    @Override
    @Secured("auth#")
    public void deleteDataset(String datasetPath, boolean recursive, boolean errorIfNotExist)
    {
        deleteService.deleteDataset(datasetPath, recursive, errorIfNotExist, false, true);
    }

    /**
     * Reports each LU id independently. An LU with no status, or one that has a status but no pool
     * name, is reported as not found. Otherwise its STMF properties are copied from the volume
     * service. The initial lookup sits outside the try, so an exception from it ends the whole
     * call instead of being recorded on one entry.
     */
    @Override
    @Secured("auth#")
    public LunStatus[] listLunsById(String[] lunIds)
    {
        LunStatus[] statusList = new LunStatus[lunIds.length];
        int i = 0;
        for (String id : lunIds)
        {
            StmfLu stmflu = LibStmf.getLuByName(id);
            LunStatus lu = new LunStatus();
            statusList[i++] = lu;
            try
            {
                if (stmflu.getStatus() == null)
                { // LU does not exist
                    lu.commandStatus = COMMAND_STATUS.COMMAND_FAILED;
                    lu.setCommandException(new ZebiException("Lun " + id + " doesn't exist", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND));
                }
                else if (!StringUtils.isEmpty(stmflu.getPoolName()))
                {
                    StmfLunStatus lunStatus = volumeService.getLuStmfProps(stmflu.getPoolName(), id);
                    lu.commandStatus = COMMAND_STATUS.COMMAND_SUCCEED;
                    lunStatus.copyToLunStatus(lu);
                }
                else
                {
                    lu.commandStatus = COMMAND_STATUS.COMMAND_FAILED;
                    lu.setCommandException(new ZebiException("Lun " + id + " doesn't exist", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND));
                }
            }
            catch (Exception e)
            {
                lu.commandStatus = COMMAND_STATUS.COMMAND_FAILED;
                lu.setCommandException(e);
            }
        }

        return statusList;
    }

    /**
     * Synchronized with the other vss-prefixed methods, so masking, surfacing, id generation and
     * locating on this bean never interleave.
     */
    @Override
    @Secured("auth#")
    public synchronized void vssMaskLunByInitiators(String luName, String[] initiators)
    {
        logger.debug("Before masking vss lun {}", luName);
        baseSTMFService.maskLunByInitiators(luName, Arrays.asList(initiators), true);
        logger.debug("After masking vss lun {}", luName);
    }

    @Override
    @Secured("auth#")
    public synchronized void vssSurfaceLunByInitiators(String luName, String[] initiators)
    {
        logger.debug("Before surfacing vss lun {}", luName);
        volumeService.surfaceLunByInitiators(luName, Arrays.asList(initiators), true);
        logger.debug("After surfacing vss lun {}", luName);
    }

    /**
     * Checks that the snapshot exists, records a "yes" quiesce result on it, runs the migration
     * and synchronous-replication checks, and refuses a clone name that already exists next to the
     * source. It then generates a 32-hex-digit LU id that no existing LU uses. The quiesce result
     * is recorded before the state checks, so it stays set even when a later check throws.
     */
    @Override
    @Secured("auth#")
    public synchronized String vssGetTargetLun(String snapshotPath, String cloneName)
    {
        logger.debug("Begin vssGetTargetLun for {} and {}", snapshotPath, cloneName);
        if (!libzfs.exists(snapshotPath))
        {
            throw new ZebiException("Invalid snapshot path " + snapshotPath, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        snapshotService.setQuiesceResult(snapshotPath, "yes", "");

        DatasetPath clone = new DatasetPath(snapshotPath);
        String action = String.format("Snapshot clone (getTarget) has been disabled on '%s'", clone.getDatasetName());
        migrationService.checkMigrationStatusForDataset(clone.getDatasetPath(), action, false);
        syncReplicationService.checkSyncReplicationStateValid(clone.getDatasetPath(), action);
        // Swapping the dataset name turns the snapshot path into the would-be clone path in the
        // same project.
        clone.setDatasetName(cloneName);
        String clonePath = clone.getDatasetPath();
        if (libzfs.exists(clonePath))
        {
            throw new ZebiException("Unable to clone " + snapshotPath + " because " + clonePath + " already exists", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }

        String luId;
        // Keeps drawing ids until one is free, giving up after about ten million attempts with an
        // in-use error.
        for (int i = 0; ; ++i)
        {
            if (i > 10000000)
            {
                throw new ZebiException("Unable to get an unique LU id for " + snapshotPath, ZebiErrorCode.EZEBI_RESOURCE_INUSE);
            }
            // Fixed eight-digit prefix of every generated id.
            String vendorId = "61C5A0B0";
            // A 16-character property contributes its last 12 characters, uppercased. For example,
            // "abcd0123456789ef" gives "0123456789EF". Any other length, or no value, gives twelve
            // F's.
            String hostId = (applianceSes == null || applianceSes.length() != 16) ? "FFFFFFFFFFFF" : applianceSes.substring(4).toUpperCase();
            // The current time in milliseconds is truncated to an int and printed as exactly 8
            // uppercase hex digits. Java's %X prints a negative int as its unsigned
            // two's-complement form, so the width stays 8.
            String ts = String.format("%08X", ((int) System.currentTimeMillis()) & 0xFFFFFFFF);
            // Only the counter's low 16 bits are used, always 4 digits. For example, a counter of
            // 0x1234A gives "234A". The counter itself keeps growing and is advanced even when the
            // candidate is rejected.
            String ct = String.format("%04X", counter++ & 0xFFFF);
            // Prefix 8 + host 12 + time 8 + counter 4 hex digits gives a 32-digit id.
            luId = vendorId + hostId + ts + ct;
            logger.debug("Pre-generate LU id {} for {}", luId, clonePath);
            // generate a new id until it is not used by an existing LU
            if (LibStmf.existsLu(luId))
            {
                continue;
            }
            break;
        }
        logger.debug("End vssGetTargetLun for {} and {}", snapshotPath, cloneName);
        return luId;
    }

    /**
     * Makes a clone of the snapshot visible as a LUN to the given initiators under the
     * caller-chosen LU name. It creates the clone when missing and copies the protocol property to
     * it. It marks the snapshot and the clone with fixed user properties, creates or reuses the
     * LU, and surfaces it. If the clone was created by this call and a later step fails, the clone
     * is destroyed before the exception propagates. Dataset handles are always disposed, and the
     * STMF configuration is refreshed whenever something was changed.
     */
    @Override
    @Secured("auth#")
    public synchronized void vssLocateLun(String snapshotPath, String cloneName, String luName, String[] initiators)
    {
        // cloneCreatedNewly limits the destroy-on-failure steps to clones this call made.
        // needUpdate records whether the LU, views or clone changed so that the finally block
        // refreshes the configuration.
        boolean cloneCreatedNewly = false;
        boolean needUpdate = false;

        logger.debug("Begin vssLocateLun for {} and {}", snapshotPath, cloneName);
        if (!libzfs.exists(snapshotPath))
        {
            // A missing snapshot whose path contains the marker after the first character may have
            // been renamed. The service is asked for its new path, and that path is used from here
            // on. Anything else that is missing fails as not found.
            if (snapshotPath.indexOf("@VSS-") > 0)
            {
                String renamedSnapshotPath = snapshotService.searchRenamedSnapshot(snapshotPath);
                if (StringUtil.isEmpty(renamedSnapshotPath) || !libzfs.exists(renamedSnapshotPath))
                {
                    throw new ZebiException("Invalid snapshot path " + snapshotPath, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
                }
                snapshotPath = renamedSnapshotPath;
            }
            else
            {
                throw new ZebiException("Invalid snapshot path " + snapshotPath, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
        }

        DatasetPath cloneDatasetPath = new DatasetPath(snapshotPath);
        String action = String.format("Snapshot clone (locate) has been disabled on '%s'", cloneDatasetPath.getDatasetName());
        migrationService.checkMigrationStatusForDataset(cloneDatasetPath.getDatasetPath(), action, false);
        syncReplicationService.checkSyncReplicationStateValid(cloneDatasetPath.getDatasetPath(), action);
        cloneDatasetPath.setDatasetName(cloneName);
        String clonePath = cloneDatasetPath.getDatasetPath();
        // The raw zvol device path is both the backing file for a newly created LU and the value
        // an existing LU's data file must equal.
        String devPath = "/dev/zvol/rdsk/" + clonePath;

        ZFSObject snapshot = null;
        ZFSObject clone = null;
        try
        {
            if (!libzfs.exists(clonePath))
            {
                logger.debug("Before cloning snapshot {} to {}", snapshotPath, cloneName);
                cloneCreatedNewly = true;
                // This goes through the public cloneSnapshot without copying settings, marking the
                // clone read-only or promoting it. The migration and replication checks therefore
                // run a second time there.
                cloneSnapshot(snapshotPath, cloneName, false, false, false);
                logger.debug("After cloning snapshot {} to {}", snapshotPath, cloneName);
            }

            try
            {
                snapshot = libzfs.open(snapshotPath);
            }
            catch (Exception e)
            {
                throw new ZebiException("Invalid snapshot path " + snapshotPath, ZebiErrorCode.EZEBI_RESOURCE_CORRUPTED, e);
            }

            try
            {
                clone = libzfs.open(clonePath);
            }
            catch (Exception e)
            {
                throw new ZebiException("Invalid clone path " + clonePath, ZebiErrorCode.EZEBI_RESOURCE_CORRUPTED, e);
            }

            // The protocol user property is copied only when the snapshot has one, so the clone
            // keeps its own value otherwise.
            String protocol = snapshot.getUserProperty("com.selsario.zebi:protocol");
            if (!StringUtil.isEmpty(protocol))
            {
                clone.setProperty("com.selsario.zebi:protocol", protocol);
            }

            snapshot.setProperty("com.selsario.zebi:snapshot_flags", String.valueOf(1));
            
            // The final snapshot path is recorded on the snapshot only when the service produces a
            // non-blank one.
            String finalVssSnapshotPath = snapshotService.generateVssCloneSnapshotPath(snapshotPath);
            if(!StringUtil.isWhite(finalVssSnapshotPath)) {
                snapshot.setProperty("com.selsario.zebi:quiesce_finalsnapshot", finalVssSnapshotPath);
            }
            clone.setProperty("com.selsario.zebi:clone_type", String.valueOf(1));
            clone.setProperty("com.selsario.zebi:snap_override", "true");

            // An LU name already recorded on the clone that differs from the requested one blocks
            // the call only if that LU still exists. A stale record is logged and overwritten
            // later, and an unparsable one is logged and ignored.
            String currentLuName = clone.getUserProperty("com.selsario.zebi:iscsi:volume");
            if (!StringUtil.isEmpty(currentLuName) && !currentLuName.equals(luName))
            {
                try
                {
                    // the LU exists and not match the expected name
                    if (LibStmf.existsLu(currentLuName))
                    {
                        throw new ZebiException(luName + " doesn't match the current lu " + currentLuName + " on " + clonePath, ZebiErrorCode.EZEBI_RESOURCE_INUSE);
                    }
                    else
                    {
                        // the LU doesn't exist but the zfs property still exists - just correct it
                        logger.debug(luName + " doesn't match the current non-exist lu " + currentLuName + " on " + clonePath);
                    }
                }
                catch (StmfException se)
                {
                    // the lu id is in invalid format - just ignore it
                    logger.error("Invalid {} exists on {}", currentLuName, clonePath);
                }
            }

            String dataFileName = null;
            try
            {
                // A lookup failure leaves dataFileName null, which the next check treats the same
                // as "no LU with this name".
                dataFileName = LibStmf.getLuByName(luName).getDataFileName();
            }
            catch (StmfException se)
            {
                logger.debug(se.getMessage(), se);
            }

            // No backing file means no LU yet. One is created on the clone's device path, and its
            // name is recorded on the clone together with the view-override flag.
            if (StringUtils.isEmpty(dataFileName))
            {
                try
                {
                	// The cast assumes the clone is a volume. If it is not, the cast throws inside
                	// this try, which ends in the same destroy-and-wrap path as a failed createLu.
                	boolean activeOnly = ((ZFSVolume)clone).isActiveOnlySupported();
                    LibStmf.createLu(devPath, luName, false, activeOnly);
                    needUpdate = true;
                    clone.setProperty("com.selsario.zebi:iscsi:volume", luName);
                    clone.setProperty("com.selsario.zebi:override_def_views", "true");

                }
                catch (Exception e)
                {
                    if (cloneCreatedNewly)
                    {
                        ZFSObject zfsVol = libzfs.open(clonePath);
                        if (zfsVol != null)
                        {
                            zfsVol.destroy(true);
                            needUpdate = true;
                        }
                    }
                    throw new ZebiException("Unable to create lun " + luName + " for " + clonePath, e);
                }
            }
            else
            {
                // An existing LU must already be backed by this clone's device path, compared
                // after trimming. Otherwise the id belongs to another dataset and the call fails
                // as in use.
                if (!dataFileName.trim().equals(devPath))
                {
                    if (cloneCreatedNewly)
                    {
                        ZFSObject zfsVol = libzfs.open(clonePath);
                        if (zfsVol != null)
                        {
                            zfsVol.destroy(true);
                            needUpdate = true;
                        }
                    }
                    throw new ZebiException("Lun id " + luName + " for " + devPath + " is already used by " + dataFileName.trim(), ZebiErrorCode.EZEBI_RESOURCE_INUSE);
                }
            }

            logger.debug("Before surfacing lun {}", luName);
            try
            {
                // Runs for both new and reused LUs, so repeating a call with the same arguments
                // surfaces the LU to the initiators again.
                volumeService.surfaceLunByInitiators(luName, Arrays.asList(initiators), false);
                needUpdate = true;
            }
            catch (Exception e)
            {
                if (cloneCreatedNewly)
                {
                    ZFSObject zfsVol = libzfs.open(clonePath);
                    if (zfsVol != null)
                    {
                        zfsVol.destroy(true);
                        needUpdate = true;
                    }
                }
                throw new ZebiException("Failed to surface lun by initiators ", e);
            }
            logger.debug("After surfacing lun {}", luName);
        }
        finally
        {
            if (snapshot != null)
            {
                snapshot.dispose();
            }
            if (clone != null)
            {
                clone.dispose();
            }
            // Runs even when the method is about to throw, because a partial change, such as a
            // created LU or a destroyed clone, has already happened.
            if (needUpdate)
            {
                baseSTMFService.updateCCRByLu(luName);
            }
        }

        logger.debug("End vssLocateLun for {} and {}", snapshotPath, cloneName);
    }

    /**
     * Lists pools from the lightweight pool list, excluding the system pool, with sizes from each
     * pool's space info. The total is available plus used, and both are truncated to whole numbers
     * in whatever unit the space info reports. For example, 10.7 available and 5.6 used give 10
     * available and 16 total. If either figure is missing, both sizes are reported as 0.
     */
    @Override
    public Pool_V1_0[] listPools()
    {
        List<Pool> lightPoolList = getLightPoolList(false); // light weight call to retrieve only pool names
        List<Pool_V1_0> poolList = new ArrayList<Pool_V1_0>();

        for (Pool p : lightPoolList)
        {

            Pool_V1_0 reqPool = new Pool_V1_0();
            reqPool.name = p.getPoolName();

            ZfsObjectSpaceInfo spaceInfo = poolService.getPoolSpaceInfo(p);

            Double availableSize = spaceInfo.getAvailableSpace();
            Double usedSize = spaceInfo.getUsedSpace();

            if (availableSize != null && usedSize != null)
            {
                double ts = availableSize + usedSize;
                reqPool.availableSize = (long) availableSize.doubleValue(); // convert by truncating!
                reqPool.totalSize = (long) ts;
            }
            else
            {
                reqPool.availableSize = 0L;
                reqPool.totalSize = 0L;
            }
            poolList.add(reqPool);
        }

        return poolList.toArray(new Pool_V1_0[0]);
    }

    /**
     * Builds a bare pool-only Pool object for the lookup and keeps only projects whose locality
     * equals the requested flag. Each entry carries just its pool name, project name and locality.
     */
    @Override
    public Project_V1_0[] listProjects(String poolName, boolean local)
    {
        Pool pool = new Pool();
        pool.setPoolName(poolName);
        List<Project> lightProjectList = projectService.getLightProjectList(pool);
        List<Project_V1_0> projectList = new ArrayList<Project_V1_0>();
        for (Project project : lightProjectList)
        {

            if (local != project.isLocalDataset())
            {
                continue; // skip!
            }

            // update with basic properties
            Project_V1_0 p = new Project_V1_0();
            p.local = project.isLocalDataset();
            p.poolName = project.getPoolName();
            p.name = project.getProjectName();
            projectList.add(p);
        }
        return projectList.toArray(new Project_V1_0[0]);
    }

    /**
     * Lists only Share entries of the requested locality from the lightweight list. Volumes and
     * the other container's datasets are skipped. Sizes follow the same truncating rule as
     * listPools, and missing space data gives zero sizes.
     */
    @Override
    public Share_V1_0[] listShares(String poolName, String projectName, boolean local)
    {
        Project project = new Project();
        project.setPoolName(poolName);
        project.setProjectName(projectName);
        project.setLocalDataset(local);

        List<SubProject> lightShareAndVolumeList = getLightShareAndVolumeList(project);
        List<Share_V1_0> shareList = new ArrayList<Share_V1_0>();
        for (SubProject subProject : lightShareAndVolumeList)
        {
            if (local != subProject.isLocalDataset() || !(subProject instanceof Share))
            {
                continue; // skip!
            }

            Share_V1_0 s = new Share_V1_0();

            ZfsObjectSpaceInfo shareSpaceInfo = subprojectService.getShareSpaceInfo((Share) subProject);
            Double availableSize = shareSpaceInfo.getAvailableSpace();
            Double usedSize = shareSpaceInfo.getUsedSpace();

            if (availableSize != null && usedSize != null)
            {
                double ts = availableSize + usedSize;
                s.availableSize = (long) availableSize.doubleValue(); // convert by truncating!
                s.totalSize = (long) ts;
            }
            else
            {
                s.availableSize = 0L;
                s.totalSize = 0L;
            }
            s.datasetPath = subProject.getZfsDataSetName();
            s.local = subProject.isLocalDataset();
            s.mountpoint = subProject.getMountPoint();
            s.name = subProject.getName();
            s.poolName = subProject.getPoolName();
            s.projectName = subProject.getProjectName();
            shareList.add(s);
        }

        return shareList.toArray(new Share_V1_0[0]);
    }

    /**
     * Uses the full share-and-volume list rather than the lightweight one, because the volume's
     * size, unit, LU name, protocol, block size and thin-provisioning flag are copied out. The
     * block-size suffix is normalized once all entries are built.
     */
    @Override
    public Volume_V1_0[] listVolumes(String poolName, String projectName, boolean local)
    {
        Project project = new Project();
        project.setPoolName(poolName);
        project.setProjectName(projectName);
        project.setLocalDataset(local);

        List<SubProject> lightShareAndVolumeList = subprojectService.getShareAndVolumeList(project);
        List<Volume_V1_0> volumeList = new ArrayList<Volume_V1_0>();
        for (SubProject subProject : lightShareAndVolumeList)
        {
            if (local != subProject.isLocalDataset() || !(subProject instanceof Volume))
            {
                continue; // skip!
            }

            Volume_V1_0 v = new Volume_V1_0();

            setVolSize(v, (Volume) subProject);

            v.datasetPath = subProject.getZfsDataSetName();
            v.local = subProject.isLocalDataset();
            v.luId = ((Volume) subProject).getLuName();
            v.name = subProject.getName();
            v.poolName = subProject.getPoolName();
            v.projectName = subProject.getProjectName();
            v.protocol = ((Volume) subProject).getProtocol();
            v.blockSize = ((Volume) subProject).getBlockSize();
            v.thinProvision = ((Volume) subProject).getThinProvisioning();
            volumeList.add(v);
        }

        checkAndModifyVolumePropertiesUnit(volumeList);

        return volumeList.toArray(new Volume_V1_0[0]);
    }

    /**
     * Replaces binary unit suffixes ("iB") in the block size with "B".
     *
     * @param volumeList
     */
    private void checkAndModifyVolumePropertiesUnit(List<Volume_V1_0> volumeList)
    {
        for (Volume_V1_0 vol : volumeList)
        {
            if (vol.blockSize != null
                    && vol.blockSize.contains("iB"))
            {
                // For example, "128KiB" becomes "128KB"; a size without "iB" is left alone.
                vol.blockSize = vol.blockSize.replace("iB", "B");
            }
        }
    }

    /**
     * Converts the volume's size from its stored unit into bytes through the project helper, so
     * callers always see bytes.
     */
    private void setVolSize(Volume_V1_0 v, Volume volume)
    {
        Double volumeSize = volume.getVolSize();
        v.volSize = ProjectServiceHelper.getBytesFromVariousScales(volumeSize, volume.getVolSizeUnit());
    }

    @Override
    public String[] listFCTargetGroups()
    {
        return getTargetGroupNames("FC");
    }

    /**
     * Keeps target groups whose intended protocol equals the given text exactly and
     * case-sensitively, which is why the callers pass "FC" and "iSCSI" spelled as stored.
     */
    private String[] getTargetGroupNames(String protocol)
    {
        List<TargetGroup> targetGroupList = this.baseSTMFService.listTargetGroup();
        List<String> tgList = new ArrayList<String>();

        for (TargetGroup tg : targetGroupList)
        {
            if (protocol.equals(tg.getIntendedProtocol()))
            {
                tgList.add(tg.getTargetGroupName());
            }
        }

        return tgList.toArray(new String[0]);
    }

    @Override
    public String[] listISCSITargetGroups()
    {
        return getTargetGroupNames("iSCSI");
    }

    /**
     * The name is validated before anything is created. Creation failures surface as exceptions,
     * so the return value is only ever the success code.
     */
    @Override
    public int createInitiatorGroup(String initiatorGroupName)
    {
        NameFormat.validateInitiatorGroupName(initiatorGroupName);

        this.baseSTMFService.createHostGroup(initiatorGroupName);

        return COMMAND_STATUS.COMMAND_SUCCEED.value;
    }

    @Override
    public boolean initiatorGroupExists(String initiatorGroupName)
    {
        StmfGroup initiatorGroup = this.baseSTMFService.checkHostGroup(initiatorGroupName);
        if (initiatorGroup != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns null, not an error, when the initiator belongs to no group.
     */
    @Override
    public String getInitiatorGroup(String initiatorName)
    {
        HostGroup hostGroupLinkedToInitiator = this.baseSTMFService.getHostGroupLinkedToInitiator(initiatorName);
        if (hostGroupLinkedToInitiator != null)
        {
            return (hostGroupLinkedToInitiator.getHostGroupName());
        }

        return null;
    }

    /**
     * Adds one view (LUN number, initiator group, target group) to a volume. "all" in any letter
     * case is normalized to "All". The view is checked for conflicting LUN numbers before the
     * volume is touched.
     */
    @Override
    public int createMappingForVolume(String datasetPath, String initiatorGroupName, String targetGroupName, int lunNumber)
    {
        if (initiatorGroupName.equalsIgnoreCase("All"))
        {
            initiatorGroupName = "All";
        }

        // getVolumeFromDatasetName throws for every not-found case, so the volume is known to
        // exist past this point.
        Volume vol = getVolumeFromDatasetName(datasetPath);

        if (vol == null)
        {
            throw new ZebiException("Cannot create mapping. Cannot find volume: " + datasetPath, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // The LUN number is narrowed to short, so values beyond its range wrap; for example, 70000
        // becomes 4464.
        ITView viewToAdd = this.baseSTMFService.getITView((short) lunNumber, initiatorGroupName, targetGroupName, false);

        // check for existing conflicting lu numbers! 
        volumeService.validateAddViewToVolume(vol, viewToAdd);

        // A volume that still inherits views is switched to overriding. The new view is appended
        // to its current list, and the whole list is saved in one update. A volume that already
        // overrides gets just the one view added.
        if (vol.isOverrideViews() == false)
        {
            List<ITView> volumeViews = vol.getViewList();
            vol.setOverrideViews(true);

            volumeViews.add(viewToAdd);
            volumeService.updateViewsForVolume(vol);
        }
        else
        {
            // --> Add new view to list and save! Update vol.
            volumeService.addViewToVolume(viewToAdd, vol);
        }

        return COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    /**
     * Accepts only an existing dataset path with at least four slash-separated parts,
     * pool/container/project/name, that resolves to a Volume. For example, "p/Local/proj" has
     * three parts and is rejected as not found. A share path resolves but fails as an invalid
     * argument.
     */
    protected Volume getVolumeFromDatasetName(String datasetPath)
    {
        if (!projectService.checkIfDatasetExists(datasetPath))
        {
            throw new ZebiException("Cannot find the specified volume '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        String[] components = datasetPath.split("/");
        if (components.length < 4)
        {
            throw new ZebiException("Cannot find the specified volume '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        SubProject subProject = subprojectService.getSubProject(datasetPath);

        if (null == subProject)
        {
            throw new ZebiException("Cannot find the specified volume '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        if (!(subProject instanceof Volume))
        {
            throw new ZebiException(String.format("%s is not a volume.", datasetPath), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        return ((Volume) subProject);
    }

    /**
     * Removes the first view whose initiator and target group names both match exactly, case
     * included. When no view matches, the call throws rather than returning the failure code.
     */
    @Override
    public int deleteMappingFromVolume(String datasetPath, String initiatorGroupName, String targetGroupName)
    {
        Volume vol = getVolumeFromDatasetName(datasetPath);

        if (vol == null)
        {
            return COMMAND_STATUS.COMMAND_FAILED.value;
        }

        ITView view = findITView(vol.getViewList(), initiatorGroupName, targetGroupName);

        if (null != view)
        {
            volumeService.deleteViewFromVolume(view, vol);
            return COMMAND_STATUS.COMMAND_SUCCEED.value;
        }
        else
        {
            throw new ZebiException("No view with " + initiatorGroupName + " and " + targetGroupName + " found.");
        }


    }

    /**
     * Adds an initiator to a group, accepting only initiators known to the appliance. iSCSI
     * initiators are searched first, then FC ports, both by case-insensitive name. If the group
     * exists, its recorded protocol must match the initiator's, or be "Unknown". If the group does
     * not exist, its name is validated here. If adding the member fails, the group is deleted when
     * it had not existed before this call.
     */
    @Override
    public int addInitiatorToInitiatorGroup(String initiatorName, String initiatorGroupName)
    {
        boolean bInitiatorFound = false;
        boolean bNewInitiatorGroup = false;

        String hostGroupProtocol = "";

        StmfGroup hostGroup = baseSTMFService.checkHostGroup(initiatorGroupName);

        if (null == hostGroup)
        {
            bNewInitiatorGroup = true;
            NameFormat.validateInitiatorGroupName(initiatorGroupName);
        }
        else
        {
            hostGroupProtocol = baseSTMFService.getHostGroupIntentProtocol(initiatorGroupName);
        }

        for (IscsiInitiator initiator : iscsiService.getIscsiInitiatorList())
        {
            if (!initiator.getInitiatorName().equalsIgnoreCase(initiatorName))
            {
                continue;
            }
            else
            {
                bInitiatorFound = true;
            }

            // Example: a group recorded as "FC" rejects an iSCSI initiator, while a group recorded
            // as "Unknown" accepts either kind.
            if ((null != hostGroup)// if the initiator group previously existed
                    && (!"iSCSI".equalsIgnoreCase(hostGroupProtocol)) && (!"Unknown".equalsIgnoreCase(hostGroupProtocol)))
            {
                throw new ZebiException("Initiator's protocol is not same as the specified initiator group's protocol.",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT, "Please specify an iSCSI initiator group.");
            }

            break;
        }

        if (!bInitiatorFound)
        {
            for (FcRemoteHbaPort fcPort : fcService.getFcInitiatorList())
            {
                if (!fcPort.getInitiatorName().equalsIgnoreCase(initiatorName))
                {
                    continue;
                }
                else
                {
                    bInitiatorFound = true;
                }

                if ((null != hostGroup)// if the initiator group previously existed
                        && (!"FC".equalsIgnoreCase(hostGroupProtocol)) && (!"Unknown".equalsIgnoreCase(hostGroupProtocol)))
                {
                    throw new ZebiException("Initiator's protocol is not same as the specified initiator group's protocol.",
                            ZebiErrorCode.EZEBI_INVALID_ARGUMENT, "Please specify an FC initiator group.");
                }

                break;
            }

            if (!bInitiatorFound)
            {
                throw new ZebiException(String.format("Initiator %s does not exist.", initiatorName),
                        ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND, "Please make sure the initiator exists and then retry the operation.");
            }
        }

        try
        {
            this.baseSTMFService.addHostGroupMember(initiatorGroupName, initiatorName);
        }
        catch (Exception ex)
        {
            if (bNewInitiatorGroup)
            {
                baseSTMFService.deleteHostGroup(initiatorGroupName);
            }

            logger.error("Error while adding initiator to intiator group: {}", ex.getMessage());

            // pass through the error from the underlying layers
            throw new ZebiException(ex.getMessage());
        }

        return COMMAND_STATUS.COMMAND_SUCCEED.value;
    }

    /**
     * Builds a local volume from the request, checks its project and protocol, applies size, block
     * size, views and override defaults, sets thin provisioning and saves it. Exceptions of the
     * project's own type pass through unchanged; any other exception is rewrapped with only its
     * message.
     */
    @Override
    public int createVolume(Volume_V1_0 volume, boolean inheritSANViewSettingsFromProject)
    {
        try
        {
            Volume v = new Volume();
            this.fetchVolumeProjectObject(v, volume.poolName, volume.projectName, volume.name, volume.protocol);
            this.setCommonVolumeProperties(v, volume.volSize, volume.blockSize, volume.poolName,
                    volume.projectName, volume.protocol, inheritSANViewSettingsFromProject);
            v.setThinProvisioning(volume.thinProvision);

            //persist all volume changes to zfs 
            this.volumeService.saveVolume(v);
        }
        catch (ZebiException ze)
        {
            throw ze;
        }
        catch (Exception e)
        {
            throw new ZebiException(e.getMessage());
        }

        return COMMAND_STATUS.COMMAND_SUCCEED.value;
    }

    /**
     * Validates the volume name and marks the volume local before building the project path, so
     * the container name the Volume reports is the local one. The project must exist, and unless
     * its purpose is exactly "custom", it must support the requested protocol.
     */
    protected Project fetchVolumeProjectObject(Volume v, String poolName, String projectName, String name, String protocol)
    {
        NameFormat.validateSubprojectName(name, "Volume");
        v.setName(name);
        v.setPoolName(poolName);
        v.setProjectName(projectName);
        v.setLocalDataset(true);

        String projectDatasetPath = v.getPoolName() + '/' + v.getContainerName() + '/' + v.getProjectName();

        Project project = projectService.getProject(projectDatasetPath);

        if (null == project)
        {
            throw new ZebiException("Project associated with volume not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        //check if protocol matches the project's property
        if ((!"custom".equals(project.getPurpose())) && (!ProjectServiceHelper.isProtocolSupported(project, protocol)))
        {
            throw new ZebiException(protocol + " is not supported by Project " + projectName);
        }

        return project;
    }

    /**
     * Takes the size in bytes, rejects sizes under 1 MiB, and stores the size with unit "B" and
     * the allocation in GB. For example, 536870912 bytes gives 0.5 GB. Inheriting views copies the
     * project's default views for the protocol and leaves override off. Otherwise the view list is
     * null and override is on. All other property overrides are cleared.
     */
    protected void setCommonVolumeProperties(Volume v, long volSize, String blockSize, String poolName, String projectName, String protocol,
            boolean inheritSANViewSettingsFromProject)
    {
        long volumeSizeInBytes = volSize;
        this.validateVolumeSize(volumeSizeInBytes);

        double volumeSizeInGB = (double) volumeSizeInBytes / (1024 * 1024 * 1024);

        v.setVolSize((double) volumeSizeInBytes);
        v.setVolSizeUnit("B");
        v.setAllocatedSize(volumeSizeInGB);
        v.setAllocatedSizeUnit("GB");

        v.setBlockSize(blockSize);

        v.setEdit(false);
        v.setProtocol(protocol);

        List<ITView> viewsToBeSetOnVolume = null;
        if (inheritSANViewSettingsFromProject == true)
        {
            viewsToBeSetOnVolume = ProjectServiceHelper.fetchDefaultViewsFromProject(poolName, projectName, protocol, projectService);
        }
        v.setViewList(viewsToBeSetOnVolume);
        v.setOverrideViews(!inheritSANViewSettingsFromProject);

        v.setOverrideCompression(false);
        v.setOverrideDedup(false);
        v.setOverrideCopies(false);
        v.setOverridePrimaryCache(false);
        v.setOverrideSecondaryCache(false);
        v.setOverrideReadonly(false);
        v.setOverrideLogbias(false);
        v.setOverrideSync(false);
        v.setOverrideCompressedLog(false);
        return;
    }

    /**
     * Example: 1048575 bytes is just under 1.0 MB and is rejected, 1048576 bytes is accepted, and
     * zero or negative sizes are always rejected.
     */
    protected void validateVolumeSize(long volumeSizeInBytes)
    {
        double volumeSizeInMB = (double) volumeSizeInBytes / (1024 * 1024);
        if (volumeSizeInMB < 1.0)
        {
            throw new ZebiException("Minimum volume size is 1MB.");
        }
    }

    /**
     * Validates the initiator name through the overridable hook, stores null CHAP fields as empty
     * strings, saves the initiator and then updates the configuration. The update runs only after
     * a successful save. Exceptions of the project's own type pass through; others are rewrapped
     * with their message.
     */
    @Override
    public int createIscsiInitiator(IscsiInitiator_V1_0 iscsiInitiator)
    {
        final String initiatorName = iscsiInitiator.initiatorName;
        validateIscsiInitiatorNameForApi(initiatorName);

        final String chapUserName = iscsiInitiator.chapUserName;
        final String chapSecret = iscsiInitiator.chapSecret;

        IscsiInitiator ii = new IscsiInitiator();

        // null to empty string switcharoo
        ii.setInitiatorName(initiatorName);
        ii.setChapUserName(chapUserName == null ? "" : chapUserName);
        ii.setChapSecret(chapSecret == null ? "" : chapSecret);

        try
        {
            iscsiService.saveIscsiInitiator(ii, true, true);
            iscsiService.updateCCR();
        }
        catch (ZebiException ze)
        {
            throw ze;
        }
        catch (Exception ex)
        {
            throw new ZebiException(ex.getMessage());
        }

        return COMMAND_STATUS.COMMAND_SUCCEED.value;
    }

    /**
     * Only the file path depends on the platform argument; the version and API version come from
     * the installer the service reports.
     */
    @Override
    public TDPSInfo getTDPSInstallableVersion(String platform)
    {
        String filePath = tdpsService.getTDPSInstallerFilePath(platform);
        String version = tdpsService.getTDPSInstallerVersion();
        String apiVersion = tdpsService.getTDPSInstallerApiVersion();
        TDPSInfo info = new TDPSInfo();
        info.setFilePath(filePath);
        info.setVersion(version);
        info.setApiVersion(apiVersion);
        return info;
    }

    /**
     * Refuses accounts with two-factor authentication enabled, then deletes only an existing
     * dataset. A missing dataset is a silent no-op unless errorIfNotExist is set, in which case it
     * fails as not found.
     */
    @Override
    @Secured("auth#")
    public void deleteVolume(String datasetPath, boolean recursive, boolean errorIfNotExist)
    {
        String username = authenticationService.getLoggedInUserName();
        UserAccount user = userAccountService.validateUser(username);
        if (user.getIsUsing2FA()) {
            throw new ZebiException("Invalid Request, 2FA is enabled for user "+username+". V2 supports 2FA, please send a request along with valid verification code.");
        }
        if (projectService.checkIfDatasetExists(datasetPath))
        {
            deleteService.deleteDataset(datasetPath, recursive, errorIfNotExist, false, true);
        }
        else if (errorIfNotExist)
        {
            throw new ZebiException("No such volume exists.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
    }

    /**
     * Like the target-group lookup: an exact, case-sensitive match of each host group's intended
     * protocol.
     */
    private String[] getInitiatorGroupNames(String protocol)
    {
        List<HostGroup> hostGroupList = this.baseSTMFService.listHostGroup();
        List<String> hgList = new ArrayList<String>();

        for (HostGroup hg : hostGroupList)
        {
            if (protocol.equals(hg.getIntendedProtocol()))
            {
                hgList.add(hg.getHostGroupName());
            }
        }

        return hgList.toArray(new String[0]);
    }

    @Override
    public String[] listFCInitiatorGroups()
    {
        return getInitiatorGroupNames("FC");
    }

    @Override
    public String[] listISCSIInitiatorGroups()
    {
        return getInitiatorGroupNames("iSCSI");
    }

    /**
     * Checks existence first, so an unknown group is reported as not found instead of as an empty
     * member list.
     */
    @Override
    public String[] listInitiatorsInInitiatorGroup(String initiatorGroupName)
    {
        if (null == baseSTMFService.checkHostGroup(initiatorGroupName))
        {
            throw new ZebiException("Specified initiator group '" + initiatorGroupName + "' does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        List<String> initiators = this.baseSTMFService.listHostGroupMember(initiatorGroupName);

        return initiators.toArray(new String[0]);
    }

    @Override
    public String[] listTargetsInTargetGroup(String targetGroupName)
    {
        if (null == baseSTMFService.checkTargetGroup(targetGroupName))
        {
            throw new ZebiException("Specified target group '" + targetGroupName + "' does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        List<String> targets = this.baseSTMFService.listTargetGroupMember(targetGroupName);

        return targets.toArray(new String[0]);
    }

    /**
     * Accepts group ids 1 to 999999999 only; for example, 0 and 1000000000 are rejected as invalid
     * arguments. The local user service reports the outcome as text, where "success" means done
     * and anything else becomes the exception message.
     */
    @Override
    public int createGroup(String groupName, int gid)
    {
        NameFormat.validateUserAndGroupName(groupName, "Group");
        if ((gid > 999999999) || (gid <= 0))
        {
            throw new ZebiException("Invalid Group ID.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        LocalUser localUser = new LocalUser();
        localUser.setGroupName(groupName);
        localUser.setGroupId(Integer.toString(gid));
        String message = localUserService.saveLocalGroup(localUser);
        if (message.equals("success"))
        {
            return COMMAND_STATUS.COMMAND_SUCCEED.value;
        }
        else
        {
            throw new ZebiException(message);
        }
    }

    /**
     * Passes the id "0", which the overload above would reject as a caller value; the service
     * decides what it means.
     */
    @Override
    public int createGroup(String groupName)
    {
        NameFormat.validateUserAndGroupName(groupName, "Group");

        LocalUser localUser = new LocalUser();
        localUser.setGroupName(groupName);
        localUser.setGroupId(Integer.toString(0));
        String message = localUserService.saveLocalGroup(localUser);
        if (message.equals("success"))
        {
            return COMMAND_STATUS.COMMAND_SUCCEED.value;
        }
        else
        {
            throw new ZebiException(message);
        }
    }

    /**
     * Checks the id range first, then the user and group names, then the password. The group must
     * already exist. The service's text result is mapped to the success code or an exception.
     */
    @Override
    public int createUser(String userName, int uid, String groupName, String password)
    {
        if ((uid > 999999999) || (uid <= 0))
        {
            throw new ZebiException("Invalid User ID.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        NameFormat.validateUserAndGroupName(userName, "User");
        NameFormat.validateUserAndGroupName(groupName, "Group");
        if (StringUtil.isInValidPassword(password))
        {
            throw new ZebiException("Enter a valid password");
        }

        if (localGroupExists(groupName))
        {
            LocalUser localUser = new LocalUser();
            localUser.setGroupName(groupName);
            localUser.setUserName(userName);
            localUser.setUserId(Integer.toString(uid));
            localUser.setPassword(password);
            String message = localUserService.saveLocalUser(localUser);
            if (message.equals("success"))
            {
                return COMMAND_STATUS.COMMAND_SUCCEED.value;
            }
            else
            {
                throw new ZebiException(message);
            }
        }
        else
        {
            throw new ZebiException("Group " + groupName + " does not exist.");
        }
    }

    /**
     * Same rules as the overload with an id, except that the id is sent as "0" and no range check
     * applies.
     */
    @Override
    public int createUser(String userName, String groupName, String password)
    {
        NameFormat.validateUserAndGroupName(userName, "User");
        NameFormat.validateUserAndGroupName(groupName, "Group");
        if (StringUtil.isInValidPassword(password))
        {
            throw new ZebiException("Enter a valid password");
        }

        if (localGroupExists(groupName))
        {
            LocalUser localUser = new LocalUser();
            localUser.setGroupName(groupName);
            localUser.setUserName(userName);
            localUser.setUserId(Integer.toString(0));
            localUser.setPassword(password);
            String message = localUserService.saveLocalUser(localUser);
            if (message.equals("success"))
            {
                return COMMAND_STATUS.COMMAND_SUCCEED.value;
            }
            else
            {
                throw new ZebiException(message);
            }
        }
        else
        {
            throw new ZebiException("Group " + groupName + " does not exist.");
        }
    }

    /**
     * Creates the user in an existing group, or first creates the group with id "0" and then the
     * user. If the group step does not return "success", the user is not attempted.
     */
    @Override
    public int createUserAndGroup(String userName, String password, String groupName)
    {
        NameFormat.validateUserAndGroupName(userName, "User");
        NameFormat.validateUserAndGroupName(groupName, "Group");

        String message = "";

        LocalUser localUser = new LocalUser();
        localUser.setGroupName(groupName);
        localUser.setUserName(userName);
        localUser.setUserId(Integer.toString(0));
        localUser.setPassword(password);

        if (localGroupExists(groupName))
        {
            message = localUserService.saveLocalUser(localUser);
            if (!message.equals("success"))
            {
                throw new ZebiException(message);
            }
            return COMMAND_STATUS.COMMAND_SUCCEED.value;
        }
        else
        {
            localUser.setGroupId(Integer.toString(0));
            message = localUserService.saveLocalGroup(localUser);
            if (message.equals("success"))
            {
                message = localUserService.saveLocalUser(localUser);
                if (!message.equals("success"))
                {
                    throw new ZebiException(message);
                }
                return COMMAND_STATUS.COMMAND_SUCCEED.value;
            }
            else
            {
                throw new ZebiException(message);
            }
        }
    }

    /**
     * Every user and group id from the service must parse as an int; a non-numeric id throws
     * NumberFormatException and fails the listing.
     */
    @Override
    public List<LocalUser_V1_2> listUsers()
    {
        ArrayList<LocalUser> localUserList = localUserService.getLocalUserList();
        List<LocalUser_V1_2> userList = new ArrayList<LocalUser_V1_2>();
        for (LocalUser localUser : localUserList)
        {
            LocalUser_V1_2 user = new LocalUser_V1_2();
            user.userName = localUser.getUserName();
            user.userId = Integer.parseInt(localUser.getUserId());
            user.groupName = localUser.getGroupName();
            user.groupId = Integer.parseInt(localUser.getGroupId());
            userList.add(user);
        }
        return userList;
    }

    /**
     * Builds one entry per group from the group list, with the group's members gathered from the
     * user list by group name. Groups without users get an empty list. Users whose group is not in
     * the group list are dropped. Output order follows HashMap key order, so it is not stable
     * across calls.
     */
    @Override
    public List<LocalGroup_V1_2> listGroups()
    {
        ArrayList<LocalUser> localUserList = localUserService.getLocalUserList();
        ArrayList<LocalUser> localGroupList = localUserService.getLocalGroupList();

        List<LocalGroup_V1_2> groupList = new ArrayList<LocalGroup_V1_2>();
        Map<String, String> groupNameAndIdMap = new HashMap<String, String>();
        Map<String, List<String>> groupNameAndUserListMap = new HashMap<String, List<String>>();

        for (LocalUser localGroup : localGroupList)
        {
            groupNameAndIdMap.put(localGroup.getGroupName(), localGroup.getGroupId());
        }

        for (LocalUser localUser : localUserList)
        {
            String groupName = localUser.getGroupName();
            String userName = localUser.getUserName();
            if (groupNameAndUserListMap.containsKey(groupName))
            {
                groupNameAndUserListMap.get(groupName).add(userName);
            }
            else
            {
                List<String> userList = new ArrayList<String>();
                userList.add(userName);
                groupNameAndUserListMap.put(groupName, userList);
            }
        }
        Set<String> groupNameKeySet = groupNameAndIdMap.keySet();
        for (String string : groupNameKeySet)
        {
            LocalGroup_V1_2 localGroup = new LocalGroup_V1_2();
            localGroup.groupName = string;
            localGroup.groupId = Integer.parseInt(groupNameAndIdMap.get(string));
            localGroup.userList = groupNameAndUserListMap.get(string);
            if (localGroup.userList == null)
            {
                localGroup.userList = new ArrayList<String>();
            }
            groupList.add(localGroup);
        }
        return groupList;
    }

    /**
     * Validates the new password before checking that the user exists in the service's "userNames"
     * list; a missing user is reported by name.
     */
    @Override
    public int changeUserPassword(String userName, String password)
    {
        if (StringUtil.isInValidPassword(password))
        {
            throw new ZebiException("Enter a valid password");
        }
        Map<String, List<String>> userGroupNameList = localUserService.getUserGroupNameList();
        if (userGroupNameList.get("userNames").contains(userName))
        {
            LocalUser localUser = new LocalUser();
            localUser.setUserName(userName);
            localUser.setPassword(password);
            String message = localUserService.savePasswordForLocalUser(localUser);
            if (message.equals("success"))
            {
                return COMMAND_STATUS.COMMAND_SUCCEED.value;
            }
            else
            {
                throw new ZebiException(message);
            }
        }
        else
        {
            throw new ZebiException("User " + userName + " does not exist.");
        }
    }

    /**
     * A user is deleted only if its name appears in the service's "userNames" list; the service's
     * text result decides between the success code and an exception.
     */
    @Override
    public int deleteUser(String userName)
    {
        NameFormat.validateUserAndGroupName(userName, "User");
        Map<String, List<String>> userGroupNameList = localUserService.getUserGroupNameList();
        if (userGroupNameList.get("userNames").contains(userName))
        {
            LocalUser localUser = new LocalUser();
            localUser.setUserName(userName);
            String message = localUserService.deleteLocalUser(localUser);
            if (message.equals("success"))
            {
                return COMMAND_STATUS.COMMAND_SUCCEED.value;
            }
            else
            {
                throw new ZebiException(message);
            }
        }
        else
        {
            throw new ZebiException("User " + userName + " does not exist.");
        }
    }

    /**
     * Mirrors deleteUser, checking the service's "groupNames" list instead.
     */
    @Override
    public int deleteGroup(String groupName)
    {
        NameFormat.validateUserAndGroupName(groupName, "Group");
        Map<String, List<String>> userGroupNameList = localUserService.getUserGroupNameList();
        if (userGroupNameList.get("groupNames").contains(groupName))
        {
            LocalUser localUser = new LocalUser();
            localUser.setGroupName(groupName);
            String message = localUserService.deleteLocalGroup(localUser);
            if (message.equals("success"))
            {
                return COMMAND_STATUS.COMMAND_SUCCEED.value;
            }
            else
            {
                throw new ZebiException(message);
            }
        }
        else
        {
            throw new ZebiException("Group " + groupName + " does not exist.");
        }
    }

    /**
     * Builds pool/Local/project or pool/Replica/project, with "/dataset" appended when a non-blank
     * dataset name is given. For example, ("p", "proj", "", true) gives "p/Local/proj". The path
     * must pass format validation and already exist, so callers get an existing path or an
     * exception.
     */
    String makeDatasetPath(String poolName, String projectName, String datasetName, boolean local)
    {

        if (StringUtil.isWhite(poolName) || StringUtil.isWhite(projectName))
        {
            throw new ZebiException("Invalid empty pool or project name requested", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        final String containerName = local ? "Local" : "Replica";
        String datasetPath = poolName + '/' + containerName + '/' + projectName;
        if (!StringUtil.isWhite(datasetName))
        {
            datasetPath = datasetPath + "/" + datasetName;
        }

        NameFormat.validateDatasetPath(datasetPath);

        if (!dataSetPathExists(datasetPath))
        {
            throw new ZebiException("Unable to open " + datasetPath + ": dataset does not exist.");
        }
        return datasetPath;
    }

    /**
     * Defaults to the local container.
     */
    @Override
    public List<ReplicationConfig_V1_2> getReplicationConfigList(String poolName, String projectName)
    {
        return getReplicationConfigList(poolName, projectName, true);
    }

    @Override
    public List<ReplicationConfig_V1_2> getReplicationConfigList(String poolName, String projectName, boolean local)
    {
        // An empty dataset name makes this the project's own path.
        final String datasetPath = makeDatasetPath(poolName, projectName, "", local);
        Project project = projectService.getProject(datasetPath);
        if (null == project)
        {
            throw new ZebiException(String.format("Failed to find a project at the path requested (%s).", datasetPath), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        List<ReplicationConfig> replicationConfiglist = replicationConfigService.getReplicationConfigList(project);
        List<ReplicationConfig_V1_2> returnList = new ArrayList<ReplicationConfig_V1_2>();

        for (ReplicationConfig replicationConfig : replicationConfiglist)
        {
            ReplicationConfig_V1_2 replConf = new ReplicationConfig_V1_2();
            replConf.poolName = replicationConfig.getPoolName();
            replConf.projectName = replicationConfig.getProjectName();
            replConf.projectGuid = replicationConfig.getProjectGuid();
            replConf.baseDataSetName = replicationConfig.getBaseDataSetName();
            replConf.remoteBaseDataSetName = replicationConfig.getRemoteBaseDataSetName();
            replConf.remoteHost = replicationConfig.getRemoteHost();
            replConf.remotePoolName = replicationConfig.getRemotePoolName();
            replConf.remoteProjectName = replicationConfig.getRemoteProjectName();
            replConf.lastSnapshotName = replicationConfig.getLastSnapshotName();
            // The scope and status enums are matched by constant name, so a constant missing on
            // the API side throws IllegalArgumentException here.
            replConf.scopeOption = ReplicationConfig_V1_2.Replication_Scope_Option.valueOf(replicationConfig.getScopeOption().name());
            replConf.id = replicationConfig.getId();
            replConf.sourcePermission = replicationConfig.isSourcePermission();
            replConf.sourceRole = replicationConfig.isSourceRole();
            returnList.add(replConf);
        }

        return returnList;
    }

    /**
     * Only the id and pool name of the request are used; the stored configuration they identify is
     * what replication runs with.
     */
    @Override
    public void startReplication(ReplicationConfig_V1_2 replicationConfig)
    {
        ReplicationConfig repliConfig = getReplicationConfig(replicationConfig.id, replicationConfig.poolName);
        replicationService.startReplication(repliConfig, true);
    }

    @Override
    public ReplicationStatus_v1_2 getReplicationStatus(ReplicationConfig_V1_2 replicationConfig)
    {
        ReplicationConfig repliConfig = getReplicationConfig(replicationConfig.id, replicationConfig.poolName);
        ReplicationStatus replicationStatus = replicationService.getReplicationStatus(repliConfig);

        ReplicationStatus_v1_2 repliStatus = new ReplicationStatus_v1_2();
        repliStatus.completedTask = replicationStatus.getCompletedTask();
        repliStatus.completeTimestamp = replicationStatus.getCompleteTimestamp();
        repliStatus.currentStatus = ReplicationStatus_v1_2.State.valueOf(replicationStatus.getCurrentStatus().name());
        repliStatus.dataSent = replicationStatus.getDataSent();
        repliStatus.sendSpeed = replicationStatus.getSendSpeed();
        repliStatus.startTimestamp = replicationStatus.getStartTimestamp();
        repliStatus.taskSize = replicationStatus.getTaskSize();
        repliStatus.updateTimestamp = replicationStatus.getUpdateTimestamp();

        return repliStatus;
    }

    /**
     * Both existence helpers read the service's name lists, keyed "userNames" and "groupNames",
     * fresh on every call.
     */
    public boolean localUserExists(String localUser)
    {
        Map<String, List<String>> userGroupNameList = localUserService.getUserGroupNameList();
        if (userGroupNameList.get("userNames").contains(localUser))
        {
            return true;
        }
        return false;
    }

    public boolean localGroupExists(String localGroup)
    {
        Map<String, List<String>> userGroupNameList = localUserService.getUserGroupNameList();
        if (userGroupNameList.get("groupNames").contains(localGroup))
        {
            return true;
        }
        return false;
    }

    /*
     * Sets both quota and reservation, passing quota or reservation in attribute 
     * field
     */
    private void setQuotaAndReservation(Share s, String attribute, Long value)
    {

        // Turns a byte count into a share quota or reservation via formatSize's "<number> <unit>"
        // text. "0 G" is rejected outright. GiB and MiB values are rounded to whole numbers; for
        // example, "10.6 GiB" becomes 11. TiB values must be multiples of 0.25, so "1.5 TiB"
        // passes and "1.3 TiB" fails. Any other unit is rejected.
        String formatSize = BaseZFSService.formatSize(value);
        if (formatSize.equals("0 G"))
        {
            throw new ZebiException("Enter valid " + attribute + ".");
        }
        String[] availableSizeArr = formatSize.split(" ");
        // to get the value
        double formattedValue;
        // for unit. GiB, MiB etc..
        String metric;
        if (availableSizeArr[1].equals("GiB") || availableSizeArr[1].equals("MiB"))
        {
            formattedValue = Math.round(Double.parseDouble(availableSizeArr[0]));
            metric = availableSizeArr[1];
        }
        else if (availableSizeArr[1].equals("TiB"))
        {
            formattedValue = Double.parseDouble(availableSizeArr[0]);
            // The check is done on the parsed double. Quarter steps are exact in binary, so values
            // such as 0.75 or 2.25 leave a remainder of exactly zero.
            if(formattedValue%0.25 !=0){
                throw new ZebiException(attribute+" in TB cannot accept value with decimals other than 0.25,0.5,0.75" );
            }
            metric = availableSizeArr[1];
        }
        else
        {
            throw new ZebiException("Enter valid " + attribute + ".");
        }

        // Only the exact attribute names "quota" and "reservation" change the share; any other
        // name validates the size but sets nothing.
        if (attribute.equals("quota"))
        {
            s.setQuotaEnabled(true);
            s.setQuota(formattedValue);
            s.setQuotaMetric(metric);
        }
        else if (attribute.equals("reservation"))
        {
            s.setReservationEnabled(true);
            s.setReservation(formattedValue);
            s.setReservationMetric(metric);
        }
    }

    /**
     * Appends ACL entries to the given list in place, all with inheritance "Both". An empty
     * permission array yields one Everyone deny entry. Each EVERYONE permission adds one entry.
     * GROUP and USER permissions add one entry per listed group or user, each of which must
     * already exist locally. A missing one throws after earlier entries have already been
     * appended. A mode that is neither ALLOW nor DENY leaves that entry without a mode or value.
     */
    public void populateUserACL(SharePermissions[] sharePermissions, ArrayList<UserACL> aclList)
    {

        if (sharePermissions.length == 0)
        {
            UserACL userAcl = new UserACL();
            userAcl.setAclInheritanceFlag("Both");
            userAcl.setAclMode("Deny");
            userAcl.setAclType("Everyone");
            // The same fixed mask value is used for every entry built in this method, allow and
            // deny alike.
            userAcl.setAclVal(2032127);
            aclList.add(userAcl);
        }
        else
        {
            for (int i = 0; i < sharePermissions.length; i++)
            {
                SharePermissions sharePermission = sharePermissions[i];
                if (sharePermission.sharePermissionEnum == SharePermissions.Permission_type_enum.EVERYONE)
                {
                    UserACL userAcl = new UserACL();
                    userAcl.setAclType("Everyone");
                    userAcl.setAclInheritanceFlag("Both");
                    if (sharePermission.sharePermissionMode == SharePermissions.Mode_enum.ALLOW)
                    {
                        userAcl.setAclMode("Allow");
                        userAcl.setAclVal(2032127);
                    }
                    else if (sharePermission.sharePermissionMode == SharePermissions.Mode_enum.DENY)
                    {
                        userAcl.setAclMode("Deny");
                        userAcl.setAclVal(2032127);
                    }
                    aclList.add(userAcl);
                }
                else if (sharePermission.sharePermissionEnum == SharePermissions.Permission_type_enum.GROUP)
                {
                    List<LocalGroup_V1_2> groupList = sharePermission.groupList;
                    for (LocalGroup_V1_2 localGroup : groupList)
                    {

                        if (!localGroupExists(localGroup.groupName))
                        {
                            throw new ZebiException("Group " + localGroup.groupName + " does not exist.");
                        }

                        UserACL userAcl = new UserACL();
                        userAcl.setAclType("Group");
                        userAcl.setAclInheritanceFlag("Both");
                        userAcl.setGroupId(localGroup.groupId);
                        userAcl.setAclGroup(localGroup.groupName);
                        if (sharePermission.sharePermissionMode == SharePermissions.Mode_enum.ALLOW)
                        {
                            userAcl.setAclMode("Allow");
                            userAcl.setAclVal(2032127);
                        }
                        else if (sharePermission.sharePermissionMode == SharePermissions.Mode_enum.DENY)
                        {
                            userAcl.setAclMode("Deny");
                            userAcl.setAclVal(2032127);
                        }
                        aclList.add(userAcl);
                    }
                }
                else if (sharePermission.sharePermissionEnum == SharePermissions.Permission_type_enum.USER)
                {
                    List<LocalUser_V1_2> userList = sharePermission.userList;
                    for (LocalUser_V1_2 localUser : userList)
                    {
                        if (!localUserExists(localUser.userName))
                        {
                            throw new ZebiException("User " + localUser.userName + " does not exist.");
                        }

                        UserACL userAcl = new UserACL();
                        userAcl.setAclType("User");
                        userAcl.setAclInheritanceFlag("Both");
                        userAcl.setUserId(localUser.userId);
                        userAcl.setAclUser(localUser.userName);
                        if (sharePermission.sharePermissionMode == SharePermissions.Mode_enum.ALLOW)
                        {
                            userAcl.setAclMode("Allow");
                            userAcl.setAclVal(2032127);
                        }
                        else if (sharePermission.sharePermissionMode == SharePermissions.Mode_enum.DENY)
                        {
                            userAcl.setAclMode("Deny");
                            userAcl.setAclVal(2032127);
                        }
                        aclList.add(userAcl);
                    }
                }
            }
        }
    }

    /**
     * Shared by both createShare overloads: property overrides off, access time and ACL
     * inheritance on, local dataset, purpose "Virtualization", and NFS and SMB sharing off. It
     * does not touch mount point, quota, reservation or record size, which the callers set around
     * it.
     */
    private void setShareDefaults(Share s)
    {
        s.setOverrideAclInherit(false);
        s.setOverrideCompression(false);
        s.setOverrideCopies(false);
        s.setOverrideDedup(false);
        s.setOverrideLogbias(false);
        s.setOverridePrimaryCache(false);
        s.setOverrideReadonly(false);
        s.setOverrideSecondaryCache(false);
        s.setOverrideSync(false);
        s.setOverrideProjectSnapshotSettings(false);
        s.setOverrideCompressedLog(false);
        s.setEdit(false);
        s.setAclInherit("on");
        s.setAtime("on");
        s.setGuestStatus(false);
        s.setLocalDataset(true);
        s.setMarkedForDelete(false);
        s.setMountpointParentOfAnother(false);
        s.setPurpose("Virtualization"); // default purpose of share is Virtualization
        s.setNbmand("off");
        s.setSharenfs("off");
        s.setSharesmb("off");
    }

    /**
     * Applies the same existence and four-part path rules as the volume lookup, but requires a
     * Share. It then rewrites binary unit suffixes on the returned object, so the caller sees
     * units such as "GB" instead of "GiB".
     */
    public Share getShareFromDatasetName(String datasetPath)
    {
        if (!projectService.checkIfDatasetExists(datasetPath))
        {
            throw new ZebiException("Cannot find the specified share '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        String[] components = datasetPath.split("/");
        if (components.length < 4)
        {
            throw new ZebiException("Cannot find the specified share '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        SubProject subProject = subprojectService.getSubProject(datasetPath);

        if (null == subProject || (null != subProject && !(subProject instanceof Share)))
        {
            throw new ZebiException("Cannot find the specified share '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        Share s = (Share) subProject;

        checkAndModifySharePropertiesUnit(s);

        return s;
    }

    /**
     * Replaces binary unit suffixes ("iB") in the size and metric fields with "B".
     *
     * @param s
     */
    private void checkAndModifySharePropertiesUnit(Share s)
    {
        if (s.getQuotaMetric() != null
                && s.getQuotaMetric().contains("iB"))
        {
            s.setQuotaMetric(s.getQuotaMetric().replace("iB", "B"));
        }
        if (s.getUserQuotaMetric() != null
                && s.getUserQuotaMetric().contains("iB"))
        {
            s.setUserQuotaMetric(s.getUserQuotaMetric().replace("iB", "B"));
        }
        if (s.getRecordSize() != null
                && s.getRecordSize().contains("iB"))
        {
            s.setRecordSize(s.getRecordSize().replace("iB", "B"));
        }
        if (s.getReservationMetric() != null
                && s.getReservationMetric().contains("iB"))
        {
            s.setReservationMetric(s.getReservationMetric().replace("iB", "B"));
        }
    }

    /**
     * Always looks in the Local container. Creation is refused only when the project exists,
     * neither its NFS nor its SMB setting is "off", and SMB3 is enabled on the appliance; a
     * missing project passes.
     */
    private void checkSMB3ShareCreationCondition(String poolName, String projectName)
    {
        String zfsDataPath = poolName + "/Local/" + projectName;
        Project proj = projectService.getProject(zfsDataPath);
        if ((proj != null) && (!proj.getSharenfs().equals("off")) && (!proj.getSharesmb().equals("off")) && (smbService.isSMB3Enabled()))
        {
            throw new ZebiException("Creation of share is not supported from API if both NFS and SMB protocols are "
                    + "enabled at project level and SMB3 support has been enabled.");
        }
    }

    /**
     * Creates a local share with default size and record settings. The project's purpose property
     * must be non-blank. Unless the purpose is "custom", the project's protocol property must
     * mention NFS or SMB. The SMB3 rule is checked before the ACLs are built and the share is
     * saved. The save result text decides between the success code and an exception.
     */
    @Override
    public int createShare(String poolName, String projectName, String shareName, SharePermissions[] sharePermissions)
    {
        NameFormat.validateSubprojectName(shareName, "Share");
        Share s = new Share();
        s.setPoolName(poolName);
        s.setProjectName(projectName);
        s.setName(shareName);
        s.setLocalDataset(true);

        String purpose = subprojectService.getZfsProperty(s.getPoolName() + '/' + s.getContainerName() + '/' + s.getProjectName(), "com.selsario.zebi:purpose");

        if (StringUtil.isWhite(purpose))
        {
            throw new ZebiException("For project: " + s.getProjectName() + ", purpose is null or blank.");
        }
        // Only an exact lowercase "custom" purpose skips the NAS protocol check.
        Boolean isCustom = "custom".equals(purpose);

        //check if project supports NFS or SMB, if not throw exception
        if (!isCustom)
        {
            String intendedProtocols = subprojectService.getZfsProperty(s.getPoolName() + '/' + s.getContainerName() + '/' + s.getProjectName(), "com.selsario.zebi:protocol");
            // This is a substring test, so a value such as "NFS,iSCSI" passes and a null value
            // fails.
            if (intendedProtocols == null || (!intendedProtocols.contains("NFS")
                    && !intendedProtocols.contains("SMB")))
            {
                throw new ZebiException("NAS protocols are not supported by Project " + projectName);
            }
        }

        //default properties for share
        s.setOverrideMountPoint(false);
        s.setReservationEnabled(false);
        s.setQuotaEnabled(false);
        s.setOverrideRecordSize(false);
        s.setRecordSize("32KB");

        setShareDefaults(s);

        checkSMB3ShareCreationCondition(poolName, projectName);

        populateUserACL(sharePermissions, s.getAclList());

        // persist share creation changes to zfs
        String message = this.subprojectService.saveGeneralPropertiesOfShare(s);
        if (message.equals("success"))
        {
            return COMMAND_STATUS.COMMAND_SUCCEED.value;
        }
        else
        {
            throw new ZebiException(message);
        }
    }

    /**
     * Same project checks as the simpler overload, plus caller options. A non-empty mount point
     * turns on the mount point override. A quota or reservation of -1 or 0 leaves it disabled with
     * metric "B", and any other value goes through the size rules of the quota-and-reservation
     * helper. A blank block size keeps the 32KB default.
     */
    @Override
    public int createShare(String poolName, String projectName, String shareName, ShareOptions shareOptions,
            SharePermissions[] sharePermissions)
    {
        NameFormat.validateSubprojectName(shareName, "Share");
        Share s = new Share();
        String blockSize = null;
        s.setPoolName(poolName);
        s.setProjectName(projectName);
        s.setName(shareName);
        s.setLocalDataset(true);

        String purpose = subprojectService.getZfsProperty(s.getPoolName() + '/' + s.getContainerName() + '/' + s.getProjectName(), "com.selsario.zebi:purpose");

        if (StringUtil.isWhite(purpose))
        {
            throw new ZebiException("For project: " + s.getProjectName() + ", purpose is null or blank.");
        }
        Boolean isCustom = "custom".equals(purpose);

        //check if project supports NFS or SMB, if not throw exception
        if (!isCustom)
        {
            String intendedProtocols = subprojectService.getZfsProperty(s.getPoolName() + '/' + s.getContainerName() + '/' + s.getProjectName(), "com.selsario.zebi:protocol");
            if (intendedProtocols == null || (!intendedProtocols.contains("NFS")
                    && !intendedProtocols.contains("SMB")))
            {
                throw new ZebiException("NAS protocols are not supported by Project " + projectName);
            }
        }

        //check for override mount point and set value else leave override flag false
        String mountPoint = shareOptions.mountPoint;
        if (mountPoint != null && !(mountPoint.equals("")))
        {
            s.setOverrideMountPoint(true);
        }
        else
        {
            s.setOverrideMountPoint(false);
        }
        s.setMountPoint(mountPoint);

        //defaults for share
        setShareDefaults(s);

        //check conditions for smb3
        checkSMB3ShareCreationCondition(poolName, projectName);

        //quota
        long quota = shareOptions.quota;
        if (-1 == quota || 0 == quota)
        {
            s.setQuotaEnabled(false);
            s.setQuotaMetric("B");
        }
        else
        {
            setQuotaAndReservation(s, "quota", quota);
        }

        //reservation
        long reservation = shareOptions.reservation;
        if (-1 == reservation || 0 == reservation)
        {
            s.setReservationEnabled(false);
            s.setReservationMetric("B");
        }
        else
        {
            setQuotaAndReservation(s, "reservation", reservation);
        }

        //block size
        if (null != shareOptions.blockSize)
        {
            // The uppercase copy is only used for the prefix check below; the share records the
            // caller's original text.
            blockSize = shareOptions.blockSize.toUpperCase();
        }
        if (StringUtil.isWhite(blockSize))
        {
            s.setOverrideRecordSize(false);
            s.setRecordSize("32KB");
        }
        else
        {
            // A prefix test: "8k", "8K" and "8KB" all pass, while "1K" or "256K" fail.
            if (!(blockSize.startsWith("4K")
                    || blockSize.startsWith("8K")
                    || blockSize.startsWith("16K")
                    || blockSize.startsWith("32K")
                    || blockSize.startsWith("64K")
                    || blockSize.startsWith("128K")))
            {
                throw new ZebiException("Block size should be one of {4KB, 8KB, 16KB, 32KB, 64KB, 128KB}");
            }

            s.setOverrideRecordSize(true);
            s.setRecordSize(shareOptions.blockSize);
        }

        populateUserACL(sharePermissions, s.getAclList());
        // persist share creation changes to zfs
        String message = this.subprojectService.saveGeneralPropertiesOfShare(s);
        if (message.equals("success"))
        {
            return COMMAND_STATUS.COMMAND_SUCCEED.value;
        }
        else
        {
            throw new ZebiException(message);
        }
    }

    // Refuse any operation on a non-local (replica) dataset
    private void checkOperationIsLocal(boolean local, String callerOperation, String callerPath)
    {
        // The message names the refused operation and the path, so callers learn which request was
        // rejected for targeting the replica container.
        if (local != true)
        {
            throw new ZebiException(("Requested operation [ " + callerOperation + " ] is unsupported in the replication container [" + "Replica" + "] for the requested path: " + callerPath + ". Please retry this operation with a local path (e.g. pool/Local/...)."), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Same flow as deleteVolume, but a missing share with errorIfNotExist set fails without a
     * specific error code.
     */
    @Override
    public void deleteShare(String datasetPath, boolean recursive, boolean errorIfNotExist)
    {
        String username = authenticationService.getLoggedInUserName();
        UserAccount user = userAccountService.validateUser(username);
        if (user.getIsUsing2FA()) {
            throw new ZebiException("Invalid Request, 2FA is enabled for user "+username+". V2 supports 2FA, please send a request along with valid verification code.");
        }
        if (projectService.checkIfDatasetExists(datasetPath))
        {
            deleteService.deleteDataset(datasetPath, recursive, errorIfNotExist, false, true);
        }
        else if (errorIfNotExist)
        {
            throw new ZebiException("No such share exist.");
        }
    }

    /**
     * The path is built from the project fields, and locality is checked before existence, so
     * replica requests are refused even when the path exists. The snapshot name is validated and
     * the request passed on with quiesce "On" or "Off". The matching status call looks for the
     * name with a "Manual-P-" prefix.
     */
    @Override
    @Secured("auth#")
    public void createProjectSnapshot(Project_V1_2 project, String snapshotName, boolean quiesce)
    {
        final String containerName = project.local ? "Local" : "Replica";
        final String dataSetPath = project.poolName + '/' + containerName + '/' + project.name;

        // Refuse manual snapshots of remote projects
        checkOperationIsLocal(project.local, "create Project Snapshot", dataSetPath);

        if (!dataSetPathExists(dataSetPath))
        {
            throw new ZebiException("Unable to open " + dataSetPath + ": dataset does not exist.");
        }
        NameFormat.validateSnapshotName(snapshotName);
        String quiesceOption = quiesce ? "On" : "Off";
        Project snapProject = new Project();
        snapProject.setPoolName(project.poolName);
        snapProject.setLocalDataset(project.local);
        snapProject.setProjectName(project.name);
        snapProject.setManualSnapshotName(snapshotName);

        snapshotService.createManualSnapshotForProject(snapProject, quiesceOption);
    }

    // Checks whether the project snapshot creation has completed
    @Override
    @Secured("auth#")
    public SnapshotProgressStatus getProjectSnapshotCreationStatus(String dataSetPath, String snapshotName)
    {
        // Starts as an error and is cleared by either check below. When the snapshot is both still
        // in progress and already present, the later existence check wins and SUCCESS is reported.
        // When neither holds, the call throws instead of returning the ERROR status.
        boolean errorFlag = true;

        if (!dataSetPathExists(dataSetPath))
        {
            throw new ZebiException("Unable to open " + dataSetPath + ": dataset does not exist.");
        }

        // For example, dataset "p/Local/proj" and name "nightly" are checked as
        // "p/Local/proj@Manual-P-nightly".
        snapshotName = "Manual-P-" + snapshotName;
        String snapShotPath = dataSetPath + "@" + snapshotName;
        SnapshotProgressStatus status = new SnapshotProgressStatus();

        if (isSnapshotCreationInProgress(dataSetPath, snapshotName))
        {
            errorFlag = false;
            status.snapshotProgressStatus = SnapshotProgressStatus.SNAPSHOT_PROGRESS_STATUS.INPROGRESS;
        }
        if (dataSetPathExists(snapShotPath))
        {
            errorFlag = false;
            status.snapshotProgressStatus = SnapshotProgressStatus.SNAPSHOT_PROGRESS_STATUS.SUCCESS;
        }
        if (errorFlag == true)
        {
            status.snapshotProgressStatus = SnapshotProgressStatus.SNAPSHOT_PROGRESS_STATUS.ERROR;
            throw new ZebiException("Specified snapshot does not exist.");
        }

        return status;
    }

    /**
     * Like the project variant, for a share path pool/container/project/share.
     * getShareFromDatasetName must resolve the path to a Share before the manual snapshot is
     * requested. The status call adds a "Manual-S-" prefix.
     */
    @Override
    public void createShareSnapshot(Share_V1_0 share, String snapshotName, boolean quiesce)
    {
        final String containerName = share.local ? "Local" : "Replica";
        final String dataSetPath = share.poolName + '/' + containerName + '/' + share.projectName + '/' + share.name;

        // Refuse manual snapshots of remote shares
        checkOperationIsLocal(share.local, "create Share Snapshot", dataSetPath);

        if (!dataSetPathExists(dataSetPath))
        {
            throw new ZebiException("Unable to open " + dataSetPath + ": dataset does not exist.");
        }
        Share subProject = getShareFromDatasetName(dataSetPath);

        if (subProject == null)
        {
            throw new ZebiException(dataSetPath + " dataset is not a valid share dataset.");
        }

        NameFormat.validateSnapshotName(snapshotName);
        String quiesceOption = quiesce ? "On" : "Off";
        subProject.setManualSnapshotName(snapshotName);

        snapshotService.createManualSnapshot(subProject, quiesceOption);
    }

    // Checks whether the share snapshot creation has completed
    @Override
    public SnapshotProgressStatus getShareSnapshotCreationStatus(String dataSetPath, String snapshotName)
    {
        // Same decision order as the project status check, using the "Manual-S-" prefix: success
        // outranks in-progress, and neither throws.
        boolean errorFlag = true;
        if (!dataSetPathExists(dataSetPath))
        {
            throw new ZebiException("Unable to open " + dataSetPath + ": dataset does not exist.");
        }

        snapshotName = "Manual-S-" + snapshotName;
        String snapShotPath = dataSetPath + "@" + snapshotName;
        SnapshotProgressStatus status = new SnapshotProgressStatus();
        if (isSnapshotCreationInProgress(dataSetPath, snapshotName))
        {
            errorFlag = false;
            status.snapshotProgressStatus = SnapshotProgressStatus.SNAPSHOT_PROGRESS_STATUS.INPROGRESS;
        }

        if (dataSetPathExists(snapShotPath))
        {
            errorFlag = false;
            status.snapshotProgressStatus = SnapshotProgressStatus.SNAPSHOT_PROGRESS_STATUS.SUCCESS;
        }

        if (errorFlag == true)
        {
            status.snapshotProgressStatus = SnapshotProgressStatus.SNAPSHOT_PROGRESS_STATUS.ERROR;
            throw new ZebiException("Specified snapshot does not exist.");
        }
        return status;
    }

    /**
     * Same flow for volumes: the path must resolve to a Volume, and the status call adds a
     * "Manual-V-" prefix.
     */
    @Override
    public void createVolumeSnapshot(Volume_V1_0 volume, String snapshotName, boolean quiesce)
    {
        final String containerName = volume.local ? "Local" : "Replica";
        final String dataSetPath = volume.poolName + '/' + containerName + '/' + volume.projectName + '/' + volume.name;

        // Refuse manual snapshots of remote volumes
        checkOperationIsLocal(volume.local, "create Volume Snapshot", dataSetPath);

        if (!dataSetPathExists(dataSetPath))
        {
            throw new ZebiException("Unable to open " + dataSetPath + ": dataset does not exist.");
        }

        Volume subProject = getVolumeFromDatasetName(dataSetPath);

        if (subProject == null)
        {
            throw new ZebiException(dataSetPath + " dataset is not a valid volume dataset.");
        }

        NameFormat.validateSnapshotName(snapshotName);
        String quiesceOption = quiesce ? "On" : "Off";
        subProject.setManualSnapshotName(snapshotName);
        snapshotService.createManualSnapshot(subProject, quiesceOption);
    }

    // Checks whether the volume snapshot creation has completed
    @Override
    public SnapshotProgressStatus getVolumeSnapshotCreationStatus(String dataSetPath, String snapshotName)
    {
        // Same decision order as the other two status checks, using the "Manual-V-" prefix.
        boolean errorFlag = true;
        if (!dataSetPathExists(dataSetPath))
        {
            throw new ZebiException("Unable to open " + dataSetPath + ": dataset does not exist.");
        }

        snapshotName = "Manual-V-" + snapshotName;
        String snapShotPath = dataSetPath + "@" + snapshotName;
        SnapshotProgressStatus status = new SnapshotProgressStatus();

        if (isSnapshotCreationInProgress(dataSetPath, snapshotName))
        {
            errorFlag = false;
            status.snapshotProgressStatus = SnapshotProgressStatus.SNAPSHOT_PROGRESS_STATUS.INPROGRESS;
        }

        if (dataSetPathExists(snapShotPath))
        {
            status.snapshotProgressStatus = SnapshotProgressStatus.SNAPSHOT_PROGRESS_STATUS.SUCCESS;
            errorFlag = false;
        }

        if (errorFlag == true)
        {
            status.snapshotProgressStatus = SnapshotProgressStatus.SNAPSHOT_PROGRESS_STATUS.ERROR;
            throw new ZebiException("Specified snapshot does not exist.");
        }

        return status;
    }

    /**
     * Deletes the prefixed project snapshot, then the same-named snapshot on every share and
     * volume the service reports as having it. Each path is recorded as deleted or failed, and
     * only exceptions of the project's own type are caught. The result is SUCCESS with no
     * failures, FAILURE with nothing deleted, and PARTIAL otherwise. For example, a deleted
     * project snapshot plus one failed volume snapshot gives PARTIAL.
     */
    @Override
    public SnapShotDeletionStatus deleteProjectSnapshot(Project_V1_2 project, String snapshotName, boolean recursive)
    {
        final String containerName = project.local ? "Local" : "Replica";
        final String dataSetPath = project.poolName + '/' + containerName + '/' + project.name;

        // Refuse manual snapshot deletions from remote projects
        checkOperationIsLocal(project.local, "delete Project Snapshot", dataSetPath);

        if (!dataSetPathExists(dataSetPath))
        {
            throw new ZebiException("Unable to open " + dataSetPath + ": dataset does not exist.");
        }

        snapshotName = "Manual-P-" + snapshotName;
        String snapShotPath = dataSetPath + "@" + snapshotName;
        SnapShotDeletionStatus deletionStatus = new SnapShotDeletionStatus();
        final String jobID = UUID.randomUUID().toString();

        try
        {
            this.snapshotService.deleteSnapshotByName(snapShotPath, recursive, true, jobID);
            deletionStatus.deletedList.add(snapShotPath);
        }
        catch (ZebiException e)
        {
            deletionStatus.failedToDeleteList.add(snapShotPath);
        }

        Project snapDelProject = new Project();
        snapDelProject.setPoolName(project.poolName);
        snapDelProject.setLocalDataset(project.local);
        snapDelProject.setProjectName(project.name);

        Map<String, List<String>> subProjectsMap = snapshotService.getAllDatasetsHavingProjectSnapshot(snapDelProject, snapshotName);
        List<String> subProjects = subProjectsMap.get("shares");
        // The volume names are appended onto the list the service returned under "shares", so that
        // list holds both kinds afterwards.
        subProjects.addAll(subProjectsMap.get("volumes"));
        for (String subProjectName : subProjects)
        {
            try
            {
                // The path is assigned before the delete runs, so the catch records the path that
                // actually failed.
                snapShotPath = dataSetPath + "/" + subProjectName + "@" + snapshotName;
                this.snapshotService.deleteSnapshotByName(snapShotPath, recursive, false, jobID);
                deletionStatus.deletedList.add(snapShotPath);
            }
            catch (ZebiException e)
            {
                deletionStatus.failedToDeleteList.add(snapShotPath);
            }
        }

        if (deletionStatus.failedToDeleteList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.SUCCESS;
        }
        else if (deletionStatus.deletedList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.FAILURE;
        }
        else
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.PARTIAL;
        }

        return deletionStatus;
    }

    /**
     * Refuses accounts with two-factor authentication enabled. It then deletes the prefixed share
     * snapshot and its subshare snapshots. A subshare failure of any exception type adds a fixed
     * text message, not a path, to the failed list, and it still counts toward the PARTIAL or
     * FAILURE result.
     */
    @Override
    public SnapShotDeletionStatus deleteShareSnapshot(Share_V1_0 share, String snapshotName, boolean recursive)
    {
        String username = authenticationService.getLoggedInUserName();
        UserAccount user = userAccountService.validateUser(username);
        
        if (user.getIsUsing2FA()) {
            throw new ZebiException("Invalid Request, 2FA is enabled for user "+username+". V2 supports 2FA, please send a request along with valid verification code.");
        }
        final String containerName = share.local ? "Local" : "Replica";
        final String dataSetPath = share.poolName + '/' + containerName + '/' + share.projectName + '/' + share.name;

        // Refuse manual snapshot deletions from remote shares
        checkOperationIsLocal(share.local, "delete Share Snapshot", dataSetPath);

        if (!dataSetPathExists(dataSetPath))
        {
            throw new ZebiException("Unable to open " + dataSetPath + ": dataset does not exist.");
        }
        snapshotName = "Manual-S-" + snapshotName;
        String snapShotPath = dataSetPath + "@" + snapshotName;
        SnapShotDeletionStatus deletionStatus = new SnapShotDeletionStatus();
        final String jobID = UUID.randomUUID().toString();

        try
        {
            this.snapshotService.deleteSnapshotByName(snapShotPath, recursive, true, jobID);
            deletionStatus.deletedList.add(snapShotPath);
        }
        catch (ZebiException e)
        {
            deletionStatus.failedToDeleteList.add(snapShotPath);
        }

        //check for subshares
        try
        {
            this.deleteSubshareSnapshot(dataSetPath, snapshotName, true, recursive, jobID);
        }
        catch (Exception e)
        {
            deletionStatus.failedToDeleteList.add("Deletion of subshare snapshots was a failure.");
        }

        if (deletionStatus.failedToDeleteList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.SUCCESS;
        }
        else if (deletionStatus.deletedList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.FAILURE;

        }
        else
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.PARTIAL;
        }

        return deletionStatus;
    }

    /**
     * Only one snapshot is attempted, so exactly one list gets an entry and the result is always
     * SUCCESS or FAILURE.
     */
    @Override
    public SnapShotDeletionStatus deleteVolumeSnapshot(Volume_V1_0 volume, String snapshotName, boolean recursive)
    {
        final String containerName = volume.local ? "Local" : "Replica";
        final String dataSetPath = volume.poolName + '/' + containerName + '/' + volume.projectName + '/' + volume.name;

        // Refuse manual snapshot deletions from remote volumes
        checkOperationIsLocal(volume.local, "delete Volume Snapshot", dataSetPath);

        if (!dataSetPathExists(dataSetPath))
        {
            throw new ZebiException("Unable to open " + dataSetPath + ": dataset does not exist.");
        }

        snapshotName = "Manual-V-" + snapshotName;
        String snapShotPath = dataSetPath + "@" + snapshotName;
        SnapShotDeletionStatus deletionStatus = new SnapShotDeletionStatus();

        final String jobID = UUID.randomUUID().toString();

        try
        {
            this.snapshotService.deleteSnapshotByName(snapShotPath, recursive, true, jobID);
            deletionStatus.deletedList.add(snapShotPath);
        }
        catch (ZebiException e)
        {
            deletionStatus.failedToDeleteList.add(snapShotPath);
        }

        if (deletionStatus.failedToDeleteList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.SUCCESS;
        }
        else if (deletionStatus.deletedList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.FAILURE;
        }

        return deletionStatus;
    }

    /**
     * The snapshot's dataset must be a local Share, and the clone name must pass subproject-name
     * validation. An "Error"-prefixed message from the service is turned into an exception.
     */
    @Override
    public void cloneShareSnapshot(String snapshotPath, String cloneName, boolean inheritShareSettings)
    {
        SubProject subProject = datasetService.getSubProject(snapshotPath);
        if (!(subProject instanceof Share))
                {
                    throw new ZebiException("Not a valid share snapshot path.");}
        // Refuse manual snapshot clones from remote shares
        checkOperationIsLocal(subProject.isLocalDataset(), "clone Share Snapshot", snapshotPath);
        NameFormat.validateSubprojectName(cloneName, "Clone");
        subProject.setCloneFromShareSettings(inheritShareSettings);
        subProject.setCloneName(cloneName);
        logger.debug("Before cloning snapshot {} to {}", snapshotPath, cloneName);
        String message = snapshotService.cloneShareSnapshot(subProject);
        logger.debug("After cloning snapshot {} to {}", snapshotPath, cloneName);
        if (message.startsWith("Error"))
        {
            throw new ZebiException(message);
        }
    }

    /**
     * Takes a SubProject already resolved by the caller, or looks it up when null. It must be a
     * local Volume, and the request may inherit views from the volume or the project but not both.
     * The clone options carry the clone name, the snapshot part of the path, the inheritance flags
     * and whether the protocol is iSCSI.
     */
    protected void cloneVolumeSnapshotHelper(String snapshotPath, String cloneName, boolean inheritViewsFromVolume, boolean inheritViewsFromProject, boolean protocol, SubProject subProject)
    {
        if (subProject == null)
        {
            subProject = datasetService.getSubProject(snapshotPath);
        }
        if (!(subProject instanceof Volume))
                {
                    throw new ZebiException("Not a valid volume snapshot path.");}
        // Refuse manual snapshot clones from remote volumes
        checkOperationIsLocal(subProject.isLocalDataset(), "create volume snapshot", snapshotPath);
        //throw exception if the request is to inherit views from both the volume and project for the clone
        if (inheritViewsFromVolume && inheritViewsFromProject)
        {
            throw new ZebiException(String.format("Invalid request to inherit views from both the volume and project for a snapshot clone [%s]. Please select just one view to inherit.", cloneName));
        }
        NameFormat.validateSubprojectName(cloneName, "Clone");
        DatasetPath dp = new DatasetPath(snapshotPath);

        VolumeCloneOptions vc = new VolumeCloneOptions();
        vc.setCloneName(cloneName);
        vc.setSnapshotName(dp.getSnapshotName());

        vc.setInheritMappingsFromProject(inheritViewsFromProject);
        vc.setInheritMappingsFromVolume(inheritViewsFromVolume);
        vc.setIscsiProtocol(protocol);

        logger.debug("Before cloning snapshot {} to {}", snapshotPath, cloneName);
        snapshotService.cloneVolumeSnapshotUsingWizard(subProject, vc);
        logger.debug("After cloning snapshot {} to {}", snapshotPath, cloneName);
    }

    /**
     * The protocol flag is true only for an exact "iSCSI" match. The resolved subproject is passed
     * on so the helper does not look it up again.
     */
    @Override
    public void cloneVolumeSnapshot(String snapshotPath, String cloneName, boolean inheritViewsFromVolume, boolean inheritViewsFromProject)
    {
        SubProject subProject = datasetService.getSubProject(snapshotPath);
        boolean protocol = "iSCSI".equals(((Volume) subProject).getProtocol());

        cloneVolumeSnapshotHelper(snapshotPath, cloneName, inheritViewsFromVolume, inheritViewsFromProject, protocol, subProject);
    }

    /**
     * Requires an existing path with exactly three slash-separated parts after any leading slash,
     * such as "p/Local/proj@snap". The clone becomes a new project beside the source, for example
     * "p/Local/newproj", and is refused if that path already exists. It is also refused if any
     * share or volume clone name would clash. Locality is checked against the clone path.
     */
    @Override
    public void cloneProjectSnapshot(String snapshotPath, String cloneName, boolean inheritProjectSettings)
    {
        if (!dataSetPathExists(snapshotPath))
        {
            throw new ZebiException("Unable to open " + snapshotPath + ": dataset does not exist.");
        }

        String path = snapshotPath;
        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }

        String[] tokens = path.split("/");
        if (tokens.length != 3)
                {
                    throw new ZebiException("Not a valid project snapshot path.");}
        path = null;

        DatasetPath dp = new DatasetPath(snapshotPath);
        String clonePath = dp.getPoolName() + "/" + dp.getContainerName() + "/" + cloneName;
        // Refuse manual snapshot clones from remote projects
        checkOperationIsLocal(dp.isLocalDataset(), "create project snapshot", clonePath);
        if (projectService.checkIfDatasetExists(clonePath))
        {
            throw new ZebiException("An entity with the same name already exists.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }
        Project project = new Project();
        project.setPoolName(dp.getPoolName());
        project.setProjectName(dp.getProjectName());
        project.setManualSnapshotName(dp.getSnapshotName());
        project.setCloneName(cloneName);
        // Locality is derived from an exact "Local" container name, so the project used for the
        // clash check matches the container the snapshot lives in.
        boolean isLocal = dp.getContainerName().equals("Local");
        project.setLocalDataset(isLocal);
        List<SubProject> shareVolumes = getLightShareAndVolumeList(project);

        if (snapshotService.checkIfExistingDatasetNamesClashWithNewClones(project, shareVolumes, cloneName))
        {
            throw new ZebiException("One more more entities with same clone name already exists. Provide some other clone name.",
                    ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }

        logger.debug("Before cloning snapshot {} to {}", snapshotPath, cloneName);
        snapshotService.cloneProjectSnapshot(project, inheritProjectSettings);
        logger.debug("After cloning snapshot {} to {}", snapshotPath, cloneName);
    }

    // Checks the project clone status
    @Override
    public ProjectCloneProgressStatus_v1_2 getProjectCloneStatus(String snapshotPath, String cloneName)
    {
        // Applies the same three-part path rule and validates the clone name before asking the
        // service for the clone status.
        if (!dataSetPathExists(snapshotPath))
        {
            throw new ZebiException("Unable to open " + snapshotPath + ": dataset does not exist.");
        }

        String path = snapshotPath;
        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }

        String[] tokens = path.split("/");
        if (tokens.length != 3)
                {
                    throw new ZebiException("Not a valid project snapshot path.");}

        NameFormat.validateSubprojectName(cloneName, "Clone");
        DatasetPath dp = new DatasetPath(snapshotPath);
        // This is the path whose status is fetched, under the source project:
        // pool/container/project/cloneName.
        String clonePath = dp.getPoolName() + '/' + dp.getContainerName() + '/' + dp.getProjectName() + '/' + cloneName;
        ProjectCloneStatus status = this.getProjectCloneStatus(clonePath);
        if (status == null)
        {
            throw new ZebiException("Unable to fetch clone progress status.");
        }

        ProjectCloneProgressStatus_v1_2 cloneStatus = new ProjectCloneProgressStatus_v1_2();
        cloneStatus.failedSubProjects = status.getFailedSubProjects();
        cloneStatus.totalSubProjects = status.getTotalSubProjects();
        // The clone state is matched to the API enum by constant name, so both enums must share
        // their names.
        cloneStatus.projectCloneState = ProjectCloneProgressStatus_v1_2.CLONE_PROGRESS_STATUS.valueOf(status.getProjectCloneState().name());

        return cloneStatus;
    }

    /**
     * Skips null entries and returns the first view whose host group and target group names both
     * equal the requested names, case included. It returns null for a null list or no match.
     */
    private ITView findITView(List<ITView> viewList, String initiatorGroupName, String targetGroupName)
    {
        if (null != viewList)
        {
            for (ITView itView : viewList)
            {
                if (null == itView)
                {
                    continue;
                }

                String vHostGroupName = itView.getHostGroup().getHostGroupName();
                String vTargetGroupName = itView.getTargetGroup().getTargetGroupName();
                if ((null != vHostGroupName) && (vHostGroupName.equals(initiatorGroupName))
                        && (null != vTargetGroupName) && (vTargetGroupName.equals(targetGroupName)))
                {
                    return itView;
                }
            }
        }

        return null;

    }

    /**
     * Accepts only a project-level snapshot path: no dataset part and a snapshot part, such as
     * "p/Local/proj@s". A path like "p/Local/proj/share@s" is rejected. Deletion and result
     * classification then follow the project-based overload, with sub-snapshot paths built under
     * path.getDatasetPath().
     */
    @Override
    public SnapShotDeletionStatus deleteProjectSnapshot(String projectSnapshotPath, boolean recursive)
    {
        if (!dataSetPathExists(projectSnapshotPath))
        {
            throw new ZebiException("Unable to open " + projectSnapshotPath + ": dataset does not exist.");
        }

        DatasetPath path = new DatasetPath(projectSnapshotPath);
        if ((path.getDatasetName() != null) || (path.getSnapshotName() == null))
        {
            throw new ZebiException(projectSnapshotPath + " is not a valid project snapshot path.");
        }

        SnapShotDeletionStatus deletionStatus = new SnapShotDeletionStatus();
        final String jobID = UUID.randomUUID().toString();

        try
        {
            this.snapshotService.deleteSnapshotByName(projectSnapshotPath, recursive, true, jobID);
            deletionStatus.deletedList.add(projectSnapshotPath);
        }
        catch (ZebiException e)
        {
            deletionStatus.failedToDeleteList.add(projectSnapshotPath);
        }

        Project snapDelProject = new Project();
        snapDelProject.setPoolName(path.getPoolName());
        // Locality comes from an exact "Local" container name, so any other container is treated
        // as non-local for the lookup.
        snapDelProject.setLocalDataset(path.getContainerName().equals("Local"));
        snapDelProject.setProjectName(path.getProjectName());

        Map<String, List<String>> subProjectsMap = snapshotService.getAllDatasetsHavingProjectSnapshot(snapDelProject, path.getSnapshotName());
        List<String> subProjects = subProjectsMap.get("shares");
        subProjects.addAll(subProjectsMap.get("volumes"));
        String snapShotPath = null;
        for (String subProjectName : subProjects)
        {
            try
            {
                snapShotPath = path.getDatasetPath() + "/" + subProjectName + "@" + path.getSnapshotName();
                this.snapshotService.deleteSnapshotByName(snapShotPath, recursive, false, jobID);
                deletionStatus.deletedList.add(snapShotPath);
            }
            catch (ZebiException e)
            {
                deletionStatus.failedToDeleteList.add(snapShotPath);
            }
        }

        if (deletionStatus.failedToDeleteList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.SUCCESS;
        }
        else if (deletionStatus.deletedList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.FAILURE;
        }
        else
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.PARTIAL;
        }

        return deletionStatus;
    }

    /**
     * Shared by the share and volume rollbacks. A path with no container defaults to Local, and
     * any other container is refused. The snapshot must exist. Unless deleteDependents is set,
     * snapshots or other dependents after it block the rollback. The rollback runs synchronously,
     * so returning 0 means it finished; every failure is an exception.
     */
    private int rollBackToSubProjectSnapshot(String snapshotPath, boolean deleteDependents, String type)
    {
        logger.trace("Entering rollBackToSubProjectSnapshot {} {}", type, snapshotPath);
        DatasetPath dataset = new DatasetPath(snapshotPath);

        if (dataset.getContainerName() == null)
        {
            dataset.setContainerName("Local");
        }
        else if (!dataset.getContainerName().equals("Local"))
        {
            throw new ZebiException("Only local dataset rollback is supported.");
        }

        // Existence is checked on the rebuilt path, after the Local default has been applied.
        if ((dataset.getSnapshotName() == null) || !dataSetPathExists(dataset.toString()))
        {
            throw new ZebiException("Snapshot " + dataset.toString() + " does not exist.");
        }

        SubProject sp = new SubProject();
        sp.setPoolName(dataset.getPoolName());
        sp.setProjectName(dataset.getProjectName());
        sp.setLocalDataset(true);
        sp.setName(dataset.getDatasetName());
        // The type string "Share" or "Volume" comes from the public wrapper and tells the service
        // what kind of subproject to roll back.
        sp.setType(type);

        if (!deleteDependents && snapshotService.subprojectContainsDependentsAfterSnapshot(sp, dataset.getSnapshotName()))
        {
            throw new ZebiException("Snapshot " + dataset.toString() + " has dependents. Set 'deleteDependents' to true to continue roll back.");
        }

        snapshotService.synchronousRollbackToSubProjectSnapshot(sp, dataset.getSnapshotName());
        logger.trace("Exiting rollBackToSubProjectSnapshot {}", snapshotPath);

        return 0; // pass or exception thrown, no other possible result
    }

    @Override
    public int rollBackToShareSnapshot(String snapshotPath, boolean deleteDependents)
    {
        return rollBackToSubProjectSnapshot(snapshotPath, deleteDependents, "Share");
    }

    @Override
    public int rollBackToVolumeSnapshot(String snapshotPath, boolean deleteDependents)
    {
        return rollBackToSubProjectSnapshot(snapshotPath, deleteDependents, "Volume");
    }

    /**
     * Same container, existence and dependents rules as the subproject rollback, applied to the
     * whole project with the project-level dependents check and synchronous rollback.
     */
    @Override
    public int rollBackToProjectSnapshot(String snapshotPath, boolean deleteDependents)
    {
        logger.trace("Entering rollBackToProjectSnapshot {}", snapshotPath);
        DatasetPath dataset = new DatasetPath(snapshotPath);

        if (dataset.getContainerName() == null)
        {
            dataset.setContainerName("Local");
        }
        else if (!dataset.getContainerName().equals("Local"))
        {
            throw new ZebiException("Only local dataset rollback is supported.");
        }

        if ((dataset.getSnapshotName() == null) || !dataSetPathExists(dataset.toString()))
        {
            throw new ZebiException("Snapshot " + dataset.toString() + " does not exist.");
        }

        Project proj = new Project();
        proj.setPoolName(dataset.getPoolName());
        proj.setProjectName(dataset.getProjectName());
        proj.setLocalDataset(true);

        if (!deleteDependents && snapshotService.projectContainsDependentsAfterSnapshot(proj, dataset.getSnapshotName()))
        {
            throw new ZebiException("Snapshot " + dataset.toString() + " has dependents. Set 'deleteDependents' to true to continue roll back.");
        }

        snapshotService.synchronousRollbackToProjectSnapshot(proj, dataset.getSnapshotName());
        logger.trace("Exiting rollBackToProjectSnapshot {}", snapshotPath);

        return 0; // pass or exception thrown, no other possible result
    }

    /**
     * Refuses accounts with two-factor authentication enabled. The snapshot path and its dataset
     * must both exist, and the path must have a snapshot part. Then the share snapshot and its
     * subshare snapshots are deleted, with results classified as in the share-based overload.
     */
    @Override
    public SnapShotDeletionStatus deleteShareSnapshot(String shareSnapshotPath, boolean recursive)
    {
        String username = authenticationService.getLoggedInUserName();
        UserAccount user = userAccountService.validateUser(username);
        if (user.getIsUsing2FA()) {
            throw new ZebiException("Invalid Request, 2FA is enabled for user "+username+". V2 supports 2FA, please send a request along with valid verification code.");
        }
        if (!dataSetPathExists(shareSnapshotPath))
        {
            throw new ZebiException("Unable to open " + shareSnapshotPath + ": dataset does not exist.");
        }

        DatasetPath path = new DatasetPath(shareSnapshotPath);
        if (!(projectService.checkIfDatasetExists(path.getDatasetPath())) || (path.getSnapshotName() == null))
        {
            throw new ZebiException(shareSnapshotPath + " is not a valid share snapshot path.");
        }

        SnapShotDeletionStatus deletionStatus = new SnapShotDeletionStatus();
        final String jobID = UUID.randomUUID().toString();

        try
        {
            this.snapshotService.deleteSnapshotByName(shareSnapshotPath, recursive, true, jobID);
            deletionStatus.deletedList.add(shareSnapshotPath);
        }
        catch (ZebiException e)
        {
            deletionStatus.failedToDeleteList.add(shareSnapshotPath);
        }

        try
        {
            this.deleteSubshareSnapshot(path.getDatasetPath(), path.getSnapshotName(), true, recursive, jobID);
        }
        catch (Exception e)
        {
            deletionStatus.failedToDeleteList.add("Deletion of subshare snapshots was a failure.");
        }

        if (deletionStatus.failedToDeleteList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.SUCCESS;
        }
        else if (deletionStatus.deletedList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.FAILURE;
        }
        else
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.PARTIAL;
        }

        return deletionStatus;
    }

    /**
     * Checks that the snapshot path and its dataset both exist and that a snapshot part is
     * present. One delete is attempted, so the result is SUCCESS or FAILURE.
     */
    @Override
    public SnapShotDeletionStatus deleteVolumeSnapshot(String volumeSnapshotPath, boolean recursive)
    {
        if (!dataSetPathExists(volumeSnapshotPath))
        {
            throw new ZebiException("Unable to open " + volumeSnapshotPath + ": dataset does not exist.");
        }

        DatasetPath path = new DatasetPath(volumeSnapshotPath);
        if (!(projectService.checkIfDatasetExists(path.getDatasetPath())) || (path.getSnapshotName() == null))
        {
            throw new ZebiException(volumeSnapshotPath + " is not a valid volume snapshot path.");
        }

        SnapShotDeletionStatus deletionStatus = new SnapShotDeletionStatus();
        final String jobID = UUID.randomUUID().toString();

        try
        {
            this.snapshotService.deleteSnapshotByName(volumeSnapshotPath, recursive, true, jobID);
            deletionStatus.deletedList.add(volumeSnapshotPath);
        }
        catch (ZebiException e)
        {
            deletionStatus.failedToDeleteList.add(volumeSnapshotPath);
        }

        if (deletionStatus.failedToDeleteList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.SUCCESS;
        }
        else if (deletionStatus.deletedList.size() == 0)
        {
            deletionStatus.snapshotDeletionStatus = SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.FAILURE;
        }

        return deletionStatus;
    }

    /**
     * Works for snapshot paths too; the status and delete methods pass "dataset@snapshot" strings
     * here.
     */
    public boolean dataSetPathExists(String dataSetPath)
    {
        return this.libzfs.exists(dataSetPath);
    }

    /**
     * Thin delegates below keep service access in overridable public methods used by the listing
     * and clone code above.
     */
    public List<Pool> getLightPoolList(boolean includeSystemPool)
    {
        return this.poolService.getLightPoolList(includeSystemPool);
    }

    public List<SubProject> getLightShareAndVolumeList(Project project)
    {
        return this.subprojectService.getLightShareAndVolumeList(project);
    }

    /**
     * Used by getProjectCloneStatus with the computed clone path; a null result there becomes an
     * exception.
     */
    public ProjectCloneStatus getProjectCloneStatus(String datasetName)
    {
        return snapshotService.getProjectCloneStatus(datasetName);
    }

    public boolean isSnapshotCreationInProgress(String zfsDatasetName)
    {
        return snapshotService.isSnapshotCreationInProgress(zfsDatasetName);
    }

    /**
     * The two-argument form checks one named snapshot; the snapshot status methods call it with
     * the prefixed name.
     */
    public boolean isSnapshotCreationInProgress(String zfsDatasetName, String snapshotName)
    {
        return snapshotService.isSnapshotCreationInProgress(zfsDatasetName, snapshotName);
    }

    /**
     * Resolves the stored replication configuration from the id and pool that the replication and
     * failback methods copy from the request.
     */
    public ReplicationConfig getReplicationConfig(long id, String poolName)
    {
        return replicationConfigService.getReplicationConfig(id, poolName);
    }

    /**
     * Repeats the two-factor refusal, so callers reach the subshare deletion only for accounts
     * without it. The service is always called with notify set to true.
     */
    public void deleteSubshareSnapshot(String dataSetPath, String snapshotName, boolean notify, boolean recursive, String jobID)
    {
        String username = authenticationService.getLoggedInUserName();
        UserAccount user = userAccountService.validateUser(username);
        if (user.getIsUsing2FA()) {
            throw new ZebiException("Invalid Request, 2FA is enabled for user "+username+". V2 supports 2FA, please send a request along with valid verification code.");
        }
        this.snapshotService.deleteSubshareSnapshot(dataSetPath, snapshotName, true, recursive, jobID);
    }

    /**
     * The lookup passes false, and a miss is reported as a replica project not found; only the
     * pool and name of the request are used.
     */
    @Override
    public void takeOverSourceRole(Project_V1_2 projectin)
    {
        //Get project
        Project project = projectService.findProject(projectin.poolName, projectin.name, false);

        if (project == null)
        {
            throw new ZebiException(projectin.name + " replica project not found.");
        }

        replicationConfigService.takeOverSourceRole(project);
    }

    /**
     * Only the id and pool name of the request select the configuration that is failed back.
     */
    @Override
    public void failbackProject(ReplicationConfig_V1_2 replicationConfig)
    {
        ReplicationConfig repliConfig = getReplicationConfig(replicationConfig.id, replicationConfig.poolName);
        replicationService.failback(repliConfig);
    }

    /**
     * Uses the two-argument project lookup; a miss is reported as a local project not found before
     * the service gives up the source role.
     */
    @Override
    public void waiveSourceRole(Project_V1_2 projectin)
    {
        //Get project
        Project project = projectService.findProject(projectin.poolName, projectin.name);

        if (project == null)
        {
            throw new ZebiException(projectin.name + " local project not found.");
        }

        replicationConfigService.relinquishSourceRole(project);
    }
}
