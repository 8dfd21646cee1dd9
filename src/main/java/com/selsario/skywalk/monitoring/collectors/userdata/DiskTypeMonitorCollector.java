/*
 * Periodically reads per-pool, per-disk-type I/O aggregates from the ServiceStateMaintainer and
 * writes six metrics for each pool and disk type: read and write ops, throughput and latency. run
 * loops while enabled: it sleeps, collectDiskTypeStatData builds a map of pool to key/value maps,
 * and that map is flattened into one AnalyticsKey map. The flattened map goes to
 * clearAndUpdateLastKnownValues and then writeData. The leaf-key override splits keys at the first
 * slash, the same way DiskMonitorCollector does.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jvnet.solaris.libzfs.util.IOStatAggregator;
import org.springframework.beans.factory.annotation.Autowired;

public class DiskTypeMonitorCollector extends UserDataAnalyticsCollector implements Runnable {

	public static final String ID = "zebi-disk-type-monitor";

	@Autowired
	private ServiceStateMaintainer ssm;
	public DiskTypeMonitorCollector() {
		super();
	}

	@Override
	public void run() {
		authService.grantSystemRole();
		while (enabled) {
			try {				
				// Sleeping first delays the first write by one interval. An interrupt is only
				// logged, and the loop continues while enabled is true.
				Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
				Thread.currentThread().setName(getId());				
				Map<String, HashMap<String, Double>> poolDataMap = collectDiskTypeStatData();
				HashMap<AnalyticsKey, Double> convergedMap = new HashMap<AnalyticsKey, Double>();
				// Each inner key begins with its pool name, so pools cannot collide after
				// flattening; the keys have no classifier.
				poolDataMap.keySet().forEach(
						poolName -> poolDataMap.get(poolName).keySet().forEach(
								key -> convergedMap.put(new AnalyticsKey(key), poolDataMap.get(poolName).get(key))));
				clearAndUpdateLastKnownValues(convergedMap);
				writeData(convergedMap, System.currentTimeMillis());
			} catch (InterruptedException e1) {
				logger.trace("DiskTypeMonitorCollector: InterruptedException {}", e1);
			} catch (Exception e1) {
				logger.error("DiskTypeMonitorCollector: Exception {}", e1);
			} 			
		}
		// Reached once enabled is false; DiskMonitorCollector makes the same stop call when it
		// exits.
		ssm.stopPoolStatRefresh();
	}

	@Override
	public String getId() {
		return ID;
	}

	private Map<String, HashMap<String, Double>> collectDiskTypeStatData() {				
		Map<String, Map<String, IOStatAggregator>> poolStatData = ssm.getPoolStat().getPoolToDiskTypeDataMap();
		Map<String, HashMap<String, Double>> poolDataMap = new HashMap<String, HashMap<String, Double>>();				
		// An empty source map yields an empty result.
		if (poolStatData.size() > 0) {
			for (Map.Entry<String, Map<String, IOStatAggregator>> poolEntry : poolStatData.entrySet()) 	
			{
				// Spaces become underscores, as in DiskMonitorCollector, and the two named pools
				// are skipped. A pool with no disk types still gets an empty inner map, which adds
				// nothing when flattened.
				String poolName = poolEntry.getKey().replaceAll(" ", "_");				
				if ((poolName != null) && !("ZebiSystem".equals(poolName)) && !"ZebiVarPool".equals(poolName)) 
				{
					HashMap<String, Double> data = getOrCreatePoolMapEntry(poolDataMap, poolName);
					for (Map.Entry<String, IOStatAggregator> typeEntry : poolEntry.getValue().entrySet()) {
						// Example: pool "tank" with type "SSD" gives keys like
						// "tank/SSD/Read_Ops", and each type adds six keys.
						String baseKey = poolName + "/" + typeEntry.getKey();						
						IOStatAggregator iosa = typeEntry.getValue();
						data.put(baseKey + "/" + "Read_Ops", iosa.getAvgReadOps());
						data.put(baseKey + "/" + "Write_Ops", iosa.getAvgWriteOps());
						// Throughput goes through convertBytesToMegaBytesPerSecond here rather
						// than the convertBytesToMegaBytes used by DiskMonitorCollector. Op
						// averages are stored as returned.
						data.put(baseKey + "/" + "Read_MBps", convertBytesToMegaBytesPerSecond(iosa.getAvgReadBps()));
						data.put(baseKey + "/" + "Write_MBps", convertBytesToMegaBytesPerSecond(iosa.getAvgWriteBps()));
						data.put(baseKey + "/" + "Read_Latency", convertUsecToMsec(iosa.getAvgReadLatency()));
						data.put(baseKey + "/" + "Write_Latency", convertUsecToMsec(iosa.getAvgWriteLatency()));
					}					
				}
			}
		}
		return poolDataMap;
	}


	@Override
	public boolean requiresPoolLevelStorage() {
		return true;
	}

	/**
	 * Returns the pool's existing inner map, or inserts and returns a new empty one; pools whose
	 * names match after space replacement share it.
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
	protected Map<AnalyticsKey, List<String>> formulateLeafKeyMapping(Set<AnalyticsKey> fullKeySet) {
		Map<AnalyticsKey, List<String>> leafKeyMapping = new HashMap<>();
		for (AnalyticsKey k:fullKeySet) {
			String key = k.getKey();
			// Splits at the first slash: "tank/SSD/Read_Ops" gives base "tank" and leaf
			// "SSD/Read_Ops". A key with no slash would make substring throw; every key built here
			// has two.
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
		return (components.length <= 2);
	}

	@Override
	protected String figureOutBaseKey(String[] components) {
		return components[0];
	}


}
