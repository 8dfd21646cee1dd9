package com.selsario.skywalk.project.dto;

import java.io.Serializable;

public class ZfsObjectSpaceInfo implements Serializable {
	
	/**
	 * Changing this value makes ZfsObjectSpaceInfo instances serialized under the current value
	 * fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -4939727379791742569L;
	
	/**
	 * The fields from here through allReservedSpace start at "" or 0.0, so their getters return a
	 * value rather than null until a setter replaces it.
	 */
	private String objectName = "" ;
	private Double allocatedSpace = 0.0 ;
	private Double quota = 0.0;
	private Double refreservation = 0.0;
	
	private Double availableSpace = 0.0 ;
	private Double usedSpace = 0.0 ;
	private Double snapShotSpace = 0.0 ;
	private Double datasetSpace = 0.0 ;
	private Double childrenSpace = 0.0 ;
	/**
	 * This is independent of refreservation above. Each has its own setter, and setting one never
	 * updates the other.
	 */
	private Double refreservationSpace = 0.0 ;
	
	private Double postCompressionDataSize = 0.0 ;
	private Double compressionSaving = 0.0 ;
	private Double dedupSaving = 0.0 ;
	private Double thinSaving = 0.0 ;
	
	private Double allSnapshotSpace = 0.0;
	private Double allDatasetSpace = 0.0;
	private Double allReservedSpace = 0.0;
	
	/**
	 * A primitive int, so it reads 0 until set and can never be null.
	 */
	private int numAutohomeUsers = 0;
	
	/**
	 * These meta sizes are held as text, unlike the Double fields. Any arithmetic with them needs
	 * parsing first, and they stay null until set.
	 */
	private String totalMetaSize;
	private String allocatedMetaSize;

    /**
     * The fields from here on have no initializer, so their getters return null until set.
     * Unboxing such a value to double throws NullPointerException.
     */
    private Double volSize;
    private Double reclaimableSpace;
    private Double reclaimableMetaSpace;
    private Double totalSpace;
    private Double reqondisk;
    /**
     * Each data-side field from deflateRatio to spaceZeroTime has a meta counterpart below, with
     * metaFreeSpace pairing with actualFreeSpace and metaRisk with dataRisk. Each pair is set
     * separately, and one is never derived from the other.
     */
    private Double deflateRatio;
    private Double actualFreeSpace;
    private Double recompactionPercentage;
    private Double runwayUsed;
    private Double runwayLength;
    private Double slop;
    private Double dataRisk;
    private Double spaceZeroTime;
    private Double currentMetaPartitionSize;
    private Double metaCopies;
    private Double metaDeflateRatio;
    private Double metaFreeSpace;
    private Double metaRecompactionPercentage;
    private Double metaRunwayUsed;
    private Double metaRunwayLength;
    private Double metaSlop;
    private Double metaRisk;
    private Double metaSpaceZeroTime;

	public int getNumAutohomeUsers() {
        return numAutohomeUsers;
    }

    public void setNumAutohomeUsers(int numAutohomeUsers) {
        this.numAutohomeUsers = numAutohomeUsers;
    }

    /**
     * Leaves every field at its declared default: zero or empty for the fields above
     * numAutohomeUsers, and null for volSize onward.
     */
    public ZfsObjectSpaceInfo() {
	}

    public Double getUsedSpace() {
		return usedSpace;
	}

	public void setUsedSpace(Double usedSpace) {
		// This accepts null, which replaces the 0.0 default. getUsedSpace then returns null. The
		// same applies to every zero-initialized Double setter here.
		this.usedSpace = usedSpace;
	}

	public Double getAvailableSpace() {
		return availableSpace;
	}

	public void setAvailableSpace(Double availableSpace) {
		this.availableSpace = availableSpace;
	}

	public void setQuota(Double quota) {
	    // No bound is checked, so a negative or null quota is stored as given.
	    this.quota = quota;
	}
	
	public Double getQuota() {
	    return quota;
	}
	
	public void setSnapShotSpace(Double snapShotSpace) {
		this.snapShotSpace = snapShotSpace;
	}

	public Double getSnapShotSpace() {
		return snapShotSpace;
	}

	public void setDatasetSpace(Double datasetSpace) {
		this.datasetSpace = datasetSpace;
	}

	public Double getDatasetSpace() {
		return datasetSpace;
	}

	public void setChildrenSpace(Double childrenSpace) {
		this.childrenSpace = childrenSpace;
	}

	public Double getChildrenSpace() {
		return childrenSpace;
	}

	public void setRefreservationSpace(Double refReservationSpace) {
		this.refreservationSpace = refReservationSpace;
	}

