package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.jvnet.solaris.nvlist.jna.nvpair_t;

/**
 * The native libzfs.
 */
public interface libzfs extends Library {

    /**
     * Loaded once when the interface initializes; every caller shares this instance.
     */
    public libzfs LIBZFS = (libzfs) Native.loadLibrary("zfs", libzfs.class);

    interface zfs_iter_f extends Callback {
        int callback(zfs_handle_t handle, Pointer arg);
    }

    interface zpool_iter_f extends Callback {
        int callback(zpool_handle_t handle, Pointer arg);
    }

    interface zfs_smb3svc_prop_cb_t extends Callback {
        int callback(Pointer arg, nvpair_t nvpair);
    }
}
