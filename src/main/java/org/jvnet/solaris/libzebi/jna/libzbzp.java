/*
 * JNA binding to the native zbzp library, loaded when the interface is initialized. It covers
 * building a root vdev nvlist from argc and argv, passing over a libzfs handle, fetching the last
 * error as a zb_jerror_t, and an nvlist lookup keyed by snapshot name.
 */
package org.jvnet.solaris.libzebi.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.jvnet.solaris.libzfs.jna.libzfs_handle_t;
import org.jvnet.solaris.libzfs.jna.zpool_handle_t;
import org.jvnet.solaris.nvlist.jna.nvlist_t;

public interface libzbzp extends Library {

	public libzbzp LIBZBZP = Native.loadLibrary("zbzp",
			libzbzp.class);

	public nvlist_t make_root_vdev(zpool_handle_t hdl, boolean log_req_at_least_one, boolean meta_req_at_least_one, boolean request_isaux, boolean request_is_spare, int argc, java.lang.String[] argv);
	public void zb_dsk_set_zfshandle(libzfs_handle_t handle);
        public zb_jerror_t zb_zfs_get_last_error();
        public nvlist_t zb_zfs_get_holds(String snap_name);        
}
