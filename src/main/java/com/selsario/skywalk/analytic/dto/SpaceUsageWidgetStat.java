package com.selsario.skywalk.analytic.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class SpaceUsageWidgetStat extends BaseDomain {
    private static final long serialVersionUID = 1L;
    
    /**
     * Constants are declared from NORMAL to STORAGE_FULL. Reordering them changes ordinal() and
     * compareTo results. Renaming one, including the THREASHOLD spelling, changes the name Jackson
     * writes by default.
     */
    public enum SpaceUsageLevelIndicator {
        NORMAL, WARNING_THREASHOLD_REACHED, CRITICAL_THREASHOLD_REACHED, STORAGE_FULL
    }

    /**
     * All sizes, ratios and percentages default to 0, so an unset value cannot be told apart from
     * a real zero. This class fixes no unit for the sizes.
     */
    private double totalSize = 0.0;
    private double freeSize = 0;
    private double usedSize = 0;
    /**
     * Stored as given, not computed from usedSize and totalSize. The setters do nothing to keep
     * these four size fields consistent with each other.
     */
    private double usedSizePercentage = 0.0;
    
    /**
     * The measurement of how much data was reduced from one capacity unit of raw 
     * storage capacity to another unit of effective storage.
     */
    private double dataReductionRatio = 0.0;
    /**
     * Percentage of data that has been saved in the storage pool because of the use of compression.
     */
    private double compressedDataPercentage = 0.0;
    /**
     * percentage of storage capacity we've saved through the use of deduplication.
     */
    private double dedupedDataPercentage = 0.0;
    /**
     * the amount of storage saved by using various data reduction features such as deduplication and compression.
     */
    private double savingPercentage = 0.0;

    /**
     * Defaults to NORMAL and is never updated from the sizes here. Whoever fills the object must
     * set it.
     */
    private SpaceUsageLevelIndicator spaceUsageLevelIndicator = SpaceUsageLevelIndicator.NORMAL;
    
    /**
     * PoolSpaceUsageWidgetStat overrides both accessors with its own field. For that subclass this
     * field is never written through them.
     */
    private boolean legacyRaid;
    
    public SpaceUsageWidgetStat() {
    	super();
    }
	
	public double getTotalSize() {
		return totalSize;
	}
	
	public void setTotalSize(double totalSize) {
		this.totalSize = totalSize;
	}
	
	public double getFreeSize() {
		return freeSize;
	}
	
	public void setFreeSize(double freeSize) {
		this.freeSize = freeSize;
	}
	
	public double getUsedSize() {
		return usedSize;
	}
	
	public void setUsedSize(double usedSize) {
		this.usedSize = usedSize;
	}
	
	public double getUsedSizePercentage() {
		return usedSizePercentage;
	}
	
	public void setUsedSizePercentage(double usedSizePercentage) {
		this.usedSizePercentage = usedSizePercentage;
	}
	
	public double getDataReductionRatio() {
		return dataReductionRatio;
	}
	
	public void setDataReductionRatio(double dataReductionRatio) {
		this.dataReductionRatio = dataReductionRatio;
	}
	
	public double getSavingPercentage() {
		return savingPercentage;
	}
	
	public void setSavingPercentage(double savingPercentage) {
		this.savingPercentage = savingPercentage;
	}

	public SpaceUsageLevelIndicator getSpaceUsageLevelIndicator() {
		return spaceUsageLevelIndicator;
	}

	public void setSpaceUsageLevelIndicator(SpaceUsageLevelIndicator spaceUsageLevelIndicator) {
		this.spaceUsageLevelIndicator = spaceUsageLevelIndicator;
	}

	public double getCompressedDataPercentage() {
		return compressedDataPercentage;
	}

	public void setCompressedDataPercentage(double compressedDataPercentage) {
		this.compressedDataPercentage = compressedDataPercentage;
	}

	public double getDedupedDataPercentage() {
		return dedupedDataPercentage;
	}

	public void setDedupedDataPercentage(double dedupedDataPercentage) {
		this.dedupedDataPercentage = dedupedDataPercentage;
	}
	
    public boolean isLegacyRaid() {
    	return legacyRaid;
    }
    
    public void setLegacyRaid(boolean legacyRaid) {
    	this.legacyRaid = legacyRaid;
    }
}
