/*
 * Implements the Veeam storage service on top of volume, snapshot and export adapters, using the
 * network, system-info and snapshot services for the array name, software version and raw snapshot
 * listings. Most public methods hand the call straight to one adapter, while the composite ones
 * run several adapter calls in order. A snapshot is exported through a per-snapshot 'RESCAN' clone
 * that the export methods create on demand and map readonly, and that the unexport methods delete
 * once no views or ACLs remain. Clone paths are derived by rewriting a DatasetPath, and replicated
 * snapshots are redirected into a 'Veeam-Clone-' project in the Local container.
 * deleteTempInfrastructure sweeps away leftover clones, temporary snapshots and generated
 * initiators and host groups.
 */
package com.selsario.skywalk.veeam.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.ISnapshotService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.veeam.adapter.IVeeamExportAdapter;
import com.selsario.skywalk.veeam.adapter.IVeeamSnapshotAdapter;
import com.selsario.skywalk.veeam.adapter.IVeeamVolumeAdapter;
import com.selsario.skywalk.veeam.dto.VeeamFcHost;
import com.selsario.skywalk.veeam.dto.VeeamInfrastructureItem;
import com.selsario.skywalk.veeam.dto.VeeamIscsiHost;
import com.selsario.skywalk.veeam.dto.VeeamLunExport;
import com.selsario.skywalk.veeam.dto.VeeamNfsExport;
import com.selsario.skywalk.veeam.dto.VeeamNfsHost;
import com.selsario.skywalk.veeam.dto.VeeamSnapshot;
import com.selsario.skywalk.veeam.dto.VeeamTargetInfo;
import com.selsario.skywalk.veeam.dto.VeeamVolume;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service("VeeamService_V1")
@RemotingDestination
@Validated
public class VeeamService_V1 implements IVeeamService_V1 {

    /**
     * Collaborators are set once by the constructor and never reassigned, and the adapters do the
     * storage work while this class decides the order of their calls.
     */
    private final NetworkService networkService;
    private final SystemInfoService systemInfoService;
    private final IVeeamVolumeAdapter veeamVolumeAdapter;
    private final IVeeamSnapshotAdapter veeamSnapshotAdapter;
    private final IVeeamExportAdapter veeamExportAdapter;
    private final ISnapshotService snapshotService;
    /**
     * Logs each export, unexport and cleanup step, and records failures that are swallowed instead
     * of rethrown.
     */
    private final Logger logger = LoggerFactory.getLogger(VeeamService_V1.class);


    /**
     * Spring constructor injection, which lets every collaborator field be final.
     */
    @Autowired
    public VeeamService_V1(NetworkService networkService,
                           SystemInfoService systemInfoService,
                           IVeeamVolumeAdapter veeamVolumeAdapter,
                           IVeeamSnapshotAdapter veeamSnapshotAdapter,
                           IVeeamExportAdapter veeamExportAdapter,
                           ISnapshotService snapshotService) {

        this.networkService = networkService;
        this.systemInfoService = systemInfoService;
        this.veeamVolumeAdapter = veeamVolumeAdapter;
        this.veeamSnapshotAdapter = veeamSnapshotAdapter;
        this.veeamExportAdapter = veeamExportAdapter;
        this.snapshotService = snapshotService;
    }

    @Override
    public List<String> listSupportedProtocols() {
        // The order is fixed: ISCSI, then FC only when the export adapter reports an FC HBA, then
        // NFS and SMB, so a system without an HBA gets three entries.
        List<String> supportedProtocals = new LinkedList<>();
        supportedProtocals.add("ISCSI");
        if (veeamExportAdapter.hasFcHba())
            supportedProtocals.add("FC");
        supportedProtocals.add("NFS");
        supportedProtocals.add("SMB");
        return supportedProtocals;
    }

    @Override
    public String getStorageName() {
        return networkService.getArrayFQDN();
    }

