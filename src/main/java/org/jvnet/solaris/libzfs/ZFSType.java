package org.jvnet.solaris.libzfs;

/**
 * Dataset types; the codes are the native zfs_type_t bits, ORed into type masks.
 */
public enum ZFSType {
    FILESYSTEM(1, ZFSFileSystem.class),
    SNAPSHOT(2, ZFSSnapshot.class),
    VOLUME(4, ZFSVolume.class);

    public final int code;
    private final Class<? extends ZFSObject> type;

    ZFSType(int code, Class<? extends ZFSObject> type) {
        this.code = code;
        this.type = type;
    }

    /**
     * Returns null for a code that has no constant.
     */
    public static ZFSType fromCode(int c) {
        for (ZFSType t : values())
            if (t.code == c) return t;
        return null;
    }

    /**
     * ZFSObject itself (or any type that is not one of the three) gives FILESYSTEM.
     */
    public static ZFSType fromType(Class<? extends ZFSObject> c) {
        for (ZFSType t : values())
            if (t.type == c) return t;
        return FILESYSTEM;
    }
}
