/*
 * Deprecated JNA mapping of the shared header plus five 64-bit counters; CpuStat also fills one by
 * hand to build summed results.
 */
package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

@Deprecated
public class zbks_cpu_stat_t extends zbks_data {
	public zbks_header_t header;
	public long idle;
	public long user;
	public long kernel;
	public long wait;
	public long swap;

	protected List getFieldOrder() {
		String ff[] = { "header", "idle", "user", "kernel", "wait", "swap" };
		return Arrays.asList(ff);
	}
}
