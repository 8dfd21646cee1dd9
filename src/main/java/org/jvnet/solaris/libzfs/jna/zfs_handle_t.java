package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.PointerType;

/**
 * Opaque native zfs_handle handle.
 */
public class zfs_handle_t extends PointerType {
}
