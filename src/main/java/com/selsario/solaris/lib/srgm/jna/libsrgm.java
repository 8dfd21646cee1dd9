/*
 * Binds the native srgm library through JNA and exposes calls to register, deregister, modify and
 * query a heartbeat, using the structures defined alongside.
 */
package com.selsario.solaris.lib.srgm.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.jvnet.solaris.jna.BooleanByReference;

public interface libsrgm extends Library {
	/**
	 * The library is loaded when the interface is first used, and loading fails if it cannot be
	 * found.
	 */
	libsrgm LIBSRGM = Native.loadLibrary("srgm", libsrgm.class);

	static final int SRG_UNIQUE_ID_SIZE	= 128;
	static final int SRG_STATUS_ERROR	= 0x9000;

	public int srgm_register_srg_hb(srgHeartBeat hb);
	public int srgm_deregister_srg_hb(srgUniqueID uuid);
	public int srgm_modify_registered_srg_hb(srgHeartBeat hb);
	public int srgm_get_srg_hb_status(srgUniqueID uuid, BooleanByReference result);
	
}
