/*
 * Lists pool properties in native order with their command-line names; JNA passes a constant as
 * its ordinal and maps a native int back by indexing values().
 */
package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.FromNativeContext;
import com.sun.jna.NativeMapped;

/**
 * Pool properties (the native zpool_prop_t). Passed to native code as the ordinal, so the constants keep the native order.
 */
public enum zpool_prop_t implements NativeMapped {
    ZPOOL_PROP_NAME("name"),
    ZPOOL_PROP_SIZE("size"),
    ZPOOL_PROP_CAPACITY("capacity"),
    ZPOOL_PROP_ALTROOT("altroot"),
    /**
     * Ordinal 4, counting from ZPOOL_PROP_NAME at 0.
     */
    ZPOOL_PROP_HEALTH("health"),
    ZPOOL_PROP_GUID("guid"),
    ZPOOL_PROP_VERSION("version"),
    ZPOOL_PROP_BOOTFS("bootfs"),
    ZPOOL_PROP_DELEGATION("delegation"),
    ZPOOL_PROP_AUTOREPLACE("autoreplace"),
    ZPOOL_PROP_CACHEFILE("cachefile"),
    /**
     * The names differ from the constants here and on the next line: failmode and listsnapshots.
     */
    ZPOOL_PROP_FAILUREMODE("failmode"),
    ZPOOL_PROP_LISTSNAPS("listsnapshots"),
    ZPOOL_PROP_AUTOEXPAND("autoexpand"),
    ZPOOL_PROP_DEDUPDITTO("dedupditto"),
    ZPOOL_PROP_DEDUPRATIO("dedupratio"),
    ZPOOL_PROP_FREE("free"),
    ZPOOL_PROP_ALLOCATED("allocated"),
    ZPOOL_PROP_READONLY("readonly"),
    ZPOOL_PROP_MCOPIES("mcopies"),
    ZPOOL_PROP_IRAID("iraid"),
    ZPOOL_PROP_ZCOMPRESS("zcompress"),
    ZPOOL_PROP_SECTORSIZE("sectorsize"),
    ZPOOL_PROP_OCOMPRESS("ocompress"),
    ZPOOL_PROP_MIN_CACHE_PCT("min_cache_pct"),
    ZPOOL_PROP_MCMAP("mcmap"),
    /**
     * Last of 27 constants, so fromNative with a value of 27 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    ZPOOL_PROP_MCHECKSUM("mchecksum");

    private final String propName;

    zpool_prop_t(String propName) {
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
        return values()[(Integer) nativeValue];
    }

    @Override
    public Object toNative() {
        return ordinal();
    }

    @Override
    public Class<?> nativeType() {
        return Integer.class;
    }
}
