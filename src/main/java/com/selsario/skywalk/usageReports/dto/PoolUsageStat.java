/*
 * Holds one set of space figures for a single named pool at one statDate, as a mutable bean whose
 * only behaviour is storing and returning values. Most measures come as a group of fields: a
 * double byte count plus String fields for size, metric and a combined string. The saved and
 * meta-space measures have fewer fields. Nothing here derives one field from another or checks
 * that a group agrees with itself, so whoever fills the object must set a byte count and its
 * matching strings together. Unset doubles read as 0.0 and unset strings read as null.
 */
package com.selsario.skywalk.usageReports.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.sql.Timestamp;

public class PoolUsageStat extends BaseDomain {

	/**
	 * Serialization version kept fixed; changing it makes data serialized under the old value fail
	 * to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Plain label for the pool these figures describe; it is not checked or normalised here, so
	 * null or empty names pass through unchanged.
	 */
	private String poolName;
	/**
	 * java.sql.Timestamp is mutable, and both the setter and the getter pass the same reference
	 * through, so a caller that changes it later changes this object's date too.
	 */
	private Timestamp statDate;

	/**
	 * Byte counts are doubles, which hold whole numbers exactly only up to 2^53
	 * (9,007,199,254,740,992); larger counts round to the nearest representable value.
	 */
	private double totalPoolSizeBytes;
	/**
	 * The size, metric and string fields are stored independently of the byte count. No conversion
	 * runs between them, so setting totalPoolSizeBytes never refreshes this text.
	 */
	private String totalPoolSize;
	private String totalPoolSizeMetric;
	private String totalPoolSizeString;
	
	/**
	 * The same four-field pattern repeats for each later measure, and each group is only as
	 * consistent as the code that fills it.
	 */
	private double originalDataAndSnapSizeBytes;
	private String originalDataAndSnapSize;
	private String originalDataAndSnapSizeMetric;
	private String originalDataAndSnapSizeString;

	private double afterCompressionSizeBytes;
	private String afterCompressionSize;
	private String afterCompressionSizeMetric;
	private String afterCompressionSizeString;

	private double afterDedupSizeBytes;
	private String afterDedupSize;
	private String afterDedupSizeMetric;
	private String afterDedupSizeString;

	/**
	 * Neither the allocated nor the unused-reservation figures are checked against
	 * totalPoolSizeBytes, so a caller can store values that exceed the pool size.
	 */
	private double allocatedSizeBytes;
	private String allocatedSize;
	private String allocatedSizeMetric;
	private String allocatedSizeString;

	private double unusedReservationSizeBytes;
	private String unusedReservationSize;
	private String unusedReservationSizeMetric;
	private String unusedReservationSizeString;

	private double snapshotSizeBytes;
	private String snapshotSize;
	private String snapshotSizeMetric;
	private String snapshotSizeString;

	/**
	 * Nothing enforces that totalUsedSizeBytes equals the sum of the other measures or that it
	 * plus availableSizeBytes equals the pool size; each value is taken as given.
	 */
	private double totalUsedSizeBytes;
	private String totalUsedSize;
	private String totalUsedSizeMetric;
	private String totalUsedSizeString;
	
	/**
	 * Unlike the other groups, the saved measure has no separate size or metric field.
	 * percentSaving is plain text, and no division or rounding happens in this class, so a zero
	 * pool size cannot raise an error here.
	 */
	private double totalSavedSizeBytes;
	private String totalSavedSizeString;
	private String percentSaving;

	private double availableSizeBytes;
	private String availableSize;
	private String availableSizeMetric;
	private String availableSizeString;
	
	/**
	 * Each of the three meta-space measures has only a byte count and one string. Nothing checks
	 * that used plus free equals total.
	 */
	private double usedMetaSpaceBytes;
	private String usedMetaSpaceString;
	
	private double freeMetaSpaceBytes;
	private String freeMetaSpaceString;
	
