/*
 * JNA mapping of the shared header followed by four 64-bit memory counters, laid out in
 * getFieldOrder order.
 */
package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

public class zbks_mem_stat_t extends zbks_data {
	public zbks_header_t header;
	public long freemem;
	public long pageslocked;
	public long pagestotal;
	public long pp_kernel;

	protected List getFieldOrder() {
		String ff[] = { "header", "freemem", "pageslocked", "pagestotal",
				"pp_kernel" };
		return Arrays.asList(ff);
	}
}
