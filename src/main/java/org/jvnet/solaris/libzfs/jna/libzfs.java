/*
 * Declares the libzfs functions that Java calls through JNA, grouped as library setup, pool
 * operations, dataset operations and fifo-based send and receive. A caller gets a libzfs_handle_t
 * from libzfs_init and passes it to the open, iterate, create and search calls, which return
 * zpool_handle_t or zfs_handle_t values; per-object calls then take those handles until
 * zpool_close or zfs_close releases them, and libzfs_fini ends the session. Enumeration goes
 * through the callback interfaces, and JNA converts typed arguments such as zfs_prop_t,
 * sendflags_t, recvflags_t and zfs_spaceused_arg_t to their native form.
 */
package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import org.jvnet.solaris.jna.BooleanByReference;
import org.jvnet.solaris.jna.PtrByReference;
import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.jvnet.solaris.nvlist.jna.nvpair_t;

/**
 * The native libzfs. Functions returning int give 0 on success; the library handle then holds
 * the error (libzfs_errno, libzfs_error_description).
 */
public interface libzfs extends Library {

    /**
     * Loaded once when the interface initializes; every caller shares this instance.
     */
    public libzfs LIBZFS = Native.loadLibrary("zfs", libzfs.class);

    /**
     * Called for each dataset of a walk; the callee owns (closes) the handle. Nonzero ends the
     * walk.
     */
    interface zfs_iter_f extends Callback {
        int callback(zfs_handle_t handle, Pointer arg);
    }

    /**
     * Pool counterpart of zfs_iter_f, called by zpool_iter with each pool handle and the arg
     * pointer given to zpool_iter.
     */
    interface zpool_iter_f extends Callback {
        int callback(zpool_handle_t handle, Pointer arg);
    }

    interface zfs_smb3svc_prop_cb_t extends Callback {
        int callback(Pointer arg, nvpair_t nvpair);
    }

    /* library */
    libzfs_handle_t libzfs_init();
    void libzfs_fini(libzfs_handle_t hdl);
    /**
     * Read these right after a call returns nonzero, because a later call on the same handle can
     * replace the recorded error.
     */
    int libzfs_errno(libzfs_handle_t hdl);
    String libzfs_error_description(libzfs_handle_t hdl);
    void libzfs_print_on_error(libzfs_handle_t hdl, boolean printerr);
    /**
     * Releases native memory that comes back as a raw Pointer, such as the result of
     * zpool_vdev_name, which is declared Pointer rather than String so the caller can read the
     * text and then free it.
     */
    void free(Pointer p);

    /* pools */
    int zpool_iter(libzfs_handle_t hdl, zpool_iter_f func, Pointer arg);
    zpool_handle_t zpool_open(libzfs_handle_t hdl, String pool);
    zpool_handle_t zpool_open_canfail(libzfs_handle_t hdl, String pool);
    void zpool_close(zpool_handle_t zhp);
    String zpool_get_name(zpool_handle_t zhp);
    int zpool_get_state(zpool_handle_t zhp);
    /**
     * The returned code selects a ZPoolStatus constant by index; msgid receives a message
     * identifier.
     */
    int zpool_get_status(zpool_handle_t zhp, PointerByReference msgid);
    /**
     * prop is the zpool_prop_t ordinal wrapped in a NativeLong; the value text is written into the
     * caller's propbuf, whose size goes in proplen, and srctype receives the value's source.
     */
    int zpool_get_prop(zpool_handle_t zhp, NativeLong prop, Pointer propbuf, NativeLong proplen, IntByReference srctype);
    long zpool_get_prop_int(zpool_handle_t zhp, NativeLong prop, IntByReference srctype);
    int zpool_set_prop(zpool_handle_t zhp, String propname, String propval);
    nvlist_t zpool_get_config(zpool_handle_t zhp, PtrByReference<nvlist_t> oldconfig);
    int zpool_refresh_stats(zpool_handle_t zhp, BooleanByReference missing);
    int zpool_spaceused(zpool_handle_t zhp, zfs_spaceused_arg_t zsu);
    int zpool_stage_history(libzfs_handle_t hdl, String history);
    int zpool_create(libzfs_handle_t hdl, String pool, nvlist_t nvroot, nvlist_t props, nvlist_t fsprops);
    int zpool_destroy(zpool_handle_t zhp);
    int zpool_export(zpool_handle_t zhp, boolean force);
    int zpool_export_force(zpool_handle_t zhp);
    nvlist_t zpool_search_import(libzfs_handle_t hdl, importargs_t args);
    int zpool_import_status(nvlist_t config, PointerByReference msgid);
    int zpool_import(libzfs_handle_t hdl, nvlist_t config, String newname, String altroot);
    int zpool_enable_datasets(zpool_handle_t zhp, String mntopts, int flags);
    int zpool_disable_datasets(zpool_handle_t zhp, boolean force);
    int zpool_scan(zpool_handle_t zhp, int func);
    int zpool_upgrade(zpool_handle_t zhp, long new_version);
    int zpool_clear(zpool_handle_t zhp, String path, nvlist_t rewindnvl);
    int zpool_add(zpool_handle_t zhp, nvlist_t nvroot);
    int zpool_vdev_online(zpool_handle_t zhp, String path, int flags, IntByReference newstate);
    int zpool_vdev_offline(zpool_handle_t zhp, String path, boolean istmp);
    int zpool_vdev_attach(zpool_handle_t zhp, String old_disk, String new_disk, nvlist_t nvroot, int replacing);
    int zpool_vdev_detach(zpool_handle_t zhp, String path);
    int zpool_vdev_remove(zpool_handle_t zhp, String path);
    Pointer zpool_vdev_name(libzfs_handle_t hdl, zpool_handle_t zhp, nvlist_t nv, boolean verbose);
    String zpool_state_to_name(int state, int aux);
    int zpool_clear_label_by_diskname(libzfs_handle_t hdl, String disk, boolean force);
    int zfs_software_spa_version();

