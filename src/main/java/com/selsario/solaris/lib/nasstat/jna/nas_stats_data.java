package com.selsario.solaris.lib.nasstat.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class nas_stats_data extends Structure{
	public static class ByReference extends nas_stats_data implements Structure.ByReference {}
	/**
	 * Filled by the caller with a NUL-terminated path. The native side overwrites only the OUT
	 * fields, so the path survives repeated calls.
	 */
	public byte nsd_file[] = new byte[1024];                                        /* IN (Path name of the share) */
	public long nsd_error;                                                       /* OUT error status, 0 on success */
	public long nsd_snaptime;                                                    /* OUT For snap time of statistics */
	public long rdbytes;                                                                /* OUT number of bytes read */
	public long wrbytes;                                                                /* OUT number of bytes written */
	public long rdops;                                                          /* ops performed */
	public long wrops;
	public long rdlat;                                                         /* number of nanoseconds of blocking on ZIO read */
	public long wrlat;
	public long rdfslat;                                                       /* number of nanoseconds of blocking on filesystem read */
	public long wrfslat;
	public long wroutstand;                                    /* OUT Total number of writes blocking in pool write queues */
	/**
	 * JNA lays the struct out in exactly this order, so it must match the native definition.
	 * Renaming or adding a field means updating these strings.
	 */
	protected List getFieldOrder(){
		return Arrays.asList("nsd_file","nsd_error","nsd_snaptime","rdbytes","wrbytes","rdops","wrops","rdlat","wrlat","rdfslat","wrfslat","wroutstand");
	}
}
