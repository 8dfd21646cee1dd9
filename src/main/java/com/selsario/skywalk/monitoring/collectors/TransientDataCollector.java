package com.selsario.skywalk.monitoring.collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.service.ITransientDataCollectorInterface;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.security.service.AuthenticationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * In-memory rolling history: one timestamp list plus one value list per key, all kept the same
 * length and capped at getDataCollectionHistoryLength().
 */
public abstract class TransientDataCollector implements ITransientDataCollectorInterface, Runnable {

	public static final String DS_DELIMITER = "/";
	ObjectMapper om = new ObjectMapper();
	@Logging
	protected Logger logger;

	@Autowired
	protected PoolService poolService;

	@Autowired
	protected PoolResourceService poolResourceService;

	@Autowired
	protected AuthenticationService authService;

	// Indicates if this collector is enabled
	protected boolean enabled = false;

	// Timestamps of the collected ticks
	protected List<Long> timestamps;

	// Collected stat values
	protected Map<String, List<Double>> dataMap;

	// Counters for consecutive null collected data for a given stat
	protected Map<String, Integer> nullCounts;

	/**
	 * The collections exist only between start() and stop(), so saveData and getData require
	 * start() first.
	 */
	@Override
	public void start() {
		this.enabled = true;
		this.timestamps = new ArrayList<Long>();
		this.dataMap = new HashMap<String, List<Double>>();
		this.nullCounts = new HashMap<String, Integer>();
	}

	@Override
	public boolean enabled() {
		return this.enabled;
	}

	@Override
	public void stop() {
		this.enabled = false;
		this.timestamps = null;
		this.dataMap = null;
		this.nullCounts = null;
	}

	protected synchronized void saveData(long timestamp, Map<String, Double> data) {
		// Aligns the tick to the interval start; with a 10 s interval, 123456 ms becomes 120000.
		long normalizedTimestamp = (timestamp - (timestamp % (getDataCollectionIntervalSeconds()*1000)));

		// Repeat the last tick to make up for any gaps
		if (this.timestamps.size() > 0) {
			long lastTimestamp = this.timestamps.get(this.timestamps.size() - 1);
			// Normalized ticks must strictly increase, so a second tick within the same interval
			// is dropped.
			if (lastTimestamp >= normalizedTimestamp) {
				logger.error("Attempt to save a tick for {} faster than frequency.  Skipping tick.", getId());
				return;
			}

			// Fills gaps by repeating the last values, e.g. last 100000, new 130000, interval
			// 10000 adds copies at 110000 and 120000.
			while (lastTimestamp < normalizedTimestamp - (getDataCollectionIntervalSeconds()*1000)) {
				lastTimestamp += (getDataCollectionIntervalSeconds()*1000);
				duplicateLastTick(lastTimestamp);
			}
		}

		// Add to the data map for any data sources that are currently in use and have received data,
		// or that have no data received, but are still not yet up to the number of recent null values
		// that would cause them to be removed anyway        
		Set<String> allKeys = new HashSet<String>();
		allKeys.addAll(data.keySet());
		allKeys.addAll(this.dataMap.keySet());
		for (String key : allKeys) {
			List<Double> history = this.dataMap.get(key);
			Double value = data.get(key);
			if (history == null) {
				// A new key is padded with zeros for the earlier ticks so its list stays aligned
				// with timestamps.
				history = new ArrayList<Double>(Collections.nCopies(this.timestamps.size(), 0.0d));
				this.dataMap.put(key, history);
			}

			if (value == null) {
				Integer nullCount = nullCounts.get(key);
				if (nullCount == null) {
					nullCount = 0;
				}
				nullCount += 1;
				// After history-length consecutive misses the key is dropped entirely; fewer
				// misses record 0.0.
				if (nullCount >= getDataCollectionHistoryLength()) {
					this.dataMap.remove(key);
					this.nullCounts.remove(key);
					continue;
				}
				this.nullCounts.put(key, nullCount);
				value = 0.0;
			} else {
				this.nullCounts.put(key, 0);
			}

			history.add(value);
			while (history.size() > getDataCollectionHistoryLength()) {
				history.remove(0);
			}
		}

		this.timestamps.add(normalizedTimestamp);
		while (this.timestamps.size() > getDataCollectionHistoryLength()) {
			this.timestamps.remove(0);
		}

	}

