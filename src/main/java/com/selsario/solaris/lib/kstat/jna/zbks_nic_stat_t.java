/*
 * JNA mapping of the shared header plus four 64-bit values, where link_state is 1 for up and 0 for
 * down.
 */
package com.selsario.solaris.lib.kstat.jna;

import java.util.Arrays;
import java.util.List;

public class zbks_nic_stat_t extends zbks_data {
	public zbks_header_t header;
	public long rbytes;
	public long wbytes;
	public long ifspeed;
	public long link_state; // 1 -- up, 0 -- down;

	protected List getFieldOrder() {
		String ff[] = { "header", "rbytes", "wbytes", "ifspeed", "link_state" };
		return Arrays.asList(ff);
	}

}
