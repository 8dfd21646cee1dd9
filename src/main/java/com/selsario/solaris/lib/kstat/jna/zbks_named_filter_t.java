/*
 * Filter passed by reference to zbks_get_named_matches: four fixed KS_STR_LEN (31) byte strings
 * for name, class, module and stat. setFilters copies Java strings into these arrays, and JNA
 * writes them to native memory when the structure is passed to the call.
 */
package com.selsario.solaris.lib.kstat.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class zbks_named_filter_t extends Structure {
	public static class ByReference extends zbks_named_filter_t implements
			Structure.ByReference {
	}

	public byte znf_name[] = new byte[libzbks.KS_STR_LEN]; /* kstat_ctl target */
	public byte znf_class[] = new byte[libzbks.KS_STR_LEN]; /*
															 * in case N:M style
															 * name given
															 */
	public byte znf_module[] = new byte[libzbks.KS_STR_LEN]; /* zbks module */
	public byte znf_stat[] = new byte[libzbks.KS_STR_LEN]; /*
															 * zbks stat it could
															 * be 'N' or 'N:M'
															 * or 'N:*'
															 */

	public void setFilters(String module, String statclass, String name,
			String stat) {
		// setFilters takes module first, but the native order is name, class, module, stat. A null
		// argument leaves that field as it was. Zero-filling first stops bytes from a longer
		// earlier value from remaining; for example, "zfs" becomes 3 bytes followed by 28 zeros.
		// The string's length must not exceed 31, or arraycopy throws IndexOutOfBoundsException.
		if (module != null) {
			Arrays.fill(znf_module, (byte) 0);
			System.arraycopy(module.getBytes(), 0, znf_module, 0,
					module.length());
		}
		if (statclass != null) {
			Arrays.fill(znf_class, (byte) 0);
			System.arraycopy(statclass.getBytes(), 0, znf_class, 0,
					statclass.length());
		}
		if (name != null) {
			Arrays.fill(znf_name, (byte) 0);
			System.arraycopy(name.getBytes(), 0, znf_name, 0, name.length());
		}
		if (stat != null) {
			Arrays.fill(znf_stat, (byte) 0);
			System.arraycopy(stat.getBytes(), 0, znf_stat, 0, stat.length());
		}
	}

	protected List getFieldOrder() {
		String ff[] = { "znf_name", "znf_class", "znf_module", "znf_stat" };
		return Arrays.asList(ff);
	}

}
