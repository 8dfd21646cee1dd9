/*
 * Holds a flat snapshot of space figures for one named object as a mutable bean, and can fill
 * itself from a ZfsObjectSpaceInfo. Callers either set values one at a time through the setters or
 * call copyContents once, which overwrites every field with the source's current getter values. No
 * field is derived from another: each getter returns what was last stored, and no setter checks
 * range, sign or null. Defaults differ by group, so a fresh instance reports zeros for the first
 * group and null for the later ones until something writes them.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;

/**
 * Implements IntellicareDataObject typed to ZfsObjectSpaceInfo, which fixes the parameter type of
 * copyContents; no serialVersionUID is declared, and the annotation only silences the warning
 * about that.
 */
@SuppressWarnings("serial")
public class IC_ZfsObjectSpaceInfo implements IntellicareDataObject<ZfsObjectSpaceInfo> {
	/**
	 * Starts as the empty string rather than null, so reading the name of an unfilled instance
	 * gives "" instead of null; the setter or copyContents can still store null.
	 */
	private String objectName = "";
	/**
	 * This and the following Doubles through allReservedSpace start at 0.0, so a fresh instance
	 * reads 0.0 for them; being boxed they can still be set to null, and copyContents stores null
	 * whenever the matching source getter returns null.
	 */
	private Double allocatedSpace = 0.0;
	private Double quota = 0.0;
	private Double refreservation = 0.0;
	private Double availableSpace = 0.0;
	private Double usedSpace = 0.0;
	private Double snapShotSpace = 0.0;
	private Double datasetSpace = 0.0;
	private Double childrenSpace = 0.0;
	private Double refreservationSpace = 0.0;
	private Double postCompressionDataSize = 0.0;
	private Double compressionSaving = 0.0;
	private Double dedupSaving = 0.0;
	private Double thinSaving = 0.0;
	private Double allSnapshotSpace = 0.0;
	private Double allDatasetSpace = 0.0;
	private Double allReservedSpace = 0.0;
	/**
	 * The only primitive numeric field, so unlike the Doubles it can never hold null and reads 0
	 * until set.
	 */
	private int numAutohomeUsers = 0;
	/**
	 * Kept as text, unlike the neighbouring Double sizes; nothing here parses or formats it, and
	 * it starts null.
	 */
	private String totalMetaSize;
	private String allocatedMetaSize;

	/**
	 * From here to the end of the field list no initializer is given, so each reads null until
	 * set. Example: on a new instance getQuota() returns 0.0 but getTotalSpace() returns null, so
	 * a caller that unboxes it for arithmetic must check first.
	 */
	private Double reclaimableSpace;
	private Double reclaimableMetaSpace;
	
	private Double totalSpace;
	private Double reqondisk;
	private Double deflateRatio;
	private Double actualFreeSpace;
	private Double recompactionPercentage;
	private Double runwayUsed;
	private Double runwayLength;
	private Double slop;
	private Double dataRisk;
	private Double spaceZeroTime;
	