	private double totalMetaSpaceBytes;
	private String totalMetaSpaceString;


	/**
	 * Setters accept any double, including negative values, NaN or infinity, and store it as
	 * given.
	 */
	public double getTotalSavedSizeBytes() {
		return totalSavedSizeBytes;
	}

	public void setTotalSavedSizeBytes(double totalSavedSizeBytes) {
		this.totalSavedSizeBytes = totalSavedSizeBytes;
	}

	public String getTotalSavedSizeString() {
		return totalSavedSizeString;
	}

	/**
	 * Takes the text exactly as passed, null included; no formatting is applied on the way in or
	 * out.
	 */
	public void setTotalSavedSizeString(String totalSavedSizeString) {
		this.totalSavedSizeString = totalSavedSizeString;
	}

	public String getTotalPoolSizeString() {
		return totalPoolSizeString;
	}

	public void setTotalPoolSizeString(String totalPoolSizeString) {
		this.totalPoolSizeString = totalPoolSizeString;
	}
	
	public String getOriginalDataAndSnapSizeString() {
		return originalDataAndSnapSizeString;
	}

	public void setOriginalDataAndSnapSizeString(
			String originalDataAndSnapSizeString) {
		this.originalDataAndSnapSizeString = originalDataAndSnapSizeString;
	}

	public String getAfterCompressionSizeString() {
		return afterCompressionSizeString;
	}

	public void setAfterCompressionSizeString(String afterCompressionSizeString) {
		this.afterCompressionSizeString = afterCompressionSizeString;
	}

	public String getAfterDedupSizeString() {
		return afterDedupSizeString;
	}

	public void setAfterDedupSizeString(String afterDedupSizeString) {
		this.afterDedupSizeString = afterDedupSizeString;
	}

	public String getAllocatedSizeString() {
		return allocatedSizeString;
	}

	public void setAllocatedSizeString(String allocatedSizeString) {
		this.allocatedSizeString = allocatedSizeString;
	}

	public String getUnusedReservationSizeString() {
		return unusedReservationSizeString;
	}

	public void setUnusedReservationSizeString(String unusedReservationSizeString) {
		this.unusedReservationSizeString = unusedReservationSizeString;
	}

	public String getSnapshotSizeString() {
		return snapshotSizeString;
	}

	public void setSnapshotSizeString(String snapshotSizeString) {
		this.snapshotSizeString = snapshotSizeString;
	}

	public String getTotalUsedSizeString() {
		return totalUsedSizeString;
	}

	public void setTotalUsedSizeString(String totalUsedSizeString) {
		this.totalUsedSizeString = totalUsedSizeString;
	}

	public String getAvailableSizeString() {
		return availableSizeString;
	}

	public void setAvailableSizeString(String availableSizeString) {
		this.availableSizeString = availableSizeString;
	}


	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public Timestamp getStatDate() {
		return statDate;
	}

	/**
	 * Keeps the caller's Timestamp reference rather than a copy, so later edits by the caller show
	 * through getStatDate.
	 */
	public void setStatDate(Timestamp statDate) {
		this.statDate = statDate;
	}

	public double getTotalPoolSizeBytes() {
		return totalPoolSizeBytes;
	}

	/**
	 * The byte setters do not touch the matching size, metric or string fields. A caller that
	 * updates only the count leaves the old text in place.
	 */
	public void setTotalPoolSizeBytes(double totalPoolSizeBytes) {
		this.totalPoolSizeBytes = totalPoolSizeBytes;
	}

	public String getTotalPoolSize() {
		return totalPoolSize;
	}

	public void setTotalPoolSize(String totalPoolSize) {
		this.totalPoolSize = totalPoolSize;
	}

	public String getTotalPoolSizeMetric() {
		return totalPoolSizeMetric;
	}

	public void setTotalPoolSizeMetric(String totalPoolSizeMetric) {
		this.totalPoolSizeMetric = totalPoolSizeMetric;
	}

