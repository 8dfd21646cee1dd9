/*
 * Common contract for wrapped native stat records: process diffs against a previous raw record.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.lib.kstat.jna.zbks_data;

public interface KstatData {

    public static final long NANOSEC = 1000000000L;
    public static final long MB100 = 100000000L;

    void process(zbks_data previous);
    
    String getHeaderName();
    
    zbks_data getZbksData();
}
