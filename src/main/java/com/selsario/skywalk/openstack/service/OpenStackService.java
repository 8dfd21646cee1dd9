/*
 * Serves as the storage side of an OpenStack integration on ZFS. It creates, resizes, clones,
 * snapshots and deletes block volumes and file shares, exposes volumes over iSCSI or Fibre
 * Channel, and edits share access rules. Most work is delegated to the v2 public API bean and to
 * the project, subproject, volume, iSCSI, FC and network services, and many methods log a warning
 * and rethrow on failure. Datasets follow the layout pool/Local/project/name, and a missing
 * project is built by createDefaultProject under projectLock. Attach calls run through
 * createNewView, which reuses or adds a SAN view and fills a string map with connection details;
 * the target and mapping lookups are synchronized on the service instance.
 */
package com.selsario.skywalk.openstack.service;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_2;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.api.v2.PublicAPI_V2_8;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.localUserAccounts.dto.LocalUserSearchResult;
import com.selsario.skywalk.service.localUserAccounts.service.LocalUserService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.solaris.lib.stmf.StmfException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring bean registered as "openstackService". The libzfs handle used by the ZFS helper methods
 * is not declared here, so it comes from BaseZFSService.
 */
@Service("openstackService")
public class OpenStackService extends BaseZFSService{

    /**
     * ZFS user property names, in module:property form. Setting one on a dataset tags it with an
     * OpenStack name or a managed flag, and getOpenstackSubProject later searches child datasets
     * by the name tag.
     */
    public static final String OPENSTACK_NAME    = "com.selsario.zebi:openstack_name";
    public static final String OPENSTACK_MANAGED = "com.selsario.zebi:openstack_managed";

    // Params that connect to the iscsi target
    private static final String TARGET_PORTAL = "target_portal";
    /**
     * Keys of the string map that getISCSIMappingForVolume returns: target_portal holds one
     * portal, target_iqn the target name and target_lun the LUN number as text.
     */
    private static final String TARGET_IQN = "target_iqn";
    private static final String TARGET_IQNS = "target_iqns";
    private static final String TARGET_LUN = "target_lun";
    private static final String TARGET_LUNS = "target_luns";

    //Stat score tags
    public static final String TOTAL_CAPACITY_GB = "total_capacity_gb";
    public static final String FREE_CAPACITY_GB = "free_capacity_gb";
    public static final String ALLOCATED_CAPACITY_GB = "allocated_capacity_gb";
    public static final String RESERVED_PERCENTAGE = "reserved_percentage";
    public static final String QOS_SUPPORT = "QoS_support";
    public static final String POOLS = "pools";
    public static final String POOL_NAME = "pool_name";

    /**
     * Prefix for the temporary snapshot that createClonedVolume takes before it clones and then
     * deletes that snapshot.
     */
    public static final String OPENSTACK_INTERNAL = "OpenstackInternal";

    /**
     * target_wwn and initiator_target_map are keys in the map that getFCPortsForVolume returns.
     * Their values are list-like and map-like text built by hand, not Java collections.
     */
    public static final String TARGET_WWN = "target_wwn";
    public static final String TARGET_WWNS = "target_wwns";
    public static final String INITIATOR_TARGET_MAP = "initiator_target_map";

    /**
     * Share type constants
     */
    private static final String CIFS_SHARETYPE = "CIFS";
    private static final String NFS_SHARETYPE = "NFS";

    /**
     * Share access Keys
     */
    private static final String ACCESS_IP = "ip";
    /**
     * Values and keys used in the access rule maps. access_type is "ip" or "user", accessTo is a
     * host or user name and accessLevel is an access mode.
     */
    private static final String ACCESS_USER = "user";
    private static final String ACCESS_TYPE = "access_type";
    private static final String ACCESS_TO = "accessTo";
    private static final String ACCESS_LEVEL = "accessLevel";

    /**
     * Record size for new projects and shares, read from the openstack.dataset.recordsize
     * configuration property and passed through unchanged as a string.
     */
    @Value("${openstack.dataset.recordsize}")
    private String RECORD_SIZE;

    /**
     * Guards only the check-then-create step for default projects in createVolume and createShare.
     * It is separate from the instance monitor that the synchronized methods use, so creating a
     * project does not block the mapping lookups.
     */
    private final Object projectLock = new Object();

    @Logging
    private Logger logger;

    @Autowired
    private SubProjectService subprojectService;

    @Autowired
    private VolumeService volumeService;

    @Autowired
    private IscsiService iscsiService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private FcService fcService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private BaseStmfService baseSTMFService;

    /**
     * Entry point for almost every volume, snapshot, share, initiator group and network ACL
     * operation. Its errors, mostly ZebiException, pass back to the callers here.
     */
    @Autowired
    private PublicAPI_V2_8 v2;

    @Autowired
    private LocalUserService localUserService;


    /*------------------------------------------------------------------------------------------------------
    Custom ZFS specific user methods
    ------------------------------------------------------------------------------------------------------*/

    public void setSubprojectOpenstackName(String dataSetPath, String name){
        // Each ZFS helper opens the dataset, reads or writes one user property and disposes the
        // handle. A failing open or property call throws before dispose runs.
        ZFSObject zfsObject = libzfs.open(dataSetPath);
        zfsObject.setProperty(OPENSTACK_NAME, name);
        zfsObject.dispose();
    }

    public String getSubprojectOpenstackName(String dataSetPath){
        ZFSObject zfsObject = libzfs.open(dataSetPath);
        String name = zfsObject.getUserProperty(OPENSTACK_NAME);
        zfsObject.dispose();
        return name;
    }

    public void setOpenstackManaged(String dataSetPath, boolean isManaged){
        ZFSObject zfsObject = libzfs.open(dataSetPath);
        // Stored as the literal text "true" or "false", because ZFS user properties hold only
        // strings.
        if (isManaged){
            zfsObject.setProperty(OPENSTACK_MANAGED, "true");
        } else {
            zfsObject.setProperty(OPENSTACK_MANAGED, "false");
        }

        zfsObject.dispose();
    }