	public Double getRefreservationSpace() {
		return refreservationSpace;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setAllocatedSpace(Double allocatedSpace) {
		this.allocatedSpace = allocatedSpace;
	}

	public Double getAllocatedSpace() {
		return allocatedSpace;
	}

	public void setCompressionSaving(Double compressionSaving) {
		this.compressionSaving = compressionSaving;
	}

	public Double getCompressionSaving() {
		return compressionSaving;
	}

	public void setDedupSaving(Double dedupSaving) {
		this.dedupSaving = dedupSaving;
	}

	public Double getDedupSaving() {
		return dedupSaving;
	}

	public void setThinSaving(Double thinSaving) {
		this.thinSaving = thinSaving;
	}

	public Double getThinSaving() {
		return thinSaving;
	}

    public void setRefreservation(Double refreservation) {
        this.refreservation = refreservation;
    }

    public Double getRefreservation() {
        return refreservation;
    }

	public void setPostCompressionDataSize(Double postCompressionDataSize) {
		this.postCompressionDataSize  = postCompressionDataSize;
	}

	public Double getPostCompressionDataSize() {
		return postCompressionDataSize;
	}

	public void setAllSnapshotSpace(Double allSnapshotSpace) {
		this.allSnapshotSpace = allSnapshotSpace;
	}

	public Double getAllSnapshotSpace() {
		return allSnapshotSpace;
	}

	public void setAllDatasetSpace(Double allDatasetSpace) {
		this.allDatasetSpace = allDatasetSpace;
	}

	public Double getAllDatasetSpace() {
		return allDatasetSpace;
	}

	public void setAllReservedSpace(Double allReservedSpace) {
		this.allReservedSpace = allReservedSpace;
	}

	public Double getAllReservedSpace() {
		return allReservedSpace;
	}

	public String getTotalMetaSize() {
		return totalMetaSize;
	}

	public void setTotalMetaSize(String totalMetaSize) {
		this.totalMetaSize = totalMetaSize;
	}

	public String getAllocatedMetaSize() {
		return allocatedMetaSize;
	}

	public void setAllocatedMetaSize(String allocatedMetaSize) {
		this.allocatedMetaSize = allocatedMetaSize;
	}

	
	/**
	 * @return the volSize
	 */
	public Double getVolSize() {
		// No unit field accompanies this value, unlike Volume, where volSize is paired with
		// volSizeUnit. It also starts as null here, whereas Volume's volSize starts at 1.0.
		return volSize;
	}

	/**
	 * @param volSize the volSize to set
	 */
	public void setVolSize(Double volSize) {
		this.volSize = volSize;
	}

	/**
	 * @return the reclaimableSpace
	 */
	public Double getReclaimableSpace() {
		// This can be null when reclaimable space was never set, which is distinct from a stored
		// 0.0.
		return reclaimableSpace;
	}

	/**
	 * @param reclaimableSpace the reclaimableSpace to set
	 */
	public void setReclaimableSpace(Double reclaimableSpace) {
		this.reclaimableSpace = reclaimableSpace;
	}

	/**
	 * @return the reclaimableMetaSpace
	 */
	public Double getReclaimableMetaSpace() {
		return reclaimableMetaSpace;
	}

	/**
	 * @param reclaimableMetaSpace the reclaimableMetaSpace to set
	 */
	public void setReclaimableMetaSpace(Double reclaimableMetaSpace) {
		this.reclaimableMetaSpace = reclaimableMetaSpace;
	}

	/**
	 * @return the totalSpace
	 */
	public Double getTotalSpace() {
		return totalSpace;
	}

	/**
	 * @param totalSpace the totalSpace to set
	 */
	public void setTotalSpace(Double totalSpace) {
		this.totalSpace = totalSpace;
	}

	/**
	 * @return the reqondisk
	 */
	public Double getReqondisk() {
		return reqondisk;
	}

	/**
	 * @param reqondisk the reqondisk to set
	 */
	public void setReqondisk(Double reqondisk) {
		this.reqondisk = reqondisk;
	}

	/**
	 * @return the deflateRatio
	 */
	public Double getDeflateRatio() {
		return deflateRatio;
	}

	/**
	 * @param deflateRatio the deflateRatio to set
	 */
	public void setDeflateRatio(Double deflateRatio) {
		this.deflateRatio = deflateRatio;
	}

	/**
	 * @return the actualFreeSpace
	 */
	public Double getActualFreeSpace() {
		return actualFreeSpace;
	}

	/**
	 * @param actualFreeSpace the actualFreeSpace to set
	 */
	public void setActualFreeSpace(Double actualFreeSpace) {
		this.actualFreeSpace = actualFreeSpace;
	}

	/**
	 * @return the recompactionPercentage
	 */
	public Double getRecompactionPercentage() {
		// The percentage is stored exactly as set, with no range check, so values outside 0 to 100
		// are kept.
		return recompactionPercentage;
	}

	/**
	 * @param recompactionPercentage the recompactionPercentage to set
	 */
	public void setRecompactionPercentage(Double recompactionPercentage) {
		this.recompactionPercentage = recompactionPercentage;
	}

	/**
	 * @return the runwayUsed
	 */
	public Double getRunwayUsed() {
		return runwayUsed;
	}

	/**
	 * @param runwayUsed the runwayUsed to set
	 */
	public void setRunwayUsed(Double runwayUsed) {
		this.runwayUsed = runwayUsed;
	}

	/**
	 * @return the runwayLength
	 */
	public Double getRunwayLength() {
		return runwayLength;
	}

	/**
	 * @param runwayLength the runwayLength to set
	 */
	public void setRunwayLength(Double runwayLength) {
		this.runwayLength = runwayLength;
	}

	/**
	 * @return the dataRisk
	 */
	public Double getDataRisk() {
		return dataRisk;
	}

	/**
	 * @param dataRisk the dataRisk to set
	 */
	public void setDataRisk(Double dataRisk) {
		this.dataRisk = dataRisk;
	}

	/**
	 * @return the currentMetaPartitionSize
	 */
	public Double getCurrentMetaPartitionSize() {
		return currentMetaPartitionSize;
	}

	/**
	 * @param currentMetaPartitionSize the currentMetaPartitionSize to set
	 */
	public void setCurrentMetaPartitionSize(Double currentMetaPartitionSize) {
		this.currentMetaPartitionSize = currentMetaPartitionSize;
	}

	/**
	 * @return the metaCopies
	 */
	public Double getMetaCopies() {
		return metaCopies;
	}

	/**
	 * @param metaCopies the metaCopies to set
	 */
	public void setMetaCopies(Double metaCopies) {
		this.metaCopies = metaCopies;
	}

	/**
	 * @return the metaDeflateRatio
	 */
	public Double getMetaDeflateRatio() {
		return metaDeflateRatio;
	}

	/**
	 * @param metaDeflateRatio the metaDeflateRatio to set
	 */
	public void setMetaDeflateRatio(Double metaDeflateRatio) {
		this.metaDeflateRatio = metaDeflateRatio;
	}

	/**
	 * @return the metaFreeSpace
	 */
	public Double getMetaFreeSpace() {
		return metaFreeSpace;
	}

	/**
	 * @param metaFreeSpace the metaFreeSpace to set
	 */
	public void setMetaFreeSpace(Double metaFreeSpace) {
		this.metaFreeSpace = metaFreeSpace;
	}

	/**
	 * @return the metaRecompactionPercentage
	 */
	public Double getMetaRecompactionPercentage() {
		return metaRecompactionPercentage;
	}

	/**
	 * @param metaRecompactionPercentage the metaRecompactionPercentage to set
	 */
	public void setMetaRecompactionPercentage(Double metaRecompactionPercentage) {
		this.metaRecompactionPercentage = metaRecompactionPercentage;
	}

	/**
	 * @return the metaRunwayUsed
	 */
	public Double getMetaRunwayUsed() {
		return metaRunwayUsed;
	}

	/**
	 * @param metaRunwayUsed the metaRunwayUsed to set
	 */
	public void setMetaRunwayUsed(Double metaRunwayUsed) {
		this.metaRunwayUsed = metaRunwayUsed;
	}

	/**
	 * @return the metaRunwayLength
	 */
	public Double getMetaRunwayLength() {
		return metaRunwayLength;
	}

	/**
	 * @param metaRunwayLength the metaRunwayLength to set
	 */
	public void setMetaRunwayLength(Double metaRunwayLength) {
		this.metaRunwayLength = metaRunwayLength;
	}

	/**
	 * @return the metaRisk
	 */
	public Double getMetaRisk() {
		return metaRisk;
	}

	/**
	 * @param metaRisk the metaRisk to set
	 */
	public void setMetaRisk(Double metaRisk) {
		this.metaRisk = metaRisk;
	}

	/**
	 * @return the metaSpaceZeroTime
	 */
	public Double getMetaSpaceZeroTime() {
		return metaSpaceZeroTime;
	}

	/**
	 * @param metaSpaceZeroTime the metaSpaceZeroTime to set
	 */
	public void setMetaSpaceZeroTime(Double metaSpaceZeroTime) {
		this.metaSpaceZeroTime = metaSpaceZeroTime;
	}

	/**
	 * @return the metaSlop
	 */
	public Double getMetaSlop() {
		return metaSlop;
	}

	/**
	 * @param metaSlop the metaSlop to set
	 */
	public void setMetaSlop(Double metaSlop) {
		this.metaSlop = metaSlop;
	}

	/**
	 * @return the slop
	 */
	public Double getSlop() {
		return slop;
	}

	/**
	 * @param slop the slop to set
	 */
	public void setSlop(Double slop) {
		this.slop = slop;
	}

	/**
	 * @return the spaceZeroTime
	 */
	public Double getSpaceZeroTime() {
		return spaceZeroTime;
	}

	/**
	 * @param spaceZeroTime the spaceZeroTime to set
	 */
	public void setSpaceZeroTime(Double spaceZeroTime) {
		this.spaceZeroTime = spaceZeroTime;
	}
}
