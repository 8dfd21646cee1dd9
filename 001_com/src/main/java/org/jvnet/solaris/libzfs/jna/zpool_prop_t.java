package org.jvnet.solaris.libzfs.jna;

/**
 * Pool properties, in the order of the native zpool_prop_t.
 */
public enum zpool_prop_t {
}
