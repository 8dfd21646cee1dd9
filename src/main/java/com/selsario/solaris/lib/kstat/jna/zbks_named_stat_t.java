package com.selsario.solaris.lib.kstat.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class zbks_named_stat_t extends Structure implements
		Structure.ByReference {
	/** statistic data to peek at */
	public byte zns_name[] = new byte[libzbks.KS_STR_LEN]; /* stat name */
	public byte zns_type; /* KSTAT_TYPE_X */
	/**
	 * this is union in original C code, but it is fully occupied by longlong
	 * (uint64) field, so treat as ui64 everywhere here
	 */
	public long zns_intvalue;
	public Pointer zns_strvalue;

	/**
	 * Copies the native stat at p at once; zns_strvalue is kept only as an address into memory
	 * released by zbks_free_named_matches.
	 */
	public zbks_named_stat_t(Pointer p) {
		super(p);
		read();
	}
	
	protected List getFieldOrder() {
		String ff[] = { "zns_name", "zns_type", "zns_intvalue", "zns_strvalue" };
		return Arrays.asList(ff);
	}

}
