/*
 * Maps native vdev state numbers to constants that carry a printable state name; the codes 0 to 7
 * equal the ordinals but are stored explicitly.
 */
package org.jvnet.solaris.libzfs.jna;

/**
 * vdev states, numbered as in the native vdev_state_t.
 */
public enum vdev_state_t {
    VDEV_STATE_UNKNOWN(0, "UNKNOWN"),
    VDEV_STATE_CLOSED(1, "CLOSED"),
    VDEV_STATE_OFFLINE(2, "OFFLINE"),
    VDEV_STATE_REMOVED(3, "REMOVED"),
    VDEV_STATE_CANT_OPEN(4, "CANT_OPEN"),
    VDEV_STATE_FAULTED(5, "FAULTED"),
    VDEV_STATE_DEGRADED(6, "DEGRADED"),
    VDEV_STATE_HEALTHY(7, "HEALTHY");

    private final int code;
    private final String state;

    vdev_state_t(int code, String state) {
        this.code = code;
        this.state = state;
    }

    public int getCode() {
        return code;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns null for a code that has no constant.
     */
    public static vdev_state_t fromCode(int c) {
        // Linear scan over the eight constants; a code outside 0 to 7, such as 8, falls through
        // the loop and yields null.
        for (vdev_state_t t : values())
            if (t.code == c) return t;
        return null;
    }
}
