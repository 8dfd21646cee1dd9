/*
 * Turns ZFS volumes into STMF logical units and keeps each LU's views (host group, target group,
 * LUN number, read-only) in step with records in a per-dataset user property. Remote entry points
 * such as saveVolume, addViewToVolume, deleteViewFromVolume and updateViewsForVolume do the work
 * through shared helpers. Single views are added and removed through addView and deleteView, which
 * hold the stmf_ps_mutex lock while they change STMF and the property record together. On FC LUs
 * whose npiv_status is SUPPORTED, each physical mapping is paired with a view on the pool's
 * default virtual target group, and the pair is added, modified and deleted together. Most entry
 * points call updateCCR or updateCCRByLu in a finally block, and several ask the HA peer through
 * serviceManager or check migration and sync replication state before changing a dataset.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.dto.NpivStatus;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventTypeIF;
import com.selsario.skywalk.project.dto.BaseInitiator;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.DatasetSnapshotCount;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.ItViewWizardData;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.StmfLunStatus;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.replication.service.MigrationHelperService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationSnapshotHelper;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfException;
import com.selsario.solaris.lib.stmf.StmfGroup;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfLuAccessState;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import com.selsario.solaris.lib.stmf.StmfView;
import com.selsario.solaris.lib.stmf.ViewAttribute;
import com.selsario.solaris.lib.stmf.jna.stmfViewEntry;
import com.selsario.solaris.lib.stmf.zbit.ItInitiator;
import com.selsario.solaris.lib.stmf.zbit.ItTarget;
import com.selsario.solaris.lib.stmf.zbit.LibZebiIt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Creates, edits and deletes volumes and manages the STMF LUs and views that expose them. View
 * records in the com.selsario.zebi:stmfviews: zfs property are kept in step with STMF.
 */
@Service("volumeService")
@RemotingDestination
public class VolumeService extends BaseZFSService implements IVolumeService {

    /**
     * Protocol tags compared with Volume.getProtocol and with the dataset's protocol user
     * property; any value that is not exactly PROTO_ISCSI takes the FC branches in
     * addViewMappingToLun, deleteViewMappingFromLun and modifyView.
     */
    public static final String PROTO_FC = "FC";
    public static final String PROTO_ISCSI = "iSCSI";
    /**
     * Prefix of the raw zvol device path: createLUN prepends it to the dataset name to form the LU
     * data file, and other methods strip it from an LU alias to get the dataset back, e.g.
     * "/dev/zvol/rdsk/pool/Local/proj/vol" yields "pool/Local/proj/vol".
     */
    public static final String PARENT_ZVOL_PATH = "/dev/zvol/rdsk/";

    /**
     * Name of the catch-all group. Before STMF view calls it is replaced by null (addView and the
     * regenerating addViewMappingToLun), while the wizard and validation code compare against it
     * to skip membership work or to reject conflicting mappings.
     */
    public static final String IT_GROUP_ALL = "All";

    /**
     * Used only by deleteVolume, which queues the dataset for deletion instead of destroying it
     * here.
     */
    @Autowired
    protected DeleteService deleteService;

    /**
     * Shared helper for group lookups and membership, view listing, StmfView-to-ITView conversion
     * and the updateCCR calls that end most entry points.
     */
    @Autowired
    private BaseStmfService baseSTMFService;

    @Autowired
    private IscsiService iscsiService;
    @Autowired
    private FcService fcService;

    @Autowired
    private SnapshotService snapService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private SubProjectService subProjectService;

    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    public ReplicationSnapshotHelper snapshotHelper;

    @Autowired
    public MigrationService migrationService;

    @Autowired
    public MigrationHelperService migrationHelperService;

    @Autowired
    public SyncReplicationService syncReplicationService;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private UserAccountService userAccountService;

    /**
     * Overload that always validates before creating anything; addVolumeFromWizard uses it with
     * notify false.
     */
    public void addComponentsRelatedToVolume(ItViewWizardData itvwd, boolean notify) {
        addComponentsRelatedToVolume(itvwd, notify, true);
    }

