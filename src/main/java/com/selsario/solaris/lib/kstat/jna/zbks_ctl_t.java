/*
 * Passed by pointer to zbks_get_count and zbks_get_data. It holds an int count followed by a
 * single byte type, in that native order.
 */
package com.selsario.solaris.lib.kstat.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class zbks_ctl_t extends Structure implements Structure.ByReference {
	public int count;
	public byte type;

	protected List getFieldOrder() {
		String ff[] = { "count", "type" };
		return Arrays.asList(ff);
	}

}
