package com.selsario.skywalk.common.service;

import static org.jvnet.solaris.libzfs.jna.zfs_prop_t.*;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.project.dto.Size;
import com.selsario.skywalk.project.dto.SizeUnit;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.solaris.lib.disk.LibZebiDisk;
import com.selsario.solaris.lib.topo.LibZebiTopo;

import java.io.File;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared ZFS helpers for services: property names, size units, and space accounting read through
 * libzfs handles.
 */
public abstract class BaseZFSService extends BaseService {

    @Autowired
    protected CommandExecutor commandExecutor;

    @Autowired
    protected LibZFS libzfs;

    @Autowired
    protected LibZebiDisk libdisk;

    @Autowired
    protected LibZebiTopo libtopo;

    /**
     * ZFS user property names; ZFS requires a colon in a user property name, which is why these
     * use the "com.selsario.zebi:" prefix.
     */
    public static final String POOL_REDUNDANCY_TYPE = "com.selsario.zebi:pool_redundancy_type";
    public static final String POOL_FLAGS = "com.selsario.zebi:pool_flags";
    public static final String DEFAULT_ISCSI_TARGET_NAME = "com.selsario.zebi:default_iscsi_target_name";
    public static final String DEFAULT_NPIV_PORTS = "com.selsario.zebi:default_npiv_ports";
    public static final String ISCSI_ACTIVEONLY_MIGRATION_FINISHED = "com.selsario.zebi:iscsi_activeonly_migration_finished";
    public static final String NPIV_READY = "com.selsario.zebi:npiv_ready";
    public static final String NPIV_NODE_WWN = "com.selsario.zebi:npiv_node_wwn";
    public static final String POOL_AUDIT_STATE = "com.selsario.zebi:pool_audit_state";
    public static final String LOCAL_PROJECTS_CONTAINER = "Local";
    public static final String REPLICA_PROJECTS_CONTAINER = "Replica";
    public static final String SYSTEM_DATA_CONTAINER = "System";
    public static final String SYSTEM_POOL_NAME = "ZebiSystem";
    public static final String SYSTEM_VAR_POOL_NAME = "ZebiVarPool";

    /**
     * Pool property. Contains the default size for volumes.
     */
    public static final String DEFAULT_VOL_SIZE = "com.selsario.zebi:default_volumesize";
    /**
     * Pool property - blocksize
     */
    public static final String DEFAULT_VOL_BLOCK_SIZE = "com.selsario.zebi:default_volumeblocksize";
    /**
     * Pool property.  Boolean state indicating whether to thin provision pool
     */
    public static final String DEFAULT_VOL_THIN_PROVISIONING = "com.selsario.zebi:default_volumethinprovisioning";
    /**
     * Unlike most names here, these end with ':'; keep the trailing colon when building names from
     * them.
     */
    public static final String DEFAULT_ISCSI_VIEWS = "com.selsario.zebi:default_iscsiviews:";
    public static final String DEFAULT_FC_VIEWS = "com.selsario.zebi:default_fcviews:";
    public static final String GUID = "com.selsario.zebi:guid";
    public static final String SOURCE_GUID= "com.selsario.zebi:source_guid";
    public static final String PROTOCOL = "com.selsario.zebi:protocol";
    /**
     * User override of default views property. Boolean state.
     * Default state: false (i.e. override is turned off by default)
     */
    public static final String OVERRIDE_DEF_VIEWS = "com.selsario.zebi:override_def_views";
    public static final String ISCSI_VOLUME_PROP = "com.selsario.zebi:iscsi:volume";
    public static final String STMF_VIEW_ZFS_PROP = "com.selsario.zebi:stmfviews:";
    /**
     * Pool property. Contains zpool level FC npiv status.
     */
    public static final String NPIV_STATUS = "com.selsario.zebi:npiv_status";
    public static final String DESCRIPTION = "com.selsario.zebi:description";
    public static final String PURPOSE = "com.selsario.zebi:purpose";
    public static final String QUIESCE_STATUS = "com.selsario.zebi:quiesce_status";
    public static final String QUIESCE_DETAIL = "com.selsario.zebi:quiesce_detail";
    public static final String QUIESCE_CLIENTMACHINE = "com.selsario.zebi:quiesce_clientmachine";
    public static final String QUIESCE_FINALSNAPSHOT = "com.selsario.zebi:quiesce_finalsnapshot";
    public static final String CLONE_TYPE = "com.selsario.zebi:clone_type";
    public static final String SNAPSHOT_FLAGS = "com.selsario.zebi:snapshot_flags";
    public static final String SNAP_OVERRIDE_PROP = "com.selsario.zebi:snap_override";
    public static final String SRCSYNC = "com.selsario.zebi:srcsync";
    public static final String SMB3_RVSS_PROP = "com.selsario.zebi:smb3-rvss:";
    public static final String SRCQUOTA = "com.selsario.zebi:srcquota";
    /**
     * Pool property.  Stores target name for iSCSI target used to provide access to internal
     * zvols such as device backed luns or healthcheck luns used to associate iSCSI backstores
     */
    public static final String DEFAULT_INTERNAL_ISCSI_TARGET_NAME = "com.selsario.zebi:default_internal_iscsi_target_name";
    /**
     * Pool property. Boolean flag used to signal that a pool should not be imported due to a specific reason.
     */
    public static final String SKIP_IMPORT = "com.selsario.zebi:skip_import";
    public static final String POOL_RESOURCE_GROUP = "com.selsario.zebi:resource_group";

