package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.analytic.DashboardUtil;
import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.share.dto.Share;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Spring bean "publicAPI_V2_1" adds space reporting and per-protocol NFS/SMB sharing and network
 * ACL operations on top of PublicAPI_V2. Every mutating call returns COMMAND_SUCCEED or throws
 * ZebiException.
 */
@Service("publicAPI_V2_1")
@Validated
public class PublicAPI_V2_1 extends PublicAPI_V2 implements IPublicAPI_V2_1 {

    @Autowired
    private ProjectService projectService;

    @Autowired
    protected SubProjectService subProjectService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private SMBService smbService;

    @Override
    public PoolSpaceInfo_V2_1 getPoolSpaceInfo(String poolName) {
        PoolSpaceInfo_V2_1 spaceInfo = new PoolSpaceInfo_V2_1();
        Pool pool = new Pool();
        pool.setPoolName(poolName);
        ZfsObjectSpaceInfo zfsSpaceInfo = poolService.getPoolSpaceInfo(pool);
        // A pool that does not exist comes back as space info with an empty object name, not as
        // null, so this check is the only not-found signal.
        if(StringUtils.isEmpty(zfsSpaceInfo.getObjectName())) {
            throw new ZebiException("Cannot find the pool: " + poolName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        PoolSpaceUsageWidgetStat stat = new PoolSpaceUsageWidgetStat();
        DashboardUtil.populatePoolSpaceUsageData(stat, zfsSpaceInfo);
        spaceInfo.totalPoolSize = Math.ceil(stat.getTotalSize());
        spaceInfo.originalUsedByDataAndSnapshot = Math.ceil(stat.getOriginalData());
        spaceInfo.usedByDataAndSnapshot = Math.ceil(stat.getDataAfterDeduplication());

        // Round the percentage values up to 3 digits after the decimal point
        double compressedDataPercentage = stat.getCompressedDataPercentage();
        // For example, 12.34521 becomes 12345.21, which ceil raises to 12346 and which divides
        // back to 12.346.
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
        DatasetSpaceInfo_V2_1 spaceInfo = new DatasetSpaceInfo_V2_1();
        Project project = projectService.getProject(datasetPath);
        ZfsObjectSpaceInfo zfsSpaceInfo = null;
        if (project != null) {
            Double quota = project.getQuota();
            String quotaMetric = project.getQuotaMetric();
            if(quota != null && quotaMetric != null) {
                // Quota is set only when both the value and its unit are present, so it is left
                // unset rather than guessed.
                spaceInfo.quota = Math.ceil(BaseZFSService.convertToBytes(project.getQuota(), project.getQuotaMetric()));
            }
            zfsSpaceInfo = project.getSpaceInfo();
            spaceInfo.available = Math.ceil(zfsSpaceInfo.getAvailableSpace());
        } else {
            SubProject subProject = null;
            try {
                subProject = subProjectService.getSubProject(datasetPath);
            } catch(ZebiException e) {
                // Any lookup failure is reported as not found, and the original exception's
                // message is dropped.
                throw new ZebiException("Cannot find dataset: " + datasetPath, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
            if (subProject != null) {
                if(subProject instanceof Volume) {
                    Volume volume = (Volume)subProject;
                    Double volSize = volume.getVolSize();
                    String volSizeMetric = volume.getVolSizeUnit();
                    if(volSize != null && volSizeMetric != null) {
                        // Size is only converted when both value and unit are known. The result is
                        // rounded up to whole bytes before narrowing to long.
                        Double doubleVolSize = Math.ceil(BaseZFSService.convertToBytes(volSize, volSizeMetric));
                        spaceInfo.volSize = new Long(doubleVolSize.longValue());
                    }
                    zfsSpaceInfo = subProjectService.getLunSpaceInfo((Volume)subProject);
                    // This uses spaceInfo.volSize, so the size branch above must have run.
                    double remainingLunSpace = spaceInfo.volSize - zfsSpaceInfo.getPostCompressionDataSize();
                    // Available space is capped by both the LUN and the pool. With volSize 100 GB,
                    // 30 GB written and 50 GB free in the pool, the remaining LUN space is 70 GB
                    // and 50 GB is reported.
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
        // This is still null when the sub-project is missing or is neither a Volume nor a Share.
        if(zfsSpaceInfo == null) {
            throw new ZebiException("Cannot find dataset: " + datasetPath, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
        double dataAfterCompression = zfsSpaceInfo.getPostCompressionDataSize();
        // Original size is rebuilt as post-compression size plus compression saving. For example,
        // 60 GB stored and 40 GB saved gives 100 GB original.
        double originalData = dataAfterCompression + zfsSpaceInfo.getCompressionSaving();
        spaceInfo.originalUsedByDataAndSnapshot = Math.ceil(originalData);
        spaceInfo.usedByDataAndSnapshot = Math.ceil(zfsSpaceInfo.getPostCompressionDataSize());
        // Saved bytes are measured against the original size. In the example above that is
        // findPercent(40, 100).
        double compressionSavingsPercentage = DashboardUtil.findPercent(originalData - dataAfterCompression, originalData);
        spaceInfo.compressionSavingsPercentage = Math.ceil(compressionSavingsPercentage * 1000) / 1000;
        spaceInfo.usedByData = Math.ceil(zfsSpaceInfo.getAllDatasetSpace());

        spaceInfo.usedByReservation = Math.ceil(zfsSpaceInfo.getAllReservedSpace());
        spaceInfo.usedBySnapshot = Math.ceil(zfsSpaceInfo.getAllSnapshotSpace());

        return spaceInfo;
    }

    @Override
    public int inheritNetworkACLsettingsFromProject(String datasetPath) {
        // Clears the share's NFS and SMB overrides so that the project's settings apply again. If
        // neither override is set, nothing is saved and success is returned.
        boolean result = true;
        Share share = getShareFromDatasetPath(datasetPath);
        if(share.isOverrideSharenfs()) {
            share.setOverrideSharenfs(false);
            result = subProjectService.saveNFSPropertiesOfShare(share);
        }
        // SMB is only touched after NFS saved successfully. If the NFS save fails, the SMB
        // override stays as it was.
        if(result && share.isOverrideSharesmb()) {
            share.setOverrideSharesmb(false);
            result = subProjectService.saveCIFSPropertiesOfShare(share);
        }
        if(! result) {
            throw new ZebiException(ZebiErrorCode.EZEBI_GENERAL.getErrorDetails().getErrorMessage());
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setNFSSharingOnShare(String datasetPath, boolean turnOn) {
        Share share = getShareFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(share, "NFS");
        if(turnOn) {
            // With SMB3 enabled, NFS and SMB may not both be on. The check is made only when
            // turning NFS on.
            if ( smbService.isSMB3Enabled() && share.isSMBEnabled() ) {
                throw new ZebiException("SMB3 is enabled so both NFS and SMB can't be ON simultaneously",
                        ZebiErrorCode.EZEBI_GENERAL);
            }
            // Setting the override makes the share's own value win over the project's inherited
            // one.
            share.setOverrideSharenfs(true);
            share.setSharenfs("on");
        } else if(share.isNFSEnabled()) {
            // NFS ACLs are emptied before sharing is turned off, so that re-enabling does not
            // bring back old entries.
            setNetworkACLs(share, new NetworkACL_V2_1[0], "NFS");
            share.setOverrideSharenfs(true);
            share.setSharenfs("off");
        }
        boolean result = subProjectService.saveNFSPropertiesOfShare(share);
        if (! result){
            throw new ZebiException(ZebiErrorCode.EZEBI_GENERAL.getErrorDetails().getErrorMessage());
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setSMBSharingOnShare(String datasetPath, boolean turnOn, String displayName, boolean enableGuestMode) {
        Share share = getShareFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(share, "SMB");
        if(turnOn) {
            if ( smbService.isSMB3Enabled() && share.isNFSEnabled() ) {
                throw new ZebiException("SMB3 is enabled so both NFS and SMB can't be ON simultaneously",
                        ZebiErrorCode.EZEBI_GENERAL);
            }
            share.setOverrideSharesmb(true);
            share.setSharesmb("on");
            // A null or empty display name keeps the current one.
            if(displayName != null && !displayName.isEmpty()) {
                share.setCifsDisplayName(displayName);
            }
        } else if(share.isSMBEnabled()) {
            setNetworkACLs(share, new NetworkACL_V2_1[0], "SMB");
            share.setOverrideSharesmb(true);
            share.setSharesmb("off");
        }
        // Guest mode can only be switched on here. Passing false leaves the current guest status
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
        Share share = getShareFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(share, "NFS");
        // Replacing ACLs requires the protocol to be enabled already. An empty array clears them.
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
        Share share = getShareFromDatasetPath(datasetPath);
        // Adding an entry requires NFS to be enabled on the share.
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
        Share share = getShareFromDatasetPath(datasetPath);
        if (! share.isSMBEnabled()) {
            throw new ZebiException("SMB Sharing is not enabled for the specified share '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "SMB Sharing is not enabled on the specified dataset. Please enable SMB sharing on the dataset" +
                            " and then try the operation again.");
        }
        // SMB entries never carry root access, so isRoot is always false.
        addNetworkACL(share, type, host, accessMode, false, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int removeNFSNetworkACLOnShare(String datasetPath, String type, String host) {
        // There is no enabled or protocol-support check before removing an entry.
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
        Share share = getShareFromDatasetPath(datasetPath);
        // Empty array means all NFS entries are removed. The protocol's on/off state is unchanged.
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
        Share share = getShareFromDatasetPath(datasetPath);
        // An unsupported protocol is logged and reported as not exposed instead of being thrown to
        // the caller.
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
        Project project = getProjectFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(project, "NFS");
        if(turnOn && !project.isNFSEnabled()) {
            // Same SMB3 rule as for shares. NFS and SMB cannot both be on.
            if ( smbService.isSMB3Enabled() && project.isSMBEnabled() ) {
                throw new ZebiException("SMB3 is enabled so both NFS and SMB can't be ON simultaneously",
                        ZebiErrorCode.EZEBI_GENERAL);
            }
            project.setSharenfs("on");
            projectService.saveNFSPropertiesOfProject(project);
        } else if(!turnOn && project.isNFSEnabled()) {
            // ACLs are cleared before NFS is switched off, as for shares.
            setNetworkACLs(project, new NetworkACL_V2_1[0], "NFS");
            project.setSharenfs("off");
            projectService.saveNFSPropertiesOfProject(project);
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setSMBSharingOnProject(String datasetPath, boolean turnOn) {
        Project project = getProjectFromDatasetPath(datasetPath);
        subProjectService.checkIfOperationIsSupportedByProtocol(project, "SMB");
        if(turnOn && !project.isSMBEnabled()) {
            // Same SMB3 rule, checked against the project's NFS state.
            if ( smbService.isSMB3Enabled() && project.isNFSEnabled() ) {
                throw new ZebiException("SMB3 is enabled so both NFS and SMB can't be ON simultaneously",
                        ZebiErrorCode.EZEBI_GENERAL);
            }
            project.setSharesmb("on");
            projectService.saveCIFSPropertiesOfProject(project);
        } else if(!turnOn && project.isSMBEnabled()) {
            // SMB ACLs are emptied before SMB is switched off.
            setNetworkACLs(project, new NetworkACL_V2_1[0], "SMB");
            project.setSharesmb("off");
            projectService.saveCIFSPropertiesOfProject(project);
        }
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int setNFSNetworkACLsOnProject(String datasetPath, NetworkACL_V2_1[] networkACLs) {
        Project project = getProjectFromDatasetPath(datasetPath);
        // Replacing project ACLs requires NFS to be on. An empty array removes every entry.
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
        Project project = getProjectFromDatasetPath(datasetPath);
        if (! project.isNFSEnabled()) {
            throw new ZebiException("NFS sharing is not enabled for the specified project '" + datasetPath + "'.",
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "NFS sharing is not enabled on the specified dataset. Please enable NFS sharing on the dataset" +
                            " and then try the operation again.");
        }
        // isRoot is passed through only for NFS.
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
        // SMB entries on projects also never carry root access.
        addNetworkACL(project, type, host, accessMode, false, "SMB");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public int removeNFSNetworkACLOnProject(String datasetPath, String type, String host) {
        // There is no enabled check here, so removing an entry is attempted whatever the NFS
        // state.
        Project project = getProjectFromDatasetPath(datasetPath);
        removeNetworkACL(project, type, host, "NFS");
        return IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

}
