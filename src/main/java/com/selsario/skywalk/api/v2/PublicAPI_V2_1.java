/*
 * Implements the public storage-management API on top of the inherited base class. It turns
 * string, flag and DTO arguments into calls on the project, share, volume, SAN, snapshot, disk,
 * SNMP, copy and pool services. Most methods share one shape: look up the named object, check
 * existence, type and protocol rules, and throw ZebiException with a specific error code on any
 * violation; then change the domain object and pass it to the matching save method. Project, share
 * and volume data move between internal DTOs and the public nested types by copying same-named
 * fields through reflection, with "iB" unit suffixes rewritten to "B" on the way out. Project and
 * share network ACL calls share one set of helpers that store IP hosts with a leading '@' and
 * strip it again when listing.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.analytic.DashboardUtil;
import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.DatasetDependencyResult;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.DatasetSnapshotCount;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dto.CopyTask;
import com.selsario.skywalk.replication.service.CopyUIService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.service.snapshots.dto.CloneOption;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.snmp.dto.IpAddressPort;
import com.selsario.skywalk.snmp.dto.SNMPSettings;
import com.selsario.skywalk.snmp.service.SNMPService;
import com.selsario.skywalk.zebiupgrade.service.UpgradeService;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Version 2.1 of the public API, the Spring bean "publicAPI_V2_1". It reports its own version
 * values and adds, on top of PublicAPI_V2, space reporting, per-protocol NFS/SMB sharing and
 * network ACL operations, reflective property updates, target group creation and moves, snapshot
 * schedule conversion, and existence and duplicate checks to mapping, delete and replica-clone
 * calls.
 * <p>
 * Every mutating call returns COMMAND_SUCCEED or throws ZebiException. Mutating methods are
 * synchronized on this bean, so they do not interleave with each other through this instance;
 * listing methods take a Java regular expression.
 */
@Service("publicAPI_V2_1")
@Validated
public class PublicAPI_V2_1 extends PublicAPI_V2 implements IPublicAPI_V2_1 {

    /**
     * Separator between the pool, container, project and dataset parts of a dataset path, as in
     * the pool/Local/project names built below.
     */
    public static final String DS_DELIMITER = "/";

    /**
     * Used for project lookups, dataset existence checks, project saves and the duplicate check on
     * project default mappings.
     */
    @Autowired
    private ProjectService projectService;

    /**
     * Performs the actual deletion for deleteShare, deleteVolume and deleteDataset, after those
     * methods have checked the dataset's type or existence.
     */
    @Autowired
    private DeleteService deleteService;

    /**
     * SAN group service: lists and looks up initiator (host) groups and target groups, builds
     * ITView mapping objects, resolves group IPs and creates, deletes and repopulates target
     * groups.
     */
    @Autowired
    private BaseStmfService baseSTMFService;

    /**
     * Checks and updates volume views, and is the object on which modifyDatasetProperties calls
     * saveGeneralPropertiesOfVolume by reflection.
     */
    @Autowired
    private VolumeService volumeService;

    /**
     * Share and volume lookups, NFS/SMB property saves and protocol-support checks go through this
     * field; the same-typed subprojectService below is read only by getLightShareAndVolumeList.
     */
    @Autowired
    protected SubProjectService subProjectService;
  
    /**
     * Pool lookups, space info, light listings, system pool list, import, export, destroy, error
     * clearing and integrity scans.
     */
    @Autowired
    private PoolService poolService;

    /**
     * Maps a pool to its resource group, supplies FC HBA ports for listing and target moves, and
     * reports HA readiness before a pool import.
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * iSCSI target and initiator lookup, creation, deletion and per-target-group network-binding
     * queries.
     */
    @Autowired
    private IscsiService iscsiService;

    /**
     * Lists FC initiators and adds an initiator to a host group.
     */
    @Autowired
    private FcService fcService;

    /**
     * Replica clones, snapshot schedules, the snapshot-override flag, rollback and delete
     * dependency counts, and single-snapshot lookups.
     */
    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private PoolResourceService poolResourceService;

    /**
     * Source of the array disk list that every disk listing and LED-identify method scans.
     */
    @Autowired
    private DiskService diskService;

    /**
     * Reads and saves SNMP settings, reports the trap-listener limit and recreates or resyncs the
     * SNMP tables.
     */
    @Autowired
    private SNMPService snmpService;

    /**
     * Supplies the per-node upgrade history returned by getUpgradeHistory.
     */
    @Autowired
    protected UpgradeService upgradeService;

    /**
     * Starts, reports, aborts and lists copy tasks; status and abort first resolve the task's pool
     * from its GUID.
     */
    @Autowired
    private CopyUIService copyUIService;

    @Autowired
    private ResourceDao resourceDao;

    /**
     * Tells whether SMB3 is enabled; while it is, the sharing toggles refuse to have NFS and SMB
     * on together on a share or project.
     */
    @Autowired
    private SMBService smbService;

    /**
     * Second SubProjectService reference, read only by getLightShareAndVolumeList.
     */
    @Autowired
    private SubProjectService subprojectService;

    /**
     * Version values returned through the two overridden getters below: "2.1" as the version and
     * "1" as the minor version.
     */
    private static final String ZEBI_API_VERSION_VALUE = "2.1";
    private static final String ZEBI_API_MINOR_VERSION_VALUE = "1";

    // Property names whose values carry a unit
    static List<String> propsWithUnit = Arrays.asList(new String[]{"quotaMetric", "reservationMetric", "recordSize",
            "defaultVolumeSizeUnit", "defaultVolumeBlockSize", "blockSize", "volSizeUnit"});

    /**
     * Overriding these hooks makes the inherited version-reporting code return this class's
     * constants instead of its own.
     */
    @Override
    protected String getZebiAPIMinorVersionValue() 
    {
        return ZEBI_API_MINOR_VERSION_VALUE;
    }

    @Override
    protected String getZebiAPIVersionValue() 
    {
        return ZEBI_API_VERSION_VALUE;
    }


