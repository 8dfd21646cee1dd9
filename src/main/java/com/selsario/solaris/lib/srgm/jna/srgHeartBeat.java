/*
 * Maps a heartbeat record to a native struct. JNA lays the fields out in the order getFieldOrder
 * lists them.
 */
package com.selsario.solaris.lib.srgm.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class srgHeartBeat extends Structure {
	public srgUniqueID	srgID;
	public int			transportType;
	public String		localIPs;
	public String		remoteIPs;	
	
	@Override
	protected List getFieldOrder() {
		// Each name here must match a public field exactly, or JNA cannot build the structure.
		return Arrays.asList(new String[] { 
				"srgID",
				"transportType",
				"localIPs",
				"remoteIPs"
				});
	}
}