	/**
	 * Assumes every value list is non-empty; saveData keeps a list only after appending a value to
	 * it.
	 */
	protected void duplicateLastTick(long timestamp) {
		this.timestamps.add(timestamp);
		for (Map.Entry<String, List<Double>> entry : this.dataMap.entrySet()) {
			List<Double> history = entry.getValue();
			history.add(history.get(history.size() - 1));
			while (history.size() > getDataCollectionHistoryLength()) {
				history.remove(0);
			}
		}
		while (this.timestamps.size() > getDataCollectionHistoryLength()) {
			this.timestamps.remove(0);
		}
	}

	/**
	 * Both timestamp arrays must be ascending. A timestamp present on both sides has its values
	 * summed, and a key missing on one side contributes 0. Example: A [0,10] and B [10,20] give
	 * [0,10,20] with values A0, A1+B0, B1.
	 */
	@Override
	public GenericAnalyticsResult mergeRangeDataFromBothControllers(GenericAnalyticsResult arA, GenericAnalyticsResult arB) {

		// If one side is null, no need to merge with the other --- just send back the other
		if (arA == null) {
			return arB;
		} else if (arB == null) {
			return arA;
		}

		// Timestamp indexes for A and B
		int lenA = arA.getTimestamps().length;
		int lenB = arB.getTimestamps().length;

		// Set of data keys found for both A and B side data
		Set<String> keys = new HashSet<String>();
		keys.addAll(arA.getData().keySet());
		keys.addAll(arB.getData().keySet());

		HashMap<String, double[]> dataMap = new HashMap<String, double[]>();

		// Find merged timestamps first independent of data keys
		int idxA = 0, idxB = 0;
		List<Long> mergedTs = new ArrayList<Long>();
		while (idxA < lenA || idxB < lenB) { // There is more timestamps to process..
			if (idxA >= lenA) { // A is all done, but B still has more
				mergedTs.add(arB.getTimestamps()[idxB++]);
			} else if (idxB >= lenB) { // B is all done, but A still has more
				mergedTs.add(arA.getTimestamps()[idxA++]);
			} else {
				// Both sides have ticks remaining -- figure out who has earlier timestamp
				long tsA = arA.getTimestamps()[idxA];
				long tsB = arB.getTimestamps()[idxB];
				if (tsA < tsB) {
					mergedTs.add(tsA);
					idxA++;
				} else if (tsB < tsA) {
					mergedTs.add(tsB);
					idxB++;
				} else { // they are equal
					mergedTs.add(tsB);
					idxA++;
					idxB++;
				}
			}
		}

		// Merge results, adding available data from both sides into each key
		for (String key : keys) {

			double[] data = new double[mergedTs.size()];

			int resIdx = 0;
			// Indices reset for each key, and this walk must advance exactly like the timestamp
			// merge above so values line up with mergedTs.
			idxA = 0;
			idxB = 0;

			while (idxA < lenA || idxB < lenB) { // There is more timestamps to process..

				boolean useA = true, useB = true;

				if (idxA >= lenA) { // A is all done, but B still has more
					useA = false;
				} else if (idxB >= lenB) { // B is all done, but A still has more
					useB = false;
				} else {
					// Both sides have ticks remaining -- figure out who has earlier timestamp
					long tsA = arA.getTimestamps()[idxA];
					long tsB = arB.getTimestamps()[idxB];
					if (tsA < tsB) {
						useB = false;
					} else if (tsB < tsA) {
						useA = false;
					}
				}

				// Add to total
				Double value = 0.0;
				if (useA) {
					double[] dataA = arA.getData().get(key);
					if (dataA != null) {
						value += dataA[idxA];
					}
					idxA++;
				}
				if (useB) {
					double[] dataB = arB.getData().get(key);
					if (dataB != null) {
						value += dataB[idxB];
					}
					idxB++;
				}
				data[resIdx++] = value;
			}

			dataMap.put(key, data);

		}

		long[] timestamps = new long[mergedTs.size()];
		for (int i = 0; i < mergedTs.size(); i++) {
			timestamps[i] = mergedTs.get(i);
		}
		GenericAnalyticsResult result = new GenericAnalyticsResult();
		result.setTimestamps(timestamps);
		result.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);
		result.setData(dataMap);
		result.roundDecimals();