    /**
     * This method validates components like target, target group, initiator
     * group and initiator.
     *
     * @param itvwd
     * @throws ZebiException
     */
    public void validateComponentsRelatedToVolume(ItViewWizardData itvwd) throws ZebiException {
        // Target group check
        if (itvwd.isCreateTargetGroup()) {
            // Only checks whether requested names are already taken, so a collision is reported
            // before anything is created. A non-null result from checkTargetGroup or
            // checkHostGroup means the group exists.
            String targetGroupName = itvwd.getTarget().getTargetGroup().getTargetGroupName();
            StmfGroup tg = baseSTMFService.checkTargetGroup(targetGroupName);
            if (tg != null) {
                throw new ZebiException("Target group " + targetGroupName + " already exists",
                        ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }
        }

        // Initiator group check
        if (itvwd.isCreateInitiatorGroup()) {
            // The group name comes from the first initiator's host group only, so the initiator
            // list must be non-empty when isCreateInitiatorGroup is set, otherwise get(0) throws.
            String initiatorGroup = itvwd.getInitiatorList().get(0).getHostGroup().getHostGroupName();
            StmfGroup hg = baseSTMFService.checkHostGroup(initiatorGroup);
            if (hg != null) {
                throw new ZebiException("Initiator group " + initiatorGroup + " already exists",
                        ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }
        }

        // Target check
        if (itvwd.isCreateTarget()) {
            // Target names are compared case-insensitively against every existing target, so
            // "Tgt1" collides with "tgt1".
            for (ItTarget target : LibZebiIt.listTarget()) {
                if (target.getName().equalsIgnoreCase(itvwd.getTarget().getTargetName())) {
                    throw new ZebiException(
                            "Creation of new Target failed. Target " + target.getName() + " already exists",
                            ZebiErrorCode.EZEBI_RESOURCE_EXIST);
                }
            }
        }

        // Initiator check
        if (itvwd.isCreateInitiator()) {
            // The existing initiators are listed once and each requested initiator is compared
            // case-insensitively against them; the first duplicate aborts with a resource-exists
            // error. An empty existing list skips the loop.
            List<ItInitiator> existingInitiatorList = LibZebiIt.listInitiator();
            if (existingInitiatorList.size() > 0) {
                for (BaseInitiator ini : itvwd.getInitiatorList()) {
                    if (existingInitiatorList.stream()
                            .anyMatch(itInit -> itInit.getName().equalsIgnoreCase(ini.getInitiatorName()))) {
                        throw new ZebiException(
                                "Creation of new Initiator failed. Initiator " + ini.getInitiatorName() + " already exists",
                                ZebiErrorCode.EZEBI_RESOURCE_EXIST);
                    }
                }
            }
        }
    }

    /**
     * Creates the targets, groups and initiators requested by the wizard and
     * maps the members to their groups.
     *
     * @param itvwd
     */
    public void addComponentsRelatedToVolume(ItViewWizardData itvwd, boolean notify, boolean validate) {
        // With validate false the caller answers for name collisions, and the create calls below
        // run even for entities that already exist.
        if (validate) {
            validateComponentsRelatedToVolume(itvwd);
        }

        // Steps run in dependency order: portal group tags before the target that lists them,
        // groups before their members, CHAP edits after the objects they change are created, and
        // member-to-group mapping last, once every group and member it refers to exists. Each step
        // checks its own wizard flag, so a flag that is off makes its step a no-op.
        createTargetPortalGroupTags(itvwd);

        createTargetGroup(itvwd, notify);

        createInitiatorGroup(itvwd, notify);

        createTarget(itvwd, notify);

        editTargetChap(itvwd);

        createInitiator(itvwd, notify);

        editInitiatorChap(itvwd);

        // For existing entities we need to set up mapping of member
        // with group since the group is created internally and it doesnt
        // store the membership information in zfs property
        // Map target group with targets
        createTargetToTargetGroupMapping(itvwd, notify);

        // Map initiator group with initiators
        createInitiatorToInitiatorGroupMapping(itvwd);
    }

    /**
     * Wizard entry point: creates the SAN components without events, then the volume with the
     * single view built from the wizard. Components created before a failure in createVolume stay
     * as they are.
     */
    @Override
    @Secured({
            "method#data#update_property", // to create targets, target groups, initiators, etc.
            "method#data#create" // to create volume
    })
    @RemotingInclude
    @AutoForward(paramIndex = 1)
    public void addVolumeFromWizard(ItViewWizardData itvwd, Volume volume) {
        try {
            addComponentsRelatedToVolume(itvwd, false);
            createVolume(itvwd, volume);
        } catch (Exception e) {
            logger.error("Error in addVolumeFromWizard method", e);
            // Every failure, from validation, component creation or volume creation alike, is
            // rethrown as one exception whose message has the original reason after a newline.
            throw new ZebiException(
                    "Unable to complete add volume wizard due to an error. Please try again. \nReason: "
                            + e.getMessage());
        } finally {
            // Runs in finally, after both success and failure. The component steps use the NoSync
            // calls and createVolume calls saveVolume with sync false, so this is the only
            // updateCCR call on the wizard path.
            baseSTMFService.updateCCR();
        }
    }

    /**
     * Copies a volume, or one of its snapshots when lastSnapshotName is given, into dstDataset
     * with ZFS fastcopy. With canExist false the destination must not exist. An existing
     * destination must be a volume, and a missing one is first created from the source's size,
     * block size and settings. One LibZFS handle and up to three opened objects are shared across
     * the steps and released in the finally block.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
    @Secured({"auth#"})
    public void fastcopyVolume(String srcDataset, String dstDataset, String lastSnapshotName, boolean canExist) {
        // A separate LibZFS instance instead of the inherited libzfs field; it is disposed in
        // finally together with the objects opened from it.
        LibZFS mylibzfs = new LibZFS();
        ZFSObject srcZfsObject = null;
        ZFSObject targetZfsObject = null;
        try {
            // check that source is a snapshot / clone of snapshot
            try {
                // Builds the ZFS name to open. For example, srcDataset "pool/Local/p/v" with
                // snapshot "s1" gives "pool/Local/p/v@s1", which must open as a snapshot. With an
                // empty snapshot name the dataset itself is opened and must be a volume.
                String source = StringUtil.isEmpty(lastSnapshotName) ? srcDataset : srcDataset + "@" + lastSnapshotName;
                srcZfsObject = mylibzfs.open(source);
                if (!StringUtil.isEmpty(lastSnapshotName) && srcZfsObject.getType() != ZFSType.SNAPSHOT) {
                    throw new ZebiException("specified source subproject must be of snapshot type.");
                }
                if (StringUtil.isEmpty(lastSnapshotName) && srcZfsObject.getType() != ZFSType.VOLUME) {
                    throw new ZebiException("specified source subproject must be of Volume type.");
                }
            } catch (ZFSException ze) {
                // A source that cannot be opened is logged and the ZFSException is rethrown
                // unchanged.
                logger.error("fastcopy Volume error:{}", ze.getMessage(), ze);
                throw ze;
            }
            // check if target dataset exist
            boolean isDstExist = false;
            try {
                // Opening the destination decides whether it exists. A successful open either
                // fails fast (canExist false, or not a volume) or marks the destination as
                // existing. Only a ZFSException from the open is swallowed; it leaves isDstExist
                // false so the destination is created below.
                targetZfsObject = mylibzfs.open(dstDataset);
                if (!canExist) {
                    throw new ZebiException(
                            "specified destination should not be present before fastcopyVolume is called ");
                }
                if (targetZfsObject.getType() != ZFSType.VOLUME) {
                    throw new ZebiException("specified destination subproject must be of Volume type.");
                }
                isDstExist = true;
            } catch (ZFSException ze) {
                // ignore
            }
            // create target subproject if it does not exist
            try {
                // The new volume copies sizes, block size, snapshot settings, protocol and thin
                // provisioning from the source. setEdit(false) sends saveVolume down its create
                // branch, which also creates the LU and writes the properties. It is called with
                // sync true and notify false, so the copy raises no creation event.
                if (!isDstExist) {
                    // copy all properties from source volume
                    Volume srcVol = (Volume) subProjectService.getSubProject(srcDataset);
                    Volume dstVol = new Volume();
                    dstVol.setZfsDataSetName(dstDataset);
                    dstVol.setVolSize(srcVol.getVolSize());
                    dstVol.setVolSizeUnit(srcVol.getVolSizeUnit());
                    dstVol.setAllocatedSize(srcVol.getAllocatedSize());
                    dstVol.setAllocatedSizeUnit(srcVol.getAllocatedSizeUnit());
                    dstVol.setBlockSize(srcVol.getBlockSize());
                    // properites
                    dstVol.setOverrideProjectSnapshotSettings(srcVol.isOverrideProjectSnapshotSettings());
                    dstVol.setForceBlockSize(srcVol.isForceBlockSize());
                    dstVol.setSnapshotTemplateGroupName(srcVol.getSnapshotTemplateGroupName());
                    dstVol.setProtocol(srcVol.getProtocol());
                    dstVol.setThinProvisioning(srcVol.getThinProvisioning());
                    // set purpose from source if it is cross project clone
                    Project srcProject = projectService.findProject(srcVol.getPoolName(), srcVol.getProjectName());
                    Project dstProject = projectService.findProject(dstVol.getPoolName(), dstVol.getProjectName());
                    // The source volume's purpose is copied only when both projects are found and
                    // their purposes are equal, or the destination project's purpose is "custom".
                    // Example: a source project with purpose A and a destination project with
                    // purpose B copy nothing. If the purpose stays null,
                    // updateZfsPropertiesForZvol stores "custom".
                    if (srcProject != null
                            && dstProject != null
                            &&
                            // if projects are identical
                            (StringUtil.equals(srcProject.getPurpose(), dstProject.getPurpose())
                                    ||
                            // or destination purpose is "custom"
                                    "custom".equals(dstProject.getPurpose()))) {
                        dstVol.setPurpose(srcVol.getPurpose());
                    }
                    // dont inherit rest of the properties
                    dstVol.setEdit(false);
                    // create volume
                    saveVolume(dstVol, true, false);
                }
            } catch (Exception ze) {
                logger.error("fastcopy create destination volume, error:{}", ze);
                throw ze;
            }
            // perform fastcopy
            try {
                logger.debug("fastcopy from source dataset:{} to destination:{} started", srcDataset, dstDataset);
                // fastcopy returns a new handle for the destination. It is disposed right after
                // its used space is read, because the finally block only disposes the source and
                // the object opened earlier.
                ZFSObject dstZfsObject = srcZfsObject.fastcopy(dstDataset);
                logger.debug("fastcopy from source dataset:{} to destination:{} completed", srcDataset, dstDataset);
                // The two used-space figures are only logged at debug level; nothing compares
                // them.
                Double srcUsedSize = getDatasetUsedSpace(srcZfsObject);
                Double dstUsedSize = getDatasetUsedSpace(dstZfsObject);
                dstZfsObject.dispose();
                logger.debug("fastcopy from source dataset size:{} to destination size:{}", srcUsedSize, dstUsedSize);
                baseSTMFService.updateCCR();
            } catch (ZFSException ze) {
                logger.error("fastcopy Dataset failed to copy, error:{}", ze.getMessage(), ze);
                throw ze;
            }
        } finally {
            // Release happens whatever the outcome; the null checks cover objects that were never
            // opened.
            mylibzfs.dispose();
            if (srcZfsObject != null) {
                srcZfsObject.dispose();
            }
            if (targetZfsObject != null) {
                targetZfsObject.dispose();
            }
        }
    }

    /**
     * Wizard form: the volume's view list is replaced by the single ITView built from the wizard
     * data, so any views already on the Volume object are dropped before saveVolume creates the LU
     * and adds this one view.
     */
    private void createVolume(ItViewWizardData itvwd, Volume volume) {
        ITView itView = ProjectServiceHelper.getITViewFromWizard(itvwd);
        List<ITView> itViewList = new ArrayList<>();
        itViewList.add(itView);
        volume.setViewList(itViewList);

        // sync false leaves the updateCCR call to addVolumeFromWizard, and notify true raises the
        // creation event.
        saveVolume(volume, false, true);
    }

    /**
     * Collector name put into every EventGeneralData this service builds.
     */
    private String getCollectorName() {
        return "volume-service";
    }

    /**
     * Non-wizard creation: the views already on the Volume are added as they are, with no CCR
     * update (sync false) and with a creation event.
     */
    public void createVolume(Volume volume) {
        saveVolume(volume, false, true);
    }

    private void createTargetToTargetGroupMapping(ItViewWizardData itvwd, boolean notify) {

        // For iSCSI, the single wizard target is added to the wizard's target group whichever
        // combination of create flags is set, so an existing target and group are linked too.
        if (itvwd.isIscsiProtocol()) {
            if (itvwd.isCreateTarget() || itvwd.isCreateTargetGroup() ||
                    (!itvwd.isCreateTarget() && !itvwd.isCreateTargetGroup())) {
                TargetGroup tg = itvwd.getTarget().getTargetGroup();
                String targetName = itvwd.getTarget().getTargetName();
                baseSTMFService.addTargetGroupMemberNoSync(tg, targetName, true, notify);
            }
        } else {

            // For FC, we can get a list of members for the group through the UI
            // member mapping widget. However, they still may want to create a new
            // target. Therefore, in the case where the target group exists, we need
            // to merge the list of members from the UI with the new target.
            List<String> targetMembers = itvwd.getMembersInTargetGroup();
            // For FC no target is created here, because createTarget only acts for iSCSI. A target
            // name marked for creation is still merged into the desired member list, and the list
            // from getMembersInTargetGroup is changed in place.
            if (itvwd.isCreateTarget()) {
                targetMembers.add(itvwd.getTarget().getTargetName());
            }

            TargetGroup tg = itvwd.getTarget().getTargetGroup();
            // FC case
            // Need to merge the list of members in stmf for the targetgroup
            // with the list given to us from the wizard as it could
            // have been edited.
            List<String> currentTargetGroupMembers = baseSTMFService.listTargetGroupMember(tg.getTargetGroupName());

            // Create set of those current members that are not in the list
            // of targets to add
            HashSet<String> removedMembers = new HashSet();
            // The desired members are diffed against current STMF membership. Example: current
            // {t1, t2} and desired {t2, t3} give removedMembers {t1} and addedMembers {t3}, and t2
            // is left untouched.
            removedMembers.addAll(currentTargetGroupMembers);
            removedMembers.removeAll(targetMembers);

            // Create set of those targets that are not in the current
            // members list.
            HashSet<String> addedMembers = new HashSet();
            addedMembers.addAll(targetMembers);
            addedMembers.removeAll(currentTargetGroupMembers);

            // Remove those that we need to from stmf
            for (String removedTarget : removedMembers) {
                // Removals run before additions, and both pass the notify flag through.
                baseSTMFService.removeTargetGroupMemberNoSync(tg, removedTarget, notify);
            }
            // Add what we need in stmf
            for (String addedTarget : addedMembers) {
                baseSTMFService.addTargetGroupMemberNoSync(tg, addedTarget, true, notify);
            }
        }
    }

    /**
     * The target group is created through iscsiService whatever the protocol flag says.
     */
    private void createTargetGroup(ItViewWizardData itvwd, boolean notify) {
        if (itvwd.isCreateTargetGroup()) {
            iscsiService.createTargetGroupNoSync(itvwd.getTarget().getTargetGroup(), notify);
        }
    }

    /**
     * Only iSCSI targets are created; for FC the flag has no effect here. The derived protocol
     * string is never null, so only the equals check decides.
     */
    private void createTarget(ItViewWizardData itvwd, boolean notify) {
        if (itvwd.isCreateTarget()) {
            String protocol = itvwd.isIscsiProtocol() ? PROTO_ISCSI : PROTO_FC;

            if (protocol != null && protocol.equals(PROTO_ISCSI)) {
                IscsiTarget iscsiTarget = (IscsiTarget) itvwd.getTarget();
                iscsiService.createTargetNoSync(iscsiTarget, notify);
            }
        }
    }

    /**
     * Applies the wizard target's CHAP settings. It runs after createTarget, so a newly created
     * target already exists.
     */
    private void editTargetChap(ItViewWizardData itvwd) {
        if (itvwd.isEditTargetChap()) {
            String protocol = itvwd.isIscsiProtocol() ? PROTO_ISCSI : PROTO_FC;

            if (protocol != null && protocol.equals(PROTO_ISCSI)) {
                IscsiTarget iscsiTarget = (IscsiTarget) itvwd.getTarget();
                iscsiService.editTargetChap(iscsiTarget);
            }
        }
    }

    /**
     * Makes sure every portal group tag listed on the new iSCSI target exists before createTarget
     * runs. It only acts when a target is being created.
     */
    private void createTargetPortalGroupTags(ItViewWizardData itvwd) {
        if (itvwd.isCreateTarget()) {
            String protocol = itvwd.isIscsiProtocol() ? PROTO_ISCSI : PROTO_FC;

            if (protocol != null && protocol.equals(PROTO_ISCSI)) {
                IscsiTarget iscsiTarget = (IscsiTarget) itvwd.getTarget();
                List<String> tpgTagList = iscsiTarget.getTpgTagList();
                iscsiService.createTargetPortalGroupsIfNotExists(tpgTagList);
            }
        }
    }

    /**
     * Adds each wizard initiator to its host group. The initiator list must be non-empty: the
     * first entry's host group names the group used for every initiator.
     */
    private void createInitiatorToInitiatorGroupMapping(ItViewWizardData itvwd) {
        List<BaseInitiator> initiators = itvwd.getInitiatorList();

        BaseInitiator initiator = initiators.get(0);
        // Special case - All Initiator Group
        if (initiators.size() == 1 && IT_GROUP_ALL.equals(initiator.getHostGroup().getHostGroupName())) {
            // A single initiator in the "All" group skips all membership work for both protocols.
            // With two or more initiators the code below runs even when the group is "All".
            return; // "All" initiator group is already set
        }

        // As with targets, iSCSI membership is added for every combination of the create flags.
        if (itvwd.isIscsiProtocol()) {
            if (itvwd.isCreateInitiator() || itvwd.isCreateInitiatorGroup() ||
                    (!itvwd.isCreateInitiator() && !itvwd.isCreateInitiatorGroup())) {
                String initiatorGroupName = initiator.getHostGroup().getHostGroupName();
                for (BaseInitiator baseInitiator : initiators) {
                    String initiatorName = baseInitiator.getInitiatorName();
                    baseSTMFService.addHostGroupMemberNoSync(initiatorGroupName, initiatorName);
                }
            }
        } else {
            // FC
            // Need to merge the list of members in stmf for the initiatorgroup
            // with the list given to us from the wizard as it could
            // have been edited.

            // For FC, we can get a list of members for the group through the UI
            // member mapping widget. However, they still may want to create a new
            // initiator. Therefore, in the case where the initiator group exists, we need
            // to merge the list of members from the UI with the new initiator.
            List<String> initiatorMembers = itvwd.getMembersInInitiatorGroup();
            // FC works like createTargetToTargetGroupMapping. The widget's list, plus any
            // initiators being created, is the desired set: members only in STMF are removed and
            // members only in the desired set are added. Example: STMF {w1, w2} and desired {w2,
            // w3} remove w1 and add w3. The widget's list is changed in place.
            if (itvwd.isCreateInitiator()) {
                for (BaseInitiator baseInitiator : initiators) {
                    initiatorMembers.add(baseInitiator.getInitiatorName());
                }
            }

            HostGroup hg = initiator.getHostGroup();
            List<String> currentInitiatorGroupMembers = baseSTMFService.listHostGroupMember(hg.getHostGroupName());

            // Create set of those current members that are not in the list
            // of initiators to add
            HashSet<String> removedMembers = new HashSet();
            removedMembers.addAll(currentInitiatorGroupMembers);
            removedMembers.removeAll(initiatorMembers);

            // Create set of those initiators that are not in the current
            // members list.
            HashSet<String> addedMembers = new HashSet();
            addedMembers.addAll(initiatorMembers);
            addedMembers.removeAll(currentInitiatorGroupMembers);

            // Remove those that we need to from stmf...
            for (String removedInitiator : removedMembers) {
                baseSTMFService.removeHostGroupMemberNoSync(hg.getHostGroupName(), removedInitiator);
            }
            // add what we need to stmf...
            for (String addedInitiator : addedMembers) {
                baseSTMFService.addHostGroupMemberNoSync(hg.getHostGroupName(), addedInitiator);
            }
        }
    }

    /**
     * Creates the wizard initiators for iSCSI only. Every entry is cast to IscsiInitiator, so the
     * list may hold only iSCSI initiators when this flag is set.
     */
    private void createInitiator(ItViewWizardData itvwd, boolean notify) {
        if (itvwd.isCreateInitiator()) {
            String protocol = itvwd.isIscsiProtocol() ? PROTO_ISCSI : PROTO_FC;

            if (protocol != null && protocol.equals(PROTO_ISCSI)) {
                List<BaseInitiator> initiaotrs = itvwd.getInitiatorList();
                for (BaseInitiator baseInitiator : initiaotrs) {
                    IscsiInitiator iscsiInitiator = (IscsiInitiator) baseInitiator;
                    iscsiService.createInitiatorNoSync(iscsiInitiator, notify);
                }
            }
        }
    }

    /**
     * Updates CHAP for each wizard initiator, after createInitiator so new initiators exist first.
     */
    private void editInitiatorChap(ItViewWizardData itvwd) {
        if (itvwd.isEditInitiatorChap()) {
            String protocol = itvwd.isIscsiProtocol() ? PROTO_ISCSI : PROTO_FC;

            if (protocol != null && protocol.equals(PROTO_ISCSI)) {
                List<BaseInitiator> initiators = itvwd.getInitiatorList();
                for (BaseInitiator baseInitiator : initiators) {
                    IscsiInitiator iscsiInitiator = (IscsiInitiator) baseInitiator;
                    iscsiService.editInitiatorChap(iscsiInitiator);
                }
            }
        }
    }

    /**
     * Creates one host group, named after the first initiator's host group, through iscsiService
     * for both protocols.
     */
    private void createInitiatorGroup(ItViewWizardData itvwd, boolean notify) {
        if (itvwd.isCreateInitiatorGroup()) {

            List<BaseInitiator> initiators = itvwd.getInitiatorList();

            // special case - All initiator group
            BaseInitiator initiator = initiators.get(0);
            iscsiService.createHostGroupNoSync(initiator.getHostGroup().getHostGroupName(), notify);
        }
    }

    /*
     *
     * Method to check if volume exists
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
    public boolean checkIfVolumeExists(String zfsDataSetName) {
        // check if ZFS dataset exists
        if (projectService.checkIfDatasetExists(zfsDataSetName)) {
            // The result comes only from projectService.checkIfDatasetExists; no volume-specific
            // check is made here.
            return true;
        }
        return false;
    }

    /**
     * Creates a volume when vol.getEdit() is false and edits an existing one otherwise. Creation
     * builds the zvol, its LU, its views and optional snapshot rules. Editing resizes, rewrites LU
     * properties, handles protocol changes and updates space-usage rules. Both paths then write
     * the ZFS properties; finally disposes the zvol and, when sync is true, updates CCR for the
     * LU. The event is sent only if no exception got past the finally block.
     */
    @Override
    @AutoForward
    public void saveVolume(Volume vol, boolean sync, boolean notify) {
        // isEdit is read once and used again after the finally block to choose the event type.
        boolean isEdit = vol.getEdit();
        Map<String, String> properties = new HashMap<>();
        ZFSObject zfsVol = null;
        String volName = vol.getZfsDataSetName();
        // Stays true unless validateBlockSize reports a non-optimal block size; it only chooses
        // between the two creation event types.
        boolean optimalBlockSize = true;

        try {
            // Block size and dedup are validated first, so an exception from this call leaves ZFS
            // and STMF untouched.
            optimalBlockSize = projectService.validateBlockSize(vol.getZfsDataSetName(), vol.getBlockSize(),
                    vol.isForceBlockSize(), vol.isOverrideDedup(), vol.getDedup(), isEdit, true);

            if (!isEdit) {
                // A non-positive allocated size is raised to 1 before creation.
                if (vol.getAllocatedSize() <= 0) {
                    vol.setAllocatedSize(1d);
                }
                // An existing dataset with this name stops creation with a resource-exists error
                // before the zvol is created.
                if(projectService.checkIfDatasetExists(volName)){
                    throw new ZebiException("A volume/share with the same name " + volName + " already exists.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
                }
                // BigDecimal.toPlainString avoids the scientific notation of Double.toString. A
                // size of 1.0E7 with unit "M" becomes "10000000M", while 10.0 with unit "G"
                // becomes "10.0G".
                properties.put("volsize", BigDecimal.valueOf(vol.getVolSize()).toPlainString() + vol.getVolSizeUnit());

                properties.put("volblocksize", vol.getBlockSize());
                // Thin provisioning is expressed only as refreservation none; otherwise the zvol
                // keeps ZFS's default reservation.
                if (vol.getThinProvisioning()) {
                    properties.put("refreservation", "none");
                }

                // Set record_hole once at creation time if it is the migration destination
                if (vol.isMigrationDestination()) {
                    // Migration destinations get record_holebirth and the same-array flag at
                    // creation only; the edit path never sets them.
                    properties.put("record_holebirth", "on");
                    properties.put("com.selsario.zebi:same_array_mig",
                            String.valueOf(vol.isSameArrayMigration()));
                }
                // The zvol is created with size, block size and the optional properties in one
                // call. The random GUID assigned next is written to the dataset by
                // updateZfsPropertiesForZvol at the end.
                zfsVol = libzfs.create(volName, ZFSType.VOLUME, properties);
                vol.setGuid(UUID.randomUUID().toString());

                // Set user property for protocol
                zfsVol.setProperty("com.selsario.zebi:protocol", vol.getProtocol());

                // Create LUN
                boolean keepLuGuid = false;
                // A migration destination reuses the LU name already on the Volume; createLUN
                // throws if that name is null.
                if (vol.isMigrationDestination()) {
                    keepLuGuid = true;
                }
                // The protocol user property is written just above so that addViewsToVolume,
                // through addViewMappingToLun, finds it when choosing the iSCSI or FC branch. If
                // createLUN fails, it destroys the new zvol before rethrowing.
                createLUN(vol, zfsVol, keepLuGuid, false);

                // Add views if necessary
                addViewsToVolume(vol);

                // Snapshot rules are touched only when the volume overrides its project's
                // settings. Supplied schedules are saved with their ids cleared, otherwise default
                // rules are created, and the override flag is recorded after either.
                if (vol.isOverrideProjectSnapshotSettings()) {
                    if (vol.getSnapshotScheduleList() != null) {
                        for (SnapshotSchedule schedule : vol.getSnapshotScheduleList()) {
                            schedule.setId(null);
                        }
                        snapService.saveSnapshotSchedulesOfSubProjectOps(vol.getSnapshotScheduleList(), vol);
                    } else {
                        snapService.createDefaultSnapshotRules(vol);
                    }

                    snapService.setSnapshotRuleOverrideOps(vol, true);
                }

            } else {
                // Edit path. The migration status check on the dataset comes before any change and
                // is given the error text to use when it objects.
                DatasetPath dp = new DatasetPath(vol.getZfsDataSetName());
                String datasetName = vol.getZfsDataSetName();
                String errorMessage = "Cannot change settings for volume " + datasetName;
                migrationService.checkMigrationStatusForDataset(datasetName, errorMessage, true);

                zfsVol = libzfs.open(volName);
                // The requested size and the allocated-size field are both converted to bytes. The
                // zvol and LU are resized only when the two differ, so re-saving with equal values
                // leaves the size alone.
                Double volSize = convertToBytes((vol.getVolSize()), vol.getVolSizeUnit());
                Double allocSize = convertToBytes((vol.getAllocatedSize()), vol.getAllocatedSizeUnit());
                if (!volSize.equals(allocSize)) {
                    String volSizeString = vol.getVolSize() + vol.getVolSizeUnit();
                    // Without sync replication, the zvol volsize and the LU size are set directly
                    // to the same string. With it, both changes go through syncReplicationService
                    // together with the old size read from the stored volume, using the config
                    // looked up by pool name and project GUID.
                    if (!syncReplicationService.isSyncReplicationConfigured(datasetName)) {
                        zfsVol.setProperty("volsize", volSizeString);
                        LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_SIZE, volSizeString);
                    } else {
                        Volume oldVol = (Volume) subProjectService.getSubProject(datasetName);
                        Project p = projectService.getProject(dp.getProjectPath());
                        SyncReplicationConfig config = syncReplicationService.getSyncReplicationConfigByGuid(dp.getPoolName(),
                                p.getGuid());
                        syncReplicationService.setPropertyForSyncRep(datasetName, "volsize", volSizeString,
                                oldVol.getVolSize() + oldVol.getVolSizeUnit(), false, config);
                        syncReplicationService.setStmfProperty(vol,
                                StmfLuProp.STMF_LU_PROP_SIZE, volSizeString, oldVol.getVolSize() + oldVol.getVolSizeUnit(),
                                config);
                    }
                }
                // Each edit rewrites these LU properties. Write-cache-disable is "false" only when
                // the volume asks for "enable", and write-protect is "true" only when readonly is
                // "on"; any other or null value gives the opposite.
                String wcd = ("enable".equals(vol.getWriteBackCache())) ? "false" : "true";
                LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_WRITE_CACHE_DISABLE, wcd);
                String wp = ("on".equals(vol.getReadonly())) ? "true" : "false";
                LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_WRITE_PROTECT, wp);
                String mgmtUrl = vol.getMgmtUrl();
                // A null management URL leaves the LU value unchanged, but an empty string is
                // still written.
                if (mgmtUrl != null) {
                    LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_MGMT_URL, mgmtUrl);
                }
                // Force-APTPL is set to true on every edit, as createLUN does on creation.
                String forceAptpl = "true";
                LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_FORCE_APTPL, forceAptpl);
                // A protocol change is detected against the stored user property, not against the
                // Volume object. A null new protocol never counts as a change.
                String savedProtocol = zfsVol.getUserProperty("com.selsario.zebi:protocol");
                String newProtocol = vol.getProtocol();
                logger.debug("Saved protocol: {}, New Protocol: {}", savedProtocol, newProtocol);
                if (newProtocol != null && !newProtocol.equals(savedProtocol)) {

                    // check for pre-requisites
                    boolean activeOnly = LibStmf.isLuActiveOnly(vol.getLuName());
                    // Switching to iSCSI converts an LU that is not yet active-only. Switching to
                    // FC with an active-only LU is allowed only when npiv_status is ENABLED. The
                    // other two combinations need no preparation.
                    if (PROTO_ISCSI.equals(newProtocol) && !activeOnly) {
                        migrateToActiveOnlyLuns(Arrays.asList(vol.getLuName()));
                    } else if (PROTO_FC.equals(newProtocol) && activeOnly) {
                        String npivStatus = zfsVol.getUserProperty("com.selsario.zebi:npiv_status");
                        if (!NpivStatus.ENABLED.toString().equals(npivStatus)) {
                            throw new ZebiException("Cannot change volume " + vol.getZfsDataSetName()
                                    + " protocol from iSCSI to FC as NPIV is not enabled.");
                        }
                    }

                    // update the zfs prop needed for views
                    zfsVol.setProperty("com.selsario.zebi:protocol", newProtocol);

                    // update views
                    if (vol.isOverrideViews()) {
                        // Delete existing views if needed
                        List<ITView> delViews = new ArrayList();
                        // With overridden views, the Volume's own list is pruned in place. A view
                        // is dropped when it lacks a group, when its target and host groups state
                        // different intended protocols, or when its target group's intended
                        // protocol is the old one. Example: going from iSCSI to FC drops an
                        // iSCSI/iSCSI view and keeps an FC/FC view.
                        List<ITView> curViews = vol.getViewList();
                        for (ITView view : curViews) {
                            // Whether view is to be deleted or not
                            boolean viewDelete = false;
                            // List of target and host groups in view
                            TargetGroup tg = view.getTargetGroup();
                            HostGroup hg = view.getHostGroup();
                            // Check if view contains both target and host groups
                            if (tg == null || hg == null) {
                                viewDelete = true;
                            } // If views contain both target and host groups
                            // check if protocols match
                            else if (!tg.getIntendedProtocol().equals(hg.getIntendedProtocol())) {
                                viewDelete = true;
                            } // check if it matches overridden protocol
                            else if (tg.getIntendedProtocol().equals(savedProtocol)) {
                                viewDelete = true;
                            }
                            // Add if view needs to be deleted
                            if (viewDelete) {
                                delViews.add(view);
                            }
                        }
                        // Finally, remove the views
                        for (ITView view : delViews) {
                            // Views are removed after the scan, because removing from curViews
                            // while iterating it would throw ConcurrentModificationException.
                            curViews.remove(view);
                        }
                    } else {
                        // Add properties from Project
                        boolean iscsiProtocol = PROTO_ISCSI.equals(newProtocol) ? true : false;
                        // Without overridden views, the list is rebuilt from the project's views
                        // for the new protocol.
                        List<ITView> newViewList = snapService.fetchProjectViews(vol, iscsiProtocol);
                        vol.setViewList(newViewList);
                    }
                    // This method is responsible for updating zfs property for views
                    // and for updating views to LUN
                    updateViewsForZvol(vol, true);
                }
                //If space usage is configured earlier but not in modified volume then delete it
                if(((subProjectService.isSpaceUsageThresholdConfigured(vol, vol.getZfsDataSetName()))
                            && !vol.getSpaceUsageThreshold().isConfigured())){
                    // Space-usage rules configured before but absent from the edited volume are
                    // deleted. Rules present on the edited volume are saved directly, or, under
                    // sync replication, handed over together with the currently stored threshold.
                    // getSpaceUsageThreshold must not return null on this path.
                    subProjectService.deleteSpaceUsageThresholdRules(vol,vol.getSpaceUsageThreshold());
                } else if(vol.getSpaceUsageThreshold().isConfigured()){
                    //Space usage is configured then modify it.
                    if (!syncReplicationService.isSyncReplicationConfigured(vol.getZfsDataSetName())) {
                        subProjectService.saveSpaceUsageThreshold(vol, vol.getSpaceUsageThreshold());
                    } else {
                        Volume tmpVol = (Volume) subProjectService.getSubProject(vol.getZfsDataSetName());
                        //If vol space usage is modified and sync replication then update it.
                        syncReplicationService.setSpaceUsageForSyncRepVolume(vol, tmpVol.getSpaceUsageThreshold());
                    }
                }
            }

