package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

//addon fields to all structures
public class zbks_header_t extends zbks_data {
	/**
	 * Two 32-byte names, then two 64-bit times, 80 bytes in all; every stat record embeds this as
	 * its first field.
	 */
	public byte name[]   = new byte[32];  // stat instance name
	public byte module[] = new byte[32];  // stat instance module.
	public long stime;  // start time
	public long ctime;  // fetch time

	protected List getFieldOrder() {
		String ff[] = { "name", "module", "stime", "ctime" };
		return Arrays.asList(ff);
	}
}
