/*
 * JNA mapping of a native target-properties structure: two inline 256-byte name buffers, status,
 * protocol, an embedded stmfDevid and three flags, laid out in getFieldOrder's order.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfTargetProperties extends Structure {
	public byte[] providerName = new byte[256];
	public byte[] alias = new byte[256];
	public short status;
	public int protocol;
	public stmfDevid devid;
	public boolean isVirtual;
	public boolean isRemote;
	public boolean isInternal;

	@SuppressWarnings("rawtypes")
	protected List getFieldOrder() {
		return Arrays.asList("providerName", "alias", "status", "protocol", "devid", "isVirtual", "isRemote",
				"isInternal");
	}
}