	public double getOriginalDataAndSnapSizeBytes() {
		return originalDataAndSnapSizeBytes;
	}

	public void setOriginalDataAndSnapSizeBytes(double originalDataAndSnapSizeBytes) {
		this.originalDataAndSnapSizeBytes = originalDataAndSnapSizeBytes;
	}

	public String getOriginalDataAndSnapSize() {
		return originalDataAndSnapSize;
	}

	public void setOriginalDataAndSnapSize(String originalDataAndSnapSize) {
		this.originalDataAndSnapSize = originalDataAndSnapSize;
	}

	public String getOriginalDataAndSnapSizeMetric() {
		return originalDataAndSnapSizeMetric;
	}

	public void setOriginalDataAndSnapSizeMetric(
			String originalDataAndSnapSizeMetric) {
		this.originalDataAndSnapSizeMetric = originalDataAndSnapSizeMetric;
	}

	public double getAfterCompressionSizeBytes() {
		return afterCompressionSizeBytes;
	}

	public void setAfterCompressionSizeBytes(double afterCompressionSizeBytes) {
		this.afterCompressionSizeBytes = afterCompressionSizeBytes;
	}

	public String getAfterCompressionSize() {
		return afterCompressionSize;
	}

	public void setAfterCompressionSize(String afterCompressionSize) {
		this.afterCompressionSize = afterCompressionSize;
	}

	public String getAfterCompressionSizeMetric() {
		return afterCompressionSizeMetric;
	}

	public void setAfterCompressionSizeMetric(String afterCompressionSizeMetric) {
		this.afterCompressionSizeMetric = afterCompressionSizeMetric;
	}

	public double getAfterDedupSizeBytes() {
		return afterDedupSizeBytes;
	}

	public void setAfterDedupSizeBytes(double afterDedupSizeBytes) {
		this.afterDedupSizeBytes = afterDedupSizeBytes;
	}

	public String getAfterDedupSize() {
		return afterDedupSize;
	}

	public void setAfterDedupSize(String afterDedupSize) {
		this.afterDedupSize = afterDedupSize;
	}

	public String getAfterDedupSizeMetric() {
		return afterDedupSizeMetric;
	}

	public void setAfterDedupSizeMetric(String afterDedupSizeMetric) {
		this.afterDedupSizeMetric = afterDedupSizeMetric;
	}

	public double getAllocatedSizeBytes() {
		return allocatedSizeBytes;
	}

	public void setAllocatedSizeBytes(double allocatedSizeBytes) {
		this.allocatedSizeBytes = allocatedSizeBytes;
	}

	public String getAllocatedSize() {
		return allocatedSize;
	}

	public void setAllocatedSize(String allocatedSize) {
		this.allocatedSize = allocatedSize;
	}

	public String getAllocatedSizeMetric() {
		return allocatedSizeMetric;
	}

	public void setAllocatedSizeMetric(String allocatedSizeMetric) {
		this.allocatedSizeMetric = allocatedSizeMetric;
	}

	public double getUnusedReservationSizeBytes() {
		return unusedReservationSizeBytes;
	}

	public void setUnusedReservationSizeBytes(double unusedReservationSizeBytes) {
		this.unusedReservationSizeBytes = unusedReservationSizeBytes;
	}

	public String getUnusedReservationSize() {
		return unusedReservationSize;
	}

	public void setUnusedReservationSize(String unusedReservationSize) {
		this.unusedReservationSize = unusedReservationSize;
	}

	public String getUnusedReservationSizeMetric() {
		return unusedReservationSizeMetric;
	}

	public void setUnusedReservationSizeMetric(String unusedReservationSizeMetric) {
		this.unusedReservationSizeMetric = unusedReservationSizeMetric;
	}

	public double getSnapshotSizeBytes() {
		return snapshotSizeBytes;
	}

	public void setSnapshotSizeBytes(double snapshotSizeBytes) {
		this.snapshotSizeBytes = snapshotSizeBytes;
	}

