/*
 * Holds the logic shared by the user-data I/O collectors. It supplies the read and write worker
 * pools, and it turns a "pool/project/dataset" name into keys for each level of the hierarchy.
 * Per-entity samples are gathered into MonitoredValues and then expanded into six datasource
 * values per entity. Pool names are read back from key prefixes to group what is written, and two
 * value checks let subclasses drop all-zero or negative samples.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.monitoring.collectors.RRDStoreDataCollector;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsWriteCache;
import com.selsario.skywalk.monitoring.common.MonitoredValues;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class UserDataAnalyticsCollector extends RRDStoreDataCollector {

    public static final String DS_TOTAL_READ_OPS = "Total/Read_Ops";
    public static final String DS_TOTAL_WRITE_OPS = "Total/Write_Ops";

    public static final String DS_AVG_WRITE_LATENCY = "Avg/Write_Latency";
    public static final String DS_AVG_READ_LATENCY = "Avg/Read_Latency";

    /**
     * Because the queue is unbounded, ThreadPoolExecutor never grows past its single core thread,
     * and tasks queue behind it. getId() runs during construction, so it must not depend on state
     * set in a subclass.
     */
    private final ExecutorService writeWorkerThreadPool = new ThreadPoolExecutor(1, 5, 1,
	    TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), new SelsarioThreadFactory(
		    getId() + "-Write", true, false));
    private final ExecutorService readWorkerThreadPool = new ThreadPoolExecutor(1, 5, 1,
	    TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(),
	    new SelsarioThreadFactory(getId() + "-Read", true, false));

    @Override
    public ExecutorService getWriteWorkerThreadPool() {
	return writeWorkerThreadPool;
    }

    @Override
    public ExecutorService getReadWorkerThreadPool() {
	return readWorkerThreadPool;
    }

    protected boolean isSysKey(String[] components) {
	// Keys with three or fewer parts, such as "tank/proj/ds", count as system keys.
	return components.length <= 3;
    }

    protected String figureOutBaseKey(String[] components) {
	// This expects at least three parts and keeps only the first three: "tank/proj/ds/Read_Ops"
	// gives "tank/proj/ds".
	return components[0] + "/" + components[1] + "/" + components[2];
    }

    @Override
    protected void setupDsNames() {
    }

    /**
     * For "tank/proj/ds" this returns [tank POOL, tank/proj PROJECT, tank/proj/ds DATASET], where
     * each key extends the one before it. A fourth part is also tagged DATASET, only the first
     * four levels are filled, and a null name gives null.
     */
    protected AnalyticsKey[] resolveEntityNamesFromDatasetName(String datasetName) {
	AnalyticsKey[] entities = null;
	if (datasetName != null) {
	    String[] components = datasetName.split("/");
	    entities = new AnalyticsKey[components.length];

	    if (components.length > 0) {
	        entities[0] = new AnalyticsKey(components[0], UserDataAggregationType.POOL.toString());
	    }
	    if (components.length > 1) {
		entities[1] = new AnalyticsKey(entities[0].getKey() + "/" + components[1],
			UserDataAggregationType.PROJECT.toString());
	    }
	    if (components.length > 2) {
		entities[2] = new AnalyticsKey(entities[1].getKey() + "/" + components[2],
			UserDataAggregationType.DATASET.toString());
	    }
	    if (components.length > 3) {
		entities[3] = new AnalyticsKey(entities[2].getKey() + "/" + components[3],
			UserDataAggregationType.DATASET.toString());
	    }
	}
	return entities;
    }

    protected void collectValues(AnalyticsKey monitoredEntity, double rbs, double wbs, double read_iops,
	    double write_iops, double read_ios, double write_ios, double read_latency, double write_latency,
	    HashMap<AnalyticsKey, MonitoredValues> monitoredData) {
	// The accumulator is created on first use, so repeated samples for one entity are summed in a
	// single object.
	MonitoredValues mv = monitoredData.get(monitoredEntity);
	if (mv == null) {
	    mv = new MonitoredValues(monitoredEntity);
	    monitoredData.put(monitoredEntity, mv);
	}
	mv.add(rbs, wbs, read_iops, write_iops, read_ios, write_ios, read_latency,
		write_latency);
    }

    protected HashMap<AnalyticsKey, Double> formulateFinalDataForStoring(
	    HashMap<AnalyticsKey, MonitoredValues> monitoredData) {
	HashMap<AnalyticsKey, Double> dataMap = new HashMap<AnalyticsKey, Double>();
	for (AnalyticsKey key : monitoredData.keySet()) {
	    MonitoredValues mv = monitoredData.get(key);
	    // Each entity gives six datasources, for example "tank/proj/Read_MBps", and each keeps the
	    // classifier of its entity.
	    String readMBytesPerSecondKey = key.getKey() + "/" + "Read_MBps";
	    String writeMBytesPerSecondKey = key.getKey() + "/" + "Write_MBps";
	    String readOpsKey = key.getKey() + "/" + "Read_Ops";
	    String writeOpsKey = key.getKey() + "/" + "Write_Ops";
	    String readLatencyKey = key.getKey() + "/" + "Read_Latency";
	    String writeLatencyKey = key.getKey() + "/" + "Write_Latency";
	    dataMap.put(new AnalyticsKey(readMBytesPerSecondKey, key.getClassifier()), mv.getReadMbytesPS());
	    dataMap.put(new AnalyticsKey(writeMBytesPerSecondKey, key.getClassifier()), mv.getWriteMbytesPS());
	    dataMap.put(new AnalyticsKey(readOpsKey, key.getClassifier()), mv.getReadIOPS());
	    dataMap.put(new AnalyticsKey(writeOpsKey, key.getClassifier()), mv.getWriteIOPS());
	    dataMap.put(new AnalyticsKey(readLatencyKey, key.getClassifier()),
		    mv.getAverageReadLatency());
	    dataMap.put(new AnalyticsKey(writeLatencyKey, key.getClassifier()),
		    mv.getAverageWriteLatency());
	}
	return dataMap;
    }

    @Override
    public String getPoolNameFromEntityKey(String entityKey) {
	//For Pool level keys in RRD, key is just the poolname in the RRD
	//so try doing substring before first "/"
	if(entityKey.contains("/")==true) {
	    return entityKey.substring(0, entityKey.indexOf("/"));
	}
	return entityKey;
    }

    @Override
    public List<String> getDistinctPoolNames(AnalyticsWriteCache dataToWrite) {
	//key is going to be pool or pool/projectl etc
	//poolname/share will be prefix
	HashSet<String> poolSet = new HashSet<String> ();
	Set<AnalyticsKey> keySet = dataToWrite.getDataMap().keySet();
	for(AnalyticsKey k:keySet) {
	    String poolName = getPoolNameFromEntityKey(k.getKey());
	    poolSet.add(poolName);
	}
	List<String> distinctPoolNames = new ArrayList<String>();
	poolSet.forEach(poolName -> distinctPoolNames.add(poolName));
	return distinctPoolNames;
    }

    @Override
    public Set<String> getIgnoreDatasources() {
	// A new empty set is returned on each call, so no datasource is ignored.
	return new HashSet<String> ();
    }

    @Override
    public boolean isSysAnalytics() {
        return false;
    }
    
    /**
     * Returns true at the first value above zero, so [0.0, 0.0] gives false and [0.0, 3.5] gives
     * true.
     */
    protected boolean areAnyValuesGreaterThanZero(List<Double> valList) {
        for (Double val : valList) {
            if (val > 0) {
                return true;
            }
        }
        return false;
    }

    protected boolean areAnyValuesNegative(List<Double> valList) {
	for (Double val : valList) {
	    if (val < 0) {
		return true;
	    }
	}
	return false;
    }

}
