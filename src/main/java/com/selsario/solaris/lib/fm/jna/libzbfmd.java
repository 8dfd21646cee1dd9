/*
 * Binds the native library "zbfmd" through JNA when the interface is first used.
 */
package com.selsario.solaris.lib.fm.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;

public interface libzbfmd extends Library {
	libzbfmd LIBZBFMD = Native.loadLibrary("zbfmd", libzbfmd.class);

	interface zbfmd_cb_f extends Callback {
		int callback(fmd_log_record_t r);
	}

	int zbfmd_log_iter(zbfmd_cb_f cb, timeval last, int logIndex);
}