    public boolean isOpenstackManaged(String dataSetPath){
        ZFSObject zfsObject = libzfs.open(dataSetPath);
        String result = zfsObject.getUserProperty(OPENSTACK_MANAGED);
        zfsObject.dispose();
        // A missing property (null) or any text other than "true" in any letter case counts as not
        // managed. For example "TRUE" gives true and "yes" gives false.
        if (result != null && result.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }


    public SubProject getOpenstackSubProject(String openstackName, String poolName, String projectName) {
        SubProject sp = null;
        // The project dataset is built as pool/Local/project, the same layout that
        // createDefaultProject uses. For example pool "p1" and project "os" give "p1/Local/os".
        String projectZfsDataSetName = poolName + '/' + "Local" + '/' + projectName;
        ZFSObject zfsObject = libzfs.open(projectZfsDataSetName);

        List<ZFSObject> list = zfsObject.filesystems();

        // Scans only the direct child filesystems of the project. The first child whose
        // openstack_name equals the requested name is loaded through subprojectService, and the
        // method returns null when no child matches. Each child handle is disposed in both
        // branches before the loop moves on or stops.
        for (ZFSObject z : list) {
            String name = z.getUserProperty(OPENSTACK_NAME);
            if (name != null && name.equals(openstackName)) {
                String zfsDatasetName = z.getName();
                sp = subprojectService.getSubProject(zfsDatasetName);
                z.dispose();
                break;
            }
            z.dispose();
        }

        zfsObject.dispose();
        return sp;
    }

    /*------------------------------------------------------------------------------------------------------
    Base service methods
    ------------------------------------------------------------------------------------------------------*/

    public synchronized void resizeVolume(String path, String newSize, String unit){
        try {
            // getVolume casts the subproject to Volume, so a path that points at a share fails
            // here with a ClassCastException. The catch below turns that into a ZebiException.
            Volume vol = getVolume(path);
            // The current size is taken from the configured volume size, not from the allocated
            // size.
            double oldSize = convertToBytes(vol.getVolSize(), vol.getVolSizeUnit());
            // Both sizes are turned into bytes before they are compared, so the units may differ.
            // The new size is stored in the unit the caller gave, not converted.
            double dNewSizeNumber = Double.parseDouble(newSize);

            double dNewSize = convertToBytes(dNewSizeNumber , unit);

            // Only strict growth is accepted. A 10 GiB volume asked for "20" GiB is saved, while
            // "10" GiB, or any smaller size, takes the else branch.
            if (oldSize < dNewSize){

                vol.setVolSize(dNewSizeNumber);
                vol.setVolSizeUnit(unit);
                volumeService.saveVolume(vol);
                return;
            } else {
                throw new ZebiException("New size has to be greater than the current size.");
            }

        } catch (Exception ze) {
            // Every failure lands here, including the "greater than" error thrown just above and a
            // NumberFormatException from a non-numeric newSize. It is logged and rethrown as a
            // ZebiException whose message has the path and requested size prepended.
            String err = "Can't resize volume" + path + " with size " + newSize + unit + ": " + ze.getMessage();
            logger.warn(err);
            throw new ZebiException(err);
        }
    }

    public Volume getVolume(String path){
        SubProject subProject = subprojectService.getSubProject(path);
        // Does not check the type: a null subproject is returned as null, and a subproject that is
        // not a Volume causes a ClassCastException.
        return (Volume) subProject;
    }

    /*------------------------------------------------------------------------------------------------------
    ISCSIConnector methods
    ------------------------------------------------------------------------------------------------------*/

    /**
     * Method that returns the target portals to be used in iscsi connection. With the target_iqn param this
     * should be enough info to initiate an iscsi connection.
     *
     * @param zfsDataPath Zfs path to the volume
     * @return the distinct portals of the iscsi targets the volume is visible on
     */
    public List<String> getVolumeIscsiPortAndAddress(String zfsDataPath) {
        // Collects the targets whose target group matches one of the volume's views, then flattens
        // their portal tags into one list without duplicates.
        List<IscsiTarget> list = getIscsiTargetListForVolume(getVolume(zfsDataPath));
        return getIpListForTargets(list);
    }


    public synchronized List<IscsiTarget> getIscsiTargetListForProject(String zfsDataPath){
        Project project = projectService.getProject(zfsDataPath);
        return iscsiService.getIscsiTargetListForProject(project);
    }

    protected List<String> getIpListForTargets(List<IscsiTarget> tarList){
        List<String> ipList = new ArrayList<>();
        for (IscsiTarget iscsiTarget : tarList) {
                ipList.addAll(iscsiTarget.getTpgTagList());
        }
        // The LinkedHashSet removes repeated portals and keeps first-seen order. For example,
        // targets tagged [a, b] and [b, c] give [a, b, c].
        return new ArrayList(new LinkedHashSet(ipList));
    }


    /**
     * Holds the instance monitor while it walks the full target list. A null list from
     * iscsiService gives an empty result rather than an exception.
     */
    protected synchronized List<IscsiTarget> getIscsiTargetListForVolume(Volume vol) {
        List<IscsiTarget> iscsiTargetList = new ArrayList<IscsiTarget>();
        List<IscsiTarget> fullIscsiTargetList = iscsiService.getIscsiTargetList();

        if (fullIscsiTargetList != null) {
            for (IscsiTarget iscsiTarget : fullIscsiTargetList) {
                // The target's group is looked up by name through iscsiService on each iteration,
                // so this costs one lookup per target. Targets with no linked group are skipped.
                TargetGroup tg = iscsiService.getTargetGroupLinkedToTarget(iscsiTarget.getTargetName());

                if (tg != null) {
                    // The break stops after the first matching view, so a target is added once
                    // even when several views share its target group.
                    for (ITView iscsiView : vol.getViewList()) {

                        if (iscsiView.getTargetGroup().getTargetGroupName().equals(tg.getTargetGroupName())) {
                            iscsiTargetList.add(iscsiTarget);
                            break;
                        }
                    }
                }
            }
        }
        return iscsiTargetList;
    }

    /*------------------------------------------------------------------------------------------------------
    API V2 methods
    ------------------------------------------------------------------------------------------------------*/

    public synchronized Map<String, String> getISCSIMappingForVolume(String zfsDataPath, IPublicAPI_V1_0.IscsiInitiator_V1_0 iscsiInitiator){

        try {
            Volume volume = getVolume(zfsDataPath);
            boolean found  = false;

            Map<String, String> mapping = new HashMap<>();

            List<IscsiTarget> fullIscsiTargetList = iscsiService.getIscsiTargetList();

            // Looks first for an existing iSCSI view open to the host group "All". Only when none
            // exists is a new view created for the calling initiator, and both paths write into
            // the same mapping map.
            found = getALLMappingIfExists(volume, fullIscsiTargetList, mapping);

            // createNewView does the initiator registration, view saving and mapping fill. Its
            // errors arrive as ZebiException and are logged and rethrown by the catch below.
            if (!found) {
                createNewView(volume, fullIscsiTargetList, true, iscsiInitiator, mapping);
            }
            return mapping;

        } catch (Exception e) {
            logger.warn("OpenStack method getISCSIMappingForVolume threw error: " + e.getMessage());
            throw e;
        }
    }

    private boolean getALLMappingIfExists(Volume volume, List<IscsiTarget> fullIscsiTargetList, Map<String,
            String> mapping){
        boolean found = false;
        // The loop over views does not stop at a match, so when several views qualify the last one
        // sets the three mapping entries. Views without a target group are skipped.
        for (ITView iscsiView : volume.getViewList()) {
            TargetGroup iscsiViewTargetGroup = iscsiView.getTargetGroup();
            if (iscsiViewTargetGroup != null) {
                // Only views whose target group is meant for iSCSI and whose host group is named
                // "All" count as reusable. A view limited to one initiator group is ignored here.
                if (iscsiViewTargetGroup.getIntendedProtocol().equals("iSCSI") && iscsiView.getHostGroup().getHostGroupName().equals("All") ){
                    for (IscsiTarget iscsiTarget : fullIscsiTargetList) {
                        TargetGroup targetGroup = iscsiTarget.getTargetGroup();
                        if (targetGroup != null) {
                            if (targetGroup.getTargetGroupName().equals(iscsiViewTargetGroup.getTargetGroupName())) {
                                found = true;
                                // The portal is the first TPG tag of the matching target, so a
                                // target with an empty tag list causes an
                                // IndexOutOfBoundsException at get(0).
                                mapping.put(TARGET_PORTAL, iscsiTarget.getTpgTagList().get(0));
                                mapping.put(TARGET_IQN, iscsiTarget.getTargetName());
                                mapping.put(TARGET_LUN, String.valueOf(iscsiView.getLunNbr()));
                                break;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Serves both protocols. For iSCSI it needs fullIscsiTargetList and iscsiInitiator. For FC
     * both may be null, and mapping must already hold "wwpns", which getFCPortsForVolume puts in
     * before calling.
     */
    private void createNewView(Volume volume, List<IscsiTarget> fullIscsiTargetList, boolean iSCSI, IPublicAPI_V1_0.IscsiInitiator_V1_0
            iscsiInitiator, Map<String, String> mapping) {

        try {
            String targetGroupName = null;

            if (iSCSI) {
                // The pool's default iSCSI target supplies the target group, and it must have at
                // least one TPG tag. Without one, the error below names the pool and the target,
                // or NULL when no default target exists.
                IscsiTarget defTarget = poolService.getDefaultIscsiTarget(volume.getPoolName());
                if (defTarget == null || defTarget.getTpgTagList().size() == 0) {
                    String err = String.format("Default iSCSI target belonging to pool: %s named: %s needs to have a " +
                                    "floating ip configured and must bind to it.", volume.getPoolName(), defTarget ==
                            null ? "NULL" : defTarget.getTargetName());
                    logger.warn(err);
                    throw new ZebiException(err);
                }
                targetGroupName = defTarget.getTargetGroup().getTargetGroupName();
            } else {
                // The FC path starts from this fixed group name, and findFCInitiatorGroup may
                // replace it with the target group of a matching remote port.
                targetGroupName = "default-fc-target-group";
            }
            if (targetGroupName == null) {
                throw new ZebiException(String.format("Need to have default target group for pool %s", volume.getPoolName()));
            }
            String initiatorGroupName = "";
            if (iSCSI) {
                initiatorGroupName = addISCSIInitiatorAndGroup(iscsiInitiator);
            } else {
                // groups[0] is the initiator group and groups[1] the target group that
                // findFCInitiatorGroup settled on.
                String[] groups = findFCInitiatorGroup(mapping.get("wwpns"), targetGroupName);
                initiatorGroupName = groups[0];
                targetGroupName = groups[1];
            }
            List<ITView> oldViews = volume.getViewList();
            ITView newView = baseSTMFService.getITView(initiatorGroupName, targetGroupName);
            // Works only when the built view is not already in the volume's list; this depends on
            // how ITView defines equality. Otherwise nothing is saved and the existing list is
            // used for the mapping.
            if (!oldViews.contains(newView)) {
                String oldProtocol = volume.getProtocol();
                String newProtocol = iSCSI? "iSCSI": "FC";
                // A change of protocol saves the whole volume at once, with the new view added,
                // the protocol switched and edit and override turned on. When the protocol is
                // unchanged, the volume is saved with override set and the view is then added
                // through addViewToVolume, which returns the updated list.
                if (!oldProtocol.equals(newProtocol)) {
                    oldViews.add(newView);
                    volume.setProtocol(newProtocol);
                    volume.setEdit(true);
                    volume.setOverrideViews(true);
                    volume.setViewList(oldViews);
                    volumeService.saveVolume(volume);
                } else {
                    // setOverrideViews(true) is saved before addViewToVolume runs, so the view is
                    // added to a volume that already carries its own views instead of inheriting
                    // them.
                    volume.setOverrideViews(true);
                    volumeService.saveVolume(volume);
                    oldViews = volumeService.addViewToVolume(newView, volume);
                }
            }
            if(iSCSI){
                // Fill the mapping
                for (ITView view : oldViews) {
                    // Replaces newView with the stored view that has the same target and host
                    // group names, so the LUN number written to the mapping is the stored one and
                    // not that of the freshly built view. Views with a missing group throw a
                    // NullPointerException, which is swallowed so the scan can go on.
                    try {
                        if (newView.getTargetGroup().getTargetGroupName().equals(view.getTargetGroup()
                                .getTargetGroupName()) && newView.getHostGroup().getHostGroupName().equals(view
                                .getHostGroup().getHostGroupName())) {
                            newView = view;
                            break;
                        }
                    } catch (NullPointerException e) {
                        // in case the view is not well defined.
                    }
                }

                // Finds the first target whose group matches the view and copies its first portal,
                // its name and the view's LUN into the mapping. When no target matches, the
                // mapping stays empty.
                for (IscsiTarget iscsiTarget : fullIscsiTargetList) {
                    TargetGroup targetGroup = iscsiTarget.getTargetGroup();
                    if (targetGroup != null) {
                        if (targetGroup.getTargetGroupName().equals(newView.getTargetGroup().getTargetGroupName())) {
                            mapping.put(TARGET_PORTAL, iscsiTarget.getTpgTagList().get(0));
                            mapping.put(TARGET_IQN, iscsiTarget.getTargetName());
                            mapping.put(TARGET_LUN, String.valueOf(newView.getLunNbr()));
                            break;
                        }
                    }
                }
            }
        } catch (ZebiException | StmfException e) {
            // Only ZebiException and StmfException are rewrapped here, with the dataset name added
            // to the message. Other runtime exceptions, such as an IndexOutOfBoundsException from
            // a target with no portals, pass up unchanged.
            String err = String.format("Error adding view for luName %s: %s", volume.getZfsDataSetName(),
                    e.getMessage());
            logger.warn(err);
            throw new ZebiException(err);
        }
    }

    /**
     * Registers the initiator with iSCSI, makes sure its own initiator group exists and adds the
     * initiator to it. The group name is the initiator name followed by "-group", so "host1" gives
     * "host1-group".
     */
    private String addISCSIInitiatorAndGroup(IPublicAPI_V1_0.IscsiInitiator_V1_0 iscsiInitiator) {
        String initiatorName = iscsiInitiator.initiatorName;
        String chapUserName = iscsiInitiator.chapUserName;
        String chapSecret = iscsiInitiator.chapSecret;
        NameFormat.validateIscsiInitiatorName(initiatorName);
        // CHAP fields are validated only when at least one of them is given. Both empty or null
        // skips CHAP validation, and they are then saved as empty strings.
        if (!StringUtil.isEmpty(chapUserName) || !StringUtil.isEmpty(chapSecret)) {
            NameFormat.validateChapAuthenticationUsername(chapUserName);
            NameFormat.validateChapAuthenticationSecret(chapSecret);
        }
        IscsiInitiator ii = new IscsiInitiator();
        ii.setInitiatorName(initiatorName);
        ii.setChapUserName(chapUserName == null ? "" : chapUserName);
        ii.setChapSecret(chapSecret == null ? "" : chapSecret);
        // The initiator is saved and updateCCR is called before any group work. A failure in
        // either is rethrown as a ZebiException that keeps only the message.
        try {
            iscsiService.saveIscsiInitiator(ii, false, true);
            iscsiService.updateCCR();
        } catch (Exception ex) {
            throw new ZebiException(ex.getMessage());
        }

        // Add initiator and group
        String initiatorGroupName = String.format("%s-group", iscsiInitiator.initiatorName);
        // If creation fails but the group exists on a second check, for example because another
        // caller made it in between, the error is ignored. Otherwise the original exception is
        // rethrown.
        if (!v2.initiatorGroupExists(initiatorGroupName)) {
            try {
                v2.createInitiatorGroup(initiatorGroupName);
            } catch (Exception e) {
                if (!v2.initiatorGroupExists(initiatorGroupName)) {
                    throw e;
                }
            }
        }
        v2.addInitiatorToInitiatorGroup(iscsiInitiator.initiatorName, initiatorGroupName);
        return initiatorGroupName;
    }

    /**
     * Picks the initiator and target group for the FC view from the caller's WWPNs. It returns a
     * two-element array, initiator group first. A null wwpns throws a NullPointerException at
     * toLowerCase.
     */
    private String[] findFCInitiatorGroup(String wwpns, String targetGroupName){
        // The comma-separated WWPNs and each remote port WWN are lowercased before comparing.
        // Spaces are not trimmed, so "a, b" yields " b", which does not match.
        List<String> wwnList = Arrays.asList(wwpns.toLowerCase().split(","));
        String initiatorGroupName = "OpenStack";
        List<FcRemoteHbaPort> fcRemotePortUniqueList = fcService.getFcRemotePortUniqueList();
        // find the host and pair with the target port.
        for (FcRemoteHbaPort fcRemoteHbaPort : fcRemotePortUniqueList){
            // Each matching port with no host group is added to the shared "OpenStack" group,
            // created on first need, and the scan goes on. A match that has a host group takes
            // that group's name.
            if (wwnList.contains(fcRemoteHbaPort.getPortWWN().toLowerCase())) {
                HostGroup hostGroup = fcRemoteHbaPort.getHostGroup();
                if (hostGroup == null) {
                    if (!v2.initiatorGroupExists(initiatorGroupName)){
                        v2.createInitiatorGroup(initiatorGroupName);
                    }
                    v2.addInitiatorToInitiatorGroup(fcRemoteHbaPort.getPortWWN(), initiatorGroupName);
                 } else {
                    // The host group name is kept even when the port has no target group; the
                    // exception skips only the target group update and moves to the next port. The
                    // loop ends at the first port that has both groups.
                    initiatorGroupName = hostGroup.getHostGroupName();
                    try {
                        String tgroupName = fcRemoteHbaPort.getTargetGroup().getTargetGroupName();
                        targetGroupName = tgroupName;
                     } catch (Exception e){
                        // no target group on this port, keep looking
                        continue;
                    }
                    break;
                }
            }
        }
        // With no matching port the defaults come back unchanged, "OpenStack" and the caller's
        // target group, even if the "OpenStack" group was never created.
        return new String[] {initiatorGroupName, targetGroupName};
    }

    /**
     * Returns the FC connection details for a volume as a string map: target_lun from
     * getFCListForVolume, target_wwn with the local port WWNs, and initiator_target_map keyed by
     * remote WWN.
     */
    public Map<String, String> getFCPortsForVolume(String zfsDataPath, String wwpns){
        try{
            Map<String, String> mapping = new HashMap<>();
            Map<String, List<String>> initiatorTargetMap = new HashMap<>();
            List<String> wwns = new ArrayList<>();
            // "wwpns" travels through the mapping map into createNewView, which reads it to pick
            // the groups. It is removed afterwards so it does not appear in the result.
            mapping.put("wwpns", wwpns);
            List<FcHbaPort> fcListForVolume = getFCListForVolume(getVolume(zfsDataPath), mapping );
            mapping.remove("wwpns");
            for (FcHbaPort fcHbaPort : fcListForVolume) {
                wwns.add(fcHbaPort.getPortWWN());
                for (FcRemoteHbaPort fcRemoteHbaPort : fcHbaPort.getRemotePorts()) {
                    addTargetToInitiatorMap(initiatorTargetMap, fcRemoteHbaPort.getPortWWN(), fcHbaPort.getPortWWN());
                }
            }
            // Add a json representation of the target.
            StringBuilder targetWWN = new StringBuilder();
            // Each local port WWN is written as quoted text, so the value is list-shaped text
            // rather than a Java list.
            targetWWN.append("[" );
            for (String wwn : wwns){
                targetWWN.append("\"" + wwn + "\"," );
            }
            targetWWN.append("]");

            mapping.put(TARGET_WWN, targetWWN.toString());
            StringBuilder targetMap = new StringBuilder();
            targetMap.append("{");
            // add a json representation of the initiator to target map
            for (String initiator : initiatorTargetMap.keySet()){
                // Keys come from a HashMap, so the order of initiators in the text is not fixed
                // between calls.
                targetMap.append("\"" + initiator + "\":");
                targetWWN = new StringBuilder();
                targetWWN.append("[" );
                for (String wwn : initiatorTargetMap.get(initiator)){
                    targetWWN.append("\"" + wwn + "\"," );
                }
                targetWWN.append("],");
                targetMap.append(targetWWN.toString());
            }
            targetMap.append("}");
            mapping.put(INITIATOR_TARGET_MAP, targetMap.toString());

            return mapping;
        } catch (Exception e) {
            logger.warn("getFCPortsForVolume threw error: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Gets or creates the target list for an initiator and appends the target. The same target
     * added twice for one initiator appears twice.
     */
    private void addTargetToInitiatorMap(Map<String, List<String>> initiatorTargetMap, String initiator, String target){
        List<String> targetList;
        if (initiatorTargetMap.containsKey(initiator)){
            targetList = initiatorTargetMap.get(initiator);
        } else {
            targetList = new ArrayList<>();
            initiatorTargetMap.put(initiator, targetList);
        }
        targetList.add(target);
    }


    /**
     * Creates or reuses the FC view first, then collects the local HBA ports whose linked target
     * group matches any of the volume's views.
     */
    protected synchronized List<FcHbaPort> getFCListForVolume(Volume vol, Map<String, String> mapping){

        List<FcHbaPort> fcHbaPorts = new ArrayList<>();
        // Both the target list and the initiator are null for FC. createNewView reads only
        // mapping.get("wwpns") on this path.
        createNewView(vol, null, false, null, mapping);

        List<FcHbaPort> fcServiceFcHbaPortList = fcService.getFcHbaPortList();

        if (fcServiceFcHbaPortList != null) {

            for (FcHbaPort fcHbaPort : fcServiceFcHbaPortList) {

                TargetGroup tg = fcService.getTargetGroupLinkedToTarget(fcHbaPort.getTargetName());
                if (tg != null) {
                    // The volume is reloaded so the scan sees the view that createNewView just
                    // saved. The reload runs once per port that has a target group.
                    vol = getVolume(vol.getZfsDataSetName());

                    for (ITView fcView : vol.getViewList()) {
                        if (fcView.getTargetGroup().getTargetGroupName().equals(tg.getTargetGroupName())) {
                            fcHbaPorts.add(fcHbaPort);
                            // The LUN of the matching view overwrites any earlier value, so when
                            // several ports match, the last port's view sets target_lun.
                            mapping.put(TARGET_LUN, String.valueOf(fcView.getLunNbr()));
                            break;
                        }
                    }
                }
            }
        }
        return fcHbaPorts;
    }

    /**
     * Existence is checked again inside projectLock so that only one caller creates the project.
     * Any failure to create it is logged, and the volume creation is still attempted.
     */
    public int createVolume(IPublicAPI_V1_0.Volume_V1_0 volume, boolean inheritSANViewSettingsFromProject){
        // If project not found create a new one.
        if (!projectService.dataSetPathExists(volume.datasetPath)) {
            // The unlocked check skips the lock in the common case where the project already
            // exists.
            try {
                synchronized (projectLock) {
                    if (!projectService.dataSetPathExists(volume.datasetPath)) {
                        createDefaultProject(volume.poolName, volume.projectName);
                    }
                }
            } catch (Exception e) {
                // A failed project creation is only logged, so v2.createVolume still runs and
                // reports its own error if the project is missing.
                logger.error("Creation of project {} failed", volume.datasetPath, e);
            }
        }
        try {
            // The volume itself is created by the v2 API, which receives the inherit flag
            // unchanged. Its errors are logged and rethrown.
            return v2.createVolume(volume, inheritSANViewSettingsFromProject);
        } catch (Exception e) {
            logger.warn("OpenStack method createVolume threw error: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Builds a project at pool/Local/project with a fixed set of defaults and saves it. The
     * returned result string is ignored by both callers.
     */
    private String createDefaultProject(String poolName, String projectName) {
        Project p = new Project();
        p.setPurpose("custom");
        p.setPoolName(poolName);
        p.setProjectName(projectName);
        p.setEdit(false);
        p.setLocalDataset(true);
        // The mount point is "/export/" plus the project name, so project "os" mounts at
        // /export/os. createShare later reads the actual ZFS mount point from the dataset rather
        // than this value.
        p.setMountPoint("/export/" + projectName);
        List<String> intendedProtocolList = new ArrayList<String>();
        p.setIntendedProtocolList(intendedProtocolList);
        p.setCompression("lz4");
        p.setQuota(1.0);
        p.setQuotaMetric("GiB");
        p.setReservation(1.0);
        p.setReservationMetric("GiB");
        p.setDedup("on");
        p.setCopies("1");
        p.setPrimaryCache("all");
        p.setReadonly("off");
        p.setSecondaryCache("all");
        p.setLogbias("latency");
        // Must match the pool/Local/project layout that createVolume, createShare and
        // getOpenstackSubProject assume.
        p.setZfsDataSetName(poolName + "/" + "Local" + "/" + projectName);
        p.setSharenfs("off");
        p.setSharesmb("off");
        p.setAclInherit("on");
        p.setAclMode("passthrough");
        // The record size comes from configuration. The default volume size of 1.0 GiB and block
        // size of 32KiB are fixed here.
        p.setRecordSize(RECORD_SIZE);
        p.setDefaultVolumeSize(1.0);
        p.setDefaultVolumeSizeUnit("GiB");
        p.setDefaultVolumeBlockSize("32KiB");

        return projectService.saveGeneralPropertiesOfProject(p);
    }

    /**
     * Uses the configured volume size and unit, as resizeVolume does when it compares sizes.
     */
    public String getVolumeSizeinGB(String zfsDataPath) {
        try {
            Volume volume = getVolume(zfsDataPath);
            Double size = volume.getVolSize();
            String size_unit = volume.getVolSizeUnit();
            // Conversion is done by SizeUtil.convertUnitToGB, and the double is turned into text
            // with String.valueOf, so a whole number prints with a trailing ".0".
            return String.valueOf(getGBFromVariousScales(size, size_unit));
        } catch (Exception e) {
            logger.warn("OpenStack method getVolumeSizeinGB threw error: " + e.getMessage());
            throw e;
        }
    }


    /**
     * Thin wrapper so byte totals and stored volume sizes go through one conversion path.
     */
    private double getGBFromVariousScales(Double size, String units){
        return SizeUtil.convertUnitToGB(size, units);
    }


    public Map<String, Object> getArrayStats() {
        try {
            // "pools" maps to a list.

            IPublicAPI_V1_0.Pool_V1_0[] pools = v2.listPools();
            // Totals are summed in bytes as doubles and converted once at the end, rather than
            // adding the per-pool GB values.
            double totalSize = 0;
            double freeSize = 0;
            HashMap<String, Object> stats = new HashMap<String, Object>();
            ArrayList<HashMap<String, Object>> poolList = new ArrayList<HashMap<String, Object>>();
            // An empty pool array gives an empty pools list and totals converted from zero bytes.
            for (IPublicAPI_V1_0.Pool_V1_0 pool : pools) {
                HashMap<String, Object> currentPool = new HashMap<String, Object>();
                currentPool.put(POOL_NAME, pool.name);

                long size = pool.totalSize;
                totalSize += size;
                long free = pool.availableSize;
                freeSize += free;

                currentPool.put(TOTAL_CAPACITY_GB, getGBFromVariousScales((double) size, "B"));
                currentPool.put(FREE_CAPACITY_GB, getGBFromVariousScales((double) free, "B"));
                // Allocated capacity, reserved percentage and QoS support are fixed values, the
                // same for every pool.
                currentPool.put(ALLOCATED_CAPACITY_GB, 0);
                currentPool.put(RESERVED_PERCENTAGE, 0);
                currentPool.put(QOS_SUPPORT, false);
                poolList.add(currentPool);
            }
            stats.put(POOLS, poolList);
            stats.put(TOTAL_CAPACITY_GB, getGBFromVariousScales(totalSize, "B"));
            stats.put(FREE_CAPACITY_GB, getGBFromVariousScales(freeSize, "B"));
            return stats;
        } catch (Exception e) {
            logger.warn("OpenStack method getArrayStats threw error: " + e.getMessage());
            throw e;
        }
    }

    public void createClonedVolume(IPublicAPI_V1_0.Volume_V1_0 sourceVolume, IPublicAPI_V1_0.Volume_V1_0 destVolume)  {
        try {
            // The timestamp has one-second resolution and becomes part of the temporary snapshot
            // name, for example "OpenstackInternal" followed by year.month.day.hour.minute.second.
            String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
            v2.createVolumeSnapshot(sourceVolume, OPENSTACK_INTERNAL + timeStamp, false);
            // The full snapshot path is pool/Local/project/volume@ followed by "Manual-V-" and the
            // requested snapshot name. The part before '@' is the volume path that the status call
            // below needs.
            String snapshotPath = String.format("%s/%s/%s/%s@Manual-V-%s%s", sourceVolume.poolName,
                    "Local", sourceVolume.projectName, sourceVolume.name, OPENSTACK_INTERNAL, timeStamp );
            // The snapshot is taken by a worker: the clone waits until it stands.
            while (v2.getVolumeSnapshotCreationStatus(snapshotPath.substring(0, snapshotPath.indexOf('@')), OPENSTACK_INTERNAL + timeStamp)
                    .snapshotProgressStatus == IPublicAPI_V1_2.SnapshotProgressStatus.SNAPSHOT_PROGRESS_STATUS.INPROGRESS) {
                // Checks the status every 200,000,000 ns, that is every 0.2 s, for as long as it
                // reports INPROGRESS. There is no limit on how long it waits.
                java.util.concurrent.locks.LockSupport.parkNanos(200000000L);
            }
            // The clone inherits views from the source volume and not from the project. After
            // cloning, the temporary snapshot is deleted.
            v2.cloneVolumeSnapshot(snapshotPath, destVolume.name, true, false);
            // Delete the temporary snapshot.
            v2.deleteSnapshots(new String[]{snapshotPath}, false, true);
        } catch (Exception e) {
            logger.warn("OpenStack method createClonedVolume threw error: " + e.getMessage());
            throw e;
        }
    }

    public void deleteVolume(String datasetPath, boolean recursive, boolean errorIfNotExist){
        try{
            ZebiException exception = null;
            // Makes up to five attempts and sleeps 2 s after each failure that is not "resource
            // not found", including the last. The worst case therefore waits 10 s before the final
            // error is thrown.
            for (int i = 0; i < 5 ; i++) {
                try {
                    v2.deleteVolume(datasetPath, recursive, errorIfNotExist, false);
                    exception = null;
                    break;
                } catch (ZebiException e) {
                    exception = e;
                    // An interrupt during the sleep becomes a RuntimeException. That is caught by
                    // the outer catch, logged and rethrown.
                    if ( !ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.equals(e.getZebiErrorCode()) ){
                        logger.warn("OpenStack method deleteVolume threw error, sleeping and retrying: " + e.getMessage());
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            throw new RuntimeException(e1);
                        }
                    } else {
                        // A not-found error does not stop the loop. When errorIfNotExist is false
                        // it is cleared, so the method ends without an error even if later
                        // attempts also report not found.
                        if (ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND.equals(e.getZebiErrorCode())) {
                            if (errorIfNotExist == false) {
                                exception = null;
                            }
                        }
                    }
                }
            }
            // Only the error from the last attempt is thrown. A success on any attempt resets it
            // to null and leaves the loop.
            if (exception != null){
                throw exception;
            }

        } catch (Exception e){
            logger.warn("OpenStack method deleteVolume threw error: " + e.getMessage());
            throw e;
        }
    }


    /**
     * Thin wrapper over the v2 snapshot call, with the quiesce flag passed unchanged.
     */
    public void createVolumeSnapshot(IPublicAPI_V1_0.Volume_V1_0 volume, String snapshotName, boolean quiesce) {
        try {
            v2.createVolumeSnapshot(volume, snapshotName, quiesce);
        } catch (Exception e) {
            logger.warn("OpenStack method createVolumeSnapshot threw error: " + e.getMessage());
            throw e;
        }
    }

    public IPublicAPI_V1_2.SnapShotDeletionStatus deleteVolumeSnapshot(String volumeSnapshotPath, boolean recursive) {
        try {
            return v2.deleteVolumeSnapshot(volumeSnapshotPath, recursive);
        } catch (Exception e) {
            // A failed delete counts as success when the snapshot path no longer exists, so
            // deleting a snapshot that is already gone returns SUCCESS. A failure while the path
            // still exists is logged and rethrown.
            if (v2.dataSetPathExists(volumeSnapshotPath)) {
                logger.warn("OpenStack method deleteVolumeSnapshot threw error: " + e.getMessage());
                throw e;
            } else {
                IPublicAPI_V1_2.SnapShotDeletionStatus deletionStatus = new IPublicAPI_V1_2.SnapShotDeletionStatus();
                deletionStatus.snapshotDeletionStatus = IPublicAPI_V1_2.SnapShotDeletionStatus.SNAPSHOT_DELETION_STATUS.SUCCESS;
                return deletionStatus;
            }
        }
    }

    /**
     * Delegates to v2 with both inherit flags unchanged. Failures are logged and rethrown.
     */
    public void cloneVolumeSnapshot(String snapshotPath, String cloneName, boolean inheritViewsFromVolume, boolean
            inheritViewsFromProject) {
        try {
            v2.cloneVolumeSnapshot(snapshotPath, cloneName, inheritViewsFromVolume, inheritViewsFromProject);
        } catch (Exception e) {
            logger.warn("OpenStack method cloneVolumeSnapshot threw error: " + e.getMessage());
            throw e;
        }
    }

    /*
    *
    * API V2 Share methods
    *
    * */

    public String createShare(String poolName, String projectName, String shareName, String shareType) {

        try {

            // The project path follows pool/Local/project. A missing project is made with the same
            // double-checked projectLock step as createVolume, and a failure there is only logged.
            String datasetPath = String.format("%s/%s/%s", poolName, "Local", projectName);
            // If project not found create a new one.
            if (!projectService.dataSetPathExists(datasetPath)) {
                try {
                    synchronized (projectLock) {
                        if (!projectService.dataSetPathExists(datasetPath)) {
                            createDefaultProject(poolName, projectName);
                        }
                    }
                } catch (Exception ze) {
                    logger.error("Creation of project {} failed", datasetPath, ze);
                }
            }

            // The share name is validated before any ZFS access, so a bad name fails before the
            // project dataset is opened.
            NameFormat.validateSubprojectName(shareName, "Share");

            Share s = new Share();
            s.setLocalDataset(true);
            s.setPoolName(poolName);
            s.setProjectName(projectName);
            s.setName(shareName);

            // The cast assumes the project dataset is a filesystem. The share mount point is the
            // project's current ZFS mount point plus "/" and the share name, so a project mounted
            // at /export/os gives /export/os/s1 for share s1.
            ZFSObject project = libzfs.open(datasetPath);
            ZFSFileSystem fs = (ZFSFileSystem) project;
            // get the project mountpoint

            String projectMountpoint = fs.getMountPoint().toString();
            project.dispose();
            String mountPoint = projectMountpoint + "/" + shareName;

            s.setMountPoint(mountPoint);
            s.setOverrideMountPoint(false);
            s.setReservationEnabled(false);
            s.setQuotaEnabled(false);
            s.setOverrideRecordSize(false);
            s.setRecordSize(RECORD_SIZE);
            setShareDefaults(s);

            UserACL userAcl = new UserACL();
            userAcl.setAclInheritanceFlag("Both");
            userAcl.setAclMode("Allow");
            userAcl.setAclType("Everyone");
            // Each new share gets one Everyone Allow entry with this ACL value, the same value
            // shareAllowAccess uses for any access level other than "ro".
            userAcl.setAclVal(2032127);

            s.getAclList().add(userAcl);

            // CIFS turns SMB sharing on and NFS off and sets the display name to project_share,
            // for example "os_s1". NFS does the opposite. Any other share type sets neither
            // override, so both settings follow the project.
            if (CIFS_SHARETYPE.equals(shareType)) {
                s.setOverrideSharesmb(true);
                s.setSharesmb("on");
                s.setOverrideSharenfs(true);
                s.setSharenfs("off");
                s.setCifsDisplayName(projectName + "_" + shareName);

            } else if (NFS_SHARETYPE.equals(shareType)) {

                s.setOverrideSharesmb(true);
                s.setSharesmb("off");
                s.setOverrideSharenfs(true);
                s.setSharenfs("on");
                s.setStoreNFSCIFSSharingProps(true);
            }

            // Errors from the save are reported as a returned message rather than an exception, so
            // a message starting with "Error while saving" is turned into a ZebiException.
            String message = subprojectService.saveGeneralPropertiesOfShare(s);
            if (message.startsWith("Error while saving"))
                throw new ZebiException(message);

            // The address returned is the pool's first service IP, or the system host IP when the
            // pool has none.
            List<String> serviceIPListByPool = networkService.getServiceIPListByPool(poolName);

            String ip;
            if (serviceIPListByPool.isEmpty())
                ip = networkService.getHostConfiguration().getSystemHost().getIpAddress();
            else
                ip = serviceIPListByPool.get(0);

            String sMountPoint;
            if ("on".equals(s.getSharesmb())) {
                sMountPoint = s.getCifsDisplayName();
            } else {
                sMountPoint = s.getMountPoint();
            }

            // The result is one quoted string, the IP and then a space and the location: the CIFS
            // display name when SMB is on, otherwise the mount point. getShareIPAndMountPoint
            // builds the same format for existing shares.
            return String.format("\"%s %s\"", ip, sMountPoint);
        } catch (Exception e) {
            logger.warn("createShare failed: {}", e.getMessage());
            throw e;
        }
    }


    /**
     * Turns off every per-share override so those properties come from the project, and sets a few
     * fixed values such as atime and nbmand on and the purpose "Virtualization".
     */
    private void setShareDefaults(Share s){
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

        s.setEdit(false);
        s.setAclInherit("on");
        s.setAtime("on");
        s.setGuestStatus(false);
        s.setLocalDataset(true);
        s.setMarkedForDelete(false);
        s.setMountpointParentOfAnother(false);
        s.setPurpose("Virtualization");
        s.setNbmand("on");
    }


    /*
     * Tries to delete the share up to 2 times, waiting 3 seconds after a failed attempt.
     */
    public void deleteShare(String datasetPath, boolean recursive, boolean errorIfNotExist){
        try {
            ZebiException exception = null;
            // The message "No such share exist." ends the loop without a sleep, but the exception
            // is still thrown afterwards, so a missing share is reported even though
            // errorIfNotExist is passed to v2.
            for(int i =0; i<2; i++){
                try {
                    v2.deleteShare(datasetPath, recursive, errorIfNotExist);
                    exception = null;
                    break;
                } catch (ZebiException e) {
                    exception = e;
                    // Any other ZebiException is logged and followed by a 3 s sleep. An interrupt
                    // becomes a RuntimeException, which the outer catch does not handle because it
                    // catches only ZebiException.
                    if (!e.getMessage().equals("No such share exist.")) {
                        logger.warn("deleteShare failed: {}", e.getMessage());
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ie) {
                            throw new RuntimeException(ie);
                        }
                    }
                    else
                        break;
                }
            }
            // Holds the error from the last attempt. A success on either attempt clears it.
            if (exception != null) {
                throw exception;
            }
        } catch(ZebiException e){
            logger.warn("deleteShare failed: {}", e.getMessage());
            throw e;
        }

    }

    /**
     * Thin wrapper over the v2 share snapshot call. Failures are logged and rethrown.
     */
    public void createShareSnapshot(IPublicAPI_V1_0.Share_V1_0 share, String snapshotName, boolean quiesce) {
        try {
            v2.createShareSnapshot(share, snapshotName, quiesce);
        } catch (Exception e) {
            logger.warn("createShareSnapshot failed: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Unlike deleteVolumeSnapshot, a failure is always rethrown, even when the snapshot is already
     * gone.
     */
    public IPublicAPI_V1_2.SnapShotDeletionStatus deleteShareSnapshot(String shareSnapshotPath, boolean recursive) {
        try {
            return v2.deleteShareSnapshot(shareSnapshotPath, recursive);
        } catch (Exception e) {
            logger.warn("deleteShareSnapshot failed: {}", e.getMessage());
            throw e;
        }
    }

    public String cloneShareSnapshot(String snapshotPath, String cloneName, boolean inheritShareSettings) {
        try {
            v2.cloneShareSnapshot(snapshotPath, cloneName, inheritShareSettings);
            // Expects a snapshot path of the form pool/Local/project/share@snap. Segments 0 and 2
            // give the pool and project, so "p1/Local/os/s1@snap" with clone "c1" looks up
            // "p1/Local/os/c1". A path with fewer than three segments causes an
            // ArrayIndexOutOfBoundsException.
            String[] components = snapshotPath.split("/");
            return getShareIPAndMountPoint(String.format("%s/%s/%s/%s", components[0],
                    "Local", components[2], cloneName));
        } catch (Exception e) {
            logger.warn("cloneShareSnapshot failed: {}", e.getMessage());
            throw e;
        }
    }

    public String getShareIPAndMountPoint(String sharePath) {
        Share share = (Share) subprojectService.getSubProject(sharePath);

        // The pool is the first path segment. The IP choice and the quoted "ip location" result
        // are the same as in createShare.
        String poolName = sharePath.split("/")[0];
        List<String> serviceIPListByPool = networkService.getServiceIPListByPool(poolName);

        String ip;
        if (serviceIPListByPool.isEmpty())
            ip = networkService.getHostConfiguration().getSystemHost().getIpAddress();
        else
            ip = serviceIPListByPool.get(0);

        String mountPoint;
        if ("on".equals(share.getSharesmb())) {
            mountPoint = share.getCifsDisplayName();
        } else {
            mountPoint = share.getMountPoint();
        }
        return String.format("\"%s %s\"", ip, mountPoint);
    }

    public void resizeShare(String path, String newSize, String unit){
        try {
            Share share = (Share) subprojectService.getSubProject(path);
            // A share's size is its quota.
            share.setQuotaEnabled(true);
            // A share's size is its quota, and the new value is saved as given. Unlike
            // resizeVolume there is no check against the current size, so shrinking is allowed.
            // newSize must parse as a double.
            share.setQuota(Double.parseDouble(newSize));
            share.setQuotaMetric(unit);
            String message = subprojectService.saveGeneralPropertiesOfShare(share);
            if (message.startsWith("Error while saving"))
                throw new ZebiException(message);
        } catch (Exception e) {
            logger.warn("resizeShare failed: {}", e.getMessage());
            throw e;
        }
    }

    public void shareAllowAccess(String path, String shareProto, String accessType, String accessTo, String accessLevel){
        try {
            Share share = (Share) subprojectService.getSubProject(path);
            // User rules edit the share's ACL list. IP rules go to v2 as NFS network ACLs with the
            // level passed unchanged. Any other access type does nothing.
            if (ACCESS_USER.equals(accessType)) {

                ArrayList<UserACL> userAclList = subprojectService.getAclListForShares(share);

                // The user must exist as a local user, meaning the search returns at least one
                // entry, before any ACL is changed.
                if (!userExists(accessTo))
                    throw new ZebiException("User " + accessTo + " does not exist.");

                Iterator<UserACL> userACLIterator = userAclList.iterator();
                UserACL userAcl = null;
                // Reuses the first User Allow entry for the same user, so granting again updates
                // the level instead of adding a duplicate entry.
                while (userACLIterator.hasNext()) {
                    UserACL userACLIter = userACLIterator.next();
                    if (userACLIter.getAclType().equals("User")
                            && userACLIter.getAclUser().equals(accessTo)
                            && userACLIter.getAclMode().equals("Allow")) {
                        userAcl = userACLIter;
                        break;
                    }
                }
                if (userAcl == null) {
                    userAcl = new UserACL();
                    userAclList.add(userAcl);
                }
                userAcl.setAclType("User");
                userAcl.setAclInheritanceFlag("Both");
                userAcl.setAclUser(accessTo);
                userAcl.setAclMode("Allow");

                // Only the exact text "ro" gets the narrower value. Any other level, including
                // null or "rw", gets the full value that createShare gives Everyone.
                if ("ro".equals(accessLevel)) {
                    userAcl.setAclVal(1179817);
                } else {
                    userAcl.setAclVal(2032127);
                }
                share.setAclList(userAclList);
                subprojectService.saveUserAclsOfShare(share);

            } else if (ACCESS_IP.equals(accessType)) {
                // IP rules are added as NFS network ACLs regardless of the share's protocol.
                v2.addNFSNetworkACLOnShare(path, "IP", accessTo, accessLevel, false);
            }
        } catch (Exception e) {
            logger.error("shareAllowAccess failed: {}", e.getMessage());
            throw e;
        }
    }

    public void shareDenyAccess(String path, String shareProto, String accessType, String accessTo, String accessLevel) {

        try {
            Share share = (Share) subprojectService.getSubProject(path);


            if (ACCESS_USER.equals(accessType)) {
                ArrayList<UserACL> userAclList = subprojectService.getAclListForShares(share);

                Iterator<UserACL> userACLIterator = userAclList.iterator();

                // Removes only the first User Allow entry for that user. The list is saved even
                // when nothing matched.
                while (userACLIterator.hasNext()) {
                    UserACL userACL = userACLIterator.next();

                    if (userACL.getAclType().equals("User")
                            && userACL.getAclUser().equals(accessTo)
                            && userACL.getAclMode().equals("Allow")) {
                        userACLIterator.remove();
                        break;
                    }

                }
                // Saving the list back is what applies the removal. For IP rules,
                // removeNFSNetworkACLOnShare is called instead.
                share.setAclList(userAclList);
                subprojectService.saveUserAclsOfShare(share);
            } else if (ACCESS_IP.equals(accessType)) {
                v2.removeNFSNetworkACLOnShare(path, "IP", accessTo);
            }
        }catch (Exception e)  {
            logger.error("shareDenyAccess failed: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * True when the local user search returns at least one user.
     */
    private boolean userExists(String user) {
        LocalUserSearchResult userSearchResult = localUserService.searchUser(user);
        return userSearchResult.getLocalUserList().size() > 0;
    }

    public void clearAccessRules(String path, String shareProto){

        // CIFS clears only the SMB network ACLs. NFS clears the NFS network ACLs, empties the user
        // ACL list and saves it. Any other protocol changes nothing.
        if ("CIFS".equals(shareProto)) {
            v2.removeAllSMBNetworkACLsOnShare(path);
        } else if ("NFS".equals(shareProto)) {
            v2.removeAllNFSNetworkACLsOnShare(path);

            // The empty ACL list is saved through the NFS save call, which reports failure by
            // returning false; that is rethrown as the general error message.
            Share share = (Share) subprojectService.getSubProject(path);
            share.setAclList(new ArrayList<UserACL>());
            boolean result = subprojectService.saveNFSPropertiesOfShare(share);
            if (!result){
                throw new ZebiException(ZebiErrorCode.EZEBI_GENERAL.getErrorDetails().getErrorMessage());
            }
        }
    }


    /**
     * Network ACLs for either protocol are reported as "ip" rules with their host and access mode.
     * Only NFS also lists user ACL entries, and an unknown protocol gives an empty list.
     */
    public List<Map<String, String>> listAccessRules(String path, String shareProto) {
        List<Map<String, String>> accessRules = new ArrayList<>();
        if ("CIFS".equals(shareProto)) {
            List<IPublicAPI_V2_1.NetworkACL_V2_1> networkACLsOnShare = v2.getSMBNetworkACLsOnShare(path);
            for (IPublicAPI_V2_1.NetworkACL_V2_1 acl : networkACLsOnShare){
                Map<String, String> accessRule = new HashMap<>();
                accessRule.put(ACCESS_TYPE, ACCESS_IP);
                accessRule.put(ACCESS_TO, acl.host);
                accessRule.put(ACCESS_LEVEL, acl.accessMode);
                accessRules.add(accessRule);
            }
        } else if ("NFS".equals(shareProto)) {

            List<IPublicAPI_V2_1.NetworkACL_V2_1> networkACLsOnShare = v2.getNFSNetworkACLsOnShare(path);
            for (IPublicAPI_V2_1.NetworkACL_V2_1 acl : networkACLsOnShare){
                Map<String, String> accessRule = new HashMap<>();
                accessRule.put(ACCESS_TYPE, ACCESS_IP);
                accessRule.put(ACCESS_TO, acl.host);
                accessRule.put(ACCESS_LEVEL, acl.accessMode);
                accessRules.add(accessRule);
            }
            Share share = (Share) subprojectService.getSubProject(path);
            ArrayList<UserACL> userAclList = subprojectService.getAclListForShares(share);
            for (UserACL acl : userAclList){
                String aclUser = acl.getAclUser();
                // ACL entries with no user are left out, so they never appear as rules.
                if (aclUser != null) {
                    Map<String, String> accessRule = new HashMap<>();
                    accessRule.put(ACCESS_TYPE, "user");
                    accessRule.put(ACCESS_TO, aclUser);
                    // The level depends on bit 0x100 of the ACL value. The value shareAllowAccess
                    // writes for full access, 2032127 (0x1F01FF), has that bit and reads back as
                    // "rw", while its "ro" value 1179817 (0x1200A9) lacks it and reads back as
                    // "ro".
                    accessRule.put(ACCESS_LEVEL, (acl.getAclVal() & 0x100) > 0? "rw":"ro");
                    accessRules.add(accessRule);
                }
            }
        }
        return accessRules;
    }
}
