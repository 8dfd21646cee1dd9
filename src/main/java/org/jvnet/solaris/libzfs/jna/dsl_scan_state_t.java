/*
 * Scan states with their native integer codes; fromCode maps a code back to its constant.
 */
package org.jvnet.solaris.libzfs.jna;

public enum dsl_scan_state_t {
    DSS_NONE(0),
    DSS_SCANNING(1),
    DSS_FINISHED(2),
    DSS_CANCELED(3),
    DSS_NUM_STATES(4);

    private int code;
    dsl_scan_state_t(int c) { code = c; }

    public int getCode() {
        return code;
    }

    /**
     * Searches every constant in turn; an unknown code such as 7 yields null, while 4 returns
     * DSS_NUM_STATES.
     */
    public static dsl_scan_state_t fromCode(int c) {
        for (dsl_scan_state_t t : dsl_scan_state_t.class.getEnumConstants()) {
            if (t.code == c) {
                return t;
            }
        }
        return null;
    }
}
