/*
 * JNA mapping of the shared header followed by twelve 64-bit counters, in getFieldOrder order. JNA
 * lays fields out in that list's order, so the list must match the native struct exactly.
 */
package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

public class zbks_cpu_xstat_t extends zbks_data {
	public zbks_header_t header;
	public long idle;
	public long user;
	public long kernel;
	public long iowait;
	public long swap;
	public long xcal;
	public long intr;
	public long ithr;
	public long csw;
	public long icsw;
	public long migr;
	public long syscl;

	protected List getFieldOrder() {
		String ff[] = { "header", "idle", "user", "kernel", "iowait", "swap",
				"xcal", "intr", "ithr", "csw", "icsw", "migr", "syscl" };
		return Arrays.asList(ff);
	}
}
