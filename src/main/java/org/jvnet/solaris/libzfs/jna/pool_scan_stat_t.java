package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The native pool_scan_stat_t, as stored in the uint64 array "scan_stats" of a pool config.
 */
public class pool_scan_stat_t extends Structure {
    public long pss_func;        /* pool_scan_func_t */
    public long pss_state;       /* dsl_scan_state_t */
    public long pss_start_time;  /* scan start time */
    public long pss_end_time;    /* scan end time */
    public long pss_to_examine;  /* total bytes to scan */
    public long pss_examined;    /* total examined bytes */
    public long pss_to_process;  /* total bytes to process */
    public long pss_processed;   /* total processed bytes */
    public long pss_errors;      /* scan errors */
    public long pss_pass_exam;   /* examined bytes per scan pass */
    public long pss_pass_start;  /* start time of a scan pass */

    public pool_scan_stat_t(Pointer p) {
        super(p);
        read();
    }

    public pool_scan_stat_t() {
        super();
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "pss_func",
                "pss_state",
                "pss_start_time",
                "pss_end_time",
                "pss_to_examine",
                "pss_examined",
                "pss_to_process",
                "pss_processed",
                "pss_errors",
                "pss_pass_exam",
                "pss_pass_start");
    }
}