    /* datasets */
    int zfs_iter_root(libzfs_handle_t hdl, zfs_iter_f func, Pointer arg);
    /**
     * Each dataset iterator calls func once per matching dataset and hands the handle to it, as
     * the zfs_iter_f comment describes.
     */
    int zfs_iter_children(zfs_handle_t zhp, zfs_iter_f func, Pointer arg);
    int zfs_iter_filesystems(zfs_handle_t zhp, zfs_iter_f func, Pointer arg);
    int zfs_iter_filesystems_for_resumable(zfs_handle_t zhp, zfs_iter_f func, Pointer arg);
    int zfs_iter_snapshots(zfs_handle_t zhp, zfs_iter_f func, Pointer arg);
    int zfs_iter_dependents(zfs_handle_t zhp, boolean allowrecursion, zfs_iter_f func, Pointer arg);
    /**
     * types is a mask of ZFSType codes; for example FILESYSTEM|VOLUME = 1|4 = 5 accepts either
     * kind. A native NULL comes back as null.
     */
    zfs_handle_t zfs_open(libzfs_handle_t hdl, String path, int types);
    void zfs_close(zfs_handle_t zhp);
    String zfs_get_name(zfs_handle_t zhp);
    int zfs_get_type(zfs_handle_t zhp);
    boolean zfs_dataset_exists(libzfs_handle_t hdl, String path, int types);
    int zfs_create(libzfs_handle_t hdl, String path, int type, nvlist_t props);
    int zfs_destroy(zfs_handle_t zhp, boolean defer);
    int zfs_snapshot(libzfs_handle_t hdl, String path, boolean recursive, nvlist_t props);
    int zfs_promote(zfs_handle_t zhp);
    int zfs_rename(zfs_handle_t zhp, String target, boolean recursive);
    int zfs_rollback(zfs_handle_t zhp, zfs_handle_t snap, boolean force);
    int zfs_rollback_syncrep(zfs_handle_t zhp, zfs_handle_t snap, boolean force);
    int zfs_fastcopy(zfs_handle_t zhp, String target);
    int zfs_fastcopy_range(zfs_handle_t zhp, String target, long offset, long length);
    int zfs_remove_checkpoint(zfs_handle_t zhp);
    boolean zfs_is_inconsistent(zfs_handle_t zhp);
    int zfs_release(zfs_handle_t zhp, String snapname, String tag, boolean recursive);
    int zfs_is_ndmp_snapshot(zfs_handle_t zhp);
    /**
     * JNA converts prop through zfs_prop_t.toNative to its ordinal. The value text goes into
     * propbuf of proplen bytes, and statbuf of statlen bytes receives the source when it is given.
     */
    int zfs_prop_get(zfs_handle_t zhp, zfs_prop_t prop, Pointer propbuf, NativeLong proplen, IntByReference src, Pointer statbuf, NativeLong statlen, boolean literal);
    long zfs_prop_get_int(zfs_handle_t zhp, zfs_prop_t prop);
    int zfs_prop_set(zfs_handle_t zhp, String propname, String propval);
    int zfs_prop_inherit(zfs_handle_t zhp, String propname, boolean received);
    nvlist_t zfs_get_user_props(zfs_handle_t zhp);
    int zfs_get_smb3svc_props(libzfs_handle_t hdl, String dataset, int propsvc, String propname, zfs_smb3svc_prop_cb_t func, Pointer arg);
    boolean zfs_is_mounted(zfs_handle_t zhp, PointerByReference where);
    int zfs_mount(zfs_handle_t zhp, String options, int flags);
    int zfs_unmount(zfs_handle_t zhp, String mountpoint, int flags);
    int zfs_unmountall(zfs_handle_t zhp, int flags);
    boolean zfs_is_shared(zfs_handle_t zhp);
    int zfs_share(zfs_handle_t zhp);
    int zfs_unshare(zfs_handle_t zhp);
    int zvol_volsize_to_reservation(zpool_handle_t zhp, long volsize, nvlist_t props, LongByReference reservation);

    /* send and receive through a fifo */
    int zfs_send_to_fpath(zfs_handle_t zhp, String fromsnap, String tosnap, sendflags_t flags, String fpath, Pointer filter_func, Pointer cb_arg, Pointer debugnvp);
    /**
     * The send functions write the stream to the fifo at fpath with options packed in sendflags_t;
     * the resumable form adds a checkpoint string.
     */
    int zfs_send_to_fpath_resumable(zfs_handle_t zhp, String fromsnap, String tosnap, sendflags_t flags, String fpath, Pointer filter_func, Pointer cb_arg, Pointer debugnvp, String checkpoint);
    int zfs_get_changed_files(zfs_handle_t zhp, String fromsnap, String tosnap, sendflags_t flags, String fpath, Pointer filter_func, Pointer cb_arg, Pointer debugnvp);
    /**
     * Reads a stream from the fifo at fpath into tosnap, with options packed in recvflags_t.
     */
    int zfs_receive_from_fpath(libzfs_handle_t hdl, String tosnap, recvflags_t flags, String fpath, Pointer stream_avl);
    int zfs_receive_check_compatibility(libzfs_handle_t hdl, String pool, Pointer drr_begin);
}
