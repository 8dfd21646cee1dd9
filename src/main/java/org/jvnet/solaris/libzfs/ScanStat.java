/*
 * Subclass of the native pool scan statistics structure that passes both the pointer and the
 * default constructors straight through.
 */
package org.jvnet.solaris.libzfs;

import com.sun.jna.Pointer;

import org.jvnet.solaris.libzfs.jna.pool_scan_stat_t;

public class ScanStat extends pool_scan_stat_t {
    public ScanStat(Pointer p) {
        super(p);
    }

    public ScanStat() {
        super();
    }
}
