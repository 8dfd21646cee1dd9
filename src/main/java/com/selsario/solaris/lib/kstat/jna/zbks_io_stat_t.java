/*
 * JNA mapping of the shared header followed by four 64-bit counters: bytes and operation counts
 * for reads and writes.
 */
package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

// different IO stat types
public class zbks_io_stat_t extends zbks_data {
	public zbks_header_t header; 
	/* bytes, operations */
	public long rbytes;
	public long wbytes;
	public long rops;
	public long wops;

	protected List getFieldOrder() {
		String ff[] = { "header", "rbytes", "wbytes", "rops", "wops" };
		return Arrays.asList(ff);
	}
}
