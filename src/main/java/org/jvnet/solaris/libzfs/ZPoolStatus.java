/*
 * Maps each native pool health status to two strings, a sentence describing the condition and a
 * suggested remedy, both held in public final fields. Nothing is computed: a caller that holds a
 * status code indexes values() and reads status and action. Because each constant's position is
 * its native number, adding, removing or reordering a constant changes the text reported for every
 * later code.
 */
package org.jvnet.solaris.libzfs;

/**
 * Pool health status, with the status text and the suggested action shown for it. Callers index
 * values() with the native zpool_status_t code, so the constants keep the native order.
 */
public enum ZPoolStatus {
    /**
     * Position 0 in values(); with 24 constants, any code from 24 up, or below 0, makes
     * values()[code] throw ArrayIndexOutOfBoundsException instead of yielding a status.
     */
    ZPOOL_STATUS_CORRUPT_CACHE("The pool cache file is corrupted.",
            "Import the pool again to rebuild the cache file."),
    /**
     * The _R and _NR pairs share a first sentence and differ only in whether enough replicas
     * remain, so the suffix separates a degraded but working pool from an unusable one.
     */
    ZPOOL_STATUS_MISSING_DEV_R("One or more devices could not be opened. Sufficient replicas exist for the pool to continue functioning in a degraded state.",
            "Attach the missing device and bring it online."),
    ZPOOL_STATUS_MISSING_DEV_NR("One or more devices could not be opened. There are insufficient replicas for the pool to continue functioning.",
            "Attach the missing device and bring it online."),
    ZPOOL_STATUS_CORRUPT_LABEL_R("One or more devices could not be used because the label is missing or invalid. Sufficient replicas exist for the pool to continue functioning in a degraded state.",
            "Replace the device."),
    /**
     * Unlike the _R label case above, which suggests replacing the device, this non-replicated
     * case offers only recovery from backup.
     */
    ZPOOL_STATUS_CORRUPT_LABEL_NR("One or more devices could not be used because the label is missing or invalid. There are insufficient replicas for the pool to continue functioning.",
            "Destroy and re-create the pool from a backup source."),
    ZPOOL_STATUS_BAD_GUID_SUM("One or more devices are missing from the system.",
            "Attach the missing devices and try again."),
    ZPOOL_STATUS_CORRUPT_POOL("The pool metadata is corrupted and the pool cannot be opened.",
            "Destroy and re-create the pool from a backup source."),
    ZPOOL_STATUS_CORRUPT_DATA("One or more devices has experienced an error resulting in data corruption. Applications may be affected.",
            "Restore the affected files from backup if possible."),
    ZPOOL_STATUS_FAILING_DEV("One or more devices has experienced an unrecoverable error. Applications are unaffected.",
            "Determine if the device needs to be replaced, and clear the errors."),
    ZPOOL_STATUS_VERSION_NEWER("The pool has been upgraded to a newer, incompatible on-disk version. The pool cannot be accessed on this system.",
            "Access the pool from a system running more recent software, or restore the pool from backup."),
    ZPOOL_STATUS_HOSTID_MISMATCH("The pool was last accessed by another system.",
            "Make sure the pool is not in use on another system before importing it."),
    /**
     * WAIT and CONTINUE carry identical text, so only their positions, and hence their native
     * codes, tell them apart.
     */
    ZPOOL_STATUS_IO_FAILURE_WAIT("One or more devices are faulted in response to IO failures.",
            "Make sure the affected devices are connected, then clear the errors."),
    ZPOOL_STATUS_IO_FAILURE_CONTINUE("One or more devices are faulted in response to IO failures.",
            "Make sure the affected devices are connected, then clear the errors."),
    ZPOOL_STATUS_BAD_LOG("An intent log record could not be read. Waiting for administrator intervention to fix the faulted pool.",
            "Either restore the affected device(s) and clear the errors, or ignore the intent log records by clearing the errors."),
    /**
     * READ describes a pool that cannot be opened at all and WRITE one that opens read-only; both
     * give the same action.
     */
    ZPOOL_STATUS_UNSUP_FEAT_READ("The pool cannot be accessed on this system because it uses unsupported feature(s).",
            "Access the pool from a system that supports the required feature(s)."),
    ZPOOL_STATUS_UNSUP_FEAT_WRITE("The pool can only be accessed in read-only mode on this system because it uses unsupported feature(s).",
            "Access the pool from a system that supports the required feature(s)."),
    ZPOOL_STATUS_FAULTED_DEV_R("One or more devices are faulted. Sufficient replicas exist for the pool to continue functioning in a degraded state.",
            "Replace the faulted device, or clear the errors to use it again."),
    ZPOOL_STATUS_FAULTED_DEV_NR("One or more devices are faulted. There are insufficient replicas for the pool to continue functioning.",
            "Replace the faulted device, or clear the errors to use it again."),
    /**
     * These two describe pools that still work but lack features; their actions warn that
     * upgrading or enabling features cannot be undone for older software.
     */
    ZPOOL_STATUS_VERSION_OLDER("The pool is formatted using an older on-disk format. The pool can still be used, but some features are unavailable.",
            "Upgrade the pool. Once this is done, the pool will no longer be accessible on older software versions."),
    ZPOOL_STATUS_FEAT_DISABLED("Some supported features are not enabled on the pool. The pool can still be used, but some features are unavailable.",
            "Enable all features. Once this is done, the pool may no longer be accessible by software that does not support the features."),
    ZPOOL_STATUS_RESILVERING("One or more devices is currently being resilvered. The pool will continue to function, possibly in a degraded state.",
            "Wait for the resilver to complete."),
    ZPOOL_STATUS_OFFLINE_DEV("One or more devices has been taken offline by the administrator. Sufficient replicas exist for the pool to continue functioning in a degraded state.",
            "Bring the device online or replace it."),
    ZPOOL_STATUS_REMOVED_DEV("One or more devices has been removed by the administrator. Sufficient replicas exist for the pool to continue functioning in a degraded state.",
            "Reattach the device or replace it."),
    /**
     * Last constant, at position 23, so it is the highest code that indexes values() without an
     * exception.
     */
    ZPOOL_STATUS_OK("", "");

    /**
     * Assigned once in the constructor and public, so callers read the text directly without
     * accessors.
     */
    public final String status;
    public final String action;

    ZPoolStatus(String status, String action) {
        this.status = status;
        this.action = action;
    }
}
