package com.selsario.skywalk.api.v2;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.service.CopyUIService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.service.snapshots.dto.CloneOption;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.snmp.service.SNMPService;
import com.selsario.skywalk.zebiupgrade.service.UpgradeService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Version 2.1 of the public API. It reports its own version values and adds existence and
 * duplicate checks to mapping, delete and replica-clone calls.
 */
@Service("publicAPI_V2_1")
@Validated
public class PublicAPI_V2_1 extends PublicAPI_V2 implements IPublicAPI_V2_1 {

    public static final String DS_DELIMITER = "/";

    @Autowired
    private ProjectService projectService;

    @Autowired
    private DeleteService deleteService;

    @Autowired
    private BaseStmfService baseSTMFService;

    @Autowired
    private VolumeService volumeService;

    @Autowired
    protected SubProjectService subProjectService;
  
    @Autowired
    private PoolService poolService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private IscsiService iscsiService;

    @Autowired
    private FcService fcService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private DiskService diskService;

    @Autowired
    private SNMPService snmpService;

    @Autowired
    protected UpgradeService upgradeService;

    @Autowired
    private CopyUIService copyUIService;

    @Autowired
    private ResourceDao resourceDao;

    @Autowired
    private SMBService smbService;

    @Autowired
    private SubProjectService subprojectService;

    /**
     * Returned by the overrides below in place of the values inherited from PublicAPI_V2.
     */
    private static final String ZEBI_API_VERSION_VALUE = "2.1";
    private static final String ZEBI_API_MINOR_VERSION_VALUE = "1";

    // Property names whose values carry a unit
    static List<String> propsWithUnit = Arrays.asList(new String[]{"quotaMetric", "reservationMetric", "recordSize",
            "defaultVolumeSizeUnit", "defaultVolumeBlockSize", "blockSize", "volSizeUnit"});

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


