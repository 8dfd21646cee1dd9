/*
 * JNA binding to the native zbdsk library, loaded once into LIBZBDISK; callers iterate disks
 * through a callback and pass byte buffers for the native code to fill with filesystem paths.
 */
package com.selsario.solaris.lib.disk.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;

public interface libzbdisk extends Library {
	static final libzbdisk LIBZBDISK = Native.loadLibrary("zbdsk", libzbdisk.class);
	
	static final String OS_POOL = "ZebiSystem";
	
	static final int ZB_DISK_FSPATH_LEN = 128;
	
	interface zb_disk_f extends Callback {
        public int callback(zb_dsk_info_t disk);
    }

	int zb_disk_iter(zb_disk_f cb);
	
	int zb_dsk_lookup_fspath(String dsk_name, byte[] fspath);

	int zb_dsk_lookup_nvme_fspath(int ctlr, int port, int nsid, byte[] fspath);
};
