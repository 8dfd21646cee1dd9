package org.jvnet.solaris.libzfs;

import static org.jvnet.solaris.libzfs.jna.libzfs.LIBZFS;

import java.io.File;

import org.jvnet.solaris.libzfs.jna.zfs_handle_t;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;

/**
 * A ZFS filesystem (a pool's root dataset is one too).
 */
public class ZFSFileSystem extends ZFSObject {

    ZFSFileSystem(final LibZFS library, final zfs_handle_t handle) {
        super(library, handle);
    }

    /**
     * The pool this filesystem lives in; the caller disposes it.
     */
    public ZFSPool getPool() {
        return library.getPool(getName().split("/")[0]);
    }

    /**
     * Null when the filesystem has no mount point ("none", "legacy" or unreadable).
     */
    public File getMountPoint() {
        String mp = getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
        if (mp == null || !mp.startsWith("/")) {
            return null;
        }
        return new File(mp);
    }

    public boolean isMounted() {
        return LIBZFS.zfs_is_mounted(handle, null);
    }

    public void mount() {
        check(LIBZFS.zfs_mount(handle, null, 0));
    }

    /**
     * With recursive, the descendant filesystems are mounted after this one.
     */
    public void mount(boolean recursive) {
        mount();
        if (recursive) {
            RuntimeException failure = null;
            for (ZFSFileSystem fs : descendantsWithoutSnap(ZFSFileSystem.class)) {
                try {
                    if (failure == null) {
                        fs.mount();
                    }
                } catch (RuntimeException e) {
                    failure = e;
                } finally {
                    fs.dispose();
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    public void unmount() {
        unmount(0);
    }

    /**
     * With recursive, the descendant filesystems are unmounted too (zfs_unmountall).
     */
    public void unmount(boolean recursive) {
        if (recursive) {
            check(LIBZFS.zfs_unmountall(handle, 0));
        } else {
            unmount();
        }
    }

    /**
     * @param flags umount(2) flags, e.g. 0x400 (MS_FORCE)
     */
    public void unmount(int flags) {
        check(LIBZFS.zfs_unmount(handle, null, flags));
    }

    public boolean isShared() {
        return LIBZFS.zfs_is_shared(handle);
    }

    /**
     * Shares over the protocols its sharenfs/sharesmb properties name.
     */
    public void share() {
        check(LIBZFS.zfs_share(handle));
    }

    public void unshare() {
        check(LIBZFS.zfs_unshare(handle));
    }
}
