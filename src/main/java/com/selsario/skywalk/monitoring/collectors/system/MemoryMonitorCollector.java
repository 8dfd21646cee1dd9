/*
 * Samples cache statistics on an interval and writes RAM, SSD and combined cache hit percentages
 * for this controller. setupDsNames builds the three per-controller names and also gathers them
 * into DS_NAMES; run needs those names in place before it builds its map keys. Each pass of run
 * reads the first cache record, derives the three ratios, then updates the last-known values and
 * writes them with the current time. When enabled turns false, the loop exits and cache stat
 * refresh is stopped.
 */
package com.selsario.skywalk.monitoring.collectors.system;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.solaris.lib.kstat.ArcStatData;

import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Zebi Service Driven Memory Monitor collector that writes data into RRD4J DB.
 */
public class MemoryMonitorCollector extends SystemAnalyticsCollector
		implements Runnable {
	public static final String ID = "zebi-memory-monitor";
	/**
	 * These names stay null until setupDsNames runs.
	 */
	public static String DS_CACHE_HITS = null;
	public static String DS_RAM_HITS = null;
	public static String DS_SSD_HITS = null;
	public static String[] DS_NAMES = null;

	public static String RAM_READS = "RAM_Reads";
	public static String SSD_READS = "SSD_Reads";
	public static String CACHE_READS = "Cache_Reads";

	@Autowired
	private ServiceStateMaintainer ssm;

	@Override
	protected void setupDsNames() {
		DS_CACHE_HITS = CONTROLLER_NAME + "/" + CACHE_READS;
		DS_RAM_HITS = CONTROLLER_NAME + "/" + RAM_READS;
		DS_SSD_HITS = CONTROLLER_NAME + "/" + SSD_READS;
		DS_NAMES = new String[] { DS_CACHE_HITS, DS_RAM_HITS, DS_SSD_HITS };
	}

	@Override
	public void run() {

		while (enabled) {
			try {
				Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
				Thread.currentThread().setName(getId());
				List<ArcStatData> arcStatData = ssm.getArcStat().getStatData();

				// An empty list skips this pass without writing.
				if (arcStatData.size() > 0) {
					ArcStatData m = arcStatData.get(0);

					long ramHits = m.getHits();
					long ramMisses = m.getMisses();
					// SSD metadata hits are counted as SSD hits and taken out of the SSD misses,
					// so the two figures stay consistent.
					long ssdHits = m.getL2Hits() + m.getSsdMetaHits();
					long ssdMisses = m.getL2Misses() - m.getSsdMetaHits();

					// RAM hits plus misses is the denominator for all three ratios, so the SSD and
					// cache ratios are shares of all RAM lookups.
					long totalHitsMisses = ramHits + ramMisses;
					
					double ramHitRatio = 0;
					double ssdHitRatio = 0;
					double cacheHitRatio = 0;
					// With zero lookups all three ratios stay 0. Otherwise 900 RAM hits, 100
					// misses and 50 SSD hits give a RAM ratio of 90, an SSD ratio of 5 and a cache
					// ratio of 95.
					if (totalHitsMisses != 0) {
						ramHitRatio = (ramHits * 100) / (double) totalHitsMisses;
						ssdHitRatio = (ssdHits * 100) / (double) totalHitsMisses;
						cacheHitRatio = ((ramHits + ssdHits) * 100) / (double) totalHitsMisses;
					}
					HashMap<AnalyticsKey, Double> newData = new HashMap<AnalyticsKey, Double>();
					newData.put(new AnalyticsKey(DS_CACHE_HITS), cacheHitRatio);
					newData.put(new AnalyticsKey(DS_RAM_HITS), ramHitRatio);
					newData.put(new AnalyticsKey(DS_SSD_HITS), ssdHitRatio);

					clearAndUpdateLastKnownValues(newData);
					writeData(newData, System.currentTimeMillis());
					// Logged after the write, so this line reflects values already written.
					logger.debug("CacheHitsMisses: RAM=[" + ramHits + ","
							+ ramMisses + "], SSD=[" + ssdHits + ","
							+ ssdMisses + "]");
				}
			} catch (InterruptedException e) {
				logger.trace("MemoryMonitorCollector: InterruptedException {}",
						e);
			} catch (Exception e) {
				logger.error("MemoryMonitorCollector: Exception {}", e);
			}
		}
		// Reached only after enabled becomes false.
		ssm.stopArcStatRefresh();
	}

	/**
	 * Gets the Id.
	 */
	@Override
	public String getId() {
		return ID;
	}
}