    /**
     * Same array migration flag - Pool property. Omit selsario_identifiers from the pool.
     */
    public static final String SAME_ARRAY_MIGRATION = "com.selsario.zebi:same_array_mig";
    public static final String MIGRATED = "com.selsario.zebi:migrated";

    public static final String SMIS_SHARE_FS_NAME = "com.selsario.zebi:smis_share_fs_name";
    public static final String SMB_OFFLINE_CACHE_MODE = "com.selsario.zebi:smb3_share_flags";
    public static final String SMB_AUDIT_EVENTS = "com.selsario.zebi:smb3-auditevents";

    // Pool Property. Indicates whether the default NFS projects container for the pool
    // should be marked as strict consistency. i.e. in the case of replication,
    // should the sync with destination happen instantaneously as all clients
    // complete a transaction for a file.
    public static final String STRICT_CONSISTENCY = "com.selsario.zebi:strict_consistency";

    /**
     *  Values of the CLONE_TYPE property.
     *  Differentiate between VSS and Veeam clone
     */
    public static final int CLONE_TYPE_VSS = 1;
    public static final int CLONE_TYPE_VEEAM = 2;
    /**
     * Bit in the SNAPSHOT_FLAGS property marking a snapshot taken
     * during the VSS cloning procedure.
     */
    public static final int SNAPSHOT_WITH_VSS_CLONE = 0x01;

    /**
     * Unit sizes as doubles, for arithmetic on the double sizes returned by getZfsDoubleProperty.
     */
    public static final double KB = SizeUnit.KB.doubleValue();

    public static final double MB = SizeUnit.MB.doubleValue();

    public static final double GB = SizeUnit.GB.doubleValue();

    public static final double TB = SizeUnit.TB.doubleValue();

    public static final double PB = SizeUnit.PB.doubleValue();

    public static final double EB = SizeUnit.EB.longValue();

    // Returned by getValidString for null or blank arguments
    protected static final String DEFAULT_ARG ="null";

    public BaseZFSService() {
        super();
    }

    /**
     * Zero, negative and NaN all fail the dSize > 0 test and give "0 GiB"; positive sizes get the
     * unit chosen by SizeUtil.
     */
    public static String formatSize(double dSize)
    {
        String retVal = "0 GiB";
        if (dSize > 0)
        {
            Size size = SizeUtil.formatDoubleSize(dSize);
            retVal = SizeUtil.getDecimalFormat().format(size.getValue()) + " " + size.getUnitName();
        }
        return retVal;
    }

    /**
     * Get the used space for the given zfs object, it includes used by dataset and used by snapshot
     * @param zfsObject
     * @return usedspace
     */
    public double getUsedSpace(ZFSObject zfsObject)
    {
        // Metadata bytes are taken out of ZFS "used". Example: 10 GiB used with 0.5 GiB metadata
        // gives 9.5 GiB. Either read can fall back to 0.0, so the difference is clamped at zero.
        double usedSpace = getZfsDoubleProperty(zfsObject, ZFS_PROP_USED) - getZfsDoubleProperty(zfsObject, ZFS_PROP_REF_META_BYTES);
        if(usedSpace < 0)
        {
            usedSpace = 0;
        }
        return usedSpace;
    }

    /**
     * Get the used space for the given zfs object, it excludes snapshot space.
     * @param zfsObject
     * @return dataset used
     */
    public double getDatasetUsedSpace(ZFSObject zfsObject)
    {
        // used by dataset
        double datasetUsedSpace = getZfsDoubleProperty(zfsObject, ZFS_PROP_USEDDS) - getZfsDoubleProperty(zfsObject, ZFS_PROP_REF_META_BYTES);
        // Clamp at zero for the same reason as getUsedSpace: a property that falls back to 0.0 can
        // make the difference negative.
        if (datasetUsedSpace < 0) {
            datasetUsedSpace = 0;
        }
        return datasetUsedSpace;
    }

