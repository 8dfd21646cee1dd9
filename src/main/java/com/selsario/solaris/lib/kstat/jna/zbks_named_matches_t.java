package com.selsario.solaris.lib.kstat.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class zbks_named_matches_t extends Structure implements
		Structure.ByReference {

    /**
     * Points to znm_ninstances native instance records; read them before this struct is passed to
     * zbks_free_named_matches.
     */
    public Pointer znm_instances;
	public int znm_ninstances;
	
	/*
	 * Points to string with last stats names fetched. Repeated-repetitive calls
	 * may reuse that for better efficiency. If this data is absent here, that
	 * means kernel zbks_stat does support only IDX stats or unnamed c struct
	 * stats.
	 */
	public Pointer znm_stats;
	public int znm_nstats;

	protected List getFieldOrder() {
		String ff[] = { "znm_instances", "znm_ninstances", "znm_stats",
				"znm_nstats" };
		return Arrays.asList(ff);
	}
}
