package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.PointerType;

/**
 * Opaque native libzfs_handle handle.
 */
public class libzfs_handle_t extends PointerType {
}
