package org.jvnet.solaris.libzfs.jna;

/**
 * Dataset properties, in the order of the native zfs_prop_t.
 */
public enum zfs_prop_t {
}
