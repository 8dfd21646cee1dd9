/*
 * Declares the JNA binding to the native ndmp library, together with the nvlist key names and
 * nvpair type codes the wrapper classes use to read its results. JNA maps each declared method to
 * the native function of the same name and converts Java Strings to C strings on the way in. The
 * nvlist_t and Pointer results are native memory the caller must release, as LibNDMP does with
 * nvlist_free and libc free.
 */
package com.selsario.solaris.lib.ndmp.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

public interface libndmp extends Library {
    /**
     * Loaded once, when the interface is first used; JNA resolves "ndmp" to the platform library
     * name, such as libndmp.so, and throws UnsatisfiedLinkError if it cannot be found.
     */
    public static libndmp LIBNDMP = Native.loadLibrary("ndmp", libndmp.class);

    public int ndmp_get_status();

    /**
     * Returns a top-level nvlist whose pairs of type DATA_TYPE_NVLIST each describe one session;
     * LibNDMP treats a null result as no sessions and frees the list otherwise.
     */
    public nvlist_t ndmp_list_sessions();

    public nvlist_t ndmp_fetch_stats();

    /**
     * The returned C string is native memory the caller owns; LibNDMP copies it and then releases
     * it with libc free, and the decode call below is handled the same way.
     */
    public Pointer ndmp_base64_encode(String input);

    public Pointer ndmp_base64_decode(String input);


    // Stats
    public static final String NDMP_STATS_TIMESTAMP = "timestamp";
    /**
     * Key names inside the stats nvlist, read by NDMPStats; they must match the names the native
     * library writes, as any lookup that comes back null is replaced by a default.
     */
    public static final String NDMP_STATS_READ_IOPS = "read_iops";
    public static final String NDMP_STATS_WRITE_IOPS = "write_iops";
    public static final String NDMP_STATS_READ_THRUPUT = "read_thru_in_bytes";
    public static final String NDMP_STATS_WRITE_THRUPUT = "write_thru_in_bytes";

    // Sessions
    public static final String NDMP_SESSION_COUNT = "session_count";
    public static final String NDMP_SESSION_INFO = "session_info";
    /**
     * Keys inside each per-session nvlist, read by NDMPSession with the same default-on-null rule.
     */
    public static final String NDMP_SESSION_NUMBER = "session_num";
    public static final String NDMP_SESSION_OPERATION = "operation_type";
    public static final String NDMP_SESSION_PVER = "protocol_version";
    public static final String NDMP_SESSION_START_TIME = "start_time";
    public static final String NDMP_SESSION_ELAPSED_TIME = "elapsed_time";
    public static final String NDMP_SESSION_BACKUP_CLIENT = "backup_client";
    public static final String NDMP_SESSION_BACKUP_PATH = "backup_path";
    public static final String NDMP_SESSION_DATASET_PATH = "dataset_path";
    public static final String NDMP_SESSION_BACKUP_SIZE = "backup_size";
    public static final String NDMP_SESSION_PROCESSED_BYTES = "processed_bytes";

    // Data types
    public static final int DATA_TYPE_UNKNOWN = 0;
    /**
     * Each code is DATA_TYPE_UNKNOWN plus its position, running from 0 for UNKNOWN up to 26 for
     * UINT8_ARRAY; they are compared with what nvpair_type returns, so this numbering must be
     * kept.
     */
    public static final int DATA_TYPE_BOOLEAN = (DATA_TYPE_UNKNOWN + 1);
    public static final int DATA_TYPE_BYTE = (DATA_TYPE_UNKNOWN + 2);
    public static final int DATA_TYPE_INT16 = (DATA_TYPE_UNKNOWN + 3);
    public static final int DATA_TYPE_UINT16 = (DATA_TYPE_UNKNOWN + 4);
    public static final int DATA_TYPE_INT32 = (DATA_TYPE_UNKNOWN + 5);
    public static final int DATA_TYPE_UINT32 = (DATA_TYPE_UNKNOWN + 6);
    public static final int DATA_TYPE_INT64 = (DATA_TYPE_UNKNOWN + 7);
    public static final int DATA_TYPE_UINT64 = (DATA_TYPE_UNKNOWN + 8);
    public static final int DATA_TYPE_STRING = (DATA_TYPE_UNKNOWN + 9);
    public static final int DATA_TYPE_BYTE_ARRAY = (DATA_TYPE_UNKNOWN + 10);
    public static final int DATA_TYPE_INT16_ARRAY = (DATA_TYPE_UNKNOWN + 11);
    public static final int DATA_TYPE_UINT16_ARRAY = (DATA_TYPE_UNKNOWN + 12);
    public static final int DATA_TYPE_INT32_ARRAY = (DATA_TYPE_UNKNOWN + 13);
    public static final int DATA_TYPE_UINT32_ARRAY = (DATA_TYPE_UNKNOWN + 14);
    public static final int DATA_TYPE_INT64_ARRAY = (DATA_TYPE_UNKNOWN + 15);
    public static final int DATA_TYPE_UINT64_ARRAY = (DATA_TYPE_UNKNOWN + 16);
    public static final int DATA_TYPE_STRING_ARRAY = (DATA_TYPE_UNKNOWN + 17);
    public static final int DATA_TYPE_HRTIME = (DATA_TYPE_UNKNOWN + 18);
    /**
     * Evaluates to 19; getNDMPSessions turns only pairs with this code into sessions.
     */
    public static final int DATA_TYPE_NVLIST = (DATA_TYPE_UNKNOWN + 19);
    public static final int DATA_TYPE_NVLIST_ARRAY = (DATA_TYPE_UNKNOWN + 20);
    public static final int DATA_TYPE_BOOLEAN_VALUE = (DATA_TYPE_UNKNOWN + 21);
    public static final int DATA_TYPE_INT8 = (DATA_TYPE_UNKNOWN + 22);
    public static final int DATA_TYPE_UINT8 = (DATA_TYPE_UNKNOWN + 23);
    public static final int DATA_TYPE_BOOLEAN_ARRAY = (DATA_TYPE_UNKNOWN + 24);
    public static final int DATA_TYPE_INT8_ARRAY = (DATA_TYPE_UNKNOWN + 25);
    public static final int DATA_TYPE_UINT8_ARRAY = (DATA_TYPE_UNKNOWN + 26);
}
