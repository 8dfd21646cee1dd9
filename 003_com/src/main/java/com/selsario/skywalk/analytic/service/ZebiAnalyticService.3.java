package com.selsario.skywalk.analytic.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.collectors.metainfo.JdbcAnalyticsMetaInfoDao;
import com.selsario.skywalk.monitoring.dto.query.SystemAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityStats;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * Spring service, also exposed as a Flex remoting destination. Methods taking a local flag answer
 * from this controller's pools when it is true, and otherwise ask the HA peer.
 */
@Service("zebiAnalyticService")
@RemotingDestination
public class ZebiAnalyticService extends BaseService implements IZebiAnalyticService {

	@Autowired
	private DataCollectorManager dcm;
	
	@Autowired
	private PoolService poolService;
	
	@Autowired 
	protected PoolResourceService poolResourceService;

	@Autowired
	private ServiceManager serviceManager;
	
	/**
	 * The initializer only holds until Spring injects the property value.
	 */
	@Value("${analytics.cache.flush.minutes}")
	private int analyticsCacheFlushMinutes = 10;
	
	/*
	 * Get active entities from either controller based on time
	 */
	private List<AnalyticsKey> getActiveEntitesBasedOnTime(String analyticsId, long timeInMillis, boolean sysAnalytics, boolean local) {
		// This overload passes no classifier to the metadata lookup.
		return this.getActiveEntitesBasedOnTime(analyticsId, timeInMillis, sysAnalytics, local, null);
	}
	
	@Override
	public List<AnalyticsKey> getActiveEntitesBasedOnTime(String analyticsId, long timeInMillis, boolean sysAnalytics, boolean local, String classifier) {

		if (local) {
			List<String> poolNames = new ArrayList<String>();
			if (sysAnalytics) {
				// System analytics metadata is read from the single pool name "ZebiSystem" instead
				// of the user pools.
				poolNames.add("ZebiSystem");
			} else {
				poolService.getLightPoolList(false).forEach(p -> {
					poolNames.add(p.getPoolName());
				});
			}

			List<AnalyticsKey> entityList = new ArrayList<AnalyticsKey>();
			poolNames.forEach(poolName -> {
				JdbcAnalyticsMetaInfoDao amiDao = this.getAMIDaoInstance(poolName);
				amiDao
					.getByParams(analyticsId, timeInMillis, classifier)
					.forEach(ami -> {
						entityList.add(new AnalyticsKey(ami.getEntityKey()));
					});
			});
			return entityList;
		}
		
		List<AnalyticsKey> entityList = new ArrayList<AnalyticsKey>();
		if (haSupported()) {
			try {
				// The peer is called with local=true so it answers from its own pools and does not
				// call back here. Any failure, including a down peer, leaves an empty list, logged
				// only at debug level.
				entityList = serviceManager.getPeerService(IZebiAnalyticService.class).getActiveEntitesBasedOnTime(analyticsId, timeInMillis, sysAnalytics, true, classifier);
			} 
			catch(Exception e) {
				logger.debug("Unable to get active entities from Peer. Is it down? {}", e);
			}
		}
		return entityList;
		
	}
	
