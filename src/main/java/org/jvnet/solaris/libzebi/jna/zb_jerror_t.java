/*
 * JNA structure holding a 1024-byte message buffer followed by two ints, in the order
 * getFieldOrder lists them.
 */
package org.jvnet.solaris.libzebi.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class zb_jerror_t extends Structure {
	public byte[] error_msg = new byte[ZB_ZFS_ERR_LEN];
	public int error_no;
	public int consumed;

	/**
	 * Being static, this is not part of the native layout; as a compile-time constant it is
	 * already set when error_msg is sized.
	 */
	private static final int ZB_ZFS_ERR_LEN = 1024;

	protected List getFieldOrder() {
		return Arrays.asList("error_msg", "error_no", "consumed");
	}
}
