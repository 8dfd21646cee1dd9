/*
 * Holds one storage usage snapshot for a pool. Each size is kept as a double next to a display
 * string, and several ratios and percentages are computed on demand from those doubles. The Double
 * setters turn null into 0 and refresh the paired string through BaseZFSService.formatSize, so a
 * size and its text stay in step until a String setter overwrites the text alone. The snapshot and
 * dataset percentage getters need usedSizePercentage to have been set to a numeric string first.
 * traceUsageStat logs the derived values when trace logging is on.
 */
package com.selsario.skywalk.usageReports.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.service.BaseZFSService;

import java.sql.Timestamp;

import org.slf4j.Logger;

public class UsageStat extends BaseDomain {
	private static final long serialVersionUID = 1L;
	/**
	 * Each double size below is paired with a String holding its formatted text. Most of the
	 * String getters return that stored text rather than formatting the double again.
	 */
	private double usedSize;
	private String usedSizeString;
	private double savedSize;
	private String savedSizeString;
	private double freeSize;
	private String freeSizeString;
	private double totalSize;
	private String totalSizeString;
	private double usedDataSize;
	private String usedDataSizeString;
	private double snapshotSpace = 0;
	private String snapshotSpaceString;
	private double datasetSpace = 0;
	private String datasetSpaceString;
	private double childrenSpace = 0;
	private String childrenSpaceString;
	private double refreservationSpace = 0;
	private String refreservationSpaceString;
	private double quota;
	private String quotaString;
	private double compressionSaving = 0;
	private String compressionSavingString;
	private double dedupSaving = 0;
	private String dedupSavingString;
	private double thinSaving = 0;
	private String thinSavingString;
	private String poolName;
	private Timestamp statDate;
	private String compressionRatio;
	private String compressionPercent;
	private double originalUsedData;
	private String originalUsedDataString;
	/**
	 * Must hold text that Double.parseDouble accepts before getSnapshotSpacePercentage or
	 * getDatasetSpacePercentage is called. If it is null or not numeric, those getters throw.
	 */
	private String usedSizePercentage;
	private String freeSizePercentage;
	private String snapshotSpacePercentage;
	private String datasetSpacePercentage;
	public String getUsedSizePercentage() {
		return usedSizePercentage;
	}
	public void setUsedSizePercentage(String usedSizePercentage) {
		this.usedSizePercentage = usedSizePercentage;
	}
	public String getFreeSizePercentage() {
		return freeSizePercentage;
	}
	public void setFreeSizePercentage(String freeSizePercentage) {
		this.freeSizePercentage = freeSizePercentage;
	}
	public String getPoolName() {
		return poolName;
	}
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	public double getTotalSize() {
		return totalSize;
	}
	/**
	 * Takes a boxed Double so that a missing value maps to 0 instead of failing. For example,
	 * setTotalSize(null) stores 0.0 and sets totalSizeString to formatSize(0.0). The other Double
	 * setters follow the same pattern.
	 */
	public void setTotalSize(Double totalSize) {
		if (totalSize == null) {
            this.totalSize = 0d;
        } else {
        	this.totalSize = totalSize;
        }
        totalSizeString=BaseZFSService.formatSize(this.totalSize);
	}
	public String getTotalSizeString() {
		return totalSizeString;
	}
	public void setTotalSizeString(String totalSizeString) {
		this.totalSizeString = totalSizeString;
	}
	public double getUsedSize() {
		return usedSize;
	}
	public void setUsedSize(Double usedSize) {
		if (usedSize == null) {
            this.usedSize = 0d;
        } else {
        	this.usedSize = usedSize;
        }
        usedSizeString=BaseZFSService.formatSize(this.usedSize);
	}
	public String getUsedSizeString() {
		return usedSizeString;
	}
	public void setUsedSizeString(String usedSizeString) {
		this.usedSizeString = usedSizeString;
	}
	public double getFreeSize() {
		return freeSize;
	}
	public void setFreeSize(Double freeSize) {
		if (freeSize == null) {
            this.freeSize = 0d;
        } else {
        	this.freeSize = freeSize;
        }
        freeSizeString=BaseZFSService.formatSize(this.freeSize);
	}
	public String getFreeSizeString() {
		return freeSizeString;
	}
	public void setFreeSizeString(String freeSizeString) {
		this.freeSizeString = freeSizeString;
	}
	public double getUsedDataSize() {
		// Computed on every call as usedSize plus snapshotSpace, so 40 and 10 give 50. The value
		// passed to setUsedDataSize is not read here.
		return usedSize+snapshotSpace;
	}
	public void setUsedDataSize(Double usedDataSize) {
		if (usedDataSize == null) {
            this.usedDataSize = 0d;
        } else {
        	this.usedDataSize = usedDataSize;
        }
        usedDataSizeString=BaseZFSService.formatSize(this.usedDataSize);
	}
	public String getUsedDataSizeString() {
		// Formats the computed sum on each call, so the text follows the current usedSize and
		// snapshotSpace rather than the stored usedDataSizeString.
		return BaseZFSService.formatSize(getUsedDataSize());
	}
	public void setUsedDataSizeString(String usedDataSizeString) {
		this.usedDataSizeString = usedDataSizeString;
	}
	public double getSnapshotSpace() {
		return snapshotSpace;
	}
	public void setSnapshotSpace(Double snapshotSpace) {
		if (snapshotSpace == null) {
            this.snapshotSpace = 0d;
        } else {
        	this.snapshotSpace = snapshotSpace;
        }
		snapshotSpaceString=BaseZFSService.formatSize(this.snapshotSpace);
	}
	public String getSnapshotSpaceString() {
		return snapshotSpaceString;
	}
	public void setSnapshotSpaceString(String snapshotSpaceString) {
		this.snapshotSpaceString = snapshotSpaceString;
	}
	public double getDatasetSpace() {
		return datasetSpace;
	}
	public void setDatasetSpace(Double datasetSpace) {
		if (datasetSpace == null) {
            this.datasetSpace = 0d;
        } else {
        	this.datasetSpace = datasetSpace;
        }
		datasetSpaceString=BaseZFSService.formatSize(this.datasetSpace);
	}
	public String getDatasetSpaceString() {
		return datasetSpaceString;
	}
	public void setDatasetSpaceString(String datasetSpaceString) {
		this.datasetSpaceString = datasetSpaceString;
	}
	public double getChildrenSpace() {
		return childrenSpace;
	}
	public void setChildrenSpace(Double childrenSpace) {
		if (childrenSpace == null) {
            this.childrenSpace = 0d;
        } else {
        	this.childrenSpace = childrenSpace;
        }
		childrenSpaceString=BaseZFSService.formatSize(this.childrenSpace);
	}
	public String getChildrenSpaceString() {
		return childrenSpaceString;
	}
	public void setChildrenSpaceString(String childrenSpaceString) {
		this.childrenSpaceString = childrenSpaceString;
	}
	public double getRefreservationSpace() {
		return refreservationSpace;
	}
	public void setRefreservationSpace(Double refreservationSpace) {
		if (refreservationSpace == null) {
            this.refreservationSpace = 0d;
        } else {
        	this.refreservationSpace = refreservationSpace;
        }
		refreservationSpaceString=BaseZFSService.formatSize(this.refreservationSpace);
	}
	public String getRefreservationSpaceString() {
		return refreservationSpaceString;
	}
	public void setRefreservationSpaceString(String refreservationSpaceString) {
		this.refreservationSpaceString = refreservationSpaceString;
	}
	public double getSavedSize() {
		return savedSize;
	}
	public void setSavedSize(Double savedSize) {
		if (savedSize == null) {
            this.savedSize = 0d;
        } else {
        	this.savedSize = savedSize;
        }
		savedSizeString=BaseZFSService.formatSize(this.savedSize);
	}
	public String getSavedSizeString() {
		return savedSizeString;
	}
	public void setSavedSizeString(String savedSizeString) {
		this.savedSizeString = savedSizeString;
	}
	
