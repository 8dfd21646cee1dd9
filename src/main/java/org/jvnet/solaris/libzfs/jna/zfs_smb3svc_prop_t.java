package org.jvnet.solaris.libzfs.jna;

/**
 * SMB3 service property sets of a dataset; the native side takes the ordinal.
 */
public enum zfs_smb3svc_prop_t {
    ZFS_PROP_SMB3_RVSS
}