    @Override
    public String getStorageOsVersion() {
        return systemInfoService.getSoftwareVersion();
    }


    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public VeeamSnapshot getSnapshot(String snapshotId) {
        return veeamSnapshotAdapter.getSnapshot(snapshotId);
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<VeeamSnapshot> listSnapshots(String datasetPath, boolean onlyProduction) {
        return veeamSnapshotAdapter.listSnapshots(datasetPath, onlyProduction);
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public VeeamSnapshot createSnapshot(String dataSetPath, String backupJobName, String snapshotType) {
        // The caller's label is translated before the adapter is called, so an unknown label
        // throws without creating anything, and 'Backup', for example, is passed on as 'AUX'.
        return veeamSnapshotAdapter.createSnapshot(dataSetPath, backupJobName, mapSnapshotType(snapshotType));
    }


    /**
     * @param snapshotId a snapshot, or a clone that may originate from a snapshot.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void deleteSnapshot(String snapshotId) {
        logger.info("Deleting snap/clone: {}...", snapshotId);

        // The id is parsed as a dataset path to tell a snapshot path from a clone volume path, as
        // the javadoc above allows either.
        DatasetPath dp = new DatasetPath(snapshotId);
        if (dp.isSnapshot()) {
            // A snapshot that is not on a local dataset is rejected with an exception, and nothing
            // is deleted.
            if (!dp.isLocalDataset()) {
                throw new ZebiException("Replicated snapshot cannot be deleted.");
            }

            // Checks whether a volume was cloned from the provided snapshot path.
            List<VeeamVolume> volsToUnexport = veeamVolumeAdapter.getVolumesByOrigin(snapshotId, false);
            // A non-empty result means at least one volume was cloned from this snapshot, so
            // deletion is refused with an exception.
            if (!volsToUnexport.isEmpty()) {
                throw new ZebiException("Snapshot cannot be deleted, dependent clones exist.");
            }
            veeamSnapshotAdapter.deleteSnapshot(snapshotId);
        } else {
            // Any other path is treated as a clone volume, and any exception in this branch,
            // including a failed lookup, is only logged, so the caller gets a normal return even
            // when nothing was deleted.
            try {
                VeeamVolume vv = veeamVolumeAdapter.getVolume(snapshotId);
                if (!StringUtil.isWhite(vv.getSnapshotId())) {
                    logger.info("Found snapshot origin: {}, for dataset: {}.  Deleting snapshot, and derived clones.", vv.getSnapshotId(), snapshotId);
                    // The clone is removed before its origin snapshot, matching the rule in the
                    // snapshot branch that a snapshot with dependent clones is not deleted.
                    veeamVolumeAdapter.deleteVolume(vv.getId());
                    veeamSnapshotAdapter.deleteSnapshot(vv.getSnapshotId());
                } else {
                    logger.info("Could not find snapshot for dataset: {}, deleting clone.", snapshotId);
                    veeamVolumeAdapter.deleteVolume(vv.getId());
                }
            } catch (Exception ex) {
                logger.warn("Error encountered attempting to delete Veeam clone: {}, and its associated snapshot.", snapshotId);
            }
        }
    }


    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public VeeamVolume getVolume(String datasetPath) {
        return veeamVolumeAdapter.getVolume(datasetPath);
    }

    @Override
    public List<VeeamVolume> listVolumes() {
        return veeamVolumeAdapter.listVolumes();
    }


    @Override
    public List<VeeamTargetInfo> getiSCSILUNsTargetInfo() {
        // The adapter is asked for target info by kind: 'volume' here for iSCSI LUNs, 'share' in
        // getSharesTargetInfo.
        return veeamVolumeAdapter.getTargetInfos("volume");
    }

    @Override
    public List<VeeamTargetInfo> getSharesTargetInfo() {
        return veeamVolumeAdapter.getTargetInfos("share");
    }

    /**
     * The given host is not used for filtering.
     */
    @Override
    public List<VeeamVolume> getLUNsThatMayBeAccessedByIScsiHost(VeeamIscsiHost iscsiHost) {
        return veeamVolumeAdapter.getLUNsThatMayBeAccessedByIScsiHost();
    }

    @Override
    public List<VeeamVolume> getLUNsThatMayBeAccessedByFcHost(VeeamFcHost fcHost) {

        // The reduce puts each WWN in front of the string built so far, so adapters A then B log
        // as 'B,A,'. The combiner is used only for parallel streams.
        logger.info("snap clone incoming host: {}", Arrays.stream(fcHost.adapters).reduce("", (a, c) -> c.portWWN + "," + a, (a, c) -> a + "," + c));

        // A host whose adapters match no FC host group gets an empty list, without asking the
        // volume adapter at all.
        if (veeamExportAdapter.getMatchingFcHostGroups(fcHost.adapters).isEmpty()) {
            return new ArrayList<>();
        }
        return veeamVolumeAdapter.getLUNsThatMayBeAccessedByFcHost();
    }

    /**
     * Create a clone off the given snapshot, to be exported later.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public VeeamVolume createVolumeSnapshotClone(String snapshotId, String lunId) throws NoSuchAlgorithmException {

        // A snapshot id containing 'AUX' marks a backup snapshot, since createSnapshot stores the
        // 'Backup' type as 'AUX', so its clone gets the BACKUP type, and all others get RESTORE.
        String typ = "RESTORE";
        if (snapshotId.contains("AUX")) {
            typ = "BACKUP";
        }

        // The clone name is built first and used both to create the clone and to rebuild the
        // clone's path from the snapshot path, so the new volume can be read back and returned.
        String cloneName = veeamSnapshotAdapter.getCloneName(snapshotId, typ, true);
        veeamSnapshotAdapter.createVolumeSnapshotClone(snapshotId, cloneName);

        DatasetPath dp = new DatasetPath(snapshotId);
        patchSnapPathToClonePath(dp, cloneName);
        return veeamVolumeAdapter.getVolume(dp.getDatasetPath());
    }

    /**
     * Export a pre-created clone to the given host.
     *
     * @param lunCloneId a pre-existing clone id
     * @return the new export
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public VeeamLunExport exportIscsiLUNSnapshotClone(String lunCloneId, VeeamIscsiHost host, boolean readonly) {
        logger.info("export snap clone: {} incoming host: {}", lunCloneId, host.iqn);
        return exportIscsiLun(lunCloneId, host, readonly);
    }

    /**
     * Export a pre-created clone to the given host.
     *
     * @return the new export
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public VeeamLunExport exportFcLUNSnapshotClone(String lunCloneId, VeeamFcHost host, short[] occupiedLunNumbers, boolean readonly) {
        logger.info("export snap clone: {} incoming host: {}", lunCloneId, Arrays.stream(host.adapters).reduce("", (a, c) -> c.portWWN + "," + a, (a, c) -> a + "," + c));
        return exportFcLun(lunCloneId, host, readonly, occupiedLunNumbers);
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public VeeamNfsExport exportNfsShareSnapshotClone(String shareCloneId, VeeamNfsHost nfsHost, boolean readonly) {
        logger.info("export snap clone: {} incoming host: {}", shareCloneId, nfsHost.name);
        // Share exports are keyed by the host's IP addresses and return the adapter's export
        // directly, unlike LUN exports, which also look up the volume for its accessor id.
        return veeamExportAdapter.createMappingForShare(shareCloneId, nfsHost.ipAddresses, readonly);
    }

    /**
     * Create a 'rescan' clone of the snapshot if it does not exist yet, and export it readonly.
     * The clone is removed again by unexportIscsiLUNSnapshot.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public VeeamLunExport exportIscsiLUNSnapshot(String snapshotId, VeeamIscsiHost host) throws NoSuchAlgorithmException {
        logger.info("export snap: {} incoming host: {}", snapshotId, host.iqn);
        // The export is always readonly, and because an existing rescan clone is reused, exports
        // of one snapshot to several hosts share the same clone.
        return exportIscsiLun(createSnapshotRescanCloneIfNotExist(snapshotId), host, true);
    }

    /**
     * Create a 'rescan' clone of the snapshot if it does not exist yet, and export it readonly.
     * The clone is removed again by unexportFcLUNSnapshot.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public VeeamLunExport exportFcLUNSnapshot(String snapshotId, VeeamFcHost host, short[] occupiedLunNumbers) throws NoSuchAlgorithmException {
        logger.info("export snap: {} incoming host: {}", snapshotId, Arrays.stream(host.adapters).reduce("", (a, c) -> c.portWWN + "," + a, (a, c) -> a + "," + c));
        // Same flow as the iSCSI variant, with the caller's occupied LUN numbers passed through to
        // the FC mapping.
        return exportFcLun(createSnapshotRescanCloneIfNotExist(snapshotId), host, true, occupiedLunNumbers);
    }


    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public VeeamNfsExport exportNfsShareSnapshot(String snapshotId, VeeamNfsHost nfsHost) throws NoSuchAlgorithmException {
        logger.info("export snap: {} incoming host: {}", snapshotId, nfsHost.name);
        // Shares follow the same rescan-clone flow as LUNs, mapped readonly to the host's IP
        // addresses.
        return veeamExportAdapter.createMappingForShare(createSnapshotRescanCloneIfNotExist(snapshotId), nfsHost.ipAddresses, true);
    }


    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void unexportIscsiLUNSnapshotClone(String lunCloneId, VeeamIscsiHost host) {
        logger.info("Unexport snap clone: {} incoming host: {}", lunCloneId, host.iqn);
        // Only this host's mapping is removed and the clone stays, unlike
        // unexportIscsiLUNSnapshot, which may also delete its rescan clone.
        veeamExportAdapter.deleteMappingFromIscsiLun(lunCloneId, host.iqn);
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void unexportFcLUNSnapshotClone(String lunCloneId, VeeamFcHost host) {
        logger.info("Unexport snap clone: {} incoming host: {}", lunCloneId, Arrays.stream(host.adapters).reduce("", (a, c) -> c.portWWN + "," + a, (a, c) -> a + "," + c));
        // Unlike the FC call in unexportFcLUNSnapshot, this one passes an extra true flag through
        // to the adapter.
        veeamExportAdapter.deleteMappingFromFcLun(lunCloneId, host.adapters, true);
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void unexportNfsShareSnapshotClone(String shareCloneId, VeeamNfsHost nfsHost) {
        logger.info("Unexport snap clone: {} incoming host: {}", shareCloneId, nfsHost.name);
        veeamExportAdapter.deleteMappingFromShare(shareCloneId, nfsHost.ipAddresses);
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public String unexportIscsiLUNSnapshot(String snapshotId, String volumeId, VeeamIscsiHost host) throws NoSuchAlgorithmException {
        logger.info("Unexport snap: {} incoming volume: {} and host: {}", snapshotId, volumeId, host.iqn);
        // volumeId is only logged, and the protocol-specific mapping removal is passed as a
        // callback so unexportSnapshot can run it on the clone path it derives.
        return unexportSnapshot(snapshotId, clonePath -> veeamExportAdapter.deleteMappingFromIscsiLun(clonePath, host.iqn));
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public String unexportFcLUNSnapshot(String snapshotId, String volumeId, VeeamFcHost host) throws NoSuchAlgorithmException {
        logger.info("Unexport snap: {} incoming host: {}", snapshotId, Arrays.stream(host.adapters).reduce("", (a, c) -> c.portWWN + "," + a, (a, c) -> a + "," + c));
        // The clone path is not known here, so the host's adapters are captured in the lambda and
        // applied once unexportSnapshot has worked it out.
        return unexportSnapshot(snapshotId, clonePath -> veeamExportAdapter.deleteMappingFromFcLun(clonePath, host.adapters));
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public String unexportNfsShareSnapshot(String snapshotId, String volumeId, VeeamNfsHost host) throws NoSuchAlgorithmException {
        logger.info("Unexport snap: {} incoming host: {}", snapshotId, host.name);
        return unexportSnapshot(snapshotId, clonePath -> veeamExportAdapter.deleteMappingFromShare(clonePath, host.ipAddresses));
    }


    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void deleteVolume(String datasetPath) {
        veeamVolumeAdapter.deleteVolume(datasetPath);
    }


    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public String validateSnapshotName(String volumeId, String snapshotName) {
        return veeamSnapshotAdapter.snapshotNameIsValid(volumeId, snapshotName);
    }


    @Override
    public List<VeeamInfrastructureItem> deleteTempInfrastructure() {
        logger.info("Begin cleanup of Veeam temporary infrastructure...");
        List<VeeamInfrastructureItem> deletedItems = new LinkedList<>();

        try {
            // The stream of subprojects is collected into a list before any deletions start.
            List<SubProject> allSubprojects = veeamVolumeAdapter.getAllSubProjects().collect(Collectors.toList());

            for (SubProject sp : allSubprojects) {
                // Only clones with the temporary naming pattern are deleted, e.g.
                // 'Veeam-Clone-RESCAN-x' matches but 'Veeam-Clone-SCAN-x' or 'Veeam-Clone-RESCAN-'
                // do not. A clone that fails the pattern falls through to the snapshot sweep
                // below.
                if (sp.isClone() && sp.getName().matches("^Veeam-Clone-(RESCAN|BACKUP|RESTORE)-.+$")) {
                    try {
                        veeamVolumeAdapter.deleteVolume(sp.getZfsDataSetName());
                        deletedItems.add(new VeeamInfrastructureItem(sp.getZfsDataSetName(), "Volume"));
                    } catch (Exception e) {
                        logger.warn("deleteVolume({}) failed: {}", sp.getZfsDataSetName(), e.getMessage());
                    }
                } else {
                    // Delete temporary Veeam snapshots, keeping production and manual ones.
                    for (Snapshot snapshot : snapshotService.getSnapshotListForPath(sp.getZfsDataSetName())) {
                        // For example 'Veeam-Production-1' and 'Veeam-Manual-1' are kept, while
                        // any other name beginning with 'Veeam' is deleted.
                        if (snapshot.getSnapshotName().startsWith("Veeam") &&
                                !snapshot.getSnapshotName().startsWith("Veeam-Production") &&
                                !snapshot.getSnapshotName().startsWith("Veeam-Manual")) {
                            try {
                                veeamSnapshotAdapter.deleteSnapshot(snapshot.getFullPath());
                                // The deletion is confirmed by looking the snapshot up again. A
                                // snapshot that still exists is not reported as deleted, and the
                                // log treats it as probably having clones.
                                if (snapshotService.getSnapshotForPath(snapshot.getPath(), snapshot.getSnapshotName()) == null) {
                                    deletedItems.add(new VeeamInfrastructureItem(snapshot.getFullPath(), "Snapshot"));
                                } else {
                                    logger.info("snapshot {} is skipped, may contain clones.", snapshot.getFullPath());
                                }
                            } catch (Exception e) {
                                logger.warn("deleteSnapshot({}) failed: {}", snapshot.getFullPath(), e.getMessage());
                            }
                        }
                    }
                }
            }

            // Names returned by the export adapter's cleanup are all reported with the
            // 'iSCSI_Initiator' label.
            deletedItems.addAll(veeamExportAdapter.deleteVeeamGeneratedInitiatorsAndHostGroups()
                    .stream()
                    .map(x -> new VeeamInfrastructureItem(x, "iSCSI_Initiator"))
                    .collect(Collectors.toList()));

        } catch (Exception ex) {
            // An exception outside the per-item try blocks, such as in listing subprojects or
            // snapshots or in the initiator cleanup, stops the sweep, and the items deleted so far
            // are still returned.
            logger.warn("Could not delete all Veeam generated initiators, Exception: {}", ex);
        }
        logger.info("Completed clean up of Veeam temporary infrastructure, returning list of deleted items.");
        return deletedItems;
    }


    private VeeamLunExport exportIscsiLun(String lunId, VeeamIscsiHost host, boolean readonly) {
        // The volume is fetched before the mapping is created, so its accessor id can be paired
        // with the mapping result in the returned export.
        VeeamVolume vv = veeamVolumeAdapter.getVolume(lunId);
        logger.trace("Exporting {}, as {}", vv.getName(), (readonly ? "readonly" : "write"));
        return new VeeamLunExport(veeamExportAdapter.createMappingForIscsiLun(lunId, host.iqn, readonly), vv.getAccessorId());
    }

    private VeeamLunExport exportFcLun(String lunId, VeeamFcHost host, boolean readonly, short[] occupiedLunNumbers) {
        VeeamVolume vv = veeamVolumeAdapter.getVolume(lunId);
        // Same pairing as exportIscsiLun, with the occupied LUN numbers passed on so the adapter
        // can take them into account when it maps the LUN.
        return new VeeamLunExport(veeamExportAdapter.createMappingForFcLun(lunId, host.adapters, occupiedLunNumbers, readonly), vv.getAccessorId());
    }

    /**
     * Create the 'rescan' clone of the given snapshot if it does not exist yet,
     * returning the path of that clone.
     */
    private String createSnapshotRescanCloneIfNotExist(String snapshotId) throws NoSuchAlgorithmException {
        logger.trace("Building clone path for snapshotId: {}", snapshotId);
        // Uses the same getCloneName arguments as unexportSnapshot, which relies on them to find
        // the clone made here.
        String cloneName = veeamSnapshotAdapter.getCloneName(snapshotId, "RESCAN", false);

        DatasetPath dp = new DatasetPath(snapshotId);
        patchSnapPathToClonePath(dp, cloneName);
        String clonePath = dp.getDatasetPath();

        // The clone is created only when missing, so a second export of the same snapshot reuses
        // the existing clone and its path.
        if (!veeamVolumeAdapter.volumeExists(clonePath)) {
            logger.trace("Clone named: {}, for snapshotId: {} does not exist, creating.", cloneName, snapshotId);
            veeamSnapshotAdapter.createVolumeSnapshotClone(snapshotId, cloneName);
        }

        return clonePath;
    }


    /**
     * Unexport, and potentially delete a snapshot clone.
     */
    private String unexportSnapshot(String snapshotId, Consumer<String> deleteMappings) throws NoSuchAlgorithmException {

        // The clone path must be derived exactly as in createSnapshotRescanCloneIfNotExist, or the
        // existing clone would not be found.
        String cloneName = veeamSnapshotAdapter.getCloneName(snapshotId, "RESCAN", false);

        DatasetPath dp = new DatasetPath(snapshotId);
        // Read before patchSnapPathToClonePath, which rewrites a replica's project and container,
        // so the flag describes the original snapshot path.
        boolean isLocal = dp.isLocalDataset();
        patchSnapPathToClonePath(dp, cloneName);
        String clonePath = dp.getDatasetPath();

        if (veeamVolumeAdapter.volumeExists(clonePath)) {
            logger.info("Found clone: {} to unexport", clonePath);

            // The host's mapping is removed before the check below, so that mapping does not count
            // as a remaining view.
            deleteMappings.accept(clonePath);

            // For example, with a clone exported to two hosts, unexporting the first leaves a
            // mapping for the second, so the clone is kept and the message below is returned.
            if (!veeamExportAdapter.hasViewsOrAcls(clonePath)) {
                logger.info("{} has no views or ACL's, deleting dataset...", cloneName);
                veeamVolumeAdapter.deleteVolume(clonePath);

                if (!isLocal) {
                    logger.info("Snapshot was a replica, checking if clone of replica project needs to be deleted.");
                    // Clones of replicas live in a separate project, given here by the rewritten
                    // dataset path's project path, which the volume adapter is asked to remove as
                    // well.
                    veeamVolumeAdapter.deleteTempProject(dp.getProjectPath());
                }

                return "SUCCESS";
            }

            logger.info("{} still has views or ACL's, skipping delete of dataset...", cloneName);
            return "Could not delete rescan clone because another process may be using it.";
        }

        // The result is a status string rather than an exception: 'SUCCESS', or one of two
        // explanatory messages when the clone is kept or missing.
        return "Could not unexport the rescan clone because it has already been deleted.";
    }


    /**
     * Rebuild a snapshot path into the path of its clone.
     *
     * @param dp        a filled out Dataset Path
     * @param cloneName the name of the clone.
     */
    private void patchSnapPathToClonePath(DatasetPath dp, String cloneName) {
        // The DatasetPath is changed in place, so callers pass a fresh instance. For example, a
        // replica with project 'P' becomes project 'Veeam-Clone-P' in container 'Local' with the
        // clone name as dataset, while for a local path only the dataset name changes.
        if (!dp.isLocalDataset()) {
            // If the given dataset path was a replica, then tack on clone information
            // to both the Project and Container names.
            dp.setProjectName("Veeam-Clone-" + dp.getProjectName());
            // Clones of replicas go into the Local container
            dp.setContainerName("Local");
        }

        dp.setDatasetName(cloneName);
    }

    private String mapSnapshotType(String inSnapTyp) {
        // Matching is exact and case-sensitive: 'Backup' gives 'AUX', 'backup' throws a
        // ZebiException, and a null label throws a NullPointerException from the String switch.
        switch (inSnapTyp) {
            case "Production":
                return "Production";
            case "Backup":
                return "AUX";
            case "Manual":
                return "Manual";
            default:
                throw new ZebiException("Invalid snapshot type: " + inSnapTyp);
        }
    }

}
