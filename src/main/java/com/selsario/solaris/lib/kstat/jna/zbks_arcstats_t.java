/*
 * JNA mapping of a native record made of the shared header followed by five 64-bit counters, in
 * getFieldOrder order.
 */
package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

public class zbks_arcstats_t extends zbks_data {
	public zbks_header_t header;
	public long hits;
	public long misses;
	public long l2_hits;
	public long l2_misses;
	public long l2_skip_meta;

	protected List getFieldOrder() {
		String ff[] = { "header", "hits", "misses", "l2_hits", "l2_misses",
				"l2_skip_meta" };
		return Arrays.asList(ff);
	}
}