	public double getQuota() {
		return quota;
	}
	public void setQuota(Double quota) {
		if (quota == null) {
            this.quota = 0d;
        } else {
        	this.quota = quota;
        }
		quotaString=BaseZFSService.formatSize(this.quota);
	}
	public String getQuotaString() {
		return quotaString;
	}
	public void setQuotaString(String quotaString) {
		this.quotaString = quotaString;
	}
	public double getCompressionSaving() {
		return compressionSaving;
	}
	public void setCompressionSaving(Double compressionSaving) {
		if (compressionSaving == null) {
            this.compressionSaving = 0d;
        } else {
        	this.compressionSaving = compressionSaving;
        }
		compressionSavingString=BaseZFSService.formatSize(this.compressionSaving);
	}
	public String getCompressionSavingString() {
		return compressionSavingString;
	}
	public void setCompressionSavingString(String compressionSavingString) {
		this.compressionSavingString = compressionSavingString;
	}
	public double getDedupSaving() {
		return dedupSaving;
	}
	public void setDedupSaving(Double dedupSaving) {
		if (dedupSaving == null) {
            this.dedupSaving = 0d;
        } else {
        	this.dedupSaving = dedupSaving;
        }
		dedupSavingString=BaseZFSService.formatSize(this.dedupSaving);
	}
	public String getDedupSavingString() {
		return dedupSavingString;
	}
	public void setDedupSavingString(String dedupSavingString) {
		this.dedupSavingString = dedupSavingString;
	}
	public double getThinSaving() {
		return thinSaving;
	}
	public void setThinSaving(Double thinSaving) {
		if (thinSaving == null) {
            this.thinSaving = 0d;
        } else {
        	this.thinSaving = thinSaving;
        }
		thinSavingString=BaseZFSService.formatSize(this.thinSaving);
	}
	public String getThinSavingString() {
		return thinSavingString;
	}
	public void setThinSavingString(String thinSavingString) {
		this.thinSavingString = thinSavingString;
	}

