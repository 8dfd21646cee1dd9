package org.jvnet.solaris.libzfs.jna;

/**
 * Where a property value comes from; the codes are the native zprop_source_t bit values.
 */
public enum zprop_source_t {
    ZPROP_SRC_NONE(0x1),
    ZPROP_SRC_DEFAULT(0x2),
    ZPROP_SRC_TEMPORARY(0x4),
    ZPROP_SRC_LOCAL(0x8),
    ZPROP_SRC_INHERITED(0x10),
    ZPROP_SRC_RECEIVED(0x20);

    public final int code;

    zprop_source_t(int code) {
        this.code = code;
    }

    /**
     * Returns null for a code that has no constant.
     */
    public static zprop_source_t fromCode(int c) {
        for (zprop_source_t t : values())
            if (t.code == c) return t;
        return null;
    }
}
