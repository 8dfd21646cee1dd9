/*
 * Extends the general space-usage statistics with per-pool figures: a pool name, data amounts
 * before and after compression and deduplication, data and snapshot space, metadata space totals,
 * reclaimable amounts, and a separate usage level for metadata space. Every field is set and read
 * through a plain accessor. Nothing here derives one figure from another or checks that the
 * figures agree. The class also stores the legacy RAID flag in its own field instead of the
 * superclass's.
 */
package com.selsario.skywalk.analytic.dto;

public class PoolSpaceUsageWidgetStat extends SpaceUsageWidgetStat {
    private static final long serialVersionUID = 1L;

    /**
     * Empty rather than null by default, so the name can be concatenated or compared without a
     * null check unless setPoolName(null) is called.
     */
    private String poolName = "";
    private double originalData = 0.0;
    private double dataAftercompression = 0;
    private double dataAfterDeduplication = 0;
    private double dataSpace = 0;
    private double snapshotSpace = 0;
    
    private double totalMetaSpace = 0;
    private double allocatedMetaSpace = 0;
    private double unusedReservedSpace = 0;

    private double reclaimableSpace = 0.0;
    private double reclaimableMetaSpace = 0.0;
    
    /**
     * Tracked apart from the inherited spaceUsageLevelIndicator, and both start at NORMAL, so
     * metadata and data space can report different levels.
     */
    private SpaceUsageLevelIndicator metaSpaceUsageLevelIndicator = SpaceUsageLevelIndicator.NORMAL;
    
    /**
     * Shadows the superclass's private field of the same name; the overridden accessors below only
     * ever touch this copy.
     */
    private boolean legacyRaid;
    
    public PoolSpaceUsageWidgetStat() {
    	super();
    }
	
	public String getPoolName() {
		return poolName;
	}
	
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	
	public double getOriginalData() {
		return originalData;
	}
	
	public void setOriginalData(double originalData) {
		this.originalData = originalData;
	}
	
	public double getDataAftercompression() {
		return dataAftercompression;
	}
	
	public void setDataAftercompression(double dataAftercompression) {
		this.dataAftercompression = dataAftercompression;
	}
	
	public double getDataAfterDeduplication() {
		return dataAfterDeduplication;
	}
	
	public void setDataAfterDeduplication(double dataAfterDeduplication) {
		this.dataAfterDeduplication = dataAfterDeduplication;
	}
	
	public double getDataSpace() {
		return dataSpace;
	}
	
	public void setDataSpace(double dataSpace) {
		this.dataSpace = dataSpace;
	}
	
	public double getSnapshotSpace() {
		return snapshotSpace;
	}
	
	public void setSnapshotSpace(double snapshotSpace) {
		this.snapshotSpace = snapshotSpace;
	}

	public double getTotalMetaSpace() {
		return totalMetaSpace;
	}

	public void setTotalMetaSpace(double totalMetaSpace) {
		this.totalMetaSpace = totalMetaSpace;
	}
	public double getAllocatedMetaSpace() {
		return allocatedMetaSpace;
	}
	
	public void setAllocatedMetaSpace(double allocatedMetaSpace) {
		this.allocatedMetaSpace = allocatedMetaSpace;
	}
	
	public double getUnusedReservedSpace() {
		return unusedReservedSpace;
	}

	public void setUnusedReservedSpace(double unusedReservedSpace) {
		this.unusedReservedSpace = unusedReservedSpace;
	}

	/**
	 * @return the metaSpaceUsageLevelIndicator
	 */
	public SpaceUsageLevelIndicator getMetaSpaceUsageLevelIndicator() {
		return metaSpaceUsageLevelIndicator;
	}

	/**
	 * @param metaSpaceUsageLevelIndicator the metaSpaceUsageLevelIndicator to set
	 */
	public void setMetaSpaceUsageLevelIndicator(SpaceUsageLevelIndicator metaSpaceUsageLevelIndicator) {
		this.metaSpaceUsageLevelIndicator = metaSpaceUsageLevelIndicator;
	}	

	public double getReclaimableSpace() {
		return reclaimableSpace;
	}

	public void setReclaimableSpace(double reclaimableSpace) {
		this.reclaimableSpace = reclaimableSpace;
	}

	public double getReclaimableMetaSpace() {
		return reclaimableMetaSpace;
	}

	public void setReclaimableMetaSpace(double reclaimableMetaSpace) {
		this.reclaimableMetaSpace = reclaimableMetaSpace;
	}
        
    /**
     * Because this override reads the subclass field, a call through a SpaceUsageWidgetStat
     * reference on this object returns what this class's setter stored, while the superclass field
     * stays false.
     */
    @Override
    public boolean isLegacyRaid() {
    	return legacyRaid;
    }
    
    @Override
    public void setLegacyRaid(boolean legacyRaid) {
    	this.legacyRaid = legacyRaid;
    }
}
