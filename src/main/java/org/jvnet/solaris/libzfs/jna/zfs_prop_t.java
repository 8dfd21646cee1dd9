/*
 * Lists the dataset properties in native order, pairing each with its command-line name, and tells
 * JNA how to pass a constant to native code. When a zfs_prop_t is an argument, as for
 * zfs_prop_get, JNA calls toNative and sends the ordinal as a 32-bit int; a native int coming back
 * becomes a constant by indexing values().
 */
package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.FromNativeContext;
import com.sun.jna.NativeMapped;

/**
 * Dataset properties (the native zfs_prop_t). Passed to native code as the ordinal, so the constants keep the native order.
 */
public enum zfs_prop_t implements NativeMapped {
    /**
     * Ordinal 0; every later constant's ordinal is its position, so ZFS_PROP_QUOTA below is 8.
     */
    ZFS_PROP_TYPE("type"),
    ZFS_PROP_CREATION("creation"),
    ZFS_PROP_USED("used"),
    ZFS_PROP_AVAILABLE("available"),
    ZFS_PROP_REFERENCED("referenced"),
    ZFS_PROP_COMPRESSRATIO("compressratio"),
    ZFS_PROP_MOUNTED("mounted"),
    ZFS_PROP_ORIGIN("origin"),
    ZFS_PROP_QUOTA("quota"),
    ZFS_PROP_RESERVATION("reservation"),
    ZFS_PROP_VOLSIZE("volsize"),
    ZFS_PROP_VOLBLOCKSIZE("volblocksize"),
    ZFS_PROP_RECORDSIZE("recordsize"),
    ZFS_PROP_MOUNTPOINT("mountpoint"),
    ZFS_PROP_SHARENFS("sharenfs"),
    ZFS_PROP_CHECKSUM("checksum"),
    ZFS_PROP_COMPRESSION("compression"),
    ZFS_PROP_ATIME("atime"),
    ZFS_PROP_DEVICES("devices"),
    ZFS_PROP_EXEC("exec"),
    ZFS_PROP_SETUID("setuid"),
    ZFS_PROP_READONLY("readonly"),
    ZFS_PROP_ZONED("zoned"),
    ZFS_PROP_SNAPDIR("snapdir"),
    ZFS_PROP_ACLMODE("aclmode"),
    ZFS_PROP_ACLINHERIT("aclinherit"),
    ZFS_PROP_CREATETXG("createtxg"),
    /**
     * Ordinal 27. Its name matches the constant, unlike ZFS_PROP_NORMALIZE and ZFS_PROP_CASE
     * below, whose names are normalization and casesensitivity.
     */
    ZFS_PROP_NAME("name"),
    ZFS_PROP_CANMOUNT("canmount"),
    ZFS_PROP_ISCSIOPTIONS("iscsioptions"),
    ZFS_PROP_XATTR("xattr"),
    ZFS_PROP_NUMCLONES("numclones"),
    ZFS_PROP_COPIES("copies"),
    ZFS_PROP_VERSION("version"),
    ZFS_PROP_UTF8ONLY("utf8only"),
    ZFS_PROP_NORMALIZE("normalization"),
    ZFS_PROP_CASE("casesensitivity"),
    ZFS_PROP_VSCAN("vscan"),
    ZFS_PROP_NBMAND("nbmand"),
    ZFS_PROP_SHARESMB("sharesmb"),
    ZFS_PROP_REFQUOTA("refquota"),
    ZFS_PROP_REFRESERVATION("refreservation"),
    ZFS_PROP_GUID("guid"),
    ZFS_PROP_FSID_GUID("fsid_guid"),
    ZFS_PROP_PRIMARYCACHE("primarycache"),
    ZFS_PROP_SECONDARYCACHE("secondarycache"),
    ZFS_PROP_USEDSNAP("usedbysnapshots"),
    ZFS_PROP_USEDDS("usedbydataset"),
    ZFS_PROP_USEDCHILD("usedbychildren"),
    ZFS_PROP_USEDREFRESERV("usedbyrefreservation"),
    ZFS_PROP_USERACCOUNTING("useraccounting"),
    /**
     * The property name here differs from the constant, so a lookup by name must use getPropName
     * and not the constant's name.
     */
    ZFS_PROP_STMF_SHAREINFO("stmf_sbd_lu"),
    ZFS_PROP_DEFER_DESTROY("defer_destroy"),
    ZFS_PROP_USERREFS("userrefs"),
    ZFS_PROP_LOGBIAS("logbias"),
    ZFS_PROP_UNIQUE("unique"),
    ZFS_PROP_OBJSETID("objsetid"),
    ZFS_PROP_DEDUP("dedup"),
    ZFS_PROP_MLSLABEL("mlslabel"),
    ZFS_PROP_SYNC("sync"),
    ZFS_PROP_COMPRESSEDLOG("compressedlog"),
    ZFS_PROP_FILESPACERESERVE("filespacereserve"),
    ZFS_PROP_RECV_OFFSET("recvoffset"),
    ZFS_PROP_RECV_CHKPT("recvchkpt"),
    /**
     * Last of 65 constants, at ordinal 64.
     */
    ZFS_PROP_REF_META_BYTES("refmetabytes");

    private final String propName;

    zfs_prop_t(String propName) {
        this.propName = propName;
    }

    /**
     * The property's name as zfs/zpool get and set know it, e.g. "quota".
     */
    public String getPropName() {
        return propName;
    }

    @Override
    public Object fromNative(Object nativeValue, FromNativeContext context) {
        // The native int is used as the index, so 8 gives ZFS_PROP_QUOTA, while a negative value
        // or one of 65 or more throws ArrayIndexOutOfBoundsException.
        return values()[(Integer) nativeValue];
    }

    @Override
    public Object toNative() {
        // Inserting a constant anywhere but at the end shifts every later ordinal, and with it the
        // number sent to native code.
        return ordinal();
    }

    @Override
    public Class<?> nativeType() {
        // Tells JNA that the native form is a 32-bit int, which matches the Integer cast in
        // fromNative.
        return Integer.class;
    }
}
