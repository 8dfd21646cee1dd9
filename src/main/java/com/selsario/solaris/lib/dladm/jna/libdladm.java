/*
 * JNA binding for libdladm: LIBDLADM is loaded when the interface is first used, dladm_open fills
 * a handle that the other calls take, and dladm_close releases it. dladm_walk_datalink_id calls
 * the supplied dladm_link_cb for each datalink, and the callback's return value,
 * DLADM_WALK_CONTINUE or DLADM_WALK_TERMINATE, decides whether the walk goes on.
 */
package com.selsario.solaris.lib.dladm.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.jvnet.solaris.jna.PtrByReference;

public interface libdladm extends Library {

    public interface dladm_link_cb extends Callback {

        /**
        * Invoked for each datalink visited by dladm_walk_datalink_id.
        */
        int callback(dladm_handle_t handle, int datalinkid, Pointer arg);
    }

    libdladm LIBDLADM = Native.loadLibrary("dladm", libdladm.class);

    /*
    * Handle Management Functions
    */
    int dladm_open(PtrByReference<dladm_handle_t> dhpp);

    void dladm_close(dladm_handle_t handle);

    /*
    * Datalink Management Functions
    */
    int dladm_datalink_id2info(dladm_handle_t handle, int linkid, IntByReference linkAttr, IntByReference media, IntByReference flags, byte[] buf, int buflen);

    int dladm_walk_datalink_id(dladm_link_cb fn, dladm_handle_t handle, Pointer arg, int class1, long media, int flags);

    /**
     * The option flags are separate bits and can be OR'ed together, for example ACTIVE | PERSIST
     * gives 0x3.
     */
    int DLADM_OPT_ACTIVE = 0x00000001;
    int DLADM_OPT_PERSIST = 0x00000002;
    int DLADM_OPT_CREATE = 0x00000004;
    int DLADM_OPT_FORCE = 0x00000008;
    int DLADM_OPT_PREFIX = 0x00000010;
    int DLADM_OPT_ANCHOR = 0x00000020;
    int DLADM_OPT_VLAN = 0x00000040;
    int DLADM_OPT_NOREFRESH = 0x00000080;
    int DLADM_OPT_BOOT = 0x00000100;

    /**
     * Bit 32 does not fit in an int, which is why the walk's media parameter is a long.
     */
    long DATALINK_ANY_MEDIATYPE = (1L << 32);
    int DLADM_WALK_TERMINATE = 0;
    int DLADM_WALK_CONTINUE = -1;
    int MAXLINKNAMELEN = 32;
}
