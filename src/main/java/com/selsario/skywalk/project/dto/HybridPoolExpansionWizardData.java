/*
 * Holds expansion-wizard data for a hybrid pool, typed on a data-and-meta distribution, adding
 * meta disk count, per-disk meta size and the pool's current meta size. The fields are plain
 * values that default to zero until set.
 */
package com.selsario.skywalk.project.dto;

public class HybridPoolExpansionWizardData extends PoolExpansionWizardData<DataAndMetaDisksDistribution> {

    private int totalMetaDisksCount;
    private double metaDiskSize;
    private double poolCurrentMetaSize;

    /**
     * Subclasses such as the flash variant call this first and then replace the "HYBRID" tag with
     * their own.
     */
    public HybridPoolExpansionWizardData() {
        setPoolType("HYBRID");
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

}
