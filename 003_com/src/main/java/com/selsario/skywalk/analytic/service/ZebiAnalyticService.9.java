package com.selsario.skywalk.analytic.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.query.AnalyticsQuerySet;
import com.selsario.skywalk.monitoring.dto.query.SystemAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityHistoryStatsForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultContainerForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultPairForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultSetForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainerForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SyncRepMonitoredEntityStats;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("zebiAnalyticService")
@RemotingDestination
public class ZebiAnalyticService extends BaseService implements IZebiAnalyticService {
    @Autowired
    private DataCollectorManager dcm;

    @Autowired
    private PoolService poolService;
    
    @Autowired
    private ServiceManager serviceManager;
    
    private SingleTimestampResultContainerForSyncRep mergeAndGetDatasetResultForSyncRep(HashMap<String, SyncRepMonitoredEntityStats> localData,
    		HashMap<String, SyncRepMonitoredEntityStats> peerData) {

    	HashMap<String, SyncRepMonitoredEntityStats> mergedData = new HashMap<String, SyncRepMonitoredEntityStats>();
    	if(localData != null){
    		mergedData.putAll(localData);
    	}
    	if(peerData != null){
    		// Peer entries are added after local ones, so for a dataset key present in both maps
    		// the peer stats replace the local stats.
    		mergedData.putAll(peerData);
    	}

    	SingleTimestampResultContainerForSyncRep strc = new SingleTimestampResultContainerForSyncRep();
    	List<SingleTimestampResultForSyncRep> resultList = new ArrayList<SingleTimestampResultForSyncRep>();
    	for(String datasetKey : mergedData.keySet()){
        	SyncRepMonitoredEntityStats sme = mergedData.get(datasetKey);
        	// Keys must have at least three "/" parts, pool/project/dataset (e.g. "p1/projA/ds1").
        	// Fewer parts throw ArrayIndexOutOfBoundsException, and extra parts are ignored.
        	String[] components = datasetKey.split("/");
        	
			UserDataAnalyticsEntity ud = new UserDataAnalyticsEntity();
			ud.setUserDataAggregationType(UserDataAggregationType.DATASET);
			ud.setProtocolFilter(ProtocolType.SYNCREP);
			ud.setPoolFilter(components[0]);
			ud.setProjectFilter(components[1]);
			ud.setDatasetFilter(components[2]);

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
    
    public MultiTimestampResultSetForSyncRep getStaticAnalyticsFromQuerySetForSyncRep(AnalyticsQuerySet querySet) {
    	MultiTimestampResultSetForSyncRep resultSet = new MultiTimestampResultSetForSyncRep();
    	ArrayList<MultiTimestampResultPairForSyncRep> mtrps = new ArrayList<>();
    	
    	for(UserDataAnalyticsQueryForGraph query : querySet.getUserDataQueries()){
    		MultiTimestampResultPairForSyncRep pair = new MultiTimestampResultPairForSyncRep();
    		pair.setQuery(query);
    		try{
    			MultiTimestampResultContainerForSyncRep result = getHistoricalUserDataAnalyticsForGraphingForSyncRep(query);
    			pair.setResult(result);
    			// A pair is added only when its query succeeds, so the returned list can be
    			// shorter than the query list.
    			mtrps.add(pair);
    		}
    		catch(Exception e){
    			logger.error("Error getting userdata analytics: ", e);
    		}
    	}
    	resultSet.setUserDataPairs(mtrps);
    	
    	return resultSet;
    }

    @RemotingInclude
    @Secured("auth#")
    public MultiTimestampResultContainerForSyncRep getHistoricalUserDataAnalyticsForGraphingForSyncRep(
            UserDataAnalyticsQueryForGraph uq) throws Exception {
        // Graph queries check whether a cache flush is needed and let the collector choose the
        // archive.
        return getHistoricalUserDataAnalyticsForSyncRep(uq, true, false);
    }

    private MultiTimestampResultContainerForSyncRep getHistoricalUserDataAnalyticsForSyncRep(
    		UserDataAnalyticsQueryForGraph uq, boolean checkCacheFlush, boolean fiveSecondArchive)
    		throws Exception {

    	UserDataAnalyticsEntity[] udaeArray = uq.getBunchedEntities();
        // A null or empty entity array is rejected before any time or cache work is done.
        if (udaeArray == null || udaeArray.length < 1) {
            throw new ZebiException("At least one entity should be specified.");
        }
        validateUserDataAnalyticsEntities(udaeArray);

        // Calculating start and end time stamps before needCahceFlush is calculated
        if (uq.getTimeRangeType().equals(TimeRangeType.LATEST_SEED_DATA)) {
            setStartAndEndTimesBasedOnDuration(uq);
        }
        long startTimeInMillis = uq.getStartTimeInMillis();
        long endTimeInMillis = uq.getEndTimeInMillis();

        validateTimeRange(startTimeInMillis, endTimeInMillis);

        logger.debug("StartTime and EndTime of analytics query: {}, {}", new Timestamp(startTimeInMillis),
                new Timestamp(endTimeInMillis));

        boolean cacheFlushNeeded = false;
        if (checkCacheFlush) {
            cacheFlushNeeded = determineNeedForCacheFlush(endTimeInMillis);
        }

        int archiveNumber = 0;
        IRRDDataCollectorInterface dci = getDataCollectorInstance("zebi-syncrep-monitor");
        // Archive 0 is used when fiveSecondArchive is set; otherwise the collector picks the
        // archive from the time span.
        if(!fiveSecondArchive){
        	archiveNumber = dci.determineArchiveNumber(startTimeInMillis, endTimeInMillis);
        }

		long currentTimeInMillis = System.currentTimeMillis();
		int samplingFrequencyForSelectedArchive = dci.getSamplingFrequency(archiveNumber);
		// The end time is capped at now minus two sampling periods of the chosen archive; the
		// start time is left as is. With a 60 s sampling frequency the end becomes at most now -
		// 120000 ms. The cap runs after validateTimeRange and after the cache-flush decision, so
		// both of those saw the uncapped end time.
		if(endTimeInMillis >= (currentTimeInMillis - (samplingFrequencyForSelectedArchive * 2 * 1000L))){
			endTimeInMillis = currentTimeInMillis - (samplingFrequencyForSelectedArchive * 2 * 1000L);
		}

		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> localResults = fetchHistoricalDataForEntitiesForSyncRep(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, true);
		// The peer is queried with the window and archive number computed on this node, including
		// the capped end time.
		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> peerResults = fetchHistoricalDataForEntitiesForSyncRep(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, false);

		MultiTimestampResultContainerForSyncRep mtrc = mergeResultsIntoMultiTimestampContainerForSyncRep(localResults, peerResults, startTimeInMillis, endTimeInMillis);
		mtrc.setTimeRangeType(uq.getTimeRangeType());

        return mtrc;
    }

    @Override
    public Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> fetchHistoricalDataForEntitiesForSyncRep(UserDataAnalyticsEntity[] udaeArray,
            boolean cacheFlushNeeded, long startTimeInMillis, long endTimeInMillis, int archiveNumber, boolean local) {

    	Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> results = new HashMap<>();
    	if(local){
    		if (cacheFlushNeeded) {
    			IRRDDataCollectorInterface idc = dcm.getRRDCollectorInstance("zebi-syncrep-monitor");
    			// The flush runs only on the local path, once before any entity is read, so the
    			// reads below see flushed data.
    			idc.flushAnalyticsDataToRRD(null);
    		}

    		for (UserDataAnalyticsEntity udae : udaeArray) {
    			try{
	    			// The value may be null when the pool is unknown or no data was found; the
	    			// merge step accepts null values.
	    			results.put(udae,
	    					fetchHistoricalTotalsForSyncRep(startTimeInMillis, endTimeInMillis, archiveNumber,
	    							udae.getPoolFilter(), udae.getProjectFilter(),
	    							udae.getDatasetFilter(), udae.getUserDataAggregationType(), null));
    			}
    			catch(Exception exception){
    				// A failure for one entity is logged and that entity gets no entry; the
    				// remaining entities are still fetched.
    				logger.error("Exception: {}", exception);
    			}
    		}
    	}
    	else{
    		if(haSupported()){
	    		try{
	    			// The peer is called with local=true so that it runs its own local branch and
	    			// does not call back here. If the peer call fails, the result is an empty map;
	    			// if HA is not supported, the empty map is returned as well.
	    			return serviceManager.getPeerService(IZebiAnalyticService.class).fetchHistoricalDataForEntitiesForSyncRep(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, true);
	    		}
		    	catch(Exception e){
		    		logger.error("Unable to get history analytics data from peer. {}", e.toString());
		    		return results;
				}
    		}
    	}
    	return results;
    }

	private MultiTimestampResultContainerForSyncRep mergeResultsIntoMultiTimestampContainerForSyncRep(
			Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> localResults,
			Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> peerResults,
			long startTimeMillis, long endTimeMillis) throws Exception {
    	MultiTimestampResultContainerForSyncRep mtrc = new MultiTimestampResultContainerForSyncRep();
    	mtrc.setResultList(new ArrayList<MultiTimestampResultForSyncRep>());

    	/*
    	 *  Extracting the timestamps from the map
    	 *  Since local and peer results will have same timestamps, we iterate the maps till we get a non-null time array
    	 */
    	for (UserDataAnalyticsEntity udae : localResults.keySet()) {
    		MonitoredEntityHistoryStatsForSyncRep m = localResults.get(udae);
    		if(m != null && m.getTimestamps() != null && m.getTimestamps().length > 0){
    			mtrc.setTimestamps(m.getTimestamps());
    			break;
    		}
		}
    	if(mtrc.getTimestamps() == null){
    		for (UserDataAnalyticsEntity udae : peerResults.keySet()) {
	    		MonitoredEntityHistoryStatsForSyncRep m = peerResults.get(udae);
	    		if(m != null && m.getTimestamps() != null && m.getTimestamps().length > 0){
	    			mtrc.setTimestamps(m.getTimestamps());
	    			break;
	    		}
			}
    	}
    	
    	// When neither side has timestamps, the CPU system analytics timestamps over the same
    	// window are used and zero series are emitted. Only keys from localResults get a row here,
    	// so keys that appear only on the peer are dropped.
    	if(mtrc.getTimestamps() == null){
    		/*
    		 * Use system stats and identify time stamps from system
    		 */
    		formulateDummyDataForSyncRep(mtrc, startTimeMillis, endTimeMillis, localResults);
    		return mtrc;
    	}
    	
    	Set<UserDataAnalyticsEntity> allKeys = new HashSet<>();
    	allKeys.addAll(localResults.keySet());
    	allKeys.addAll(peerResults.keySet());
    	allKeys.forEach(udae -> {
    		MonitoredEntityHistoryStatsForSyncRep localData = localResults.get(udae);
    		MonitoredEntityHistoryStatsForSyncRep peerData = peerResults.get(udae);
    		MultiTimestampResultForSyncRep mtr = mergeAndGetHistoricalResultForSyncRep(localData, peerData, udae.getPoolFilter(), udae.getProjectFilter(),
					udae.getDatasetFilter(), udae.getUserDataAggregationType(), udae.getVmFilter());
    		// Zero series are filled only when writeLatency is null, sized to the shared timestamp
    		// count.
    		populateZeroValuesIfNecessaryForSyncRep(mtr, mtrc.getTimestamps().length);
    		mtrc.getResultList().add(mtr);
    	});
    	
    	// Rounding runs once, after every entity row has been added.
    	mtrc.roundDecimals();
    	
		return mtrc;
	}

	private void populateDataToLiveResultsContainerForSyncRep(SingleTimestampResultContainerForSyncRep strc, SingleTimestampResultContainerForSyncRep mergedStrc, UserDataAnalyticsEntity udae) {
    	if(mergedStrc.getResult() != null && mergedStrc.getResult().size() > 0){
    		// Only the first merged result is taken. If there is none, a result holding just the
    		// entity is added so the entity still appears in the output.
    		strc.getResult().add(mergedStrc.getResult().get(0));
    	}
    	else{
    		SingleTimestampResultForSyncRep str = new SingleTimestampResultForSyncRep();
    		str.setEntity(udae);
    		strc.getResult().add(str);
    	}
	}

	private MultiTimestampResultForSyncRep mergeAndGetHistoricalResultForSyncRep(
    		MonitoredEntityHistoryStatsForSyncRep localData,
			MonitoredEntityHistoryStatsForSyncRep peerData, String poolFilter, String projectFilter,
			String datasetFilter, UserDataAggregationType udae, String vmFilter) {
		MultiTimestampResultForSyncRep mtr = new MultiTimestampResultForSyncRep();
		MonitoredEntityHistoryStatsForSyncRep mergedData = new MonitoredEntityHistoryStatsForSyncRep();
		// With only one side present, that object is used as is. With both present, the two are
		// passed to add on a fresh object, local first. With neither present, the empty stats
		// object is used and left for populateZeroValuesIfNecessaryForSyncRep.
		if(localData != null && peerData == null){
			mergedData = localData;
		}
		else if(localData == null && peerData != null){
			mergedData = peerData;
		}
		else if(localData != null && peerData != null){
			mergedData.add(localData.getWriteMBytesPS(), localData.getRsyncWriteMBytesPS(), localData.getWriteIOPS(), localData.getRsyncWriteIOPS(), localData.getWriteLatency(), localData.getRsyncWriteLatency());
			mergedData.add(peerData.getWriteMBytesPS(), peerData.getRsyncWriteMBytesPS(), peerData.getWriteIOPS(), peerData.getRsyncWriteIOPS(), peerData.getWriteLatency(), peerData.getRsyncWriteLatency());
		}

		UserDataAnalyticsEntity ud = new UserDataAnalyticsEntity();
		ud.setUserDataAggregationType(udae);
		ud.setProtocolFilter(ProtocolType.SYNCREP);
		ud.setPoolFilter(poolFilter);
		ud.setProjectFilter(projectFilter);
		ud.setDatasetFilter(datasetFilter);
		ud.setVmFilter(vmFilter);
		mtr.setEntity(ud);
		mtr.setWriteMBps(mergedData.getWriteMBytesPS());
		mtr.setRsyncWriteMBps(mergedData.getRsyncWriteMBytesPS());
		mtr.setWriteOps(mergedData.getWriteIOPS());
		mtr.setRsyncWriteOps(mergedData.getRsyncWriteIOPS());
		mtr.setWriteLatency(mergedData.getWriteLatency());
		mtr.setRsyncWriteLatency(mergedData.getRsyncWriteLatency());
		return mtr;
	}

	private void populateZeroValuesIfNecessaryForSyncRep(MultiTimestampResultForSyncRep mtr, int length) {
		if(mtr.getWriteLatency() == null){
			setZeroDoublesForSyncRep(mtr, length);
		}
	}

	private MonitoredEntityHistoryStatsForSyncRep fetchHistoricalTotalsForSyncRep(
            long startTimeInMillis, long endTimeInMillis, int archiveNumber,
            String poolFilter, String projectFilter, String datasetFilter, UserDataAggregationType udae, String vmFilter)
            throws Exception {

        // If there aren't any pools or the pool is unknown, return null
        List<Pool> poolList = poolService.getCachedPoolList();
        List<String> poolNames = getPoolNames(poolList);
        // An unknown pool, or an empty pool list, yields null rather than an exception.
        if (poolNames.isEmpty() || !poolNames.contains(poolFilter)) {
            return null;
        }

        MonitoredEntityHistoryStatsForSyncRep mehs = new MonitoredEntityHistoryStatsForSyncRep();

        String endKey = null;
		// Any other aggregation type leaves endKey null.
		switch (udae) {
		case VM:
			endKey = vmFilter;
			break;
		case POOL:
			endKey = poolFilter;
			break;
		case PROJECT:
			endKey = poolFilter + "/" + projectFilter;
			break;
		case DATASET:
			endKey = poolFilter + "/" + projectFilter + "/" + datasetFilter;
			break;
		default:
			break;
		}

		// One key is fetched per call. Result series are looked up as endKey + "/" + metric, e.g.
		// "p1/projA/ds1/Write_MBps".
		AnalyticsKey[] analyticsKeys = { new AnalyticsKey(endKey, udae.toString()) };
		String analyticsID = getDataCollectorID(ProtocolType.SYNCREP);

		IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
		GenericAnalyticsResult gar = null;
		try{
			gar = dci.fetchDataFromRRD(analyticsKeys, startTimeInMillis, endTimeInMillis, false, archiveNumber);
		}
		catch(ZebiException ze){
			// NO_DATA_FOUND is treated as no data: gar stays null and the method returns null. Any
			// other ZebiException is rethrown.
			if(!ze.getMessage().contains("NO_DATA_FOUND")){
				throw ze;
			}
		}

		if(gar != null){
			mehs.setTimestamps(gar.getTimestamps());
			double[] writeMBytesPS = (double[]) gar.getData().get(endKey + "/" + "Write_MBps");
			double[] rsyncWriteMBytesPS = (double[]) gar.getData().get(endKey + "/" + "Rsync_Write_MBps");
			double[] writeOPS = (double[]) gar.getData().get(endKey + "/" + "Write_Ops");
			double[] rsyncWriteOPS = (double[]) gar.getData().get(endKey + "/" + "Rsync_Write_Ops");
			double[] writeLatency = (double[]) gar.getData().get(endKey + "/" + "Write_Latency");
			double[] rsyncWriteLatency = (double[]) gar.getData().get(endKey + "/" + "Rsync_Write_Latency");

			mehs.add(writeMBytesPS, rsyncWriteMBytesPS, writeOPS, rsyncWriteOPS, writeLatency, rsyncWriteLatency);
		}

        // A result without timestamps is reported as null, so the caller treats it the same as no
        // data.
        if (mehs.getTimestamps() != null) {
            return mehs;
        } else {
            return null;
        }
	}

	private void formulateDummyDataForSyncRep(MultiTimestampResultContainerForSyncRep mtrc, long startTimeInMillis, long endTimeInMillis, Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> localResults) throws Exception {

		SystemAnalyticsQuery saq = new SystemAnalyticsQuery();
		saq.setSystemAnalyticsType(SystemAnalyticsType.CPU);
		saq.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);
		saq.setStartTimeInMillis(startTimeInMillis);
		saq.setEndTimeInMillis(endTimeInMillis);

		GenericAnalyticsResult gar = getSystemAnalytics(saq);
		long[] timestamps = gar.getTimestamps();
		mtrc.setTimestamps(timestamps);

		localResults.keySet().forEach(udae -> {
			MultiTimestampResultForSyncRep mtr = new MultiTimestampResultForSyncRep();
			UserDataAnalyticsEntity ud = new UserDataAnalyticsEntity();
			ud.setUserDataAggregationType(udae.getUserDataAggregationType());
			ud.setProtocolFilter(ProtocolType.SYNCREP);
			ud.setPoolFilter(udae.getPoolFilter());
			ud.setProjectFilter(udae.getProjectFilter());
			ud.setDatasetFilter(udae.getDatasetFilter());
			mtr.setEntity(ud);
			setZeroDoublesForSyncRep(mtr, timestamps.length);
			mtrc.getResultList().add(mtr);
		});

	}
	
    private void setZeroDoublesForSyncRep(MultiTimestampResultForSyncRep mtr, int length) {
        // Each metric gets its own zero array of the given length.
        mtr.setWriteMBps(getZeroDoubles(length));
        mtr.setRsyncWriteMBps(getZeroDoubles(length));
        mtr.setWriteLatency(getZeroDoubles(length));
        mtr.setRsyncWriteLatency(getZeroDoubles(length));
        mtr.setWriteOps(getZeroDoubles(length));
        mtr.setRsyncWriteOps(getZeroDoubles(length));
    }
}
