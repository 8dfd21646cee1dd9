/*
 * Holds one reading of pool space figures taken from a native zfs_spaceused_arg_t. The constructor
 * copies each native counter into a final field. It derives the two free-space values and raises
 * the three size stages so that they never increase from original to postDedup. The getters only
 * return these stored values, and nothing reads the native struct after construction, so later
 * changes to it are not seen here.
 */
package org.jvnet.solaris.libzfs;

import org.jvnet.solaris.libzfs.jna.zfs_spaceused_arg_t;

public class ZPoolSpaceInfo {

    /**
     * Size before compression and dedup; after construction it is never below postCompression.
     */
    private final long original;
    /**
     * After construction it is never below postDedup.
     */
    private final long postCompression;
    private final long postDedup;
    private final long data;
    private final long snapshot;
    private final long reserved;
    private final long reclaimable;
    private final long used;
    private final long total;
    /**
     * Derived as total minus used rather than read from the native struct, with no floor at zero.
     */
    private final long available;
    private final long allocatedMeta;
    private final long totalMeta;
    /**
     * Derived as totalMeta minus allocatedMeta, the same way as available.
     */
    private final long availableMeta;
    private final long reclaimableMeta;
    private final long reqondisk;
    private final long deflateRatio;
    private final long actualFreeSpace;
    private final long recompactionPercentage;
    private final long runwayUsed;
    private final long runwayLength;
    private final long slop;
    private final long dataRisk;
    private final long spaceZeroTime;
    private final long currentMetaPartitionSize;
    private final long metaCopies;
    private final long metaDeflateRatio;
    private final long metaFreeSpace;
    private final long metaRecompactionPercentage;
    private final long metaRunwayUsed;
    private final long metaRunwayLength;
    private final long metaSlop;
    private final long metaRisk;
    private final long metaSpaceZeroTime;

    /**
     * Every field is filled from zsu in this one pass, and zsu must be non-null because its fields
     * are read directly.
     */
    public ZPoolSpaceInfo(zfs_spaceused_arg_t zsu) {
        // data
        this.postDedup = zsu.su_dedupto;
        // Clamps upward so that postCompression >= postDedup, e.g. su_dedupto 100 with su_compto
        // 80 gives postCompression 100.
        if (zsu.su_compto < this.postDedup) {
            this.postCompression = this.postDedup;
        } else {
            this.postCompression = zsu.su_compto;
        }
        // Same clamp one stage up, giving original >= postCompression >= postDedup; with
        // postCompression 100, su_origdata 150 stays 150 while su_origdata 90 becomes 100.
        if (zsu.su_origdata < this.postCompression) {
            this.original = this.postCompression;
        } else {
            this.original = zsu.su_origdata;
        }
        this.data = zsu.su_data;
        this.snapshot = zsu.su_snap;
        this.reserved = zsu.su_resv;
        this.reclaimable = zsu.su_normtoreclaim;
        this.used = zsu.su_used;
        this.total = zsu.su_total;
        // Example: total 1000 and used 400 give available 600; used 1200 would give -200.
        this.available = this.total - this.used;

        // meta
        this.allocatedMeta = zsu.su_metaalloc;
        this.totalMeta = zsu.su_metatotal;
        // Example: su_metatotal 500 and su_metaalloc 120 give availableMeta 380.
        this.availableMeta = this.totalMeta - this.allocatedMeta;
        this.reclaimableMeta = zsu.su_metatoreclaim;
        this.reqondisk = zsu.su_reqondisk;
        this.deflateRatio = zsu.su_normdeflateratio;
        this.actualFreeSpace = zsu.su_normphyfree;
        this.recompactionPercentage = zsu.su_normrecmphint;
        this.runwayUsed = zsu.su_normrunwayused;
        this.runwayLength = zsu.su_normrunway;
        this.slop = zsu.su_normslop;
        this.dataRisk = zsu.su_normrisk;
        this.spaceZeroTime = zsu.su_normztime;
        this.currentMetaPartitionSize = zsu.su_metatmptotal;
        this.metaCopies = zsu.su_metacopies;
        this.metaDeflateRatio = zsu.su_metadeflateratio;
        this.metaFreeSpace = zsu.su_metaphyfree;
        this.metaRecompactionPercentage = zsu.su_metarecmphint;
        this.metaRunwayUsed = zsu.su_metarunwayused;
        this.metaRunwayLength = zsu.su_metarunway;
        this.metaSlop = zsu.su_metaslop;
        this.metaRisk = zsu.su_metarisk;
        this.metaSpaceZeroTime = zsu.su_metaztime;
    }

    /**
     * May be larger than su_origdata because of the clamp in the constructor.
     */
    public long getOriginal() {
        return original;
    }

    /**
     * May be larger than su_compto because of the clamp in the constructor.
     */
    public long getPostCompression() {
        return postCompression;
    }

    public long getPostDedup() {
        return postDedup;
    }

    public long getData() {
        return data;
    }

    public long getSnapshot() {
        return snapshot;
    }

    public long getReserved() {
        return reserved;
    }

    public long getReclaimable() {
        return reclaimable;
    }

    public long getUsed() {
        return used;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Returns the difference computed in the constructor, not a native field.
     */
    public long getAvailable() {
        return available;
    }

    public long getAllocatedMeta() {
        return allocatedMeta;
    }

    public long getTotalMeta() {
        return totalMeta;
    }

    /**
     * Returns the difference computed in the constructor, not a native field.
     */
    public long getAvailableMeta() {
        return availableMeta;
    }

    public long getReclaimableMeta() {
        return reclaimableMeta;
    }

    public long getReqondisk() {
        return reqondisk;
    }

    public long getDeflateRatio() {
        return deflateRatio;
    }

    public long getActualFreeSpace() {
        return actualFreeSpace;
    }

    public long getRecompactionPercentage() {
        return recompactionPercentage;
    }

    public long getRunwayUsed() {
        return runwayUsed;
    }

    public long getRunwayLength() {
        return runwayLength;
    }

    public long getDataRisk() {
        return dataRisk;
    }

    public long getCurrentMetaPartitionSize() {
        return currentMetaPartitionSize;
    }

    public long getMetaCopies() {
        return metaCopies;
    }

    public long getMetaDeflateRatio() {
        return metaDeflateRatio;
    }

    public long getMetaFreeSpace() {
        return metaFreeSpace;
    }

    public long getMetaRecompactionPercentage() {
        return metaRecompactionPercentage;
    }

    public long getMetaRunwayUsed() {
        return metaRunwayUsed;
    }

    public long getMetaRunwayLength() {
        return metaRunwayLength;
    }

    public long getMetaSlop() {
        return metaSlop;
    }

    public long getMetaRisk() {
        return metaRisk;
    }

    public long getMetaSpaceZeroTime() {
        return metaSpaceZeroTime;
    }

    /**
     * Sits after the meta getters but returns the data-side copy of su_normslop.
     */
    public long getSlop() {
        return slop;
    }

    /**
     * Returns the data-side su_normztime, not metaSpaceZeroTime.
     */
    public long getSpaceZeroTime() {
        return spaceZeroTime;
    }

}
