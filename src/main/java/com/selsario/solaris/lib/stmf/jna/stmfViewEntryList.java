/*
 * JNA mapping of a native list header: a count followed by the first of count consecutive view
 * entries.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfViewEntryList extends Structure {
	public static class ByRef extends stmfViewEntryList implements Structure.ByReference {

	}

	public int count;
	public stmfViewEntry entry;

	public stmfViewEntry[] getEntries() {
		// toArray reads count structures laid out back to back in memory starting at entry, so
		// entry is element zero of the result.
		return (stmfViewEntry[]) entry.toArray(count);
	}

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList("count", "entry");
	}
}
