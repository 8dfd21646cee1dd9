/*
 * Periodically reads pool-level I/O statistics from the ServiceStateMaintainer and writes 21
 * metrics per pool. These are throughput, ops and latency for both reads and writes of data,
 * metadata and read cache, plus write-only figures for the write cache. run loops while enabled:
 * it sleeps, collectPoolStatData fills a map keyed by pool name, the per-pool maps are flattened
 * into one AnalyticsKey map, and that map goes to clearAndUpdateLastKnownValues and then
 * writeData. formulateLeafKeyMapping, isSysKey and figureOutBaseKey let the base class split keys
 * into a pool part and a category/metric part. On exit the pool stat refresh is stopped.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jvnet.solaris.libzfs.util.PoolIOStatData;
import org.springframework.beans.factory.annotation.Autowired;

public class DiskMonitorCollector extends UserDataAnalyticsCollector implements Runnable {

	public static final String ID = "zebi-disk-monitor";
	public static final String DATA = "DATA";
	public static final String META = "META";
	public static final String CACHE = "Read-Cache";
	public static final String LOG = "Write-Cache";


	@Autowired
	private ServiceStateMaintainer ssm;

	public DiskMonitorCollector() {
		super();
	}

	@Override
	public void run() {
		authService.grantSystemRole();
		while (enabled) {
			try {				
				// Sleeping first delays the first write by one interval. Interruptions are only
				// logged and do not end the loop while enabled is true.
				Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
				Thread.currentThread().setName(getId());
				HashMap<String, HashMap<String, Double>> poolDataMap = new HashMap<String, HashMap<String, Double>>();
				collectPoolStatData(poolDataMap);
				HashMap<AnalyticsKey, Double> convergedMap = new HashMap<AnalyticsKey, Double>();
				// Every inner key already starts with its pool name, so flattening keeps keys from
				// different pools distinct. The resulting AnalyticsKeys carry no classifier.
				poolDataMap.keySet().forEach(
						poolName -> poolDataMap.get(poolName).keySet().forEach(
								key -> convergedMap.put(new AnalyticsKey(key), poolDataMap.get(poolName).get(key))));
				clearAndUpdateLastKnownValues(convergedMap);
				writeData(convergedMap, System.currentTimeMillis());
			} catch (InterruptedException e1) {
				logger.trace("DiskMonitorCollector: InterruptedException {}", e1);
			} catch (Exception e1) {
				logger.error("DiskMonitorCollector: Exception {}", e1);
			} 
		}
		// Reached once enabled turns false.
		ssm.stopPoolStatRefresh();
	}

	@Override
	public String getId() {
		return ID;
	}

	/**
	 * Get the statistics for each pool from the stat service and store in
	 * the HashMap, poolDataMap.
	 * @param poolDataMap HashMap that gets filled with the data from stat service
	 */
	private void collectPoolStatData(Map<String, HashMap<String, Double>> poolDataMap) {				
		List<PoolIOStatData> poolStatData = ssm.getPoolStat().getStatData();				
		// An empty list leaves poolDataMap empty, and an empty map is passed on.
		if (poolStatData.size() > 0) {
			for (PoolIOStatData pData: poolStatData) 
			{
				// Spaces become underscores so the name fits the slash-separated key. Two pools
				// whose names differ only that way, such as "a b" and "a_b", share one inner map,
				// and the later pool overwrites the earlier pool's values.
				String poolName = pData.getName().replaceAll(" ", "_");				
				// The two named pools are left out of the output.
				if ((poolName != null) && !("ZebiSystem".equals(poolName)) && !"ZebiVarPool".equals(poolName)) 
				{
					// Throughput and latency go through the base-class converters; the op counts
					// below are stored unconverted.
					double dataReadMBps = convertBytesToMegaBytes(pData.getDataRbps());
					double dataWriteMBps = convertBytesToMegaBytes(pData.getDataWbps());

					double dataReadLatency = convertUsecToMsec(pData.getDataRlatency());
					double dataWriteLatency = convertUsecToMsec(pData.getDataWlatency());

					double metaReadMBps = convertBytesToMegaBytes(pData.getMetaRbps());
					double metaWriteMBps = convertBytesToMegaBytes(pData.getMetaWbps());
					double metaReadLatency = convertUsecToMsec(pData.getMetaRlatency());
					double metaWriteLatency = convertUsecToMsec(pData.getMetaWlatency());						

					double cacheReadMBps = convertBytesToMegaBytes(pData.getCacheRbps());
					double cacheWriteMBps = convertBytesToMegaBytes(pData.getCacheWbps());
					double cacheReadLatency = convertUsecToMsec(pData.getCacheRlatency());
					double cacheWriteLatency = convertUsecToMsec(pData.getCacheWlatency());

					double logWriteMBps = convertBytesToMegaBytes(pData.getLogWbps());
					double logWriteLatency = convertUsecToMsec(pData.getLogWlatency());

					double dataReadOps = pData.getDataRops();
					double dataWriteOps = pData.getDataWops();
					double metaReadOps = pData.getMetaRops();
					double metaWriteOps = pData.getMetaWops();
					double cacheReadOps = pData.getCacheRops();
					double cacheWriteOps = pData.getCacheWops();
					double logWriteOps = pData.getLogWops();

					//update the poolDataMap with data for the time interval
					HashMap<String, Double> data = getOrCreatePoolMapEntry(poolDataMap, poolName);

					// data
					data.put(poolName + "/" 
							+ DATA + "/" 
							+ "Write_MBps", dataWriteMBps);

					// Keys follow pool/category/metric, e.g. "tank/DATA/Read_MBps". DATA, META and
					// Read-Cache get six metrics each and Write-Cache gets three, for 21 per pool.
					data.put(poolName + "/" 
							+ DATA + "/" 
							+ "Read_MBps", dataReadMBps);

					data.put(poolName + "/" 
							+ DATA + "/" 
							+ "Write_Ops", dataWriteOps);

					data.put(poolName + "/" 
							+ DATA + "/" 
							+ "Read_Ops", dataReadOps);

					data.put(poolName + "/" 
							+ DATA + "/" 
							+ "Write_Latency", dataWriteLatency);

					data.put(poolName + "/" 
							+ DATA + "/" 
							+ "Read_Latency", dataReadLatency);

					// meta data  
					data.put(poolName + "/" 
							+ META + "/" 
							+ "Write_MBps", metaWriteMBps);

					data.put(poolName + "/" 
							+ META + "/" 
							+ "Read_MBps", metaReadMBps);

					data.put(poolName + "/" 
							+ META + "/" 
							+ "Write_Ops", metaWriteOps);

					data.put(poolName + "/" 
							+ META + "/" 
							+ "Read_Ops", metaReadOps);

					data.put(poolName + "/" 
							+ META + "/" 
							+ "Write_Latency", metaWriteLatency);

					data.put(poolName + "/" 
							+ META + "/" 
							+ "Read_Latency", metaReadLatency);

					// cache data  
					data.put(poolName + "/" 
							+ CACHE + "/" 
							+ "Write_MBps", cacheWriteMBps);

					data.put(poolName + "/" 
							+ CACHE + "/" 
							+ "Read_MBps", cacheReadMBps);

					data.put(poolName + "/" 
							+ CACHE + "/" 
							+ "Write_Ops", cacheWriteOps);

					data.put(poolName + "/" 
							+ CACHE + "/" 
							+ "Read_Ops", cacheReadOps);

					data.put(poolName + "/" 
							+ CACHE + "/" 
							+ "Write_Latency", cacheWriteLatency);

					data.put(poolName + "/" 
							+ CACHE + "/" 
							+ "Read_Latency", cacheReadLatency);

					// log data 
					data.put(poolName + "/" 
							+ LOG + "/" 
							+ "Write_MBps", logWriteMBps);

					// The write cache gets only write metrics; no read values are stored for it.
					data.put(poolName + "/" 
							+ LOG + "/" 
							+ "Write_Ops", logWriteOps);

					data.put(poolName + "/" 
							+ LOG + "/" 
							+ "Write_Latency", logWriteLatency);                   

				}
			}
		}
	}

	/**
	 * Returns the pool's existing inner map, or inserts and returns a new empty one, so repeated
	 * pool names merge into one map.
	 */
	private HashMap<String, Double> getOrCreatePoolMapEntry(Map<String, HashMap<String, Double>> poolDataMap, String poolName) {
		HashMap<String, Double> entry = poolDataMap.get(poolName);
		if (entry == null) {
			entry = new HashMap<String, Double>();
			poolDataMap.put(poolName, entry);
		}
		return entry;
	}


	@Override
	public boolean requiresPoolLevelStorage() {
		return true;
	}

	@Override
	protected Map<AnalyticsKey, List<String>> formulateLeafKeyMapping(Set<AnalyticsKey> fullKeySet) {
		Map<AnalyticsKey, List<String>> leafKeyMapping = new HashMap<>();
		for (AnalyticsKey k:fullKeySet) {
			String key = k.getKey();
			// Splits at the first slash: "tank/DATA/Read_MBps" gives base "tank" and leaf
			// "DATA/Read_MBps". A key without a slash would make indexOf return -1 and substring
			// throw; every key built here has two slashes. The classifier is carried over, so keys
			// that differ only in classifier are grouped apart.
			String baseKey = key.substring(0, key.indexOf("/"));
			AnalyticsKey nKey = new AnalyticsKey(baseKey, k.getClassifier());
			List<String> leafKeysList = leafKeyMapping.get(nKey);
			if (leafKeysList == null) {
				leafKeysList = new ArrayList<>();
				leafKeyMapping.put(nKey, leafKeysList);				
			}
			String leafKey = key.substring(key.indexOf("/") + 1, key.length());
			leafKeysList.add(leafKey);
		}
		return leafKeyMapping;
	}

	@Override
	protected boolean isSysKey(String[] components) {
		// Two or fewer components count as system keys.
		return (components.length <= 2);
	}

	@Override
	protected String figureOutBaseKey(String[] components) {
		return components[0];
	}

}
