/*
 * Maps native vdev_aux_t reason codes to constants by ordinal, so the constants' declaration order
 * must follow the native numbering; adding or reordering one shifts every later code.
 */
package org.jvnet.solaris.libzfs.jna;

/**
 * Reasons behind a vdev state, numbered as in the native vdev_aux_t.
 */
public enum vdev_aux_t {
    VDEV_AUX_NONE,
    VDEV_AUX_OPEN_FAILED,
    VDEV_AUX_CORRUPT_DATA,
    VDEV_AUX_NO_REPLICAS,
    VDEV_AUX_BAD_GUID_SUM,
    VDEV_AUX_TOO_SMALL,
    VDEV_AUX_BAD_LABEL,
    VDEV_AUX_VERSION_NEWER,
    VDEV_AUX_VERSION_OLDER,
    VDEV_AUX_UNSUP_FEAT,
    VDEV_AUX_SPARED,
    VDEV_AUX_ERR_EXCEEDED,
    VDEV_AUX_IO_FAILURE,
    VDEV_AUX_BAD_LOG,
    VDEV_AUX_EXTERNAL,
    VDEV_AUX_SPLIT_POOL;

    public int getCode() {
        return ordinal();
    }

    /**
     * For example, 3 gives VDEV_AUX_NO_REPLICAS, while -1 or 16 gives null.
     */
    public static vdev_aux_t fromCode(int c) {
        return (c >= 0 && c < values().length) ? values()[c] : null;
    }
}