	public Timestamp getStatDate() {
		return statDate;
	}
	public void setStatDate(Timestamp statDate) {
		this.statDate = statDate;
	}
	public String getSnapshotSpacePercentage() {
		// Snapshot share of snapshot + dataset space, scaled to the used percentage
		double usedSizePercent = Double.parseDouble(this.usedSizePercentage);
		// Math.max(1, ...) keeps the divisor at least 1, so when both spaces are 0 the result is
		// 0.0. Example: snapshot 30, dataset 70 and usedSizePercentage "50" give 30 / 100 * 50 =
		// 15.0, returned as "15.0".
		double ret = (1.0 * this.snapshotSpace / Math.max(1, this.snapshotSpace + this.datasetSpace)) * 1.0 * usedSizePercent;
		return Double.toString(ret);
	}
	/**
	 * Stores the text, but getSnapshotSpacePercentage recomputes its result and does not return
	 * this value.
	 */
	public void setSnapshotSpacePercentage(String snapshotSpacePercentage) {
		this.snapshotSpacePercentage = snapshotSpacePercentage;
	}
	public String getDatasetSpacePercentage() {
		double usedSizePercent = Double.parseDouble(this.usedSizePercentage);
		// Dataset counterpart of the snapshot share. With the same inputs it gives 70 / 100 * 50 =
		// 35.0, so the two results add up to usedSizePercentage whenever the combined space is at
		// least 1.
		double ret = 1.0 * this.datasetSpace / Math.max(1, this.snapshotSpace + this.datasetSpace)  * 1.0 * usedSizePercent;
		return Double.toString(ret);
	}
	public void setDatasetSpacePercentage(String datasetSpacePercentage) {
		this.datasetSpacePercentage = datasetSpacePercentage;
	}
	public String getCompressionRatio() {
		// Ratio of the size before compression to the stored size: usedSize 100 and
		// compressionSaving 50 give 150 / 100 = 1.5. When usedSize is below 1 the divisor becomes
		// 1, so usedSize 0 returns compressionSaving itself.
		double ret = (1.0 * (this.usedSize + this.compressionSaving) / Math.max(1, this.usedSize)) * 1.0; 
		return Double.toString(ret);
	}
	public void setCompressionRatio(String compressionRatio) {
		this.compressionRatio = compressionRatio;
	}
	public String getCompressionPercent() {
		// Inverse of the ratio above: the stored size as a fraction of the original, e.g. 100 /
		// 150 ≈ 0.667. The result is a fraction and is not scaled to 100.
		double ret = (1.0 * this.usedSize / Math.max(1, (this.usedSize + this.compressionSaving))) * 1.0; 
		return Double.toString(ret);
	}
	public void setCompressionPercent(String compressionPercent) {
		this.compressionPercent = compressionPercent;
	}
	public String getOriginalUsedDataString() {
		// The size before compression, derived as usedSize plus compressionSaving. Both this
		// getter and getOriginalUsedData compute it rather than reading the originalUsedData
		// field.
		return BaseZFSService.formatSize(this.usedSize + this.compressionSaving);
	}
	public double getOriginalUsedData() {
		return this.usedSize + this.compressionSaving;
	}
	public void setOriginalUsedData(double originalUsedData) {
		this.originalUsedData = originalUsedData;
	}
	
	public static void traceUsageStat(Logger logger, UsageStat us) {
		// Exceptions from the getters, such as a null or non-numeric usedSizePercentage, reach the
		// empty catch and are dropped. A failure ends the tracing without reaching the caller.
		try {
			// Returns early when trace is off, so the getters and formatting run only when the
			// output is wanted. The lines themselves are written at info level.
			if (!logger.isTraceEnabled()) {
				return;
			}
			logger.info(String.format("SnapshotSpacePercentage: %s usedSizePercent:%s snapSpace:%f datasetSpace:%f ", us.getSnapshotSpacePercentage(), us.usedSizePercentage, us.snapshotSpace, us.datasetSpace));
			logger.info(String.format("getDatasetSpacePercentage: %s usedSizePercent:%s snapSpace:%f datasetSpace:%f ", us.getDatasetSpacePercentage(), us.usedSizePercentage, us.snapshotSpace, us.datasetSpace));
			logger.info(String.format("getCompressionRatio: %s usedSize:%s compressionSaving:%f", us.getCompressionRatio(), us.usedSize, us.compressionSaving));
			logger.info(String.format("getCompressionPercent: %s usedSize:%s compressionSaving:%f", us.getCompressionPercent(), us.usedSize, us.compressionSaving));
		} catch(Exception e) {
		}
	}
}
