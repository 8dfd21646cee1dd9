/*
 * JNA mapping of the shared header followed by eight 64-bit zi_ counters. Because getFieldOrder
 * sets the memory layout, any field added here must also be inserted into that list at its native
 * position.
 */
package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

public class zbks_iopattern_t extends zbks_data {
	public zbks_header_t header;
	public long zi_random_io;
	public long zi_sequential_io;
	public long zi_read;
	public long zi_read_io;
	public long zi_write;
	public long zi_write_io;
	public long zi_read_latency;
	public long zi_write_latency;

	protected List getFieldOrder() {
		String ff[] = { "header", "zi_random_io", "zi_sequential_io", "zi_read",
				"zi_read_io", "zi_write", "zi_write_io", "zi_read_latency",
				"zi_write_latency" };
		return Arrays.asList(ff);
	}
}
