/*
 * Computes dashboard space statistics: it fills one pool's widget stat from ZFS space info and
 * folds pool stats into an array-wide total. Every stored number is first formatted with
 * DataCollector.df and then parsed back into a Double, so each value takes that formatter's
 * rounding. populatePoolSpaceUsageData derives its compression and deduplication figures step by
 * step from earlier ones, so their order matters. populateArraySpaceUsageData adds pool sizes onto
 * the running total and keeps the most severe usage level seen so far.
 */
package com.selsario.skywalk.analytic;

import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.analytic.dto.SpaceUsageWidgetStat;
import com.selsario.skywalk.analytic.dto.SpaceUsageWidgetStat.SpaceUsageLevelIndicator;
import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;

import org.jvnet.solaris.libzfs.LibZFS;

public class DashboardUtil {
	/**
	 * Returns 0 instead of dividing when there are no elements, so an empty set never yields NaN
	 * or infinity.
	 */
	public static double getAverageOfTotal(double total, double numOfElements) {
		return numOfElements != 0 ? total / numOfElements : 0;
	}

	/**
	 * Returns 0 when the total is zero; otherwise, for example, 25 of 200 gives 12.5.
	 */
	public static double findPercent(double size, double totalSize) {
		return (totalSize != 0) ? (size / totalSize * 100) : 0;
	}

	/**
	 * Any parse failure from LibZFS.toSize is thrown on, and the caller turns it into zero
	 * metadata sizes.
	 */
	private static long convertSizeString(String sizeString) throws Exception {
		return LibZFS.toSize(sizeString);
	}

	public static void populatePoolSpaceUsageData(PoolSpaceUsageWidgetStat ps, ZfsObjectSpaceInfo si) {
		// Storage Space
		ps.setTotalSize(new Double(DataCollector.df.format(si.getTotalSpace())));
		ps.setFreeSize(new Double(DataCollector.df.format(si.getAvailableSpace())));
		ps.setUnusedReservedSpace(new Double(DataCollector.df.format(si.getAllReservedSpace())));
		ps.setUsedSize(new Double(DataCollector.df.format(si.getUsedSpace())));
		ps.setUsedSizePercentage(
				new Double(DataCollector.df.format(DashboardUtil.findPercent(ps.getUsedSize(), ps.getTotalSize()))));
		double originalData = si.getPostCompressionDataSize() + si.getCompressionSaving();
		ps.setOriginalData(new Double(DataCollector.df.format(originalData)));
		double dataAfterCompression = si.getPostCompressionDataSize();
		ps.setDataAftercompression(new Double(DataCollector.df.format(dataAfterCompression)));
		ps.setCompressedDataPercentage(new Double(
				DataCollector.df.format(DashboardUtil.findPercent(originalData - dataAfterCompression, originalData))));
		double dataAfterDeduplication = si.getAllocatedSpace();
		// Allocated space counts as the size after deduplication, but it is clamped to the
		// post-compression size when it is larger or when dedup saved nothing, so the dedup
		// percentage is never negative; with allocated 50, dedup is (60 - 50) / 100 = 10 percent,
		// saving is 50 percent and the ratio is 2.
		if (dataAfterDeduplication > dataAfterCompression || si.getDedupSaving().doubleValue() == 0d)
			dataAfterDeduplication = dataAfterCompression;
		ps.setDataAfterDeduplication(new Double(DataCollector.df.format(dataAfterDeduplication)));
		ps.setDedupedDataPercentage(new Double(DataCollector.df
				.format(DashboardUtil.findPercent(dataAfterCompression - dataAfterDeduplication, originalData))));
		ps.setSavingPercentage(new Double(
				DataCollector.df.format(DashboardUtil.findPercent(originalData - dataAfterDeduplication, originalData))));
		// The ratio falls back to 1 when nothing remains after deduplication, to avoid dividing by
		// zero.
		ps.setDataReductionRatio(
				new Double(DataCollector.df.format(dataAfterDeduplication != 0 ? (originalData / dataAfterDeduplication) : 1)));
		// If either metadata size string fails to parse, both values are reset to 0, even if the
		// first one was already set.
		try {
			ps.setTotalMetaSpace(
					new Double(DataCollector.df.format(convertSizeString(si.getTotalMetaSize()))));
			ps.setAllocatedMetaSpace(
					new Double(DataCollector.df.format(convertSizeString(si.getAllocatedMetaSize()))));
		} catch (Exception e) {
			ps.setTotalMetaSpace(0.0);
			ps.setAllocatedMetaSpace(0.0);
		}
		ps.setSnapshotSpace(new Double(DataCollector.df.format(si.getAllSnapshotSpace())));
		ps.setDataSpace(new Double(DataCollector.df.format(si.getAllDatasetSpace())));
		ps.setReclaimableSpace(new Double(DataCollector.df.format(si.getReclaimableSpace())));
		ps.setReclaimableMetaSpace(new Double(DataCollector.df.format(si.getReclaimableMetaSpace())));
	}

	/**
	 * The total's sizes must already hold numbers before the first call, because each pool's
	 * values are added onto them.
	 */
	public static void populateArraySpaceUsageData(SpaceUsageWidgetStat total, PoolSpaceUsageWidgetStat ps) {
		total.setTotalSize(new Double(DataCollector.df.format(total.getTotalSize() + ps.getTotalSize())));
		total.setUsedSize(new Double(DataCollector.df.format(total.getUsedSize() + ps.getUsedSize())));
		total.setFreeSize(new Double(DataCollector.df.format(total.getFreeSize() + ps.getFreeSize())));
		SpaceUsageLevelIndicator indicator = total.getSpaceUsageLevelIndicator();
		// Severity only rises: STORAGE_FULL outranks CRITICAL, which outranks WARNING, which
		// outranks NORMAL; a total at CRITICAL that meets a WARNING pool stays CRITICAL, and any
		// other pool level leaves it unchanged.
		switch (ps.getSpaceUsageLevelIndicator()) {
		case STORAGE_FULL:
			if (indicator != SpaceUsageLevelIndicator.STORAGE_FULL)
				indicator = SpaceUsageLevelIndicator.STORAGE_FULL;
			break;
		case CRITICAL_THREASHOLD_REACHED:
			if (indicator != SpaceUsageLevelIndicator.STORAGE_FULL)
				indicator = SpaceUsageLevelIndicator.CRITICAL_THREASHOLD_REACHED;
			break;
		case WARNING_THREASHOLD_REACHED:
			if (indicator == SpaceUsageLevelIndicator.NORMAL)
				indicator = SpaceUsageLevelIndicator.WARNING_THREASHOLD_REACHED;
			break;
		default:
			break;
		}
		total.setSpaceUsageLevelIndicator(indicator);
	}
}