    /**
     * Any view whose host or target group is missing is logged and dropped, so one bad view does
     * not fail the whole call; a volume with no views yields an empty list.
     */
    @Override
    public List<ITView_V2_1> getVolumeITView(String datasetPath) {
        // Inherited lookup; a null result is turned into RESOURCE_NOT_FOUND with the path in the
        // message.
        Volume vol = getVolumeFromDatasetName(datasetPath);
        
        if (vol == null) {
            throw new ZebiException("Cannot find the specified volume '" + datasetPath + "'.", 
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        } else {
            List<ITView> views = vol.getViewList();
            List<ITView_V2_1> publicViews = new ArrayList<ITView_V2_1>();
            for (ITView view : views) {
                ITView_V2_1 publicView = getITViewV2_1(view);
                // getITViewV2_1 returns null exactly when a SAN group is missing on the view.
                if (publicView == null) {
                    logger.error("Found invalid view for volume: {}, view: {}", datasetPath, view);
                } else {
                    publicViews.add(publicView);
                }
            }
            return publicViews;
        }
    }

    @Override
    public List<ITView_V2_1> getProjectDefaultIscsiITView(String datasetPath) {
        // The flag selects the project's default iSCSI list; the FC getter below passes false to
        // the same helper.
        return getProjectITViews(datasetPath, true);
    }

    @Override
    public List<ITView_V2_1> getProjectDefaultFcITView(String datasetPath) {
        return getProjectITViews(datasetPath, false);
    }

    @Override
    public List<Pool> getLightPoolList(boolean includeSystemPool) {
        // The includeSystemPool flag is passed through unchanged to the HA-aware light listing.
        return poolService.getLightPoolListHA(includeSystemPool);
    }

    @Override
    public List<SubProject> getLightShareAndVolumeList(com.selsario.skywalk.project.dto.Project project) {
        // Reads through subprojectService, the second SubProjectService field, not
        // subProjectService.
        return subprojectService.getLightShareAndVolumeListHA(project);
    }

    @Override
    public boolean dataSetPathExists(String dataSetPath) {
        // Same existence test that most delete, clone, schedule and property methods in this class
        // use.
        return projectService.checkIfDatasetExists(dataSetPath);
    }

    /**
     * Hook called by inherited initiator code; any exception from NameFormat's check propagates to
     * the caller.
     */
    @Override
    protected void validateIscsiInitiatorNameForApi(String initiatorName) {
    	NameFormat.validateIscsiInitiatorName(initiatorName);
    }

    /**
     * Shared by both project default-view getters: a missing project throws RESOURCE_NOT_FOUND, a
     * null list yields an empty result, and views missing a SAN group are logged and skipped.
     */
    private List<ITView_V2_1> getProjectITViews(String datasetPath, boolean iSCSI) {
        List<ITView_V2_1> publicViews = new ArrayList<ITView_V2_1>();
        List<ITView> views = null;

        com.selsario.skywalk.project.dto.Project project = projectService.getProject(datasetPath);
        if (project == null) {
            throw new ZebiException("Cannot find the specified project '" + datasetPath + "'.",
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        if (iSCSI) {
            views = project.getDefaultIscsiViews();
        } else {
            views = project.getDefaultFcViews();
        }
        // No default views for this protocol is a normal state, reported as an empty list rather
        // than an error.
        if (views == null) {
            // no view set
            return publicViews;
        }
        for (ITView view : views) {
            ITView_V2_1 publicView = getITViewV2_1(view);
            if (publicView == null) {
                logger.error("Found invalid default view for project: {}, view: {}", datasetPath, view);
            } else {
                publicViews.add(publicView);
            }
        }
        return publicViews;
    }

    /**
     * Returns null when either group is missing so callers can log and skip the view instead of
     * failing.
     */
    private ITView_V2_1 getITViewV2_1(ITView view) {
        ITView_V2_1 publicView = new ITView_V2_1();
        HostGroup hostGroup = view.getHostGroup();
        TargetGroup targetGroup = view.getTargetGroup();
        if (hostGroup == null || targetGroup == null) {
            return null;
        }
        publicView.hostGroupName = hostGroup.getHostGroupName();
        publicView.targetGroupName = targetGroup.getTargetGroupName();
        // The stored LUN number is cast to int for the public view; readOnly is copied as is.
        publicView.lunNbr = (int) view.getLunNbr();        
        publicView.readOnly = view.getReadOnly();
        return publicView;
    }

    /**
     * Behavior change:
     * - Only add mapping for project
     *   on mapping exists, alert error.
     * @param: datasetPath - path to the project
     * @param: initiatorGroupName - the name of the initiator group to be mapped
     * @param: targetGroupName - the name of the target group to be mapped
     * @param: readOnly - if readOnly is true
     * @return: success or not
     */
    @Override
    public int createMappingForProject(String datasetPath,
                                       String initiatorGroupName,
                                       String targetGroupName,
                                       boolean readOnly) {

        // Checks run in a fixed order: target group exists, initiator group exists or is "All",
        // protocols match, the project lists that protocol, and the mapping is new. Only then is
        // the view appended to the matching default list and the project saved. The target group's
        // protocol found first drives every later check.
        boolean isIGValid = false;
        boolean isTGValid = false;
        String targetProtocol = "";

        // Linear scan of all target groups; the first exact, case-sensitive name match supplies
        // targetProtocol, which stays "" if none matches.
        List<TargetGroup> targetGroupList = baseSTMFService.listTargetGroup();
        for (TargetGroup tg : targetGroupList) {
            if (tg.getTargetGroupName().equals(targetGroupName)) {
                isTGValid = true;
                targetProtocol = tg.getIntendedProtocol();
                break;
            }
        }

        if (!isTGValid) {
            throw new ZebiException("Target group not found!", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        
        boolean isProtocolMatching = false;
        // A caller passing "ALL" or "all" ends up storing the exact keyword "All", so later
        // lookups and deletes compare against one spelling.
        if (initiatorGroupName.equalsIgnoreCase("All")) { // API is case insensitive
            initiatorGroupName = "All"; // Force using keywords
            isIGValid = true;
            isProtocolMatching = true; // always matches
        } else {
            // A named group that exists with a different protocol sets isIGValid but not
            // isProtocolMatching, so the caller gets the protocol error rather than not-found.
            List<HostGroup> initiatorGroupList = baseSTMFService.listHostGroup();
            for (HostGroup hg : initiatorGroupList) {
                if (hg.getHostGroupName().equals(initiatorGroupName)) {
                    isIGValid = true;
                    if (hg.getIntendedProtocol().equals(targetProtocol)) {
                        isProtocolMatching = true;
                    }
                    break;
                }
            }
        }

        if (!isIGValid) {
            throw new ZebiException("Initiator group not found!", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        if (!isProtocolMatching) {
            throw new ZebiException("Initiator group protocol does not match target group protocol!",
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Throws RESOURCE_NOT_FOUND for an unknown path; the project's intended protocols are
        // compared ignoring case, unlike the exact group-name comparisons above.
        Project project = getProjectFromDatasetPath(datasetPath);
        boolean isProjProcolMatchITViewProtocol = false;
        for (String protocol : project.getIntendedProtocolList()) {
            if (protocol.equalsIgnoreCase(targetProtocol)) {
                isProjProcolMatchITViewProtocol = true;
            }
        }

        // For example, an FC target group mapped onto a project whose intended protocols list only
        // iSCSI is rejected here.
        if (!isProjProcolMatchITViewProtocol) {
            throw new ZebiException("Mapping protocol does not match intended project protocol!",
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Project default mappings are built with LUN -1 cast to short;
        // validateAddDefaultProjectMapping returning true is read as "already present" and
        // reported as RESOURCE_EXIST.
        ITView newView = baseSTMFService.getITView((short)-1, initiatorGroupName, targetGroupName, readOnly);

        // Check duplicate
        if (projectService.validateAddDefaultProjectMapping(project, newView)) {
            throw new ZebiException("Mapping already exists.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }

        // Only the exact string "iSCSI" selects the iSCSI list; any other protocol, FC included,
        // goes into the FC list. The in-memory list changes first and saveViewPropertiesOfProject
        // then persists it.
        if (targetProtocol.equals("iSCSI")) {
            project.getDefaultIscsiViews().add(newView);
        } else {
            project.getDefaultFcViews().add(newView);
        }
        projectService.saveViewPropertiesOfProject(project);

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    /**
     * Behavior change:
     * - Added alert error if mapping does not exists
     * @param: datasetPath: The pool/project/share/volume path
     * @param: initiatorGroupName: The name of an existing initiator group on the system
     * @param: targetGroupName: The name of an existing target group on the system
     * @return: success or not
     * @throws ZebiException
     */
    @Override
    public int deleteMappingFromProject(String datasetPath,
                                        String initiatorGroupName,
                                        String targetGroupName) {

        // Unlike the create path, group existence is checked with checkHostGroup and
        // checkTargetGroup, and the list to edit is chosen from the target group's intended
        // protocol; "All" skips the initiator-group check.
        boolean allMapping = false;

        if (initiatorGroupName.equalsIgnoreCase("All")) { // API is case insensitive
            initiatorGroupName = "All"; // Force to use keywords
            allMapping = true;
        }

        com.selsario.skywalk.project.dto.Project project = projectService.getProject(datasetPath);
        if (project == null) {
            throw new ZebiException("Cannot find the specified project '" + datasetPath + "'.", 
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        if (!allMapping && null == baseSTMFService.checkHostGroup(initiatorGroupName)) {
            throw new ZebiException("Specified initiator group '" + initiatorGroupName + "' does not exist.",
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        if (null == baseSTMFService.checkTargetGroup(targetGroupName)) {
            throw new ZebiException("Specified target group '" + targetGroupName + "' does not exist.",
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        List<ITView> defaultViews = null;
        // Only "iSCSI" and "FC" select a list; any other value, such as "Unknown", leaves
        // defaultViews null and the call fails with INVALID_ARGUMENT.
        String protocol = baseSTMFService.getTargetGroupIntentProtocol(targetGroupName);
        if ("iSCSI".equals(protocol)) {
            defaultViews = project.getDefaultIscsiViews();
        } else if ("FC".equals(protocol)) {
            defaultViews = project.getDefaultFcViews();
        }
        if (defaultViews == null) {
            throw new ZebiException("Passed in SAN groups have unknown protocol : " + protocol,
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Check if mapping exists
        boolean found = false;
        // An explicit iterator lets the matching view be removed in place from the project's own
        // list, the list that saveViewPropertiesOfProject later writes.
        for (Iterator<ITView> views = defaultViews.iterator(); views.hasNext();) {
            ITView view = views.next();

            HostGroup currHostGroup = view.getHostGroup();
            TargetGroup currTargetGroup = view.getTargetGroup();
            // Views with a missing group cannot be compared by name, so they are logged at debug
            // level and skipped.
            if (currHostGroup == null || currTargetGroup == null) {
                logger.debug("REST: createOrDeleteProjectMapping. " +
                             "Found view with null san group. Project={}, view={}",
                             datasetPath, view);
                continue;
            }
            String currInitiatorGroupName = currHostGroup.getHostGroupName();
            String currTargetGroupName = currTargetGroup.getTargetGroupName();

            // Both names must match exactly; break means only the first matching entry is removed.
            if (initiatorGroupName.equals(currInitiatorGroupName) && targetGroupName.equals(currTargetGroupName)) {
                views.remove();
                found = true;
                break;
            }
        }
        // A mapping that is not there is reported as INVALID_ARGUMENT, not RESOURCE_NOT_FOUND, and
        // the project is not saved.
        if (!found) {
            throw new ZebiException("Did not find the view to delete. Project=" +datasetPath +
                                    " .Initiator group=" + initiatorGroupName +
                                    " .Target group=" + targetGroupName,
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        projectService.saveViewPropertiesOfProject(project);

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    /**
     * Behavior change:
     * - Only add mapping for volume.
     *   on mapping exists, return error.
     * @param: datasetPath - path to the volume
     * @param: initiatorGroupName - the name of the initiator group to be mapped
     * @param: targetGroupName - the name of the target group to be mapped
     * @param: lunNumber - the lun number of the mapping
     * @param: readOnly - if readOnly is true
     * @return: success or not
     */
    @Override
    public int createMappingForVolume(String datasetPath,
                                      String initiatorGroupName,
                                      String targetGroupName,
                                      int lunNumber,
                                      boolean readOnly) {

        // The "All" keyword is normalized as in the project path, but the group names go straight
        // into getITView without the group lookups and protocol checks done for projects.
        if (initiatorGroupName.equalsIgnoreCase("All")) {
            initiatorGroupName = "All"; // Force using keywords
        }

        // Inherited lookup; null becomes RESOURCE_NOT_FOUND before any view is built.
        Volume vol = getVolumeFromDatasetName(datasetPath);
        if (vol == null) {
            throw new ZebiException("Cannot create mapping. Cannot find volume: " + datasetPath,
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // lunNumber is narrowed to short by a plain cast, so values outside the short range wrap
        // around, for example 65536 becomes 0.
        ITView viewToAdd = baseSTMFService.getITView((short)lunNumber, initiatorGroupName, targetGroupName, readOnly);
        // True from validateAddViewToVolume is read as a duplicate and reported as RESOURCE_EXIST.
        if (volumeService.validateAddViewToVolume(vol, viewToAdd)) {
            throw new ZebiException("Mapping already exists.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }

        // A volume still using inherited views switches to override mode: the new view is appended
        // to its own list and the whole set written with updateViewsForVolume. A volume already
        // overriding gets only the new view through addViewToVolume.
        if (!vol.isOverrideViews()) {
            List<ITView> volumeViews = vol.getViewList();
            vol.setOverrideViews(true);
            volumeViews.add(viewToAdd);
            volumeService.updateViewsForVolume(vol);
        } else {
            volumeService.addViewToVolume(viewToAdd, vol);
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    /**
     * Delete share with check
     * @param: datasetPath - path to the share
     * @param: recursive - delete share recursively
     * @param: errorIfNotExist - throw an error if the share does not exist
     * @param: promote - promote the snapshots of the deleted share
     * @return: success or not
     */
    @Override
    public int deleteShare(String datasetPath, boolean recursive, boolean errorIfNotExist, boolean promote) {

        // getType() is compared with "SHARE" ignoring case; a missing path or a volume with
        // errorIfNotExist false returns success without deleting anything.
        SubProject subproject = subProjectService.getSubProject(datasetPath);
        boolean isShare = (subproject != null && subproject.getType().equalsIgnoreCase("SHARE"));

        if (isShare) {
            // errorIfNotExist is also passed on; shares use the four-argument delete while volumes
            // and generic datasets pass an extra true.
            deleteService.deleteDataset(datasetPath, recursive, errorIfNotExist, promote);
        } else if (errorIfNotExist){
            throw new ZebiException("No such share exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    /**
     * Delete volume with check
     * @param: datasetPath - path to the volume
     * @param: recursive - delete volume recursively
     * @param: errorIfNotExist - throw an error if the volume does not exist
     * @param: promote - promote the snapshots of the deleted volume
     * @return: success or not
     */
    @Override
    @Secured("auth#")
    public int deleteVolume(String datasetPath, boolean recursive, boolean errorIfNotExist, boolean promote) {

        // Same pattern as deleteShare, with the type compared against "volume" ignoring case.
        SubProject subproject = subProjectService.getSubProject(datasetPath);
        boolean isVolume = (subproject != null && subproject.getType().equalsIgnoreCase("volume"));

        if (isVolume) {
            deleteService.deleteDataset(datasetPath, recursive, errorIfNotExist, promote, true);
        } else if (errorIfNotExist){
            throw new ZebiException("No such volume exists.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    @Secured("auth#")
    public int deleteDataset(String datasetPath, boolean recursive, boolean errorIfNotExist, boolean promote) {

        // Any existing dataset type is accepted here; the decision rests only on
        // checkIfDatasetExists.
        if (projectService.checkIfDatasetExists(datasetPath)) {
            deleteService.deleteDataset(datasetPath, recursive, errorIfNotExist, promote, true);
        } else if (errorIfNotExist){
            throw new ZebiException("No such dataset exists.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    @Secured("auth#")
    public int cloneReplicaProjectSnapshot(String snapshotPath, String cloneName,
                                           boolean readOnly, boolean inheritSettings, boolean keepLuGuid) {

        // The name is rejected as "." or ".." because it becomes the mount point "/export/" + name
        // below, which would then point at /export itself or its parent.
        if (cloneName.equals(".") || cloneName.equals("..")) {
            throw new ZebiException("Project clone name can not be '.' or '..'.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // The snapshot path must be a project-level snapshot whose container part is exactly
        // "Replica" (case-sensitive) and whose dataset exists.
        DatasetPath dataset = new DatasetPath(snapshotPath);
        if (!dataset.isProjectSnapshot()) {
            throw new ZebiException("Not a project snapshot path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (dataset.getContainerName() == null || !dataset.getContainerName().equals("Replica")) {
            throw new ZebiException("Not a replica project.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // The clone takes the snapshot name from the path, becomes a new project named cloneName
        // mounted at /export/cloneName, and carries the caller's read-only, inherit and
        // keep-LU-GUID flags.
        CloneOption options = new CloneOption();
        options.setKeepLuGuid(keepLuGuid);
        options.setReadonly(readOnly);
        options.setInherit(inheritSettings);
        options.setSnapshotName(dataset.getSnapshotName());
        options.setTargetProjectName(cloneName);
        options.setTargetProjectMountPoint("/export/" + cloneName);
        // Project looked up by the project part of the path; if it is gone despite the existence
        // check above, RESOURCE_NOT_FOUND is thrown.
        com.selsario.skywalk.project.dto.Project replicaProject = projectService.getProject(dataset.getProjectPath());
        if (replicaProject != null) {
            snapshotService.cloneReplicaProjectSnapshot(replicaProject, options);
            return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
        }
        throw new ZebiException("Project " + dataset.getProjectPath() + " does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }

    @Override
    @Secured("auth#")
    public int cloneReplicaSubProjectSnapshot(String snapshotPath, String cloneProjectName,
                                              boolean readOnly, boolean inheritSettings, boolean keepLuGuid) {
        // Same guards as the project clone, except the path must be a share or volume snapshot;
        // the clone lands in a new project named cloneProjectName.
        if (cloneProjectName.equals(".") || cloneProjectName.equals("..")) {
            throw new ZebiException("Project clone name can not be '.' or '..'.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        DatasetPath dataset = new DatasetPath(snapshotPath);
        if (!dataset.isDatasetSnapshot()) {
            throw new ZebiException("Not a share or volume snapshot path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (dataset.getContainerName() == null || !dataset.getContainerName().equals("Replica")) {
            throw new ZebiException("Not a replica dataset.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        CloneOption options = new CloneOption();
        options.setKeepLuGuid(keepLuGuid);
        options.setReadonly(readOnly);
        options.setInherit(inheritSettings);
        options.setSnapshotName(dataset.getSnapshotName());
        options.setTargetProjectName(cloneProjectName);
        options.setTargetProjectMountPoint("/export/" + cloneProjectName);
        // The replica share or volume is resolved from the dataset part of the snapshot path; a
        // null result falls through to RESOURCE_NOT_FOUND.
        SubProject replicaSubProject = subProjectService.getSubProject(dataset.getDatasetPath());
        if (replicaSubProject != null) {
            snapshotService.cloneReplicaSubProjectSnapshot(replicaSubProject, options);
            return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
        }
        throw new ZebiException("Dataset " + dataset.getDatasetPath() + " does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }

    @Override
    public PoolSpaceInfo_V2_1 getPoolSpaceInfo(String poolName) {
        // Only the pool name is set on a throwaway Pool; an empty object name in the returned
        // space info is how an unknown pool is detected.
        PoolSpaceInfo_V2_1 spaceInfo = new PoolSpaceInfo_V2_1();
        Pool pool = new Pool();
        pool.setPoolName(poolName);
        ZfsObjectSpaceInfo zfsSpaceInfo = poolService.getPoolSpaceInfo(pool);
        if(StringUtils.isEmpty(zfsSpaceInfo.getObjectName())) {
            throw new ZebiException("Cannot find the pool: " + poolName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // DashboardUtil derives the dashboard figures (total, original, deduplicated, used, free,
        // savings percentages, metadata) from the raw ZFS info; this method copies and rounds
        // them.
        PoolSpaceUsageWidgetStat stat = new PoolSpaceUsageWidgetStat();
        DashboardUtil.populatePoolSpaceUsageData(stat, zfsSpaceInfo);
        // Byte figures are rounded up to whole numbers with Math.ceil, for example 1023.2 becomes
        // 1024.0.
        spaceInfo.totalPoolSize = Math.ceil(stat.getTotalSize());
        spaceInfo.originalUsedByDataAndSnapshot = Math.ceil(stat.getOriginalData());
        spaceInfo.usedByDataAndSnapshot = Math.ceil(stat.getDataAfterDeduplication());

        // Round the percentage values up to 3 digits after the decimal point
        double compressedDataPercentage = stat.getCompressedDataPercentage();
        // Percentages are rounded up to three decimals: 12.34561 * 1000 = 12345.61, ceil gives
        // 12346, divided by 1000 gives 12.346.
        spaceInfo.compressionSavingsPercentage = Math.ceil(compressedDataPercentage * 1000) / 1000;
        double dedupeSavingsPercentage = stat.getDedupedDataPercentage();
        spaceInfo.dedupeSavingsPercentage = Math.ceil(dedupeSavingsPercentage * 1000) / 1000;
        double totalSavingsPercentage = stat.getSavingPercentage();
        spaceInfo.totalSavingsPercentage = Math.ceil(totalSavingsPercentage * 1000) / 1000;

        spaceInfo.usedByAll = Math.ceil(stat.getUsedSize());
        spaceInfo.available = Math.ceil(stat.getFreeSize());

        spaceInfo.usedByData = Math.ceil(stat.getDataSpace());
        spaceInfo.usedBySnapshot = Math.ceil(stat.getSnapshotSpace());
        spaceInfo.usedByReservation = Math.ceil(stat.getUnusedReservedSpace());

        spaceInfo.totalMetaSize = Math.ceil(stat.getTotalMetaSpace());
        spaceInfo.usedMeta = Math.ceil(stat.getAllocatedMetaSpace());
        return spaceInfo;
    }

    @Override
    public DatasetSpaceInfo_V2_1 getDatasetSpaceInfo(String datasetPath) {
        // Tries the path as a project first, then as a share or volume; quota, volSize and
        // available come from the type-specific source, and the compression and usage figures come
        // from whichever ZfsObjectSpaceInfo was found.
        DatasetSpaceInfo_V2_1 spaceInfo = new DatasetSpaceInfo_V2_1();
        Project project = projectService.getProject(datasetPath);
        ZfsObjectSpaceInfo zfsSpaceInfo = null;
        if (project != null) {
            Double quota = project.getQuota();
            String quotaMetric = project.getQuotaMetric();
            // Quota is reported only when both value and unit are set, converted to bytes and
            // rounded up; otherwise it stays unset.
            if(quota != null && quotaMetric != null) {
                spaceInfo.quota = Math.ceil(BaseZFSService.convertToBytes(project.getQuota(), project.getQuotaMetric()));
            }
            zfsSpaceInfo = project.getSpaceInfo();
            spaceInfo.available = Math.ceil(zfsSpaceInfo.getAvailableSpace());
        } else {
            SubProject subProject = null;
            // Any ZebiException from the lookup is replaced by RESOURCE_NOT_FOUND naming the path.
            try {
                subProject = subProjectService.getSubProject(datasetPath);
            } catch(ZebiException e) {
                throw new ZebiException("Cannot find dataset: " + datasetPath, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
            if (subProject != null) {
                if(subProject instanceof Volume) {
                    Volume volume = (Volume)subProject;
                    Double volSize = volume.getVolSize();
                    String volSizeMetric = volume.getVolSizeUnit();
                    if(volSize != null && volSizeMetric != null) {
                        // Volume size in its stored unit is converted to bytes, rounded up and
                        // kept as a Long.
                        Double doubleVolSize = Math.ceil(BaseZFSService.convertToBytes(volSize, volSizeMetric));
                        spaceInfo.volSize = new Long(doubleVolSize.longValue());
                    }
                    zfsSpaceInfo = subProjectService.getLunSpaceInfo((Volume)subProject);
                    // A volume's available space is the smaller of the room left inside it (size
                    // minus post-compression data) and the reported available space: a 100-byte
                    // volume holding 30 with 500 available reports 70.
                    double remainingLunSpace = spaceInfo.volSize - zfsSpaceInfo.getPostCompressionDataSize();
                    spaceInfo.available = Math.ceil(Math.min(remainingLunSpace, zfsSpaceInfo.getAvailableSpace().doubleValue()));
                } else if(subProject instanceof Share) {
                    Share share = (Share)subProject;
                    Double quota = share.getQuota();
                    String quotaMetric = share.getQuotaMetric();
                    if(quota != null && quotaMetric != null) {
                        spaceInfo.quota = Math.ceil(BaseZFSService.convertToBytes(share.getQuota(), share.getQuotaMetric()));
                    }
                    zfsSpaceInfo = subProjectService.getShareSpaceInfo(share);
                    spaceInfo.available = Math.ceil(zfsSpaceInfo.getAvailableSpace());
                }
            }
        }
        // Null here means the path was neither a project nor a share or volume, so
        // RESOURCE_NOT_FOUND is thrown after all lookups.
        if(zfsSpaceInfo == null) {
            throw new ZebiException("Cannot find dataset: " + datasetPath, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        double dataAfterCompression = zfsSpaceInfo.getPostCompressionDataSize();
        // Original size is rebuilt as stored size plus compression saving, for example 60 + 40 =
        // 100, and the savings percent is DashboardUtil.findPercent of the 40 saved against that
        // 100.
        double originalData = dataAfterCompression + zfsSpaceInfo.getCompressionSaving();
        spaceInfo.originalUsedByDataAndSnapshot = Math.ceil(originalData);
        spaceInfo.usedByDataAndSnapshot = Math.ceil(zfsSpaceInfo.getPostCompressionDataSize());
        double compressionSavingsPercentage = DashboardUtil.findPercent(originalData - dataAfterCompression, originalData);
        spaceInfo.compressionSavingsPercentage = Math.ceil(compressionSavingsPercentage * 1000) / 1000;
        spaceInfo.usedByData = Math.ceil(zfsSpaceInfo.getAllDatasetSpace());

        spaceInfo.usedByReservation = Math.ceil(zfsSpaceInfo.getAllReservedSpace());
        spaceInfo.usedBySnapshot = Math.ceil(zfsSpaceInfo.getAllSnapshotSpace());

        return spaceInfo;
    }

    @Override
    public int inheritNetworkACLsettingsFromProject(String datasetPath) {
        // Clears the NFS override and then the SMB override so the share inherits the project's
        // settings, saving after each change; the SMB step runs only if the NFS save returned
        // true.
        boolean result = true;
        Share share = getShareFromDatasetPath(datasetPath);
        if(share.isOverrideSharenfs()) {
            share.setOverrideSharenfs(false);
            result = subProjectService.saveNFSPropertiesOfShare(share);
        }
        if(result && share.isOverrideSharesmb()) {
            share.setOverrideSharesmb(false);
            result = subProjectService.saveCIFSPropertiesOfShare(share);
        }
        // A false save result is reported with the generic EZEBI_GENERAL message; with neither
        // override set nothing is saved and success is returned.
        if(! result) {
            throw new ZebiException(ZebiErrorCode.EZEBI_GENERAL.getErrorDetails().getErrorMessage());
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setNFSSharingOnShare(String datasetPath, boolean turnOn) {
        // Turning on marks the share as overriding the project and sets sharenfs "on"; turning off
        // an enabled share first clears its NFS ACLs and then sets "off"; turning off a share
        // already off just saves it again.
        Share share = getShareFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(share, "NFS");
        if(turnOn) {
            // While SMB3 is enabled NFS and SMB may not be on together, so enabling NFS on a share
            // with SMB on is refused.
            if ( smbService.isSMB3Enabled() && share.isSMBEnabled() ) {
                throw new ZebiException("SMB3 is enabled so both NFS and SMB can't be ON simultaneously",
                        ZebiErrorCode.EZEBI_GENERAL);
            }
            share.setOverrideSharenfs(true);
            share.setSharenfs("on");
        } else if(share.isNFSEnabled()) {
            // Clearing the ACLs saves the share once through setNetworkACLs, and the "off" change
            // is saved again below.
            setNetworkACLs(share, new NetworkACL_V2_1[0], "NFS");
            share.setOverrideSharenfs(true);
            share.setSharenfs("off");
        }
        // A false result from the NFS save becomes the generic EZEBI_GENERAL error.
        boolean result = subProjectService.saveNFSPropertiesOfShare(share);
        if (! result){
            throw new ZebiException(ZebiErrorCode.EZEBI_GENERAL.getErrorDetails().getErrorMessage());
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setSMBSharingOnShare(String datasetPath, boolean turnOn, String displayName, boolean enableGuestMode) {
        // Mirror of the NFS toggle: SMB3 blocks enabling SMB while NFS is on, and turning off
        // clears the SMB ACLs first.
        Share share = getShareFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(share, "SMB");
        if(turnOn) {
            if ( smbService.isSMB3Enabled() && share.isNFSEnabled() ) {
                throw new ZebiException("SMB3 is enabled so both NFS and SMB can't be ON simultaneously",
                        ZebiErrorCode.EZEBI_GENERAL);
            }
            share.setOverrideSharesmb(true);
            share.setSharesmb("on");
            // The display name is replaced only for a non-empty value; null or "" keeps the
            // current name.
            if(displayName != null && !displayName.isEmpty()) {
                share.setCifsDisplayName(displayName);
            }
        } else if(share.isSMBEnabled()) {
            setNetworkACLs(share, new NetworkACL_V2_1[0], "SMB");
            share.setOverrideSharesmb(true);
            share.setSharesmb("off");
        }
        // Guest mode can only be switched on here; false leaves the current guest status
        // unchanged.
        if(enableGuestMode) {
            share.setGuestStatus(true);
        }
        boolean result = subProjectService.saveCIFSPropertiesOfShare(share);
        if (! result){
            throw new ZebiException(ZebiErrorCode.EZEBI_GENERAL.getErrorDetails().getErrorMessage());
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setNFSNetworkACLsOnShare(String datasetPath, NetworkACL_V2_1[] networkACLs) {
        // Replaces the whole NFS ACL list; NFS must already be enabled on the share, reported as
        // RESOURCE_NOT_FOUND with a hint. An empty array clears every entry.
        Share share = getShareFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(share, "NFS");
        if (! share.isNFSEnabled()) {
            throw new ZebiException("NFS sharing is not enabled for the specified share '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "NFS sharing is not enabled on the specified dataset. Please enable NFS sharing on the dataset" +
                            " and then try the operation again.");
        }
        setNetworkACLs(share, networkACLs, "NFS");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setSMBNetworkACLsOnShare(String datasetPath, NetworkACL_V2_1[] networkACLs) {
        // Same as the NFS variant for the SMB list; SMB must be enabled on the share.
        Share share = getShareFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(share, "SMB");
        if (! share.isSMBEnabled()) {
            throw new ZebiException("SMB sharing is not enabled for the specified share '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "SMB sharing is not enabled on the specified dataset. Please enable SMB sharing on the dataset" +
                            " and then try the operation again.");
        }
        setNetworkACLs(share, networkACLs, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int addNFSNetworkACLOnShare(String datasetPath, String type, String host, String accessMode, boolean isRoot) {
        // Appends one entry; protocol support and duplicate hosts are checked inside
        // addNetworkACL.
        Share share = getShareFromDatasetPath(datasetPath);
        if (! share.isNFSEnabled()) {
            throw new ZebiException("NFS Sharing is not enabled for the specified share '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "NFS Sharing is not enabled on the specified dataset. Please enable NFS sharing on the dataset" +
                            " and then try the operation again.");
        }
        addNetworkACL(share, type, host, accessMode, isRoot, "NFS");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int addSMBNetworkACLOnShare(String datasetPath, String type, String host, String accessMode) {
        // SMB entries never carry root access, so isRoot is passed as false.
        Share share = getShareFromDatasetPath(datasetPath);
        if (! share.isSMBEnabled()) {
            throw new ZebiException("SMB Sharing is not enabled for the specified share '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "SMB Sharing is not enabled on the specified dataset. Please enable SMB sharing on the dataset" +
                            " and then try the operation again.");
        }
        addNetworkACL(share, type, host, accessMode, false, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int removeNFSNetworkACLOnShare(String datasetPath, String type, String host) {
        // No enabled check here; removeNetworkACL throws RESOURCE_NOT_FOUND when no entry has the
        // given host.
        Share share = getShareFromDatasetPath(datasetPath);
        removeNetworkACL(share, type, host, "NFS");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }


    @Override
    public int removeSMBNetworkACLOnShare(String datasetPath, String type, String host) {
        Share share = getShareFromDatasetPath(datasetPath);
        removeNetworkACL(share, type, host, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int removeAllNFSNetworkACLsOnShare(String datasetPath) {
        // Clearing is done by writing an empty list, which also sets the share's NFS override flag
        // through setNetworkACLSOnShare.
        Share share = getShareFromDatasetPath(datasetPath);
        setNetworkACLs(share, new NetworkACL_V2_1[0], "NFS");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int removeAllSMBNetworkACLsOnShare(String datasetPath) {
        Share share = getShareFromDatasetPath(datasetPath);
        setNetworkACLs(share, new NetworkACL_V2_1[0], "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public boolean isShareExposedOverNFS(String datasetPath) {
        // A protocol the share does not support is logged and reported as false rather than
        // thrown; otherwise the share's current NFS state is returned.
        Share share = getShareFromDatasetPath(datasetPath);
        try {
            subProjectService.checkIfOperationIsSupportedByProtocol(share, "NFS");
        } catch (ZebiException e) {
            logger.error(e.getMessage());
            return false;
        }
        return share.isNFSEnabled();
    }

    @Override
    public boolean isShareExposedOverSMB(String datasetPath) {
        Share share = getShareFromDatasetPath(datasetPath);
        try {
            subProjectService.checkIfOperationIsSupportedByProtocol(share, "SMB");
        } catch (ZebiException e) {
            logger.error(e.getMessage());
            return false;
        }
        return share.isSMBEnabled();
    }

    @Override
    public List<NetworkACL_V2_1> getNFSNetworkACLsOnShare(String datasetPath) {
        // Entries come back in public form, with IP hosts stripped of their stored '@' prefix.
        Share share = getShareFromDatasetPath(datasetPath);
        return getNetworkACLs(share, "NFS");
    }

    @Override
    public List<NetworkACL_V2_1> getSMBNetworkACLsOnShare(String datasetPath) {
        Share share = getShareFromDatasetPath(datasetPath);
        return getNetworkACLs(share, "SMB");
    }

    @Override
    public int setNFSSharingOnProject(String datasetPath, boolean turnOn) {
        // Unlike the share version, this acts only when the state actually changes, and projects
        // have no override flag; turning on a project already on saves nothing.
        Project project = getProjectFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(project, "NFS");
        if(turnOn && !project.isNFSEnabled()) {
            if ( smbService.isSMB3Enabled() && project.isSMBEnabled() ) {
                throw new ZebiException("SMB3 is enabled so both NFS and SMB can't be ON simultaneously",
                        ZebiErrorCode.EZEBI_GENERAL);
            }
            project.setSharenfs("on");
            projectService.saveNFSPropertiesOfProject(project);
        } else if(!turnOn && project.isNFSEnabled()) {
            // The NFS ACLs are cleared and saved first, then the "off" state is saved separately.
            setNetworkACLs(project, new NetworkACL_V2_1[0], "NFS");
            project.setSharenfs("off");
            projectService.saveNFSPropertiesOfProject(project);
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setSMBSharingOnProject(String datasetPath, boolean turnOn) {
        // Mirror of the NFS project toggle, with SMB3 blocking SMB while NFS is on.
        Project project = getProjectFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(project, "SMB");
        if(turnOn && !project.isSMBEnabled()) {
            if ( smbService.isSMB3Enabled() && project.isNFSEnabled() ) {
                throw new ZebiException("SMB3 is enabled so both NFS and SMB can't be ON simultaneously",
                        ZebiErrorCode.EZEBI_GENERAL);
            }
            project.setSharesmb("on");
            projectService.saveCIFSPropertiesOfProject(project);
        } else if(!turnOn && project.isSMBEnabled()) {
            setNetworkACLs(project, new NetworkACL_V2_1[0], "SMB");
            project.setSharesmb("off");
            projectService.saveCIFSPropertiesOfProject(project);
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setNFSNetworkACLsOnProject(String datasetPath, NetworkACL_V2_1[] networkACLs) {
        // Replaces the project's NFS list; NFS must be enabled, reported as RESOURCE_NOT_FOUND
        // with a hint.
        Project project = getProjectFromDatasetPath(datasetPath);
        if (! project.isNFSEnabled()) {
            throw new ZebiException("NFS sharing is not enabled for the specified project '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "NFS sharing is not enabled on the specified dataset. Please enable NFS sharing on the dataset" +
                            " and then try the operation again.");
        }
        setNetworkACLs(project, networkACLs, "NFS");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setSMBNetworkACLsOnProject(String datasetPath, NetworkACL_V2_1[] networkACLs) {
        Project project = getProjectFromDatasetPath(datasetPath);
        if (! project.isSMBEnabled()) {
            throw new ZebiException("SMB sharing is not enabled for the specified project '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "SMB sharing is not enabled on the specified dataset. Please enable SMB sharing on the dataset" +
                            " and then try the operation again.");
        }
        setNetworkACLs(project, networkACLs, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int addNFSNetworkACLOnProject(String datasetPath, String type, String host, String accessMode,
                                         boolean isRoot) {
        // Appends one NFS entry to the project list after the enabled check; duplicates are
        // rejected in addNetworkACL.
        Project project = getProjectFromDatasetPath(datasetPath);
        if (! project.isNFSEnabled()) {
            throw new ZebiException("NFS sharing is not enabled for the specified project '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "NFS sharing is not enabled on the specified dataset. Please enable NFS sharing on the dataset" +
                            " and then try the operation again.");
        }
        addNetworkACL(project, type, host, accessMode, isRoot, "NFS");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int addSMBNetworkACLOnProject(String datasetPath, String type, String host, String accessMode) {
        Project project = getProjectFromDatasetPath(datasetPath);
        if (! project.isSMBEnabled()) {
            throw new ZebiException("SMB sharing is not enabled for the specified project '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "SMB sharing is not enabled on the specified dataset. Please enable SMB sharing on the dataset" +
                            " and then try the operation again.");
        }
        addNetworkACL(project, type, host, accessMode, false, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int removeNFSNetworkACLOnProject(String datasetPath, String type, String host) {
        // Removes the entry whose host matches; no enabled check is done first.
        Project project = getProjectFromDatasetPath(datasetPath);
        removeNetworkACL(project, type, host, "NFS");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }
    
    @Override
    public int removeSMBNetworkACLOnProject(String datasetPath, String type, String host) {
        Project project = getProjectFromDatasetPath(datasetPath);
        removeNetworkACL(project, type, host, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }
    
    @Override
    public int removeAllNFSNetworkACLsOnProject(String datasetPath) {
        // Writes an empty NFS list to the project and saves it through saveNFSPropertiesOfProject.
        Project project = getProjectFromDatasetPath(datasetPath);
        setNetworkACLs(project, new NetworkACL_V2_1[]{}, "NFS");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }
    
    @Override
    public int removeAllSMBNetworkACLsOnProject(String datasetPath) {
        Project project = getProjectFromDatasetPath(datasetPath);
        setNetworkACLs(project, new NetworkACL_V2_1[]{}, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }
    
    @Override
    public boolean isProjectExposedOverNFS(String datasetPath) {
        // An unsupported protocol is logged and reported as false; otherwise the project's NFS
        // state is returned.
        Project project = getProjectFromDatasetPath(datasetPath);
        try {
            subProjectService.checkIfOperationIsSupportedByProtocol(project, "NFS");
        } catch(ZebiException e) {
            logger.error(e.getMessage());
            return false;
        }
        return project.isNFSEnabled();
    }
    
    @Override
    public boolean isProjectExposedOverSMB(String datasetPath) {
        Project project = getProjectFromDatasetPath(datasetPath);
        try {
            subProjectService.checkIfOperationIsSupportedByProtocol(project, "SMB");
        } catch(ZebiException e) {
            logger.error(e.getMessage());
            return false;
        }
        return project.isSMBEnabled();
    }
    
    @Override
    public List<NetworkACL_V2_1> getNFSNetworkACLsOnProject(String datasetPath) {
        // Returns the project's NFS entries in public form, IP hosts without '@'.
        Project project = getProjectFromDatasetPath(datasetPath);
        return getNetworkACLs(project, "NFS");
    }
    
    @Override
    public List<NetworkACL_V2_1> getSMBNetworkACLsOnProject(String datasetPath) {
        Project project = getProjectFromDatasetPath(datasetPath);
        return getNetworkACLs(project, "SMB");
    }
    
    protected Share getShareFromDatasetPath(String datasetPath) {
        // A share path needs at least four slash-separated parts, such as
        // pool/Local/project/share; "pool/Local/project" gives three and is rejected before any
        // lookup.
        if(datasetPath == null || datasetPath.split("/").length < 4)
            throw new ZebiException("Dataset path is not valid for Share: " + datasetPath,
                                     ZebiErrorCode.EZEBI_INVALID_ARGUMENT,
                                     "Dataset path for Share is not correct, " +
                                     "make sure the path points to the specific Share");
        SubProject subProject = subProjectService.getSubProject(datasetPath);
        // A volume at a path of valid length, or a null lookup result, fails the instanceof test
        // and is reported as INVALID_ARGUMENT.
        if (subProject instanceof Share)
            return (Share) subProject;
        throw new ZebiException(String.format("%s is not a share.", datasetPath),
                                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
    }
    
    protected Project getProjectFromDatasetPath(String datasetPath) {
        // Turns a null lookup into RESOURCE_NOT_FOUND, so the many callers of this helper may
        // assume a non-null project.
        Project project = projectService.getProject(datasetPath);
        if (null == project) {
            throw new ZebiException("Cannot find the specified project '" + datasetPath + "'.",
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        return project;
    }
    
    private void setNetworkACLSOnShare(Share share, String shareType, ArrayList<NetworkACL> aclList) {
        // Replaces the protocol's list on the share and sets its override flag so the share stops
        // inheriting the project's list. A false save, or a shareType other than NFS or SMB
        // (result stays false), becomes the generic error.
        boolean result = false;
        if ("NFS".equals(shareType)) {
            share.setNfsNetworkACLList(aclList);
            share.setOverrideSharenfs(true);
            result = subProjectService.saveNFSPropertiesOfShare(share);
        } else if ("SMB".equals(shareType)) {
            share.setSmbNetworkACLList(aclList);
            share.setOverrideSharesmb(true);
            result = subProjectService.saveCIFSPropertiesOfShare(share);
        }
        if (!result) {
            throw new ZebiException(ZebiErrorCode.EZEBI_GENERAL.getErrorDetails().getErrorMessage());
        }
    }
    
    private void setNetworkACLSOnProject(Project project, String shareType, ArrayList<NetworkACL> aclList) {
        // Project counterpart: no override flag exists, the save calls' return values are not
        // checked, and an unknown shareType changes nothing.
        if ("NFS".equals(shareType)) {
            project.setNfsNetworkACLList(aclList);
            projectService.saveNFSPropertiesOfProject(project);
        } else if ("SMB".equals(shareType)) {
            project.setSmbNetworkACLList(aclList);
            projectService.saveCIFSPropertiesOfProject(project);
        }
    }
    
    private List<NetworkACL> getProjectNetworkACLs(Project project, String shareType) {
        // Returns the list held by the project; callers cast it to ArrayList, edit it and pass it
        // back to the setter before saving.
        if ("NFS".equals(shareType)) {
            return project.getNfsNetworkACLList();
        } else if ("SMB".equals(shareType)) { 
            return project.getSmbNetworkACLList();
        } else {
            throw new ZebiException("Invalid share type: " + shareType,
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }
    
    /**
     * Share counterpart of getProjectNetworkACLs; any type other than NFS or SMB is
     * INVALID_ARGUMENT.
     */
    private List<NetworkACL> getShareNetworkACLs(Share share, String shareType) {
        if ("NFS".equals(shareType)) {
            return share.getNfsNetworkACLList();
        } else if ("SMB".equals(shareType)) { 
            return share.getSmbNetworkACLList();
        } else {
            throw new ZebiException("Invalid share type: " + shareType,
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }
    
    /*
     * shareType: NFS or SMB
     */
    private void setNetworkACLs(Object obj, NetworkACL_V2_1[] acls, String shareType) {
        // Validates the type, checks protocol support, converts every public entry into a new
        // NetworkACL, and hands the complete list to the project or share setter, which replaces
        // the old list and saves. An object that is neither Project nor Share is converted but
        // nothing is stored.
        if (!"NFS".equals(shareType)
                && !"SMB".equals(shareType)) {
            throw new ZebiException("Invalid share type: " + shareType,
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        
        subProjectService.checkIfOperationIsSupportedByProtocol(obj, shareType);
        
        ArrayList<NetworkACL> aclList = new ArrayList<NetworkACL>();
        for (NetworkACL_V2_1 networkACL : acls) {
            NetworkACL nAcl = new NetworkACL();
            nAcl.setShareType(shareType);
            networkACL.host = "IP".equalsIgnoreCase(networkACL.hostType) ? addAtChar(networkACL.host) : networkACL.host;
            nAcl.setIP(networkACL.host);
            // Only the exact string "ro" yields read-only; anything else, including null or "RO",
            // yields read-write.
            if ("ro".equals(networkACL.accessMode)) {
                nAcl.setAccessMode("Read-Only");
            } else{
                nAcl.setAccessMode("Read-Write");
            }
            
            // NFS root access is recorded both as a flag and as a ",root" suffix on the mode, for
            // example "Read-Write,root"; getNetworkACLs reads it back from the suffix.
            if ("NFS".equals(shareType)) {
                if (networkACL.rootAccessForNFS) {
                    nAcl.setRootAccessForNFS(true);
                    nAcl.setAccessMode(nAcl.getAccessMode() + ",root");
                }
            }
            aclList.add(nAcl);
        }
        
        if (obj instanceof Project) {
            setNetworkACLSOnProject((Project)obj, shareType, aclList);
        } else if (obj instanceof Share) {
            setNetworkACLSOnShare((Share)obj, shareType, aclList);
        }
    }

    /**
     * Reads the protocol's current list, rejects a duplicate host, appends one converted entry and
     * writes the list back through the same setters that setNetworkACLs uses.
     */
    private void addNetworkACL(Object obj, String type, String host, String accessMode,
            boolean isRoot, String shareType) {
        subProjectService.checkIfOperationIsSupportedByProtocol(obj, shareType);
        
        ArrayList<NetworkACL> aclList = new ArrayList<NetworkACL>();
        
        if (obj instanceof Project) {
            // The cast requires the stored list to be an ArrayList; the same list object is edited
            // and passed back to the setter.
            aclList = (ArrayList<NetworkACL>)getProjectNetworkACLs((Project)obj, shareType);
        } else if (obj instanceof Share) {
            aclList = (ArrayList<NetworkACL>)getShareNetworkACLs((Share)obj, shareType);
        }
        
        host = "IP".equalsIgnoreCase(type) ? addAtChar(host) : host;
        
        for (NetworkACL networkACL : aclList) {
            // Hosts are compared exactly and case-sensitively, so host names that differ only in
            // case are separate entries; the error message strips the '@' from IP hosts.
            if (networkACL.getIP().equals(host)) {
                throw new ZebiException(
                        String.format("ACL: '%s' already exists",
                                "IP".equalsIgnoreCase(type) ? host.substring(1) : host),
                        ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }
        }
        
        NetworkACL nAcl = new NetworkACL();
        nAcl.setShareType(shareType);
        // addAtChar returns an already-prefixed value unchanged, so this second call yields the
        // same host as above.
        host = "IP".equalsIgnoreCase(type) ? addAtChar(host) : host;
        nAcl.setIP(host);
        
        // Same access-mode and root rules as setNetworkACLs: only "ro" is read-only, and root adds
        // ",root" for NFS.
        if ("ro".equals(accessMode)) {
            nAcl.setAccessMode("Read-Only");
        } else {
            nAcl.setAccessMode("Read-Write");
        }
        
        if ("NFS".equals(shareType)) {
            if (isRoot) {
                nAcl.setRootAccessForNFS(true);
                nAcl.setAccessMode(nAcl.getAccessMode() + ",root");
            }
        }
        aclList.add(nAcl);
        
        if (obj instanceof Project) {
            setNetworkACLSOnProject((Project)obj, shareType, aclList);
        } else if (obj instanceof Share) {
            setNetworkACLSOnShare((Share)obj, shareType, aclList);
        }
    }
    
    /**
     * Same lookup and host normalization as addNetworkACL; removes the first exact host match,
     * throws RESOURCE_NOT_FOUND when none matches, then writes the shortened list back.
     */
    private void removeNetworkACL(Object obj, String type, String host, String shareType) {
        subProjectService.checkIfOperationIsSupportedByProtocol(obj, shareType);
        
        boolean found = false;
        
        ArrayList<NetworkACL> aclList = new ArrayList<NetworkACL>();
        
        if (obj instanceof Project) {
            aclList = (ArrayList<NetworkACL>)getProjectNetworkACLs((Project)obj, shareType);
        } else if (obj instanceof Share) {
            aclList = (ArrayList<NetworkACL>)getShareNetworkACLs((Share)obj, shareType);
        }
        
        host = "IP".equalsIgnoreCase(type) ? addAtChar(host) : host;
        
        for(Iterator<NetworkACL> itr = aclList.iterator(); itr.hasNext(); ) {
            NetworkACL networkACL = itr.next();
            if (networkACL.getIP().equals(host)) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the scan.
                itr.remove();
                found = true;
                break;
            } 
        }
        
        // The message shows the normalized host, so an IP appears with its '@' prefix.
        if (!found) {
            throw new ZebiException(
                    "The specified ACL '" + host + "' does not belong to the dataset.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        
        if (obj instanceof Project) {
            setNetworkACLSOnProject((Project)obj, shareType, aclList);
        } else if (obj instanceof Share) {
            setNetworkACLSOnShare((Share)obj, shareType, aclList);
        }
    }
    
    /**
     * Converts stored entries back to public form: a leading '@' marks an IP and is stripped, any
     * other host is labelled FQDN; a mode starting "Read-Only" maps to "ro", any other to "rw".
     */
    private List<NetworkACL_V2_1> getNetworkACLs(Object obj, String shareType) {
        ArrayList<NetworkACL> aclList = new ArrayList<NetworkACL>();
        if (obj instanceof Project) {
            aclList = (ArrayList<NetworkACL>)getProjectNetworkACLs((Project)obj, shareType);
        } else if (obj instanceof Share) {
            aclList = (ArrayList<NetworkACL>)getShareNetworkACLs((Share)obj, shareType);
        }
        
        List<NetworkACL_V2_1> nAclList = new ArrayList<NetworkACL_V2_1>();
        for (NetworkACL networkACL : aclList) {
            NetworkACL_V2_1 nAcl = new NetworkACL_V2_1();
            nAcl.host = networkACL.getIP();
            // charAt(0) requires every stored host to be non-empty.
            if ('@' == nAcl.host.charAt(0)) {
                nAcl.hostType = "IP";
                nAcl.host = nAcl.host.substring(1);
            } else {
                nAcl.hostType = "FQDN";
            }
            
            nAcl.accessMode = networkACL.getAccessMode().startsWith("Read-Only") ? "ro" : "rw";
            
            if ("NFS".equals(shareType)) {
                // Root access is read from the mode suffix, so "Read-Only,root" gives "ro" with
                // root access true; SMB entries leave the field at its default.
                nAcl.rootAccessForNFS = networkACL.getAccessMode().endsWith(",root");
            }
            
            nAclList.add(nAcl);
        }
        return nAclList;
    }
    
    /**
     * Adds the '@' marker that stored IP hosts carry and leaves a value that already has it
     * unchanged; the argument must be non-null and non-empty.
     */
    public String addAtChar(String IP) {
        if ('@' == IP.charAt(0))
            return IP;
        return "@" + IP;
    }
    
    protected Project createProjectTemplate(String poolName, String projectName) {
        
        // Builds an unsaved local Project with fixed defaults that createProject then overlays
        // with caller fields; an unknown pool or an existing pool/Local/name project is rejected.
        Pool pool = poolService.findPoolByName(poolName);
        if (null == pool) {
            throw new ZebiException("Pool not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        
        Project p = new Project();
        
        p.setPurpose("custom");
        p.setPoolName(poolName);
        p.setProjectName(projectName);
        
        //Other properties are set later
        p.setEdit(false);
        // Marked as a local dataset and mounted under /export, the same mount convention the
        // replica clones use.
        p.setLocalDataset(true);
        p.setMountPoint("/export/" + projectName);
        List<String> intendedProtocolList = new ArrayList<String>();
        p.setIntendedProtocolList(intendedProtocolList);
        // Quota and reservation are seeded at 1 GB, but quotaEnabled and reservationEnabled are
        // set false further down.
        p.setQuota(1.0);
        p.setQuotaMetric("GB");
        p.setReservation(1.0);
        p.setReservationMetric("GB");
         
        p.setDedup("on");
        p.setCopies("1");
        p.setPrimaryCache("all");
        p.setReadonly("off");
        p.setSecondaryCache("all");
        p.setLogbias("latency");
        
        // The name follows pool/Local/project; the existence check at the end looks the project up
        // by this name.
        p.setZfsDataSetName(poolName + "/" + "Local" + "/"  + projectName);
        
        p.setSharenfs("off");
        p.setSharesmb("off");
        
        p.setAclInherit("on");
        p.setAclMode("passthrough");
        p.setRecordSize("32KB");
        
        p.setDefaultVolumeSize(1.0);
        p.setDefaultVolumeSizeUnit("GB");
        p.setDefaultVolumeBlockSize("32KB");
        
        p.setQuotaEnabled(false);
        p.setReservationEnabled(false);
        
        // Existence is checked only after the template is fully built; a taken name becomes
        // RESOURCE_EXIST.
        if (projectService.getProject(p.getZfsDataSetName()) == null) {
            return p;
        }
        throw new ZebiException("Project with given name already exists!", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }
    
    @Override
    public synchronized int createProject(Project_V2_1 input) {
        // With null input result stays "" and the call returns COMMAND_FAILED without saving
        // anything.
        String result = "";
        if (input != null) {
            try {
                
                /*
                 * Creating project template and then reflecting passed properties    
                 */
                Project project = createProjectTemplate(input.poolName, input.projectName);
                
                // Copies each non-null field declared directly on Project_V2_1 to the same-named
                // field declared on Project; a field with no counterpart throws
                // NoSuchFieldException, which the generic catch reports as INVALID_ARGUMENT.
                Field[] fields = Project_V2_1.class.getDeclaredFields();
                for (Field sourceField : fields) {
                    Field destField = Project.class.getDeclaredField(sourceField.getName());
                    sourceField.setAccessible(true);
                    destField.setAccessible(true);
                    
                    // Quota fields are handled below, and intendedProtocolList is skipped, so the
                    // template's empty list stays; primitive fields come back boxed from
                    // Field.get, never null, and are always copied.
                    if (sourceField.get(input) != null && 
                            !sourceField.getName().equalsIgnoreCase("quotaEnabled") && 
                            !sourceField.getName().equalsIgnoreCase("quotaInByte") && 
                            !sourceField.getName().equalsIgnoreCase("quota") && 
                            !sourceField.getName().equalsIgnoreCase("quotaMetric") &&
                            !sourceField.getName().equalsIgnoreCase("intendedProtocolList")) {
                        destField.set(project, sourceField.get(input));
                    }
                 }
                
                // A byte quota wins: it is stored as a Double with unit "B" and enabled, for
                // example 1073741824 becomes 1.073741824E9 "B". Otherwise quotaEnabled false turns
                // the quota off, and true leaves the template's setting.
                if (input.quotaInByte != null) {
                    project.setQuota(new Double(input.quotaInByte));
                    project.setQuotaMetric("B");
                    project.setQuotaEnabled(true);
                }
                else if ( !  input.quotaEnabled )
                {
                    project.setQuotaEnabled( false );
                }
                
                // Only the exact string "success" from the save counts as success in the return
                // statement below.
                result = projectService.saveGeneralPropertiesOfProject(project);
            } catch (ZebiException e) {
                // ZebiExceptions are rewrapped, while any other failure, reflective ones included,
                // becomes INVALID_ARGUMENT with its message.
                throw new ZebiException(e);
            } catch (Exception e) {
                throw new ZebiException("Can't create project: " + e.getMessage(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
        return result.equals("success")? IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value() : IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_FAILED.value();
    }
    
    @Override
    public synchronized int modifyProjectProperties(String zfsDataPath , Project_V2_1 projectProperties ) {
        
        // Throws RESOURCE_NOT_FOUND for an unknown path; null properties return COMMAND_FAILED
        // without a save.
        Project project = getProjectFromDatasetPath( zfsDataPath );
        String result = "";
        
        if ( projectProperties != null ) {
            setProjectProperties(project, Project_V2_1.class, projectProperties, projectProperties.compressionClass, projectProperties.compression,
                    projectProperties.poolName, projectProperties.projectName,
                    projectProperties.intendedProtocolList,
                    projectProperties.quotaInByte,
                    projectProperties.quotaEnabled);
            result = projectService.saveGeneralPropertiesOfProject(project);
        }    
        
        return result.equals("success")? IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value() : IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_FAILED.value();
    }
    
    /**
     * Shared reflective update: rejects any attempt to change pool name, project name or intended
     * protocols, copies non-null fields of the source class and its superclasses onto same-named
     * Project fields, skipping quota and space-threshold fields, then applies the byte-quota rule.
     */
    protected void setProjectProperties(Project project, Class<?> sourceClass
            , Object sourceObject, String compressionClass, String compression,
            String poolName, String projectName,
            List<String> intendedProtocolList,
            Long quotaInByte,
            boolean quotaEnabled) {
        
        try {
            
            // Sending compression without compressionClass clears the stored class first; a
            // non-null compressionClass is later copied by the field loop.
            if ( null == compressionClass && compression != null ) {
                project.setCompressionClass(null);
            }
            
            // Any of these set is an error naming them, for example poolName and projectName give
            // "poolName, projectName properties can only be set once..."; a single name uses
            // "property".
            if (poolName != null || projectName != null || intendedProtocolList != null) {
                List<String> doNotModifyFieldList = new ArrayList<String>();
                
                if (poolName != null) {
                    doNotModifyFieldList.add("poolName");
                }
                
                if (projectName != null) {
                    doNotModifyFieldList.add("projectName");
                }
                
                if (intendedProtocolList != null) {
                    doNotModifyFieldList.add("intendedProtocolList");
                }
                
                String errorMessage = StringUtils.join(doNotModifyFieldList, ", ");
                if (doNotModifyFieldList.size() == 1) {
                    errorMessage += " property";
                } else {
                    errorMessage += " properties";
                }
                errorMessage += " can only be set once at the time the project is created and cannot be updated afterwards.";
                                
                throw new ZebiException(errorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            
            List<Field> fields = new ArrayList<Field>();
            // Walks the whole source hierarchy, so inherited DTO fields are copied too; each must
            // exist as a field declared directly on Project.
            for (Class<?> c = sourceClass; c != null; c = c.getSuperclass()) {
                fields.addAll(Arrays.asList(c.getDeclaredFields()));
              }
            
            for ( Field sourceField : fields ) {
                sourceField.setAccessible(true);
                
                if (sourceField.get(sourceObject) != null
                        && !sourceField.getName().equalsIgnoreCase("quotaEnabled") 
                        && !sourceField.getName().equalsIgnoreCase("quotaInByte") 
                        && !sourceField.getName().equalsIgnoreCase("quota") 
                        && !sourceField.getName().equalsIgnoreCase("quotaMetric")
                        && !sourceField.getName().equalsIgnoreCase("overrideSpaceUsageThreshold")
                        && !sourceField.getName().equalsIgnoreCase("spaceUsageWarningThreshold")
                        && !sourceField.getName().equalsIgnoreCase("spaceUsageCriticalThreshold")
                        && !sourceField.getName().equalsIgnoreCase("spaceUsageThresholdStatus")
                        ) {
                    Field destField = Project.class.getDeclaredField(sourceField.getName());
                    destField.setAccessible(true);
                    destField.set(project, sourceField.get(sourceObject));
                }
            }

            // Same quota rule as createProject: a byte quota is stored with unit "B" and enabled,
            // otherwise quotaEnabled false disables the quota.
            if (quotaInByte != null) {
                project.setQuota(new Double(quotaInByte));
                project.setQuotaMetric("B");
                project.setQuotaEnabled(true);
            }
            else if ( ! quotaEnabled  )
            {
                project.setQuotaEnabled( false );
            }
             
        } catch ( ReflectiveOperationException e1) {
            // Only reflection errors are converted here; the immutable-field ZebiException above
            // propagates unchanged.
            throw new ZebiException("Can't update properties:" + e1.getMessage(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    
    }
    
    @Override
    public Project_V2_1 getProject(String poolName, String projectName, boolean local)
    {
       
        // The flag picks the container, for example ("tank", "db", false) gives "tank/Replica/db"
        // and true gives "tank/Local/db".
        if (StringUtils.isEmpty( poolName ) ||
            StringUtils.isEmpty( projectName ) ) {
            throw new ZebiException("Pool name or Project Name cannot be empty.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);  
        }

        String zfsDataPath = null;
        if ( local ) {
             zfsDataPath = poolName + "/" + "Local" + "/" + projectName ;
        }
        else {
             zfsDataPath = poolName + "/" + "Replica" + "/" + projectName ;
        }
        
        Project project = getProjectFromDatasetPath( zfsDataPath );
        return getProject( project );
    }

    /**
     * Sets quotaInByte and defaultVolumeSizeInByte on the domain object itself, copies every field
     * declared on Project_V2_1 from the same-named field declared on Project, then rewrites units
     * and maps the purpose to its display label.
     */
    protected IPublicAPI_V2_1.Project_V2_1 getProject(Project project) {
        List<IPublicAPI_V2_1.Project_V2_1> projectList = new ArrayList<>();

        // A project without a quota unit reports 0 bytes of quota.
        if (project.getQuotaMetric() != null) {
            project.quotaInByte =
                    new Long(SizeUtil.convertUnitToBytes(project.getQuota(), project.getQuotaMetric()));
        } else {
            project.quotaInByte = 0L;
        }
        if (project.getDefaultVolumeSize() != null && project.getDefaultVolumeSizeUnit() != null) {
            project.defaultVolumeSizeInByte = new Long(
                    SizeUtil.convertUnitToBytes(project.getDefaultVolumeSize().doubleValue(), project.getDefaultVolumeSizeUnit()));
        } else {
            project.defaultVolumeSizeInByte = 0L;
        }

        IPublicAPI_V2_1.Project_V2_1 ret = new IPublicAPI_V2_1.Project_V2_1();

        try {
            Field[] fields = IPublicAPI_V2_1.Project_V2_1.class.getDeclaredFields();

            // Copy each field of Project_V2_1 from the same-named field of Project
            for (Field field_dest : fields) {
                // A public field with no counterpart declared on Project makes the generic catch
                // report EZEBI_GENERAL.
                Field field_src = Project.class.getDeclaredField(field_dest.getName());

                field_src.setAccessible(true);
                field_dest.setAccessible(true);
                field_dest.set(ret, field_src.get(project));
            }
            // zfsDataSetName is set from the getter after the loop.
            ret.zfsDataSetName = project.getZfsDataSetName();
        } catch (Exception e) {
            throw new ZebiException("Can't get project: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);
        }

        // Wrapped in a list only because the unit helper works on lists.
        projectList.add(ret);
        checkAndModifyProjectPropertiesUnit(projectList);
        // A null purpose makes the mapping throw INVALID_ARGUMENT.
        ret.purpose = convertSkywalkToUIDisplayProjectPurpose(ret.purpose);
        return ret;
    }

    private void checkAndModifyProjectPropertiesUnit(List<IPublicAPI_V2_1.Project_V2_1> projectList) {
        //Replacing the unit inside projects
        for (Project_V2_1 proj : projectList) {
            // Binary-prefix units lose their "i", for example "32KiB" becomes "32KB" and "GiB"
            // becomes "GB"; values without "iB" are untouched.
            if (proj.defaultVolumeBlockSize != null && proj.defaultVolumeBlockSize.contains("iB")) {
                proj.defaultVolumeBlockSize = proj.defaultVolumeBlockSize.replace("iB", "B");
            }

            if (proj.defaultVolumeSizeUnit != null && proj.defaultVolumeSizeUnit.contains("iB")) {
                proj.defaultVolumeSizeUnit = proj.defaultVolumeSizeUnit.replace("iB", "B");
            }

            if (proj.quotaMetric != null && proj.quotaMetric.contains("iB")) {
                proj.quotaMetric = proj.quotaMetric.replace("iB", "B");
            }

            if (proj.recordSize != null && proj.recordSize.contains("iB")) {
                proj.recordSize = proj.recordSize.replace("iB", "B");
            }
        }
    }

    @Override
    public DatasetProperty_V2_1 getProjectProperty(String zfsDataPath, String propertyName) {
        // Three names are derived (quotaInByte, purpose as display label,
        // defaultVolumeSizeInByte); any other is read from the field of that name declared on
        // Project, and an unknown name becomes INVALID_ARGUMENT with a hint.
        Project project = getProjectFromDatasetPath(zfsDataPath);
        DatasetProperty_V2_1 ret = new DatasetProperty_V2_1();
        try {
            if (propertyName.equals("quotaInByte")) {
                ret.propertyValue = SizeUtil
                        .convertUnitToBytes(project.getQuota(), project.getQuotaMetric());
            } else if (propertyName.equals("purpose")){
                ret.propertyValue = convertSkywalkToUIDisplayProjectPurpose(project.getPurpose());
            } else if (propertyName.equals("defaultVolumeSizeInByte")){
                ret.propertyValue = SizeUtil
                        .convertUnitToBytes(project.getDefaultVolumeSize().doubleValue(), project.getDefaultVolumeSizeUnit());
            } else {
                Field field = Project.class.getDeclaredField(propertyName);
                field.setAccessible(true);
                ret.propertyValue = field.get(project);
            }
            ret.propertyKey = propertyName;
            // For unit-bearing names the value is rewritten, for example recordSize "128KiB"
            // becomes "128KB".
            checkAndModifyUnit(ret);
            return ret;

        } catch (ReflectiveOperationException e) {
            throw new ZebiException("Can't get property:" + e.getMessage() + ". Please supply a valid project property. Check API documents for more details",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

    }

    private void checkAndModifyUnit(DatasetProperty_V2_1 datasetProperty) {
        // Only names in propsWithUnit are touched, and the value is replaced by its string form
        // with "iB" changed to "B".
        if (propsWithUnit.contains(datasetProperty.propertyKey) && datasetProperty.propertyValue != null) {
            datasetProperty.propertyValue = datasetProperty.propertyValue.toString().replace("iB", "B");
        }
    }

    @Override
    public Volume_V2_1 getVolume(String datasetPath) {
        // The path must name a volume; getVolume(SubProject) casts the result to Volume without a
        // type check.
        SubProject subProject = subProjectService.getSubProject(datasetPath);
        return getVolume(subProject);
    }

    /**
     * Computes reservationInByte on the domain object, copies Volume_V2_1's own fields from Volume
     * (luId from the LU name, volSize converted to bytes), copies SubProject_V2_1's fields from
     * Volume's direct superclass, then normalizes units and purpose.
     */
    protected Volume_V2_1 getVolume(SubProject subProject) {
        IPublicAPI_V2_1.Volume_V2_1 vol_v2_1 = new IPublicAPI_V2_1.Volume_V2_1();

        // Type conversion from SubProject to Volume
        Volume vol = (Volume) subProject;

        List<IPublicAPI_V2_1.Volume_V2_1> volumeList = new ArrayList<>();
        // A volume without a reservation unit reports 0 reserved bytes.
        if (vol.getReservationMetric() != null) {
            vol.reservationInByte = new Long(
                    SizeUtil.convertUnitToBytes(vol.getReservation(), vol.getReservationMetric()));
        } else {
            vol.reservationInByte = 0L;
        }

        try {
            Field[] fields = IPublicAPI_V2_1.Volume_V2_1.class.getDeclaredFields();

            // Inherited public fields are read from Volume.class.getSuperclass(), so each must be
            // declared on exactly that class.
            Field[] fields_inherited = IPublicAPI_V2_1.SubProject_V2_1.class.getDeclaredFields();
            for (Field field_dest : fields) {
                if (field_dest.getName().equals("luId")) {
                    // The LU name is copied into luId
                    vol_v2_1.luId = vol.getLuName();
                } else if (field_dest.getName().equals("volSize")) {
                    Double volumeSize = vol.getVolSize();
                    // The public volSize is in bytes, converted from the stored size and unit by
                    // ProjectServiceHelper.
                    vol_v2_1.volSize = ProjectServiceHelper.getBytesFromVariousScales(volumeSize, vol.getVolSizeUnit());
                } else {
                    Field field_src = Volume.class.getDeclaredField(field_dest.getName());

                    field_dest.setAccessible(true);
                    field_src.setAccessible(true);
                    field_dest.set(vol_v2_1, field_src.get(vol));
                }
            }

            for (Field field_dest : fields_inherited) {
                Field field_src = Volume.class.getSuperclass().getDeclaredField(field_dest.getName());
                field_dest.setAccessible(true);
                field_src.setAccessible(true);
                field_dest.set(vol_v2_1, field_src.get(vol));
            }

            volumeList.add(vol_v2_1);
            // Units are fixed before the purpose; a null purpose makes the mapping throw inside
            // the try and become EZEBI_GENERAL.
            checkAndModifyVolumePropertiesUnit(volumeList);
            vol_v2_1.purpose = convertSkywalkToUIDisplayVolumePurpose(vol_v2_1.purpose);
            return vol_v2_1;
        } catch (Exception e) {
            throw new ZebiException("Can't get volume: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);
        }
    }

    private void checkAndModifyVolumePropertiesUnit(List<IPublicAPI_V2_1.Volume_V2_1> volumeList) {
        // Replacing the unit inside volume
        for (IPublicAPI_V2_1.Volume_V2_1 volume : volumeList) {

            // Replacing the volume blockSize
            if (volume.blockSize != null && volume.blockSize.contains("iB")) {
                // Only blockSize and reservationMetric are normalized for volumes, for example
                // "8KiB" becomes "8KB".
                volume.blockSize = volume.blockSize.replace("iB", "B");
            }

            if (volume.reservationMetric != null && volume.reservationMetric.contains("iB")) {
                volume.reservationMetric = volume.reservationMetric.replace("iB", "B");
            }
        }
    }

    @Override
    public IPublicAPI_V2_1.Share_V2_1 getShare(String datasetPath) {
        Share share = getShareFromDatasetPath(datasetPath);
        return getShare(share);
    }

    /**
     * Like getVolume, but availableSize and totalSize come from live share space info and
     * mountPoint from the getter; those three names are skipped in the reflective copy.
     */
    protected IPublicAPI_V2_1.Share_V2_1 getShare(Share share) {
        IPublicAPI_V2_1.Share_V2_1 share_v2_1 = new IPublicAPI_V2_1.Share_V2_1();

        List<IPublicAPI_V2_1.Share_V2_1> shareList = new ArrayList<>();
        // Missing reservation or quota units report 0 bytes for that figure.
        if (share.getReservationMetric() != null) {
            share.reservationInByte = new Long(
                    SizeUtil.convertUnitToBytes(share.getReservation(), share.getReservationMetric()));
        } else {
            share.reservationInByte = 0L;
        }
        if (share.getQuotaMetric() != null) {
            share.quotaInByte =
                    new Long(SizeUtil.convertUnitToBytes(share.getQuota(), share.getQuotaMetric()));
        } else {
            share.quotaInByte = 0L;
        }

        final ZfsObjectSpaceInfo shareSpaceInfo = subProjectService.getShareSpaceInfo(share);
        Double availableSize = shareSpaceInfo.getAvailableSpace();
        Double usedSize = shareSpaceInfo.getUsedSpace();

        if (availableSize != null && usedSize != null) {
            // Total is available plus used, truncated to long: 700.9 + 300.4 = 1001.3 gives 1001,
            // and available gives 700. If either value is null both are reported as 0.
            final double ts = availableSize + usedSize;
            share_v2_1.availableSize = (long) availableSize.doubleValue();
            share_v2_1.totalSize = (long) ts;
        } else {
            share_v2_1.availableSize = 0L;
            share_v2_1.totalSize = 0L;
        }
        
        share_v2_1.mountPoint = share.getMountPoint();

        try {
            Field[] fields = IPublicAPI_V2_1.Share_V2_1.class.getDeclaredFields();
            Field[] fields_inherited = IPublicAPI_V2_1.SubProject_V2_1.class.getDeclaredFields();
            for (Field field_dest : fields) {
                if (field_dest.getName().equals("availableSize") || field_dest.getName().equals("mountPoint") || field_dest.getName().equals("totalSize")) {
                    // Already set above, not copied
                } else {
                    Field field_src = Share.class.getDeclaredField(field_dest.getName());

                    field_dest.setAccessible(true);
                    field_src.setAccessible(true);
                    field_dest.set(share_v2_1, field_src.get(share));
                }
            }
            for (Field field_dest : fields_inherited) {
                Field field_src = Share.class.getSuperclass().getDeclaredField(field_dest.getName());
                field_dest.setAccessible(true);
                field_src.setAccessible(true);
                field_dest.set(share_v2_1, field_src.get(share));
            }
        } catch (Exception e) {
            throw new ZebiException("Can't get share: " + e.getMessage(), ZebiErrorCode.EZEBI_GENERAL);
        }
        // The purpose mapping runs outside the try, so a null share purpose surfaces as
        // INVALID_ARGUMENT rather than EZEBI_GENERAL.
        share_v2_1.purpose = convertSkywalkToUIDisplaySharePurpose(share_v2_1.purpose);
        shareList.add(share_v2_1);
        checkAndModifySharePropertiesUnit(shareList);
        return share_v2_1;
    }

    private void checkAndModifySharePropertiesUnit(List<IPublicAPI_V2_1.Share_V2_1> shareList) {
        // Replacing the unit inside share
        for (IPublicAPI_V2_1.Share_V2_1 share : shareList) {
            // Share units normalized: reservationMetric, quotaMetric and recordSize, for example
            // "1TiB" becomes "1TB".
            if (share.reservationMetric != null && share.reservationMetric.contains("iB")) {
                share.reservationMetric = share.reservationMetric.replace("iB", "B");
            }

            if (share.quotaMetric != null && share.quotaMetric.contains("iB")) {
                share.quotaMetric = share.quotaMetric.replace("iB", "B");
            }

            if (share.recordSize != null && share.recordSize.contains("iB")) {
                share.recordSize = share.recordSize.replace("iB", "B");
            }
        }
    }

    /**
     * The type is chosen from getType() text; quotaInByte works only for shares, reservationInByte
     * for both, purpose is replaced by its display label and then read, and any other name is
     * found by scanning the declared fields of the concrete class and its superclasses.
     */
    protected DatasetProperty_V2_1 getDatasetProperty(String datasetPath, String propName) {
        DatasetProperty_V2_1 ret = new DatasetProperty_V2_1();
        ret.propertyKey = propName;

        try {
            // Every failure inside this try, a null sub-project included, ends up as
            // INVALID_ARGUMENT with the hint text.
            SubProject subproject = subProjectService.getSubProject(datasetPath);

            Class<?> targetClass;
            Object targetInstance;

            if (subproject.getType().equalsIgnoreCase("Share")) {
                targetClass = Share.class;
                targetInstance = targetClass.cast(subproject);
            } else if (subproject.getType().equalsIgnoreCase("Volume")) {
                targetClass = Volume.class;
                targetInstance = targetClass.cast(subproject);
            } else {
                throw new ZebiException("Can't determine type of Dataset: " + datasetPath,
                        ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }

            if (propName.equals("quotaInByte")) {
                if (subproject instanceof Share) {
                    // Default the quota metric to bytes when it is unset
                    if (((Share) subproject).getQuotaMetric() == null) {
                        ((Share) subproject).setQuotaMetric("B");
                    }
                    // A missing quota unit is set to "B" on the domain object, so the stored quota
                    // number is read as bytes.
                    ret.propertyValue = SizeUtil.convertUnitToBytes(((Share) subproject).getQuota(),
                            ((Share) subproject).getQuotaMetric());

                    // Byte values return before the unit normalization, so they stay numeric.
                    return ret;
                } else {
                    throw new ZebiException("Quota is only supported for Share!", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
            } else if (propName.equals("purpose")){
                // Purpose is not returned here; the field scan below then reads the relabelled
                // purpose.
                if (subproject instanceof Share){
                    subproject.setPurpose(convertSkywalkToUIDisplaySharePurpose(subproject.getPurpose()));
                }else if (subproject instanceof Volume){
                    subproject.setPurpose(convertSkywalkToUIDisplayVolumePurpose(subproject.getPurpose()));
                }
            } else if (propName.equals("reservationInByte")) {
                // Default the reservation metric to bytes when it is unset
                if (subproject.getReservationMetric() == null) {
                    // Same "B" default as quota: an unset unit means the reservation number is
                    // taken as bytes.
                    subproject.setReservationMetric("B");
                }
                ret.propertyValue = SizeUtil
                        .convertUnitToBytes(subproject.getReservation(), subproject.getReservationMetric());
                return ret;
            }

            List<Field> allFields = new ArrayList<>();

            Class<?> current = targetClass;
            // The loop stops before Object, so only the class and its storage superclasses are
            // searched.
            while (current.getSuperclass() != null) {
                Field[] allCurrentField = current.getDeclaredFields();
                allFields.addAll(Arrays.asList(allCurrentField));
                current = current.getSuperclass();
            }

            for (Field f : allFields) {
                if (f.getName().equals(propName)) {
                    f.setAccessible(true);
                    ret.propertyValue = f.get(targetInstance);
                    checkAndModifyUnit(ret);
                    return ret;
                }
            }
            // Any exception, a ZebiException thrown above included, is rewrapped by the catch
            // below as INVALID_ARGUMENT with the hint.
            throw new Exception (propName + " is not a valid field!");
        } catch (Exception e) {
            throw new ZebiException("Can't get property:" + e.getMessage() + ". Please supply a valid property. Check API documents for more details",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    @Override
    public DatasetProperty_V2_1 getShareProperty(String datasetPath, String propName) {
        // Only existence is checked; getDatasetProperty accepts shares and volumes, so a volume
        // path also succeeds here.
        if (!projectService.checkIfDatasetExists(datasetPath)) {
            throw new ZebiException("Cannot find the specified share '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        return getDatasetProperty(datasetPath, propName);
    }

    @Override
    public DatasetProperty_V2_1 getVolumeProperty(String datasetPath, String propName) {
        // Same existence guard as getShareProperty; the type is settled inside getDatasetProperty.
        if (!projectService.checkIfDatasetExists(datasetPath)) {
            throw new ZebiException("Cannot find the specified volume '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        return getDatasetProperty(datasetPath, propName);
    }

    @Override
    public synchronized int inheritPropertyFromProject(String datasetName, String propName) {

        // The prefix turns the caller's name into its override flag, for example "Sharenfs"
        // becomes "overrideSharenfs"; the match below is case-sensitive.
        propName = "override" + propName;
        Map<String, Object> inheritedProperties = new HashMap<>();

        // Snapshot settings, NFS and SMB have dedicated handlers; compressionClass maps to
        // overrideCompression; any other name is cleared by setting its override field false
        // through modifyDatasetProperties.
        if (propName.equals("overrideProjectSnapshotSettings")) {
            snapshotService.setSnapshotRuleOverrideOps(subProjectService.getSubProject(datasetName), false);
        } else if (propName.equals("overrideSharenfs")) {
            Share s = getShareFromDatasetPath(datasetName);
            s.setOverrideSharenfs(false);
            subProjectService.saveNFSPropertiesOfShare(s);
        } else if (propName.equals("overrideSharesmb")) {
            Share s = getShareFromDatasetPath(datasetName);
            s.setOverrideSharesmb(false);
            subProjectService.saveCIFSPropertiesOfShare(s);
        } else if (propName.equals("overrideCompressionClass")){
            propName = "overrideCompression";
            inheritedProperties.put(propName, false);
        } else {
            inheritedProperties.put(propName, false);
        }

        // Also reached after the dedicated handlers with an empty map, which still makes
        // modifyDatasetProperties save the dataset once more.
        return modifyDatasetProperties(datasetName, inheritedProperties);
    }

    /**
     * Generic reflective update for shares and volumes: applies the threshold and compression
     * special cases, refuses to shrink a volume, writes each remaining map entry into the
     * same-named field of the concrete class or its superclasses, then calls the save method by
     * reflection.
     */
    protected synchronized int modifyDatasetProperties(final String datasetPath, final Map<String, Object> datasetProperties) {
        if (null == datasetPath) {
            throw new ZebiException("Invalid null datasetPath detected", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Retrieve the associated SubProject
        SubProject subproject = this.subProjectService.getSubProject(datasetPath);
        if (null == subproject) {
            throw new ZebiException("Could not find Sub Project object associated with Dataset: " + datasetPath,
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // If compressionClass is null and compression is not, set compressionClass to null
        if (null == datasetProperties.get("compressionClass") && null != datasetProperties.get("compression")) {
                // compression without compressionClass clears the stored class so the new
                // compression value takes over.
                subproject.setCompressionClass(null);
        }

        // Set and/or override the space usage threshold values
        // Skip this action unless the user has specified both values
        if (null != datasetProperties.get("spaceUsageWarningThreshold") && null != datasetProperties
                .get("spaceUsageCriticalThreshold")) {
            // When both are explicitly specified through this API, always set the configured flag to true
            subproject.getSpaceUsageThreshold().setConfigured(true);
            // Both thresholds must be present; they are cast to Integer and applied with the
            // configured flag set true.
            subproject.getSpaceUsageThreshold()
                    .setConfiguredWarningThreshold((Integer) datasetProperties.get("spaceUsageWarningThreshold"));
            subproject.getSpaceUsageThreshold()
                    .setConfiguredCriticalThreshold((Integer) datasetProperties.get("spaceUsageCriticalThreshold"));
        }

        // Checks if value exists
        if (null != datasetProperties.get("overrideSpaceUsageThreshold")) {
            // An explicit override flag is applied after the thresholds, so false here leaves them
            // unconfigured even when both were given.
            boolean isConfigured = (Boolean) datasetProperties.get("overrideSpaceUsageThreshold");
            subproject.getSpaceUsageThreshold().setConfigured(isConfigured);
        }

        // Check which type of SubProject this is
        boolean isShare = subproject.getType().equalsIgnoreCase("Share");

        // Type names are compared ignoring case, and exactly one of the flags selects the service,
        // class and save method below.
        boolean isVolume = subproject.getType().equalsIgnoreCase("Volume");

        // Retrieve the appropriate service class
        Object serviceInstance = isShare?this.subProjectService:isVolume?this.volumeService:null;

        Class<?> serviceClass = isShare?SubProjectService.class:isVolume?VolumeService.class:null;

        // Retrieve the appropriate subproject type, share or volume
        Class<?> targetClass = isShare?Share.class:isVolume?Volume.class:null;

        Object targetInstance = targetClass.cast(subproject);

        // Method names are fixed per type and looked up with the exact parameter type Share or
        // Volume.
        String saveMethod = isShare?"saveGeneralPropertiesOfShare":isVolume?"saveGeneralPropertiesOfVolume":null;
        Class<?>[] paramTypes = {targetClass};
        Object[] params = {targetInstance};

        try {
            if(!isShare && !isVolume){
                throw new ZebiException("Can't determine type of Dataset: " + datasetPath,ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }

            if(isVolume){
                // volSize is expected as a Double of bytes; getKVMap converts the public long for
                // this reason.
                Double newVolumeSizeInBytesDouble = (Double)datasetProperties.get("volSize");


                if(null != newVolumeSizeInBytesDouble) {
                    // The new size is compared in bytes with the old size converted from its
                    // lowercased unit; smaller is refused and equal or larger allowed, for example
                    // an old "1 GB" against a new 500000000 fails.
                    long newVolumeSizeInBytesLong = new Double(newVolumeSizeInBytesDouble.doubleValue()).longValue();


                    Double oldVolumeSizeDouble = ((Volume) subproject).getVolSize();
                    String oldVolumeSizeUnit = ((Volume) subproject).getVolSizeUnit();
                    long oldVolumeSizeInBytesLong = SizeUtil.convertUnitToBytes(oldVolumeSizeDouble.doubleValue(), oldVolumeSizeUnit.toLowerCase());

                    if (newVolumeSizeInBytesLong < oldVolumeSizeInBytesLong) {
                        // Error - Can't make it lower than the old value
                        StringBuffer errMsg = new StringBuffer("The updated LUN size value must be greater than or equal to" +
                                " the existing size of ");
                        errMsg.append(BaseZFSService.formatSize(oldVolumeSizeInBytesLong));
                        throw new ZebiException(errMsg.toString(),ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                }
            }

            boolean found = false;
            // The field list covers the concrete class and each superclass up to, but not
            // including, Object.
            List<Field> allFields = new ArrayList<>();
            //go through all the parent class and get all the declared fields
            for(Class<?> current = targetClass;current.getSuperclass() != null; current = current.getSuperclass()){
                Field[] allCurrentField = current.getDeclaredFields();
                allFields.addAll(Arrays.asList(allCurrentField));
            }
            String entryKey = null;
            //iterate through the map to see if any of the fields from the map matches with one of the fields in one of the parent class
            for(Map.Entry<String, Object> entry: datasetProperties.entrySet()){
                // Each map key must match a field exactly and case-sensitively; the first unknown
                // key aborts before anything is saved.
                entryKey = entry.getKey();

                // Threshold keys were applied through getSpaceUsageThreshold above, so they are
                // skipped here.
                if(                    entryKey.equalsIgnoreCase("overrideSpaceUsageThreshold")
                        || entryKey.equalsIgnoreCase("spaceUsageWarningThreshold")
                        || entryKey.equalsIgnoreCase("spaceUsageCriticalThreshold")
                        || entryKey.equalsIgnoreCase("spaceUsageThresholdStatus")

                ){
                    continue;
                }

                for( Field f: allFields){
                    if(f.getName().equals(entryKey)){
                        Field field = f;
                        field.setAccessible(true);
                        // The value is set as is, so a wrongly typed value throws
                        // IllegalArgumentException from Field.set and is reported as
                        // INVALID_ARGUMENT.
                        field.set(targetInstance,datasetProperties.get(entryKey));
                        found = true;
                        break;
                    }
                }

                if(!found){
                    throw new Exception(entry.getKey()+" is not a valid field!");
                }
                else{
                    // Resets found for the next map entry.
                    found = !found;
                }
            }

            // getDeclaredMethod finds only methods declared on SubProjectService or VolumeService
            // itself, not on their superclasses.
            String retVal = (String) serviceClass.getDeclaredMethod(saveMethod,paramTypes).invoke(serviceInstance, params);

            // A return value other than "success" (in any case) becomes the message of a
            // ZebiException, which the catch below wraps again.
            if (!"success".equalsIgnoreCase(retVal)) {
                throw new ZebiException(retVal);
            }

        } catch (Exception e){
            throw new ZebiException("Can't modify property: " + e.getMessage(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public synchronized int modifyShareProperties(String datasetPath, Share_V2_1 s) {
        // nbmand may change only while both NFS and SMB sharing are off; all other non-null fields
        // go through modifyDatasetProperties.
        Share share = getShareFromDatasetPath(datasetPath);
        if (share == null) {
            throw new ZebiException("Cannot find the specified share '"+datasetPath+"'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // A null nbmand skips the check; otherwise it is compared with the stored value ignoring
        // case, so "ON" against "on" counts as unchanged.
        if (!share.getNbmand().equalsIgnoreCase(s.nbmand) && (s.nbmand!=null)) {
            if (isShareExposedOverNFS(datasetPath) || isShareExposedOverSMB(datasetPath)) {
                throw new ZebiException("Can't modify nbmand while NFS/SMB sharing is enabled. Call setNFSSharingOnShare or setSMBSharingOnShare to disable NFS or SMB sharing first.", ZebiErrorCode.EZEBI_RESOURCE_INUSE);
            }
        }

        return modifyDatasetProperties(datasetPath, getKVMap(s));
    }

    @Override
    public synchronized int modifyVolumeProperties(String datasetPath, Volume_V2_1 v) {
        // Existence is checked through the inherited volume lookup; a null result gives
        // RESOURCE_NOT_FOUND.
        if (getVolumeFromDatasetName(datasetPath) == null) {
            throw new ZebiException("Cannot find the specified volume '"+datasetPath+"'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        return modifyDatasetProperties(datasetPath, getKVMap(v));
    }
    
    /**
     * Flattens a public DTO into a name-to-value map, skipping nulls: SubProject_V2_1's own fields
     * first, then the subtype's declared fields, which overwrite same-named entries.
     */
    private Map<String,Object> getKVMap(SubProject_V2_1 s){
        Map<String,Object> m = new HashMap<>();
        Field[] fs = SubProject_V2_1.class.getDeclaredFields();
        for(Field f: fs){
            f.setAccessible(true);
            try {
                if(f.get(s)!=null) {
                    m.put(f.getName(), f.get(s));
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new ZebiException("Something went wrong while accessing subproject data. Error: "+ f.getName()+e.getMessage());
            }
        }
        if(s instanceof Share_V2_1){
            fs = Share_V2_1.class.getDeclaredFields();
            Share_V2_1 share = (Share_V2_1) s;
            for(Field f: fs){
                f.setAccessible(true);
                try {
                    if(f.get(share)!=null) {
                        m.put(f.getName(), f.get(share));
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    throw new ZebiException("Something went wrong while accessing share data. Error:  "+f.getName()+e.getMessage());
                }
            }
        }
        else if(s instanceof Volume_V2_1){
            fs = Volume_V2_1.class.getDeclaredFields();
            Volume_V2_1 vol = (Volume_V2_1) s;
            for(Field f: fs){
                f.setAccessible(true);
                try {
                    if(null!=f.get(vol)) {
                        if(f.getName().equals("volSize")) {

                            // if it is volSize - need to convert the long to a double
                            Long longVolumeSize = new Long(((Long) f.get(vol)).longValue());
                            // volSize is turned from the public Long into a double, for example
                            // 10737418240L becomes 1.073741824E10, matching the Double cast in
                            // modifyDatasetProperties.
                            double volumeSize = longVolumeSize.doubleValue();
                            m.put(f.getName(), volumeSize);
                        } else {
                            m.put(f.getName(), f.get(vol));
                        }
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    throw new ZebiException("Something went wrong while accessing volume data. Error: "+f.getName()+e.getMessage());
                }
            }
        }
        
        // Any compression or compressionClass value sets overrideCompression true, so the dataset
        // stops inheriting compression from its project.
        if(m.get("compression")!=null || m.get("compressionClass")!=null){
            m.put("overrideCompression", true);
        }
        return m;
    }


    @Override
    public int createTargetGroup(String targetGroupName, String poolName) {
        // An optional pool binds the new group to that pool's resource group; without one the
        // group gets no resource group list. The name must be unused and the group is created as
        // non-default.
        if (!StringUtils.isEmpty(poolName)) {
            Pool pool = new Pool();
            pool.setPoolName(poolName);
            try {
                // An unknown pool is detected through a NullPointerException from the pool service
                // and reported as INVALID_ARGUMENT.
                pool = poolService.getPool(pool);
            }
            catch (NullPointerException eInvalidPoolName) {
                throw new com.selsario.skywalk.common.exception.ZebiException("Need to specify a pool name belonging to an existing pool", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }

        TargetGroup tg = new TargetGroup();

        // An existing name is refused as RESOURCE_EXIST before any resource-group lookup or
        // creation.
        TargetGroup existingTargetGroup = baseSTMFService.getTargetGroup(targetGroupName);
        boolean targetGroupExists = (existingTargetGroup != null);
        if (targetGroupExists) {
            logger.info("REST - createTargetGroup({}), target group already exists. Returning error", targetGroupName);
            throw new ZebiException("Target group " + targetGroupName + " already exists", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }

        if (!StringUtils.isEmpty(poolName)) {
            // The pool must map to a resource group; a null mapping is reported as
            // RESOURCE_NOT_FOUND.
            String resourceGroupName = clusterService.getResourceGroupNameByPool(poolName);
            if (resourceGroupName == null) {
                throw new com.selsario.skywalk.common.exception.ZebiException("Could not find a resource group associated with pool: " + poolName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }

            List<String> resourceGroups = new ArrayList<String>();
            resourceGroups.add(resourceGroupName);
            tg.setResourceGroupNameList(resourceGroups);
        }

        tg.setTargetGroupName(targetGroupName);
        tg.setDefaultGroup(false);

        baseSTMFService.createTargetGroup(tg);

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public synchronized int moveTargetToTargetGroup(final String targetName,
                                                    final String newTargetGroupName) {
        // The public entry always passes force as true; the implementation hands !force, here
        // false, to the sync add call.
        return this.moveTargetToTargetGroupImpl(targetName, newTargetGroupName, true);
    }

    /**
     * Resolves the target as iSCSI first and FC port second; a move to the current group is a
     * no-op success, moves out of or into a default group are refused, and the new group's
     * protocol must be Unknown or match. An iSCSI target's bound IPs must all belong to the new
     * group.
     */
    protected int moveTargetToTargetGroupImpl(final String targetName,
                                            final String newTargetGroupName, boolean force) {
        // Retrieve target
        BaseTarget target = iscsiService.getIscsiTarget(targetName);
        boolean iscsi = true;

        if (target == null) {
            target = clusterService.getFcHbaPort(targetName);
            iscsi = false;
        }

        if (target == null) {
            throw new ZebiException("Cannot find target: " + targetName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // The current group name is compared only when the group and its name are present and not
        // blank.
        TargetGroup sourceTargetGroupObject = target.getTargetGroup();
        // If the target group is found on the object, verify it is not the new target group.
        // Stop if it is, no need to take action
        if (null != sourceTargetGroupObject && !StringUtil.isWhite
                (sourceTargetGroupObject.getTargetGroupName())) {
            String currentTargetGroupName = sourceTargetGroupObject.getTargetGroupName();
            if (currentTargetGroupName.equals(newTargetGroupName)) {
                return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
            }
        }

        // Moving a target out of a default target group is not allowed
        if (null != sourceTargetGroupObject && sourceTargetGroupObject.isDefaultGroup()) {
            // A target in a default group cannot be moved out, even to a valid custom group.
            throw new ZebiException(String.format("Invalid attempt to move target[%s] from default target group[%s].",
                    targetName, sourceTargetGroupObject.getTargetGroupName()),
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Retrieve and verify target group
        TargetGroup tg = baseSTMFService.getTargetGroup(newTargetGroupName);

        // The destination must exist and must not be a default group.
        if (tg == null) {
            throw new ZebiException("Cannot find target group: " + newTargetGroupName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        if (tg.isDefaultGroup()) {
            throw new ZebiException(String.format("Invalid attempt to move target[%s] to default target group[%s].",
                    targetName, newTargetGroupName),
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Additional checks if iscsi
        if (iscsi) {
            IscsiTarget iTarget = (IscsiTarget) target;
            // the default iSCSI target cannot be moved
            if (iTarget.getAutobindOption().equals(IscsiTarget.AutobindOption.DEFAULT)) {
                // The iSCSI target with the DEFAULT autobind option cannot be moved, and the new
                // group must be Unknown or iSCSI.
                throw new com.selsario.skywalk.common.exception.ZebiException("Cannot move default iSCSI target.",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            // Verify the new targetGroup has unknown or iSCSI intended protocol
            if (!tg.getIntendedProtocol().equals("Unknown") && !tg.getIntendedProtocol().equals("iSCSI")) {
                throw new com.selsario.skywalk.common.exception.ZebiException("Target group: " + newTargetGroupName
                        + " has incorrect intended protocol.",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            // Bindings are "ip:port" strings; each IP before the colon must appear in the new
            // group's IP list.
            List<String> targetNetworkBindings = ((IscsiTarget)target).getTpgTagList();

            List<String> targetGroupIps = baseSTMFService.getIpListForTargetGroup(tg);
            Set<String> targetGroupIpSet = new HashSet<>(targetGroupIps);

            for (String targetNetworkBinding : targetNetworkBindings) {
                String targetNetworkBindingIp = targetNetworkBinding.split(":")[0];
                if (!targetGroupIpSet.contains(targetNetworkBindingIp)) {
                    throw new ZebiException("New target group must be in the same resource group as the current target group",
                            ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
            }
        } else {
            // If its fc, make sure new target group intended protocol is unknown or fc
            if (!tg.getIntendedProtocol().equals("Unknown") && !tg.getIntendedProtocol().equals("FC")) {
                // FC ports accept only an Unknown or FC destination group.
                throw new ZebiException("Target group: " + newTargetGroupName + " has incorrect intended protocol.",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
        try {
            // add the target to the new TargetGroup
            target.setTargetGroup(tg);
            // The group is set on the in-memory target before the sync call; any failure is
            // wrapped with the target and group names.
            baseSTMFService.addTargetToTargetGroupSync(target, !force);
        } catch (Exception ex) {
            throw new ZebiException(String.format("Failed to move target [%s] to the target group [%s]",
                    target.getTargetName(), tg.getTargetGroupName()), ex);
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    /**
     * Builds the internal schedule: suffix from interval type and start time, copied scalar
     * fields, a start timestamp from date and time, end time as minutes after start for Minute and
     * Hour schedules, and the maximum snapshot count last because it reads the fields set before.
     */
    private SnapshotSchedule convertV21ToSnapshotSchedule(SnapshotSchedule_V2_1 schedule) {


        SnapshotSchedule ss = new SnapshotSchedule();
        String snapshotSuffix = SchedulerUtils.generateSnapshotSuffix(schedule.scheduleIntervalType, schedule.startTime);

        ss.setDatasetPath(schedule.datasetPath);
        ss.setSnapshotSuffix(snapshotSuffix);
        ss.setIntervalType(schedule.scheduleIntervalType);
        ss.setRetentionPeriod(schedule.retentionPeriod);
        ss.setRepeatInterval(schedule.repeatInterval);
        ss.setDaysOfWeek(schedule.daysOfWeek);
        ss.setDayOfMonth(schedule.dayOfMonth);
        ss.setWeekdayOfMonth(schedule.weekdayOfMonth);
        ss.setQuiesce(schedule.quiesce);
        ss.setWorkerType("Snap");

        //if the scheduleStartDate is not provided or cannot be parsed use the current Date
        Date scheduleStartDate = Calendar.getInstance().getTime();
        // An empty or unparseable start date silently keeps the current date, since the catch is
        // empty.
        if(!StringUtils.isEmpty(schedule.startDate)) {
            try{
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                scheduleStartDate = dateFormat.parse(schedule.startDate);
            }catch(Exception e){

            }
        }

        int hour = 0;
        int min = 0;

        // Hour and minute are taken from startTime when one is given, otherwise midnight is used
        if (!StringUtil.isWhite(schedule.startTime)){
            // startTime is "HH:mm", for example "07:30" gives 7 and 30; any other shape throws
            // from parseInt or the array index.
            String[] sTime = schedule.startTime.split(":");
            hour = Integer.parseInt(sTime[0]);
            min = Integer.parseInt(sTime[1]);
        }

        Calendar startDate = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();

        // Seconds and milliseconds are zeroed so the start falls exactly on the minute.
        startDate.setTime(scheduleStartDate);
        startDate.set(Calendar.HOUR_OF_DAY, hour);
        startDate.set(Calendar.MINUTE, min);

        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        // The start calendar goes through SchedulerUtils.convertUTCtoLocalCalendar before being
        // stored as a Timestamp, while hh and mm keep the unconverted values.
        Calendar localStartDate = SchedulerUtils.convertUTCtoLocalCalendar(startDate);

        ss.setStartDate(new Timestamp(localStartDate.getTimeInMillis()));
        ss.setHh(hour);
        ss.setMm(min);

        if (schedule.scheduleIntervalType.equalsIgnoreCase("Minute") ||
                (schedule.scheduleIntervalType.equalsIgnoreCase("Hour"))) {
            // endTime is stored as the number of minutes after the start time
            String[] sTime = schedule.endTime.split(":");
            // endTime is required for Minute and Hour schedules and parsed in the same "HH:mm"
            // form.
            hour = Integer.parseInt(sTime[0]);
            min = Integer.parseInt(sTime[1]);
            endTime.setTime(scheduleStartDate);
            endTime.set(Calendar.HOUR_OF_DAY, hour);
            endTime.set(Calendar.MINUTE, min);

            // Difference in whole minutes on the same date: start 08:00 and end 17:30 give 570, an
            // end before the start gives a negative count, and integer division drops leftover
            // seconds.
            int diffInMins = (int)((endTime.getTimeInMillis() - startDate.getTimeInMillis() ) / 1000L / 60L);
            ss.setEndTime(diffInMins);
        }

        // Computed last because SchedulerUtils reads interval, times and retention from ss.
        ss.setMaxNumberOfSnapshots(SchedulerUtils.calculateMaxNumOfSnapshots(ss)
        );
        return ss;
    }

    /**
     * Converts a list of SnapshotSchedule objects to SnapshotSchedule_V2_1 objects.
     * 
     * @param schList the list of SnapshotSchedule objects to be converted.
     * @return a list containing all of the converted SnapshotSchedule_V2_1 objects.
     */
    private List<IPublicAPI_V2_1.SnapshotSchedule_V2_1> convertSnapshotScheduleListToV21(List<SnapshotSchedule> schList) {
        // Turns stored schedules into public form; startDate, startTime and endTime are reassigned
        // for every schedule, so nothing carries over between iterations.
        List<IPublicAPI_V2_1.SnapshotSchedule_V2_1> ssV21List = new ArrayList<IPublicAPI_V2_1.SnapshotSchedule_V2_1>();
        
        String startDate = "";
        String startTime = "";
        String endTime = "";

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        
        for (SnapshotSchedule sch : schList) {
            IPublicAPI_V2_1.SnapshotSchedule_V2_1 schedule = new IPublicAPI_V2_1.SnapshotSchedule_V2_1();
            schedule.scheduleId = sch.getId();
            schedule.datasetPath = sch.getDatasetPath();
            schedule.scheduleIntervalType = sch.getIntervalType();
            schedule.retentionPeriod = sch.getRetentionPeriod();
            schedule.repeatInterval = sch.getRepeatInterval();
            
            // A stored timestamp is shown in the system zone: start date and time come from it,
            // and the end is start plus the stored minutes, for example 08:00 plus 570 gives
            // "17:30". Without one only hh:mm is shown and date and end are empty.
            if (null != sch.getStartDate()) {
                Calendar currentTime = Calendar.getInstance();
                currentTime.setTimeInMillis(sch.getStartDate().getTime());
                Instant instant = Instant.ofEpochMilli(currentTime.getTimeInMillis());
                ZonedDateTime localDate = instant.atZone(ZoneId.systemDefault());
                startDate = localDate.format(formatter);
                startTime = String.format("%02d:%02d", localDate.getHour(), localDate.getMinute());
                localDate = localDate.plusMinutes(sch.getEndTime());
                endTime = String.format("%02d:%02d", localDate.getHour(), localDate.getMinute());
            } else {
                startDate = "";
                startTime = String.format("%02d:%02d", sch.getHh(), sch.getMm());
                endTime = "";
            }

            schedule.startDate = startDate;
            schedule.startTime = startTime;
            schedule.endTime = endTime;
            schedule.daysOfWeek = sch.getDaysOfWeek();
            schedule.dayOfMonth = sch.getDayOfMonth();
            schedule.weekdayOfMonth = sch.getWeekdayOfMonth();

            schedule.quiesce = sch.getQuiesce();

            ssV21List.add(schedule);
        }
        
        return ssV21List;
    }
    
    @Override
    public long createSnapshotSchedule(IPublicAPI_V2_1.SnapshotSchedule_V2_1 schedule) {
        // Accepts an existing project or share/volume path, converts the schedule, saves it
        // through the project or sub-project method and returns the saved id.
        String datasetPath = schedule.datasetPath;
        DatasetPath dataset = new DatasetPath(datasetPath);
        if (!(dataset.isDataset() || dataset.isProject())) {
            throw new ZebiException("Snapshot schedule does not have a valid share or volume path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        SnapshotSchedule ss = convertV21ToSnapshotSchedule(schedule);
        long schduleId = 0;
        if (dataset.isProject()) {
            Project project = projectService.getProject(dataset.getDatasetPath());
            schduleId = snapshotService.saveSnapshotScheduleOfProject(ss, project);
        } else {
            SubProject subproject = subProjectService.getSubProject(dataset.getDatasetPath());        
            schduleId = snapshotService.saveSnapshotScheduleOfSubProject(ss, subproject);
        }
        return schduleId;
    }

    @Override
    public int inheritSnapshotSettingsFromProject(String datasetPath) {
        // Lookup failures become RESOURCE_NOT_FOUND; clearing the override flag makes the dataset
        // follow the project's schedules.
        SubProject subproject = null;
        try {
            subproject = subProjectService.getSubProject(datasetPath);
        } catch (Exception e) {
            throw new ZebiException("Invalid dataset path. ", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        snapshotService.setSnapshotRuleOverrideOps(subproject, false);
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public boolean isSnapshotSchedulesInheritedFromProject(String datasetPath) {
        SubProject subproject = null;
        try {
            subproject = subProjectService.getSubProject(datasetPath);
        } catch (Exception e) {
            throw new ZebiException("Invalid dataset path. ", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // Inherited means the dataset's snapshot-rule override flag is false.
        return !snapshotService.getSnapshotRuleOverride(subproject);
    }

    @Override
    public List<IPublicAPI_V2_1.SnapshotSchedule_V2_1> getSnapshotSchedule(String datasetPath) {
        // Project and share/volume paths are accepted; share and volume schedules are both fetched
        // with fetchSnapshotSchedulesForShare.
        DatasetPath dataset = new DatasetPath(datasetPath);

        // Input should be a project or dataset path.
        if (!(dataset.isDataset() || dataset.isProject())) {
            throw new ZebiException("Not a project path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        
        List<SnapshotSchedule> scheduleList = new ArrayList<SnapshotSchedule>();
        if (dataset.isProject()) {
            Project project = projectService.getProject(dataset.getDatasetPath());
            scheduleList = snapshotService.fetchSnapshotSchedulesForProject(project);
        } else {
            SubProject subproject = subProjectService.getSubProject(datasetPath);
            scheduleList = snapshotService.fetchSnapshotSchedulesForShare(subproject);
        }
        
        return convertSnapshotScheduleListToV21(scheduleList);
    }

    @Override
    public int deleteSnapshotSchedules(String path) {
        // No existence or type check; the path is passed straight to the service.
        snapshotService.deleteSnapshotSchedules(path);
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int deleteSnapshotSchedule(String datasetPath, long scheduleId) {
        // A schedule with only its id and dataset path set identifies the entry to delete.
        SnapshotSchedule schedule = new SnapshotSchedule();
        schedule.setId(scheduleId);
        schedule.setDatasetPath(datasetPath);

        snapshotService.deleteShareSnapshotSchedule(schedule);
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    /**
     * Validates and converts the schedule, then lists run times from now to futureDate
     * (yyyy-MM-dd), each formatted with its zone offset, such as +02:00.
     */
    public List<String> getSnapshotScheduleNextInstances(IPublicAPI_V2_1.SnapshotSchedule_V2_1 schedule, String futureDate) {
        List<String> scheduledTimes = new ArrayList<String>();
        List<Calendar> instances = new ArrayList<Calendar>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        SchedulerUtils.validateSchedule(schedule);
        
        SnapshotSchedule sched = convertV21ToSnapshotSchedule(schedule);
        Calendar currentTime = Calendar.getInstance();
        Calendar futureTime = Calendar.getInstance();
        try {
            // A bad futureDate is only logged; the window end then stays at the current time.
            futureTime.setTime(sdf.parse(futureDate));
        } catch (Exception ex) {
            logger.error("Error while getting next instances of the schedule: {}", ex.getMessage());
        }
        instances = SchedulerUtils.getScheduleNextTimes(sched, currentTime, futureTime);
        for (Calendar nextTime : instances) {
            scheduledTimes.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(nextTime.getTime()));
        }
        return scheduledTimes;
    }
    
    @Override
    public IPublicAPI_V2_1.Dependencies listDependenciesAndSnapshotCountOnRollback(String snapshotPath) {
        // A project snapshot reports the project's own count plus share and volume snapshot and
        // clone counts; a share or volume snapshot reports only its own kind. Keys are dataset
        // names, so a later equal key replaces an earlier one.
        DatasetPath dataset = new DatasetPath(snapshotPath);
        // Input should be a snapshot path.
        if (!dataset.isSnapshot()) {
            throw new ZebiException("Not a snapshot path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        // Existence is checked on the full snapshot path, not only on its dataset part.
        if (!projectService.checkIfDatasetExists(snapshotPath)) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        IPublicAPI_V2_1.Dependencies dependencies = new IPublicAPI_V2_1.Dependencies();
        dependencies.deleteableClonesWithSnapCount = new HashMap<String, Integer>();
        dependencies.deleteableSnapCount = new HashMap<String, Integer>();

        DatasetDependencyResult results = null;
        if (dataset.isProjectSnapshot()) {
            Project project = projectService.getProject(dataset.getDatasetPath());
            results = snapshotService.getAllDataSetsUnderEffectOnRollbackToProjectSnapshot(project, dataset.getSnapshotName());
            // The project's own snapshot count is stored under its dataset path.
            dependencies.deleteableSnapCount.put(dataset.getDatasetPath(), results.getProjectSnapshotCount());
            List<DatasetSnapshotCount> shareSsCount = results.getSnapshotCountForShares();
            for (DatasetSnapshotCount count : shareSsCount) {
                dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
            List<DatasetSnapshotCount> volumeSsCount = results.getSnapshotCountForVolumes();
            for (DatasetSnapshotCount count : volumeSsCount) {
                dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
            List<DatasetSnapshotCount> shareCloneCount = results.getClonedShares();
            for (DatasetSnapshotCount count : shareCloneCount) {
                dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
            List<DatasetSnapshotCount> volumeCloneCount = results.getClonedVolumes();
            for (DatasetSnapshotCount count : volumeCloneCount) {
                dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
        } else if (dataset.isDatasetSnapshot()) {
            SubProject subproject = subProjectService.getSubProject(dataset.getDatasetPath());
            results = snapshotService.getAllDataSetsUnderEffectOnRollbackToSubProjectSnapshot(subproject, dataset.getSnapshotName());                        
            if (subproject instanceof Share) {
                List<DatasetSnapshotCount> shareSsCount = results.getSnapshotCountForShares();
                for (DatasetSnapshotCount count : shareSsCount) {
                    dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
                List<DatasetSnapshotCount> shareCloneCount = results.getClonedShares();
                for (DatasetSnapshotCount count : shareCloneCount) {
                    dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
            } else if (subproject instanceof Volume) {
                List<DatasetSnapshotCount> volumeSsCount = results.getSnapshotCountForVolumes();
                for (DatasetSnapshotCount count : volumeSsCount) {
                    dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
                List<DatasetSnapshotCount> volumeCloneCount = results.getClonedVolumes();
                for (DatasetSnapshotCount count : volumeCloneCount) {
                    dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
            }
        }
        return dependencies;
    }    

    @Override
    public IPublicAPI_V2_1.Dependencies listDependenciesAndSnapshotCountOnDelete(String path) {
        // Four cases: a project (its own snapshot count plus its children's dependencies), a share
        // or volume (delegated), a project snapshot, and a share or volume snapshot.
        DatasetPath dataset = new DatasetPath(path);
        // Input should be a dataset/snapshot path.
        if (!(dataset.isDataset() || dataset.isProject() || dataset.isDatasetSnapshot() || dataset.isProjectSnapshot())) {
            throw new ZebiException("Invalid dataset path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(path)) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        IPublicAPI_V2_1.Dependencies dependencies = new IPublicAPI_V2_1.Dependencies();
        dependencies.deleteableClonesWithSnapCount = new HashMap<String, Integer>();
        dependencies.deleteableSnapCount = new HashMap<String, Integer>();
        if (dataset.isProject()) {
            ArrayList<Snapshot> list = snapshotService.getSnapshotListForPath(dataset.getDatasetPath());
            // Counts the snapshots taken directly on the project path.
            dependencies.deleteableSnapCount.put(dataset.getDatasetPath(), list.size());

            Project p = projectService.getProject(dataset.getDatasetPath());
            // A local project merges each share's and volume's own delete dependencies; putAll
            // replaces values under equal keys.
            if (p.isLocalDataset()) {
                List<SubProject> subprojectList = subProjectService.getShareAndVolumeList(p);
                for (SubProject subproject: subprojectList) {
                    IPublicAPI_V2_1.Dependencies d = listDatasetDependenciesOnDeleteSubProject(subproject.getZfsDataSetName());
                    dependencies.deleteableSnapCount.putAll(d.deleteableSnapCount);
                    dependencies.deleteableClonesWithSnapCount.putAll(d.deleteableClonesWithSnapCount);
                }
            } else {
                // Otherwise the dependents map is read under the keys "shares", "volumes" and
                // "projects", and every entry is reported as a clone with its snapshot count.
                Map<String, Object> tempMap = projectService.getDependents(p.getZfsDataSetName());
                List<DatasetSnapshotCount> deletableSubProjectToSnapshotCountList = new ArrayList<DatasetSnapshotCount>();
                deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("shares"));
                deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("volumes"));
                deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("projects"));
                for (DatasetSnapshotCount dsc : deletableSubProjectToSnapshotCountList) {
                    dependencies.deleteableClonesWithSnapCount.put(dsc.getDatasetName(), dsc.getSnapshotCount());
                }
            }
        } else if (dataset.isDataset()) {
            dependencies = listDatasetDependenciesOnDeleteSubProject(dataset.getDatasetPath());
        } else if (dataset.isSnapshot()) {
            // The single snapshot is wrapped in an array because the dependency services take
            // several.
            Snapshot ss = snapshotService.getSnapshotForPath(dataset.getDatasetPath(), dataset.getSnapshotName());
            List<Snapshot> ssList = new ArrayList<Snapshot>();
            ssList.add(ss);
            if (dataset.isProjectSnapshot()) {
                Project p = projectService.getProject(dataset.getDatasetPath());
                DatasetDependencyResult results = snapshotService.getAllDependentsForProjectSnapshot(p, ssList.toArray(new Snapshot[0]));
                List<DatasetSnapshotCount> shareSsCount = results.getSnapshotCountForShares();
                for (DatasetSnapshotCount count : shareSsCount) {
                    dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
                List<DatasetSnapshotCount> shareCloneCount = results.getClonedShares();
                for (DatasetSnapshotCount count : shareCloneCount) {
                    dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
                List<DatasetSnapshotCount> volumeSsCount = results.getSnapshotCountForVolumes();
                for (DatasetSnapshotCount count : volumeSsCount) {
                    dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
                List<DatasetSnapshotCount> volumeCloneCount = results.getClonedVolumes();
                for (DatasetSnapshotCount count : volumeCloneCount) {
                    dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
            } else if (dataset.isDatasetSnapshot()) {
                SubProject subproject = subProjectService.getSubProject(dataset.getDatasetPath());                
                Map<String, Object> dependentsMap = snapshotService.getAllDependentsForSubProjectSnapshot(subproject, ssList.toArray(new Snapshot[0]));
                // Share and volume snapshots report only the list stored under "Dependents", all
                // as clones.
                List<DatasetSnapshotCount> dependentsList = (List<DatasetSnapshotCount>)dependentsMap.get("Dependents");
                for (DatasetSnapshotCount count : dependentsList) {
                    dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
                }
            }
        }
        return dependencies;
    }

    /**
     * Requires an existing share or volume path; the service result is split into snapshot counts
     * and clone counts for that kind only.
     */
    private IPublicAPI_V2_1.Dependencies listDatasetDependenciesOnDeleteSubProject(String path) {
        DatasetPath dataset = new DatasetPath(path);
        if (!dataset.isDataset()) {
            throw new ZebiException("Dataset path is not a share or volume.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        IPublicAPI_V2_1.Dependencies dependencies = new IPublicAPI_V2_1.Dependencies();
        dependencies.deleteableClonesWithSnapCount = new HashMap<String, Integer>();
        dependencies.deleteableSnapCount = new HashMap<String, Integer>();
        
        SubProject subproject = subProjectService.getSubProject(dataset.getDatasetPath());
        DatasetDependencyResult results = snapshotService.getAllDataSetsUnderEffectOnDeleteSubProject(subproject);        
        if (subproject instanceof Share) {
            List<DatasetSnapshotCount> shareSsCount = results.getSnapshotCountForShares();
            for (DatasetSnapshotCount count : shareSsCount) {
                dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
            List<DatasetSnapshotCount> shareCloneCount = results.getClonedShares();
            for (DatasetSnapshotCount count : shareCloneCount) {
                dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
        } else if (subproject instanceof Volume) {
            List<DatasetSnapshotCount> volumeSsCount = results.getSnapshotCountForVolumes();
            for (DatasetSnapshotCount count : volumeSsCount) {
                dependencies.deleteableSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }
            List<DatasetSnapshotCount> volumeCloneCount = results.getClonedVolumes();
            for (DatasetSnapshotCount count : volumeCloneCount) {
                dependencies.deleteableClonesWithSnapCount.put(count.getDatasetName(), count.getSnapshotCount());
            }        
        }        
        return dependencies;
    }

    @Override 
    public List<IPublicAPI_V2_1.Disk_V2_1> getDisksByChassis(int chassisIndex)
    {
        // One pass collects the matching disks and the highest chassis index, so an empty result
        // can say why: with chassis 0 to 2, a request for 5 is "invalid index", while a request
        // for 1 with no disks is "failed to find".
        List<IPublicAPI_V2_1.Disk_V2_1> disksFound = new ArrayList<>();
        int maxChassisIndex = 0;
        List<Disk> disks = diskService.getArrayDisks(); 

        for(Disk disk : disks) {
            if (disk.getChassisIndex() > maxChassisIndex)
                maxChassisIndex = disk.getChassisIndex();
            if (disk.getChassisIndex() == chassisIndex)
                disksFound.add(convertToV2Disk(disk));
        }

        if (disksFound.isEmpty()) {
            if (chassisIndex > maxChassisIndex) {
                throw new ZebiException(String.format("Invalid chassis index of %d was passed, " +
                            "the maximum chassis index currently available is %d.", chassisIndex, maxChassisIndex), 
                        ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
            throw new ZebiException(String.format("Failed to find disk(s) for the chassis: %d.",
                        chassisIndex), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        return disksFound;
    }

    @Override
    public int getDiskCount()
    {
        // Counts the disks for which the ".*" pattern matches the primary or peer alias; a disk is
        // counted once even when both match.
        return getDisksInternal(".*").size();
    }

    @Override
    public List<IPublicAPI_V2_1.Disk_V2_1> getDisks(String diskAliasPattern)
    {
        return getDisksInternal(diskAliasPattern);
    }

	/**
	 * Whole-string regex match (matches, not find) on the primary alias, then the peer alias;
	 * continue makes sure a disk is added at most once. A bad pattern is reported as
	 * INVALID_ARGUMENT.
	 */
	private List<Disk_V2_1> getDisksInternal(final String diskAliasPatternIn)
	{
        List<Disk_V2_1> disksFound = new ArrayList<>();
        List<Disk> disks = diskService.getArrayDisks();

        //match array disk against requested disk pattern
        String alias = "";

        try
        {
        	// For example "c0t1d.*" matches "c0t1d0", while "t1" alone does not match it.
        	Pattern diskAliasPattern = Pattern.compile(diskAliasPatternIn);
            for(Disk disk : disks){
                alias = disk.getAlias();
                if(diskAliasPattern.matcher(alias).matches())
                {
                	 disksFound.add(convertToV2Disk(disk));
                	 continue;
                }

                alias = disk.getAliasPeer();
                if(diskAliasPattern.matcher(alias).matches())
                {
                	 disksFound.add(convertToV2Disk(disk));
                }
            }

            return disksFound;
        }
        catch (Exception ex)
        {
        	throw new ZebiException(String.format("Failed to compare disk alias pattern to disks found. %s %s",  ex.toString(), ex.getMessage()),
        			ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
	}


	@Override
	synchronized public int identifyDisk(String diskAlias, boolean blinkLED)
	{
		boolean foundDisk = false;

		// A blank alias is refused before the disk list is read.
		if (StringUtil.isWhite(diskAlias))
		{
			throw new ZebiException("Failed to pass a valid disk alias (controller-target-disk) parameter.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		List<Disk> disks = diskService.getArrayDisks();
		for (Disk disk : disks)
		{
            // Either alias may match exactly; only the first matching disk has its LED set, on or
            // off as blinkLED says.
            if (disk.getAlias().equals(diskAlias) || disk.getAliasPeer().equals(diskAlias))
            {
            	diskService.updateDiskLEDStatus(disk, blinkLED);
				foundDisk = true;
            	break;
            }
		}

		if (!foundDisk)
		{
			throw new ZebiException(String.format("Failed to find the disk requested (%s).", diskAlias), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND );
		}

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

    @Override
	synchronized public int identifyDiskByIndex(int diskBayIndex, int chassisIndex, boolean blinkLED)
	{
		// Maxima are tracked while scanning; break stops early only when a disk matched, and the
		// maxima are used only when none did and the whole list was scanned.
		IPublicAPI_V1_0.COMMAND_STATUS status = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED;
		boolean foundDisk = false;
		int maxChassisIndex = 0;
		int maxDiskBayIndex = 0;

		List<Disk> disks = diskService.getArrayDisks();
		for (Disk disk : disks)
		{
			if (disk.getChassisIndex() > maxChassisIndex)
			{
				maxChassisIndex = disk.getChassisIndex();
			}

			if (disk.getBayIndex() > maxDiskBayIndex)
			{
				maxDiskBayIndex = disk.getBayIndex();
			}


            if (disk.getBayIndex() == diskBayIndex && disk.getChassisIndex() == chassisIndex)
            {
            	diskService.updateDiskLEDStatus(disk, blinkLED);
				foundDisk = true;
            	break;
            }
		}

		if (!foundDisk)
		{
			// Failures are reported in order: chassis beyond the highest seen, bay beyond the
			// highest seen on any chassis, then a plain not-found.
			if (chassisIndex > maxChassisIndex)
			{
				throw new ZebiException(
						String.format("Invalid chassis index of %d was passed, the maximum chassis index currently available is %d.",
				        		chassisIndex, maxChassisIndex), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND );
			}
			if (diskBayIndex > maxDiskBayIndex)
			{
				throw new ZebiException(
						String.format("Invalid disk bay index of %d was passed, the maximum disk bay index currently available is %d.",
						diskBayIndex, maxDiskBayIndex), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND );
			}
			throw new ZebiException(
					String.format("Failed to find the disk requested, disk bay:%d chassis:%d.",
						diskBayIndex, chassisIndex),
						ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		return status.value();
	}

	private Disk_V2_1 convertToV2Disk(Disk disk)
	{
		Disk_V2_1 v2Disk = new Disk_V2_1();

		v2Disk.diskAlias = disk.getAlias();
		v2Disk.diskChassisIndex = disk.getChassisIndex();
		v2Disk.diskBayIndex = disk.getBayIndex();

		// A blank chassis id becomes "", so the name reads "[model]"; otherwise it is "id[model]".
		String diskChassisId = disk.getChassisId();
		if(StringUtil.isWhite(diskChassisId))
		{
			diskChassisId = "";
		}

		String chassisModel = disk.getChassisModel();
		// For this one SES chassis model the id is dropped and " HD Shelf" appended, giving
		// "[<model> HD Shelf]".
		if ("HD4000".equals(disk.getSesChassisModel())) {
			chassisModel += " HD Shelf";
			diskChassisId = "";
		}
		v2Disk.diskChassisName = String.format("%s[%s]",  diskChassisId, chassisModel);
		v2Disk.diskSize = disk.getSizeH();

		// A disk in no pool reports an empty pool name.
		v2Disk.poolName = "";
		if (disk.getPool() != null)
		{
			v2Disk.poolName = disk.getPool().getPoolName();
		}
		v2Disk.diskType  = disk.getDiskType();
		v2Disk.deviceId = disk.getDeviceId();

		return v2Disk;
	}

	@Override
	public InitiatorGroup_V2_1[] listInitiatorGroups()
	{
		// Only name and intended protocol are exposed; checkIfInitiatorGroupExists uses this
		// listing for its lookups.
		List<HostGroup> hostGroupList = baseSTMFService.listHostGroup();
		List<InitiatorGroup_V2_1> hgList = new ArrayList<InitiatorGroup_V2_1>();
		for (HostGroup hg : hostGroupList)
		{
			InitiatorGroup_V2_1 v2Ig = new InitiatorGroup_V2_1();
			v2Ig.initiatorGroupName = hg.getHostGroupName();
			v2Ig.intendedProtocol = hg.getIntendedProtocol();
			hgList.add(v2Ig);
		}
		return hgList.toArray(new InitiatorGroup_V2_1[]{});
	}

	@Override
    public List<ISCSITarget_V2_1> listISCSITargets(String targetNamePatternIn)
	{
        // Enumeration and matching failures are wrapped separately; matching is a whole-string
        // regex on the target name, and converting a match parses its IQN suffix, which throws for
        // names in any other form.
        List<ISCSITarget_V2_1> iscsiTargets_V2 = new ArrayList<>();
        List<IscsiTarget> iscsiTargets = new ArrayList<>();

        try
        {
            iscsiTargets = iscsiService.getIscsiTargetList();
        }
        catch (Exception ex)
        {
            throw new ZebiException("Failure enumerating iSCSI targets.", ex);
        }

        try
        {
        	Pattern targetNamePattern = Pattern.compile(targetNamePatternIn);
            for (IscsiTarget iscsiTarget : iscsiTargets)
            {
            	 if(targetNamePattern.matcher(iscsiTarget.getTargetName()).matches())
	             {
	            	 iscsiTargets_V2.add(convertIscsiTargetToV2_1(iscsiTarget));
	             }
            }

            return iscsiTargets_V2;
        }
        catch (Exception ex)
        {
        	throw new ZebiException(
        			String.format("Failed to match requested iSCSI target name. [%s]",
        					targetNamePatternIn), ex);
        }
    }

	@Override
	public List<FCTarget_V2_1> listFCTargets(String targetNamePatternIn)
	{
		// Same two-stage handling as the iSCSI listing, over the cluster's FC HBA ports.
		List<FCTarget_V2_1> fcTargets_V2 = new ArrayList<FCTarget_V2_1>();
        List<FcHbaPort> fcTargets = new ArrayList<FcHbaPort>();

        try
        {
        	fcTargets = clusterService.getClusterFcHbaPortList();
        }
        catch (Exception ex)
        {
            throw new ZebiException("Failure enumerating Fibre Channel targets.", ex);
        }

        try
        {
        	Pattern targetNamePattern = Pattern.compile(targetNamePatternIn);
            for (FcHbaPort fcTarget : fcTargets)
            {
            	if(targetNamePattern.matcher(fcTarget.getTargetName()).matches())
	             {
            		fcTargets_V2.add(convertFcTargetToV2(fcTarget));
	             }
            }

            return fcTargets_V2;
        }
        catch (Exception ex)
        {
        	throw new ZebiException(
        			String.format("Failed to match requested Fibre Channel target name. [%s]", targetNamePatternIn), ex);
        }
	}


    @Override
    public List<FCInitiator_V2_1> listFCInitiators(final String initiatorNamePatternIn)
    {
    	// Whole-string regex on the initiator name; an initiator with no host group reports "" as
    	// its group.
    	List<FCInitiator_V2_1> fcInitiators_V2 = new ArrayList<FCInitiator_V2_1>();
        List<FcRemoteHbaPort> fcInitiators = fcService.getFcInitiatorList();

        try
        {
        	Pattern initiatorNamePattern = Pattern.compile(initiatorNamePatternIn);
            for(FcRemoteHbaPort fcInitiator : fcInitiators)
            {
            	 if(initiatorNamePattern.matcher(fcInitiator.getInitiatorName()).matches()) {
            		 FCInitiator_V2_1 fcInitiator_V2 = new FCInitiator_V2_1();

            		 fcInitiator_V2.initiatorName = fcInitiator.getInitiatorName();
            		 fcInitiator_V2.initiatorGroupName = "";
            		 if(null != fcInitiator.getHostGroup())
            		 {
            			 fcInitiator_V2.initiatorGroupName = fcInitiator.getHostGroup().getHostGroupName();
            		 }

            		 fcInitiators_V2.add(fcInitiator_V2);
	             }
            }

            return fcInitiators_V2;
        }
        catch (Exception e)
        {
        	throw new ZebiException(
        			String.format("Failed to match requested Fibre Channel initiator name. [%s]",
        					initiatorNamePatternIn), e);
        }
    }

	@Override
    public List<ISCSIInitiator_V2_1> listISCSIInitiators(String initiatorNamePatternIn)
    {
		// The group name is "" when there is no group or its name is blank; the CHAP user name is
		// copied while the secret is set to null.
		List<ISCSIInitiator_V2_1> iscsiInitiators_V2 = new ArrayList<ISCSIInitiator_V2_1>();
        List<IscsiInitiator> iscsiInitiators = new ArrayList<IscsiInitiator>();

        try {
        	iscsiInitiators = iscsiService.getIscsiInitiatorList();
        }
        catch (Exception ex)
        {
            throw new ZebiException("Failed to enumerate the existing iSCSI initiators.", ex);
        }

        try
        {
        	Pattern initiatorNamePattern = Pattern.compile(initiatorNamePatternIn);
            for (IscsiInitiator iscsiInitiator : iscsiInitiators)
            {
            	 if(initiatorNamePattern.matcher(iscsiInitiator.getInitiatorName()).matches()) {
            		ISCSIInitiator_V2_1 initiatorV2 = new ISCSIInitiator_V2_1();
	        		initiatorV2.initiatorName = iscsiInitiator.getInitiatorName();
	        		initiatorV2.initiatorGroupName = "";
	        		if(null != iscsiInitiator.getHostGroup())
	        		{
	        			HostGroup initiatorGroup = iscsiInitiator.getHostGroup();
	        			if(!StringUtil.isWhite(initiatorGroup.getHostGroupName()))
	        			{
	        				initiatorV2.initiatorGroupName = initiatorGroup.getHostGroupName();
	        			}
	        		}

	        		initiatorV2.chapUserName = iscsiInitiator.getChapUserName();
	        		initiatorV2.chapSecret = null; // the CHAP secret is never returned
	        		iscsiInitiators_V2.add(initiatorV2);
	             }
            }

            return iscsiInitiators_V2;
        }
        catch (Exception ex)
        {
        	throw new ZebiException(String.format("Failed to find and match the requested iSCSI initiator name. [%s]", initiatorNamePatternIn), ex);
        }
    }

	@Override
	synchronized public int deleteTargetGroup(String targetGroupName)
	{
		// The default group is refused first; a blank name skips that check because
		// getTargetGroupForName returns null.
		checkIfDefaultTargetGroup(targetGroupName);
		try
		{
			baseSTMFService.deleteTargetGroup( targetGroupName );
		}
		catch (Exception ex)
		{
			throw new ZebiException(String.format("Error detected deleting target group [%s].", targetGroupName), ex);
		}

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int deleteInitiatorGroup(String initiatorGroupName)
	{
		// No existence or default check here; any service failure is wrapped with the group name.
		try
		{
			baseSTMFService.deleteHostGroup( initiatorGroupName );
		}
		catch (Exception ex)
		{
			throw new ZebiException(String.format("Error detected deleting initiator group [%s].", initiatorGroupName), ex);
		}
		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int createISCSITargetForGroup(String targetNameSuffix, String targetAlias, String targetGroupName)
	{
		 // Creates a target with authentication "none" and empty CHAP, then binds it to every
		 // network binding of the given group because the caller passes none. Order: convert
		 // (checks group and protocol), fetch bindings, existence check, default-group check,
		 // save.
		 String[] targetNetworkBinding = {};

		 IscsiTarget iscsiTarget = new IscsiTarget();

         try
         {
        	 // The full name is a fixed IQN prefix followed by the caller's suffix;
        	 // convertISCSITarget_V2 lowercases it.
        	 final String targetName = "iqn.2012-02.com.selsario:"+ targetNameSuffix; 
        	//passing "none" as Authentication Mode
        	 iscsiTarget = convertISCSITarget_V2(targetName, targetAlias, targetGroupName, "none", "", "" , targetNetworkBinding);
         }
         catch (Exception e)
         {
        	throw new ZebiException("Failed to setup iSCSI target for creation on target group: " + targetGroupName, e);
         }

         /* Need to assign network bindings associated with the group as none were passed */
         try
         {
        	List<String> groupNetBindings = iscsiService.getIscsiTargetNetworkBindingsByTargetGroup(iscsiTarget.getTargetGroup());

	         // An empty binding list is thrown inside the try, so the catch below wraps it again
	         // with the same message.
	         if(null == groupNetBindings || groupNetBindings.isEmpty())
	         {
	        	 throw new ZebiException("Failed to find network bindings associated with target group: " + targetGroupName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
	         }

	         iscsiTarget.setTpgTagList(groupNetBindings);
         }
         catch (Exception e)
         {
        	throw new ZebiException("Failed to find network bindings associated with target group: " + targetGroupName, e);
         }

         //init and validate object
		 checkIfIscsiTargetExists(iscsiTarget.getTargetName(),  false);
		 // A new target may not be placed in a default target group.
		 checkIfTargetInDefaultGroup(iscsiTarget, true);

		 try
		 {
			 //save and commit to STMF
			 iscsiService.saveIscsiTarget(iscsiTarget, false, true);
		 }
		 catch (Exception e)
		 {
			 throw new ZebiException("Error creating iSCSI Target.", e);
		 }

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int createISCSITarget(ISCSITargetCreate_V2_1 iscsiTargetV2)
	{
		 // Uses the caller's authentication mode, CHAP values and bindings, and each binding must
		 // belong to the target group; every failure, validation errors included, is wrapped as
		 // "Error creating iSCSI Target." with the cause.
		 try
		 {
			 final String targetName = "iqn.2012-02.com.selsario:"+ iscsiTargetV2.targetSuffixName;
			 IscsiTarget iscsiTarget = convertISCSITarget_V2(targetName, iscsiTargetV2.targetAlias, iscsiTargetV2.targetGroupName,
					                                  iscsiTargetV2.targetAuthenticationMode, iscsiTargetV2.targetChapName,
					                                  iscsiTargetV2.targetChapSecret, iscsiTargetV2.targetNetworkBinding);

			 checkIfIscsiTargetExists(iscsiTarget.getTargetName(),  false);
			 checkIfTargetInDefaultGroup(iscsiTarget, true);
			 checkIfNetworkBindingValid(iscsiTarget);

			 iscsiService.saveIscsiTarget(iscsiTarget, false, true);
         }
         catch (Exception e)
         {
        	throw new ZebiException("Error creating iSCSI Target.", e);
         }

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int deleteISCSITarget(final String targetName)
	{
		// The target must exist and must not be in a default group before it is deleted.
		IscsiTarget iscsiTarget = checkIfIscsiTargetExists(targetName, true);
		checkIfTargetInDefaultGroup(iscsiTarget, false);
		try
		{
			iscsiService.deleteIscsiTarget(iscsiTarget);
		}
		catch (Exception e)
		{
			throw new ZebiException(String.format("Failed to delete iSCSI Target [%s].",  targetName), e);
		}

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int deleteISCSIInitiator(final String initiatorName)
	{
		IscsiInitiator iscsiInitiator = new IscsiInitiator();
		try {
			iscsiInitiator = iscsiService.getIscsiInitiator(initiatorName);
			// A null initiator is thrown inside the try and rewrapped by the catch as a find
			// failure.
			if (null == iscsiInitiator) {
				throw new ZebiException(
						"ISCSI Initiator was not found.",
						ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
			}
		} catch (Exception e) {
			throw new ZebiException(String.format(
					"Failed to find iSCSI Initiator to delete [%s].",
					initiatorName), e);
		}

		try {
			iscsiService.deleteIscsiInitiator(iscsiInitiator);
		} catch (Exception e) {
			throw new ZebiException(String.format(
					"Failed to delete iSCSI Initiator [%s].", initiatorName), e);
		}

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	@Override
	synchronized public int modifyISCSITargetAlias(final String targetName,
	                                               final String targetAlias)
	{
		// Targets in a default group cannot be changed; lookup and check failures are wrapped as
		// find failures and save failures separately, and the save passes different flags than
		// creation does.
		IscsiTarget iscsiTarget = new IscsiTarget();

		try
		{
			iscsiTarget = checkIfIscsiTargetExists(targetName, true);
			checkIfTargetInDefaultGroup(iscsiTarget, false);
			iscsiTarget.setTargetAlias(targetAlias);
		}
		catch (Exception e)
		{
			throw new ZebiException(String.format("Failed to find iSCSI Target to modify [%s].", targetName), e);
		}

		try
		{
			iscsiService.saveIscsiTarget(iscsiTarget, true, false);
		}
		catch (Exception e)
		{
			throw new ZebiException("Error modifying iSCSI Target.", e);
		}

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	/**
	 * Adds an FC initiator to an existing group: its normalized WWN must not be listed yet, the
	 * group must exist with FC or Unknown protocol, then it is added as a group member.
	 */
	@Override
	synchronized public int createFCInitiator( final String initiatorName,
			                               final String initiatorGroupName)
	{
		 /* Verify the initiator does not already exist */
   		 checkIfFcInitiatorExists(initiatorName, "create initiator");

         /* Verify the initiator group exists */
         checkIfInitiatorGroupExists(initiatorGroupName, "FC", true, true);

		 try
		 {
			 // The stored form is "wwn." plus uppercase hex, for example "WWN.21000024ff3d1a2b"
			 // becomes "wwn.21000024FF3D1A2B".
			 String fcInitiatorName = normalizeFcInitiatorName(initiatorName);
			 fcService.addHostGroupMember(initiatorGroupName, fcInitiatorName);
		 }
		 catch (Exception e)
		 {
			throw new ZebiException("Error creating FC initiator and adding to initiator group.", e);
		 }

		return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
	}

	private FCTarget_V2_1 convertFcTargetToV2(FcHbaPort fcTarget)
	{
		FCTarget_V2_1 fcTarget_V2 = new FCTarget_V2_1();

		fcTarget_V2.targetName = fcTarget.getTargetName();
		String targetGroupName = "";
		if(null != fcTarget.getTargetGroup())
		{
			targetGroupName = fcTarget.getTargetGroup().getTargetGroupName();
		}
		fcTarget_V2.targetGroupName = targetGroupName;
		fcTarget_V2.targetNode = fcTarget.getNodeName();
		fcTarget_V2.targetStatus = fcTarget.getState();
		// A blank state is reported as "offline", a blank speed as "Unknown", and a non-blank
		// speed is trimmed.
		if(StringUtil.isWhite(fcTarget_V2.targetStatus))
		{
			fcTarget_V2.targetStatus = "offline";
		}
		fcTarget_V2.targetSpeed = "Unknown";
		if(!StringUtil.isWhite(fcTarget.getCurrentSpeed()))
		{
			fcTarget_V2.targetSpeed = fcTarget.getCurrentSpeed().trim();
		}

		// NPIV ports are labelled "NPIV" and all others "HBA".
		if(fcTarget.isNpiv())
		{
			fcTarget_V2.targetPortType = "NPIV";
		}
		else
		{
			fcTarget_V2.targetPortType = "HBA";
		}

		return fcTarget_V2;
	}

	//--------------------------------------------------
	//Private helper methods
	//--------------------------------------------------
	private ISCSITarget_V2_1 convertIscsiTargetToV2_1(IscsiTarget targetIn){
		ISCSITarget_V2_1 retTarget = new ISCSITarget_V2_1();

		retTarget.targetName = targetIn.getTargetName();
		retTarget.targetAlias = targetIn.getTargetAlias();

		// The suffix parse throws for target names not in IQN form, which fails the whole iSCSI
		// listing.
		retTarget.targetSuffixName = parseSuffixFromTargetName(targetIn.getTargetName());
		retTarget.targetGroupName = "";
		if (null != targetIn.getTargetGroup())
			retTarget.targetGroupName = targetIn.getTargetGroup().getTargetGroupName();

		retTarget.targetNetworkBinding = targetIn.getTpgTagList().toArray(new String[0]);
		retTarget.targetAuthenticationMode = targetIn.getAuthMechanism();
		// A blank CHAP user name is reported as "".
		retTarget.targetChapName = "";
		if (!StringUtil.isWhite(targetIn.getChapUserName()))
			retTarget.targetChapName = targetIn.getChapUserName();

		retTarget.targetChapSecret = targetIn.getSecret();

		return retTarget;
	}

	/**
	 * Equal protocols match; otherwise only with compatibilityCheck and a group protocol of
	 * exactly "Unknown": ("Unknown", "FC", true) is true, ("iSCSI", "FC", true) is false.
	 */
	private boolean matchProtocol(String initiatorGroupProtocol, String intendedProtocol, boolean compatibilityCheck){
		boolean retValue = true;

		if (!intendedProtocol.equals(initiatorGroupProtocol)){
			retValue = false;
			//allow un-matched if compatible with unknown
			if (compatibilityCheck)
				if (initiatorGroupProtocol.equals("Unknown")){
					retValue = true;
				}
		}
		return retValue;
	}

	private void checkIfInitiatorGroupExists(String initiatorGroupName, String intendedProtocol, boolean compatibilityCheck, boolean throwIfNotFound){
		boolean foundGroupName = false;
		boolean foundProtocolMatch = false;

		try {
			InitiatorGroup_V2_1[] initiatorGroups = listInitiatorGroups();
			for (InitiatorGroup_V2_1 aGroup : initiatorGroups) {
				// Scanning stops at the first exact name match; the protocol is checked only for
				// that group.
				foundGroupName = aGroup.initiatorGroupName.equals(initiatorGroupName);
				if (foundGroupName){
					foundProtocolMatch = matchProtocol(aGroup.intendedProtocol, intendedProtocol, compatibilityCheck);
					break;
				}
			}
		}catch(Exception ex){
			logger.debug("Failed to find and match initiator host-group", ex);
			throw new ZebiException("Unexpected error validating initiator group", ex);
		}

		// A missing group is an error only when throwIfNotFound is set; a found group with the
		// wrong protocol is always an error.
		if (throwIfNotFound && !foundGroupName)
			throw new ZebiException("Initiator group [" + initiatorGroupName + "] must exist for this operation", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);

		if (foundGroupName && !foundProtocolMatch){
			String requestedProtocols = intendedProtocol;
			// With compatibilityCheck the message lists both choices, for example "FC or Unknown".
			if (compatibilityCheck) requestedProtocols += " or " + "Unknown";
			throw new ZebiException("Initiator group requested [" + initiatorGroupName + "] does not have expected protocol [" + requestedProtocols + "] for this operation.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
	}

	private String normalizeFcInitiatorName(String initiatorName){
		String normalizedName = "";
		// The input is lowercased first, so the prefix may be in any case, and exactly 16 hex
		// digits must follow; group 2, the last group, holds the digits.
		String regexFcPattern = "^(wwn\\.)([0-9a-fA-F]{16})$";
		Pattern pattern = Pattern.compile(regexFcPattern);
		Matcher matcher = pattern.matcher(initiatorName.toLowerCase());

		if (matcher.matches()){
			normalizedName = "wwn." + matcher.group(matcher.groupCount()).toUpperCase();
		}else{
			throw new ZebiException("Failed to parse fibre channel wwn name should be of the format wwn.1234567890123456", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
		return normalizedName;
	}

	//-----------------------------------------------------------------------------
	//iSCSI related
	//-----------------------------------------------------------------------------

	private TargetGroup getTargetGroupForName(String targetGroupName){

		// A blank name means no group: null is returned and callers treat the target as having
		// none; a failed lookup or an unknown name throws.
		if (StringUtil.isWhite(targetGroupName)) return null;

		TargetGroup retGroup = new TargetGroup();
		try {
			retGroup = baseSTMFService.getTargetGroup(targetGroupName);
		}catch(Exception ex){
			throw new ZebiException(String.format("Error getting target group [%s].", targetGroupName), ex);
		}

		if (null == retGroup){
			throw new ZebiException(String.format("Failed to find target group [%s].", targetGroupName), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		return retGroup;
	}

	/**
	 * Builds an unsaved target: lowercased name, alias, bindings, authentication settings from the
	 * mode, and the target group resolved by name and refused if its intended protocol is FC.
	 */
	private IscsiTarget convertISCSITarget_V2(String iSCSITargetNameIn, String targetAliasIn, String targetGroupNameIn, String targetAuthenticationModeIn, String targetChapNameIn, String targetChapSecretIn, String[] targetNetworkBindingIn){

		IscsiTarget iscsiTargetOut = new IscsiTarget();

		iscsiTargetOut.setTargetName(iSCSITargetNameIn.toLowerCase());
		iscsiTargetOut.setTargetAlias(targetAliasIn);
		iscsiTargetOut.setTpgTagList(Arrays.asList(targetNetworkBindingIn));

		//chap setting defaults, over-written below depending on the authentication mode
		iscsiTargetOut.setChapUserName("");
		iscsiTargetOut.setSecret("");
		iscsiTargetOut.setAuthMechanism(targetAuthenticationModeIn);

		// "mutual" is stored as mechanism "chap" with the caller's name and secret; "chap" keeps
		// its mechanism but sets user "none" and an empty secret; other modes such as "none" keep
		// empty CHAP values.
		if ("mutual".equalsIgnoreCase(targetAuthenticationModeIn)){
			iscsiTargetOut.setAuthMechanism("chap");
			iscsiTargetOut.setChapUserName(targetChapNameIn);
			iscsiTargetOut.setSecret(targetChapSecretIn);
		}

		if ("chap".equalsIgnoreCase(targetAuthenticationModeIn)){
			iscsiTargetOut.setChapUserName("none");
			iscsiTargetOut.setSecret("");
		}

		//no target group is used when none is specified
		iscsiTargetOut.setTargetGroup(getTargetGroupForName(targetGroupNameIn));

		//sanity on protocol passed in to make sure it matches
		if ((null != iscsiTargetOut.getTargetGroup()) && !StringUtil.isWhite(iscsiTargetOut.getTargetGroup().getIntendedProtocol())){
			// Only "FC" is refused; iSCSI, Unknown and blank protocols pass.
			String targetGroupProtocol = iscsiTargetOut.getTargetGroup().getIntendedProtocol();
			if ("FC".equals(targetGroupProtocol)){
				throw new ZebiException("Target group requested [" + targetGroupNameIn + "] does not have expected protocol [" + "iSCSI" + ", " + "Unknown"  + "] for this operation.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		}

		return iscsiTargetOut;
	}

	private String parseSuffixFromTargetName(String targetNameIn){
		String retSuffix = "";
		//iqn.yyyy-mm.[reverse-domain-name]:suffix, the last match group is the suffix
		String regexIscsiName = "^((iqn\\.)([0-9]{4}-[0-9]{2}\\.)([a-zA-Z]{2,})(\\.[a-zA-Z0-9]+(-[a-zA-Z0-9]+)*)+(\\:)(.+))$";
		// The pattern has eight groups and the last one captures everything after the colon that
		// ends the reversed domain, which is returned as the suffix.
		Pattern pattern = Pattern.compile(regexIscsiName);
		Matcher matcher = pattern.matcher(targetNameIn);

		if (matcher.matches()){
			int numberOfMatches = matcher.groupCount();
			retSuffix = matcher.group(numberOfMatches);
		}else{
			throw new ZebiException("Failed to parse iSCSI target name which should be in the format iqn.yyyy-mm.[reverse-domain-name]:suffix", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}

		return retSuffix;
	}

	/***
	 *
	 * @param targetNameIn
	 * @param mustExist if true, checks if targetName exists on system and if not throws exception, if false, checks if it exists, and if does throws exception
	 * @return the iSCSI target found, or null if none was found
	 */
	private IscsiTarget checkIfIscsiTargetExists(String targetNameIn, Boolean mustExist){

		// Lookup exceptions are only logged and treated as absent, and a target with a blank name
		// also counts as absent; mustExist decides which of the two states is an error.
		IscsiTarget iscsiTarget = null;
		try{
			iscsiTarget = iscsiService.getIscsiTarget(targetNameIn);
		}catch(Exception ex){
			logger.debug("Failed to find ISCSI Target to process {}.", targetNameIn);
		}

		boolean iscsiTargetExists = false;
		if ((null != iscsiTarget) && !StringUtil.isWhite(iscsiTarget.getTargetName())){
			iscsiTargetExists = true;
		}

		if (mustExist && !iscsiTargetExists)
			throw new ZebiException(String.format("Failed to find iSCSI Target[%s]. The target must exist for this operation to succeed.", targetNameIn), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);

		if (!mustExist && iscsiTargetExists)
			throw new ZebiException(String.format("iSCSI Target[%s] already exists. The target must not exist yet for this operation to succeed.", targetNameIn), ZebiErrorCode.EZEBI_RESOURCE_EXIST);

		return iscsiTarget;
	}

	//each requested network binding must be one of the bindings of the target's group
	private void checkIfNetworkBindingValid(IscsiTarget targetIn){

		// Placeholder used in messages when the group's name is blank.
		String targetGroupName = "Unknown Target Group";

		try {
			if (!StringUtil.isWhite(targetIn.getTargetGroup().getTargetGroupName()))
				targetGroupName = targetIn.getTargetGroup().getTargetGroupName();

			List<String> currentGroupNetworkBinding = iscsiService.getIscsiTargetNetworkBindingsByTargetGroup(targetIn.getTargetGroup());
			if((null == currentGroupNetworkBinding) || (currentGroupNetworkBinding.isEmpty())){
				throw new ZebiException("Failed to find network bindings associated with target group: " + targetGroupName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
			}

			//loop over network-bindings from target:port
			for (String aNetBinding : targetIn.getTpgTagList()){
				// Each requested "ip:port" must equal one of the group's bindings exactly; the
				// error lists the allowed ones.
				if (!currentGroupNetworkBinding.contains(aNetBinding)){
					throw new ZebiException(String.format("Requested network binding[%s] is not associated with the target group[%s]. Please select different ip:port network binding(s) (e.g. %s).", aNetBinding, targetGroupName, currentGroupNetworkBinding.toString()), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
			}

		}catch(ZebiException zex){
			// ZebiExceptions pass through unchanged; any other exception is wrapped with the group
			// name.
			throw zex;
		}
		catch (Exception ex){
			throw new ZebiException("Failed to validate requested network bindings associated with target group: " + targetGroupName, ex);
		}
	}

	private void checkIfTargetInDefaultGroup(IscsiTarget targetIn, boolean newTarget){
		TargetGroup targetGroup = targetIn.getTargetGroup();

		// newTarget only chooses the message; both cases refuse a target in a default group.
		if (null != targetGroup && targetGroup.isDefaultGroup()){
			String tgName = targetGroup.getTargetGroupName();
			if (StringUtil.isWhite(tgName)) tgName = "Unknown";

			if (newTarget){
				throw new ZebiException(String.format("This operation would move the iSCSI Target[%s] to be part of the default target group[%s] which is not allowed.", targetIn.getTargetName(), tgName), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}else {
				throw new ZebiException(String.format("This operation would modify the iSCSI Target[%s] which is part of the default target group[%s] which is not allowed.", targetIn.getTargetName(), tgName), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		}
	}

	private void checkIfFcInitiatorExists(String newFcInitiatorNameIn, String operationNameIn){
		List<FCInitiator_V2_1> existingFcInitiators = new ArrayList<>();
		try {
			// The normalized name is used as the regex; a lookup failure, an invalid name
			// included, is only logged and leaves the list empty, so this check passes and the
			// later normalize call in createFCInitiator reports the bad name.
			existingFcInitiators = listFCInitiators(normalizeFcInitiatorName(newFcInitiatorNameIn));
		}catch(Exception ex){
			logger.debug("Failed to find FC initiator {} for {}", newFcInitiatorNameIn, operationNameIn, ex);
		}

		if (existingFcInitiators.size() > 0)
			throw new ZebiException(String.format("The Fibre Channel initiator [%s] already exists, but must not exist for this operation [%s].", newFcInitiatorNameIn, operationNameIn), ZebiErrorCode.EZEBI_RESOURCE_EXIST);

	}

	private void checkIfDefaultTargetGroup(String targetGroupNameIn){

		try {
			TargetGroup targetGroup = getTargetGroupForName(targetGroupNameIn);
			// Only a found default group is refused; a blank name yields null and passes.
			if (null != targetGroup && targetGroup.isDefaultGroup()) {
				String theMessage = String.format("Unable to delete group [%s] because its the default target group.", targetGroupNameIn);
				throw new ZebiException(theMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		}catch(ZebiException zex){
			throw zex;
		}
		catch(Exception ex){
			throw new ZebiException("Failed to find and validate the target group to delete.", ex);
		}
	}

	//--------------------------------------------------
	//End Private helper methods
	//--------------------------------------------------

	/**
	 * Is SNMP Service is enabled
	 *
	 * @return true if snmp service is enabled, false if snmp service is disabled
	 * @throws ZebiException if a zebi exception occurs, check context for details
	 */
	@Override
	public boolean isSNMPServiceEnabled() {
		// Any failure reading the settings is wrapped; otherwise the stored enabled flag is
		// returned.
		boolean snmpEnabled = false;
		SNMPSettings snmpSettings = new SNMPSettings();
		try {
			snmpSettings = snmpService.getSNMPSettings();
		}catch(Exception ex){
			throw new ZebiException("Failed to get SNMP Service settings to determine if service enabled", ex);
		}
		snmpEnabled =  snmpSettings.isServiceEnabled();

		return snmpEnabled;
	}

	@Override
	//ensure no other thread enabling at the same time
	public synchronized int enableSNMPService(String communityString) {
		// Reads the current settings, sets enabled and the community string, and saves them, so
		// trap listeners and other settings are kept.
		int retValueStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		SNMPSettings snmpSettings = new SNMPSettings();
		try {
			snmpSettings = snmpService.getSNMPSettings();
		}catch(Exception ex){
			throw new ZebiException("Failed to query SNMP to enable the SNMP Service", ex);
		}

		//update to set to enabled
		try {
			snmpSettings.setServiceEnabled(true);
			snmpSettings.setCommunityString(communityString);
			snmpService.saveSNMPSettings(snmpSettings);
		}catch(Exception ex){
			throw new ZebiException("Failed to enable the SNMP Service", ex);
		}

		return retValueStatus;
	}

	@Override
	//ensure no other thread disabling at the same time
	public synchronized int disableSNMPService() {
		// Only the enabled flag changes; the community string and listeners are saved back
		// unchanged.
		int retValueStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		SNMPSettings snmpSettings = new SNMPSettings();
		try {
			snmpSettings = snmpService.getSNMPSettings();
		}catch(Exception ex){
			throw new ZebiException("Failed to query SNMP Service to disable the service.", ex);
		}

		//update to disable service
		try {
			snmpSettings.setServiceEnabled(false);
			snmpService.saveSNMPSettings(snmpSettings);
		}catch(Exception ex){
			throw new ZebiException("Failed to disable the SNMP Service", ex);
		}

		return retValueStatus;
	}

	@Override
	public synchronized int modifySNMPCommunityString(String communityString) {
		// Requires SNMP enabled, then replaces only the community string.
		int retValueStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		SNMPSettings snmpSettings = new SNMPSettings();

		//fail if service not enabled
		checkSnmpServiceEnabled();

		try {
			snmpSettings = snmpService.getSNMPSettings();
		}catch(Exception ex){
			throw new ZebiException("Failed to get current SNMP settings to modify the SNMP Service community string", ex);
		}

		//update the settings
		try {
			snmpSettings.setCommunityString(communityString);
			snmpService.saveSNMPSettings(snmpSettings);
		}catch(Exception ex){
			throw new ZebiException("Failed to modify the SNMP Service community string", ex);
		}

		return retValueStatus;
	}

	@Override
	public synchronized int addSNMPTrapListener(String trapListenerIp, int trapListenerPort) {
		// Requires SNMP enabled; refuses a duplicate listener, then refuses when the count is
		// already at the service's maximum, then appends and saves.
		int retValueStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		boolean trapAlreadyExists = false;
		SNMPSettings snmpSettings = new SNMPSettings();

		//fail if service not enabled
		checkSnmpServiceEnabled();

		//get current settings and check if trap already exists
		try {

			snmpSettings = snmpService.getSNMPSettings();

			for(IpAddressPort ipPort : snmpSettings.getTrapListeners()){
				// A duplicate is the same IP string and the same port.
				if (trapListenerIp.equals(ipPort.getIpAddress()) && (trapListenerPort == ipPort.getPort())){
					trapAlreadyExists = true;
					break;
				}
			}
		}catch(Exception ex){
			throw new ZebiException("Failed to query existing SNMP settings to add new SNMP trap listerner", ex);
		}

		//throw if already present
		if (trapAlreadyExists){
			String exMessage = String.format("Trap listener %s:%d already exists in SNMP settings and cannot be added", trapListenerIp, trapListenerPort);
			throw new ZebiException(exMessage, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
		}

		//check if at maximum if so throw exception, don't exceed maximum
		if (snmpSettings.getTrapListeners().size() >= snmpService.getMaximumTrapListeners()){
			// For example, with a reported maximum of 5 and 5 listeners present, the sixth is
			// refused as INVALID_ARGUMENT.
			String exMessage = String.format("Unable to add new SNMP trap listener because the maximum number of traps[%d] has been reached", snmpService.getMaximumTrapListeners());
			throw new ZebiException(exMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}

		//save the new trap
		try {
			snmpSettings.getTrapListeners().add(new IpAddressPort(trapListenerIp, trapListenerPort));
			snmpService.saveSNMPSettings(snmpSettings);
		}catch(Exception ex){
			throw new ZebiException("Failed to add SNMP trap listener, error detected while saving listener settings", ex);
		}

		return retValueStatus;
	}

	@Override
	public String copyDataset(CopySource_V2_1 source, CopyDestination_V2_1 destination) {

		// The source pool name is taken from the source DTO and passed separately; the service's
		// returned string is passed back as is.
		String sourcePoolName = source.poolName;

		return copyUIService.copyDataset(sourcePoolName, source, destination);
	}


	@Override
	public CopyStatus_V2_1 getCopyStatus(String copyTaskID) {
		CopyTask copyTask = null;
		try {
			// The task's pool is found from its GUID first; any failure is logged and rethrown
			// unchanged.
			String srcPoolName = copyUIService.getPoolNameFromCopyTaskGuid(copyTaskID);
			copyTask = copyUIService.getCopyStatus(srcPoolName, copyTaskID);
		} catch (Exception e) {
			logger.error("Cannot find copy process {}", copyTaskID, e);
			throw e;
		}
		String poolName = copyTask.getPoolName();
		String projectName = copyTask.getProjectName();

		CopyStatus_V2_1 copyStatus_v2_1 = new CopyStatus_V2_1();
		copyStatus_v2_1.numberOfCopies = copyTask.getTotal();
		copyStatus_v2_1.completedCopies = copyTask.getCompleted();
		copyStatus_v2_1.status = copyTask.getStatus().toString();
		copyStatus_v2_1.errorCode = copyTask.getErrorCode();

		List<String> allDsList = new ArrayList<String>();
		List<String> completedDsList = new ArrayList<String>();
		List<String> pendingDsList = new ArrayList<String>();

		// Each destination path is rebuilt as pool/Local/project/<sub-project at index i>.
		DatasetPath dsPath = new DatasetPath();
		dsPath.setPoolName(poolName);

		dsPath.setContainerName("Local");
		dsPath.setProjectName(projectName);

		for (long i = 0; i < copyStatus_v2_1.numberOfCopies; i++) {
			dsPath.setDatasetName(copyTask.getSubProjectNameAtIndex(i));
			String dstPath = dsPath.getDatasetPath();
			allDsList.add(dstPath);
			// The first completedCopies entries count as done: with 5 in total and 2 completed,
			// indexes 0 and 1 are completed and 2 to 4 pending.
			if (i + 1 > copyStatus_v2_1.completedCopies) {
				pendingDsList.add(dstPath);
			} else {
				completedDsList.add(dstPath);
			}
		}

		copyStatus_v2_1.allDatasets = allDsList.toArray(new String[0]);
		copyStatus_v2_1.completedDatasets = completedDsList.toArray(new String[0]);
		copyStatus_v2_1.pendingDatasets = pendingDsList.toArray(new String[0]);
		copyStatus_v2_1.percentComplete = copyTask.getPercentComplete();
		copyStatus_v2_1.startTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format((copyTask.getStartTime()));
		// An end time of 0 is reported as the string "0"; otherwise it is formatted like the start
		// time.
		if (copyTask.getEndTime() == 0) {
			copyStatus_v2_1.endTime = "0";
		} else {
			copyStatus_v2_1.endTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format((copyTask.getEndTime()));
		}
		return copyStatus_v2_1;
	}

	@Override
	public void abortCopy(final String taskGuid) throws Exception {

		// The pool is resolved from the GUID before the abort; service exceptions propagate
		// through the throws clause.
		String poolName = copyUIService.getPoolNameFromCopyTaskGuid(taskGuid);
		copyUIService.abortCopy(poolName, taskGuid);

	}

	@Override
	public String[] listRunningCopyOperations() {
		// The two listings differ only in the first flag passed: true here, false for
		// listAllCopyOperations.
		return copyUIService.listAllCopyOperations(true, true);
	}

	@Override
	public String[] listAllCopyOperations() {
		return copyUIService.listAllCopyOperations(false, true);
	}

	@Override
	public synchronized int removeSNMPTrapListener(String trapListenerIp, int trapListenerPort) {
		// Requires SNMP enabled; removes the first listener with the same IP and port, throws
		// RESOURCE_NOT_FOUND if none matches, then saves.
		int retValueStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
		boolean trapFound = false;
		SNMPSettings snmpSettings = new SNMPSettings();

		checkSnmpServiceEnabled();

		//get current settings and delete the specified trap if found
		try {
			snmpSettings = snmpService.getSNMPSettings();

			//find the trap if found break and remove
			Iterator<IpAddressPort> iter = snmpSettings.getTrapListeners().iterator();
			while (iter.hasNext()) {
				IpAddressPort ipPort = iter.next();
				if (trapListenerIp.equals(ipPort.getIpAddress()) && (trapListenerPort == ipPort.getPort())){
					trapFound = true;
					iter.remove();
					break;
				}
			}
		}catch(Exception ex){
			throw new ZebiException("Failed to get enumerate existing SNMP settings to remove SNMP trap listerner", ex);
		}

		//a listener that is not found is reported as an error
		if (!trapFound){
			throw new ZebiException("Failed to find SNMP trap listener to remove", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		//save the new settings
		try {
			snmpService.saveSNMPSettings(snmpSettings);
		}catch(Exception ex){
			throw new ZebiException("Failed to remove the SNMP trap listener", ex);
		}

		return retValueStatus;
	}

    @Override
    public SNMP_Setting_V2_1 getSNMPSettings() {
        // Requires SNMP enabled; listeners come back as "ip:port" strings together with the
        // community string.
        SNMP_Setting_V2_1 snmpSetting_V2_1 = new SNMP_Setting_V2_1();
        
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
        // Each history entry gives the version and the install times for node A and node B.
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
        // A disabled service is reported as RESOURCE_NOT_FOUND to the SNMP-modifying callers.
        if (!isSNMPServiceEnabled()) {
            throw new ZebiException("SNMP Service must be enabled for this operation. Please enable SNMP and try again.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        
    }
    
    @Override
    public synchronized int deletePool(String poolName, boolean force) {
        // Fail if the pool being deleted is a system pool
        final List<Pool> systemPools = poolService.getSystemPools();
        // A system pool, matched by exact name, is refused with a ZebiException whose cause
        // carries PERMISSION_DENIED.
        for (Pool pool : systemPools) {
            if (pool.getPoolName().equals(poolName)) {
                try {
                    throw new ZebiException("Permission Denied.", ZebiErrorCode.EZEBI_PERMISSION_DENIED);
                } catch(Exception ex) {
                    throw new ZebiException(String.format("Not allowed to delete system pool [%s].", poolName), ex);
                }
            }
        }
        
        try {
            // An unknown pool is reported with its name; other ZebiExceptions become a delete
            // failure, while other exception types propagate unchanged.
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
        // Export always passes force and extremeForce as true; error mapping matches deletePool.
        try {
            final Pool pool = poolService.findPoolByName(poolName);
            
            if (null == pool) {
                throw new ZebiException("Pool not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            } else {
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
           
            // A pool already active is refused, and HA must be ready before any import.
            if (null != pool) {
                throw new ZebiException("Pool to import already exists as an active pool.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }
            
            if (!clusterService.isHAReady()) {
                throw new ZebiException("Please configure HA and boot into HA-mode before importing data pools.", ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
            }
            
            String poolId = "";
            boolean checkForSync = false;
            // The importable configs are scanned; for the one whose device name matches, only the
            // exact action text "The pool can be imported." allows import, and any other action
            // text becomes the error message.
            final List<PoolConfig> poolConfigs = poolService.getImportablePoolConfigList(checkForSync);
            for (PoolConfig poolCfg : poolConfigs) {
                if (null == poolCfg.getData()) {
                    continue;
                }

                VDevice dataDev = poolCfg.getData();
                if (null != dataDev && poolName.equals(poolCfg.getDevName())) {
                    if ("The pool can be imported.".equals(poolCfg.getAction())) {
                        poolId = dataDev.getPoolId();
                        break;
                    } else {
                        throw new ZebiException(poolCfg.getAction(), ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
                    }
                }
            }

            // A blank poolId means no importable config matched the name.
            if (!StringUtil.isWhite(poolId)) {
                poolService.importPool(poolId, poolName);
            } else {
                throw new ZebiException("Pool requested for import was not found", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
        } catch(ZebiException ex) {
            // ZebiExceptions keep their error code when wrapped; any other failure becomes
            // EZEBI_GENERAL.
            throw new ZebiException(String.format("Failed to import the pool [%s].", poolName), ex.getZebiErrorCode(), ex);
        } catch(Exception e) {
            throw new ZebiException(String.format("Failed to import the pool [%s].", poolName), ZebiErrorCode.EZEBI_GENERAL, e);
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int resetPoolError(String poolName) {
        // Clears errors with force true, extremeForce false and no specific device; failures other
        // than not-found become EZEBI_GENERAL with the original details.
        try {
            final Pool pool = poolService.findPoolByName(poolName);
            
            if (null == pool) {
                throw new ZebiException("Pool not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            } else {
                boolean force = true;
                boolean extremeForce = false;
                String device  = null ;
                poolService.clearPoolError(pool, device, force, extremeForce);
            }
        } catch(ZebiException ex) {
            if (ex.getZebiErrorCode() == ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND) {
                throw new ZebiException(String.format("The pool [%s] was not found.", poolName), ex);
            } else {
                throw new ZebiException(String.format("Failed to clear error for pool [%s].", poolName),
                        ZebiErrorCode.EZEBI_GENERAL, ex.getDetails());
            }
        }

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int checkPoolIntegrity(String poolName, int start) {
        // start is passed straight to scanPool; failures other than not-found become EZEBI_GENERAL
        // with the original details.
        try {
            final Pool pool = poolService.findPoolByName(poolName);
            
            if (null == pool) {
                throw new ZebiException("Pool not found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            } else {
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
        // A null or empty array is RESOURCE_NOT_FOUND; each pattern is validated before the
        // search, and an empty result is also RESOURCE_NOT_FOUND.
        if (null == mountPointPatterns || mountPointPatterns.length == 0) {
            throw new ZebiException("Input is Empty", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        } else {
            Arrays.stream(mountPointPatterns).forEach(e -> NameFormat.validateMountPointPatternForShareSearch(e));
        }
        Map<String, List<IPublicAPI_V1_0.Share_V1_0>> mountPointsMapToShare = projectService.getSharesListByMountpoints(mountPointPatterns);
        if (mountPointsMapToShare != null && !mountPointsMapToShare.isEmpty()) {
            return mountPointsMapToShare;
        } else {
            throw new ZebiException("No Share found for given MountPoint/s.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
    }

    @Override
    public int deleteProject(String datasetPath) {
        // An unknown path is refused before the service delete.
        Project project = projectService.getProject(datasetPath);
        if (project == null) {
            throw new ZebiException("Cannot find the specified project '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        projectService.deleteProject(project);

        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    private Snapshot_V2_1 convertToV2Snapshot(Snapshot snapshot) {
        // Null is passed through so getSnapshot can report the missing snapshot by name.
        if (null == snapshot) {
            return null;
        }
        
        Snapshot_V2_1 snap = new Snapshot_V2_1();
        snap.datasetPath = snapshot.getPath();
        snap.snapshotName = snapshot.getSnapshotName();

        // Change the format of creation time
        String oldSnapshotCreationTime = snapshot.getSnapshotCreationTime();
        // The creation time is parsed with the service's own format and reformatted with a zone
        // offset; if it cannot be parsed the original text is kept.
        try {
            SnapshotService snapshotService = this.snapshotService;
            SimpleDateFormat oldDateFormat = SnapshotService.getSnapshotSimpleDateFormat();
            Date dateObject = oldDateFormat.parse(oldSnapshotCreationTime);

            // Reformat date
            SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            String snapshotCreationTime = newDateFormat.format(dateObject);

            snap.snapshotCreationTime = snapshotCreationTime;
        } catch (ParseException e) {
            // Log an error and set the time to original value
            logger.error("Unable to convert date format for snapshot creation time {}.", oldSnapshotCreationTime, e);
            snap.snapshotCreationTime = oldSnapshotCreationTime;
        }

        // Used Space
        String[] valueUnitPair = snapshot.getUsedSpace().split(" ");
        // Used and referenced space are stored as "value unit", for example "1.5 GB" gives 1.5 and
        // "GB" for byte conversion; any other number of space-separated parts fails the whole
        // conversion.
        if (valueUnitPair.length != 2) {
            logger.error("Got unexpected format for snapshot used space: {}", snapshot.getUsedSpace());
            throw new ZebiException("Failed to get snapshot details", ZebiErrorCode.EZEBI_GENERAL);
        }
        final Double usedSpace = Double.parseDouble(valueUnitPair[0]);
        String unit = valueUnitPair[1];
        snap.usedSpace = SizeUtil.convertUnitToBytes(usedSpace, unit);

        // Ref Space
        valueUnitPair = snapshot.getRefSpace().split(" ");
        if (valueUnitPair.length != 2) {
            logger.error("Got unexpected format for snapshot ref space: {}", snapshot.getRefSpace());
            throw new ZebiException("Failed to get snapshot details", ZebiErrorCode.EZEBI_GENERAL);
        }
        final Double refSpace = Double.parseDouble(valueUnitPair[0]);
        unit = valueUnitPair[1];
        snap.refSpace = SizeUtil.convertUnitToBytes(refSpace, unit);

        // Quiesce Status
        snap.quiesceStatus = StringUtil.isWhite(snapshot.getQuiesceStatus())? "N/A" : snapshot.getQuiesceStatus();
        // Blank quiesce status and detail are both reported as "N/A".
        snap.quiesceDetail = StringUtil.isWhite(snapshot.getQuiesceDetail())? "N/A" : snapshot.getQuiesceDetail();

        return snap;
    }

    @Override
    public Snapshot_V2_1 getSnapshot(String path, String snapshotName) {
        // Existence is checked on the dataset part of the path; a null snapshot gives
        // RESOURCE_NOT_FOUND naming the snapshot.
        DatasetPath dataset = new DatasetPath(path);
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
     * Maps internal share purpose keys to display labels, ignoring case, for example "custom"
     * becomes "Generic"; unknown keys come back unchanged and null is INVALID_ARGUMENT.
     */
    private String convertSkywalkToUIDisplaySharePurpose(String skywalkSharePurpose) {
        if (null == skywalkSharePurpose) {
            throw new ZebiException("Invalid (null) share purpose specified", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        String uiDisplaySharePurpose = skywalkSharePurpose;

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
     * Volume counterpart with its own key set, for example "custom_storage" becomes "Storage";
     * unknown keys come back unchanged and null is INVALID_ARGUMENT.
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
     * Project counterpart, for example "custom" becomes "Generic"; unknown keys come back
     * unchanged and null is INVALID_ARGUMENT.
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
