package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.PointerType;

/**
 * Opaque native zpool_handle handle.
 */
public class zpool_handle_t extends PointerType {
}
