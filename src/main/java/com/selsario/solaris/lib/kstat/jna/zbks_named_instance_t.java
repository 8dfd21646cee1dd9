package com.selsario.solaris.lib.kstat.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class zbks_named_instance_t extends Structure implements
		Structure.ByReference {
	/** instance (== 'N' in kstat 'N:M' style) */
	public byte zni_name[] = new byte[libzbks.KS_STR_LEN];
	/** module */
	public byte zni_module[] = new byte[libzbks.KS_STR_LEN];

	public int zni_instance;
	/** snapshot time (nanoseconds) */
	public long zni_snaptime;
	/** creation time (nanoseconds) */
	public long zni_crtime;
	/*
	 * pack as arrays of common_stat_t. Caller must know what to expect to
	 * interpret it properly.
	 */
	public Pointer zni_stats; 
	/** stats per instance */
	public int zni_nstats;

	/**
	 * Reads the native instance at p at once. zni_stats stays a native address, so what it points
	 * to must be read before zbks_free_named_matches.
	 */
	public zbks_named_instance_t(Pointer p) {
		super(p);
		read();
	}
	
	protected List getFieldOrder() {
		String ff[] = { "zni_name", "zni_module", "zni_instance",
				"zni_snaptime", "zni_crtime", "zni_stats", "zni_nstats" };
		return Arrays.asList(ff);
	}
}
