package org.jvnet.solaris.libzfs;

import static org.jvnet.solaris.libzfs.jna.libzfs.LIBZFS;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.jna.Memory;
import org.jvnet.solaris.libzfs.ZFSContainer.StoppableCallback;
import org.jvnet.solaris.libzfs.jna.libzfs.zfs_iter_f;
import org.jvnet.solaris.libzfs.jna.zfs_handle_t;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.jvnet.solaris.libzfs.util.ZFSObjectList;
import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dataset: filesystem, volume or snapshot. Holds a native handle until {@link #dispose()};
 * every list this class returns holds open objects the caller must dispose.
 */
public abstract class ZFSObject implements Comparable<ZFSObject>, Closeable {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    final LibZFS library;

    /**
     * Null after dispose.
     */
    zfs_handle_t handle;

    private final String name;

    private final ZFSType type;

    ZFSObject(final LibZFS library, final zfs_handle_t handle) {
        this.library = library;
        if (handle == null) {
            throw new ZFSException(library);
        }
        this.handle = handle;
        this.name = LIBZFS.zfs_get_name(handle);
        this.type = ZFSType.fromCode(LIBZFS.zfs_get_type(handle));
    }

    /**
     * Wraps the handle in the class of its dataset type.
     */
    static ZFSObject create(final LibZFS library, final zfs_handle_t handle) {
        switch (ZFSType.fromCode(LIBZFS.zfs_get_type(handle))) {
        case SNAPSHOT:
            return new ZFSSnapshot(library, handle);
        case VOLUME:
            return new ZFSVolume(library, handle);
        default:
            return new ZFSFileSystem(library, handle);
        }
    }

    public String getName() {
        return name;
    }

    public ZFSType getType() {
        return type;
    }

    /**
     * Any nonzero native result becomes a ZFSException built from the library's state.
     */
    void check(int r) {
        if (r != 0) {
            throw new ZFSException(library);
        }
    }

    /**
     * One native walk (zfs_iter_*) over some datasets related to this one.
     */
    interface Walk {
        int iterate(zfs_iter_f f);
    }

    /**
     * Collects the datasets a walk visits that are instances of type; the others are closed at
     * once. The walk ends early when stop says so.
     */
    <T extends ZFSObject> ZFSObjectList<T> collect(final Class<T> type, final StoppableCallback stop, Walk walk) {
        final List<T> r = new ArrayList<T>();
        walk.iterate(new zfs_iter_f() {
            @Override
            public int callback(zfs_handle_t h, Pointer arg) {
                ZFSObject o = create(library, h);
                if (type.isInstance(o)) {
                    r.add(type.cast(o));
                } else {
                    o.dispose();
                }
                return (stop != null && stop.isStopped()) ? 1 : 0;
            }
        });
        return new ZFSObjectList<T>(r);
    }

    /**
     * Direct children: filesystems, volumes and snapshots.
     */
    public <T extends ZFSObject> List<T> children(Class<T> type) {
        return collect(type, null, new Walk() {
            public int iterate(zfs_iter_f f) {
                return LIBZFS.zfs_iter_children(handle, f, null);
            }
        });
    }

    public ZFSObjectList<ZFSObject> filesystems() {
        return filesystems(false);
    }

    /**
     * Child filesystems and volumes; with recursive, their descendants too (never snapshots).
     */
    public ZFSObjectList<ZFSObject> filesystems(boolean recursive) {
        if (recursive) {
            return walk(ZFSObject.class, null, false);
        }
        return collect(ZFSObject.class, null, new Walk() {
            public int iterate(zfs_iter_f f) {
                return LIBZFS.zfs_iter_filesystems(handle, f, null);
            }
        });
    }

    /**
     * Child datasets, including the partially received ones that a resumable receive leaves
     * behind.
     */
    public List<ZFSObject> zfs_iter_filesystems_for_resumable() {
        return collect(ZFSObject.class, null, new Walk() {
            public int iterate(zfs_iter_f f) {
                return LIBZFS.zfs_iter_filesystems_for_resumable(handle, f, null);
            }
        });
    }

    public List<ZFSSnapshot> snapshots() {
        return snapshotList(null);
    }

    public List<ZFSSnapshot> snapshotList(StoppableCallback stop) {
        return collect(ZFSSnapshot.class, stop, new Walk() {
            public int iterate(zfs_iter_f f) {
                return LIBZFS.zfs_iter_snapshots(handle, f, null);
            }
        });
    }

    /**
     * Every dataset below this one (snapshots included), depth first.
     */
    public <T extends ZFSObject> List<T> descendants(Class<T> type, StoppableCallback stop) {
        return walk(type, stop, true);
    }

    public <T extends ZFSObject> List<T> descendantsWithoutSnap(Class<T> type) {
        return walk(type, null, false);
    }

    private <T extends ZFSObject> ZFSObjectList<T> walk(Class<T> type, StoppableCallback stop, boolean withSnapshots) {
        List<T> r = new ArrayList<T>();
        if (withSnapshots) {
            r.addAll(collect(type, stop, new Walk() {
                public int iterate(zfs_iter_f f) {
                    return LIBZFS.zfs_iter_snapshots(handle, f, null);
                }
            }));
        }
        for (ZFSObject child : collect(ZFSObject.class, stop, new Walk() {
            public int iterate(zfs_iter_f f) {
                return LIBZFS.zfs_iter_filesystems(handle, f, null);
            }
        })) {
            if (stop != null && stop.isStopped()) {
                child.dispose();
                continue;
            }
            r.addAll(child.walk(type, stop, withSnapshots));
            if (type.isInstance(child)) {
                r.add(type.cast(child));
            } else {
                child.dispose();
            }
        }
        return new ZFSObjectList<T>(r);
    }

    public List<ZFSObject> dependents(boolean allowRecursion, StoppableCallback stop) {
        return dependents(allowRecursion, stop, true);
    }

    /**
     * Datasets that depend on this one (children, snapshots, clones), as zfs_iter_dependents
     * visits them; without includeSnapshots, snapshots are left out.
     */
    public List<ZFSObject> dependents(final boolean allowRecursion, StoppableCallback stop, boolean includeSnapshots) {
        List<ZFSObject> r = collect(ZFSObject.class, stop, new Walk() {
            public int iterate(zfs_iter_f f) {
                return LIBZFS.zfs_iter_dependents(handle, allowRecursion, f, null);
            }
        });
        if (!includeSnapshots) {
            List<ZFSObject> l = new ArrayList<ZFSObject>();
            for (ZFSObject o : r) {
                if (o.getType() == ZFSType.SNAPSHOT) {
                    o.dispose();
                } else {
                    l.add(o);
                }
            }
            r = new ZFSObjectList<ZFSObject>(l);
        }
        return r;
    }

    public boolean hasDependents(boolean allowRecursion) {
        List<ZFSObject> deps = dependents(allowRecursion, null);
        for (ZFSObject o : deps) {
            o.dispose();
        }
        return !deps.isEmpty();
    }

    /**
     * Destroys the dependents first (each with the same force).
     */
    protected void destroyDependents(boolean allowRecursion, boolean force) {
        for (ZFSObject o : dependents(allowRecursion, null)) {
            try {
                o.destroy(force, false);
            } finally {
                o.dispose();
            }
        }
    }

    public void destroy() {
        destroy(false);
    }

    public void destroy(boolean force) {
        destroy(force, false);
    }

    /**
     * Destroys the dataset.
     *
     * @param force unused for filesystems
     * @param recursive If true destroy the dependents first.
     */
    public void destroy(boolean force, boolean recursive) {
        if (recursive) {
            destroyDependents(false, force);
        }
        synchronized (library.handle) {
            library.stageHistory("zfs_destroy {dataset: " + getName() + "}");
            check(LIBZFS.zfs_destroy(handle, false));
        }
    }

    public ZFSSnapshot createSnapshot(String snapshotName) {
        return createSnapshot(snapshotName, false);
    }

    /**
     * Takes dataset@snapshotName (with recursive, on every descendant too) and opens it.
     */
    public ZFSSnapshot createSnapshot(String snapshotName, boolean recursive) {
        String fullName = getName() + "@" + snapshotName;
        synchronized (library.handle) {
            library.stageHistory("zfs_snapshot {snapshot: " + fullName + ", recursive:" + recursive + "}");
            check(LIBZFS.zfs_snapshot(library.getHandle(), fullName, recursive, null));
        }
        return library.open(fullName, ZFSSnapshot.class);
    }

    /**
     * Creates the child filesystem getName()/childName.
     */
    public ZFSObject createFileSystem(String childName, Map<String, String> props) {
        return library.create(getName() + "/" + childName, ZFSType.FILESYSTEM, props);
    }

    /**
     * Copies this dataset to the new dataset dst and opens the copy.
     */
    public ZFSObject fastcopy(String dst) {
        synchronized (library.handle) {
            library.stageHistory("zfs_fastcopy {src: " + getName() + ", dst:" + dst + "}");
            check(LIBZFS.zfs_fastcopy(handle, dst));
        }
        return library.open(dst);
    }

    /**
     * Copies length bytes at offset of this volume to the same place of the volume dst.
     */
    public void fastcopy(String dst, long offset, long length) {
        check(LIBZFS.zfs_fastcopy_range(handle, dst, offset, length));
    }

    public void promote() {
        synchronized (library.handle) {
            library.stageHistory("zfs_promote {dataset: " + getName() + "}");
            check(LIBZFS.zfs_promote(handle));
        }
    }

    public void rename(String newName, boolean recursive) {
        synchronized (library.handle) {
            library.stageHistory("zfs_rename {dataset: " + getName() + ", new:" + newName + "}");
            check(LIBZFS.zfs_rename(handle, newName, recursive));
        }
    }

    /**
     * Rolls this snapshot's dataset back to it.
     */
    public void rollback(boolean force) {
        rollback(force, false);
    }

    /**
     * Same as rollback, for the target of a synchronous replication.
     */
    public void rollbackForSyncRep(boolean force) {
        rollback(force, true);
    }

    private void rollback(boolean force, boolean syncRep) {
        String[] names = getName().split("@");
        if (names.length != 2) {
            throw new ZFSException(library, "Not a snapshot: " + getName());
        }
        ZFSObject parent = library.open(names[0]);
        if (parent == null) {
            throw new ZFSException(library, "Unable to open " + names[0]);
        }
        try {
            synchronized (library.handle) {
                library.stageHistory("zfs_rollback {dataset: " + names[0] + ", snapshot:" + names[1] + "}");
                check(syncRep ? LIBZFS.zfs_rollback_syncrep(parent.handle, handle, force)
                        : LIBZFS.zfs_rollback(parent.handle, handle, force));
            }
        } finally {
            parent.dispose();
        }
    }

    public void removeCheckpointFromZvol() {
        check(LIBZFS.zfs_remove_checkpoint(handle));
    }

    /**
     * True for a dataset that a receive left incomplete.
     */
    public boolean isInconsistent() {
        return LIBZFS.zfs_is_inconsistent(handle);
    }

    public void setProperty(String name, String value) {
        synchronized (library.handle) {
            library.stageHistory("zfs_set_prop {dataset: " + getName() + ", name:" + name + ", value:" + value + "}");
            check(LIBZFS.zfs_prop_set(handle, name, value));
        }
    }

    public void setProperties(Map<String, String> props) {
        for (Map.Entry<String, String> e : props.entrySet()) {
            setProperty(e.getKey(), e.getValue());
        }
    }

    /**
     * Clears the local value; with received, the received value is cleared instead.
     */
    public void inheritProperty(String name, boolean received) {
        synchronized (library.handle) {
            library.stageHistory("zfs_inherit_prop {dataset: " + getName() + ", name:" + name + "}");
            check(LIBZFS.zfs_prop_inherit(handle, name, received));
        }
    }

    /**
     * The literal (parsable) value, or null when it cannot be read.
     */
    public String getZfsProperty(zfs_prop_t prop) {
        ZFSProperty p = getZfsPropertyObj(prop);
        return p == null ? null : p.getValue();
    }

    /**
     * The native numeric value of a property (e.g. bytes, seconds, counts).
     */
    public long getZfsPropertyLong(zfs_prop_t prop) {
        return LIBZFS.zfs_prop_get_int(handle, prop);
    }

    public Map<zfs_prop_t, String> getZfsProperty(Collection<zfs_prop_t> props) {
        Map<zfs_prop_t, String> r = new HashMap<zfs_prop_t, String>();
        for (zfs_prop_t p : props) {
            r.put(p, getZfsProperty(p));
        }
        return r;
    }

    /**
     * Value and source of a native property (named by its constant), or null when it cannot be
     * read.
     */
    public ZFSProperty getZfsPropertyObj(zfs_prop_t prop) {
        Memory propbuf = new Memory(1024);
        Memory statbuf = new Memory(1024);
        IntByReference src = new IntByReference();
        try {
            int ret = LIBZFS.zfs_prop_get(handle, prop, propbuf, new NativeLong(1024), src, statbuf, new NativeLong(1024), true);
            if (ret != 0) {
                return null;
            }
            return new ZFSProperty(prop.name(), propbuf.getString(0), zprop_source_t.fromCode(src.getValue()));
        } finally {
            propbuf.dispose();
            statbuf.dispose();
        }
    }

    public Map<zfs_prop_t, ZFSProperty> getZfsPropertyObj(Collection<zfs_prop_t> props) {
        Map<zfs_prop_t, ZFSProperty> r = new HashMap<zfs_prop_t, ZFSProperty>();
        for (zfs_prop_t p : props) {
            r.put(p, getZfsPropertyObj(p));
        }
        return r;
    }

    /**
     * The readable properties keyed by their property names (e.g. "quota").
     */
    public Map<String, ZFSProperty> getZfsPropertyMapObj(Collection<zfs_prop_t> props) {
        Map<String, ZFSProperty> r = new LinkedHashMap<String, ZFSProperty>();
        for (zfs_prop_t p : props) {
            ZFSProperty zp = getZfsPropertyObj(p);
            if (zp != null) {
                r.put(p.getPropName(), zp);
            }
        }
        return r;
    }

    /**
     * A user property ("module:name") with its source, or null when it is not set here or above.
     * The nvlist of user properties maps each name to {value, source}, the source being the
     * dataset it is set on.
     */
    public ZFSProperty getUserPropertyObj(String name) {
        nvlist_t props = LIBZFS.zfs_get_user_props(handle);
        if (props == null) {
            return null;
        }
        nvlist_t prop = props.getNVList(name);
        if (prop == null) {
            return null;
        }
        String value = prop.getString("value");
        String source = prop.getString("source");
        zprop_source_t src;
        if (source == null || source.equals(getName())) {
            src = zprop_source_t.ZPROP_SRC_LOCAL;
        } else if ("$recvd".equals(source)) {
            src = zprop_source_t.ZPROP_SRC_RECEIVED;
        } else {
            src = zprop_source_t.ZPROP_SRC_INHERITED;
        }
        return new ZFSProperty(name, value, src, true);
    }

    public String getUserProperty(String name) {
        ZFSProperty p = getUserPropertyObj(name);
        return p == null ? null : p.getValue();
    }

    /**
     * 0 when the property is not set or not a number.
     */
    public long getUserPropertyLong(String name) {
        String v = getUserProperty(name);
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int compareTo(final ZFSObject that) {
        return this.name.compareTo(that.name);
    }

    public synchronized void dispose() {
        if (handle != null) {
            LIBZFS.zfs_close(handle);
        }
        handle = null;
    }

    public void close() {
        dispose();
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return name.equals(((ZFSObject) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