            // Both paths get here with an open zvol. Properties are written last, after the LU and
            // view work, so the LU name set by createLUN is the one recorded.
            if (zfsVol != null) {
                // Update various properties
                updateZfsPropertiesForZvol(zfsVol, vol);
            }
        } finally {
            // Disposal and the per-LU CCR update also run when a later step threw, as long as a
            // zvol was created or opened. If creating or opening it failed, no CCR update happens.
            if (zfsVol != null) {
                zfsVol.dispose();

                if (sync) {
                    baseSTMFService.updateCCRByLu(vol.getLuName());
                }
            }
        }



        // Reached only when no exception escaped, so events describe completed saves.
        if (notify) {
            VolumeEventTypeIF volumeEventTypeIF;
            if (!isEdit) {
                if (optimalBlockSize) {
                    volumeEventTypeIF = VolumeEventTypeIF.VOLUME_CREATED_SUCCESSFULLY;
                } else {
                    volumeEventTypeIF = VolumeEventTypeIF.VOLUME_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE;
                }
            } else {
                volumeEventTypeIF = VolumeEventTypeIF.VOLUME_MODIFIED;
            }

            try {
                // The volume is reloaded so the event carries the stored state rather than the
                // request object. A failure here or while sending is logged and does not fail the
                // save.
                vol = (Volume) subProjectService.getSubProject(vol.getZfsDataSetName());
                String uuid = UUID.randomUUID().toString();
                VolumeEventData volumeEventData = new VolumeEventData(vol);
                String lunName = vol.getName();
                String zfsDataSetName = vol.getZfsDataSetName();
                // Event title combines name and dataset, e.g. "vol1 [pool/Local/p/vol1]".
                String lunTitle = lunName + " [" + zfsDataSetName + "]";
                Map<String, String> eventDescriptionParameters = new HashMap<>();
                eventDescriptionParameters.put("<volume_name>", lunTitle);
                EventGeneralData eventGeneralData = new EventGeneralData(uuid, zfsDataSetName, getCollectorName(), eventDescriptionParameters);
                eventCreatorIF.createAndSendEvent(VolumeEventIF.class, volumeEventTypeIF, eventGeneralData, volumeEventData);
            } catch (Exception e) {
                logger.error("Unable to send volume creation/modification event");
                logger.debug("Unable to send volume creation/modification event", e);
            }
        }
    }

    /**
     * Remote entry point that always updates CCR and always sends an event.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({
            "object#data#update_property", // to modify volume
            "object#data#create" // to create new volume
    })
    public void saveVolume(Volume vol) {
        saveVolume(vol, true, true);
    }

    /**
     * Shorthand that also replaces the GUID (keepGuid false).
     */
    public void createCloneLU(Volume iVol, boolean keepLuGuid) {
        createCloneLU(iVol, keepLuGuid, false);
    }

    /**
     * Creates the LU for an existing clone zvol and stamps its properties. The ZFS properties are
     * first refreshed from iVol. Then the LU is created, and its name and, unless keepGuid is set,
     * a new GUID are written back. CCR for the LU is updated in finally even on failure.
     */
    public void createCloneLU(Volume iVol, boolean keepLuGuid, boolean keepGuid) {
        String zfsDatasetName = iVol.getZfsDataSetName();
        ZFSObject zVol = libzfs.open(zfsDatasetName);

        if (zVol != null) {
            updateZfsPropertiesForZvol(zVol, iVol);
        }

        try {

            boolean readOnly = iVol.isReadonlyClone();

            if (readOnly) {
                // we want to set ro iVol, so we need to set it temporary to off readonly
                zVol.inheritProperty("readonly", false);
            }
            // iVol's readonly value is swapped to match the clone flag only for createLUN, which
            // reads it to set write-protect, so a read-only clone gets a write-protected LU. The
            // caller's value is restored afterwards, and the dataset's readonly is set to on only
            // after the LU exists.
            String preserveRO = iVol.getReadonly();
            iVol.setReadonly(readOnly ? "on" : "off");
            createLUN(iVol, zVol, keepLuGuid, false);
            Map<String, String> properties = new HashMap();
            properties.put("com.selsario.zebi:iscsi:volume", iVol.getLuName());
            // With keepGuid true, the GUID that updateZfsPropertiesForZvol just wrote is kept;
            // otherwise a random one replaces it on both iVol and the dataset.
            if (!keepGuid) {
                iVol.setGuid(UUID.randomUUID().toString());
                properties.put("com.selsario.zebi:guid", iVol.getGuid());
            }
            iVol.setReadonly(preserveRO);
            if (readOnly) {
                properties.put("readonly", "on");
            }
            // LU name, optional new GUID and readonly are written in one setProperties call.
            zVol.setProperties(properties);
        } finally {
            if (zVol != null) {
                zVol.dispose();
            }
            // Uses the LU name that createLUN stored on iVol.
            baseSTMFService.updateCCRByLu(iVol.getLuName());
        }
    }

    /**
     * Creates the STMF LU backed by the zvol's raw device and stores its name on vol. Ordinary
     * volumes use the simple createLu call. Migration destinations pass a property map carrying
     * the peer name, TPG id prefixes and target sync mode. Any failure, including the cast to
     * ZFSVolume and the later modifyLu calls, destroys the zvol and rethrows with the original
     * message, so a failed LU creation also removes the zvol.
     */
    public void createLUN(Volume vol, ZFSObject zfsVol, boolean keepLuGuid, boolean notify) {
        // Example: dataset "pool/Local/p/v" gives the data file "/dev/zvol/rdsk/pool/Local/p/v".
        String lunFile = PARENT_ZVOL_PATH + vol.getZfsDataSetName();
        String luName = null;
        StmfLu lu = null;

        // keepLuGuid reuses vol's LU name. Otherwise luName stays null and is passed as null to
        // createLu, or left out of the property map.
        if (keepLuGuid) {
            luName = vol.getLuName();
            if (luName == null) {
                throw new ZebiException("Lu guid is invalid and cannot be restored for volume");
            }
        }

        try {
            boolean wp = ("on".equals(vol.getReadonly())) ? true : false;
            // Whether the LU is active-only depends on what the zvol reports it supports, not on
            // the protocol.
            boolean activeOnly = ((ZFSVolume) zfsVol).isActiveOnlySupported();

            if (!vol.isMigrationDestination()) {
                lu = LibStmf.createLu(lunFile, luName, wp, activeOnly);
            } else {
                // The GUID is added only when one is kept. The prefix values are stringified with
                // String.valueOf from whatever the Volume holds.
                HashMap<StmfLuProp, String> luProps = new HashMap(2);
                luProps.put(StmfLuProp.STMF_LU_PROP_WRITE_PROTECT, String.valueOf(wp));
                luProps.put(StmfLuProp.STMF_LU_PROP_FILENAME, lunFile);
                if (luName != null) {
                    luProps.put(StmfLuProp.STMF_LU_PROP_GUID, luName);
                }
                luProps.put(StmfLuProp.STMF_LU_PROP_ONLY_ACTIVE,
                        String.valueOf(activeOnly));
                luProps.put(StmfLuProp.STMF_LU_PROP_TPGID_PREFIX,
                        String.valueOf(vol.getTpgidPrefix()));
                luProps.put(StmfLuProp.STMF_LU_PROP_REMOTE_TPGID_PREFIX,
                        String.valueOf(vol.getRemoteTpgidPrefix()));
                luProps.put(StmfLuProp.STMF_LU_PROP_PEER_NAME, vol.getMigrationPeerName());
                luProps.put(StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "target");

                lu = LibStmf.createLu(luProps);
            }

            // Later steps (updateZfsPropertiesForZvol, views, CCR) use the name from the created
            // LU.
            vol.setLuName(lu.getLuName());
            // Set mgmt URL prop
            String mgmtUrl = vol.getMgmtUrl();
            // Unlike the edit path, an empty management URL is skipped here as well as a null one.
            if (mgmtUrl != null && !mgmtUrl.equals("")) {
                LibStmf.modifyLu(lu.getLuName(), StmfLuProp.STMF_LU_PROP_MGMT_URL, mgmtUrl);
            }

            // Set Persistent reservation prop - APTPL
            String forceAptpl = "true";
            LibStmf.modifyLu(lu.getLuName(), StmfLuProp.STMF_LU_PROP_FORCE_APTPL, forceAptpl);
            // saveVolume and createCloneLU both pass notify false. Failures while building or
            // sending this event are ignored.
            if (notify) {
                try {
                    String uuid = UUID.randomUUID().toString();
                    VolumeEventData volumeEventData = new VolumeEventData(vol);
                    String lunName = vol.getName();
                    Map<String, String> eventDescriptionParameters = new HashMap<>();
                    eventDescriptionParameters.put("<volume_name>", lunName);
                    EventGeneralData eventGeneralData = new EventGeneralData(uuid, vol.getZfsDataSetName(), getCollectorName(), eventDescriptionParameters);
                    VolumeEventTypeIF volumeEventTypeIF = VolumeEventTypeIF.VOLUME_CREATED_SUCCESSFULLY;
                    eventCreatorIF.createAndSendEvent(VolumeEventIF.class, volumeEventTypeIF, eventGeneralData, volumeEventData);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // destroy(true) removes the zvol backing the failed LU; the exception is rewrapped
            // with its message only.
            logger.error("LUN creation failed for {}, deleting LUN....", lunFile, e);
            zfsVol.destroy(true);
            throw new ZebiException(e.getMessage());
        }

    }

    /**
     * Deletion is asynchronous: the dataset is queued with deleteService, and the returned job id
     * is both the return value and the id of the marked-for-delete event. The Volume is flagged
     * before the event data is built from it.
     */
    @RemotingInclude
    @AutoForward
    @Secured({
            "object#data#delete"
    })
    @Override
    public String deleteVolume(Volume vol) {
        // add to list of entities for deletion
        String jobId = deleteService.addToDeleteList(vol.getZfsDataSetName(), vol.getPoolName());
        vol.setMarkedForDelete(true);
        sendVolumeMarkedForDeletionEvent(vol, jobId);
        return jobId;
    }

    /**
     * When requested, promote runs before the delete is queued and is refused outright under sync
     * replication. A failing promote stops the delete.
     */
    private String deleteVolumeAndPromoteOps(Volume vol, boolean promote) {
        if (promote) {
            // Do not allow promote config if sync reolication is configured.
            if (syncReplicationService.isSyncReplicationConfigured(vol.getZfsDataSetName())) {
                throw new ZebiException("Promote functionality is not supported as sync replication is configured on the project.");
            }
            snapshotService.promoteCloneFromLatestSnapshot(vol.getZfsDataSetName());
        }
        return deleteVolume(vol);
    }

    @RemotingInclude
    @AutoForward
    @Override
    @Secured({
            "object#data#delete", // to delete volume.
            "method#ha#update"
    })
    public String deleteVolumeAndPromote(Volume vol, boolean promote) {
        // Both overloads run the privilege check for the logged-in user first. The three-argument
        // form also validates a 2FA code before any promote or delete.
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);

        return deleteVolumeAndPromoteOps(vol, promote);

    }

    @RemotingInclude
    @AutoForward
    @Override
    @Secured({
            "object#data#delete", // to delete volume.
            "method#ha#update"
    })
    public String deleteVolumeAndPromote(Volume vol, boolean promote, String verificationCode) {
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);

        authService.validate2FAVerificationCode(username, verificationCode, false);
        return deleteVolumeAndPromoteOps(vol, promote);
    }

    /**
     * Builds the event message from the list stored under "Dependents". Example: A with 2
     * snapshots and B with 0 give "Following Shares (and its clones) are deleted:\nA(2
     * snapshot(s))\nB(0 snapshot(s))". With no dependents no message is set.
     */
    private void sendVolumeMarkedForDeletionEvent(Volume vol, String jobID) {
        VolumeEventData volumeEventData = new VolumeEventData(vol);
        Map<String, Object> dependents = subProjectService.getAllDependants(vol);
        List<DatasetSnapshotCount> allDependants = (List<DatasetSnapshotCount>) dependents.get("Dependents");
        if (allDependants != null && !allDependants.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            boolean first = true;
            for (DatasetSnapshotCount dependent : allDependants) {
                if (first) {
                    first = false;
                    stringBuilder.append("Following Shares (and its clones) are deleted:").append("\n");
                    stringBuilder.append(dependent.getDatasetName()).append("(").append(dependent.getSnapshotCount()).append(" snapshot(s))");
                } else {
                    stringBuilder.append("\n").append(dependent.getDatasetName()).append("(").append(dependent.getSnapshotCount()).append(" snapshot(s))");
                }
            }
            volumeEventData.setMessage(stringBuilder.toString());
        }

        String lunName = vol.getName();
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        eventDescriptionParameters.put("<volume_name>", lunName);
        // The job id is used as the event id instead of a random UUID.
        EventGeneralData eventGeneralData = new EventGeneralData(jobID, vol.getZfsDataSetName(), getCollectorName(), eventDescriptionParameters);
        VolumeEventTypeIF volumeEventTypeIF = VolumeEventTypeIF.VOLUME_MARKED_FOR_DELETE;
        eventCreatorIF.createAndSendEvent(VolumeEventIF.class, volumeEventTypeIF, eventGeneralData, volumeEventData);
    }

    /**
     * Remote entry point: adds the view with an event and updates CCR for the LU in finally, even
     * if adding failed.
     */
    @RemotingInclude
    @Override
    @Secured({
            "method#data#create"
    })
    @AutoForward(paramIndex = 1)
    public List<ITView> addViewToVolume(ITView view, Volume vol) {
        try {
            return addViewToVolume(view, vol, true);
        } finally {
            baseSTMFService.updateCCRByLu(vol.getLuName());
        }
    }

    /**
     * Called during creation. Each failing view is logged and skipped, so one bad view does not
     * fail volume creation, and no per-view events are sent.
     */
    private void addViewsToVolume(Volume vol) {
        // Adds views from the zfsvolume object on creation
        List<ITView> views = vol.getViewList();
        if (views != null && views.size() > 0) {
            for (ITView view : views) {
                try {
                    addViewToVolume(view, vol, false);
                } catch (Exception e) {
                    logger.warn("Failed to create Vol-View:" + vol.getName() + "-" + view, e);
                }
            }
        }
    }

    /**
     * Delegates with no reserved LUN numbers.
     */
    @AutoForward(paramIndex = 1)
    @Override
    public List<ITView> addViewToVolume(ITView view, Volume vol, boolean notify) {
        return addViewToVolume(view, vol, notify, new short[0]);
    }

    /**
     * Adds the view through addViewMappingToLun, which may add a second, default virtual view for
     * FC, then returns the LU's current views from STMF. A null view adds nothing and only returns
     * the list. A non-null view must have non-null host and target groups.
     */
    @RemotingInclude
    @Override
    @AutoForward(paramIndex = 1)
    @Secured({
            // to create views for internal/remote targets
            "method#data#create"
    })
    public List<ITView> addViewToVolume(ITView view, Volume vol, boolean notify,
                                        short[] occupiedLunNumbers) {
        if (view != null) {
            String hgName = view.getHostGroup().getHostGroupName();
            String tgName = view.getTargetGroup().getTargetGroupName();

            // The view's own LUN number is passed as requested; -1 is the value callers use for an
            // automatically assigned number.
            addViewMappingToLun(vol.getLuName(), view.getLunNbr(),
                    hgName, tgName, view.getReadOnly(), vol.getZfsDataSetName(), occupiedLunNumbers);

            // notify if required
            if (notify) {
                String uuid = UUID.randomUUID().toString();
                VolumeEventData volumeEventData = new VolumeEventData(vol);
                String zfsDataSetName = vol.getZfsDataSetName();
                String lunName = vol.getName();
                Map<String, String> eventDescriptionParameters = new HashMap<>();
                eventDescriptionParameters.put("<volume_name>", lunName + "[" + zfsDataSetName + "]");
                EventGeneralData eventGeneralData = new EventGeneralData(uuid, zfsDataSetName, getCollectorName(), eventDescriptionParameters);
                VolumeEventTypeIF volumeEventTypeIF = VolumeEventTypeIF.VOLUME_VIEW_ADDED;
                volumeEventData.setViewString(view.toString());
                eventCreatorIF.createAndSendEvent(VolumeEventIF.class, volumeEventTypeIF, eventGeneralData, volumeEventData);
            }

        }
        // Returns STMF's view list rather than the property records, so both FC views appear when
        // a virtual view was paired.
        return listViews(vol);
    }

    /**
     * Appends one record for this view to the dataset's stmfviews property.
     */
    private void insertViewToZFSProperty(ITView view, String datasetName) {
        InitiatorTargetViewHelper.appendViewInformationToZFSProperty(view, datasetName, "com.selsario.zebi:stmfviews:");
    }

    /**
     * Clears the view records, then removes every STMF view of the LU. This overload names the
     * dataset by the ZFSVolume's name.
     */
    public void deleteAllViewsFromVolume(ZFSVolume vol) {
        InitiatorTargetViewHelper.clearViewZfsProperty(vol.getName(), "com.selsario.zebi:stmfviews:");
        LibStmf.removeAllViews(vol.getLuName());
    }

    @RemotingInclude
    @Override
    @Secured({
            // to delete views from target and target mapping
            // for the internal/remote targets and target groups
            "method#data#delete"
    })
    @AutoForward
    public void deleteAllViewsFromVolume(Volume vol) {
        // Same two steps, keyed by the Volume's dataset name; neither a CCR update nor an event
        // follows.
        InitiatorTargetViewHelper.clearViewZfsProperty(vol.getZfsDataSetName(), "com.selsario.zebi:stmfviews:");
        LibStmf.removeAllViews(vol.getLuName());
    }

    /**
     * Remote entry point: deletes the view with an event and updates CCR for the LU in finally.
     */
    @RemotingInclude
    @Override
    @Secured({
            // to delete views from target and target mapping
            // for the internal/remote targets and target groups
            "method#data#delete"
    })
    @AutoForward(paramIndex = 1)
    public List<ITView> deleteViewFromVolume(ITView view, Volume vol) {
        try {
            return deleteViewFromVolume(view, vol, true);
        } finally {
            baseSTMFService.updateCCRByLu(vol.getLuName());
        }
    }

    /**
     * Deletes the view, and for FC possibly its virtual partner, then returns the refreshed STMF
     * list.
     */
    private List<ITView> deleteViewFromVolume(ITView view, Volume vol, boolean notify) {
        deleteViewMappingFromLun(vol, view);
        //notify if required
        if (notify) {
            String uuid = UUID.randomUUID().toString();
            VolumeEventData volumeEventData = new VolumeEventData(vol);
            String lunName = vol.getName();
            String zfsDataSetName = vol.getZfsDataSetName();
            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put("<volume_name>", lunName + "[" + zfsDataSetName + "]");
            EventGeneralData eventGeneralData = new EventGeneralData(uuid, zfsDataSetName, getCollectorName(), eventDescriptionParameters);
            VolumeEventTypeIF volumeEventTypeIF = VolumeEventTypeIF.VOLUME_VIEW_DELETED;
            volumeEventData.setViewString(view.toString());
            eventCreatorIF.createAndSendEvent(VolumeEventIF.class, volumeEventTypeIF, eventGeneralData, volumeEventData);
        }

        return listViews(vol);
    }

    /**
     * iSCSI deletes exactly the given view. Any other protocol takes the FC path. There, on an LU
     * whose npiv_status is SUPPORTED, a physical view is paired with the view on the pool's
     * default virtual target group for the same host group. The pair is deleted together, and the
     * virtual view cannot be deleted on its own.
     */
    private void deleteViewMappingFromLun(Volume vol, ITView view) {

        // if protocol is iSCSI
        if (PROTO_ISCSI.equals(vol.getProtocol())) {
            deleteView(vol, view);
        } // if protocol is FC
        else {
            ITView defaultView = null;
            // The npiv status is read and the handle released at once; only SUPPORTED triggers
            // pairing.
            ZFSObject z = libzfs.open(vol.getZfsDataSetName());
            String npivStatus = z.getUserProperty("com.selsario.zebi:npiv_status");
            z.dispose();
            if (NpivStatus.SUPPORTED.toString().equals(npivStatus)) {
                // The pool name is the first path segment, e.g. "pool/Local/p/v" gives "pool".
                String poolName = vol.getZfsDataSetName().split("/")[0];
                String defaultFcVirtualTargetGroupName = FcService.getDefaultNpivTargetGroupName(poolName);
                if (defaultFcVirtualTargetGroupName.equals(view.getTargetGroup().getTargetGroupName())) {
                    throw new ZebiException(
                            "Cannot delete default fc virtual mapping alone from active-passive lun."
                                    + " Default fc virtual mapping will be automatically deleted along with the corresponding physical mapping.");
                }
                // Takes the first STMF view with the same host group on the default virtual target
                // group. The physical view is deleted first, then this one.
                for (StmfView sView : LibStmf.listView(vol.getLuName())) {

                    if (sView.getHostGroup().equals(view.getHostGroup().getHostGroupName())
                            && sView.getTargetGroup().equals(defaultFcVirtualTargetGroupName)) {

                        defaultView = baseSTMFService.getITView(sView);
                        break;
                    }
                }
            }
            deleteView(vol, view);
            if (defaultView != null) {
                deleteView(vol, defaultView);
            }
        }
    }

    /**
     * Public form that takes the LU and dataset names from the Volume.
     */
    public void deleteView(Volume vol, ITView view) {
        this.deleteView(vol.getLuName(), vol.getZfsDataSetName(), view);
	}

    /**
     * Removes one STMF view and its property record while holding the stmf_ps_mutex lock, released
     * in finally. STMF removal happens only when the LU exists and belongs to datasetName,
     * compared case-insensitively. Otherwise only the property record is removed, which also
     * clears records for LUs that are gone.
     */
    private void deleteView(String luName, String datasetName, ITView view) {
        LibStmf.stmf_ps_mutex_lock();

        boolean validLu = false;
        try {
            boolean luExists = LibStmf.existsLu(luName);
            if (luExists) {
                StmfLu stmflu = new StmfLu(luName);
                if (stmflu.getDatasetName() != null
                        && stmflu.getDatasetName().equalsIgnoreCase(datasetName)) {
                    validLu = true;
                }
            }

            // Check if this volume is remote...
            TargetGroup tg = view.getTargetGroup();
            DatasetPath dp = new DatasetPath(datasetName);
            // The migration check is skipped for internal and remote target groups, so their views
            // can be removed whatever the dataset's migration state.
            if (!(tg.isInternalTargetGroup() || migrationHelperService
                    .isRemoteTargetGroup(dp.getPoolName(), tg))) {
                String errorMessage = "Failed to delete view";
                migrationService.checkMigrationStatusForDataset(datasetName,
                        errorMessage, true);
            }

            if (validLu) {
                logger.debug("deleting view [{}]", view.toString());
                // Removal is by the view's STMF index. A non-zero result throws before the
                // property record is touched, so STMF and the property stay in step.
                int err = LibStmf.removeView(luName, view.getIndex());
                if (err != 0) {
                    logger.error("deleting view failed with err {}, View:{}", err, view.toString());
                    throw new RuntimeException("deleting view failed with err: " + err + ", View: " + view.toString());
                }
            }
            deleteViewFromZFSProperty(view, datasetName);
        } finally {
            LibStmf.stmf_ps_mutex_unlock();
        }
    }

    /**
     * Removes this view's record from the dataset's stmfviews property.
     */
    public void deleteViewFromZFSProperty(ITView view, String datasetName) {
        InitiatorTargetViewHelper.deleteViewInformationFromZFSProperty(view, datasetName, "com.selsario.zebi:stmfviews:");
    }

    @RemotingInclude
    @Override
    @Secured({
            // to update views from target and target mapping
            // for the internal/remote targets and target groups
            "method#data#create"
    })
    @AutoForward
    public void setViewReadOnlyStatus(Volume vol, ITView view, boolean readOnly) {
        // Read-only maps to 1 and read-write to 0 for the access-qualifier attribute; the event is
        // always sent.
        modifyView(vol, view, ViewAttribute.STMF_VE_ACC_QUAL, readOnly ? 1 : 0, true);
    }

    /**
     * Changes one attribute of a view in STMF; nothing is written to the stmfviews property. As in
     * deleteViewMappingFromLun, an FC view on an NPIV SUPPORTED LU is changed together with its
     * default virtual partner, and the virtual view cannot be changed alone. Only StmfException is
     * wrapped, and the event follows a successful change.
     */
    private void modifyView(Volume vol, ITView view, ViewAttribute attribute, int value, boolean notify) {
        logger.debug("modifying view {} of volume {}", view.toString(), vol.getZfsDataSetName());
        String luName = vol.getLuName();
        try {
            // iSCSI protocol
            if (PROTO_ISCSI.equals(vol.getProtocol())) {
                LibStmf.modifyView(luName,
                        view.getLunNbr(), view.getIndex(),
                        view.getHostGroup().getHostGroupName(),
                        view.getTargetGroup().getTargetGroupName(),
                        view.getReadOnly(), attribute, value);
            } // FC protocol
            else {
                ITView defaultView = null;
                ZFSObject z = libzfs.open(vol.getZfsDataSetName());
                String npivStatus = z.getUserProperty("com.selsario.zebi:npiv_status");
                z.dispose();
                if (NpivStatus.SUPPORTED.toString().equals(npivStatus)) {
                    String poolName = vol.getZfsDataSetName().split("/")[0];
                    String defaultFcVirtualTargetGroupName = FcService.getDefaultNpivTargetGroupName(poolName);
                    if (defaultFcVirtualTargetGroupName.equals(view.getTargetGroup().getTargetGroupName())) {
                        throw new ZebiException(
                                "Cannot modify default fc virtual mapping of active-passive lun alone."
                                        + " Default fc virtual mapping will be automatically modified along with the corresponding physical mapping.");
                    }
                    for (StmfView sView : LibStmf.listView(vol.getLuName())) {

                        if (sView.getHostGroup().equals(view.getHostGroup().getHostGroupName())
                                && sView.getTargetGroup().equals(defaultFcVirtualTargetGroupName)) {

                            defaultView = baseSTMFService.getITView(sView);
                            break;
                        }
                    }
                }

                // The physical view is modified first; the virtual view follows only if that
                // succeeded.
                LibStmf.modifyView(luName,
                        view.getLunNbr(), view.getIndex(),
                        view.getHostGroup().getHostGroupName(),
                        view.getTargetGroup().getTargetGroupName(),
                        view.getReadOnly(), attribute, value);

                if (defaultView != null) {
                    LibStmf.modifyView(luName,
                            defaultView.getLunNbr(), defaultView.getIndex(),
                            defaultView.getHostGroup().getHostGroupName(),
                            defaultView.getTargetGroup().getTargetGroupName(),
                            defaultView.getReadOnly(), attribute, value);
                }
            }
        } catch (StmfException e) {
            throw new ZebiException("Unable to modify volume '" + vol.getName() + "' view: " + view +
                    ". Error: " + e.getMessage(), e);
        }

        //notify if required
        if (notify) {
            String uuid = UUID.randomUUID().toString();
            VolumeEventData volumeEventData = new VolumeEventData(vol);
            String lunName = vol.getName();
            String zfsDataSetName = vol.getZfsDataSetName();
            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put("<volume_name>", lunName + "[" + zfsDataSetName + "]");
            EventGeneralData eventGeneralData = new EventGeneralData(uuid, zfsDataSetName, getCollectorName(), eventDescriptionParameters);
            VolumeEventTypeIF volumeEventTypeIF = VolumeEventTypeIF.VOLUME_VIEW_MODIFIED;
            volumeEventData.setViewString(view.toString());
            eventCreatorIF.createAndSendEvent(VolumeEventIF.class, volumeEventTypeIF, eventGeneralData, volumeEventData);
        }
    }

    @RemotingInclude
    @Secured({
            // to get views from target and target mapping
            // for the internal/remote targets and target groups
            "method#data#read",
            "method#replication#operate"
    })
    @Override
    @AutoForward
    public List<ITView> listViews(Volume vol) {
        // Reads the LU's views from STMF.
        return baseSTMFService.listViews(vol.getLuName());
    }

    @RemotingInclude
    @Secured("object#data#read")
    public List<ITView> listViewsFromDB(Volume vol) {
        // Reads the views recorded in the dataset's property instead; the result can differ from
        // listViews when the two have drifted apart.
        return InitiatorTargetViewHelper.listViewsFromZFSProperty(vol.getZfsDataSetName(), baseSTMFService, "com.selsario.zebi:stmfviews:");
    }

    /**
     * Writes the service's user properties and the overridable ZFS properties from vol onto the
     * zvol. Each overridable property is either set from vol or, when vol does not override it,
     * reset to inherit from its parent after the explicit values are written. A null zvol or vol
     * throws.
     */
    public void updateZfsPropertiesForZvol(ZFSObject zvol, Volume vol) {
        // Update the zfs property to capture available information
        if (zvol != null && vol != null) {
            // LU name and GUID are taken from vol as they are, so callers set them first
            // (createLUN and the GUID assignments in saveVolume and createCloneLU).
            Map<String, String> properties = new HashMap();
            // Set the LuName prop
            properties.put("com.selsario.zebi:iscsi:volume", vol.getLuName());
            // Set the Guid prop
            properties.put("com.selsario.zebi:guid", vol.getGuid());

            // Set the Protocol prop
            String protocol = vol.getProtocol();
            // A missing protocol or purpose is stored as the fixed value "Unknown" or "custom".
            if (protocol != null) {
                properties.put("com.selsario.zebi:protocol", protocol);
            } else {
                properties.put("com.selsario.zebi:protocol", "Unknown");
            }

            if (vol.getPurpose() == null) {
                properties.put("com.selsario.zebi:purpose", "custom");
            } else {
                properties.put("com.selsario.zebi:purpose", vol.getPurpose());
            }

            // Set the override view prop
            String overrideViews = vol.isOverrideViews() ? "true" : "false";
            properties.put("com.selsario.zebi:override_def_views", overrideViews);

            HashSet<String> inheritedProps = new HashSet();

            // Compression is worked out by projectService from the pool, the compression class,
            // the requested value and the zvol's current value. The result is written back onto
            // vol as well as into the map.
            if (vol.isOverrideCompression()) {
                String currentCompression = zvol.getZfsProperty(zfs_prop_t.ZFS_PROP_COMPRESSION);
                vol.setCompression(projectService.deriveCompressionAlgorithm(vol.getPoolName(), vol.getCompressionClass(),
                        vol.getCompression(), currentCompression));
                properties.put("compression", vol.getCompression());
            } else {
                inheritedProps.add("compression");
            }

            if (vol.isOverrideDedup()) {
                properties.put("dedup", vol.getDedup());
            } else {
                inheritedProps.add("dedup");
            }

            if (vol.isOverrideCopies()) {
                properties.put("copies", vol.getCopies());
            } else {
                inheritedProps.add("copies");
            }

            if (vol.isOverridePrimaryCache()) {
                properties.put("primarycache", vol.getPrimaryCache());
            } else {
                inheritedProps.add("primarycache");
            }

            if (vol.isOverrideSecondaryCache()) {
                properties.put("secondarycache", vol.getSecondaryCache());
            } else {
                inheritedProps.add("secondarycache");
            }

            if (vol.isOverrideReadonly()) {
                properties.put("readonly", vol.getReadonly());
            } else {
                inheritedProps.add("readonly");
            }

            if (vol.isOverrideLogbias()) {
                properties.put("logbias", vol.getLogbias());
            } else {
                inheritedProps.add("logbias");
            }

            if (vol.isOverrideSync()) {
                properties.put("sync", vol.getSync());
            } else {
                inheritedProps.add("sync");
            }
            // compressedlog is decided only at creation (getEdit false). On edit it is neither set
            // nor inherited, so it keeps its value. A null value under override becomes "off".
            if (!vol.getEdit()) {
                if (vol.isOverrideCompressedLog()) {
                    if (vol.getCompressedLog() == null) {
                        vol.setCompressedLog("off");
                    }
                    properties.put("compressedlog", vol.getCompressedLog());
                } else {
                    inheritedProps.add("compressedlog");
                }
            }
            // Explicit values are set in one call; the loop then resets each non-overridden
            // property one at a time.
            zvol.setProperties(properties);

            for (String each : inheritedProps) {
                zvol.inheritProperty(each, false);
            }

        } else {
            logger.error("Failed to update user properties on zfs volume");
            throw new RuntimeException("Failed to update user properties on zfs volume");
        }
    }

    // Rebuilds the views for volume information that existed before the properties were
    // available
    public void rebuildViewsForZVol(ZFSObject zvol) {
        // Only datasets shaped pool/Local/project/volume are rebuilt. Other four-part names return
        // silently, and names with a different depth are logged.
        Volume vol = new Volume();
        String[] names = zvol.getName().split("/");
        // Exactly four segments are required: "pool/Local/proj/vol" passes, while "pool/Local/vol"
        // is logged and skipped.
        if (names.length == 4) {
            vol.setPoolName(names[0]);

            // check if dataset is local
            if (names[1].equals("Local")) {
                vol.setLocalDataset(true);
            } else {
                return;
            }
            vol.setProjectName(names[2]);
            vol.setName(names[3]);
            vol.setEdit(true);

            String luName = zvol.getUserProperty("com.selsario.zebi:iscsi:volume");
            // An LU name property containing '#' marks the older combined format, whose part
            // before the first '#' is the LU name. Example: "GUID#tg1,tg2#hg1" gives LU name
            // "GUID".
            int sepIdx = luName.indexOf('#');
            boolean isVolPre2 = sepIdx != -1;
            if(isVolPre2) {
                vol.setLuName(luName.substring(0, sepIdx));
            } else {
                vol.setLuName(luName);
            }

            String guid = zvol.getUserProperty("com.selsario.zebi:guid");
            vol.setGuid(guid);
            String protocol = zvol.getUserProperty("com.selsario.zebi:protocol");
            // A missing protocol, or any value other than the two known tags, becomes "Unknown".
            if (protocol == null ||
                    (!PROTO_ISCSI.equals(protocol) && !PROTO_FC.equals(protocol))) {
                vol.setProtocol("Unknown");
            } else {
                vol.setProtocol(protocol);
            }
            /*
             * Clear all views of zvol
             */
            List<ITView> views = InitiatorTargetViewHelper.listViewsFromZFSProperty(zvol, baseSTMFService, "com.selsario.zebi:stmfviews:");
            // The recorded views are read first, then the property and every STMF view of the LU
            // are cleared, so the loop below re-adds each view from scratch.
            InitiatorTargetViewHelper.clearViewZfsProperty(zvol.getName(), "com.selsario.zebi:stmfviews:");
            LibStmf.removeAllViews(vol.getLuName());
            // Views are parsed from the LU name only when the property held none and the name is
            // in the older format. The second field lists target groups and the third host groups,
            // split on commas, and "null" means none. Every target group is paired with every host
            // group. Example: "GUID#tg1,tg2#hg1" yields views (hg1, tg1) and (hg1, tg2), both
            // read-write with LUN -1.
            if(views.size() == 0 && isVolPre2) {
                // Migrate views from old stmf properties
                // Get the views
                String luNameProp = luName;
                String SEP1 = "#";
                String SEP2 = ",";
                String DEF = "null";

                logger.debug("Vol prop Migration: luNameProp = {}", luNameProp);

                String[] splitFields = luNameProp.split(SEP1);
                String [] tgList = null;
                String [] hgList = null;

                if(splitFields.length > 1 && !DEF.equals(splitFields[1])) {
                    tgList = splitFields[1].split(SEP2);
                }

                if(splitFields.length > 2 && !DEF.equals(splitFields[2])) {
                    hgList = splitFields[2].split(SEP2);
                }

                if(tgList != null && hgList != null) {
                    for(String tg : tgList) {
                        for(String hg : hgList) {
                            ITView itv = baseSTMFService.getITView((short)-1, hg, tg, false);
                            views.add(itv);
                        }
                    }
                }
            }

            logger.debug("Rebuild views and ZFS Prop: create {} views for volume {}",
                    views.size(), vol.getName());

            // Each view is re-added with regenerateLunNumberIfNeeded true, so a stored LUN number
            // that no longer validates falls back to an automatic one. A failing view is logged
            // and the rest continue.
            for (ITView view : views) {
                try {
                    addViewMappingToLun(view, vol.getLuName(), vol.getZfsDataSetName(), true);
                } catch (Exception e) {
                    logger.error("Unable to add view {} for volume: {}", view, vol.getZfsDataSetName(), e);
                }
            }
        } else {
            logger.error("Unable to parse {} for rebuilding views.", zvol.getName());
        }
    }

    /*
     * Method to update the Views of a volume
     */
    @RemotingInclude
    @AutoForward
    @Override
    @Secured("method#data#delete")
    public void updateViewsForVolume(Volume vol) {
        // Remote entry point: reconciles views with events and updates CCR for the LU in finally.
        try {
            updateVolumeViews(vol, true);
        } finally {
            baseSTMFService.updateCCRByLu(vol.getLuName());
        }
    }

    /**
     * Reconciles a volume's views with vol.getViewList() after a migration status check. The
     * override_def_views property is written only when it differs from the stored value, and the
     * zvol handle is released before the view work starts.
     */
    public void updateVolumeViews(Volume vol, boolean notify) {

        String zfsName = vol.getZfsDataSetName();
        // Check if project is associated with a source migration
        String errorMessage = "Cannot update views for dataset " + zfsName;
        migrationService.checkMigrationStatusForDataset(zfsName, errorMessage, true);

        //ZFS dataset
        ZFSObject zVol = libzfs.open(zfsName);

        String override = vol.isOverrideViews() ? "true" : "false";
        if (!override.equals(zVol.getUserProperty("com.selsario.zebi:override_def_views"))) {
            zVol.setProperty("com.selsario.zebi:override_def_views", override);
        }
        zVol.dispose();

        // This method is responsible for updating zfs property for views
        // and for updating views to LUN
        updateViewsForZvol(vol, notify);
    }

    /**
     * Makes the LU's STMF views match vol.getViewList(), skipping internal and remote target
     * groups on both sides. STMF views are keyed by toString. A requested view with a matching key
     * only has its read-only state adjusted, one without a match is added, and every STMF view
     * left unmatched is deleted. Example: STMF {A, B} and requested {A, C} add C and delete B.
     * Each direction is reported in one event.
     */
    private void updateViewsForZvol(Volume vol, boolean notify) {

        String luName = vol.getLuName();

        HashSet<ITView> systemViewSet = new HashSet();

        HashMap<String, ITView> systemViewMap = new HashMap();

        List<StmfView> stmfViewList = LibStmf.listView(luName);

        List<ITView> internalList = new ArrayList();

        // prepare set of views from luns and compare with set from DB
        for (StmfView sView : stmfViewList) {
            // Internal and remote STMF views are set aside. They are removed in step 3 only when
            // they share a host group with a deleted view.
            ITView iView = baseSTMFService.getITView(sView);
            if(iView.getTargetGroup().isInternalTargetGroup() || iView.getTargetGroup().isRemoteTargetGroup()) {
                internalList.add(iView);
                continue;
            }
            systemViewMap.put(iView.toString(), iView);
            systemViewSet.add(iView);
        }

        List<ITView> viewsInQuestion = new ArrayList();
        // 1. loop for the received views
        List<ITView> newViewList = vol.getViewList();

        for (ITView view : newViewList) {

            // skip internal or remote targetgroups
            if(view.getTargetGroup().isInternalTargetGroup() || view.getTargetGroup().isRemoteTargetGroup()) {
                continue;
            }

            ITView systemView = systemViewMap.get(view.toString());

            if (systemView != null) {
                if (systemView.getReadOnly() != view.getReadOnly()) {
                    try {
                        // sets the read-only state of the view
                        setViewReadOnlyStatus(vol, systemView, view.getReadOnly());
                    } catch (Exception e) {
                        logger.error("Unable to modify the readonly status " + e.getMessage());
                    }
                }
                // Removal uses ITView equality on the requested view, so it drops the STMF entry
                // only when equals agrees with the toString key used for the lookup.
                systemViewSet.remove(view);
            } else {
                try {
                    // A failed addition is logged and left out of the added-views event; the loop
                    // continues.
                    addViewToVolume(view, vol, false);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    continue;
                }
                viewsInQuestion.add(view);
            }
        }

        // 2. Notify views added
        if (!viewsInQuestion.isEmpty()) {
            VolumeEventTypeIF volumeEventTypeIF = VolumeEventTypeIF.VOLUME_VIEW_ADDED;
            sendViewEvent(vol, notify, viewsInQuestion, volumeEventTypeIF);
        }
        // The list is cleared and reused for the deletions.
        viewsInQuestion.clear();

        // 3. loop for the rest of the views, those we couldnt match
        for (ITView rView : systemViewSet) {
            try {
                // The LU is re-read for each unmatched view. When its remote sync mode is anything
                // but DISABLE, internal views with the same host group (case-insensitive) are
                // deleted before the view itself.
                StmfLu lu = new StmfLu(luName);
                if (!lu.getRemoteSyncMode().equalsIgnoreCase("DISABLE")) {
                    // Remove Internal views
                    for (ITView view : internalList) {
                        if(rView.getHostGroup().getHostGroupName().equalsIgnoreCase(view.getHostGroup().getHostGroupName())) {
                            deleteViewFromVolume(view, vol, false);
                        }
                    }
                }

                // Remove the unmatched view
                deleteViewFromVolume(rView, vol, false);
            } catch (Exception e) {
                logger.error(e.getMessage());
                continue;
            }
            viewsInQuestion.add(rView);
        }

        // 4. Notify views deleted
        if (!viewsInQuestion.isEmpty()) {
            VolumeEventTypeIF volumeEventTypeIF = VolumeEventTypeIF.VOLUME_VIEW_DELETED;
            sendViewEvent(vol, notify, viewsInQuestion, volumeEventTypeIF);

        }
    }

    /**
     * Entry point for the sync replication source volume; CCR for the LU is updated in finally.
     */
    @Override
    @AutoForward
    @Secured("method#data#delete")
    public void updateInternalAndRemoteViewsForSrcVolumeInSyncrep(Volume vol) {
        try {
            updateInternalAndRemoteViewsForSrcVolume(vol, true);
        } finally {
            baseSTMFService.updateCCRByLu(vol.getLuName());
        }
    }

    /**
     * Same override-property update as updateVolumeViews, but without the migration check,
     * followed by the unfiltered reconciliation below.
     */
    public void updateInternalAndRemoteViewsForSrcVolume(Volume vol, boolean notify) {

        String zfsName = vol.getZfsDataSetName();
        //ZFS dataset
        ZFSObject zVol = libzfs.open(zfsName);

        String override = vol.isOverrideViews() ? "true" : "false";
        if (!override.equals(zVol.getUserProperty("com.selsario.zebi:override_def_views"))) {
            zVol.setProperty("com.selsario.zebi:override_def_views", override);
        }
        zVol.dispose();

        // This method is responsible for updating zfs property for views
        // and for updating views to LUN
        removeSyncRepInternalViewsFromSrcLun(vol, notify);
    }

    /**
     * Variant of updateViewsForZvol with no internal/remote filtering. Every STMF view, internal
     * and remote ones included, takes part, so any STMF view missing from vol.getViewList() is
     * deleted and every requested view is matched or added.
     */
    private void removeSyncRepInternalViewsFromSrcLun(Volume vol, boolean notify) {
        logger.info("removeSyncRepInternalViewsFromSrcLun");

        String luName = vol.getLuName();

        HashSet<ITView> currentLunsViewSet = new HashSet();
        HashMap<String, ITView> systemViewMap = new HashMap();
        List<StmfView> stmfViewList = LibStmf.listView(luName);

        for (StmfView sView : stmfViewList) {
            ITView iView = baseSTMFService.getITView(sView);
            logger.trace("view from stmf on vol : " + iView);
            systemViewMap.put(iView.toString(), iView);
            currentLunsViewSet.add(iView);
        }

        List<ITView> addedViews = new ArrayList();

        // 1. loop for the received views
        List<ITView> newViewList = vol.getViewList();

        for (ITView view : newViewList) {

            ITView systemView = systemViewMap.get(view.toString());

            if (systemView != null) {
                if (systemView.getReadOnly() != view.getReadOnly()) {
                    try {
                        // sets the read-only state of the view
                        setViewReadOnlyStatus(vol, systemView, view.getReadOnly());
                    } catch (Exception e) {
                        logger.error("Unable to modify the readonly status " + e.getMessage());
                    }
                }
                logger.trace("removing external views from systemViewSet :" +view);
                currentLunsViewSet.remove(view);
            } else {
                logger.trace("creating views from src vol :" +view);
                try {
                    addViewToVolume(view, vol, false);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    continue;
                }
                addedViews.add(view);
            }
        }

        // 2. Notify views added
        if (!addedViews.isEmpty()) {
            VolumeEventTypeIF volumeEventTypeIF = VolumeEventTypeIF.VOLUME_VIEW_ADDED;
            sendViewEvent(vol, notify, addedViews, volumeEventTypeIF);
        }
        addedViews.clear();

        // 3. loop for the rest of the views, those we couldnt match

        for (ITView rView : currentLunsViewSet) {
            try {
                logger.trace("removing views from src vol :" +rView);
                deleteViewFromVolume(rView, vol, false);
            } catch (Exception e) {
                logger.error(e.getMessage());
                continue;
            }
            addedViews.add(rView);
        }

        // 4. Notify views deleted
        if (!addedViews.isEmpty()) {
            VolumeEventTypeIF volumeEventTypeIF = VolumeEventTypeIF.VOLUME_VIEW_DELETED;
            sendViewEvent(vol, notify, addedViews, volumeEventTypeIF);
        }
    }

    /**
     * Sends one event listing every view on its own indented line: for v1 and v2 the text is "\n
     * v1, \n        v2". Nothing is sent when notify is false.
     */
    private void sendViewEvent(Volume vol, boolean notify, List<ITView> systemViewSet, VolumeEventTypeIF volumeEventTypeIF) {
        // notify event if required
        if (notify) {
            StringBuilder viewDescriptionBuilder = new StringBuilder();
            boolean first = true;
            for (ITView view : systemViewSet) {
                if (!first) {
                    viewDescriptionBuilder.append(", \n        ");
                } else {
                    viewDescriptionBuilder.append("\n        ");
                    first = false;
                }
                viewDescriptionBuilder.append(view.toString());
            }

            String uuid = UUID.randomUUID().toString();
            String lunName = vol.getName();
            String zfsDataSetName = vol.getZfsDataSetName();

            VolumeEventData volumeEventData = new VolumeEventData(viewDescriptionBuilder.toString(), vol);

            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put("<volume_name>", lunName + "[" + zfsDataSetName + "]");
            EventGeneralData eventGeneralData = new EventGeneralData(uuid, zfsDataSetName, getCollectorName(), eventDescriptionParameters);
            eventCreatorIF.createAndSendEvent(VolumeEventIF.class, volumeEventTypeIF, eventGeneralData, volumeEventData);
        }
    }

    // Finds the target groups through which the given initiator can reach the lun
    private Set<String> findTargetGroups(String initiatorName, List<IscsiTarget> iscsiTargets,
                             HashMap<String,Set<String>> itSessions, List<FcHbaPort> fcHbaPortList,
                             String volPoolResourceGpName, String luName) {
            // Returns the target groups through which the initiator can reach the LU. Names
            // starting with "iqn" are treated as iSCSI and "wwn" as FC; any other name yields an
            // empty set.
            Set<String> targetGroups = new HashSet();
            // iSCSI Initiator
            if (initiatorName.startsWith("iqn")) {
                // An iSCSI target counts when its session set contains the initiator. Under HA its
                // target group must also belong to the volume pool's resource group; without HA
                // every such group is accepted.
                for (IscsiTarget it : iscsiTargets) {
                    if (it.getTargetGroup() == null) {
                        continue;
                    }
                    Set<String> sessions = itSessions.get(it.getTargetName());
                    if (sessions != null &&
                            sessions.contains(initiatorName) &&
                            it.getTargetGroup() != null) {
                        String targetGpName = it.getTargetGroup().getTargetGroupName();
                        // Check if the given target group is assigned to this pool
                        String rg = LibStmf.getResourceGroupNameOfTargetGroup(targetGpName);
                        if (!haSupported() || (rg != null && rg.equals(volPoolResourceGpName))) {
                            targetGroups.add(targetGpName);
                        }
                    }
                }
            }// FC Initiator
            else if (initiatorName.startsWith("wwn")) {
                // FC: collects the target groups of local HBA ports whose remote ports include
                // this initiator, skipping ports with no group.
                Set<TargetGroup> allTargetGroups = new HashSet();
                // check if the initiator is contained in any of the remote initiators for fc
                // if it is, then we will use the assigned target group
                for (FcHbaPort fcHbaPort : fcHbaPortList) {
                    TargetGroup fcTargetGroup = fcHbaPort.getTargetGroup();
                    if (fcTargetGroup == null
                            || StringUtil.isEmpty(fcTargetGroup.getTargetGroupName())) {
                        logger.debug("FC HBA port '{}' is not assigned to any target group, ignore it.",
                                fcHbaPort.getPortWWN());
                        continue;
                    }
                    for (FcRemoteHbaPort frhp : fcHbaPort.getRemotePorts()) {
                        if (frhp.getInitiatorName().equals(initiatorName)) {
                            allTargetGroups.add(fcTargetGroup);
                        }
                    }
                }

                // check if there is a npiv target group and lun is npiv, if it is we remove
                // other fc target groups, only one target group is allowed.
                StmfLu lu = new StmfLu(luName);
                // An active-only LU gets the pool's default NPIV target group alone, and only if
                // that group was collected and is marked NPIV; otherwise the result is empty.
                // Other LUs get every collected group that is not NPIV.
                if(lu.isActiveOnly()) {
                    String defaultNpivTgName = FcService.getDefaultNpivTargetGroupName(lu.getPoolName());
                    for (TargetGroup tg : allTargetGroups) {
                        if (tg.isNpiv() && defaultNpivTgName.equals(tg.getTargetGroupName()) ) {
                            targetGroups.add(defaultNpivTgName);
                            return targetGroups;
                        }
                    }
                }
                else {
                    for (TargetGroup tg : allTargetGroups) {
                        if(!tg.isNpiv()) {
                            targetGroups.add(tg.getTargetGroupName());
                        }
                    }
                }
            }
        return targetGroups;
    }


    /**
     * The peer is asked with local true, so the request goes one hop and is not forwarded again.
     */
    @Override
    public Set<String> getSessionSet(String target, boolean local) {
        if (local) {
            return iscsiService.listSession(target);
        } else {
            return serviceManager.getPeerService(IVolumeService.class).getSessionSet(target, true);
        }
    }

   /**
     * Function returns the target groups linked to each host group of the given initiators
     * @param initiators
     * @return
     * @throws Exception raised when an initiator has one of these issues <br>
     * - Initiator Host Group not found
     * - Connecting Target Group not found <br>
     * - Initiators's protocol does not match with volume's protocol
     */
    @Secured({"auth#"})
    public Map<String, Set<String>> getHostAndTargetGroupsLinkedToInitiators(List<String> initiators, String luName) {
        // Maps each host group to the target groups through which the given initiators reach the
        // LU. Sessions are gathered per iSCSI target and host group members are listed. Initiators
        // in no host group but with an active session go into an "All" entry. Each initiator is
        // then resolved with findTargetGroups, and all problems are collected into one exception
        // message.
        Map<String, Set<String>> HostGroupAndTargetGpsMap = new HashMap();
        List<HostGroup> hostGroupList = baseSTMFService.listHostGroup();
        StringBuffer initiatorsWithoutHostGroup = new StringBuffer();
        StringBuffer initiatorsWithoutTargetGroup = new StringBuffer();
        StringBuffer initiatorsFromDiffProtocol = new StringBuffer();
        Map<String, List<String>> hostGpMembersMap = new HashMap();
        // Stays empty without HA, where findTargetGroups does not consult it.
        String volPoolResourceGpName = "";
        // Replaced by the protocol property of the LU's dataset. If the dataset cannot be opened
        // it stays "UNKNOWN", which matches neither protocol check below.
        String volProtocol = "UNKNOWN";

        StringBuilder exceptionString = new StringBuilder();
        exceptionString.append("Unable to surface lun. ");

        List<IscsiTarget> iscsiTargets = iscsiService.getIscsiTargetList();
        logger.debug("There are {} iSCSI targets on system.", iscsiTargets.size());
        HashMap<String, Set<String>> itSessions = new HashMap();
        for (IscsiTarget it : iscsiTargets) {
            Set<String> sessions = getSessionSet(it.getTargetName(), true);
            logger.debug("List of sessions on target '{}' from local:{}", it.getTargetName(), sessions);
            // Peer sessions are merged into the local set. If the peer cannot be reached the
            // failure is logged and the local sessions are still used.
            if (haSupported()) {
                try {
                    Set<String> peerSessions = getSessionSet(it.getTargetName(), false);
                    logger.debug("List of sessions on target '{}' from peer:{}", it.getTargetName(), peerSessions);
                    sessions.addAll(peerSessions);
                }catch (Exception e){
                    logger.error("Failed to get list of session on target '{}' from peer.", it.getTargetName(), e);
                }
            }
            itSessions.put(it.getTargetName(), sessions);
            logger.debug("There are {} sessions on iSCSI target '{}'.", sessions.size(), it.getTargetName());
        }
        List<FcHbaPort> fcHbaPortList = fcService.getFcHbaPortList();
        // for every initiator in the list, we will retrieved associated hosts and then the targets
        Set<String> configuredInitiators = new HashSet();
        for (HostGroup hostGroup : hostGroupList) {
            String hostGroupName = hostGroup.getHostGroupName();

            List<String> hostGroupInitiators = baseSTMFService.listHostGroupMember(hostGroupName);
            hostGpMembersMap.put(hostGroupName, hostGroupInitiators);
            configuredInitiators.addAll(hostGroupInitiators);
        }
        // add unconfigured initiators in 'All' host group
        Set<String> hostgroupAllInitiators = new HashSet();
        // An initiator in no host group but with an active session on any target is treated as a
        // member of "All". One without a session is left out and will be reported as having no
        // host group.
        for (String initiatorName : initiators) {
            if (!configuredInitiators.contains(initiatorName)) {
                // find target and check if initiator is active
                Map.Entry<String, Set<String>> it = getInitiatorUsedInActiveSession(itSessions, initiatorName);

                if (null != it) {
                    hostgroupAllInitiators.add(initiatorName);
                }
            }
        }


        if (!hostgroupAllInitiators.isEmpty()) {
            hostGpMembersMap.put("All", new ArrayList(hostgroupAllInitiators));
        }
        // get target and protocol from lun and pool guid from volume
        String volDatasetPath = LibStmf.getLuByName(luName).getAlias().substring(PARENT_ZVOL_PATH.length());
        // The dataset path computed just above is the LU alias without the device prefix. Opening
        // it only serves to read the protocol, and errors are logged rather than thrown.
        ZFSObject zfsVol = null;
        try {
            zfsVol = libzfs.open(volDatasetPath);

            if (zfsVol != null) {
                volProtocol = zfsVol.getUserProperty("com.selsario.zebi:protocol");
            }
        } catch (Exception e) {
            logger.error("Error while opening the lun:{}", volDatasetPath);
        } finally {
            if (zfsVol != null) {
                zfsVol.dispose();
            }
        }

        if(haSupported()){
            // The pool is the text before the first '/', e.g. "pool/Local/p/v" gives "pool".
            volPoolResourceGpName = clusterService.getResourceGroupNameByPool(volDatasetPath.substring(0, volDatasetPath.indexOf('/')));
        }

        // An FC volume rejects "iqn" initiators and an iSCSI volume rejects "wwn" ones; these are
        // collected and skipped.
        for (String initiatorName : initiators) {
            // first validate that the initiator protocol is aligned with volume protocol
            if (volProtocol.equals(PROTO_FC) && initiatorName.startsWith("iqn")) {
                initiatorsFromDiffProtocol.append(initiatorName);
                initiatorsFromDiffProtocol.append(" ");
                continue;
            }
            if (volProtocol.equals(PROTO_ISCSI) && initiatorName.startsWith("wwn")) {
                initiatorsFromDiffProtocol.append(initiatorName);
                initiatorsFromDiffProtocol.append(" ");
                continue;
            }
            boolean hostGroupFound = false;
            // Stops at the first host group whose members contain the initiator. hostGpMembersMap
            // is a HashMap, so for an initiator in several groups the one found first is not
            // fixed.
            for (Map.Entry<String, List<String>> hostGroup : hostGpMembersMap.entrySet()) {
                for (String hostMember : hostGroup.getValue()) {
                    if (hostMember.equals(initiatorName)) {
                        Set<String> targetGroups = findTargetGroups(initiatorName, iscsiTargets,
                            itSessions, fcHbaPortList, volPoolResourceGpName, luName);
                        if (targetGroups.size() == 0) {
                            initiatorsWithoutTargetGroup.append(initiatorName);
                            initiatorsWithoutTargetGroup.append(" ");
                        } else {
                            //add the existing targetgroups to the targetgroups from findTargetGroups
                            Set<String> tempTargetGps = new HashSet();
                            // Target groups already found for other initiators of the same host
                            // group are merged in. Example: two initiators of hg1 reaching tg1 and
                            // tg2 give hg1 -> {tg1, tg2}.
                            if((tempTargetGps=HostGroupAndTargetGpsMap.get(hostGroup.getKey()))!=null) {
                                targetGroups.addAll(tempTargetGps);
                            }
                            HostGroupAndTargetGpsMap.put(hostGroup.getKey(), targetGroups);
                        }
                        hostGroupFound = true;
                        break;
                    }
                }
                if (hostGroupFound) {
                    break;
                }
            }
            if (!hostGroupFound) {
                initiatorsWithoutHostGroup.append(initiatorName);
                initiatorsWithoutHostGroup.append(" ");
            }
        }
        //check failure in any of the host/target group
        if (HostGroupAndTargetGpsMap.isEmpty()) {
            // Missing host or target groups cause an error only when no initiator was resolved at
            // all. Once any host group is mapped, those lists are cleared and the partial result
            // is returned.
            if(initiatorsWithoutHostGroup.length()>0) {
                logger.error("Unable to surface lun. Host Group cannot be found for initiator(s) :{}",
                    initiatorsWithoutHostGroup.toString());
                exceptionString.append("Host Group cannot be found for initiator(s) :");
                exceptionString.append(initiatorsWithoutHostGroup.toString());
                exceptionString.append(", ");
            }
            if(initiatorsWithoutTargetGroup.length()>0){
                logger.error("Unable to surface lun. Connecting Target Group(s)"
                        + " cannot be found for initiator(s) :{}",
                    initiatorsWithoutTargetGroup.toString());
                exceptionString.append("Connecting Target Group(s) cannot be found for initiator(s) :");
                exceptionString.append(initiatorsWithoutTargetGroup.toString());
                exceptionString.append(", ");
            }
        } else {
            initiatorsWithoutHostGroup.delete(0,initiatorsWithoutHostGroup.length());
            initiatorsWithoutTargetGroup.delete(0,initiatorsWithoutTargetGroup.length());
        }
        // if initiator protocol does not match with volume's protocol
        if(initiatorsFromDiffProtocol.length()>0) {
            // A protocol mismatch always fails the call, even when other initiators were resolved.
            logger.error("Unable to surface lun. Protocol of the Initiator(s) :{} does not match with lun",
                        initiatorsFromDiffProtocol.toString());
            exceptionString.append("Initiator(s) :");
            exceptionString.append(initiatorsFromDiffProtocol.toString());
            exceptionString.append(" belong to different protocol from lun");
        }
        // throw the exception if any
        if(initiatorsWithoutHostGroup.length()>0 || initiatorsWithoutTargetGroup.length()>0 || initiatorsFromDiffProtocol.length()>0) {
            throw new ZebiException(exceptionString.toString());
        }
        return HostGroupAndTargetGpsMap;
    }

    /**
     * Returns the first target entry whose session set contains the initiator, or null when none
     * does.
     */
    private Map.Entry<String, Set<String>> getInitiatorUsedInActiveSession(HashMap<String, Set<String>> itSessions,
        String initiatorName) {
        for (Map.Entry<String, Set<String>> itSession : itSessions.entrySet()) {
            if (itSession.getValue().contains(initiatorName)) {
                logger.debug("Found initiator:{} has active target:{}", initiatorName, itSession.getKey());
                return itSession;
            }
        }
        return null;
    }

    /**
     * Surfacing helper: looks the dataset up from the LU and adds a read-write view with an
     * automatic LUN number (-1).
     */
    private void addViewMappingToLun(String luName, String hgName, String tgName) {
        String datasetName = LibStmf.getLuDatasetName(luName);
        addViewMappingToLun(luName, (short)-1, hgName, tgName, false, datasetName, new short[0]);
    }

    /**
     * Re-adds a stored view. With regenerateLunNumberIfNeeded, "All" groups become null and the
     * requested LUN number is checked with validateView. If it is no longer usable, the view's
     * number is reset to -1 in place so one is assigned.
     */
    public void addViewMappingToLun(ITView view, String luName, String datasetName,
                                     boolean regenerateLunNumberIfNeeded) {
        // check if user wants auto assigned lun number
        String hgName = view.getHostGroup().getHostGroupName();
        String tgName = view.getTargetGroup().getTargetGroupName();

        if (regenerateLunNumberIfNeeded) {
            if (IT_GROUP_ALL.equals(hgName)) {
                hgName = null;
            }
            if (IT_GROUP_ALL.equals(tgName)) {
                tgName = null;
            }
            stmfViewEntry sve = LibStmf.validateView(view.getLunNbr(), hgName, tgName, view.getReadOnly());
            if (sve == null) {
                // user specified a lun number that is not available anymore
                logger.warn("Cannot add view {} for volume {} with lun number {}, will be attempted with an "
                        + "auto-generated lun number.", view, datasetName,
                        view.getLunNbr());
                view.setLunNbr((short) -1);
            }
        }

        // The group names nulled for "All" are passed on only when regeneration ran; otherwise the
        // raw names go through and addView converts "All" itself.
        addViewMappingToLun(luName, view.getLunNbr(), hgName, tgName, view.getReadOnly(),
                datasetName, new short[0]);
    }

    /**
     * Adds one view to the LU. The branch is chosen from the com.selsario.zebi:protocol user
     * property of the dataset, not from any Volume object, so that property has to be written
     * before the first view is added. Any value other than "iSCSI", including a missing property,
     * takes the FC branch.
     */
    public void addViewMappingToLun(String luName, short lunNbr, String hgName, String tgName,
                                    boolean readOnly, String datasetName, short[] occupiedLunNumbers) {

        ZFSObject z = null;

        try {
            z = libzfs.open(datasetName);

            String protocol = z.getUserProperty("com.selsario.zebi:protocol");
            if (PROTO_ISCSI.equals(protocol)) {
                addView(luName, lunNbr, hgName, tgName, readOnly, datasetName, occupiedLunNumbers);
            } // FC protocol
            else {
                // FC rules by LU state. An active-only LU accepts only NPIV target groups. For
                // other LUs, an empty or NOT_SUPPORTED npiv_status rejects NPIV groups, while
                // SUPPORTED rejects any NPIV group and schedules the paired default virtual view.
                // Any other status adds the view as requested.
                boolean addDefaultVirtualView = false;
                // get pool name
                String poolName = datasetName.split("/")[0];

                TargetGroup tg = baseSTMFService.getTargetGroup(tgName);

                // check if lun is active only and fits the requirement
                boolean activeOnly = LibStmf.isLuActiveOnly(luName);
                if (activeOnly) {
                    if (!tg.isNpiv()) {
                        throw new ZebiException("Cannot add physical mapping to npiv enabled lun.");
                    }
                } else {
                    String npivStatus = z.getUserProperty("com.selsario.zebi:npiv_status");
                    if(StringUtil.isEmpty(npivStatus) || NpivStatus.NOT_SUPPORTED.toString().equals(npivStatus)) {
                        if(tg.isNpiv()) {
                            throw new ZebiException("Cannot add virtual mapping to npiv unsupported lun.");
                        }
                    } else if(NpivStatus.SUPPORTED.toString().equals(npivStatus)) {
                        if(tg.isNpiv()) {
                            throw new ZebiException(
                                "Cannot add default fc virtual mapping alone to npiv supported lun."
                                        + " Default fc virtual mapping will be automatically added along with physical mapping.");
                        }
                        addDefaultVirtualView = true;
                    }
                }

                if (addDefaultVirtualView) {
                    String defaultFcVirtualTargetGroupName = FcService.getDefaultNpivTargetGroupName(poolName);
                    // npiv_ready decides how the pair's shared LUN number is found. When it parses
                    // as true, a number free on both the physical and the virtual target group is
                    // searched for; otherwise the physical view's number is reused.
                    String npivReady = z.getUserProperty("com.selsario.zebi:npiv_ready");
                    if (Boolean.parseBoolean(npivReady)) {
                        ITView view = null;
                        // add view with user specified lunNbr and ensure default virtual view
                        // has same lunNbr
                        try {
                            // there is not lun number specifically requested by user
                            // find an available number
                            if (lunNbr < 0) {
                                // With no requested number, a free slot for this host group on the
                                // virtual group is confirmed first. Then the physical view is
                                // added with an automatic number, and that number is checked on
                                // the virtual group.
                                stmfViewEntry sve = LibStmf.validateView(lunNbr, hgName,
                                        defaultFcVirtualTargetGroupName, readOnly);
                                if (sve == null) {
                                    throw new ZebiException(
                                            "Unable to add view with host group: " + hgName + " and target group: "
                                                    + tgName + " on volume: " + datasetName);
                                }
                                view = addView(luName, lunNbr, hgName, tgName, readOnly,
                                        datasetName, occupiedLunNumbers);
                                // lunNbr now holds the number assigned to the physical view.
                                lunNbr = view.getLunNbr();

                                sve = LibStmf.validateView(lunNbr, hgName, defaultFcVirtualTargetGroupName, readOnly);
                                // If that number is taken on the virtual group, the physical view
                                // is deleted and numbers are tried upward until one validates on
                                // the virtual group and then on the physical group. Example:
                                // physical gets 3 and 3 is used on the virtual group; if 4 is free
                                // on both, both views are then added with 4.
                                if (sve == null) {
                                    deleteView(luName, datasetName, view);
                                    view = null;
                                    while (sve == null) {
                                        lunNbr++;
                                        sve = LibStmf.validateView(lunNbr, hgName, defaultFcVirtualTargetGroupName, readOnly);
                                        if (sve != null) {
                                            sve = LibStmf.validateView(lunNbr, hgName, tgName, readOnly);
                                        }
                                    }
                                }
                            }
                            // A requested number, or the one found by the search, is used here to
                            // add the physical view; a physical view already added is kept.
                            if (view == null) {
                                view = addView(luName, lunNbr, hgName, tgName, readOnly,
                                        datasetName, occupiedLunNumbers);
                            }
                            addView(luName, lunNbr, hgName, defaultFcVirtualTargetGroupName, readOnly,
                                    datasetName, occupiedLunNumbers);
                        }catch (Exception e){
                            // If the physical view exists when a later step fails, it is deleted
                            // so no unpaired physical view remains, and the error names the LUN
                            // number. Failures before that point propagate unchanged.
                            if(view != null) {
                                deleteView(luName, datasetName, view);
                                throw new ZebiException("Unable to assign "
                                    + (lunNbr < 0 ? "lun number" : "user specified lun number " + lunNbr)
                                    + " while adding view with host group: " + hgName + " and target group: "
                                    + tgName + " on volume: " + datasetName, e);
                            }
                            throw e;
                        }
                    } else { // older npiv enabled lun, use autoassigned lun number
                        // Older NPIV LUs: the physical view is added first and the virtual view
                        // reuses its assigned number. If the virtual add fails, the physical view
                        // is deleted.
                        ITView view = addView(luName, lunNbr, hgName, tgName, readOnly,
                            datasetName, occupiedLunNumbers);
                        try {
                            addView(luName, view.getLunNbr(), hgName, defaultFcVirtualTargetGroupName, readOnly,
                                    datasetName, occupiedLunNumbers);
                        }catch (Exception e) {
                            deleteView(luName, datasetName, view);
                            throw new ZebiException("Unable to assign "
                                    + (lunNbr < 0 ? "lun number" : "user specified lun number " + lunNbr)
                                    + " while adding view with host group: " + hgName + " and target group: "
                                    + tgName + " on volume: " + datasetName, e);
                        }
                    }
                } else {
                    // No pairing needed, so a single view is added as requested.
                    addView(luName, lunNbr, hgName, tgName, readOnly, datasetName, occupiedLunNumbers);
                }
            }
        } finally {
            // The dataset handle is released on every path.
            if (z != null) {
                z.dispose();
            }
        }
    }

    /**
     * Overload with no reserved LUN numbers.
     */
    public ITView addView(String luName, short lunNbr, String hgName, String tgName, boolean readOnly,
                          String datasetName) {
        return addView(luName, lunNbr, hgName, tgName, readOnly, datasetName, new short[0]);
    }

    /**
     * Adds a single STMF view and records it in the dataset's com.selsario.zebi:stmfviews: property.
     * The LU must exist and its dataset must match datasetName ignoring case, otherwise nothing is
     * added. Every failure, including that one, comes back as a ZebiException naming the host and
     * target groups.
     */
    public ITView addView(String luName, short lunNbr, String hgName, String tgName, boolean readOnly,
                          String datasetName, short[] occupiedLunNumbers) {
        // locked records whether the stmf_ps_mutex lock was taken, so finally unlocks only what
        // this call locked. The lock covers just the STMF add and the property write.
        boolean locked = false;
        try {
            boolean validLu = false;
            boolean luExists = LibStmf.existsLu(luName);
            if (luExists) {
                StmfLu stmflu = new StmfLu(luName);
                if (stmflu.getDatasetName() != null
                        && stmflu.getDatasetName().equalsIgnoreCase(datasetName)) {
                    validLu = true;
                }
            }

            // An LU that is missing or belongs to another dataset ends here; the outer catch turns
            // this into the generic add-view failure.
            if (!validLu) {
                throw new ZebiException("No lu exists for " + datasetName + " dataset.");
            }

            // Check if this volume is remote...
            TargetGroup tg = baseSTMFService.getTargetGroup(tgName);

            DatasetPath dp = new DatasetPath(datasetName);
            // As in deleteView, the migration check applies only to target groups that are neither
            // internal nor remote.
            if (!(tg.isInternalTargetGroup() || migrationHelperService
                    .isRemoteTargetGroup(dp.getPoolName(), tg))) {
                String errorMessage = "Failed to add view with HostGroup: " + hgName
                        + " TargetGroup: " + tgName + " on lun: " + luName;
                migrationService.checkMigrationStatusForDataset(datasetName,
                        errorMessage, true);
            }

            // "All" becomes null only after the target group lookup above, which used the original
            // name.
            if (IT_GROUP_ALL.equals(hgName))
                hgName = null;
            if (IT_GROUP_ALL.equals(tgName))
                tgName = null;

            StmfLu stmflu = new StmfLu(luName);
            String remoteSyncMode = stmflu.getRemoteSyncMode();

            SyncReplicationService syncReplicationService = this.syncReplicationService;
            // For a sync-replicated LU (remote sync mode not DISABLE, dataset configured for sync
            // replication) and an ordinary target group, the view is first added on the remote
            // side. When an automatic number (-1) was asked for, the number is read back from the
            // ITView after addRemoteViews so the local view gets the same one. If validateView
            // rejects it locally, -1 is used again.
            if (!remoteSyncMode.equalsIgnoreCase("DISABLE") && !tg.isRemoteTargetGroup() && !tg.isInternalTargetGroup() &&
                   this.syncReplicationService.isSyncReplicationConfigured(datasetName)) {
                ITView itView = baseSTMFService.getITView(lunNbr, hgName, tgName, readOnly);
                this.syncReplicationService.addRemoteViews(datasetName, itView);

                if (lunNbr ==-1) {
                    stmfViewEntry ve = null;
                    lunNbr = itView.getLunNbr();
                    ve = LibStmf.validateView(lunNbr, hgName, tgName, readOnly);
                    if (ve == null) {
                        logger.error("Failed to assign user specified lun number {} " +
                                "to {}. Using next free lun number.", lunNbr, luName);
                        lunNbr = -1;
                    }
                }
            }

            LibStmf.stmf_ps_mutex_lock();
            locked = true;
            // The caller's occupiedLunNumbers are passed to STMF with the add.
            StmfView sView = LibStmf.addView(luName, lunNbr, hgName, tgName, readOnly, occupiedLunNumbers);
            ITView view;
            try {
                // If recording the new view in the property fails, the STMF view is removed again
                // so STMF and the property agree, and the error is rethrown.
                ITView itView = baseSTMFService.getITView(sView);
                insertViewToZFSProperty(itView, datasetName);
                logger.debug("New view with HostGroup: {} TargetGroup: {} added to lun: {}", hgName, tgName, luName);
                view = itView;
            } catch (Exception e) {
                LibStmf.removeView(luName, sView.getIndex());
                throw e;
            }
            return view;
        } catch (Exception e) {
            logger.error("Unable to add view. Reason : ", e);
            // Every exception, one raised above included, is logged and rewrapped with the host
            // group, target group and LU name. hgName and tgName may already be null here for
            // "All".
            throw new ZebiException("Failed to add view with HostGroup: " + hgName
                    + " TargetGroup: " + tgName + " on lun: " + luName, e);
        } finally {
            if (locked) {
                LibStmf.stmf_ps_mutex_unlock();
            }
        }
    }

    // Attaches the lun assigned to a given initiator
    @Secured({"auth#"})
    public void surfaceLunByInitiators(String luName, List<String> initiators, boolean ccr) {
        //get path and check it is a VSS clone
        String zfsDatasetPath = null;
        // Surfaces a clone LU to the given initiators by adding the host group/target group views
        // that getHostAndTargetGroupsLinkedToInitiators reports as missing. Only LUs whose dataset
        // name contains the clone marker are accepted, and the text before the marker is the
        // parent dataset used for the checks below.
        int cloneIdx = -1;
        try {
            zfsDatasetPath = LibStmf.getLuByName(luName).getDatasetName();
            cloneIdx = zfsDatasetPath != null ? zfsDatasetPath.indexOf("-VssClone-") : -1;
            if (cloneIdx < 0) {
                throw new ZebiException("Invalid VSS lun " + luName);
            }
            zfsDatasetPath = zfsDatasetPath.substring(0, cloneIdx);
        } catch (Exception e) {
            // Any failure in this lookup, the explicit invalid case included, is rethrown as
            // "Invalid lun" plus the LU name.
            throw new ZebiException("Invalid lun " + luName);
        }

        String action= String.format("Surfacing the snapshot clone has been disabled on '%s'", zfsDatasetPath);
        // Both checks run on the parent dataset, with the action text as the error message.
        migrationService.checkMigrationStatusForDataset(zfsDatasetPath, action, false);
        // get the sync replication status, if it is in failover it's an error
        syncReplicationService.checkSyncReplicationStateValid(zfsDatasetPath, action);
        
        boolean needUpdate = false;
        Map<String, Set<String>> HostGroupAndTargetGpsMap = getHostAndTargetGroupsLinkedToInitiators(initiators, luName);
        // The view list is read once before the loop and is not refreshed as views are added.
        List<StmfView> viewList = LibStmf.listView(luName);
        try {
            for (Map.Entry<String, Set<String>> entrySet : HostGroupAndTargetGpsMap.entrySet()) {
                String hostGroupName = entrySet.getKey();
                for (String targetGroupName : entrySet.getValue()) {
                    // With no views on the LU every pair is added. Otherwise a pair is skipped
                    // when a view already maps its target group to all host groups (empty or "All"
                    // host group), or maps exactly that host group and target group.
                    if (viewList.size() == 0) {
                        addViewMappingToLun(luName, hostGroupName, targetGroupName);
                        needUpdate = true;
                    } else {
                        boolean newView = true;
                        for (StmfView view : viewList) {
                            String viewHG = view.getHostGroup();
                            String viewTG = view.getTargetGroup();
                            if ((StringUtil.isEmpty(viewHG) || IT_GROUP_ALL.equals(viewHG)) && targetGroupName.equals(viewTG)) {
                                logger.debug("New view with TargetGroup:{} and HostGroup:{} is not added."
                                        + " View:{} with TargetGroup:{} is already present on lun:{} with access to all Host Groups.",
                                    targetGroupName, hostGroupName, view.toString(), targetGroupName, luName);
                                newView = false;
                                break;
                            }
                            if (viewTG.equals(targetGroupName) && viewHG.equals(hostGroupName)) {
                                logger.debug("HostGroup:{} TargetGroup:{} mapping already present on lun:{}. ",
                                    viewHG, viewTG, luName);
                                newView = false;
                                break;
                            }
                        }
                        if (newView) {
                            addViewMappingToLun(luName, hostGroupName, targetGroupName);
                            needUpdate = true;
                        }
                    }
                }
            }
        } finally {
            // CCR is updated only when requested and at least one view was added, including when a
            // later add failed.
            if (ccr && needUpdate) {
                baseSTMFService.updateCCRByLu(luName);
        	}
        }
    }

    /**
     * Checks a requested view against existing groups, the volume protocol and the volume's
     * current views. Returns true when an equal view with the same read-only state exists and the
     * requested LUN number is unset or the same, so the caller can skip the add. Returns false
     * when the view may be added, and throws otherwise.
     */
    public boolean validateAddViewToVolume(Volume vol, ITView viewToAdd) {
        // Ensure that wizard provides initiator /target group
        HostGroup hostGroup = viewToAdd.getHostGroup();
        if (hostGroup == null) {
            throw new ZebiException("Cannot create mapping: Missing initiator group",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        TargetGroup targetGroup = viewToAdd.getTargetGroup();
        if (targetGroup == null) {
            throw new ZebiException("Cannot create mapping: Missing target group",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        String initiatorGroupName = hostGroup.getHostGroupName();
        String targetGroupName = targetGroup.getTargetGroupName();
        // The "All" host group, compared case-insensitively here, skips the host group existence
        // and protocol checks.
        boolean allMapping = IT_GROUP_ALL.equalsIgnoreCase(initiatorGroupName);

        // check for initiator group
        if (!allMapping && null == baseSTMFService.checkHostGroup(initiatorGroupName)) {
            throw new ZebiException("Specified initiator group '" + initiatorGroupName + "' does not exist." ,
                ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // check for target group
        if (null == baseSTMFService.checkTargetGroup(targetGroupName)) {
            throw new ZebiException("Specified target group '" + targetGroupName + "' does not exist.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // Make sure vol protocol matches initiators/targets
        String volProtocol = vol.getProtocol();
        // Spring's StringUtils.isEmpty treats both null and "" as empty.
        if (StringUtils.isEmpty(volProtocol)) {
            throw new ZebiException("Cannot create mapping: Volume has no protocol: ",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (!allMapping && !volProtocol.equalsIgnoreCase(
                baseSTMFService.getHostGroupIntentProtocol(initiatorGroupName))) {
            throw new ZebiException("Cannot create mapping: volume protocol does not match protocol " +
                    "of specified initiator group.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (!volProtocol.equalsIgnoreCase(
                baseSTMFService.getTargetGroupIntentProtocol(targetGroupName))) {
            throw new ZebiException("Cannot create mapping: volume protocol does not match protocol " +
                    "of specified target group.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        short lunNumber = viewToAdd.getLunNbr();
        boolean readOnly = viewToAdd.getReadOnly();

        List<ITView> volumeViews = vol.getViewList();
        // Check for it group mappings
        for (ITView currView : volumeViews) {
            HostGroup currHostGroup = currView.getHostGroup();
            TargetGroup currTargetGroup = currView.getTargetGroup();
            if (currHostGroup != null && currTargetGroup != null) {
                String currentTargetGroupName = currTargetGroup.getTargetGroupName();
                String currentInitiatorGroupName = currHostGroup.getHostGroupName();
                // check if the current view is identical to the view we want to add
                if (currView.equals(viewToAdd)) {
                    // Identity here is ITView.equals; read-only state and LUN number are then
                    // compared explicitly. A negative requested LUN number accepts any existing
                    // number.
                    if (currView.getReadOnly() == viewToAdd.getReadOnly()) {
                        if(viewToAdd.getLunNbr() >= 0 && viewToAdd.getLunNbr() != currView.getLunNbr()) {
                            throw new ZebiException("View already exists but with a different luNbr. Current:"
                                + currView.getLunNbr() + " Desired:" + viewToAdd.getLunNbr(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                        } else {
                            logger.info("validateAddViewToVolume(path={}, initiatorGroupName={}, targetGroupName={}, lunNumber={}, readOnly={}- "
                                    + "user tried to create a mapping that already exists",
                                    vol.getZfsDataSetName(), initiatorGroupName, targetGroupName, lunNumber,
                                    readOnly);
                            return true;
                        }
                    } else {
                        throw new ZebiException("View already exists with different read only value: "
                                + readOnly, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                }

                // On the same target group, an "All" request conflicts with any existing mapping,
                // and an existing "All" mapping conflicts with any request, so "All" must be the
                // only host group on that target group.
                if (targetGroupName.equals(currentTargetGroupName)) {
                    if (allMapping) {
                        throw new ZebiException("Target group " + currentTargetGroupName
                                + " is already being used in a mapping with initiator group "
                                + currentInitiatorGroupName + ". Please remove mapping and try again",
                                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                    // If "All" initiators have already been added cannot add other initiator groups...
                    if (IT_GROUP_ALL.equalsIgnoreCase(currentInitiatorGroupName)) {
                        throw new ZebiException("Target group " + targetGroupName +
                                " already has a mapping with 'All' initiator groups. " +
                                "Remove mapping and try again",
                                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                }
            } else {
                // Views with a missing group are only logged and skipped.
                logger.debug("validateAddViewToVolume() Found view with null san group. Volume={}, view={}",
                        vol.getZfsDataSetName(), currView);
            }
        }
        return false;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
    public StmfLunStatus getLuStmfProps(String poolName, String lunId) {
        return getStmfLuInfo(lunId);
    }

    /**
     * Copies LU attributes into a StmfLunStatus, trimming strings that are present. A null status
     * means the LU does not exist. That case and every other failure are rethrown as
     * resource-not-found with the original message.
     */
    private StmfLunStatus getStmfLuInfo(String lunId) {
        StmfLu stmflu = LibStmf.getLuByName(lunId);

        StmfLunStatus lu = new StmfLunStatus();

        try {
            if (stmflu.getStatus() == null) {
                throw new ZebiException("Lun " + lunId + " doesn't exist",
                        ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }

            String tempStr = "";
            lu.operationalStatus = stmflu.getStatus().getCode();
            lu.guid = stmflu.getLuName();
            tempStr = stmflu.getDataFileName();
            lu.dataFile = (tempStr != null) ? tempStr.trim() : null;
            lu.alias = stmflu.getAlias();
            tempStr = stmflu.getSize();
            lu.size = (tempStr != null) ? tempStr.trim() : null;
            // Block size is reported as the fixed string "512" rather than read from the LU.
            lu.blockSize = "" + 512;
            lu.accessState = stmflu.getAccessState().code;
            lu.viewCount = stmflu.getViewCount();
            lu.writeCacheDisable = stmflu.getWriteCacheDisabled();
            lu.writeProtect = stmflu.getWriteProtect();
            lu.mgmtURL = stmflu.getMgmtUrl().trim();
            String metaFileName = stmflu.getMetaFileName();
            lu.metaFile = (metaFileName != null) ? metaFileName.trim() : null;
            // datasetPath is set only for aliases under the zvol device prefix, e.g.
            // "/dev/zvol/rdsk/pool/Local/p/v" gives "pool/Local/p/v"; otherwise it stays unset.
            if (lu.alias != null) {
                // path = /dev/zvol/rdsk/pool/Local/project/volume
                if (lu.alias.startsWith(PARENT_ZVOL_PATH)) {
                    lu.datasetPath = lu.alias.substring(PARENT_ZVOL_PATH.length());
                }
            }
            tempStr = stmflu.getVendorId();
            lu.vendorId = (tempStr != null) ? tempStr.trim() : null;
            tempStr = stmflu.getProductId();
            lu.productId = (tempStr != null) ? tempStr.trim() : null;

            return lu;
        } catch (Exception e) {
            logger.error("exception in getStmfLuInfo : {}", e.getMessage());
            throw new ZebiException(e.getMessage(), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
    }

    /**
     * Converts ACTIVE LUs that are not yet active-only. The current STMF views are saved into each
     * dataset's property first. Then the LU property is switched, the peer deletes its standby
     * copies, the persistent views are removed locally, and CCR is updated once. This order puts
     * the view records in the property before removePSView runs.
     */
    public void migrateToActiveOnlyLuns(List<String> luList) {

        List<String> activeStandByLunlist = new ArrayList<>();
        for (String lu : luList) {
            StmfLu lun = LibStmf.getLuByName(lu);
            if (lun.getAccessState() == StmfLuAccessState.ACTIVE && !lun.isActiveOnly()) {
                activeStandByLunlist.add(lu);
            }
        }

        // With nothing to convert there is no peer call and no CCR update.
        if (activeStandByLunlist.size() == 0) {
            return;
        }

        // update zfs prop and get views
        for (String lu : activeStandByLunlist) {
            String datasetName = LibStmf.getLuDatasetName(lu);
            // The property is cleared and refilled from STMF, so it lists exactly the LU's current
            // views.
            InitiatorTargetViewHelper.clearViewZfsProperty(datasetName, "com.selsario.zebi:stmfviews:");
            for (StmfView sView : LibStmf.listView(lu)) {
                ITView itView = baseSTMFService.getITView(sView);
                InitiatorTargetViewHelper.appendViewInformationToZFSProperty(itView, datasetName, "com.selsario.zebi:stmfviews:");
            }
        }

        // change the LU property
        // modify LU property
        for (String lu : activeStandByLunlist) {
            // Every LU is switched before the single peer call, which receives the whole list.
            LibStmf.modifyLu(lu, StmfLuProp.STMF_LU_PROP_ONLY_ACTIVE, String.valueOf(true));
        }

        // remove lu from standby node
        serviceManager.getPeerService(IVolumeService.class).removeStandbyLuns(activeStandByLunlist);
        // remove ps views
        for (String lu : activeStandByLunlist) {
            LibStmf.removePSView(lu);
        }
        baseSTMFService.updateCCR();
    }

    /**
     * Called on the peer by migrateToActiveOnlyLuns. Only LUs in STANDBY state are deleted, and a
     * failure on one LU is logged without stopping the rest.
     */
    @Override
    public void removeStandbyLuns(List<String> luList) {
        for (String luName : luList) {
            try {
                StmfLu lu = LibStmf.getLuByName(luName);
                StmfLuAccessState luState = lu.getAccessState();
                if (luState == StmfLuAccessState.STANDBY) {
                    LibStmf.deleteLu(luName, false);
                }
            } catch (Exception e) {
                logger.error("Unable to delete standby LU: {}", luName, e);
            }
        }
    }

    /**
     * Lists volumes with at least one view on the named target group. An unknown group gives an
     * empty list, and each LU adds at most one path, built from its alias.
     */
    @Override
    public List<String> getVolumePathsMappedToTargetGroup(String groupName) {
        List<String> volPaths = new ArrayList();
        if (null == baseSTMFService.checkTargetGroup(groupName)) {
            return volPaths;
        }

        for (StmfLu stmfLu : LibStmf.listLu()) {
            String luName = stmfLu.getLuName();
            List<ITView> viewList = baseSTMFService.listViews(luName);
            for (ITView view : viewList) {
                TargetGroup targetGroup = view.getTargetGroup();
                if (targetGroup != null && targetGroup.getTargetGroupName().equals(groupName)) {
                    String dataFile = stmfLu.getAlias();
                    if (dataFile != null) {
                        String[] units = dataFile.split("/");
                        if (units.length >= 8) { // zvol
                            // "/dev/zvol/rdsk/pool/Local/proj/vol" splits into 8 parts, the first
                            // one empty. Indexes 4, 6 and 7 give "pool/proj/vol", dropping index
                            // 5. Shorter aliases are ignored, and break stops after the first
                            // matching view.
                            volPaths.add(units[4] + "/" + units[6] + "/" + units[7]);
                            break;
                        }
                    }
                }
            }
        }

        return volPaths;
    }

    /**
     * Same scan for a host group. A view on "All" also counts when the group's intended protocol
     * equals the protocol the zvol reports, which costs one dataset open per such view.
     */
    @Override
    public List<String> getVolumePathsMappedToHostGroup(String groupName) {
        List<String> volPaths = new ArrayList();

        if (null == baseSTMFService.checkHostGroup(groupName)) {
            return volPaths;
        }

        for (StmfLu stmfLu : LibStmf.listLu()) {
            String luName = stmfLu.getLuName();
            List<ITView> viewList = baseSTMFService.listViews(luName);
            for (ITView view : viewList) {
                HostGroup hostGroup = view.getHostGroup();
                boolean match = false;
                // Views without a host group are skipped.
                if (hostGroup == null) {
                    continue;
                }

                if (hostGroup.getHostGroupName().equals(groupName)) {
                    match = true;
                } else if (hostGroup.getHostGroupName().equals("All")) {
                    String protocol = baseSTMFService.getHostGroupIntentProtocol(groupName);
                    ZFSVolume zvol = (ZFSVolume) libzfs.open(stmfLu.getDatasetName());
                    if (zvol != null) {
                        if (protocol.equals(zvol.getProtocol())) {
                            match = true;
                        }
                        zvol.dispose();
                    }
                }

                if (match) {
                    String dataFile = stmfLu.getAlias();
                    if (dataFile != null) {
                        String[] units = dataFile.split("/");
                        if (units.length >= 8) { // zvol
                            volPaths.add(units[4] + "/" + units[6] + "/" + units[7]);
                            break;
                        }
                    }
                }
            }
        }

        return volPaths;
    }

    //TPGid management API
    public void assignTPGid(String targetName, int tpgid) {
        // The TPG id and relative target port id helpers pass straight through to the native
        // libraries without checks of their own.
        LibStmf.assignTPGid(targetName, tpgid);
    }

    public int getTPGid(String targetName) {
        return LibStmf.getTPGid(targetName);
    }

    public void freeTPGid(String targetName) {
        LibStmf.freeTPGid(targetName);
    }


    /**
     * The LU migration steps are passed straight to LibStmf; the order of calls is left to the
     * caller.
     */
    public void luMigStartSend(String luName, String snapshotName, String targetName) {
        LibStmf.luMigStartSend(luName, snapshotName, targetName);
    }

    public void luMigStartRecv(String luName, long prevSnapTxg) {
        LibStmf.luMigStartRecv(luName, prevSnapTxg);
    }

    public void luMigSyncDone(String luName) {
        LibStmf.luMigSyncDone(luName);
    }

    public void luMigFinish(String luName) {
        LibStmf.luMigFinish(luName);
    }

    public void luMigReset(String luName) {
        LibStmf.luMigReset(luName);
    }

    public int getFreeRTPid() {
        return LibZebiIt.getFreeRTPid();
    }

    public int getRTPid(String targetName, String portalName) {
        return LibZebiIt.getRTPid(targetName, portalName);
    }

    public void freeRTPid(short rtpid) {
        LibZebiIt.freeRTPid(rtpid);
    }

    /**
     * With local false the peer is asked with local true. Without HA, null is returned instead of
     * an exception.
     */
    @Override
    public StmfLunStatus getStmfLunStatusByLunId(String lunId, boolean local) {
        if (local) {
            return getStmfLuInfo(lunId);
        }
        else {
            if (!haSupported()) {
                logger.error("HA is not supported on this system. Bailing out.");
                return null;
            }
            return serviceManager.getPeerService(IVolumeService.class).getStmfLunStatusByLunId(lunId, true);
        }
    }

    /**
     * Tries the local node first and falls back to the peer on any exception. A peer failure
     * propagates, and without HA the fallback returns null.
     */
    public StmfLunStatus getHAStmfLunStatusByLunId(String lunId) {
        StmfLunStatus stmfLunStatus = null;
        try {
            stmfLunStatus = getStmfLunStatusByLunId(lunId, true);
        }
        catch (Exception e) {
            logger.debug("Got an exception trying to retrieve StmfLunStatus from local machine. Reason: " + e.toString());
            stmfLunStatus = getStmfLunStatusByLunId(lunId, false);
        }
        return stmfLunStatus;
    }

    /**
     * Returns "success", or the message of any exception from saveVolume. The exception is logged
     * rather than rethrown, so callers must check the text.
     */
    @Override
    @Secured({"object#data#update_property", // to modify volume
        "object#data#create" // to create new volume
    })
    @AutoForward
    public String saveGeneralPropertiesOfVolume(Volume vol) {
        String message = "success";
        try {
            saveVolume(vol);
        }
        catch (Exception ex) {
            message = ex.getMessage();
            logger.error(message,ex);
        }
        return message;
    }
}