    public static Double convertToBytes(double lSize, String unit) {
        return new Double(SizeUtil.convertUnitToBytes(lSize, unit));
    }

    /**
     * Inheriting a property removes its local value. A null object or property name is a no-op.
     */
    protected void deleteZfsProperty(ZFSObject zfsObject, String property) {
        if(zfsObject != null && property != null) {
            zfsObject.inheritProperty(property, false);
        }
    }

    /**
     * val must be non-null. "-" is how ZFS shows an unset value, and "null" is DEFAULT_ARG from
     * getValidString; both map to "".
     */
    protected String getZfsPropValue(String val) {
        String retVal = val;

        if (val.equals("null") || val.equals("-")) {
            retVal = "";
        }

        return retVal;
    }

    /**
     * @param arg the string to check
     * @return a valid string. If null or all-whitespace, returns "null" instead.
     */
    protected String getValidString(String arg) {
        // The regex must match the whole string, so "" and "  " both return DEFAULT_ARG, while " a
        // " is returned unchanged.
        return arg == null || arg.matches("\\s*" ) ? DEFAULT_ARG : arg;
    }

    /**
     * Given a valid dataset path, destroys the corresponding dataset
     * @param datasetPath The dataset path of ZFSObject that needs to be destroyed.
     */
    protected void destroyDataset(String datasetPath) {
        // A path that libzfs cannot open is ignored. After destroy the handle is still disposed so
        // it is released.
        ZFSObject zfsObject = libzfs.open(datasetPath);
        if (null != zfsObject) {
            try {
                zfsObject.destroy();
            } finally {
                zfsObject.dispose();
            }
        }
    }

    /**
     * Retrieve file name from given file path.
     * @param filePath to extract the file name from.
     * @return file name retrieved from the input path.
     */
    protected String getFileNameFromFilePath(String filePath) {
        // check if file path ends with '/', if so remove the '/' char
        if (filePath.endsWith("/")) {
            // Only one trailing '/' is removed. Example: "/xyz/folder1/" gives "folder1", and "/"
            // gives "".
            filePath = filePath.substring(0, filePath.length() - 1);
        }

        String orgFileName = filePath;

        // get the file name from a path
        // for e.g.: /xyz/folder1/folder2/file1 gives file1
        if (orgFileName.contains(String.valueOf(File.separatorChar))) {
            orgFileName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1,
                    filePath.length());
        }

