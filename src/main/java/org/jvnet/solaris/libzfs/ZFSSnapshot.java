/*
 * Wraps a snapshot handle and reads its user-hold count and hold tags, releases those holds,
 * destroys the snapshot and finds its clones. The full name is split at "@" into dataset and
 * snapshot parts, because holds are released through a handle on the parent dataset using the
 * snapshot's short name.
 */
package org.jvnet.solaris.libzfs;

import java.util.ArrayList;
import java.util.List;

import org.jvnet.solaris.libzebi.jna.libzbzp;
import org.jvnet.solaris.libzfs.jna.libzfs;
import org.jvnet.solaris.libzfs.jna.zfs_handle_t;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.nvlist.jna.libnvpair;
import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.jvnet.solaris.nvlist.jna.nvpair_t;

/**
 * Represents a ZFS snapshot.
 */
public final class ZFSSnapshot extends ZFSObject {
    ZFSSnapshot(LibZFS parent, zfs_handle_t handle) {
        super(parent, handle);
    }

    /**
     * Returns null unless the name has exactly one "@"; "pool/fs@snap" gives ["pool/fs", "snap"].
     */
    public String[] splitNames() {
        String split[] = getName().split("@");
        if (split.length != 2)
            return null;
        return split;
    }

    /**
     * A missing or unparseable property gives 0, because any exception is swallowed.
     */
    public int getHolds() {
        int holds = 0;
        try {
            holds = Integer.parseInt(getZfsProperty(zfs_prop_t.ZFS_PROP_USERREFS));
        } catch (Exception e) {}
        return holds;
    }

    public List<String> getHoldTags() {
        List<String> tags= new ArrayList<String>();

        // The nvlist is owned here and freed in the finally block; each pair's name is one hold
        // tag.
        nvlist_t taglist = libzbzp.LIBZBZP.zb_zfs_get_holds(getName());
        if (taglist == null) {
            return tags;
        }
        try {
            nvpair_t pair = null;
            while ((pair = taglist.getNextNVPair(pair)) != null) {
                String name = pair.getNVPairName();
                if (name != null) {
                    tags.add(name);
                }
            }
        } finally {
            libnvpair.LIBNVPAIR.nvlist_free(taglist);
        }
        return tags;
    }

    /**
     * Does nothing when the hold count is 0. Otherwise it opens the parent dataset as filesystem
     * or volume and releases every tag, throwing on the first failure; the parent handle is closed
     * in every case.
     */
    public void release() {
         int holds = getHolds();
        if (holds > 0) {
            String names[] = splitNames();
            if (names == null)
                throw new ZFSException(library, "Invalid zfs type specified " + getName());
            zfs_handle_t parentHandle = libzfs.LIBZFS.zfs_open(library.getHandle(), names[0],
                                                                 ZFSType.FILESYSTEM.code | ZFSType.VOLUME.code);
            if (parentHandle == null) {
                throw new ZFSException(library, "Unable to get parent handle");
            }
            try {
                for(String tag : getHoldTags()) {
                    if (libzfs.LIBZFS.zfs_release(parentHandle, names[1], tag, false) != 0)
                        throw new ZFSException(library, "Unable to release " + tag + " on " + getName());
                }
            } finally {
                libzfs.LIBZFS.zfs_close(parentHandle);
            }
        }
    }

    /**
     * Destroys the snapshot.
     *
     * @param force If true release all the holds first.
     * @param recursive If true destroy the dependents first.
     */
    @Override
    public void destroy(boolean force, boolean recursive) {
        // Dependents and holds are cleared before zfs_destroy runs on this handle.
        if (recursive) 
            super.destroyDependents(false, force);
        if (force)
            release();
        // The history entry and the destroy run under the lock on library.handle, so no other call
        // on that handle interleaves between them.
        synchronized (library.handle) {
            library.stageHistory("zfs_destroy {snapshot: " + getName() + "}");
            if (libzfs.LIBZFS.zfs_destroy(handle, true) != 0)
                throw new ZFSException(library);
        }
    }


     @Override
    public boolean hasDependents(boolean allowrecursive) {
        // Ignores allowrecursive and treats only a clone count above 0 as having dependents.
        return libzfs.LIBZFS.zfs_prop_get_int(handle,zfs_prop_t.ZFS_PROP_NUMCLONES) > 0;
    }

    public List<ZFSObject> clones() {
        return clones(false);
    }

    /**
     * The datasets cloned from this snapshot (their origin is this snapshot), found among its
     * dependents; allowRecursion is passed on to zfs_iter_dependents.
     */
    public List<ZFSObject> clones(boolean allowRecursion) {
        List<ZFSObject> clones = new ArrayList<ZFSObject>();
        for (ZFSObject o : dependents(allowRecursion, null, false)) {
            // A dependent counts as a clone only if its origin equals this snapshot's full name;
            // the others are disposed because they are not returned.
            if (getName().equals(o.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN))) {
                clones.add(o);
            } else {
                o.dispose();
            }
        }
        return clones;
    }

    /**
     * Any nonzero result from the native call means true.
     */
    public boolean isNdmpSnapshot() {
        return libzfs.LIBZFS.zfs_is_ndmp_snapshot(handle) != 0;
    }
}