	public String getSnapshotSize() {
		return snapshotSize;
	}

	public void setSnapshotSize(String snapshotSize) {
		this.snapshotSize = snapshotSize;
	}

	public String getSnapshotSizeMetric() {
		return snapshotSizeMetric;
	}

	public void setSnapshotSizeMetric(String snapshotSizeMetric) {
		this.snapshotSizeMetric = snapshotSizeMetric;
	}

	public double getTotalUsedSizeBytes() {
		return totalUsedSizeBytes;
	}

	public void setTotalUsedSizeBytes(double totalUsedSizeBytes) {
		this.totalUsedSizeBytes = totalUsedSizeBytes;
	}

	public String getTotalUsedSize() {
		return totalUsedSize;
	}

	public void setTotalUsedSize(String totalUsedSize) {
		this.totalUsedSize = totalUsedSize;
	}

	public String getTotalUsedSizeMetric() {
		return totalUsedSizeMetric;
	}

	public void setTotalUsedSizeMetric(String totalUsedSizeMetric) {
		this.totalUsedSizeMetric = totalUsedSizeMetric;
	}

	/**
	 * Because the percentage is held as a String, callers that sort or compare it numerically must
	 * parse it first. A null value is returned if it was never set.
	 */
	public String getPercentSaving() {
		return percentSaving;
	}

	public void setPercentSaving(String percentSaving) {
		this.percentSaving = percentSaving;
	}

	/**
	 * Returns 0.0 both when the figure was never set and when it was set to zero; the two cases
	 * cannot be told apart from this field.
	 */
	public double getAvailableSizeBytes() {
		return availableSizeBytes;
	}

	public void setAvailableSizeBytes(double availableSizeBytes) {
		this.availableSizeBytes = availableSizeBytes;
	}

	public String getAvailableSize() {
		return availableSize;
	}

	public void setAvailableSize(String availableSize) {
		this.availableSize = availableSize;
	}

	public String getAvailableSizeMetric() {
		return availableSizeMetric;
	}

	public void setAvailableSizeMetric(String availableSizeMetric) {
		this.availableSizeMetric = availableSizeMetric;
	}

	public double getUsedMetaSpaceBytes() {
		return usedMetaSpaceBytes;
	}

	public void setUsedMetaSpaceBytes(double usedMetaSpaceBytes) {
		this.usedMetaSpaceBytes = usedMetaSpaceBytes;
	}

	public String getUsedMetaSpaceString() {
		return usedMetaSpaceString;
	}

	public void setUsedMetaSpaceString(String usedMetaSpaceString) {
		this.usedMetaSpaceString = usedMetaSpaceString;
	}

	/**
	 * The free and used meta-space values are set independently, so reading both does not
	 * guarantee they add up to getTotalMetaSpaceBytes.
	 */
	public double getFreeMetaSpaceBytes() {
		return freeMetaSpaceBytes;
	}

	public void setFreeMetaSpaceBytes(double freeMetaSpaceBytes) {
		this.freeMetaSpaceBytes = freeMetaSpaceBytes;
	}

	public String getFreeMetaSpaceString() {
		return freeMetaSpaceString;
	}

	public void setFreeMetaSpaceString(String freeMetaSpaceString) {
		this.freeMetaSpaceString = freeMetaSpaceString;
	}

	public double getTotalMetaSpaceBytes() {
		return totalMetaSpaceBytes;
	}

	public void setTotalMetaSpaceBytes(double totalMetaSpaceBytes) {
		this.totalMetaSpaceBytes = totalMetaSpaceBytes;
	}

	/**
	 * Returns whatever string was last stored, even if the byte counts have changed since.
	 */
	public String getTotalMetaSpaceString() {
		return totalMetaSpaceString;
	}

	public void setTotalMetaSpaceString(String totalMetaSpaceString) {
		this.totalMetaSpaceString = totalMetaSpaceString;
	}
}
