package org.jvnet.solaris.libzfs;

import static org.jvnet.solaris.libzfs.jna.libzfs.LIBZFS;

import org.jvnet.solaris.libzfs.jna.zfs_handle_t;

/**
 * A ZFS filesystem (a pool's root dataset is one too).
 */
public class ZFSFileSystem extends ZFSObject {

    ZFSFileSystem(final LibZFS library, final zfs_handle_t handle) {
        super(library, handle);
    }
}
