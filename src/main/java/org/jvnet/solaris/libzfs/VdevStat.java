/*
 * Maps the uint64 array "vdev_stats" onto a JNA Structure, one Java long per array slot, with
 * getFieldOrder fixing which slot each field takes. A VdevStat built on a Pointer reads the native
 * values at once, and its getters then return single counters: the state and aux codes become
 * enums, and the read and write counts come from the per-type arrays vs_ops and vs_bytes.
 */
package org.jvnet.solaris.libzfs;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

import org.jvnet.solaris.libzfs.jna.vdev_aux_t;
import org.jvnet.solaris.libzfs.jna.vdev_state_t;

/**
 * Statistics of one vdev, read from the uint64 array "vdev_stats" of its config: the native
 * vdev_stat_t (ops and bytes per zio type) followed by the average latencies (microseconds) and
 * the cache, meta and log breakdown that meta vdevs report.
 */
public class VdevStat extends Structure {
    /** zio types indexing vs_ops and vs_bytes */
    private static final int ZIO_TYPE_READ = 1;
    /**
     * The write entry sits at index 2 of both per-type arrays, next to read at 1.
     */
    private static final int ZIO_TYPE_WRITE = 2;
    /**
     * Sizes both per-type arrays, and so moves every later field: vs_ops fills slots 8 to 13 and
     * vs_bytes 14 to 19, which puts vs_read_errors at slot 20; a different size shifts every
     * counter after vs_ops.
     */
    private static final int ZIO_TYPES = 6;

    public long vs_timestamp;
    public long vs_state;
    public long vs_aux;
    public long vs_alloc;
    public long vs_space;
    public long vs_dspace;
    public long vs_rsize;
    public long vs_esize;
    /**
     * Only entries 1 and 2 are exposed by the getters; the other zio types stay reachable through
     * the public field.
     */
    public long[] vs_ops = new long[ZIO_TYPES];
    public long[] vs_bytes = new long[ZIO_TYPES];
    public long vs_read_errors;
    public long vs_write_errors;
    public long vs_checksum_errors;
    public long vs_self_healed;
    public long vs_scan_removing;
    public long vs_scan_processed;
    public long vs_fragmentation;
    public long vs_latency_read;
    public long vs_latency_write;
    public long vs_cache_ops_read;
    public long vs_cache_ops_write;
    public long vs_cache_bytes_read;
    public long vs_cache_bytes_write;
    public long vs_cache_latency_read;
    public long vs_cache_latency_write;
    public long vs_meta_ops_read;
    public long vs_meta_ops_write;
    public long vs_meta_bytes_read;
    public long vs_meta_bytes_write;
    public long vs_meta_latency_read;
    public long vs_meta_latency_write;
    public long vs_log_ops_read;
    public long vs_log_ops_write;
    public long vs_log_bytes_read;
    public long vs_log_bytes_write;
    public long vs_log_latency_read;
    public long vs_log_latency_write;

    /**
     * read() copies the native values into the fields right away, so the getters are valid once
     * the constructor returns; later changes to that memory are not seen without another read().
     */
    public VdevStat(Pointer p) {
        super(p);
        read();
    }

