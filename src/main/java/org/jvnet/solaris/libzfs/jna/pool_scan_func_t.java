package org.jvnet.solaris.libzfs.jna;

/**
 * Pool scan functions, numbered as in the native pool_scan_func_t.
 */
public enum pool_scan_func_t {
    POOL_SCAN_NONE,
    POOL_SCAN_SCRUB,
    POOL_SCAN_RESILVER;

    public int getCode() {
        return ordinal();
    }

    /**
     * Returns null for a code that has no constant.
     */
    public static pool_scan_func_t fromCode(int c) {
        return (c >= 0 && c < values().length) ? values()[c] : null;
    }
}
