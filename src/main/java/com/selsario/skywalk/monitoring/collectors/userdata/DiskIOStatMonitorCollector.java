/*
 * Periodically reads per-disk I/O statistics from the ServiceStateMaintainer and rolls them up
 * three ways: per pool, per pool and disk type, and per individual disk. It writes eight metrics
 * for each rollup. run names the thread once, then loops while enabled: sleep, collectDiskStats,
 * clearAndUpdateLastKnownValues, writeData. When enabled turns false the loop ends and the disk
 * stat refresh is stopped.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.utils.DiskStatAggregator;
import com.selsario.solaris.lib.kstat.DiskStatData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DiskIOStatMonitorCollector  extends UserDataAnalyticsCollector implements Runnable {
	public static final String ID = "zebi-disk-iostat-monitor";
	/**
	 * Metric suffixes appended to each rollup key; Read_Ops and Write_Ops are written as literals
	 * in collectDiskStats.
	 */
	public static final String READ_KBytesPS = "Read_KBps";
	public static final String WRITE_KBytesPS = "Write_KBps";
	public static final String AVG_RUN_SVCTIME = "Average_Run_Svc";
	public static final String AVG_WAIT_SVCTIME = "Average_Wait_Svc";
	public static final String PERCENT_WTIME = "Percent_Wait";
	public static final String PERCENT_RTIME = "Percent_Run";
	
	@Autowired
	private ServiceStateMaintainer ssm;

	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public void run() {
		authService.grantSystemRole();
		Thread.currentThread().setName(getId());
		
		ssm.getDiskStat();
		
		while (enabled) {
			try {
				// Sleeping first means the first write comes one interval after start.
				// Interruptions are only logged, and the loop keeps going while enabled is true.
				Thread.sleep(getDataCollectionIntervalSeconds() * 1000);
				HashMap<AnalyticsKey, Double> statMap = collectDiskStats();
				clearAndUpdateLastKnownValues(statMap);
				writeData(statMap, System.currentTimeMillis());
			} catch (InterruptedException e1) {
				logger.trace("DiskIOStatMonitorCollector: InterruptedException {}", e1);
			} catch (Exception e1) {
				logger.error("DiskIOStatMonitorCollector: Exception", e1);
				logger.error(e1.getStackTrace().toString());
			}
		}
		ssm.stopDiskStatRefresh();
	}

	private HashMap<AnalyticsKey, Double> collectDiskStats() {
	    List<DiskStatData> diskStatData = ssm.getDiskStat().getDiskStats();
	    Map<String, DiskStatAggregator> diskMap = new HashMap<String, DiskStatAggregator>();
	    HashMap<AnalyticsKey, Double> statMap = new HashMap<AnalyticsKey, Double>();
	    
	    //aggregate into diskMap
	    for (DiskStatData disk : diskStatData) {
	    	//aggregate per pool, per disk type and per disk
	    	String[] baseKeys = new String[3];
	    	// Each disk feeds three aggregators: disk d of type T in pool p goes to "p", "p/T" and
	    	// "p/T/d". The pool key therefore sees all its disks, and the type key sees all disks
	    	// of that type.
	    	baseKeys[0] = disk.getPoolName();
	    	baseKeys[1] = disk.getPoolName() + "/" + disk.getDiskType();
	    	baseKeys[2] = disk.getPoolName() + "/" + disk.getDiskType() + "/" + disk.getDiskName();
	    	for (String key : baseKeys) {
	    		// computeIfAbsent creates one aggregator per distinct key, so disks sharing a pool
	    		// or a type feed the same instance.
	    		DiskStatAggregator aggr = diskMap.computeIfAbsent(key, k -> new DiskStatAggregator());
	    		aggr.aggregate(disk);
	    	}
	    }
	    
	    for (Map.Entry<String, DiskStatAggregator> entry : diskMap.entrySet()) {
	    	DiskStatAggregator aggr = entry.getValue();
	    	// The trailing slash turns each rollup key into a prefix, e.g. "p/T/d/Read_Ops". These
	    	// AnalyticsKeys are built without a classifier.
	    	String baseKey = entry.getKey() + "/"; 
	    	//get all stats
	    	statMap.put(new AnalyticsKey(baseKey + "Read_Ops"), aggr.getReadsPerSecond());
	    	statMap.put(new AnalyticsKey(baseKey + "Write_Ops"), aggr.getWritesPerSecond());
	    	statMap.put(new AnalyticsKey(baseKey + READ_KBytesPS), aggr.getReadKBps());
	    	statMap.put(new AnalyticsKey(baseKey + WRITE_KBytesPS), aggr.getWriteKBps());
	    	statMap.put(new AnalyticsKey(baseKey + AVG_RUN_SVCTIME), aggr.getAvgRunServiceTimeMs());
	    	statMap.put(new AnalyticsKey(baseKey + AVG_WAIT_SVCTIME), aggr.getAvgWaitServiceTimeMs());
	    	// The cast makes the value box as a Double for the map.
	    	statMap.put(new AnalyticsKey(baseKey + PERCENT_RTIME), (double)aggr.getPercentRun());
	    	statMap.put(new AnalyticsKey(baseKey + PERCENT_WTIME), (double)aggr.getPercentWait());	    	
	    }
	    return statMap;
	}

	@Override
	public boolean requiresPoolLevelStorage() {
		return true;
	}
}
