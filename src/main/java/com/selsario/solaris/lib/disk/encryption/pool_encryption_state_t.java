/*
 * Maps the native pool encryption state codes 0 to 3 to constants, and fromCode finds a constant
 * by scanning values().
 */
package com.selsario.solaris.lib.disk.encryption;

/**
 * Encryption state of a pool as reported by libdiskencrypt_get_pool_encryption_state.
 */
public enum pool_encryption_state_t {
	PES_NOT_ENCRYPTED(0),
	PES_UNLOCKED(1),
	PES_PARTIALLY_LOCKED(2),
	PES_LOCKED(3);

	private final int code;

	private pool_encryption_state_t(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static pool_encryption_state_t fromCode(int code) {
		for (pool_encryption_state_t s : values())
			if (s.code == code)
				return s;
		// A code that matches no constant gives null rather than an exception.
		return null;
	}
}