		return result;
	}

	@Override
	public synchronized GenericAnalyticsResult getData() {
		long[] timestampArr = new long[this.timestamps.size()];
		for (int i = 0; i < this.timestamps.size(); i++) {
			timestampArr[i] = this.timestamps.get(i);
		}
		
		HashMap<String, double[]> resultMap = new HashMap<String, double[]>();
		for (Map.Entry<String, List<Double>> entry : this.dataMap.entrySet()) {
			List<Double> dataList = entry.getValue();
			double[] dataArr = new double[dataList.size()];
			for (int i = 0; i < dataList.size(); i++) {
				dataArr[i] = dataList.get(i)==null ? 0.0 : dataList.get(i);
			}
			resultMap.put(entry.getKey(), dataArr);
		}
		
		GenericAnalyticsResult result = new GenericAnalyticsResult();
		result.setTimestamps(timestampArr);
		result.setData(resultMap);
		result.setTimeRangeType(TimeRangeType.HISTORICAL_DATA); // Mark this for convenience when result is given back via REST
		
		return result;
	}

	@Override
	public synchronized GenericAnalyticsResult getData(long startTimeInMillis,long endTimeInMillis) {
		Integer startIdx = null;
		Integer numTs = 0;
		
		for (int i = 0; i < timestamps.size(); i++) {
			Long ts = timestamps.get(i);
			// Half-open window [start, end); ascending timestamps let the scan stop at the first
			// one ≥ end.
			if (ts >= startTimeInMillis && ts < endTimeInMillis) {
				if(startIdx == null) {
					startIdx = i;
				}
				numTs++;
			} else if (ts >= endTimeInMillis) {
				break;
			}
		}
		
		// If no timestamp matches, the result has empty timestamps and an empty data map.
		long[] timestampArr = new long[numTs];
		HashMap<String, double[]> resultMap = new HashMap<String, double[]>();
		if(startIdx!=null) {
			for (int i = 0; i < numTs; i++) {
				timestampArr[i] = this.timestamps.get(i + startIdx);
			}
			
			for (Map.Entry<String, List<Double>> entry : this.dataMap.entrySet()) {
				// subList relies on every value list having the same length as timestamps.
				List<Double> dataList = entry.getValue().subList(startIdx, startIdx + numTs);
				double[] dataArr = new double[dataList.size()];
				for (int i = 0; i < dataList.size(); i++) {
					dataArr[i] = dataList.get(i)==null ? 0.0 : dataList.get(i);
				}
				resultMap.put(entry.getKey(), dataArr);
			}
		}
		
		GenericAnalyticsResult result = new GenericAnalyticsResult();
		result.setTimestamps(timestampArr);
		result.setData(resultMap);
		result.setTimeRangeType(TimeRangeType.HISTORICAL_DATA); // Mark this for convenience when result is given back via REST
		
		return result;
	}

	// Abstract methods -- must be implemented by children
	public abstract String getId();

	public abstract int getDataCollectionIntervalSeconds();

	public abstract int getDataCollectionHistoryLength();

	@Override
	public abstract void run();

}
