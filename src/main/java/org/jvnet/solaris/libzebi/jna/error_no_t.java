/*
 * Maps native ZFS error numbers 1 through 17 to named constants, and fromCode does the reverse
 * lookup.
 */
package org.jvnet.solaris.libzebi.jna;

public enum error_no_t {
	ZB_ZFS_ERR_SPARE(1),
	ZB_ZFS_ERR_LOG(2),
	ZB_ZFS_ERR_LOG_DEV(3),
	ZB_ZFS_ERR_UNSUPPORTED_LOG_DEV(4),
	ZB_ZFS_ERR_META(5),
	ZB_ZFS_ERR_META_DEV(6),
	ZB_ZFS_ERR_UNSUPPORTED_META_DEV(7),
	ZB_ZFS_ERR_L2CACHE(8),
	ZB_ZFS_ERR_MIRROR(9),
	ZB_ZFS_ERR_MIN_DEV(10),
	ZB_ZFS_ERR_MAX_DEV(11),
	ZB_ZFS_ERR_TOPLEVEL_DEV(12),
	ZB_ZFS_ERR_LOG_REQ_AT_LEAST_ONE_DEV(13),
	ZB_ZFS_ERR_META_REQ_AT_LEAST_ONE_DEV(14),
	ZB_ZFS_ERR_ACTIVE_DEV(15),
	ZB_ZFS_ERR_ACTIVE_FILE(16),
	ZB_ZFS_ERR_MISMATCH_DEV(17);

	private int code;

	private error_no_t(int c) {
		code = c;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Linear scan over all constants; an unmatched code, such as 0 or 18, yields null, so callers
	 * must check the result.
	 */
	public static error_no_t fromCode(int c) {
		for (error_no_t t : error_no_t.class.getEnumConstants()) {
			if (t.code == c) {
				return t;
			}
		}
		return null;
	}

	public String toString() {
		// Drops the first seven characters, the "ZB_ZFS_" prefix, so ZB_ZFS_ERR_SPARE prints as
		// "err_spare"; any new constant needs the same prefix.
		return name().toLowerCase().substring(7);
	}

}
