/*
 * JNA mapping of a native view-entry structure laid out in getFieldOrder's order; the initializers
 * default to all hosts and all targets, with the index and LU number flagged not valid and
 * read-only off.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfViewEntry extends Structure {
	public boolean veIndexValid = false;

	public int veIndex;

	public boolean allHosts = true;
	public byte[] hostGroup = new byte[256];
	public boolean allTargets = true;
	public byte[] targetGroup = new byte[256];

	public boolean luNbrValid = false;
	public byte[] luNbr = new byte[8];

	public boolean isReadOnly = false;

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList("veIndexValid", "veIndex", "allHosts", "hostGroup", "allTargets", "targetGroup",
				"luNbrValid", "luNbr", "isReadOnly");
	}
}