    @Override
    public List<ITView_V2_1> getVolumeITView(String datasetPath) {
        // A null volume becomes a not-found error. Views with a missing SAN group are logged and
        // left out, so the result may be shorter than the volume's view list.
        Volume vol = getVolumeFromDatasetName(datasetPath);
        
        if (vol == null) {
            throw new ZebiException("Cannot find the specified volume '" + datasetPath + "'.", 
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        } else {
            List<ITView> views = vol.getViewList();
            List<ITView_V2_1> publicViews = new ArrayList<ITView_V2_1>();
            for (ITView view : views) {
                ITView_V2_1 publicView = getITViewV2_1(view);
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
        return getProjectITViews(datasetPath, true);
    }

    @Override
    public List<ITView_V2_1> getProjectDefaultFcITView(String datasetPath) {
        return getProjectITViews(datasetPath, false);
    }

    @Override
    public List<Pool> getLightPoolList(boolean includeSystemPool) {
        return poolService.getLightPoolListHA(includeSystemPool);
    }

    @Override
    public List<SubProject> getLightShareAndVolumeList(com.selsario.skywalk.project.dto.Project project) {
        return subprojectService.getLightShareAndVolumeListHA(project);
    }

    @Override
    public boolean dataSetPathExists(String dataSetPath) {
        return projectService.checkIfDatasetExists(dataSetPath);
    }

    @Override
    protected void validateIscsiInitiatorNameForApi(String initiatorName) {
    	NameFormat.validateIscsiInitiatorName(initiatorName);
    }

    /**
     * iSCSI true reads the project's default iSCSI views, false its default FC views. A missing
     * project raises not-found.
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
        // A project without default views of this kind yields an empty list, not an error.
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
     * Returns null when either SAN group is missing. Callers log such views and leave them out of
     * the result instead of failing.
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

        boolean isIGValid = false;
        boolean isTGValid = false;
        String targetProtocol = "";

        List<TargetGroup> targetGroupList = baseSTMFService.listTargetGroup();
        // The first target group with this exact name decides the protocol used by all checks that
        // follow.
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
        // Any casing of "All" is turned into the keyword. It skips the host group lookup and the
        // protocol comparison, since it matches every protocol.
        if (initiatorGroupName.equalsIgnoreCase("All")) { // API is case insensitive
            initiatorGroupName = "All"; // Force using keywords
            isIGValid = true;
            isProtocolMatching = true; // always matches
        } else {
            List<HostGroup> initiatorGroupList = baseSTMFService.listHostGroup();
            for (HostGroup hg : initiatorGroupList) {
                // Named host groups, unlike the keyword, must match exactly in case, and their
                // protocol must equal the target group's protocol string exactly.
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

        Project project = getProjectFromDatasetPath(datasetPath);
        boolean isProjProcolMatchITViewProtocol = false;
        // The project may list several intended protocols; one case-insensitive match with the
        // target group's protocol is enough.
        for (String protocol : project.getIntendedProtocolList()) {
            if (protocol.equalsIgnoreCase(targetProtocol)) {
                isProjProcolMatchITViewProtocol = true;
            }
        }

        if (!isProjProcolMatchITViewProtocol) {
            throw new ZebiException("Mapping protocol does not match intended project protocol!",
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Project defaults are built with a LUN argument of -1, whereas createMappingForVolume
        // passes the caller's number.
        ITView newView = baseSTMFService.getITView((short)-1, initiatorGroupName, targetGroupName, readOnly);

        // Check duplicate
        if (projectService.validateAddDefaultProjectMapping(project, newView)) {
            throw new ZebiException("Mapping already exists.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }

        // Only the exact, case-sensitive string "iSCSI" lands in the iSCSI list; any other target
        // protocol is added to the FC defaults, although the project protocol check above ignored
        // case.
        if (targetProtocol.equals("iSCSI")) {
            project.getDefaultIscsiViews().add(newView);
        } else {
            project.getDefaultFcViews().add(newView);
        }
        projectService.saveViewPropertiesOfProject(project);

        // Every failure path throws ZebiException, so the only code ever returned is success.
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

        boolean allMapping = false;

        // "All" is a keyword rather than a real host group, so the existence check below is
        // skipped for it and the stored view is compared against the canonical spelling.
        if (initiatorGroupName.equalsIgnoreCase("All")) { // API is case insensitive
            initiatorGroupName = "All"; // Force to use keywords
            allMapping = true;
        }

        com.selsario.skywalk.project.dto.Project project = projectService.getProject(datasetPath);
        if (project == null) {
            throw new ZebiException("Cannot find the specified project '" + datasetPath + "'.", 
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // A null from checkHostGroup means the group does not exist.
        if (!allMapping && null == baseSTMFService.checkHostGroup(initiatorGroupName)) {
            throw new ZebiException("Specified initiator group '" + initiatorGroupName + "' does not exist.",
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        if (null == baseSTMFService.checkTargetGroup(targetGroupName)) {
            throw new ZebiException("Specified target group '" + targetGroupName + "' does not exist.",
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        List<ITView> defaultViews = null;
        // Only "iSCSI" and "FC" select a list, with case respected; any other value, null
        // included, ends in an invalid-argument error before anything is removed.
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
        // The explicit iterator lets the match be removed during the walk without a
        // ConcurrentModificationException. Only the first matching view is removed.
        for (Iterator<ITView> views = defaultViews.iterator(); views.hasNext();) {
            ITView view = views.next();

            HostGroup currHostGroup = view.getHostGroup();
            TargetGroup currTargetGroup = view.getTargetGroup();
            // A view that lacks either SAN group can never match, so it is logged and passed over
            // instead of failing the delete.
            if (currHostGroup == null || currTargetGroup == null) {
                logger.debug("REST: createOrDeleteProjectMapping. " +
                             "Found view with null san group. Project={}, view={}",
                             datasetPath, view);
                continue;
            }
            String currInitiatorGroupName = currHostGroup.getHostGroupName();
            String currTargetGroupName = currTargetGroup.getTargetGroupName();

            if (initiatorGroupName.equals(currInitiatorGroupName) && targetGroupName.equals(currTargetGroupName)) {
                views.remove();
                found = true;
                break;
            }
        }
        if (!found) {
            throw new ZebiException("Did not find the view to delete. Project=" +datasetPath +
                                    " .Initiator group=" + initiatorGroupName +
                                    " .Target group=" + targetGroupName,
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        // Saving happens only after a view was actually removed; a miss has already thrown.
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

        if (initiatorGroupName.equalsIgnoreCase("All")) {
            initiatorGroupName = "All"; // Force using keywords
        }

        Volume vol = getVolumeFromDatasetName(datasetPath);
        if (vol == null) {
            throw new ZebiException("Cannot create mapping. Cannot find volume: " + datasetPath,
                                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        // The cast to short keeps only the low 16 bits of lunNumber, so 70000 reaches the view as
        // 4464 (70000 - 65536) and 40000 as -25536.
        ITView viewToAdd = baseSTMFService.getITView((short)lunNumber, initiatorGroupName, targetGroupName, readOnly);
        // A true result means the view is already on the volume, so nothing is changed.
        if (volumeService.validateAddViewToVolume(vol, viewToAdd)) {
            throw new ZebiException("Mapping already exists.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }

        // The first explicit mapping on a volume that does not override its views sets the flag
        // and writes the whole list, the new view included, in one update. Later mappings go
        // through the single-view add.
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

        SubProject subproject = subProjectService.getSubProject(datasetPath);
        // The type comparison ignores case. A missing path and a path that holds a non-share both
        // count as "no share", and without errorIfNotExist the call reports success without
        // deleting.
        boolean isShare = (subproject != null && subproject.getType().equalsIgnoreCase("SHARE"));

        if (isShare) {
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

        SubProject subproject = subProjectService.getSubProject(datasetPath);
        // A missing path and a path that holds a share both count as "no volume", and without
        // errorIfNotExist the call returns success without deleting.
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

        // Unlike deleteShare and deleteVolume, any existing dataset type is accepted here.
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

        // The clone name is appended to "/export/" below, so "." would give "/export/." and ".."
        // would give "/export/..", which resolve to /export itself and to the root.
        if (cloneName.equals(".") || cloneName.equals("..")) {
            throw new ZebiException("Project clone name can not be '.' or '..'.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // The path must name a project snapshot inside the "Replica" container, and its dataset
        // must exist, before any clone option is set.
        DatasetPath dataset = new DatasetPath(snapshotPath);
        if (!dataset.isProjectSnapshot()) {
            throw new ZebiException("Not a project snapshot path.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        // The null test comes first so a path with no container fails as "Not a replica" instead
        // of raising a NullPointerException. The name must be exactly "Replica".
        if (dataset.getContainerName() == null || !dataset.getContainerName().equals("Replica")) {
            throw new ZebiException("Not a replica project.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        if (!projectService.checkIfDatasetExists(dataset.getDatasetPath())) {
            throw new ZebiException("Dataset does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        CloneOption options = new CloneOption();
        options.setKeepLuGuid(keepLuGuid);
        options.setReadonly(readOnly);
        options.setInherit(inheritSettings);
        options.setSnapshotName(dataset.getSnapshotName());
        options.setTargetProjectName(cloneName);
        options.setTargetProjectMountPoint("/export/" + cloneName);
        // The dataset existence check above does not guarantee this lookup succeeds; a null
        // project falls through to the not-found error at the end.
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
        // Same checks as the project variant, but the path must be a share or volume snapshot.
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
        // A null lookup here falls through to the not-found error after the if block.
        SubProject replicaSubProject = subProjectService.getSubProject(dataset.getDatasetPath());
        if (replicaSubProject != null) {
            snapshotService.cloneReplicaSubProjectSnapshot(replicaSubProject, options);
            return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
        }
        throw new ZebiException("Dataset " + dataset.getDatasetPath() + " does not exist.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }
}