        return orgFileName;
    }

    /**
     * This method uses getZfsProperty method of ZFSObject to convert a zfs prop to Double.
     * It catches the exception and just logs it as error.
     * Then it returns 0.0 when the value could not be found OR could not be converted.
     * Note: It could be difficult to discern some cases like:
     *       if the value is found and it is actually 0.0
     *       Or if the value is found and it was converted to 0.0 (though there was an exception but was ignored)
     *
     * @param zfsObject The ZFSObject that we want to get the property value from.
     * @param property The property that needs to be fetched.
     * @return The value of the property converted to Double
     */
    protected Double getZfsDoubleProperty(ZFSObject zfsObject, zfs_prop_t property) {
        // A null object, a null or empty value, and an unparsable value all return 0.0. A parse
        // failure is also logged.
        if(zfsObject != null) {
            try {
                String value = zfsObject.getZfsProperty(property);
                if (value != null && !value.isEmpty()) {
                    return SizeUtil.decimalIntegerToDouble(value);
                }
            } catch (Exception e) {
                logger.error("Unable to convert " + zfsObject.getName() + "::" + property.toString() + " to a number.", e);
            }
        }

        return 0.0;
    }

    /**
     * This method returns the compression ratio of a ZFSObject using ZFS_PROP_COMPRESSRATIO
     * property of the ZFS object
     *
     * @param zfsObject The ZFSObject that we want to get the compression ratio from.
     * @return compression ratio in Double. Returns the default value "1.0" if either the property is NOT set or value is improper.
     */

    protected Double getZfsCompressRatio(ZFSObject zfsObject) {
        if(zfsObject != null) {
            try {
                String sCompressRatio = zfsObject.getZfsProperty(ZFS_PROP_COMPRESSRATIO);
                // "1.2x" becomes "1.2". The length check keeps a single character from being cut
                // to an empty string. When no ratio can be read, 1.0 is returned, which makes the
                // compression saving zero.
                if (sCompressRatio != null && sCompressRatio.length() > 1) {
                    // remove trailing x char from the string
                    // example: 1.2x
                    sCompressRatio = sCompressRatio.substring(0, sCompressRatio.length() - 1);
                    return Double.parseDouble(sCompressRatio);
                }
            } catch (Exception e) {
                logger.error("Unable to convert " + zfsObject.getName() + "::" + ZFS_PROP_COMPRESSRATIO.toString() + " to a number.", e);
            }
        }

        return 1.0;
    }

    protected ZfsObjectSpaceInfo getSpaceSavings(ZFSObject zfsObject) {
        return getSpaceSavings(zfsObject, false);
    }

    /**
     * Measures space savings features like thin-provisioning, compression, and snapshots
     *
     *  Space Savings = Thin provisioning Savings + Compression Savings + Snapshot Savings
     *
     *  Thin Provisioning Savings = Volume Size - Refreservation (or -Reservation)
     *
     *  Compression Savings = Compression Ratio
     *
     *  Snapshot Savings = Snapshot Logical Space - Snapshot Physical Space
     *                   = Used Snapshot Space * Compression Ratio - Used Snapshot Space
     *
     *  Thin Provisioning Savings + Compression Savings + Snapshot Savings
     *  = Volume Size - Refreservation (or -Reservation) + Compression Savings + Used Snapshot Space * Compression Ratio - Used Snapshot Space
     *  = Volume Size - Used Dataset Space + Used By All Snapshot Space * Compression Ratio - Used Snapshot Space
     *  = Logical Space - Physical Space
     *  = Total Savings
     *
     *  Used Dataset Space ~= (Referenced+Used by Children)
     *
     * @param zfsObject The space savings of which we seek
     * @param savingsOnly if true, only the savings and aggregate sizes are computed
     * @return Total Space Savings for the given ZFS Object
     */
    private ZfsObjectSpaceInfo getSpaceSavings(ZFSObject zfsObject, boolean savingsOnly) {
        // Returned as is for a null object. If an exception occurs, the caller gets it with only
        // the fields set up to that point.
        ZfsObjectSpaceInfo spaceInfo = new ZfsObjectSpaceInfo();

        if (zfsObject == null) {
            return spaceInfo;
        }

        try {
            Double thinSaving = 0.0;
            Double childSnapshotSize = 0.0;
            Double childDatasetSize = 0.0;
            Double childPostCompressionDataSize = 0.0;
            Double childCompressionSaving = 0.0;

            Double usedByKnownChildren = 0.0;

            int numOfChildren = 0;
            for (ZFSObject zfsChild: zfsObject.filesystems()) {
                if (zfsChild != null) {
                    // Children are computed with savingsOnly true. Each child's aggregates already
                    // cover its own subtree, so the parent simply adds them up.
                    ZfsObjectSpaceInfo childInfo = getSpaceSavings(zfsChild, true);

                    childPostCompressionDataSize += childInfo.getPostCompressionDataSize();
                    childCompressionSaving += childInfo.getCompressionSaving();
                    thinSaving += childInfo.getThinSaving();
                    childSnapshotSize += childInfo.getAllSnapshotSpace();
                    childDatasetSize += childInfo.getAllDatasetSpace();
                    usedByKnownChildren += getUsedSpace(zfsChild);

                    // Must be disposed for cleaning up the ZFS handle
                    zfsChild.dispose();
                    numOfChildren++;
                }
            }

            // Get the space used by snapshots and datasets
            Double usedBySnapshot = getZfsDoubleProperty(zfsObject, ZFS_PROP_USEDSNAP);
            Double usedByDataset = getDatasetUsedSpace(zfsObject);
            // When no child filesystems were listed, the child usage is added to dataset usage so
            // that space still appears in the totals.
            if (numOfChildren == 0) {
                Double usedByChildren = getZfsDoubleProperty(zfsObject, ZFS_PROP_USEDCHILD);
                if (usedByChildren != 0.0) {
                    usedByDataset += usedByChildren;
                    usedByKnownChildren += usedByChildren;
                }
            }
            Double usedByRefreservation = getZfsDoubleProperty(zfsObject, ZFS_PROP_USEDREFRESERV);

            Double allSnapshotSize = usedBySnapshot + childSnapshotSize;
            Double allDatasetSize = usedByDataset + childDatasetSize;

            // Include the usage by all descendant zfsObjects (children)
            spaceInfo.setAllSnapshotSpace(allSnapshotSize);
            spaceInfo.setAllDatasetSpace(allDatasetSize);

            if (!savingsOnly) {
                Double refreservation = getZfsDoubleProperty(zfsObject, ZFS_PROP_REFRESERVATION);

                Double usedByAll = getUsedSpace(zfsObject);
                Double usedByChildren = getZfsDoubleProperty(zfsObject, ZFS_PROP_USEDCHILD);

                Double availableSpace = getZfsDoubleProperty(zfsObject, ZFS_PROP_AVAILABLE);
                Double quotaSpace = getZfsDoubleProperty(zfsObject, ZFS_PROP_QUOTA);
                // A quota tighter than what is free caps the reported availability. Example: quota
                // 100, used 60, available 200 gives 40. With no quota the value reads 0.0 and
                // nothing changes.
                if (quotaSpace > usedByAll) {
                    availableSpace = Math.min(availableSpace, quotaSpace - usedByAll);
                }

                spaceInfo.setUsedSpace(usedByAll);
                spaceInfo.setSnapShotSpace(usedBySnapshot);
                spaceInfo.setDatasetSpace(usedByDataset);
                spaceInfo.setChildrenSpace(usedByChildren);
                spaceInfo.setRefreservationSpace(usedByRefreservation);

                spaceInfo.setRefreservation(refreservation);
                spaceInfo.setQuota(quotaSpace);

                Double reservation = getZfsDoubleProperty(zfsObject, ZFS_PROP_RESERVATION);

                Double allReservedSize = 0.0;
                // When the reservation exceeds usage, its unused part is reservation minus all
                // snapshot and dataset space, children included.
                if (reservation > usedByAll) {
                    allReservedSize = reservation - (allSnapshotSize + allDatasetSize);
                } else {
                    // For a volume with refreservation in use, the reserved part not yet filled by
                    // data counts as reserved and is also taken out of the available space.
                    if (zfsObject.getType() == ZFSType.VOLUME && usedByRefreservation > 0) {
                        allReservedSize = usedByRefreservation - allDatasetSize;
                        availableSpace = availableSpace - allReservedSize;
                    } else {
                        // A name without '/' is treated as a pool.
                        boolean isPool = zfsObject.getName().indexOf("/") < 0;

                        if (isPool) {
                            // Child usage not covered by the listed children is treated as
                            // metadata and kept out of the reserved figure. Example: usedchild 50
                            // and known children 45 gives 5.
                            Double usedByMeta = usedByChildren > usedByKnownChildren ? usedByChildren - usedByKnownChildren : 0;
                            allReservedSize = usedByAll - (allSnapshotSize + allDatasetSize + usedByMeta);
                        } else {
                            allReservedSize = usedByAll - (allSnapshotSize + allDatasetSize);
                        }
                    }
                }

                spaceInfo.setAvailableSpace(availableSpace);
                // Reserved space is reported as zero rather than negative when the other terms
                // exceed the total.
                spaceInfo.setAllReservedSpace(allReservedSize < 0 ? 0 : allReservedSize);
            }

            Double postCompressionDataSize = usedBySnapshot + usedByDataset + childPostCompressionDataSize;

            Double compressRatio = getZfsCompressRatio(zfsObject);

            // Compression saving is the physical data times (ratio - 1). Example: 100 GiB at 1.5x
            // gives 50 GiB.
            Double compressionSaving = postCompressionDataSize * (compressRatio - 1);
            // The parent's saving is never reported below the sum of its children's savings.
            if (compressionSaving < childCompressionSaving) {
                compressionSaving = childCompressionSaving;
            }

            spaceInfo.setPostCompressionDataSize(postCompressionDataSize);
            spaceInfo.setCompressionSaving(compressionSaving < 0 ? 0 : compressionSaving);

            if (zfsObject.getType() == ZFSType.VOLUME) {
                Double volSize = getZfsDoubleProperty(zfsObject, ZFS_PROP_VOLSIZE);
                spaceInfo.setVolSize(volSize);
                // Thin saving applies only when no refreservation is in use. It equals volsize
                // minus referenced; example: 100 minus 30 gives 70, which is added to the
                // children's thin saving.
                if (usedByRefreservation == 0.0) {
                    Double referenced = getZfsDoubleProperty(zfsObject, ZFS_PROP_REFERENCED);
                    thinSaving = thinSaving + (volSize - referenced);
                }
            }

            spaceInfo.setThinSaving(thinSaving < 0 ? 0 : thinSaving);
        } catch (Exception e) {
            logger.error("Exception while calculating space savings.", e);
        }

        return spaceInfo;
    }
}
