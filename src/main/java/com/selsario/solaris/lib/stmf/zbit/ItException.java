/*
 * Unchecked error for the iSCSI target wrappers; the constructor that takes a code appends that
 * number and the library's current error message.
 */
package com.selsario.solaris.lib.stmf.zbit;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.stmf.zbit.jna.libzbit;
import com.selsario.solaris.lib.stmf.zbit.jna.zb_iscsit_error_t;

public class ItException extends RuntimeException {

	public ItException(String message) {
		super(message);
	}

	public ItException(String message, int err) {
		super(message + " Err:" + err + ", " + getError());
	}

	private static String getError() {
		// This is read while the exception is being built, so the message shows whatever error the
		// library holds at that moment.
		zb_iscsit_error_t err = libzbit.LIBZBIT.zb_iscsit_get_error();
		return StringUtil.nullTermStr(err.error_msg);
	}
}
