package com.selsario.solaris.lib.nasstat.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class nas_stats_list extends Structure{
	public long nsl_magic;                                                 /*IN magic number */
	public long nsl_type;                                                  /*IN Type of NAS Stats (Share/File) */
	public long nsl_count;                                                 /*IN (number of elements in nas path) */
	/**
	 * A Structure field without ByReference is embedded inline, not held as a pointer.
	 */
	public nas_stats_data nsl_path;
	protected List getFieldOrder(){
		return Arrays.asList("nsl_magic","nsl_type","nsl_count","nsl_path");
	}
}
