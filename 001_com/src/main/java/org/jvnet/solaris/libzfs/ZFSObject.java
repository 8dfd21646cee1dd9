package org.jvnet.solaris.libzfs;

import static org.jvnet.solaris.libzfs.jna.libzfs.LIBZFS;

import java.io.Closeable;

import org.jvnet.solaris.libzfs.jna.zfs_handle_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dataset: filesystem, volume or snapshot. Holds a native handle until {@link #dispose()}.
 */
public abstract class ZFSObject implements Comparable<ZFSObject>, Closeable {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    final LibZFS library;

    zfs_handle_t handle;

    private final String name;

    ZFSObject(final LibZFS library, final zfs_handle_t handle) {
        this.library = library;
        if (handle == null) {
            throw new ZFSException(library);
        }
        this.handle = handle;
        this.name = LIBZFS.zfs_get_name(handle);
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
