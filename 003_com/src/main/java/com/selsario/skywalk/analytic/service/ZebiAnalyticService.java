package com.selsario.skywalk.analytic.service;

import com.selsario.skywalk.analytic.dao.AnalyticsTabDao;
import com.selsario.skywalk.analytic.dto.AnalyticsControlInfo;
import com.selsario.skywalk.analytic.dto.AnalyticsExportState;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.PolledMethod;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.monitoring.dto.query.AnalyticsQuerySet;
import com.selsario.skywalk.monitoring.dto.query.SystemAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;
import com.selsario.skywalk.monitoring.dto.query.topN.UserDataAnalyticsQueryForTopN;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResultPair;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityHistoryStats;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultContainer;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultPair;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultSet;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultPair;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultSet;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.security.service.AuthenticationService;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jvnet.solaris.libzfs.LibZFS;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("zebiAnalyticService")
@RemotingDestination
public class ZebiAnalyticService extends BaseService implements
		IZebiAnalyticService {

	@Autowired private DataCollectorManager dcm;
	@Autowired private PoolService poolService;
	@Autowired private CCRService ccrService;
	@Autowired protected PoolResourceService poolResourceService;
	@Autowired private ServiceManager serviceManager;
	@Autowired private AnalyticsTabDao analyticsTabDao;
	@Autowired private ProjectService projectService;
	@Autowired private SubProjectService subProjectService;
	@Autowired AuthenticationService authService;

	private LibZFS libzfs = new LibZFS();

	@Value("${analytics.cache.flush.minutes}")
	private int analyticsCacheFlushMinutes = 10;

	@Value("${analytics.correct.for.time.difference}")
	private boolean correctForTimeDifferences = true;

	private static final long dsListingRefreshIntervalSeconds = 60;
	private long dsListingRefreshTimestamp = 0;
	private ReentrantLock listingLock = new ReentrantLock();

	private Map<String, Set<ProtocolType>> localPools;
	private Map<String, Set<ProtocolType>> localProjects;
	private Map<String, Set<ProtocolType>> localDatasets;

	@RemotingInclude
	@Secured({"auth#"})
	public AnalyticsControlInfo getControlInfo() {
		AnalyticsControlInfo aci = new AnalyticsControlInfo();
		aci.setHa(haSupported());

		ArrayList<String> poolNames = new ArrayList<String>();
		// The flag passed is false. Only the pool names are kept.
		poolService.getLightPoolListHA(false)
			.forEach(p -> poolNames.add(p.getPoolName()));
		aci.setPoolNames(poolNames);

		return aci;
	}

	/**
	 * Gives the CSV column prefix for each system analytics type.
	 */
	private static HashMap<SystemAnalyticsType, String>
		systemAnalyticsIdToCsvNameMap = new HashMap<>();
	/**
	 * Leaf-key filters for the CSV export. A type with no entry exports all of its series.
	 */
	private static HashMap<SystemAnalyticsType, List<String>>
		systemAnalyticsIdToExportKeyFilterMap = new HashMap<>();

	static {
		systemAnalyticsIdToCsvNameMap.put(
			SystemAnalyticsType.CACHE_HITS,
			"Cache_Hits");
		systemAnalyticsIdToCsvNameMap.put(
			SystemAnalyticsType.CPU,
			"CPU_Usage");
		systemAnalyticsIdToCsvNameMap.put(
			SystemAnalyticsType.POOL_PERFORMANCE,
			"Pool_Performance");
		systemAnalyticsIdToCsvNameMap.put(
			SystemAnalyticsType.NETWORK,
			"Network_Mbps");

		systemAnalyticsIdToExportKeyFilterMap.put(
			SystemAnalyticsType.CPU,
			Arrays.asList("User", "System", "Total_Used"));
	}

	@RemotingInclude
	@Secured({"auth#"})
	public byte[] exportAnalyticsStateAsCsv(AnalyticsExportState state)
		throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Values are keyed by column name. keysOrdered fixes the column order: user-data columns
		// first, then system columns in the order of state.getAnalytics().
		HashMap<String, double[]> numberData = new HashMap<>();
		long[] timestamps = null;
		List<String> keysOrdered = new ArrayList<>();

		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. Both
		// formatters use the server's default time zone.
		SimpleDateFormat excelDateFormat =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat timeZoneFormat = new SimpleDateFormat("zzz");

		validateTimeRange(
			state.getStartTimeMillis(),
			state.getEndTimeMillis());

		try {
			if (
				state.getEntities() != null &&
				!state.getEntities().isEmpty()) {

				UserDataAnalyticsQueryForGraph query =
					new UserDataAnalyticsQueryForGraph();

				query.setBunchedEntities(
					state
						.getEntities()
						.toArray(
							new UserDataAnalyticsEntity[
								state.getEntities().size()]));
				query.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);
				query.setStartTimeInMillis(state.getStartTimeMillis());
				query.setEndTimeInMillis(state.getEndTimeMillis());

				MultiTimestampResultContainer resultContainer =
					getHistoricalUserDataAnalyticsForGraphing(query);

				// The user-data time axis wins. System results set it only when no user data
				// produced one.
				timestamps = resultContainer.getTimestamps();

				for (MultiTimestampResult result :
					resultContainer.getResultList()) {

					try {
						String baseKey =
							"Data_Performance/" +
							result.getEntity().getFullName() +
							"/";

						numberData.put(
							baseKey + "Read_Latency",
							result.getReadLatency());

						keysOrdered.add(baseKey + "Read_Latency");

						numberData.put(
							baseKey + "Write_Latency",
							result.getWriteLatency());

						keysOrdered.add(baseKey + "Write_Latency");

						numberData.put(
							baseKey + "Read_MBps",
							result.getReadMBps());

						keysOrdered.add(baseKey + "Read_MBps");

						numberData.put(
							baseKey + "Write_MBps",
							result.getWriteMBps());

						keysOrdered.add(baseKey + "Write_MBps");

						numberData.put(
							baseKey + "Read_Ops",
							result.getReadOps());

						keysOrdered.add(baseKey + "Read_Ops");

						numberData.put(
							baseKey + "Write_Ops",
							result.getWriteOps());

						keysOrdered.add(baseKey + "Write_Ops");

					} catch (Exception e) {
						logger.error("Problem reading user data: ", e);
					}
				}
			}

		} catch (Exception e) {
			logger.error("Could not get userdata analytics for exporting: ", e);
		}

		GenericAnalyticsResult result;
		for (SystemAnalyticsType type : state.getAnalytics()) {
			try {
				SystemAnalyticsQuery query = new SystemAnalyticsQuery();
				query.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);
				query.setStartTimeInMillis(state.getStartTimeMillis());
				query.setEndTimeInMillis(state.getEndTimeMillis());
				query.setSystemAnalyticsType(type);

				// Totals are not added to exported system data.
				result = getSystemAnalytics(query, false, false);

			} catch (Exception e) {
				logger.error(
					"Could not get " +
					type.toString() +
					" analytics ",
					e);

				continue;
			}

			if (result == null) {
				logger.warn(
					"Analytics result was null for {}",
					type.toString());

				continue;
			}

			if (timestamps == null) {
				timestamps = result.getTimestamps();
			}

			// Only CPU has a filter. Its series are kept only if the text after the last "/" is
			// User, System or Total_Used. For example, "node/User" is kept and "node/Idle" is
			// skipped. A key with no "/" is compared whole.
			List<String> allowedLeafKeys =
				systemAnalyticsIdToExportKeyFilterMap.get(type);

			for (Map.Entry<String, double[]> entry :
				result.getData().entrySet()) {

				String fullKey = entry.getKey();
				String baseKey = systemAnalyticsIdToCsvNameMap.get(type);
				String leafKey =
					fullKey.substring(fullKey.lastIndexOf("/") + 1);

				if (
					allowedLeafKeys != null &&
					!allowedLeafKeys.contains(leafKey)) {

					continue;
				}

				// The column name is the CSV prefix plus the full key, e.g. "CPU_Usage/node/User".
				numberData.put(baseKey + "/" + fullKey, entry.getValue());
				keysOrdered.add(baseKey + "/" + fullKey);
			}
		}

		// Thrown when neither user data nor any system type produced a result.
		if (timestamps == null) {
			throw new Exception("No valid results for export query");
		}

		try {
			// Rows use the platform line separator and the platform default charset.
			byte[] lineSep = System.getProperty("line.separator").getBytes();

			List<double[]> valsOrdered = new ArrayList<>();

			StringBuilder s = new StringBuilder();
			s.append("DateTime,TimeZone");

			for (String key : keysOrdered) {
				s.append(",").append(key);
				valsOrdered.add(numberData.get(key));
			}

			bos.write(s.toString().getBytes());
			bos.write(lineSep);

			for (int i = 0; i < timestamps.length; i++) {
				s = new StringBuilder();

				Date d = new Date(timestamps[i]);
				s.append(excelDateFormat.format(d));
				s.append(",").append(timeZoneFormat.format(d));

				// A series shorter than the time axis is padded with 0. Values past the axis
				// length are dropped.
				for (double[] vals : valsOrdered) {
					if (i < vals.length)
						s.append(",").append(vals[i]);

					else
						s.append(",0");
				}

				bos.write(s.toString().getBytes());
				bos.write(lineSep);
			}

		} catch (Exception e) {
			logger.error("Could not export CSV data: " + e);
			throw e;
		}

		return bos.toByteArray();
	}

	@RemotingInclude
	@Secured({"auth#"})
	public MultiTimestampResultSet getStaticAnalyticsFromQuerySet(
		AnalyticsQuerySet querySet) {

		MultiTimestampResultSet resultSet = new MultiTimestampResultSet();

		// A failed query is logged and left out, so the pair lists can be shorter than the query
		// lists.
		ArrayList<MultiTimestampResultPair> mtrps = new ArrayList<>();
		for (UserDataAnalyticsQueryForGraph query : querySet.getUserDataQueries()) {
			MultiTimestampResultPair pair = new MultiTimestampResultPair();
			pair.setQuery(query);

			try {
				MultiTimestampResultContainer result =
					getHistoricalUserDataAnalyticsForGraphing(query);

				pair.setResult(result);
				mtrps.add(pair);

			} catch (Exception e) {
				logger.error("Error getting userdata analytics: ", e);
			}
		}

		ArrayList<GenericAnalyticsResultPair> garps = new ArrayList<>();
		for (SystemAnalyticsQuery query : querySet.getSystemQueries()) {
			GenericAnalyticsResultPair pair = new GenericAnalyticsResultPair();
			pair.setQuery(query);

			try {
				GenericAnalyticsResult result = getSystemAnalytics(query);
				pair.setResult(result);
				garps.add(pair);

			} catch (Exception e) {
				logger.error("Error getting system analytics: ", e);
			}
		}

		resultSet.setSystemPairs(garps);
		resultSet.setUserDataPairs(mtrps);

		return resultSet;
	}

	@PolledMethod
	@RemotingInclude
	@Secured({"auth#"})
	public SingleTimestampResultSet getLiveAnalyticsFromQuerySet(
		AnalyticsQuerySet querySet)
		throws Exception {

		SingleTimestampResultSet resultSet = new SingleTimestampResultSet();

		// As in the static variant, a failed query is logged and dropped from the result.
		ArrayList<SingleTimestampResultPair> strps = new ArrayList<>();

		for (UserDataAnalyticsQueryForGraph query :
			querySet.getUserDataQueries()) {

			SingleTimestampResultPair pair = new SingleTimestampResultPair();
			pair.setQuery(query);

			try {
				SingleTimestampResultContainer result =
					getLiveUserDataAnalyticsForGraphing(query);

				pair.setResult(result);
				strps.add(pair);

			} catch (Exception e) {
				logger.error("Error getting userdata analytics: ", e);
			}
		}

		ArrayList<GenericAnalyticsResultPair> garps = new ArrayList<>();

		for (SystemAnalyticsQuery query : querySet.getSystemQueries()) {
			GenericAnalyticsResultPair pair = new GenericAnalyticsResultPair();
			pair.setQuery(query);

			try {
				GenericAnalyticsResult result = getSystemAnalytics(query);
				pair.setResult(result);
				garps.add(pair);

			} catch (Exception e) {
				logger.error("Error getting system analytics: ", e);
			}
		}

		resultSet.setSystemPairs(garps);
		resultSet.setUserDataPairs(strps);

		return resultSet;
	}

	@RemotingInclude
	@Secured({"auth#"})
	public GenericAnalyticsResult getSystemAnalytics(SystemAnalyticsQuery sq)
		throws Exception {

		// Remote callers always get totals and the default archive.
		return getSystemAnalytics(sq, true, false);
	}

	public GenericAnalyticsResult getSystemAnalytics(
		SystemAnalyticsQuery sq,
		boolean includeTotals,
		boolean fiveSecondArchive)
		throws Exception {

		GenericAnalyticsResult ar = null;
		TimeRangeType trt = sq.getTimeRangeType();

		// A null time range type throws NullPointerException here. Any unhandled type leaves the
		// result null.
		switch (trt) {
			case LATEST_DATA :
				ar = fetchLatestSystemAnalytics(sq);
			break;
			case HISTORICAL_DATA :
				ar = fetchHistoricalSystemAnalytics(sq, fiveSecondArchive);
			break;
			case LATEST_SEED_DATA :
				ar = fetchLatestSystemAnalyticsSeedData(sq);
			break;
			default :
			break;
		}

		if (ar != null) {
			// Rounding happens before totals are added.
			ar.roundDecimals();

			if (includeTotals) {
				postProcessSystemAnalyticIfNecessary(
					ar,
					sq.getSystemAnalyticsType());
			}
		}

		return ar;
	}

	@RemotingInclude
	@Secured({"auth#"})
	public Map<SystemAnalyticsType, GenericAnalyticsResult>
		getOneMinuteSystemAnalyticsHistory(String[] analyticsTypeStrings) {

		List<SystemAnalyticsType> analyticsTypes = new ArrayList<>();

		// An unknown type name stops the whole request with an invalid-argument error.
		for (String type : analyticsTypeStrings) {
			try {
				analyticsTypes.add(SystemAnalyticsType.valueOf(type));

			} catch (Exception e) {
				throw new ZebiException("Unknown system analytics type: '" +
					type +
					"'", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		}

		long currentTimeMillis = System.currentTimeMillis();

		// The window ends 10 s before now and spans 60 s. For example, now = 100000 ms gives end =
		// 90000 and start = 30000.
		long endTimeMillis = currentTimeMillis - 10 * 1000;
		long startTimeMillis = endTimeMillis - 60 * 1000;

		// The local call passes 0 and false. The peer call below passes this node's current time
		// and the configured correction flag instead.
		Map<SystemAnalyticsType, GenericAnalyticsResult> results =
			getCachedSystemAnalyticsHistory(
				analyticsTypes,
				startTimeMillis,
				endTimeMillis,
				0,
				false);

		if (haSupported()) {
			Map<SystemAnalyticsType, GenericAnalyticsResult> peerResults;

			try {
				peerResults =
					serviceManager
						.getPeerService(IZebiAnalyticService.class)
						.getCachedSystemAnalyticsHistory(
							analyticsTypes,
							startTimeMillis,
							endTimeMillis,
							currentTimeMillis,
							correctForTimeDifferences);

			} catch (Exception e) {
				logger.error(
					"Exception getting one-min system analytics from peer: ",
					e);

				// If the peer fails, the local results are returned on their own.
				return results;
			}

			// Peer series are added to the local result of the same type. A peer series with the
			// same data key replaces the local one.
			for (Map.Entry<SystemAnalyticsType, GenericAnalyticsResult> entry :
				peerResults.entrySet()) {

				SystemAnalyticsType key = entry.getKey();
				Map<String, double[]> dataMap = entry.getValue().getData();

				results.get(key).getData().putAll(dataMap);
			}
		}

		for (GenericAnalyticsResult gar : results.values()) {
			gar.roundDecimals();
		}

		return results;
	}

	@RemotingInclude
	@Secured({"auth#"})
	public MultiTimestampResultContainer getOneMinuteDataAnalyticsHistory(
		String[] datasets,
		String[] vms,
		String[] protocols)
		throws Exception {

		long currentTimeMillis = System.currentTimeMillis();

		// Same window as the system history: it ends 10 s before now and spans 60 s.
		long endTimeMillis = currentTimeMillis - 10 * 1000;
		long startTimeMillis = endTimeMillis - 60 * 1000;

		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> localResults =
			getCachedDataAnalyticsHistory(
				datasets,
				vms,
				protocols,
				startTimeMillis,
				endTimeMillis,
				0,
				false);

		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> peerResults =
			new HashMap<>();

		if (haSupported()) {
			try {
				peerResults.putAll(
					serviceManager
						.getPeerService(IZebiAnalyticService.class)
						.getCachedDataAnalyticsHistory(
							datasets,
							vms,
							protocols,
							startTimeMillis,
							endTimeMillis,
							currentTimeMillis,
							correctForTimeDifferences));

			} catch (Exception e) {
				// A peer failure is logged and the merge goes on with an empty peer map.
				logger.info(
					"Error getting one-min data analytics results from peer: ",
					e);
			}
		}

		MultiTimestampResultContainer mtrc =
			mergeResultsIntoMultiTimestampContainer(
				localResults,
				peerResults,
				startTimeMillis,
				endTimeMillis);

		Set<UserDataAnalyticsEntity> resultingUdaes = new HashSet<>();
		for (MultiTimestampResult mtr : mtrc.getResultList()) {
			resultingUdaes.add(mtr.getEntity());
		}

		// Every requested dataset must appear in the merged local or peer results, or the whole
		// call fails. VMs and protocols are not checked here.
		for (String path : datasets) {
			UserDataAnalyticsEntity udae =
				createUserDataAnalyticsEntity(null, path);

			if (!resultingUdaes.contains(udae)){
				throw new ZebiException("Invalid dataset requested: '" +
					path +
					"'",
					ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		}

		// Marks the container as seed data, not historical data.
		mtrc.setTimeRangeType(TimeRangeType.LATEST_SEED_DATA);
		return mtrc;
	}

	private MultiTimestampResultContainer
		mergeResultsIntoMultiTimestampContainer(
		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> localResults,
		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> peerResults,
		long startTimeMillis,
		long endTimeMillis)
		throws Exception {

		MultiTimestampResultContainer mtrc = new MultiTimestampResultContainer();
		mtrc.setResultList(new ArrayList<MultiTimestampResult>());

		// The shared time axis comes from the first local entity with timestamps. HashMap order
		// makes that choice arbitrary. Peer timestamps are used only when no local entity has any.
		for (UserDataAnalyticsEntity udae : localResults.keySet()) {
			MonitoredEntityHistoryStats m = localResults.get(udae);

			if (
				m != null &&
				m.getTimestamps() != null &&
				m.getTimestamps().length > 0) {

				mtrc.setTimestamps(m.getTimestamps());
				break;
			}
		}

		if (mtrc.getTimestamps() == null) {
			for (UserDataAnalyticsEntity udae : peerResults.keySet()) {
				MonitoredEntityHistoryStats m = peerResults.get(udae);

				if (
					m != null &&
					m.getTimestamps() != null &&
					m.getTimestamps().length > 0) {

					mtrc.setTimestamps(m.getTimestamps());
					break;
				}
			}
		}

		// With no timestamps from either side, placeholder data covering the window is built and
		// returned.
		if (mtrc.getTimestamps() == null) {
			formulateDummyData(
				mtrc,
				startTimeMillis,
				endTimeMillis,
				localResults);

			return mtrc;
		}

		Set<UserDataAnalyticsEntity> allKeys = new HashSet<>();
		allKeys.addAll(localResults.keySet());
		allKeys.addAll(peerResults.keySet());

		allKeys.forEach(udae -> {
			MonitoredEntityHistoryStats localData = localResults.get(udae);
			MonitoredEntityHistoryStats peerData = peerResults.get(udae);

			MultiTimestampResult mtr =
				mergeAndGetHistoricalResult(
					localData,
					peerData,
					udae.getProtocolFilter(),
					udae.getPoolFilter(),
					udae.getProjectFilter(),
					udae.getDatasetFilter(),
					udae.getUserDataAggregationType(),
					udae.getVmFilter());

			// Pads each merged result to the length of the shared time axis.
			populateZeroValuesIfNecessary(mtr, mtrc.getTimestamps().length);

			mtrc.getResultList().add(mtr);
		});

		mtrc.roundDecimals();
		return mtrc;
	}

	@PolledMethod
	@RemotingInclude
	@Secured({"auth#"})
	public SingleTimestampResultContainer getUserDataAnalyticsForTopN(
		UserDataAnalyticsQueryForTopN uq)
		throws Exception {

		try {
			SingleTimestampResultContainer result = null;

			TimeRangeType trt = uq.getTimeRangeType();

			// Only latest and historical ranges are supported. Any other type throws.
			switch (trt) {
				case LATEST_DATA :
					result = fetchLatestUserDataAnalytics(uq);
					break;
				case HISTORICAL_DATA :
					result = fetchHistoricalUserDataSources(uq);
					break;
				default :
					throw new ZebiException(
						"Unsupported time range type.");
			}

			if (result != null)
				result.roundDecimals();

			return result;

		} catch (Exception e) {
			logger.error("Error getting top N analytics: ", e);
			throw e;
		}
	}
}
