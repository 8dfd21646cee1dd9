package com.selsario.skywalk.analytic.service;

import com.selsario.skywalk.analytic.dao.AnalyticsTabDao;
import com.selsario.skywalk.analytic.dto.AnalyticsTab;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.query.SystemAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityHistoryStats;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityStats;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultContainer;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.monitoring.service.ITransientDataCollectorInterface;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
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
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Methods with a local flag answer from this controller when it is true and forward to the HA peer
 * when it is false.
 */
@Service("zebiAnalyticService")
@RemotingDestination
public class ZebiAnalyticService extends BaseService implements
		IZebiAnalyticService {

	@Autowired
	private DataCollectorManager dcm;
	@Autowired
	private PoolService poolService;

	@Autowired
	private CCRService ccrService;
	
	@Autowired
	private ServiceManager serviceManager;
	
	@Autowired
	private AnalyticsTabDao analyticsTabDao;
	
	@Override
	public GenericAnalyticsResult getHistoricalGenericAnalytics(String collectorId,
			AnalyticsKey[] analyticsEntities,
			long startTimeInMillis,
			long endTimeInMillis,
			boolean fiveSecondArchive, boolean local) throws Exception {
		if (local) {
			validateTimeRange(startTimeInMillis, endTimeInMillis);
			IRRDDataCollectorInterface dci = getDataCollectorInstance(collectorId);
			// When the range end calls for it, cached analytics samples are flushed to the RRD
			// before the fetch so the read can include them.
			if (determineNeedForCacheFlush(endTimeInMillis)) {
				dci.flushAnalyticsDataToRRD(null);
			}
			// Archive 0 is used when the five-second archive is requested; otherwise the collector
			// picks the archive that fits the requested range.
			int archiveNumber = 0;
			if (!fiveSecondArchive) {
				archiveNumber = dci.determineArchiveNumber(startTimeInMillis, endTimeInMillis);
			}
			GenericAnalyticsResult gar = null;
			try {
				gar = dci.fetchDataFromRRD(analyticsEntities, startTimeInMillis, endTimeInMillis, false, archiveNumber);
			} catch(ZebiException ze) {
				// A NO_DATA_FOUND error is not a failure here: gar stays null and null is
				// returned. Every other ZebiException is rethrown.
				if (ze.getMessage().contains("NO_DATA_FOUND")) {
				} else {
					throw ze;
				}
			}
			return gar;
		} else {
			if (haSupported()) {
				try {
					// The peer is always called with local=true so it answers from its own
					// collectors and never forwards the request back, which would loop between the
					// two controllers.
					return serviceManager.getPeerService(IZebiAnalyticService.class).getHistoricalGenericAnalytics(collectorId, analyticsEntities, startTimeInMillis, endTimeInMillis, fiveSecondArchive, true);
				} catch(Exception e) {
					// A failing or unreachable peer is logged and reported as null. Null is also
					// returned when HA is not supported.
					logger.error("Unable fetch generic data from peer. Is the peer down?", e);
					return null;
				}
			} 
			return null;
		}
	}
	
	/**
	 * Combines this controller's transient data with the peer's. The peer part is null when HA is
	 * unsupported or the peer fails.
	 */
	public GenericAnalyticsResult getTransientAnalytics(String analyticsId) {
		ITransientDataCollectorInterface dci = dcm.getTransientCollectorInstance(analyticsId);
        GenericAnalyticsResult localResults = getTransientAnalytics(analyticsId, true);
        GenericAnalyticsResult peerResults = getTransientAnalytics(analyticsId, false);
        return dci.mergeRangeDataFromBothControllers(localResults, peerResults); 
	}
	
	public GenericAnalyticsResult getTransientAnalytics(String analyticsId, long startTimeInMillis, long endTimeInMillis) {
		ITransientDataCollectorInterface dci = dcm.getTransientCollectorInstance(analyticsId);
		GenericAnalyticsResult localResults = getTransientAnalytics(analyticsId, startTimeInMillis, endTimeInMillis, true);
		GenericAnalyticsResult peerResults = getTransientAnalytics(analyticsId, startTimeInMillis, endTimeInMillis, false);
		return dci.mergeRangeDataFromBothControllers(localResults, peerResults);
	}

	@Override
	public GenericAnalyticsResult getTransientAnalytics(String analyticsId, boolean local) {
		if (local) {
			ITransientDataCollectorInterface dci = dcm.getTransientCollectorInstance(analyticsId);
			return dci.getData();
		} else {
			if (haSupported()) {
				try {
					return serviceManager.getPeerService(IZebiAnalyticService.class).getTransientAnalytics(analyticsId, true);
				} catch(Exception e) {
					logger.error("Unable fetch transient stat data from peer. Is the peer down?", e);
					return null;
				}
			}
			return null;
		}
	}
	
	@Override
	public GenericAnalyticsResult getTransientAnalytics(String analyticsId, long startTimeInMillis, long endTimeInMillis,
			boolean local) {
		if (local) {
			ITransientDataCollectorInterface dci = dcm.getTransientCollectorInstance(analyticsId);
			return dci.getData(startTimeInMillis, endTimeInMillis);
		} else {
			if (haSupported()) {
				try {
					return serviceManager.getPeerService(IZebiAnalyticService.class).getTransientAnalytics(analyticsId, startTimeInMillis, endTimeInMillis, true);
				} catch(Exception e) {
					logger.error("Unable fetch transient stat data from peer. Is the peer down?", e);
					return null;
				}
			}
			return null;
		}
	}
	
	public Map<AnalyticsKey, Map<String, double[]>> splitGenericResultDataByKey(GenericAnalyticsResult results, String analyticsID) {
		IRRDDataCollectorInterface dci = getDataCollectorInstance(analyticsID);
		return dci.splitGenericResultDataByKey(results);
	}
	
	private MonitoredEntityHistoryStats fetchHistoricalTotals(List<ProtocolType> protocolsToProcess,
			long startTimeInMillis,
			long endTimeInMillis,
			int archiveNumber, String poolFilter, String projectFilter, String datasetFilter, UserDataAggregationType udae, String vmFilter
    		) throws Exception {
		List<Pool> poolList = poolService.getCachedPoolList();

		//make sure it's a valid pool
		List<String> poolNames = getPoolNames(poolList);
		// The pool filter must name a pool in the cached list; otherwise there is nothing to fetch
		// and null is returned.
		if (poolNames.isEmpty() || !poolNames.contains(poolFilter)) {
			return null;
		}

		MonitoredEntityHistoryStats mehs = new MonitoredEntityHistoryStats();
		String endKey = null;
		// The key names the aggregated entity. For pool "p1", project "prj" and dataset "ds",
		// DATASET gives "p1/prj/ds" and PROJECT gives "p1/prj". Any other aggregation type leaves
		// endKey null.
		switch(udae) {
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
		AnalyticsKey[] analyticsKeys = {
			     new AnalyticsKey(endKey, udae.toString())
			     };
		
		// Each protocol has its own RRD collector. Protocols without data are skipped. Each add()
		// accumulates into mehs, and the timestamps of the last protocol that returned data are
		// kept.
		for(ProtocolType pt : protocolsToProcess) {

			String analyticsID = getDataCollectorID(pt);
			IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);

			GenericAnalyticsResult gar = null;
			try {
				gar = dci.fetchDataFromRRD(analyticsKeys, startTimeInMillis, endTimeInMillis, false, archiveNumber);
			} catch(ZebiException ze) {
				if (ze.getMessage().contains("NO_DATA_FOUND")) {
					continue;
				} else {
					throw ze;
				}
			} 
			if (gar != null) {
				mehs.setTimestamps(gar.getTimestamps());
				// Series are keyed as endKey plus metric name, e.g. "p1/prj/ds/Read_MBps".
				double[] readMBytesPS = gar.getData().get(endKey + "/" + "Read_MBps");
				double[] writeMBytesPS = gar.getData().get(endKey + "/" + "Write_MBps");
				double[] readOPS = gar.getData().get(endKey + "/" + "Read_Ops");
				double[] writeOPS = gar.getData().get(endKey + "/" + "Write_Ops");
				double[] readLatency = gar.getData().get(endKey + "/" + "Read_Latency");
				double[] writeLatency = gar.getData().get(endKey + "/" + "Write_Latency");
				mehs.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
			}
		}

		// Null timestamps mean no protocol returned data, so the caller gets null rather than
		// empty stats.
		if (mehs.getTimestamps() != null) {
			return mehs;
		}
		return null;
	}
	
	private MonitoredEntityHistoryStats fetchHistoricalProtocolTotals(
			ProtocolType protocolType,
			long startTimeInMillis,
			long endTimeInMillis,
			int archiveNumber) throws Exception {
		List<Pool> poolList = poolService.getCachedPoolList();

		List<String> poolNames = getPoolNames(poolList);
		if (poolNames.isEmpty()) {
			return null;
		}

		MonitoredEntityHistoryStats mehs = new MonitoredEntityHistoryStats();
		String analyticsID = getDataCollectorID(protocolType);

		IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
		List<AnalyticsKey> poolKeys = new ArrayList<>();
		poolNames.forEach(poolName -> {
			poolKeys.add(new AnalyticsKey(poolName, UserDataAggregationType.POOL.toString()));
		});
		GenericAnalyticsResult gar;
		try {
			// All pools are fetched in one call, so NO_DATA_FOUND yields null for the whole
			// protocol rather than skipping single pools.
			gar = dci.fetchDataFromRRD(poolKeys.toArray(new AnalyticsKey[0]), startTimeInMillis, endTimeInMillis, false, archiveNumber);
		} catch(Exception e) {
			if (e.getMessage().contains("NO_DATA_FOUND")) {
				return null;
			} else {
				throw e;
			}
		}
		mehs.setTimestamps(gar.getTimestamps());
		// The per-pool series are summed into one protocol total with add().
		poolNames.forEach(poolName -> {
			double[] readMBytesPS = gar.getData().get(poolName + "/" + "Read_MBps");
			double[] writeMBytesPS = gar.getData().get(poolName + "/" + "Write_MBps");
			double[] readOPS = gar.getData().get(poolName + "/" + "Read_Ops");
			double[] writeOPS = gar.getData().get(poolName + "/" + "Write_Ops");
			double[] readLatency = gar.getData().get(poolName + "/" + "Read_Latency");
			double[] writeLatency = gar.getData().get(poolName + "/" + "Write_Latency");
			mehs.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
		});

		if (mehs.getTimestamps() != null) {
			return mehs;
		}
		return null;
	}
	
	/**
	 * Both tab tables are synced after every change. A sync failure is only logged, so the local
	 * change stays in place even if the peer copy lags.
	 */
	private void syncTabsTables() {
		
		try {
			ccrService.sync("analytics_graph_state");
			ccrService.sync("analytics_tab");
		} catch(Exception e) {
			logger.error("Could not sync analytics tabs tables: ", e);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RemotingInclude
	@Secured("auth#")
	public List<AnalyticsTab> getAnalyticsTabs() {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			List<AnalyticsTab> results = (List)analyticsTabDao.getTabsByUserName(auth.getName());
			return results;
		} catch(Exception e) {
			logger.error("Error getting analytics tabs: ", e);
			throw e;
		}
	}
	
	@RemotingInclude
	@Secured("auth#")
	public synchronized long createAnalyticsTab(AnalyticsTab tab) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			// The owner is always taken from the authenticated user, never from the value sent by
			// the client.
			tab.setUserName(auth.getName());
			long id = analyticsTabDao.insert(tab).getId();
			syncTabsTables();
			return id;
		} catch(Exception e) {
			logger.error("Error creating analytics tab: ", e);
			throw e;
		}
	}
	
	@RemotingInclude
	@Secured("auth#")
	public synchronized void deleteAnalyticsTab(long tabId) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Only the caller's own tabs can be deleted. An unknown or foreign id is logged and
		// ignored without an error to the client.
		if (!isTabOfUser(tabId, auth.getName())) {
			logger.error("Analytics tab {} not found for user {}", tabId, auth.getName());
			return;
		}
		analyticsTabDao.deleteTabById(tabId);
		syncTabsTables();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean isTabOfUser(long tabId, String userName) {
		List<AnalyticsTab> tabs = (List)analyticsTabDao.getTabsByUserName(userName);
		if (tabs == null) {
			return false;
		}
		for (AnalyticsTab t : tabs) {
			if (t != null && t.getId() == tabId) {
				return true;
			}
		}
		return false;
	}
	
	@RemotingInclude
	@Secured("auth#")
	public synchronized void saveAnalyticsTab(AnalyticsTab tab) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Only the caller's own tabs can be updated. The owner is then reset to the caller before
		// the update.
		if (!isTabOfUser(tab.getId(), auth.getName())) {
			logger.error("Analytics tab {} not found for user {}", tab.getId(), auth.getName());
			return;
		}
		tab.setUserName(auth.getName());
		analyticsTabDao.update(tab);
		syncTabsTables();
	}
	
	private void setStartAndEndTimesBasedOnDuration(UserDataAnalyticsQueryForGraph uq) {
		int durationInMins = uq.getSeedDataDurationInMinutes();
		// A missing or non-positive duration falls back to 10 minutes.
		if (durationInMins <= 0) {
			durationInMins = 10;
		}
		long timeInMillis = System.currentTimeMillis();
		// The window ends 10 seconds before now. With a 5 minute duration, end = now - 10000 ms
		// and start = end - 300000 ms.
		timeInMillis = timeInMillis - 10000;
		uq.setEndTimeInMillis(timeInMillis);
		// The 1000L factor makes the final multiplication use long arithmetic.
		timeInMillis = timeInMillis - (durationInMins * 60 * 1000L);
		uq.setStartTimeInMillis(timeInMillis);
	}
	
	/**
	 * Returns an array of size zeros. A negative size throws NegativeArraySizeException.
	 */
	public double[] getZeroDoubles(int size) {
		double[] dummyDoubles = new double[size];
		for (int i = 0; i < size; i++) {
			dummyDoubles[i] = 0;
		}
		return dummyDoubles;
	}

	/**
	 * Uses the timestamps of the historical CPU system analytics for the range as the time axis.
	 * It then adds one all-zero result per entity in localResults, copying only the aggregation
	 * type and the protocol, pool, project and dataset filters.
	 */
	private void formulateDummyData(MultiTimestampResultContainer mtrc,
			long startTimeInMillis, long endTimeInMillis,
			Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> localResults) throws Exception {
		SystemAnalyticsQuery saq = new SystemAnalyticsQuery();
		saq.setSystemAnalyticsType(SystemAnalyticsType.CPU);
		saq.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);
		saq.setStartTimeInMillis(startTimeInMillis);
		saq.setEndTimeInMillis(endTimeInMillis);
		GenericAnalyticsResult gar = getSystemAnalytics(saq);
		long[] timestamps = gar.getTimestamps();
		mtrc.setTimestamps(timestamps);
		localResults.keySet().forEach(udae -> {
			MultiTimestampResult mtr = new MultiTimestampResult();
			UserDataAnalyticsEntity ud = new UserDataAnalyticsEntity();
			ud.setUserDataAggregationType(udae.getUserDataAggregationType());
			ud.setProtocolFilter(udae.getProtocolFilter());
			ud.setPoolFilter(udae.getPoolFilter());
			ud.setProjectFilter(udae.getProjectFilter());
			ud.setDatasetFilter(udae.getDatasetFilter());
			mtr.setEntity(ud);
			// The zero series have the same length as the timestamps so every point has a value.
			setZeroDoubles(mtr, timestamps.length);
			mtrc.getResultList().add(mtr);
		});
	}
	
	private void setZeroDoubles(MultiTimestampResult mtr, int length) {
		mtr.setReadLatency(getZeroDoubles(length));
		mtr.setReadMBps(getZeroDoubles(length));
		mtr.setReadOps(getZeroDoubles(length));
		mtr.setWriteMBps(getZeroDoubles(length));
		mtr.setWriteLatency(getZeroDoubles(length));
		mtr.setWriteOps(getZeroDoubles(length));
		mtr.setTotalMBps(getZeroDoubles(length));
		mtr.setTotalOps(getZeroDoubles(length));
		mtr.setAverageLatency(getZeroDoubles(length));
	}
	
	@Override
	public Set<ProtocolType> getAllProtocolsOfAllPools(boolean local) {
		Set<ProtocolType> protocolSet = new HashSet<ProtocolType>();
		if (local) {
			List<Pool> poolList = poolService.getCachedPoolList();
			for(Pool p : poolList) {
				protocolSet.addAll(getAllProtocolsOfPool(p.getPoolName(), true));
				// Pool scanning stops once the set holds 4 protocols. The remaining pools are not
				// queried.
				if (protocolSet.size() == 4) {
					return protocolSet;
				}
			}
		} else {
			if (haSupported()) {
				try {
					return serviceManager.getPeerService(IZebiAnalyticService.class).getAllProtocolsOfAllPools(true);
				} catch(Exception e) {
					// A peer failure is logged and an empty set is returned, not null.
					logger.error("Unable to get protocol list from peer node. {}", e.toString());
				}
			}
		}
		return protocolSet;
	}
	
	@Override
	public Set<ProtocolType> getAllProtocolsOfPool(String poolName, boolean local) {
		if (local) {
			return poolService.getProtocolsInUseForSpecificPool(poolName);
		} else {
			if (haSupported()) {
				try {
					return serviceManager.getPeerService(IZebiAnalyticService.class).getAllProtocolsOfPool(poolName, true);
				} catch(Exception e) {
					logger.error("Unable to get protocol list from peer. {}", e.toString());
				}	
			} 
			// Callers get an empty set, never null, when HA is unsupported or the peer call fails.
			return new HashSet<ProtocolType>();
		}
		
	}
	
	/**
	 * A null pool name means the union of the protocols on both controllers. A named pool is asked
	 * locally if it is in the local cached list, otherwise on the peer.
	 */
	public Set<ProtocolType> getAllProtocolsOfPools(String poolName) {
		if (poolName == null) {
			Set<ProtocolType> localProtocolSet = getAllProtocolsOfAllPools(true);
			Set<ProtocolType> peerProtocolSet = getAllProtocolsOfAllPools(false);
			localProtocolSet.addAll(peerProtocolSet);
			return localProtocolSet;
		} else {
			List<Pool> poolList = poolService.getCachedPoolList();
			for(Pool p : poolList) {
				if (p.getPoolName().equals(poolName)) {
					return getAllProtocolsOfPool(poolName, true);
				}
			}
			return getAllProtocolsOfPool(poolName, false);
		}
	}

	
	/**
	 * Every requested protocol gets an empty stats entry so callers find a key for each one.
	 */
	private void populateEmptyResults(List<ProtocolType> protocolsToProcess, HashMap<ProtocolType, MonitoredEntityStats> resultMap) {
		protocolsToProcess.forEach(pt -> {
			MonitoredEntityStats me = new MonitoredEntityStats();
			resultMap.put(pt, me);
		});
	}
	
	/**
	 * Only the first merged result is used. Without one, a placeholder that carries just the
	 * entity is added, so the container still has one entry per entity.
	 */
	private void populateDataToLiveResultsContainer(SingleTimestampResultContainer strc, SingleTimestampResultContainer mergedStrc, UserDataAnalyticsEntity udae) {
		if ((mergedStrc.getResult() != null) && (mergedStrc.getResult().size() > 0)) {
			strc.getResult().add(mergedStrc.getResult().get(0));
		} else {
			SingleTimestampResult str = new SingleTimestampResult();
			str.setEntity(udae);
			strc.getResult().add(str);
		}
	}
	
	/**
	 * Latest values from this controller and the peer are merged by the RRD collector for the id.
	 */
	public HashMap<AnalyticsKey, Double> getUnifiedLatestAnalyticsValues(String analyticsId) {
    	HashMap<AnalyticsKey, Double> localValues = getLastestValues(analyticsId, true);
    	HashMap<AnalyticsKey, Double> peerValues = getLastestValues(analyticsId, false);
    	IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsId);
    	return dci.mergeLatestValuesOfBothControllers(localValues, peerValues);
	}
	
	@Secured("auth#")
	public SingleTimestampResultContainer getLiveDataForGraphing(String analyticsId, String entityName) throws Exception {
		ProtocolType pt = getProtocolType(analyticsId);
		// A null entity name means the protocol-level performance graph.
		if (entityName == null) {
			SingleTimestampResultContainer strc = getLiveDataForPerformanceGraph(null, pt);
			return strc;
		}
		UserDataAnalyticsQueryForGraph ud = new UserDataAnalyticsQueryForGraph();
		ud.setTimeRangeType(TimeRangeType.LATEST_DATA);
		UserDataAnalyticsEntity udae = formulateUserDataAnalyticsEntity(pt, entityName);
		List<UserDataAnalyticsEntity> udaeList = new ArrayList<UserDataAnalyticsEntity>();
		udaeList.add(udae);
		ud.setBunchedEntities(udaeList.toArray(new UserDataAnalyticsEntity[0]));
		SingleTimestampResultContainer strc = getLiveUserDataAnalyticsForGraphing(ud);
		return strc;
	}
	
	@Secured("auth#")
	public MultiTimestampResultContainer getSeedDataForGraphing(String analyticsId, String entityName, int minutes) throws Exception {
		ProtocolType pt = getProtocolType(analyticsId);
		if (entityName == null) {
			MultiTimestampResultContainer mtrc = getSeedDataForPerformanceGraph(null, pt, minutes);
			return mtrc;
		}
		// A non-positive duration defaults to 5 minutes, only on the per-entity path. The
		// performance-graph path gets minutes unchanged.
		if (minutes <= 0) {
			minutes = 5;
		}
		UserDataAnalyticsQueryForGraph ud = new UserDataAnalyticsQueryForGraph();
		ud.setSeedDataDurationInMinutes(minutes);
		ud.setTimeRangeType(TimeRangeType.LATEST_SEED_DATA);
		UserDataAnalyticsEntity udae = formulateUserDataAnalyticsEntity(pt, entityName);
		List<UserDataAnalyticsEntity> udaeList = new ArrayList<UserDataAnalyticsEntity>();
		udaeList.add(udae);
		ud.setBunchedEntities(udaeList.toArray(new UserDataAnalyticsEntity[0]));
		MultiTimestampResultContainer mtrc = getHistoricalUserDataAnalyticsForGraphing(ud);
		return mtrc;
	}

}
