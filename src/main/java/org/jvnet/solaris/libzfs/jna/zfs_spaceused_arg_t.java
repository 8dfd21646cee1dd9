/*
 * Mirrors the native space-report struct as 31 64-bit fields, 248 bytes in all, which
 * zpool_spaceused fills in. JNA lays out memory from the getFieldOrder list, so that list must
 * follow the native layout exactly.
 */
package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Pool space report filled by zpool_spaceused: data and snapshot usage, reduction by compression
 * and dedup, and the normal (data) and meta partitions' capacity, runway and risk figures.
 */
public class zfs_spaceused_arg_t extends Structure {
    public long su_dedupto;
    public long su_compto;
    public long su_origdata;
    public long su_data;
    public long su_snap;
    public long su_resv;
    public long su_normtoreclaim;
    public long su_used;
    public long su_total;
    public long su_metaalloc;
    public long su_metatotal;
    public long su_metatoreclaim;
    public long su_reqondisk;
    /**
     * Eight figures for the normal partition, from deflate ratio through ztime.
     */
    public long su_normdeflateratio;
    public long su_normphyfree;
    public long su_normrecmphint;
    public long su_normrunwayused;
    public long su_normrunway;
    public long su_normslop;
    public long su_normrisk;
    public long su_normztime;
    /**
     * The meta block adds tmptotal and copies, then repeats the normal block's eight figures in
     * the same order.
     */
    public long su_metatmptotal;
    public long su_metacopies;
    public long su_metadeflateratio;
    public long su_metaphyfree;
    public long su_metarecmphint;
    public long su_metarunwayused;
    public long su_metarunway;
    public long su_metaslop;
    public long su_metarisk;
    public long su_metaztime;

    /**
     * Adding or moving a field needs the same change here and in the declarations; a misplaced
     * name shifts every later value read from native memory.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "su_dedupto",
                "su_compto",
                "su_origdata",
                "su_data",
                "su_snap",
                "su_resv",
                "su_normtoreclaim",
                "su_used",
                "su_total",
                "su_metaalloc",
                "su_metatotal",
                "su_metatoreclaim",
                "su_reqondisk",
                "su_normdeflateratio",
                "su_normphyfree",
                "su_normrecmphint",
                "su_normrunwayused",
                "su_normrunway",
                "su_normslop",
                "su_normrisk",
                "su_normztime",
                "su_metatmptotal",
                "su_metacopies",
                "su_metadeflateratio",
                "su_metaphyfree",
                "su_metarecmphint",
                "su_metarunwayused",
                "su_metarunway",
                "su_metaslop",
                "su_metarisk",
                "su_metaztime");
    }
}
