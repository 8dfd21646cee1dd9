/*
 * JNA binding to the native zbtopo library, loaded when the interface is first initialized;
 * ZBTOPO_HC_PROP_LEN sizes each zbtopo_hc_prop_t buffer.
 */
package com.selsario.solaris.lib.topo.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface libzbtopo extends Library {
	public static final libzbtopo LIBZBTOPO = Native
			.loadLibrary("zbtopo", libzbtopo.class);

	public static final int ZBTOPO_HC_PROP_LEN = 64;

	public boolean zbtopo_set_led_by_diskname(String diskPath, boolean faultOn);
        
        public int zbtopo_get_chassis_id(zbtopo_hc_prop_t hc_prop);
}
