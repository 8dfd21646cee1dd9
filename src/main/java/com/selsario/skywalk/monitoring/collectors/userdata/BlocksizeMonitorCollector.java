/*
 * Periodically samples per-dataset read and write block-size histograms from the
 * ServiceStateMaintainer and writes them out as AnalyticsKey/Double pairs. run loops while
 * enabled: it sleeps one interval, collectBlocksizeStatData builds a fresh map, and that map goes
 * to clearAndUpdateLastKnownValues before writeData. Each dataset's buckets are added both to its
 * own keys and to the keys of every ancestor path, so a parent carries the sum of its descendants.
 * formulateLeafKeyMapping, isSysKey and figureOutBaseKey tell the base class how to split these
 * keys back into a dataset base and a Read or Write leaf.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.solaris.lib.kstat.BlocksizeStatData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BlocksizeMonitorCollector extends UserDataAnalyticsCollector implements Runnable {

	public static final String ID = "zebi-blocksize-monitor";

	protected static Logger logger = LoggerFactory
			.getLogger(BlocksizeMonitorCollector.class);

	@Autowired
	private ServiceStateMaintainer ssm;
	
	@Override
	public void run() {
		authService.grantSystemRole();
		while (enabled) {
			try {
				// The sleep comes first, so nothing is written until one full interval after
				// start. An InterruptedException only cuts the wait short, and the loop goes on
				// unless enabled has turned false.
				Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
				Thread.currentThread().setName(getId());
				HashMap<AnalyticsKey, Double> statMap = collectBlocksizeStatData();
				clearAndUpdateLastKnownValues(statMap);
				writeData(statMap, System.currentTimeMillis());
			} catch (InterruptedException e1) {
				logger.trace("BlocksizeMonitorCollector: InterruptedException {}", e1);
			} catch (Exception e1) {
				logger.error("BlocksizeMonitorCollector: Exception", e1);
				logger.error(e1.getStackTrace().toString());
			}
		}
		// Reached only once enabled is false; it stops the block-size stat refresh on the
		// maintainer.
		ssm.stopBlocksizeStatRefresh();
	}

	@Override
	public String getId() {
		return ID;
	}

	/**
	 * Returns every ancestor path, nearest first, by cutting at the last slash until none is left:
	 * "pool/a/b" gives ["pool/a", "pool"], and a name without a slash gives an empty list.
	 */
	private List<String> getParentKeys(String dsName) {
		List<String> keys = new ArrayList<>();
		while (true) {
			int idx = dsName.lastIndexOf("/");
			if (idx < 0) {
				break;
			}
			dsName = dsName.substring(0, idx);
			keys.add(dsName);
		}
		return keys;
	}

	private boolean anyPositiveValues(Map<String, Double> histo) {
		for (Double val:histo.values()) {
			if (val > 0) {
				return true;
			}
		}
		return false;
	}

	private boolean anyNegativeValues(Map<String, Double> histo) {
		for (Double val:histo.values()) {
			if (val < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds one key per histogram bucket, named dsName/Read/bucket or dsName/Write/bucket, tagged
	 * with the classifier for dsName. With aggregate true, a value already stored under the same
	 * key is added to, so calling this for a child and then for each parent accumulates sums
	 * instead of overwriting.
	 */
	private void collectData(String dsName, HashMap<AnalyticsKey, Double> statMap, Map<String, Double> readHisto, Map<String, Double> writeHisto, boolean aggregate) {
		String classifier = getClassifierByDsName(dsName);

		for (Map.Entry<String, Double> entry : readHisto.entrySet()) {
			AnalyticsKey key = new AnalyticsKey(dsName + "/" + "Read"
					+ "/" + entry.getKey(), classifier);
			Double value = entry.getValue();
			if ((value > 0) && logger.isTraceEnabled()) {
				logger.trace("BlocksizeStat: {} - {}", key, value);
			}
			if (aggregate) {
				Double existing = statMap.get(key);
				if (existing != null) {
					value += existing;
				}
			}
			statMap.put(key, value);
		}

		for (Map.Entry<String, Double> entry : writeHisto.entrySet()) {
			AnalyticsKey key = new AnalyticsKey(dsName + "/" + "Write"
					+ "/" + entry.getKey(), classifier);
			Double value = entry.getValue();
			if ((value > 0) && logger.isTraceEnabled()) {
				logger.trace("BlocksizeStat: {} - {}", key, value);
			}
			if (aggregate) {
				Double existing = statMap.get(key);
				if (existing != null) {
					value += existing;
				}
			}
			statMap.put(key, value);
		}
	}

	private HashMap<AnalyticsKey, Double> collectBlocksizeStatData() {
		BlocksizeStatData statData = ssm.getBlocksizeStat().getStatData();
		HashMap<AnalyticsKey, Double> statMap = new HashMap<AnalyticsKey, Double>();
		for (String dsName : statData.getDatasets()) {
			Map<String, Double> readHistogram = statData.getReadHistogram(dsName);
			Map<String, Double> writeHistogram = statData.getWriteHistogram(dsName);	

			// Skip processing dataset if none of the values of readHistogram &
			// writeHistogram are positive.
			if (!anyPositiveValues(readHistogram) && !anyPositiveValues(writeHistogram)) {
				continue;
			}
			// Reached only when at least one bucket is positive. A single negative bucket in
			// either histogram drops the whole dataset, so it also contributes nothing to its
			// parents' sums.
			if (anyNegativeValues(readHistogram) || anyNegativeValues(writeHistogram)) {
				// Simply ignore datasets with negative values
				continue;
			}
			// The dataset's own entries are summed too, so a parent listed after its children
			// keeps their values.
			collectData(dsName, statMap, readHistogram, writeHistogram, true);
			// Add data for all its parents
			for (String parentDsName : getParentKeys(dsName)) {
				// Example: "pool/a/b" with Read bucket x = 3 adds 3 to pool/a/b/Read/x,
				// pool/a/Read/x and pool/Read/x, each with its own path's classifier.
				collectData(parentDsName, statMap, readHistogram, writeHistogram, true);
			}
		}
		return statMap;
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
			// Splits at the second-to-last slash so the base is the dataset path and the leaf is
			// Read/bucket or Write/bucket: "pool/a/Read/x" gives base "pool/a" and leaf "Read/x".
			// A key with fewer than two slashes would make sepIdx -1 and substring throw;
			// collectData always writes at least two.
			int sepIdx = StringUtils.lastOrdinalIndexOf(key, "/", 2);
			String baseKey = key.substring(0, sepIdx);
			AnalyticsKey nKey = new AnalyticsKey(baseKey, k.getClassifier());
			List<String> leafKeysList = leafKeyMapping.get(nKey);
			if (leafKeysList == null) {
				leafKeysList = new ArrayList<>();
				leafKeyMapping.put(nKey, leafKeysList);
			}
			String leafKey = key.substring(sepIdx + 1, key.length());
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
