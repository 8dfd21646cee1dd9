package com.selsario.skywalk.common.exception;

import com.selsario.skywalk.common.util.StringUtil;

public class ZebiError {
	/**
	 * Tries the message, then the localized message, then toString(). A null exception gives
	 * "Unknown error.", and an accessor that throws keeps the last value read.
	 */
	public static String getExceptionMessageSafe(Throwable ex) {
		String msg = "Unknown error.";
		if (null == ex)
			return msg;

		try {
			msg = ex.getMessage();
			if (StringUtil.isWhite(msg)) {
				msg = ex.getLocalizedMessage();
			}

			if (StringUtil.isWhite(msg)) {
				msg = ex.toString();
			}
		} catch (Exception e) {
			// lets just eat this now because we're trying to make a message for the
			// exception handler here.
		}

		return msg;
	}

	/**
	 * Same as above but with no toString() fallback. A null exception gives "", and each accessor
	 * failure is ignored on its own.
	 */
	public static String getExceptionMessageOrEmpty(Throwable ex) {
		String msg = "";
		if (null == ex)
			return msg;

		try {
			msg = ex.getMessage();
		} catch (Exception e) {
		}
		try {
			if (StringUtil.isWhite(msg)) {
				msg = ex.getLocalizedMessage();
			}
		} catch (Exception e) {
		}

		return msg;
	}
}