	/**
	 * Each pool has its own metadata DAO, obtained through its pool resource.
	 */
	private JdbcAnalyticsMetaInfoDao getAMIDaoInstance(String poolName) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcAnalyticsMetaInfoDao amiDao = (JdbcAnalyticsMetaInfoDao) poolResource.getDao(JdbcAnalyticsMetaInfoDao.class);
		return amiDao;
	}
	
	
	/*
	 * Ignore certain datasources
	 */
	private void removeIgnoredDataSources(IRRDDataCollectorInterface dci, HashMap<AnalyticsKey,Double> lastKnownValues) {
		
		Set<String> ignoreDatasources = dci.getIgnoreDatasources();
		ignoreDatasources.forEach(s -> {
			lastKnownValues.remove(new AnalyticsKey(s));
		});
		
	}
	
	/*
	 * Historical analytics specifically for system analytics
	 */
	private GenericAnalyticsResult fetchHistoricalSystemAnalytics(SystemAnalyticsQuery sq, boolean fiveSecondArchive) throws Exception {

		String analyticsId = getDataCollectorID(sq.getSystemAnalyticsType());

		IRRDDataCollectorInterface dci = getDataCollectorInstance(analyticsId);

		long startTimeInMillis = sq.getStartTimeInMillis();
		long endTimeInMillis = sq.getEndTimeInMillis();

		/*
		 * Validate time range
		 */
		validateTimeRange(startTimeInMillis, endTimeInMillis);

		logger.debug("StartTime and EndTime of analytics query: {}, {}", new Timestamp(startTimeInMillis),
				new Timestamp(endTimeInMillis));

		/*
		 * Will need to flush cache for recent time periods
		 */
		boolean cacheFlushNeeded = determineNeedForCacheFlush(endTimeInMillis);

		// Archive 0 is used for five-second queries; otherwise the collector picks the archive
		// from the range length.
		int archiveNumber = 0;

		if (!fiveSecondArchive) {
			archiveNumber = dci.determineArchiveNumber(startTimeInMillis, endTimeInMillis);
		}

		long currentTimeInMillis = System.currentTimeMillis();
		int samplingFrequencyForSelectedArchive = dci.getSamplingFrequency(archiveNumber);

		// Clamp the end to two sampling intervals before now, so the newest, possibly unfilled
		// samples of the chosen archive are left out. For a 5 second archive, the end becomes at
		// most now minus 10,000 ms. This happens after validateTimeRange, so the clamped range is
		// not checked again.
		if (endTimeInMillis >= (currentTimeInMillis
				- (samplingFrequencyForSelectedArchive * 2 * 1000L))) {
			endTimeInMillis = currentTimeInMillis
					- (samplingFrequencyForSelectedArchive * 2 * 1000L);
		}

		long entityQueryStartTime = startTimeInMillis;

		// For recent ranges, look up active entities from analyticsCacheFlushMinutes before the
		// start. With the default of 10, the lookup time is 600,000 ms earlier than
		// startTimeInMillis. The data itself is still read from startTimeInMillis.
		if (cacheFlushNeeded) {
			entityQueryStartTime = startTimeInMillis
					- (analyticsCacheFlushMinutes * 60 * 1000L);
		}

		List<AnalyticsKey> localEntities = getActiveEntitesBasedOnTime(analyticsId, entityQueryStartTime,
				dci.isSysAnalytics(), true);

		logger.debug("local entities");
		for (AnalyticsKey key : localEntities) {
			logger.debug(" -> " + key.getKey());
		}

		List<AnalyticsKey> peerEntities = getActiveEntitesBasedOnTime(analyticsId, entityQueryStartTime,
				dci.isSysAnalytics(), false);

		logger.debug("peer entities");
		for (AnalyticsKey key : peerEntities) {
			logger.debug(" -> " + key.getKey());
		}

		GenericAnalyticsResult srA = null;

		// RRD files are read only when a side has entities. An empty side reaches the merge as
		// null.
		if (localEntities.size() > 0) {
			srA = getDataFromRRDFiles(localEntities.toArray(new AnalyticsKey[0]), analyticsId, startTimeInMillis,
					endTimeInMillis, cacheFlushNeeded, false, archiveNumber, true);
		}

		GenericAnalyticsResult srB = null;

		if (peerEntities.size() > 0) {
			srB = getDataFromRRDFiles(peerEntities.toArray(new AnalyticsKey[0]), analyticsId, startTimeInMillis,
					endTimeInMillis, cacheFlushNeeded, false, archiveNumber, false);
		}

		// Both arguments may be null here when neither controller reported entities.
		GenericAnalyticsResult fResult = dci.mergeRangeDataFromBothControllers(srA, srB);
		fResult.setTimeRangeType(sq.getTimeRangeType());
		return fResult;
	}

	/*
	 * Validate time range. Must be at least 5 seconds in duration.
	 */
	private void validateTimeRange(long startTimeInMillis, long endTimeInMillis) {
		// Rejects an end that is not after the start, and any span shorter than 5000 ms. A span of
		// 4999 ms fails; 5000 ms passes.
		if (endTimeInMillis <= startTimeInMillis) {
			throw new ZebiException("Invalid time range.");
		} else {
			if ((endTimeInMillis - startTimeInMillis) < 5000) {
				throw new ZebiException("Invalid time range.");
			}
		}
	}

	/*
	 * Determine need for cache flush
	 */
	private boolean determineNeedForCacheFlush(long endTimeInMillis) {
		long currentTimeInMillis = System.currentTimeMillis();
		// True when the range ends inside the last analyticsCacheFlushMinutes. With 10 minutes,
		// any end later than now minus 600,000 ms counts as recent and asks the RRD read to flush
		// the cache.
		return (endTimeInMillis > (currentTimeInMillis - (analyticsCacheFlushMinutes * 60 * 1000L)));
	}

	/*
	 * Filter entities for userdata analytics; an entity is dropped when any set
	 * filter field does not match it
	 */
	private List<UserDataAnalyticsEntity> filterUserDataAnalyticsEntities(List<UserDataAnalyticsEntity> entities,
			UserDataAnalyticsEntity filter) {
		List<UserDataAnalyticsEntity> filtered = new ArrayList<UserDataAnalyticsEntity>();
		for (UserDataAnalyticsEntity entity : entities) {
			// A null filter field matches anything. A set field must equal the entity's field, and
			// Objects.equals tolerates a null entity field, which then never matches.
			if ((filter.getVmFilter() != null && !Objects.equals(filter.getVmFilter(), entity.getVmFilter()))
					|| (filter.getProtocolFilter() != null
							&& !Objects.equals(filter.getProtocolFilter(), entity.getProtocolFilter()))
					|| (filter.getPoolFilter() != null && !Objects.equals(filter.getPoolFilter(), entity.getPoolFilter()))
					|| (filter.getProjectFilter() != null
							&& !Objects.equals(filter.getProjectFilter(), entity.getProjectFilter()))
					|| (filter.getDatasetFilter() != null
							&& !Objects.equals(filter.getDatasetFilter(), entity.getDatasetFilter()))) {
				continue;
			}
			filtered.add(entity);
		}
		return filtered;
	}

	/*
	 * Get active user data entities from the local pools based on time
	 */
	@Override
	public List<UserDataAnalyticsEntity> getActiveUserDataEntitiesBasedOnTime(UserDataAnalyticsEntity filter,
			long timeInMillis) {
		List<String> poolNames = new ArrayList<String>();
		poolService.getLightPoolList(false).forEach(p -> {
			// A pool filter narrows the pools before any DAO is opened; without one, every pool is
			// scanned.
			if (filter.getPoolFilter() != null) {
				if (p.getPoolName().equals(filter.getPoolFilter())) {
					poolNames.add(p.getPoolName());
				}
			} else {
				poolNames.add(p.getPoolName());
			}
		});

		List<UserDataAnalyticsEntity> entities = new ArrayList<UserDataAnalyticsEntity>();
		poolNames.forEach(poolName -> {
			if (filter.getProtocolFilter() != null && filter.getProtocolFilter() != ProtocolType.ALL) {
				String analyticsId = getDataCollectorID(filter.getProtocolFilter());
				JdbcAnalyticsMetaInfoDao amiDao = this.getAMIDaoInstance(poolName);
				amiDao
						.getByParams(analyticsId, timeInMillis, filter.getUserDataAggregationType().toString())
						.forEach(ami -> {
							UserDataAnalyticsEntity udae = new UserDataAnalyticsEntity(ami.getEntityKey(), 
									filter.getUserDataAggregationType());
							// Tagging each entity with the requested protocol lets it pass the
							// protocol check in filterUserDataAnalyticsEntities.
							udae.setProtocolFilter(filter.getProtocolFilter());
							entities.add(udae);
						});
			} else {
				JdbcAnalyticsMetaInfoDao amiDao = this.getAMIDaoInstance(poolName);
				// A null or ALL protocol filter queries metadata with a null analytics id. The
				// entities created here carry no protocol filter.
				amiDao
						.getByParams(null, timeInMillis, filter.getUserDataAggregationType().toString())
						.forEach(ami -> {
							entities.add(new UserDataAnalyticsEntity(ami.getEntityKey(), 
									filter.getUserDataAggregationType()));
						});
			}
		});
		// All filter fields are applied after collection, including the pool and protocol fields
		// already used above.
		return filterUserDataAnalyticsEntities(entities, filter);
	}

	/*
	 * Historical analytics specifically for user data sources
	 */
	private SingleTimestampResultContainer fetchHistoricalUserDataSources(UserDataAnalyticsQuery uq)
			{

		UserDataAnalyticsEntity[] entities = uq.getEntities();

		// A null or empty entity array is rejected before entities[0] is read.
		if (entities == null || entities.length == 0) {
			throw new ZebiException("No entities supplied.");
		}
		
		SingleTimestampResultContainer udar = new SingleTimestampResultContainer();
		udar.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);

		// Only the first supplied entity drives the query; any further entries are ignored.
		UserDataAnalyticsEntity udae = entities[0];

		List<SingleTimestampResult> results = new ArrayList<SingleTimestampResult>();

		// PROTOCOL aggregation returns one empty result for each of the four protocols, without
		// looking anything up and without setting a timestamp.
		if (udae.getUserDataAggregationType() == UserDataAggregationType.PROTOCOL) {
			List<ProtocolType> protos = new ArrayList<ProtocolType>();
			protos.add(ProtocolType.NFS);
			protos.add(ProtocolType.SMB);
			protos.add(ProtocolType.ISCSI);
			protos.add(ProtocolType.FC);
			for (ProtocolType proto : protos) {
				SingleTimestampResult result = new SingleTimestampResult();
				UserDataAnalyticsEntity entity = new UserDataAnalyticsEntity();
				entity.setUserDataAggregationType(UserDataAggregationType.PROTOCOL);
				entity.setProtocolFilter(proto);
				result.setEntity(entity);
				results.add(result);
			}
			udar.setResult(results);
		} else {
			List<UserDataAnalyticsEntity> allEntities =
					getActiveUserDataEntitiesBasedOnTime(udae, uq.getStartTimeInMillis());

			if (haSupported()) {
				try {
					List<UserDataAnalyticsEntity> peerEntities =
							serviceManager.getPeerService(IZebiAnalyticService.class)
							.getActiveUserDataEntitiesBasedOnTime(udae, uq.getStartTimeInMillis());
					// Peer entities are appended to the local list. If the peer call fails, the
					// result holds local entities only.
					allEntities.addAll(peerEntities);
				}
				catch(Exception e) {
					logger.error("Unable to get userdata entites from peer. {}", e.toString());
				}
			}
			
			// Duplicates are detected through the entity's equals and hashCode. Going through a
			// HashSet does not keep the original order.
			allEntities = this.removeDuplicateEntities(allEntities);
			
			for(UserDataAnalyticsEntity entity: allEntities) {
				SingleTimestampResult str = new SingleTimestampResult();
				str.setEntity(entity);
				results.add(str);
			}
			// Entity results are stamped with the query start time, which is also the time used
			// for the entity lookup.
			udar.setTimestamp(uq.getStartTimeInMillis());
			udar.setResult(results);
		}
		return udar;
	}

	private List<UserDataAnalyticsEntity> removeDuplicateEntities(List<UserDataAnalyticsEntity> entities) {
		Set<UserDataAnalyticsEntity> entitySet = new HashSet<UserDataAnalyticsEntity>();
		entitySet.addAll(entities);
		return new ArrayList<UserDataAnalyticsEntity>(entitySet);
	}

	/*
	 * Latest analytics specifically for user data.
	 */
	private SingleTimestampResultContainer fetchLatestUserDataAnalytics(UserDataAnalyticsQuery uq)  {
		UserDataAnalyticsEntity[] entities = uq.getEntities();

		if (entities == null || entities.length == 0) {
			throw new ZebiException("No entities supplied.");
		}
		SingleTimestampResultContainer udar = null;


		UserDataAnalyticsEntity udae = entities[0];
		UserDataAggregationType utype = udae.getUserDataAggregationType();

		// A null aggregation type makes this switch throw NullPointerException. Types without a
		// case return null.
		switch(utype) {
		case PROTOCOL:
			udar = this.handleProtocolAggregationTypeData(udae);
			break;
		case VM:
			udar = this.handleVMAggregationTypeData(udae);
			break;
		case POOL:
			udar = this.handlePoolAggregationTypeData(udae);
			break;
		case PROJECT:
			udar = this.handleProjectAggregationTypeData(udae);
			break;
		case DATASET:
			udar = this.handleDatasetAggregationTypeData(udae);
			break;
		default:
			break;
		}
		return udar;
	}
	
	/*
	 * Handles latest data for a specific VM
	 */
	private SingleTimestampResultContainer handleVMAggregationTypeData(UserDataAnalyticsEntity udae) {

		List<ProtocolType> protocolsToProcess = getVMProtocolsToProcess(udae);

		/*
		 * Read/write/r+w throughput/latency data
		 */
		long dataCollectionTimeInMillis = System.currentTimeMillis();
		// Local totals are fetched first, then peer totals. A failed peer call yields an empty map
		// rather than an exception.
		HashMap<String, MonitoredEntityStats> localData = fetchVMTotals(protocolsToProcess, udae.getVmFilter(), true);
		HashMap<String, MonitoredEntityStats> peerData = fetchVMTotals(protocolsToProcess, udae.getVmFilter(), false);

		SingleTimestampResultContainer strc = this.mergeAndGetVMResult(localData, peerData, udae.getProtocolFilter());
		
		// The timestamp is taken before the fetches, not when they finish.
		strc.setTimestamp(dataCollectionTimeInMillis);

		strc.setTimeRangeType(TimeRangeType.LATEST_DATA);
		
		return strc;
	}
	
	/*
	 * Handles latest data for a specific dataset
	 */
	private SingleTimestampResultContainer handleDatasetAggregationTypeData(UserDataAnalyticsEntity udae) {

		List<ProtocolType> protocolsToProcess = getProtocolsToProcess(udae);
		String poolFilter = udae.getPoolFilter();
		String projectFilter = udae.getProjectFilter();
		String datasetFilter = udae.getDatasetFilter();

		long dataCollectionTimeInMillis = System.currentTimeMillis();
		HashMap<String, MonitoredEntityStats> localData = fetchDatasetTotals(protocolsToProcess, 
				poolFilter, projectFilter, datasetFilter, true);
		HashMap<String, MonitoredEntityStats> peerData = fetchDatasetTotals(protocolsToProcess, 
				poolFilter, projectFilter, datasetFilter, false);

		SingleTimestampResultContainer strc = this.mergeAndGetDatasetResult(localData, peerData, udae.getProtocolFilter());

		strc.setTimestamp(dataCollectionTimeInMillis);

		strc.setTimeRangeType(TimeRangeType.LATEST_DATA);

		return strc;
	}
	
	/*
	 * Handles latest data for a specific project
	 */
	private SingleTimestampResultContainer handleProjectAggregationTypeData(UserDataAnalyticsEntity udae) {

		List<ProtocolType> protocolsToProcess = getProtocolsToProcess(udae);
		String poolFilter = udae.getPoolFilter();
		String projectFilter = udae.getProjectFilter();

		long dataCollectionTimeInMillis = System.currentTimeMillis();
		HashMap<String, MonitoredEntityStats> localData = fetchProjectTotals(protocolsToProcess, 
				poolFilter, projectFilter, true);
		HashMap<String, MonitoredEntityStats> peerData = fetchProjectTotals(protocolsToProcess, 
				poolFilter, projectFilter, false);
		
		SingleTimestampResultContainer strc = this.mergeAndGetProjectResult(localData, peerData, udae.getProtocolFilter());

		strc.setTimestamp(dataCollectionTimeInMillis);

		strc.setTimeRangeType(TimeRangeType.LATEST_DATA);

		return strc;
	}
	
	/*
	 * Handles latest data for a specific pool
	 */
	private SingleTimestampResultContainer handlePoolAggregationTypeData(UserDataAnalyticsEntity udae) {

		List<ProtocolType> protocolsToProcess = getProtocolsToProcess(udae);
		String poolFilter = udae.getPoolFilter();

		long dataCollectionTimeInMillis = System.currentTimeMillis();
		HashMap<String, MonitoredEntityStats> localData = fetchPoolTotals(protocolsToProcess, poolFilter, true);
		HashMap<String, MonitoredEntityStats> peerData = fetchPoolTotals(protocolsToProcess, poolFilter, false);
		
		SingleTimestampResultContainer strc = this.mergeAndGetPoolResult(localData, peerData, udae.getProtocolFilter());

		strc.setTimestamp(dataCollectionTimeInMillis);

		strc.setTimeRangeType(TimeRangeType.LATEST_DATA);
		return strc;
	}

	@Override
	public HashMap<String, MonitoredEntityStats> fetchVMTotals(List<ProtocolType> protocolsToProcess, String vmFilter, boolean local) {
		HashMap<String, MonitoredEntityStats> resultMap = new HashMap<String, MonitoredEntityStats>();
		
		if (local) {
			for(ProtocolType pt: protocolsToProcess) {
				String analyticsID = this.getDataCollectorID(pt);
				IRRDDataCollectorInterface dci = this.dcm.getRRDCollectorInstance(analyticsID);
				HashMap<AnalyticsKey,Double> knownValues = dci.getLastKnownValues();

				if (vmFilter != null) {
					/*
					 * Getting totals for a specific VM
					 */
					String endKey = vmFilter;
					AnalyticsKey checkKey = new AnalyticsKey(endKey + "/" + "Read_MBps", 
							UserDataAggregationType.VM.toString());
					// Only the Read_MBps key decides whether the VM is present. The other five
					// metrics may still be null when passed to add.
					if (knownValues.containsKey(checkKey)) {
						// One stats object per VM key is shared by all protocols in
						// protocolsToProcess. Its protocol type is set only by the first protocol
						// that creates it; later protocols only call add on it.
						MonitoredEntityStats me = resultMap.get(endKey);
						if (me == null) {
							me = new MonitoredEntityStats();
							me.setProtocolType(pt);
							resultMap.put(endKey, me);
						}
						Double readMBytesPS = knownValues.get(
								new AnalyticsKey(endKey + "/" + "Read_MBps", 
										UserDataAggregationType.VM.toString()));
						Double writeMBytesPS = knownValues.get(
								new AnalyticsKey(endKey + "/" + "Write_MBps", 
										UserDataAggregationType.VM.toString()));
						Double readOPS = knownValues.get(
								new AnalyticsKey(endKey + "/" + "Read_Ops", 
										UserDataAggregationType.VM.toString()));
						Double writeOPS = knownValues.get(
								new AnalyticsKey(endKey + "/" + "Write_Ops", 
										UserDataAggregationType.VM.toString()));
						Double readLatency = knownValues.get(
								new AnalyticsKey(endKey + "/" + "Read_Latency", 
										UserDataAggregationType.VM.toString()));
						Double writeLatency = knownValues.get(
								new AnalyticsKey(endKey + "/" + "Write_Latency", 
										UserDataAggregationType.VM.toString()));

						me.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
					}
				} else {
					/*
					 * Get total for all VMs
					 */
					HashSet<String> uniqueVMKeySet = formulateUniqueVMKeySet(knownValues);
					
					for(String key: uniqueVMKeySet) {
						MonitoredEntityStats me = resultMap.get(key);
						if (me == null) {
							me = new MonitoredEntityStats();
							me.setProtocolType(pt);
							resultMap.put(key, me);
						}

						Double readMBytesPS = knownValues.get(new AnalyticsKey(key + "/" + "Read_MBps", 
								UserDataAggregationType.VM.toString()));
						Double writeMBytesPS = knownValues.get(new AnalyticsKey(key + "/" + "Write_MBps", 
								UserDataAggregationType.VM.toString()));
						Double readOPS = knownValues.get(new AnalyticsKey(key + "/" + "Read_Ops", 
								UserDataAggregationType.VM.toString()));
						Double writeOPS = knownValues.get(new AnalyticsKey(key + "/" + "Write_Ops", 
								UserDataAggregationType.VM.toString()));
						Double readLatency = knownValues.get(new AnalyticsKey(key + "/" + "Read_Latency", 
								UserDataAggregationType.VM.toString()));
						Double writeLatency = knownValues.get(new AnalyticsKey(key + "/" + "Write_Latency", 
								UserDataAggregationType.VM.toString()));
						
						me.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
					}
				}
			}
		} else {
			if (haSupported()) {
				try {
					// The peer is asked with local=true so it returns its own totals without
					// recursing. On success its map is returned as is; on failure the empty
					// resultMap is returned.
					return serviceManager.getPeerService(IZebiAnalyticService.class).fetchVMTotals(protocolsToProcess, vmFilter, true);
				} catch (Exception e) {
					logger.error("Unable to get dataset totals from peer. {}", e.toString());
				}
			}
		}
		return resultMap;
	}


}
