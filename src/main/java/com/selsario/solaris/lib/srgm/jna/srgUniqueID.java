/*
 * Wraps a fixed-size byte identifier as a native struct for the srgm calls.
 */
package com.selsario.solaris.lib.srgm.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class srgUniqueID extends Structure {
	/**
	 * The array length comes from SRG_UNIQUE_ID_SIZE, which is 128.
	 */
	public byte[] srgID = new byte[libsrgm.SRG_UNIQUE_ID_SIZE];

	@Override
	protected List getFieldOrder() {
		return Arrays.asList(new String[] { "srgID" });
	}
}
