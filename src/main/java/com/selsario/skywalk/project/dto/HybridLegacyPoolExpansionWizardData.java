/*
 * Holds expansion-wizard data for a legacy hybrid pool, typed on a distribution that covers data,
 * meta and read/write cache disks. It extends the generic expansion data directly rather than the
 * hybrid class, so it keeps its own meta-disk fields plus the pool's current read/write cache
 * size. Numeric fields default to zero until set, and no units are stated.
 */
package com.selsario.skywalk.project.dto;

public class HybridLegacyPoolExpansionWizardData extends PoolExpansionWizardData<DataMetaAndRWCacheDisksDistribution> {

    private int totalMetaDisksCount;
    private double metaDiskSize;
    private double poolCurrentMetaSize;
    private double poolCurrentRWCacheSize;

    /**
     * Runs after the parent constructor, so the pool type is "HYBRID_LEGACY" once construction
     * ends.
     */
    public HybridLegacyPoolExpansionWizardData() {
        setPoolType("HYBRID_LEGACY");
    }

    public int getTotalMetaDisksCount() {
        return totalMetaDisksCount;
    }

    public void setTotalMetaDisksCount(int totalMetaDisksCount) {
        this.totalMetaDisksCount = totalMetaDisksCount;
    }

    public double getMetaDiskSize() {
        return metaDiskSize;
    }

    public void setMetaDiskSize(double metaDiskSize) {
        this.metaDiskSize = metaDiskSize;
    }

    public double getPoolCurrentMetaSize() {
        return poolCurrentMetaSize;
    }

    public void setPoolCurrentMetaSize(double poolCurrentMetaSize) {
        this.poolCurrentMetaSize = poolCurrentMetaSize;
    }

    public double getPoolCurrentRWCacheSize() {
        return poolCurrentRWCacheSize;
    }

    public void setPoolCurrentRWCacheSize(double poolCurrentRWCacheSize) {
        this.poolCurrentRWCacheSize = poolCurrentRWCacheSize;
    }

}