    /**
     * Leaves every field at zero until something fills or reads the structure.
     */
    public VdevStat() {
        super();
    }

    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out the memory in this order, not in declaration order, so every field needs
        // its name here in its slot; a dropped or swapped name shifts the offset of each field
        // after it.
        return Arrays.asList(
                "vs_timestamp",
                "vs_state",
                "vs_aux",
                "vs_alloc",
                "vs_space",
                "vs_dspace",
                "vs_rsize",
                "vs_esize",
                "vs_ops",
                "vs_bytes",
                "vs_read_errors",
                "vs_write_errors",
                "vs_checksum_errors",
                "vs_self_healed",
                "vs_scan_removing",
                "vs_scan_processed",
                "vs_fragmentation",
                "vs_latency_read",
                "vs_latency_write",
                "vs_cache_ops_read",
                "vs_cache_ops_write",
                "vs_cache_bytes_read",
                "vs_cache_bytes_write",
                "vs_cache_latency_read",
                "vs_cache_latency_write",
                "vs_meta_ops_read",
                "vs_meta_ops_write",
                "vs_meta_bytes_read",
                "vs_meta_bytes_write",
                "vs_meta_latency_read",
                "vs_meta_latency_write",
                "vs_log_ops_read",
                "vs_log_ops_write",
                "vs_log_bytes_read",
                "vs_log_bytes_write",
                "vs_log_latency_read",
                "vs_log_latency_write");
    }

    public vdev_state_t getVsState() {
        // The 64-bit code is cut to an int before fromCode maps it, so only its low 32 bits count.
        return vdev_state_t.fromCode((int) vs_state);
    }

    public vdev_aux_t getVsAux() {
        // Same narrowing as getVsState, for the auxiliary reason code.
        return vdev_aux_t.fromCode((int) vs_aux);
    }

    public long getVsAlloc() {
        return vs_alloc;
    }

    public long getVsSpace() {
        return vs_space;
    }

    public long getVsDspace() {
        return vs_dspace;
    }

    public long getVsReadErrors() {
        return vs_read_errors;
    }

    public long getVsWriteErrors() {
        return vs_write_errors;
    }

    public long getVsChecksumErrors() {
        return vs_checksum_errors;
    }

    public long getVsSelfHealed() {
        return vs_self_healed;
    }

    public long getVsScanProcessed() {
        return vs_scan_processed;
    }

    /**
     * Any nonzero value reads as true, not just 1.
     */
    public boolean isVsScanRemoving() {
        return vs_scan_removing != 0;
    }

    public long getVsOpsRead() {
        // Index 1 is the read entry, so a vs_ops of {0, 40, 7, ...} gives 40 here.
        return vs_ops[ZIO_TYPE_READ];
    }

    public long getVsOpsWrite() {
        return vs_ops[ZIO_TYPE_WRITE];
    }

    public long getVsBytesRead() {
        // Same read index as getVsOpsRead, applied to the byte counts.
        return vs_bytes[ZIO_TYPE_READ];
    }

    public long getVsBytesWrite() {
        return vs_bytes[ZIO_TYPE_WRITE];
    }

    /**
     * The whole-number value widens to double unchanged, so the result never has a fraction.
     */
    public double getVsLatencyRead() {
        return vs_latency_read;
    }

    public double getVsLatencyWrite() {
        return vs_latency_write;
    }

    public long getVsCacheOpsRead() {
        // The cache, meta and log counters below are plain fields, not per-type arrays, so no
        // index is involved.
        return vs_cache_ops_read;
    }

    public long getVsCacheOpsWrite() {
        return vs_cache_ops_write;
    }

    public long getVsCacheBytesRead() {
        return vs_cache_bytes_read;
    }

    public long getVsCacheBytesWrite() {
        return vs_cache_bytes_write;
    }

    public double getVsCacheLatencyRead() {
        return vs_cache_latency_read;
    }

    public double getVsCacheLatencyWrite() {
        return vs_cache_latency_write;
    }

    public long getVsMetaOpsRead() {
        return vs_meta_ops_read;
    }

    public long getVsMetaOpsWrite() {
        return vs_meta_ops_write;
    }

    public long getVsMetaBytesRead() {
        return vs_meta_bytes_read;
    }

    public long getVsMetaBytesWrite() {
        return vs_meta_bytes_write;
    }

    public double getVsMetaLatencyRead() {
        return vs_meta_latency_read;
    }

    public double getVsMetaLatencyWrite() {
        return vs_meta_latency_write;
    }

    public long getVsLogOpsRead() {
        return vs_log_ops_read;
    }

    public long getVsLogOpsWrite() {
        return vs_log_ops_write;
    }

    public long getVsLogBytesRead() {
        return vs_log_bytes_read;
    }

    public long getVsLogBytesWrite() {
        return vs_log_bytes_write;
    }

    public double getVsLogLatencyRead() {
        return vs_log_latency_read;
    }

    /**
     * Like the other latency getters, this widens the stored long to a double without changing its
     * value.
     */
    public double getVsLogLatencyWrite() {
        return vs_log_latency_write;
    }

}
