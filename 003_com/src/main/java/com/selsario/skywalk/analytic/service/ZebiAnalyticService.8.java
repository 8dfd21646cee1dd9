package com.selsario.skywalk.analytic.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.query.AnalyticsQuerySet;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityHistoryStats;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainerForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultPairForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultSetForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SyncRepMonitoredEntityStats;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * Spring service exposed as a Flex remoting destination. It serves cached analytics history and
 * sync-replication stats merged from this node and its HA peer.
 */
@Service("zebiAnalyticService")
@RemotingDestination
public class ZebiAnalyticService extends BaseService implements IZebiAnalyticService {

	@Autowired
	private DataCollectorManager dcm;
	@Autowired
	private PoolService poolService;
	@Autowired
	private ServiceManager serviceManager;
	
	
    /**
     * private method to get merged cache for vm names.
     */
    private Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> getCachedAnalyticsForVMs(String[] vmNames, long startTimeMillis, long endTimeMillis, long currentTimeMillis, boolean adjustTime) {
    	// A VM's data may sit under either the NFS or the SMB collector, so both are searched.
    	List<ProtocolType> protos = new ArrayList<ProtocolType>();
    	protos.add(ProtocolType.VMNFS);
    	protos.add(ProtocolType.VMSMB);
    	Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> entityMap = new HashMap<>();
    	long [] timestamps = null;
    	for (ProtocolType proto : protos) {
            String analyticsId = getDataCollectorID(proto);
            IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsId);
            GenericAnalyticsResult allData = null;
            // currentTimeMillis is used only on the adjusted path. The plain trailing cache
            // ignores it.
            if (adjustTime) {
                allData = dci.getNormalizedAdjustedTrailingCache(startTimeMillis, endTimeMillis, currentTimeMillis);
            } else {
                allData = dci.getNormalizedTrailingCache(startTimeMillis, endTimeMillis);
            }
            Map<String, double[]> dataMap = allData.getData();
            // timestamps is reassigned per protocol, so each entity gets the timestamps of the
            // collector it came from.
            timestamps = allData.getTimestamps();
            // Only keys that formulateVMKeySet matches against the requested VM names become
            // entities.
            List<String> matchingKeys = formulateVMKeySet(vmNames, dataMap.keySet());
            for (String key: matchingKeys) {
            	UserDataAnalyticsEntity udae = createUserDataAnalyticsEntity(proto, key);
            	MonitoredEntityHistoryStats mehs = new MonitoredEntityHistoryStats();
            	addToMonitoredEntityHistoryStat(mehs, dataMap, key);
            	mehs.setTimestamps(timestamps);
            	entityMap.put(udae, mehs);
            }
        }
        
