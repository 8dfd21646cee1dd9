/*
 * Maps the native hardware-properties structure as five fixed 64-byte character buffers, 320 bytes
 * in all. JNA lays the fields out in the order that getFieldOrder returns.
 */
package com.selsario.solaris.lib.topo.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class zbtopo_hc_prop_t extends Structure {
	public byte[] zhp_manf = new byte[64];
	public byte[] zhp_product_id = new byte[64];
	public byte[] zhp_server_id = new byte[64];
	public byte[] zhp_chassis_id = new byte[64];
	public byte[] zhp_node_id = new byte[64];
	/**
	 * These names must match the field names exactly and follow the native declaration order, or
	 * JNA will map the buffers to the wrong offsets.
	 */
	protected List getFieldOrder() {
		return Arrays.asList(new String[]{"zhp_manf","zhp_product_id", "zhp_server_id", "zhp_chassis_id", "zhp_node_id"});
	}
}
