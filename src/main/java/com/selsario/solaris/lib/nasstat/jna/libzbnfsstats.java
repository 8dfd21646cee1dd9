/*
 * Loads the native zbnasstats library once into a shared proxy and declares three calls: SMB3 VM
 * stat count and data, and per-path NAS statistics.
 */
package com.selsario.solaris.lib.nasstat.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 
 * JNA binding for the native zbnasstats library
 * 
 *
 */

public interface libzbnfsstats extends Library {
	public libzbnfsstats LIBZBNFSSTATS = Native.loadLibrary("zbnasstats", libzbnfsstats.class);
	public int zb_smb3_vmstat_get_count();
	public int zb_smb3_vmstat_get_data(smb3_vmstats_data[] smb3_vmstat_data, int count);
	public int zb_nas_stats(int protocol_type,nas_stats_list nas_sl,nas_stats_data[] nas_data);

}
