/*
 * Maps twelve disk-related fault record classes to error codes 23000 to 23011, each with a message
 * and, for two of them, a critical priority. Each constant wraps its details in an FMErrorDetails
 * built when the enum is constructed. The two fromFmRecordClass lookups scan the constants in
 * declaration order for the one whose record class equals the given one, and return null when none
 * does.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.solaris.lib.fm.FmRecordClass;

public enum FMDiskError implements IErrorCodeIF {
    /**
     * Codes rise by one in declaration order; only DISK_SLOW_IO and DISK_RETIRED pass a priority,
     * while the rest use the three-argument constructor and set none.
     */
    UNKNOWN_DISK_ERROR(
            FmRecordClass.FM_EREPORT_ZFS_DEVICE_UNKNOWN, "Unknown disk error occurred.",
            23000), FAILED_TO_READ_DISK(FmRecordClass.FM_EREPORT_ZFS_DEVICE_OPEN_FAILED,
            "A disk read error occurred.", 23001), DISK_CORRUPT_DATA(
            FmRecordClass.FM_EREPORT_ZFS_DEVICE_CORRUPT_DATA, "The disk has corrupt data.", 23002), DISK_NO_REPLICAS(
            FmRecordClass.FM_EREPORT_ZFS_DEVICE_NO_REPLICAS, "The disk has no replica.", 23003), DISK_HAS_BAD_GUID_SUM(
            FmRecordClass.FM_EREPORT_ZFS_DEVICE_BAD_GUID_SUM, "There is an incorrect GUID sum on Disk.",
            23004), DISK_HAS_LESS_SPACE(
            FmRecordClass.FM_EREPORT_ZFS_DEVICE_TOO_SMALL, "Disk has insufficient space.",
            23005), INCORRECT_DISK_LABEL(FmRecordClass.FM_EREPORT_ZFS_DEVICE_BAD_LABEL, "Incorrect label on the disk.", 23006), DISK_PROBE_FAILURE(FmRecordClass.FM_EREPORT_ZFS_PROBE_FAILURE, "A disk probe failure occurred.", 23007), ZFS_DATA_ERROR(
            FmRecordClass.FM_EREPORT_FS_ZFS_DATA, "Disk data error occurred.", 23008), ZFS_CHECKSUM_ERROR(
            FmRecordClass.FM_EREPORT_FS_ZFS_CHECKSUM,
            "A disk checksum error occurred.", 23009), DISK_SLOW_IO(
            FmRecordClass.FM_EREPORT_SCSI_CMD_DISK_SLOW_IO, "Disk I/O is slow.", 23010,
            EventPriorityIF.CRITICAL), DISK_RETIRED(FmRecordClass.FM_EREPORT_SYS_CLUSTER_DISK_RETIRE, "Drive retired due to many error conditions or unacceptable performance.", 23011, EventPriorityIF.CRITICAL);

    private FMErrorDetails fmErrorDetails;

    /**
     * No priority is passed here, unlike in the four-argument constructor.
     */
    FMDiskError(FmRecordClass fmRecordClass, String error, int errorCode) {
        this.fmErrorDetails = new FMErrorDetails(fmRecordClass, error, errorCode);
    }

    FMDiskError(FmRecordClass fmRecordClass, String error, int errorCode, EventPriorityIF eventPriorityIF) {
        this.fmErrorDetails = new FMErrorDetails(fmRecordClass, error, errorCode, eventPriorityIF);
    }

    public FMErrorDetails getErrorDetails() {
        return fmErrorDetails;
    }

    /**
     * A linear scan of the twelve constants; the first match wins, and a record class that no
     * constant carries gives null.
     */
    public static FMDiskError fromFmRecordClass(FmRecordClass fmRecordClass) {
        FMDiskError[] values = FMDiskError.values();
        for (FMDiskError fmError : values) {
            if (fmError.getErrorDetails().getFmRecordClass().equals(fmRecordClass)) {
                return fmError;
            }
        }
        return null;
    }

    /**
     * The name is first turned into an FmRecordClass through its valueOf, then matched the same
     * way as in the other overload.
     */
    public static FMDiskError fromFmRecordClass(String fmRecord) {
        FmRecordClass fmRecordClass = FmRecordClass.valueOf(fmRecord);
        FMDiskError[] values = FMDiskError.values();
        for (FMDiskError fmError : values) {
            if (fmError.getErrorDetails().getFmRecordClass().equals(fmRecordClass)) {
                return fmError;
            }
        }
        return null;
    }
}
