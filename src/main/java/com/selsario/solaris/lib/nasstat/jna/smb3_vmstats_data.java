package com.selsario.solaris.lib.nasstat.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class smb3_vmstats_data extends Structure{
	public static class ByReference extends smb3_vmstats_data implements Structure.ByReference {}
	public long svd_magic;
	public byte svd_hyperv_name[] = new byte[256];                   /* OUT (Hyperv hostname) */
	public byte svd_vm_path[] = new byte[1024];                      /*OUT  (VM path) */
	public byte svd_pool_name[] = new byte[256];
	public long svd_error;                                                       /* OUT error status, 0 on success */
	public long svd_snaptime;                                                    /* OUT For snap time of statistics */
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
	 * The order must match the native layout. The three name buffers sit between svd_magic and
	 * svd_error, so their sizes shift every later offset.
	 */
	protected List getFieldOrder(){
		return Arrays.asList("svd_magic","svd_hyperv_name","svd_vm_path","svd_pool_name","svd_error","svd_snaptime","rdbytes","wrbytes","rdops","wrops","rdlat","wrlat","rdfslat","wrfslat","wroutstand");
	}

}
