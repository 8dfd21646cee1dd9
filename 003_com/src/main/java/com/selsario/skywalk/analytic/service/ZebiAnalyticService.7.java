package com.selsario.skywalk.analytic.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.collectors.userdata.FCMonitorCollector;
import com.selsario.skywalk.monitoring.collectors.userdata.ISCSIMonitorCollector;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;
import com.selsario.skywalk.monitoring.dto.query.topN.UserDataAnalyticsQueryForTopN;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityHistoryStats;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityStats;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultContainer;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("zebiAnalyticService")
@RemotingDestination
public class ZebiAnalyticService extends BaseService implements IZebiAnalyticService  {

	@Autowired
	private DataCollectorManager dcm;
	@Autowired
	private PoolService poolService;
	
	/**
	 * Guards the three listing maps below, which are keyed by pool, project or dataset path.
	 */
	private ReentrantLock listingLock = new ReentrantLock();
	private Map<String, Set<ProtocolType>> localPools;
	private Map<String, Set<ProtocolType>> localProjects;
	private Map<String, Set<ProtocolType>> localDatasets;

	/**
	 * Needs at least three slash-separated parts even for VM protocols, which use the whole name
	 * as the VM filter instead. For "p/j/d" the filters become pool p, project j, dataset d; parts
	 * beyond the third are ignored.
	 */
	private UserDataAnalyticsEntity formulateUserDataAnalyticsEntity(ProtocolType pt, String entityName) {
		String[] components = entityName.split("/");
				
		if (components.length < 3) {
			throw new ZebiException("Invalid entity name provided.");
		}
		
		UserDataAnalyticsEntity udae = new UserDataAnalyticsEntity();

		udae.setProtocolFilter(pt);
		
		switch(pt) {
		case VMNFS:
			udae.setVmFilter(entityName);
			udae.setUserDataAggregationType(UserDataAggregationType.VM);
			break;
		case VMSMB:
			udae.setVmFilter(entityName);
			udae.setUserDataAggregationType(UserDataAggregationType.VM);
			break;
		default:
			udae.setPoolFilter(components[0]);
			udae.setProjectFilter(components[1]);
			udae.setDatasetFilter(components[2]);
			udae.setUserDataAggregationType(UserDataAggregationType.DATASET);
			break;
		}
		
		
		return udae;
	}


	
	/**
	 * Latest data for every VMNFS VM, aggregated per VM with no pool or path filter.
	 */
	@Secured("auth#")
	@RemotingInclude
	public List<SingleTimestampResult> getLiveAnalyticsForVMNFSVMs() throws Exception {
		UserDataAnalyticsQueryForTopN uq = new UserDataAnalyticsQueryForTopN();
		uq.setTimeRangeType(TimeRangeType.LATEST_DATA);
		
		UserDataAnalyticsEntity udae = new UserDataAnalyticsEntity();
		udae.setProtocolFilter(ProtocolType.VMNFS);
		udae.setUserDataAggregationType(UserDataAggregationType.VM);
		uq.setAnalyticsEntity(udae);
				
		
		SingleTimestampResultContainer sac = getUserDataAnalyticsForTopN(uq);
		
		return sac.getResult();
	}
	/**
	 * Durations of zero or less fall back to 5 minutes.
	 */
	public MultiTimestampResultContainer getSeedDataForPerformanceGraph(String poolFilter, ProtocolType protocolFilter, int numMinutes) throws Exception {
		if (numMinutes <= 0) {
			numMinutes = 5;
		}
		UserDataAnalyticsQueryForGraph ud = new UserDataAnalyticsQueryForGraph();
		ud.setSeedDataDurationInMinutes(numMinutes);
		ud.setTimeRangeType(TimeRangeType.LATEST_SEED_DATA);
		
		populateEntitiesAndFilterCriteria(ud, poolFilter, protocolFilter);
		
		MultiTimestampResultContainer mtrc = getHistoricalUserDataAnalyticsForGraphing(ud);
		
		
		// The per-pool results are replaced by a single merged result.
		MultiTimestampResult mtr = mergeMultiTimestampDataFromPools(mtrc);
		List<MultiTimestampResult> mtrList = new ArrayList<MultiTimestampResult>();
		mtrList.add(mtr);
		mtrc.setResultList(mtrList);
		return mtrc;
	}
	/**
	 * A null poolFilter expands to every local and peer pool. One POOL-level entity is made per
	 * pool.
	 */
	private void populateEntitiesAndFilterCriteria(UserDataAnalyticsQueryForGraph ud, String poolFilter, ProtocolType protocolFilter) {
		List<String> poolsToProcess = new ArrayList<String>();
		if (poolFilter != null) {
			poolsToProcess.add(poolFilter);
		} else {
			List<Pool> poolList = getCachedLightPoolListHA();
			for (Pool p: poolList) {
				String poolName = p.getPoolName();
				poolsToProcess.add(poolName);
			}
		}
		
		List<UserDataAnalyticsEntity> udaeList = new ArrayList<UserDataAnalyticsEntity>();
		for (String poolName: poolsToProcess) {
			UserDataAnalyticsEntity udae = new UserDataAnalyticsEntity();
			udae.setUserDataAggregationType(UserDataAggregationType.POOL);			
			udae.setProtocolFilter(protocolFilter);
			udae.setPoolFilter(poolName);
			udaeList.add(udae);
		}
		ud.setBunchedEntities(udaeList.toArray(new UserDataAnalyticsEntity[0]));
	}
	/**
	 * The first pool's result is reused in place as the merged result. The others are accumulated
	 * into it before the averages are computed. Its pool filter becomes the caller's poolFilter,
	 * which is null when all pools were queried. An empty list yields a new, empty result.
	 */
	private SingleTimestampResult mergeSingleTimestampDataFromPools(SingleTimestampResultContainer strc, String poolFilter) {
		SingleTimestampResult finalResult = null;
		List<SingleTimestampResult> resultList = strc.getResult();
		if (resultList.size() > 0) {
			finalResult = resultList.get(0);
			for (int i = 1; i < resultList.size(); i++) {
				SingleTimestampResult tempMtr = resultList.get(i);
				finalResult.accumulate(tempMtr.getWriteMBps(), tempMtr.getReadMBps(), tempMtr.getWriteOps(), 
						tempMtr.getReadOps(), tempMtr.getWriteLatency(), tempMtr.getReadLatency());
			}
			finalResult.getEntity().setPoolFilter(poolFilter);
			finalResult.computeAverages();
		} else {
			finalResult = new SingleTimestampResult();
		}
		
		return finalResult;
	}
	/**
	 * Local pools come before peer pools, then the list is sorted by controller. The sort is
	 * stable, so pools on the same controller keep that local-then-peer order.
	 */
	public List<Pool> getCachedLightPoolListHA() {
		List<Pool> localPoolList = poolService.getCachedLightDataPoolList(true);
		List<Pool> peerPoolList = poolService.getCachedLightDataPoolList(false);

		localPoolList.addAll(peerPoolList);

		Collections.sort(localPoolList, new Comparator<Pool> () {
			@Override
			public int compare(Pool p1, Pool p2) {
				return p1.getController().compareTo(p2.getController());
			}
		});
		return localPoolList;
	}
	/**
	 * Same merge as the single-timestamp case. The pool filter is cleared only when more than one
	 * pool was merged. An empty list yields zero-filled arrays. Decimals are rounded in both
	 * cases.
	 */
	private MultiTimestampResult mergeMultiTimestampDataFromPools(MultiTimestampResultContainer mtrc) {
		MultiTimestampResult finalResult = null;
		List<MultiTimestampResult> resultList = mtrc.getResultList();
		if (resultList.size() > 0) {
			finalResult = resultList.get(0);
			
			for (int i = 1; i < resultList.size(); i++) {
				MultiTimestampResult tempMtr = resultList.get(i);
				finalResult.accumulate(tempMtr.getWriteMBps(), tempMtr.getReadMBps(), tempMtr.getWriteOps(), 
						tempMtr.getReadOps(), tempMtr.getWriteLatency(), tempMtr.getReadLatency());
			}
			if (resultList.size() > 1) {
				finalResult.getEntity().setPoolFilter(null);
			}
			finalResult.computeAverages();
		} else {
			finalResult = new MultiTimestampResult();
			finalResult.setZeroDataArrays();
		}
		finalResult.roundDecimals();
		
		return finalResult;
	}
	/**
	 * Wrapper on top of getLiveUserDataAnalyticsForGraphing()
	 */
	public SingleTimestampResultContainer getLiveDataForPerformanceGraph(String poolFilter, ProtocolType protocolFilter) throws Exception {
		UserDataAnalyticsQueryForGraph ud = new UserDataAnalyticsQueryForGraph();
		ud.setTimeRangeType(TimeRangeType.LATEST_DATA);
		populateEntitiesAndFilterCriteria(ud, poolFilter, protocolFilter);
		
		SingleTimestampResultContainer strc = getLiveUserDataAnalyticsForGraphing(ud);
		
		// The per-pool results are replaced by a single merged result, as in the seed-data path.
		SingleTimestampResult str = mergeSingleTimestampDataFromPools(strc, poolFilter);
		List<SingleTimestampResult> strList = new ArrayList<SingleTimestampResult>();
		strList.add(str);
		strc.setResult(strList);
		return strc;
	}
	/**
	 * Returns a map of stats, where the key is the target name and the value holds the stats of that target summed over all pools
	 */
	public HashMap<String, MonitoredEntityStats> getSANTargetLiveAnalyticsValues(String analyticsId) {        
        // Peer values are merged after local ones, so when both hold an equal key, the peer value
        // wins. Only keys classified as TARGET are kept.
        HashMap<AnalyticsKey, Double> localValues = getLastestValues(analyticsId, true);
        HashMap<AnalyticsKey, Double> peerValues = getLastestValues(analyticsId, false);
        HashMap<AnalyticsKey, Double> mergedValues = new HashMap<AnalyticsKey, Double>();
        if (localValues != null) {
       		localValues.forEach(
       			(ak, val) -> {
       				if (ak.getClassifier() != null && (ak.getClassifier().equals("TARGET"))) {
       					mergedValues.put(ak, val);
       				}
        		}
        	);
        }
        if (peerValues != null) {
       		peerValues.forEach(
           			(ak, val) -> {
           				if (ak.getClassifier() != null && (ak.getClassifier().equals("TARGET"))) {
           					mergedValues.put(ak, val);
           				}
        		}
        	);
        }
        
        HashSet<String> uniquePools = new HashSet<String>();
        HashSet<String> uniqueTargets = new HashSet<String>();
        HashMap<String, Double> dataMap = new HashMap<String, Double>();
        // Each key needs at least two slash-separated parts, or components[1] fails.
        for (AnalyticsKey ak: mergedValues.keySet()) {
        	// ak.getKey() starts with <pool>/<target>/
        	String[] components = ak.getKey().split("/");
        	String poolName = components[0];
        	String targetName = components[1];
        	uniquePools.add(poolName);
        	uniqueTargets.add(targetName);
        	
        	dataMap.put(ak.getKey(), mergedValues.get(ak));
        	
        }

        HashMap<String, MonitoredEntityStats> targetLevelDataMap = new HashMap<String, MonitoredEntityStats>();
        // Tries every pool × target pair, but a pair counts only if its Read_MBps key exists.
        // Stats are summed per target name across pools: "p1/t1/..." and "p2/t1/..." both add into
        // the entry for "t1". Other metrics of a counted pair may be absent and reach add() as
        // null.
        uniquePools.forEach(
				(poolName) -> {
					uniqueTargets.forEach(
							(targetName) -> {
								String readMBytesPerSecondKey = (new StringBuilder()).append(poolName).append("/").append(targetName).append("/").append("Read_MBps").toString();
								if (dataMap.containsKey(readMBytesPerSecondKey)) {										
									String writeMBytesPerSecondKey = (new StringBuilder()).append(poolName).append("/").append(targetName).append("/").append("Write_MBps").toString();
									String readOpsKey = (new StringBuilder()).append(poolName).append("/").append(targetName).append("/").append("Read_Ops").toString();
									String writeOpsKey = (new StringBuilder()).append(poolName).append("/").append(targetName).append("/").append("Write_Ops").toString();
									String readLatencyKey = (new StringBuilder()).append(poolName).append("/").append(targetName).append("/").append("Read_Latency").toString();
									String writeLatencyKey = (new StringBuilder()).append(poolName).append("/").append(targetName).append("/").append("Write_Latency").toString();
									
									MonitoredEntityStats mes = targetLevelDataMap.get(targetName);
									if (mes == null) {
										mes = new MonitoredEntityStats();
										targetLevelDataMap.put(targetName, mes);
									}
									mes.add(dataMap.get(readMBytesPerSecondKey),
												dataMap.get(writeMBytesPerSecondKey),
												dataMap.get(readOpsKey),
												dataMap.get(writeOpsKey),
												dataMap.get(readLatencyKey),
												dataMap.get(writeLatencyKey));
								}
							}
					);
				}
		);
        logger.debug("SAN target analytics obtained as {}", targetLevelDataMap);
        return targetLevelDataMap;
		
	}
	/**
	 * Only "zebi-fc-monitor" is treated as the FC collector; every other id is cast to the iSCSI
	 * collector.
	 */
	public Set<String> getSANITLKeys(String analyticsId) {
		IRRDDataCollectorInterface dci = getDataCollectorInstance(analyticsId);
       	if ("zebi-fc-monitor".equals(analyticsId)) {
       		return ((FCMonitorCollector) dci).getITLKeys();
       	} else {
       		return ((ISCSIMonitorCollector) dci).getITLKeys();
       	}
	}	
	/**
	 * currentTimeMillis is used only when adjustTime is set; otherwise the plain trailing cache
	 * for the range is returned.
	 */
	@Override
	public Map<SystemAnalyticsType, GenericAnalyticsResult> getCachedSystemAnalyticsHistory(List<SystemAnalyticsType> analyticsTypes,
							long startTimeMillis, long endTimeMillis, long currentTimeMillis, boolean adjustTime) {
		Map<SystemAnalyticsType, GenericAnalyticsResult> results = new HashMap<SystemAnalyticsType, GenericAnalyticsResult>();
		
		for (SystemAnalyticsType type: analyticsTypes) {
			String analyticsId = getDataCollectorID(type);
			IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsId);
    		if (adjustTime) {
    			results.put(type, dci.getNormalizedAdjustedTrailingCache(startTimeMillis, endTimeMillis, currentTimeMillis));
    		} else {
    			results.put(type, dci.getNormalizedTrailingCache(startTimeMillis, endTimeMillis));
    		}
		}
    	return results;				
	}
	
	/**
	 * A metric key missing from the data reaches add() as a null array.
	 */
	private void addToMonitoredEntityHistoryStat(MonitoredEntityHistoryStats mehs, Map<String, double[]> data, String key) {
        double[] readMBps = data.get((new StringBuilder()).append(key).append("/").append("Read_MBps").toString());
        double[] writeMBps = data.get((new StringBuilder()).append(key).append("/").append("Write_MBps").toString());
        double[] readOps = data.get((new StringBuilder()).append(key).append("/").append("Read_Ops").toString());
        double[] writeOps = data.get((new StringBuilder()).append(key).append("/").append("Write_Ops").toString());
        double[] readLatency = data.get((new StringBuilder()).append(key).append("/").append("Read_Latency").toString());
        double[] writeLatency = data.get((new StringBuilder()).append(key).append("/").append("Write_Latency").toString()); 
        
        mehs.add(readMBps, writeMBps, readOps, writeOps, readLatency, writeLatency);
	}
	/**
	 * A null path aggregates the whole protocol. For other paths, depth picks the level: "p" is
	 * POOL, "p/j" is PROJECT and "p/j/d" is DATASET; deeper parts are ignored. A null pt takes the
	 * pool/project/dataset branch.
	 */
	private UserDataAnalyticsEntity createUserDataAnalyticsEntity(ProtocolType pt, String path) {
		UserDataAnalyticsEntity udae = new UserDataAnalyticsEntity();
		udae.setProtocolFilter(pt);
		
		if (path == null) {
			udae.setUserDataAggregationType(UserDataAggregationType.PROTOCOL);
			return udae;
		}
		
		if ((pt == ProtocolType.VMNFS) || (pt == ProtocolType.VMSMB)) {
			udae.setUserDataAggregationType(UserDataAggregationType.VM);
			udae.setVmFilter(path);
			
		} else {
			String[] components = path.split("/");
			udae.setPoolFilter(components[0]);
			udae.setUserDataAggregationType(UserDataAggregationType.POOL);
			
			if (components.length > 1) {
				udae.setProjectFilter(components[1]);
				udae.setUserDataAggregationType(UserDataAggregationType.PROJECT);
			}
			
			if (components.length > 2) {
				udae.setDatasetFilter(components[2]);			
				udae.setUserDataAggregationType(UserDataAggregationType.DATASET);
			}
		}
		
		return udae;
	}
	/**
	 * The arrays are sized to the timestamps, which must already be set; with no timestamps
	 * nothing is filled.
	 */
	private void fillInZeroes(MonitoredEntityHistoryStats mehs) {
		if (mehs.getTimestamps() == null) {
			return;
		}
		int length = mehs.getTimestamps().length;
		mehs.setReadMBytesPS(new double[length]);
		mehs.setWriteMBytesPS(new double[length]);
		mehs.setReadIOPS(new double[length]);
		mehs.setWriteIOPS(new double[length]);
		mehs.setReadLatency(new double[length]);
		mehs.setWriteLatency(new double[length]);		
	}
	/**
	 * Sums each path's series across the NFS, SMB, FC and iSCSI collectors into one stats object.
	 * The entity is built with a null protocol, so it is the same for every protocol. A path gets
	 * an entry only if some collector has its Read_MBps key; otherwise it gets zeroes only when it
	 * exists locally, and is left out of the map if it does not.
	 */
	private Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> getCachedAnalyticsForDatasets(
			String[] paths, long startTimeMillis, long endTimeMillis, long currentTimeMillis, boolean adjustTime) {
		List<ProtocolType> protos = new ArrayList<ProtocolType>();
		protos.add(ProtocolType.NFS);
		protos.add(ProtocolType.SMB);
		protos.add(ProtocolType.FC);
		protos.add(ProtocolType.ISCSI);
		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> entityMap = new HashMap<UserDataAnalyticsEntity, MonitoredEntityHistoryStats>();
		long[] timestamps = null;
		for (ProtocolType proto: protos) {
			String analyticsId = getDataCollectorID(proto);
			IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsId);
			
			GenericAnalyticsResult allData;
    		if (adjustTime) {
    			allData = dci.getNormalizedAdjustedTrailingCache(startTimeMillis, endTimeMillis, currentTimeMillis);
    		} else {
    			allData =
    	    			dci.getNormalizedTrailingCache(startTimeMillis, endTimeMillis);    			
    		}
    		
			
			Map<String, double[]> dataMap = allData.getData();
			timestamps = allData.getTimestamps();
			for (String path: paths) {
				UserDataAnalyticsEntity udae = createUserDataAnalyticsEntity(null, path);
				MonitoredEntityHistoryStats mehs = entityMap.get(udae);
				boolean insert = false;
				if (mehs == null) {
					mehs = new MonitoredEntityHistoryStats();
					mehs.setTimestamps(timestamps);
					insert = true;
				}
				
				if (dataMap.containsKey((new StringBuilder()).append(path).append("/").append("Read_MBps").toString())) {
					addToMonitoredEntityHistoryStat(mehs, dataMap, path);
					if (insert) {
						entityMap.put(udae, mehs);
					}
				}
			}
		}
		
		// This runs after all four protocols, so the zero-filled entries take the timestamps of
		// the last collector queried (iSCSI).
		for (String path: paths) {
			UserDataAnalyticsEntity udae = createUserDataAnalyticsEntity(null, path);
			MonitoredEntityHistoryStats mehs = entityMap.get(udae);
			if (mehs == null) {
				// The path exists locally but has no data, so fill in zeroes
				// in its place
				if (pathExistsLocally(path)) {
					mehs = new MonitoredEntityHistoryStats();
					mehs.setTimestamps(timestamps);
					fillInZeroes(mehs);
					entityMap.put(udae, mehs);
				}
			}
		}
		return entityMap;
	}
	/**
	 * The listings are refreshed before the lookup. Path depth picks the map: one part checks
	 * pools, two check projects, three or more check datasets.
	 */
	private boolean pathExistsLocally(String path) {
		updateLocalDatasetListings();
		synchronized(listingLock) {
			
			String[] parts = path.split("/");
			if (parts.length == 1) {
				return localPools.containsKey(path);
			} else if (parts.length == 2) {
				return localProjects.containsKey(path);
			} else {
				return localDatasets.containsKey(path);
			}
		}
		
	}
	
	/**
	 * Names must match a ProtocolType constant exactly, or the call fails with an invalid-argument
	 * error. Each protocol's series are summed over all cached pools that have a Read_MBps key.
	 * When no pool has one, zeroes are filled in so the protocol still appears.
	 */
	private Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> getCachedAnalyticsForProtocols(
			String[] protos, long startTimeMillis, long endTimeMillis, long currentTimeMillis, boolean adjustTime) {

		List<Pool> poolList = poolService.getCachedPoolList();
		
		List<String> poolNames = getPoolNames(poolList);
		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> entityMap = new HashMap<UserDataAnalyticsEntity, MonitoredEntityHistoryStats>();
		
		for (String proto: protos) {
			ProtocolType protocolType = null;
			try {
				protocolType = ProtocolType.valueOf(proto);
			} catch (Exception e) {
				throw new ZebiException("Unknown protocol requested: '" + proto + "'", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
			String analyticsId = getDataCollectorID(protocolType);
			IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsId);
			
			MonitoredEntityHistoryStats mehs = new MonitoredEntityHistoryStats();
			UserDataAnalyticsEntity udae = createUserDataAnalyticsEntity(protocolType, null);
            
			GenericAnalyticsResult allData;
    		if (adjustTime) {
    			allData = dci.getNormalizedAdjustedTrailingCache(startTimeMillis, endTimeMillis, currentTimeMillis);
    		} else {
    			allData =
    	    			dci.getNormalizedTrailingCache(startTimeMillis, endTimeMillis);    			
    		}
    		
			Map<String, double[]> dataMap = allData.getData();
			mehs.setTimestamps(allData.getTimestamps());
			boolean foundData = false;
			for (String poolName: poolNames) {
				if (dataMap.containsKey((new StringBuilder()).append(poolName).append("/").append("Read_MBps").toString())) {
					addToMonitoredEntityHistoryStat(mehs, dataMap, poolName);
					foundData = true;
				}		
			}
			if (foundData == false) {
				// No data found for any pool, so fill in zeros
				fillInZeroes(mehs);
			}
			entityMap.put(udae, mehs);
		}
		return entityMap;

	}
	/**
	 * Available keys end in a metric name, which is cut at the last "/" and de-duplicated. Only
	 * bases with exactly pool/esxHost/vm are kept. "p1/h1/vm1/Read_MBps" matches a lookup of
	 * "vm1", "p1/vm1", "h1/vm1" or "p1/h1/vm1". The order of the returned list follows HashSet
	 * iteration.
	 */
	private List<String> formulateVMKeySet(String[] vmnames, Set<String> availableKeys) {
		Set<String> lookupSet = new HashSet<String>(Arrays.asList(vmnames));
		Set<String> baseKeySet = new HashSet<String>();
		List<String> matchingKeys = new ArrayList<String>();
		
		for (String key: availableKeys) {
			String baseKey = key.substring(0, key.lastIndexOf("/"));
			baseKeySet.add(baseKey);
		}
		
		for (String baseKey: baseKeySet) {
			String[] components = baseKey.split("/");
			if (components.length != 3) {
				continue;
			}
			
			String poolName = components[0];
			String esxHost = components[1];
			String vmName = components[2];
			
			if ((lookupSet.contains(vmName)) || (lookupSet.contains(poolName + "/" + vmName)) ||
				(lookupSet.contains(esxHost + "/" + vmName)) || (lookupSet.contains(poolName + "/" +esxHost + "/" +vmName))) {
				matchingKeys.add(baseKey);
			}
		}
		return matchingKeys;
	}	
	
}