        return entityMap;
    }
    
    @Override    
    public Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> getCachedDataAnalyticsHistory(String[] datasets, String[] vms, String[] protocols, long startTimeMillis, long endTimeMillis, long currentTimeMillis, boolean adjustTime) {
    	Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> allEntityData = new HashMap<>();
    	// A null or empty array skips that category, so all-null input returns an empty map.
    	if (datasets != null && datasets.length > 0) {
			// Maps are applied in order datasets, protocols, VMs. An entity key present in more
			// than one map keeps the value put last.
			allEntityData.putAll(getCachedAnalyticsForDatasets(datasets, startTimeMillis, endTimeMillis, currentTimeMillis, adjustTime));
		}
		if (protocols != null && protocols.length > 0) {
			allEntityData.putAll(getCachedAnalyticsForProtocols(protocols, startTimeMillis, endTimeMillis, currentTimeMillis, adjustTime));
		}
		if (vms != null && vms.length > 0) {
			allEntityData.putAll(getCachedAnalyticsForVMs(vms, startTimeMillis, endTimeMillis, currentTimeMillis, adjustTime));
		}
		
		return allEntityData;
    }
    
    public SingleTimestampResultSetForSyncRep getLiveAnalyticsFromQuerySetForSyncRep(AnalyticsQuerySet querySet) throws Exception {
        SingleTimestampResultSetForSyncRep resultSet = new SingleTimestampResultSetForSyncRep();
        
        ArrayList<SingleTimestampResultPairForSyncRep> strps = new ArrayList<>();
        for (UserDataAnalyticsQueryForGraph query : querySet.getUserDataQueries()) {
            SingleTimestampResultPairForSyncRep pair = new SingleTimestampResultPairForSyncRep();
            pair.setQuery(query);
            try {
            	SingleTimestampResultContainerForSyncRep result = getLiveUserDataAnalyticsForGraphingForSyncRep(query);
                pair.setResult(result);
                
                // A pair is added only when its query succeeds, so a failed query is logged and
                // dropped. The returned list can therefore be shorter than the query list.
                strps.add(pair);
            } catch (Exception e) {
            	logger.error("Error getting userdata analytics for sync replication: ", e);
            }
        }
        
        resultSet.setUserDataPairs(strps);
        return resultSet;
    }
    
    
    /**
     * private method to get the data for the user data analytics entity.
     */
    private SingleTimestampResultContainerForSyncRep getLiveUserDataAnalyticsForGraphingForSyncRep(UserDataAnalyticsQueryForGraph uq) throws Exception {
        // At least one entity is required before any lookup is made.
        UserDataAnalyticsEntity[] udaeArray = uq.getBunchedEntities();
        if (udaeArray == null || udaeArray.length < 1) {
            throw new ZebiException("At least one entity should be specified.");
        }
        
        validateUserDataAnalyticsEntities(udaeArray);
        Map<UserDataAnalyticsEntity, java.lang.Object> localResults = fetchLatestDataForEntitiesForSyncRep(udaeArray, true);
        // The peer call returns an empty map when HA is unsupported or the peer call fails. The
        // merge below then works from local data alone.
        Map<UserDataAnalyticsEntity, java.lang.Object> peerResults = fetchLatestDataForEntitiesForSyncRep(udaeArray, false);
        
        
    	SingleTimestampResultContainerForSyncRep strc = new SingleTimestampResultContainerForSyncRep();
        // The timestamp is this server's clock when the container is assembled, not the
        // collectors' sample time.
        strc.setTimestamp(System.currentTimeMillis());
        strc.setResult(new ArrayList<SingleTimestampResultForSyncRep>());
        strc.setTimeRangeType(uq.getTimeRangeType());
        
        for (UserDataAnalyticsEntity udae: udaeArray) {
            UserDataAggregationType utype = udae.getUserDataAggregationType(); 
            // These casts hold because every map value comes from a fetch*TotalsForSyncRep method.
            // An entity with no entry yields null, and each merge method accepts null on either
            // side.
            HashMap<String, SyncRepMonitoredEntityStats> localData = (HashMap<String, SyncRepMonitoredEntityStats>) localResults.get(udae);
            HashMap<String, SyncRepMonitoredEntityStats> peerData = (HashMap<String, SyncRepMonitoredEntityStats>) peerResults.get(udae);
            SingleTimestampResultContainerForSyncRep mergedStrc = null;
            switch (utype) {
            case POOL :
            	mergedStrc = mergeAndGetPoolResultForSyncRep(localData, peerData);
                break;
            case PROJECT :
            	mergedStrc = mergeAndGetProjectResultForSyncRep(localData, peerData);
                break;
            case DATASET :
            	mergedStrc = mergeAndGetDatasetResultForSyncRep(localData, peerData);
                break;
            // Other aggregation types leave mergedStrc null, and nothing is added for them.
            default :
            }
            
            if (mergedStrc != null) {
            	populateDataToLiveResultsContainerForSyncRep(strc, mergedStrc, udae);
            }

        }
        
        // Rounding runs once, after every entity's results are in the container.
        strc.roundDecimals();
        
        return strc;
    }
    
    @Override
    public Map<UserDataAnalyticsEntity, java.lang.Object> fetchLatestDataForEntitiesForSyncRep(UserDataAnalyticsEntity[] udaeArray, boolean local) {
        Map<UserDataAnalyticsEntity, java.lang.Object> results = new HashMap<>();
        
        if (local) {
            for (UserDataAnalyticsEntity udae: udaeArray) {
                UserDataAggregationType utype = udae.getUserDataAggregationType();
                switch (utype) {
                case POOL :
                    String poolFilter = udae.getPoolFilter();
                    results.put(udae, fetchPoolTotalsForSyncRep(poolFilter, true));
                    break;
                case PROJECT :
                    poolFilter = udae.getPoolFilter();
                    String projectFilter = udae.getProjectFilter();
                    results.put(udae, fetchProjectTotalsForSyncRep(poolFilter, projectFilter, true));
                    break;
                case DATASET :
                    poolFilter = udae.getPoolFilter();
                    projectFilter = udae.getProjectFilter();
                    String datasetFilter = udae.getDatasetFilter();
                    results.put(udae, fetchDatasetTotalsForSyncRep(poolFilter, projectFilter, datasetFilter, true));
                    break;
                default :
                }
            }
        } else {
        	// Without HA support the non-local path returns an empty map.
        	if (haSupported()) {
                try {
            		IZebiAnalyticService service = serviceManager.getPeerService(IZebiAnalyticService.class);
            		// Passing true makes the peer answer from its own collector. Passing false
            		// would have the peer ask its own peer in turn.
            		return service.fetchLatestDataForEntitiesForSyncRep(udaeArray, true);
                } catch (Exception e) {
                    logger.error("Unable to process analytics data from peer for sync replication. {}", e.toString());
                    return results;
                }
        	}
        }
        
        return results;
     }
    
    @Override
    public HashMap<String, SyncRepMonitoredEntityStats> fetchPoolTotalsForSyncRep(String poolFilter, boolean local) {
    	HashMap<String, SyncRepMonitoredEntityStats> resultMap = new HashMap<>();

    	if (local) {
    		List<Pool> poolList = poolService.getCachedPoolList();
            List<String> poolNames = getFilteredPoolNames(poolList, poolFilter);
            if (poolNames.isEmpty()) {
                return resultMap;
            }

            String analyticsID = getDataCollectorID(ProtocolType.SYNCREP);
            IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
            // Last-known values are keyed by "<name>/<metric>" plus the aggregation type name.
            // Pool "p1" gives keys such as "p1/Write_MBps" with type POOL.
            HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();
            poolNames.forEach(poolName -> {
                // A new entry is made per pool name. A name listed twice would feed both add calls
                // into the same stats object.
                SyncRepMonitoredEntityStats me = resultMap.get(poolName);
                if (me == null) {
                    me = new SyncRepMonitoredEntityStats();
                    resultMap.put(poolName, me);
                }
                Double writeMBytesPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Write_MBps", UserDataAggregationType.POOL.toString()));
                Double rsyncWriteMBytesPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Rsync_Write_MBps", UserDataAggregationType.POOL.toString()));
                Double writeOPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Write_Ops", UserDataAggregationType.POOL.toString()));
                Double rsyncWriteOPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Rsync_Write_Ops", UserDataAggregationType.POOL.toString()));
                Double writeLatency = knownValues.get(new AnalyticsKey(poolName + "/" + "Write_Latency", UserDataAggregationType.POOL.toString()));
                Double rsyncWriteLatency = knownValues.get(new AnalyticsKey(poolName + "/" + "Rsync_Write_Latency", UserDataAggregationType.POOL.toString()));
                // Any metric missing from the collector arrives here as null.
                me.add(writeMBytesPS, rsyncWriteMBytesPS, writeOPS, rsyncWriteOPS, writeLatency, rsyncWriteLatency);
            });
            
            return resultMap;
    	}
    	
    	// The peer is asked with local true, so it reads its own collector without forwarding
    	// further. A peer failure is logged and yields an empty map.
    	if (haSupported()) {
            try {
        		IZebiAnalyticService service = serviceManager.getPeerService(IZebiAnalyticService.class);
        		return service.fetchPoolTotalsForSyncRep(poolFilter, true);
            } catch (Exception e) {
                logger.error("Unable to get pool analytics from peer for sync replication. {}", e.toString());
                return resultMap;
            }
    	}
    	
    	return resultMap;
    }
    
    @Override
    public HashMap<String, SyncRepMonitoredEntityStats> fetchProjectTotalsForSyncRep(String poolFilter, String projectFilter, boolean local) {
    	HashMap<String, SyncRepMonitoredEntityStats> resultMap = new HashMap<>();
    	
    	if (local) {
            String analyticsID = getDataCollectorID(ProtocolType.SYNCREP);
            IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
            HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();
            // Pool "p1" and project "proj" give endKey "p1/proj" and check key
            // "p1/proj/Write_MBps".
            String endKey = poolFilter + "/" + projectFilter;
            AnalyticsKey checkKey = new AnalyticsKey(endKey + "/" + "Write_MBps", UserDataAggregationType.PROJECT.toString());
            // The project is reported only when its Write_MBps value exists. Its other five
            // metrics can still be null.
            if (knownValues.containsKey(checkKey)) {
                // resultMap is new and empty here, so this always creates the entry.
                SyncRepMonitoredEntityStats sme = resultMap.get(endKey);
                if (sme == null) {
                    sme = new SyncRepMonitoredEntityStats();
                    resultMap.put(endKey, sme);
                }
                Double writeMBytesPS = knownValues.get(new AnalyticsKey(endKey + "/" + "Write_MBps", UserDataAggregationType.PROJECT.toString()));
                Double rsyncWriteMBytesPS = knownValues.get(new AnalyticsKey(endKey + "/" + "Rsync_Write_MBps", UserDataAggregationType.PROJECT.toString()));
                Double writeOPS = knownValues.get(new AnalyticsKey(endKey + "/" + "Write_Ops", UserDataAggregationType.PROJECT.toString()));
                Double rsyncWriteOPS = knownValues.get(new AnalyticsKey(endKey + "/" + "Rsync_Write_Ops", UserDataAggregationType.PROJECT.toString()));
                Double writeLatency = knownValues.get(new AnalyticsKey(endKey + "/" + "Write_Latency", UserDataAggregationType.PROJECT.toString()));
                Double rsyncWriteLatency = knownValues.get(new AnalyticsKey(endKey + "/" + "Rsync_Write_Latency", UserDataAggregationType.PROJECT.toString()));
                sme.add(writeMBytesPS, rsyncWriteMBytesPS, writeOPS, rsyncWriteOPS, writeLatency, rsyncWriteLatency);
            }
    	} else if (haSupported()) {
            try {
        		IZebiAnalyticService service = serviceManager.getPeerService(IZebiAnalyticService.class);
        		return service.fetchProjectTotalsForSyncRep(poolFilter, projectFilter, true);
            } catch (Exception e) {
                logger.error("Unable to get fetch project analytics from peer for sync replication. {}", e.toString());
                return resultMap;
            }
    	}

    	return resultMap;
    }
    
    @Override
    public HashMap<String, SyncRepMonitoredEntityStats> fetchDatasetTotalsForSyncRep(String poolFilter, String projectFilter, String datasetFilter, boolean local) {
    	HashMap<String, SyncRepMonitoredEntityStats> resultMap = new HashMap<>();
    	
    	if (local) {
            String analyticsID = getDataCollectorID(ProtocolType.SYNCREP);
            IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
            HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();
            // Pool "p1", project "proj" and dataset "ds" give endKey "p1/proj/ds".
            String endKey = poolFilter + "/" + projectFilter + "/" + datasetFilter;
            AnalyticsKey checkKey = new AnalyticsKey(endKey + "/" + "Write_MBps", UserDataAggregationType.DATASET.toString());
            // The dataset is reported only when its Write_MBps value exists.
            if (knownValues.containsKey(checkKey)) {
                SyncRepMonitoredEntityStats sme = resultMap.get(endKey);
                if (sme == null) {
                    sme = new SyncRepMonitoredEntityStats();
                    resultMap.put(endKey, sme);
                }
                Double writeMBytesPS = knownValues.get(new AnalyticsKey(endKey + "/" + "Write_MBps", UserDataAggregationType.DATASET.toString()));
                Double syncRepWriteMBytesPS = knownValues.get(new AnalyticsKey(endKey + "/" + "Rsync_Write_MBps", UserDataAggregationType.DATASET.toString()));
                Double writeOPS = knownValues.get(new AnalyticsKey(endKey + "/" + "Write_Ops", UserDataAggregationType.DATASET.toString()));
                Double syncRepWriteOPS = knownValues.get(new AnalyticsKey(endKey + "/" + "Rsync_Write_Ops", UserDataAggregationType.DATASET.toString()));
                Double writeLatency = knownValues.get(new AnalyticsKey(endKey + "/" + "Write_Latency", UserDataAggregationType.DATASET.toString()));
                Double syncRepWriteLatency = knownValues.get(new AnalyticsKey(endKey + "/" + "Rsync_Write_Latency", UserDataAggregationType.DATASET.toString()));
                sme.add(writeMBytesPS, syncRepWriteMBytesPS, writeOPS, syncRepWriteOPS, writeLatency, syncRepWriteLatency);
            }
    	} else if (haSupported()) {
            try {
        		IZebiAnalyticService service = serviceManager.getPeerService(IZebiAnalyticService.class);
        		return service.fetchDatasetTotalsForSyncRep(poolFilter, projectFilter, datasetFilter, true);
            } catch (Exception e) {
                logger.error("Unable to get dataset totals from peer for sync replication. {}", e.toString());
                return resultMap;
            }
    	}
    	
    	return resultMap;
    }
    
    private SingleTimestampResultContainerForSyncRep mergeAndGetPoolResultForSyncRep(HashMap<String, SyncRepMonitoredEntityStats> localData, HashMap<String, SyncRepMonitoredEntityStats> peerData) {
        HashMap<String, SyncRepMonitoredEntityStats> mergedData = new HashMap<>();
        if (localData != null) {
            mergedData.putAll(localData);
        }
        if (peerData != null) {
            // Peer entries are put after local ones, so for the same key the peer's stats replace
            // the local stats rather than being summed with them.
            mergedData.putAll(peerData);
        }

    	SingleTimestampResultContainerForSyncRep strc = new SingleTimestampResultContainerForSyncRep();
    	List<SingleTimestampResultForSyncRep> resultList = new ArrayList<>();
    	
    	// Results follow HashMap iteration order, so their order is unspecified.
    	for (String poolName: mergedData.keySet()) {
    		SyncRepMonitoredEntityStats sme = mergedData.get(poolName);
    		UserDataAnalyticsEntity ud = new UserDataAnalyticsEntity();
            ud.setUserDataAggregationType(UserDataAggregationType.POOL);
            ud.setProtocolFilter(ProtocolType.SYNCREP);
            ud.setPoolFilter(poolName);

            SingleTimestampResultForSyncRep udar = new SingleTimestampResultForSyncRep();
            udar.setEntity(ud);
            udar.setWriteMBps(sme.getWriteMBytesPS());
            udar.setRsyncWriteMBps(sme.getRsyncWriteMBytesPS());
            udar.setWriteOps(sme.getWriteIOPS());
            udar.setRsyncWriteOps(sme.getRsyncWriteIOPS());
            udar.setWriteLatency(sme.getWriteLatency());
            udar.setRsyncWriteLatency(sme.getRsyncWriteLatency());
            resultList.add(udar);
    	}
    	
        strc.setResult(resultList);
        
    	return strc;
    }
    
	private SingleTimestampResultContainerForSyncRep mergeAndGetProjectResultForSyncRep(HashMap<String, SyncRepMonitoredEntityStats> localData, HashMap<String, SyncRepMonitoredEntityStats> peerData) {
        HashMap<String, SyncRepMonitoredEntityStats> mergedData = new HashMap<>();
        if (localData != null) {
            mergedData.putAll(localData);
        }
        if (peerData != null) {
            mergedData.putAll(peerData);
        }

    	SingleTimestampResultContainerForSyncRep strc = new SingleTimestampResultContainerForSyncRep();
    	List<SingleTimestampResultForSyncRep> resultList = new ArrayList<>();
    	
    	for (String projectKey: mergedData.keySet()) {
    		SyncRepMonitoredEntityStats sme = mergedData.get(projectKey);
            // project keys have the form "pool/project"
            String [] components = projectKey.split("/");
    		UserDataAnalyticsEntity ud = new UserDataAnalyticsEntity();
            ud.setUserDataAggregationType(UserDataAggregationType.PROJECT);
            ud.setProtocolFilter(ProtocolType.SYNCREP);
            // Splitting relies on the "pool/project" key built in fetchProjectTotalsForSyncRep. A
            // pool or project name containing "/" would shift the components.
            ud.setPoolFilter(components[0]);
            ud.setProjectFilter(components[1]);

            SingleTimestampResultForSyncRep udar = new SingleTimestampResultForSyncRep();
            udar.setEntity(ud);
            udar.setWriteMBps(sme.getWriteMBytesPS());
            udar.setRsyncWriteMBps(sme.getRsyncWriteMBytesPS());
            udar.setWriteOps(sme.getWriteIOPS());
            udar.setRsyncWriteOps(sme.getRsyncWriteIOPS());
            udar.setWriteLatency(sme.getWriteLatency());
            udar.setRsyncWriteLatency(sme.getRsyncWriteLatency());
            resultList.add(udar);
    	}
    	
        strc.setResult(resultList);
        
    	return strc;
	}

}
