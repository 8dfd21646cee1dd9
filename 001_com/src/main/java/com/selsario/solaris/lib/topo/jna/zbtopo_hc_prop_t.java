/*
 * JNA structure for the native hardware properties: three 64-byte buffers laid out back to back,
 * 192 bytes in all.
 */
package com.selsario.solaris.lib.topo.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class zbtopo_hc_prop_t extends Structure {
	public byte[] zhp_product_id = new byte[libzbtopo.ZBTOPO_HC_PROP_LEN];
	public byte[] zhp_server_id = new byte[libzbtopo.ZBTOPO_HC_PROP_LEN];
	public byte[] zhp_chassis_id = new byte[libzbtopo.ZBTOPO_HC_PROP_LEN];

	/**
	 * JNA computes field offsets from this list, so the names must match the fields exactly and
	 * follow the native order.
	 */
	protected List getFieldOrder() {
		return Arrays.asList("zhp_product_id",
				"zhp_server_id",
				"zhp_chassis_id");
	}


}