	// Meta partition data
	private Double currentMetaPartitionSize;
	/**
	 * Typed as Double like its neighbours, so the value is stored exactly as given, fractions
	 * included.
	 */
	private Double metaCopies;
	private Double metaDeflateRatio;
	private Double metaFreeSpace;
	private Double metaRecompactionPercentage;
	private Double metaRunwayUsed;
	private Double metaRunwayLength;
	private Double metaSlop;
	private Double metaRisk;
	private Double metaSpaceZeroTime;
	
	
	/**
	 * Each accessor pair below stores and returns the reference unchanged; since Double and String
	 * are immutable, handing them out cannot let outside code change this object's state.
	 */
	public String getObjectName() {
		return objectName;
	}
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	public Double getAllocatedSpace() {
		return allocatedSpace;
	}
	public void setAllocatedSpace(Double allocatedSpace) {
		this.allocatedSpace = allocatedSpace;
	}
	public Double getQuota() {
		return quota;
	}
	public void setQuota(Double quota) {
		this.quota = quota;
	}
	public Double getRefreservation() {
		return refreservation;
	}
	public void setRefreservation(Double refreservation) {
		this.refreservation = refreservation;
	}
	public Double getAvailableSpace() {
		return availableSpace;
	}
	public void setAvailableSpace(Double availableSpace) {
		this.availableSpace = availableSpace;
	}
	public Double getUsedSpace() {
		return usedSpace;
	}
	public void setUsedSpace(Double usedSpace) {
		this.usedSpace = usedSpace;
	}
	public Double getSnapShotSpace() {
		return snapShotSpace;
	}
	public void setSnapShotSpace(Double snapShotSpace) {
		this.snapShotSpace = snapShotSpace;
	}
	public Double getDatasetSpace() {
		return datasetSpace;
	}
	public void setDatasetSpace(Double datasetSpace) {
		this.datasetSpace = datasetSpace;
	}
	public Double getChildrenSpace() {
		return childrenSpace;
	}
	public void setChildrenSpace(Double childrenSpace) {
		this.childrenSpace = childrenSpace;
	}
	public Double getRefreservationSpace() {
		return refreservationSpace;
	}
	public void setRefreservationSpace(Double refreservationSpace) {
		this.refreservationSpace = refreservationSpace;
	}
	public Double getPostCompressionDataSize() {
		return postCompressionDataSize;
	}
	public void setPostCompressionDataSize(Double postCompressionDataSize) {
		this.postCompressionDataSize = postCompressionDataSize;
	}
	public Double getCompressionSaving() {
		return compressionSaving;
	}
	public void setCompressionSaving(Double compressionSaving) {
		this.compressionSaving = compressionSaving;
	}
	public Double getDedupSaving() {
		return dedupSaving;
	}
	public void setDedupSaving(Double dedupSaving) {
		this.dedupSaving = dedupSaving;
	}
	public Double getThinSaving() {
		return thinSaving;
	}
	public void setThinSaving(Double thinSaving) {
		this.thinSaving = thinSaving;
	}
	public Double getAllSnapshotSpace() {
		return allSnapshotSpace;
	}
	public void setAllSnapshotSpace(Double allSnapshotSpace) {
		this.allSnapshotSpace = allSnapshotSpace;
	}
	public Double getAllDatasetSpace() {
		return allDatasetSpace;
	}
	public void setAllDatasetSpace(Double allDatasetSpace) {
		this.allDatasetSpace = allDatasetSpace;
	}
	public Double getAllReservedSpace() {
		return allReservedSpace;
	}
	public void setAllReservedSpace(Double allReservedSpace) {
		this.allReservedSpace = allReservedSpace;
	}
	/**
	 * Returns the primitive, so a caller never has to guard against null here, unlike the Double
	 * getters.
	 */
	public int getNumAutohomeUsers() {
		return numAutohomeUsers;
	}
	public void setNumAutohomeUsers(int numAutohomeUsers) {
		this.numAutohomeUsers = numAutohomeUsers;
	}
	/**
	 * Hands back the stored text as is; it may be null on an instance that was never set or
	 * copied.
	 */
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
	public Double getReclaimableSpace() {
		return reclaimableSpace;
	}
	public void setReclaimableSpace(Double reclaimableSpace) {
		this.reclaimableSpace = reclaimableSpace;
	}
	public Double getReclaimableMetaSpace() {
		return reclaimableMetaSpace;
	}
	public void setReclaimableMetaSpace(Double reclaimableMetaSpace) {
		this.reclaimableMetaSpace = reclaimableMetaSpace;
	}
	public Double getTotalSpace() {
		return totalSpace;
	}
	public void setTotalSpace(Double totalSpace) {
		this.totalSpace = totalSpace;
	}
	public Double getReqondisk() {
		return reqondisk;
	}
	public void setReqondisk(Double reqondisk) {
		this.reqondisk = reqondisk;
	}
	public Double getDeflateRatio() {
		return deflateRatio;
	}
	public void setDeflateRatio(Double deflateRatio) {
		this.deflateRatio = deflateRatio;
	}
	public Double getActualFreeSpace() {
		return actualFreeSpace;
	}
	public void setActualFreeSpace(Double actualFreeSpace) {
		this.actualFreeSpace = actualFreeSpace;
	}
	public Double getRecompactionPercentage() {
		return recompactionPercentage;
	}
	public void setRecompactionPercentage(Double recompactionPercentage) {
		this.recompactionPercentage = recompactionPercentage;
	}
	public Double getRunwayUsed() {
		return runwayUsed;
	}
	public void setRunwayUsed(Double runwayUsed) {
		this.runwayUsed = runwayUsed;
	}
	public Double getRunwayLength() {
		return runwayLength;
	}
	public void setRunwayLength(Double runwayLength) {
		this.runwayLength = runwayLength;
	}
	public Double getSlop() {
		return slop;
	}
	public void setSlop(Double slop) {
		this.slop = slop;
	}
	public Double getDataRisk() {
		return dataRisk;
	}
	public void setDataRisk(Double dataRisk) {
		this.dataRisk = dataRisk;
	}
	public Double getSpaceZeroTime() {
		return spaceZeroTime;
	}
	public void setSpaceZeroTime(Double spaceZeroTime) {
		this.spaceZeroTime = spaceZeroTime;
	}
	public Double getCurrentMetaPartitionSize() {
		return currentMetaPartitionSize;
	}
	public void setCurrentMetaPartitionSize(Double currentMetaPartitionSize) {
		this.currentMetaPartitionSize = currentMetaPartitionSize;
	}
	public Double getMetaCopies() {
		return metaCopies;
	}
	public void setMetaCopies(Double metaCopies) {
		this.metaCopies = metaCopies;
	}
	public Double getMetaDeflateRatio() {
		return metaDeflateRatio;
	}
	public void setMetaDeflateRatio(Double metaDeflateRatio) {
		this.metaDeflateRatio = metaDeflateRatio;
	}
	public Double getMetaFreeSpace() {
		return metaFreeSpace;
	}
	public void setMetaFreeSpace(Double metaFreeSpace) {
		this.metaFreeSpace = metaFreeSpace;
	}
	public Double getMetaRecompactionPercentage() {
		return metaRecompactionPercentage;
	}
	public void setMetaRecompactionPercentage(Double metaRecompactionPercentage) {
		this.metaRecompactionPercentage = metaRecompactionPercentage;
	}
	public Double getMetaRunwayUsed() {
		return metaRunwayUsed;
	}
	public void setMetaRunwayUsed(Double metaRunwayUsed) {
		this.metaRunwayUsed = metaRunwayUsed;
	}
	public Double getMetaRunwayLength() {
		return metaRunwayLength;
	}
	public void setMetaRunwayLength(Double metaRunwayLength) {
		this.metaRunwayLength = metaRunwayLength;
	}
	public Double getMetaSlop() {
		return metaSlop;
	}
	public void setMetaSlop(Double metaSlop) {
		this.metaSlop = metaSlop;
	}
	public Double getMetaRisk() {
		return metaRisk;
	}
	public void setMetaRisk(Double metaRisk) {
		this.metaRisk = metaRisk;
	}
	public Double getMetaSpaceZeroTime() {
		return metaSpaceZeroTime;
	}
	public void setMetaSpaceZeroTime(Double metaSpaceZeroTime) {
		this.metaSpaceZeroTime = metaSpaceZeroTime;
	}
	/**
	 * Copies all 42 fields, in declaration order, replacing whatever was there, including the
	 * non-null defaults; values are taken by reference from the source getters. A null obj throws
	 * NullPointerException on the first getter call, before any field has changed. Example: a
	 * source with quota null and usedSpace 5.0 leaves getQuota() returning null and getUsedSpace()
	 * returning 5.0.
	 */
	@Override
	public void copyContents(ZfsObjectSpaceInfo obj) {
		this.objectName = obj.getObjectName();
		this.allocatedSpace = obj.getAllocatedSpace();
		this.quota = obj.getQuota();
		this.refreservation = obj.getRefreservation();
		this.availableSpace = obj.getAvailableSpace();
		this.usedSpace = obj.getUsedSpace();
		this.snapShotSpace = obj.getSnapShotSpace();
		this.datasetSpace = obj.getDatasetSpace();
		this.childrenSpace = obj.getChildrenSpace();
		this.refreservationSpace = obj.getRefreservationSpace();
		this.postCompressionDataSize = obj.getPostCompressionDataSize();
		this.compressionSaving = obj.getCompressionSaving();
		this.dedupSaving = obj.getDedupSaving();
		this.thinSaving = obj.getThinSaving();
		this.allSnapshotSpace = obj.getAllSnapshotSpace();
		this.allDatasetSpace = obj.getAllDatasetSpace();
		this.allReservedSpace = obj.getAllReservedSpace();
		this.numAutohomeUsers = obj.getNumAutohomeUsers();
		this.totalMetaSize = obj.getTotalMetaSize();
		this.allocatedMetaSize = obj.getAllocatedMetaSize();
		this.reclaimableSpace = obj.getReclaimableSpace();
		this.reclaimableMetaSpace = obj.getReclaimableMetaSpace();
		this.totalSpace = obj.getTotalSpace();
		this.reqondisk = obj.getReqondisk();
		this.deflateRatio = obj.getDeflateRatio();
		this.actualFreeSpace = obj.getActualFreeSpace();
		this.recompactionPercentage = obj.getRecompactionPercentage();
		this.runwayUsed = obj.getRunwayUsed();
		this.runwayLength = obj.getRunwayLength();
		this.slop = obj.getSlop();
		this.dataRisk = obj.getDataRisk();
		this.spaceZeroTime = obj.getSpaceZeroTime();
		// The meta partition group is copied last, matching its place in the field list; a field
		// added to the class also needs a line in this method, otherwise copyContents leaves it
		// holding its previous value.
		this.currentMetaPartitionSize = obj.getCurrentMetaPartitionSize();
		this.metaCopies = obj.getMetaCopies();
		this.metaDeflateRatio = obj.getMetaDeflateRatio();
		this.metaFreeSpace = obj.getMetaFreeSpace();
		this.metaRecompactionPercentage = obj.getMetaRecompactionPercentage();
		this.metaRunwayUsed = obj.getMetaRunwayUsed();
		this.metaRunwayLength = obj.getMetaRunwayLength();
		this.metaSlop = obj.getMetaSlop();
		this.metaRisk = obj.getMetaRisk();
		// Last assignment; the method returns nothing, and on the source only getters are called.
		this.metaSpaceZeroTime = obj.getMetaSpaceZeroTime();
	}	
}
