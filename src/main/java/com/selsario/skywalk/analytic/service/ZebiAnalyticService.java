/*
 * Serves storage analytics to remote clients and to the same service on an HA peer: system
 * metrics, per-protocol user-data metrics for pools, projects, datasets and VMs, and
 * sync-replication metrics, as latest values or as time series. Most queries run a fetch with
 * local=true on this controller's collectors and again with local=false, which goes to the peer,
 * then merge both answers into result containers. Historical reads validate the window, flush to
 * RRD when the window is recent, pick an archive and pull the end time back. A ZFS listing of
 * local pools, projects and datasets, guarded by listingLock, supplies zero rows for idle
 * entities. Per-user analytics tabs are stored and synced.
 */
package com.selsario.skywalk.analytic.service;

import com.selsario.skywalk.analytic.dao.AnalyticsTabDao;
import com.selsario.skywalk.analytic.dto.AnalyticsControlInfo;
import com.selsario.skywalk.analytic.dto.AnalyticsExportState;
import com.selsario.skywalk.analytic.dto.AnalyticsTab;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.PolledMethod;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.collectors.metainfo.JdbcAnalyticsMetaInfoDao;
import com.selsario.skywalk.monitoring.collectors.userdata.FCMonitorCollector;
import com.selsario.skywalk.monitoring.collectors.userdata.ISCSIMonitorCollector;
import com.selsario.skywalk.monitoring.dto.query.AnalyticsQuerySet;
import com.selsario.skywalk.monitoring.dto.query.SystemAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;
import com.selsario.skywalk.monitoring.dto.query.topN.UserDataAnalyticsQueryForTopN;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResultPair;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityHistoryStats;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityHistoryStatsForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityStats;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultContainer;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultContainerForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultPair;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultPairForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultSet;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultSetForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainerForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultPair;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultPairForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultSet;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultSetForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SyncRepMonitoredEntityStats;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.monitoring.service.ITransientDataCollectorInterface;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.security.service.AuthenticationService;
import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Spring service exposed as a Flex remoting destination. It serves cached analytics history and
 * sync-replication stats merged from this node and its HA peer.
 * <p>
 * Methods taking a local flag answer from this controller's pools when it is true, and otherwise
 * forward to the HA peer.
 */
@Service("zebiAnalyticService")
@RemotingDestination
public class ZebiAnalyticService extends BaseService implements
		IZebiAnalyticService {

	/**
	 * Supplies the collector instances, RRD-backed and transient, looked up by the collector id
	 * strings that getDataCollectorID returns; every collector lookup in this class goes through
	 * it.
	 */
	@Autowired private DataCollectorManager dcm;
	/**
	 * Source of every pool list used here: light lists for entity and protocol discovery, cached
	 * lists for checking pool filters, and the HA and cached light data lists used for performance
	 * graphs.
	 */
	@Autowired private PoolService poolService;
	/**
	 * Used only by syncTabsTables, to sync the analytics graph state and tab tables after a tab is
	 * created, saved or deleted.
	 */
	@Autowired private CCRService ccrService;
	/**
	 * Gives each pool's resource object, from which getAMIDaoInstance takes that pool's analytics
	 * metadata DAO.
	 */
	@Autowired protected PoolResourceService poolResourceService;
	/**
	 * Supplies the peer's analytics service; every branch that runs with local=false calls that
	 * proxy, passing local=true so the peer reads its own collectors.
	 */
	@Autowired private ServiceManager serviceManager;
	/**
	 * Stores analytics tabs keyed by user name; every tab method reads or writes through it.
	 */
	@Autowired private AnalyticsTabDao analyticsTabDao;
	/**
	 * Used when rebuilding the local listings, to enumerate each pool's projects.
	 */
	@Autowired private ProjectService projectService;
	@Autowired private SubProjectService subProjectService;
	@Autowired AuthenticationService authService;

	// Dataset Metadata Updating Items
	// Local Dataset Tracking
	private LibZFS libzfs = new LibZFS();

	/**
	 * Minutes of the recent-data window. A query whose end falls inside it flushes collector data
	 * to RRD before reading, and system entity lookups start this much earlier. The initializer of
	 * 10 is replaced when Spring injects the property value.
	 */
	@Value("${analytics.cache.flush.minutes}")
	private int analyticsCacheFlushMinutes = 10;

	/**
	 * Sent to the peer as adjustTime by the one-minute history methods, so the peer reads its
	 * adjusted trailing cache against this node's current time instead of the plain cache. The
	 * property value replaces the initializer.
	 */
	@Value("${analytics.correct.for.time.difference}")
	private boolean correctForTimeDifferences = true;

	/**
	 * Minimum age, in seconds, of the local listings before updateLocalDatasetListings walks ZFS
	 * again.
	 */
	private static final long dsListingRefreshIntervalSeconds = 60;
	/**
	 * Time of the last completed rebuild. Starting at 0 makes the first call rebuild, and it stays
	 * unchanged when a rebuild throws, so the next call tries again.
	 */
	private long dsListingRefreshTimestamp = 0;
	/**
	 * Its monitor, taken through synchronized blocks, guards the three listing maps below during
	 * rebuilding, copying and lookups.
	 */
	private ReentrantLock listingLock = new ReentrantLock();

	/**
	 * Pool name to the union of the protocols of its local projects; null until the first rebuild.
	 */
	private Map<String, Set<ProtocolType>> localPools;
	/**
	 * "pool/project" key to the protocols of that project's datasets, or to the project's declared
	 * protocols when no dataset shows one.
	 */
	private Map<String, Set<ProtocolType>> localProjects;
	/**
	 * Dataset path, as given by DatasetPath.getPathExcludingContainer, to the protocols the
	 * dataset is shared or exported over.
	 */
	private Map<String, Set<ProtocolType>> localDatasets;

	/**
	 * Tells the client whether HA is supported and which pool names exist, taken from the HA light
	 * pool list called with false; only the names are kept.
	 */
	@RemotingInclude
	@Secured({"auth#"})
	public AnalyticsControlInfo getControlInfo() {
		AnalyticsControlInfo aci = new AnalyticsControlInfo();
		aci.setHa(haSupported());

		ArrayList<String> poolNames = new ArrayList<String>();
		poolService.getLightPoolListHA(false)
			.forEach(p -> poolNames.add(p.getPoolName()));
		aci.setPoolNames(poolNames);

		return aci;
	}

	/**
	 * Column prefix for each system analytics type in CSV export. Only CACHE_HITS, CPU,
	 * POOL_PERFORMANCE and NETWORK have one; get returns null for any other type.
	 */
	private static HashMap<SystemAnalyticsType, String>
		systemAnalyticsIdToCsvNameMap = new HashMap<>();
	/**
	 * Leaf keys, meaning the text after the last slash, that a type may export. CPU is limited to
	 * User, System and Total_Used; a type with no entry exports all of its keys.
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

	/**
	 * Builds a CSV file as bytes for an export state: a header of DateTime, TimeZone and one
	 * column per series, then one row per timestamp. User-data columns come first, six per entity
	 * in the order read latency, write latency, read MBps, write MBps, read ops, write ops. The
	 * filtered columns of each requested system type follow. The time axis is the user-data one
	 * when user data came back, otherwise that of the first usable system result.
	 */
	@RemotingInclude
	@Secured({"auth#"})
	public byte[] exportAnalyticsStateAsCsv(AnalyticsExportState state)
		throws Exception {

		// Column key to its values; keysOrdered fixes the column order, since the HashMap gives no
		// stable iteration order.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		HashMap<String, double[]> numberData = new HashMap<>();
		long[] timestamps = null;
		List<String> keysOrdered = new ArrayList<>();

		// Both formatters use the JVM default time zone. The zone abbreviation goes in its own
		// column so the date column stays a plain date and time.
		SimpleDateFormat excelDateFormat =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat timeZoneFormat = new SimpleDateFormat("zzz");

		// Checked before any data is fetched; a reversed window, or one shorter than five seconds,
		// throws straight to the caller.
		validateTimeRange(
			state.getStartTimeMillis(),
			state.getEndTimeMillis());

		// A failure anywhere in the user-data part is logged and the export goes on with system
		// data alone.
		try {
			// With no entities the user-data part is skipped, and timestamps stays null until a
			// system result supplies it.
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

				// Goes through the graphing path, so a recent window is flushed first and the
				// archive follows the window's span.
				MultiTimestampResultContainer resultContainer =
					getHistoricalUserDataAnalyticsForGraphing(query);

				// These timestamps win over any system result's, because the system loop only
				// fills timestamps while it is still null.
				timestamps = resultContainer.getTimestamps();

				for (MultiTimestampResult result :
					resultContainer.getResultList()) {

					// A failure on one entity is logged and the loop moves on; columns already
					// added for that entity stay in the export.
					try {
						// Column keys carry the entity's full name; an entity whose full name is
						// "p1/projA/ds1" yields columns such as
						// "Data_Performance/p1/projA/ds1/Read_Latency".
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
		// Each requested system type is fetched on its own; a type that throws or returns null is
		// skipped and the others still export.
		for (SystemAnalyticsType type : state.getAnalytics()) {
			try {
				SystemAnalyticsQuery query = new SystemAnalyticsQuery();
				query.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);
				query.setStartTimeInMillis(state.getStartTimeMillis());
				query.setEndTimeInMillis(state.getEndTimeMillis());
				query.setSystemAnalyticsType(type);

				// includeTotals is false, so no Total_* or Average_Latency series are derived for
				// the export. fiveSecondArchive is false, so the archive is chosen from the span.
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

			// Only the first usable system result supplies the time axis, and only when user data
			// did not.
			if (timestamps == null) {
				timestamps = result.getTimestamps();
			}

			// A null list means every key of this type is exported.
			List<String> allowedLeafKeys =
				systemAnalyticsIdToExportKeyFilterMap.get(type);

			for (Map.Entry<String, double[]> entry :
				result.getData().entrySet()) {

				String fullKey = entry.getKey();
				// The prefix comes from the CSV name map and is the same for every key of this
				// type.
				String baseKey = systemAnalyticsIdToCsvNameMap.get(type);
				// The filter is checked against the leaf key: "a/b/User" gives "User", and a key
				// without a slash is kept whole because lastIndexOf returns -1 and substring
				// starts at 0.
				String leafKey =
					fullKey.substring(fullKey.lastIndexOf("/") + 1);

				if (
					allowedLeafKeys != null &&
					!allowedLeafKeys.contains(leafKey)) {

					continue;
				}

				// The column name is the prefix, a slash and the full key; a CPU key "a/User"
				// becomes "CPU_Usage/a/User".
				numberData.put(baseKey + "/" + fullKey, entry.getValue());
				keysOrdered.add(baseKey + "/" + fullKey);
			}
		}

		// Reached when neither user data nor any system type produced a time axis; the caller gets
		// an exception instead of an empty file.
		if (timestamps == null) {
			throw new Exception("No valid results for export query");
		}

		try {
			// Rows end with the platform line separator, and text is encoded with the platform
			// default charset through getBytes.
			byte[] lineSep = System.getProperty("line.separator").getBytes();

			// Kept parallel to keysOrdered, so the i-th header column and the i-th values array
			// match.
			List<double[]> valsOrdered = new ArrayList<>();

			StringBuilder s = new StringBuilder();
			s.append("DateTime,TimeZone");

			for (String key : keysOrdered) {
				s.append(",").append(key);
				valsOrdered.add(numberData.get(key));
			}

			bos.write(s.toString().getBytes());
			bos.write(lineSep);

			// One row per timestamp; the date and the zone abbreviation are formatted from the
			// same Date.
			for (int i = 0; i < timestamps.length; i++) {
				s = new StringBuilder();

				Date d = new Date(timestamps[i]);
				s.append(excelDateFormat.format(d));
				s.append(",").append(timeZoneFormat.format(d));

				for (double[] vals : valsOrdered) {
					// A series shorter than the time axis is padded with zeros: with three
					// timestamps and a series of length two, the third row gets ",0" for that
					// column.
					if (i < vals.length)
						s.append(",").append(vals[i]);

					else
						s.append(",0");
				}

				bos.write(s.toString().getBytes());
				bos.write(lineSep);
			}

		} catch (Exception e) {
			// Only the exception's text is logged, then it is rethrown so the caller receives the
			// failure.
			logger.error("Could not export CSV data: " + e);
			throw e;
		}

		return bos.toByteArray();
	}

	/**
	 * Answers a batch of historical queries at once. Each user-data query goes through the
	 * historical graphing path and each system query through getSystemAnalytics with totals. A
	 * query that throws is logged and left out, so the returned pair lists can be shorter than the
	 * query lists. Every pair carries its query, so answers can be matched to requests.
	 */
	@RemotingInclude
	@Secured({"auth#"})
	public MultiTimestampResultSet getStaticAnalyticsFromQuerySet(
		AnalyticsQuerySet querySet) {

		MultiTimestampResultSet resultSet = new MultiTimestampResultSet();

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

	/**
	 * Live counterpart of the static query-set method. User-data queries take the live graphing
	 * path; system queries still run as their own time range type says. Failed queries are logged
	 * and dropped from the pair lists.
	 */
	@PolledMethod
	@RemotingInclude
	@Secured({"auth#"})
	public SingleTimestampResultSet getLiveAnalyticsFromQuerySet(
		AnalyticsQuerySet querySet)
		throws Exception {

		SingleTimestampResultSet resultSet = new SingleTimestampResultSet();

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

	/**
	 * Remote entry point: derived totals are included and the archive is chosen from the window's
	 * span.
	 */
	@RemotingInclude
	@Secured({"auth#"})
	public GenericAnalyticsResult getSystemAnalytics(SystemAnalyticsQuery sq)
		throws Exception {

		return getSystemAnalytics(sq, true, false);
	}

	/**
	 * Dispatches on the query's time range type to the latest, historical or seed fetch.
	 * roundDecimals runs before totals are derived, so Total_* and Average_Latency series are
	 * computed after rounding. A null result skips both steps.
	 */
	public GenericAnalyticsResult getSystemAnalytics(
		SystemAnalyticsQuery sq,
		boolean includeTotals,
		boolean fiveSecondArchive)
		throws Exception {

		GenericAnalyticsResult ar = null;
		TimeRangeType trt = sq.getTimeRangeType();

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
			// Any other range type leaves the result null, and null is returned.
			default :
			break;
		}

		if (ar != null) {
			ar.roundDecimals();

			if (includeTotals) {
				postProcessSystemAnalyticIfNecessary(
					ar,
					sq.getSystemAnalyticsType());
			}
		}

		return ar;
	}

	/**
	 * Returns the last minute of the named system analytics from both controllers' trailing
	 * caches, keyed by type. The window ends ten seconds before now and spans sixty seconds; with
	 * now at 1,000,000 ms it runs from 930,000 to 990,000. Peer series are merged into this node's
	 * data maps by key, and every result is rounded before returning.
	 */
	@RemotingInclude
	@Secured({"auth#"})
	public Map<SystemAnalyticsType, GenericAnalyticsResult>
		getOneMinuteSystemAnalyticsHistory(String[] analyticsTypeStrings) {

		List<SystemAnalyticsType> analyticsTypes = new ArrayList<>();

		for (String type : analyticsTypeStrings) {
			try {
				analyticsTypes.add(SystemAnalyticsType.valueOf(type));

			} catch (Exception e) {
				// valueOf throws for a name that is not a constant, and for null; that becomes an
				// invalid-argument error naming the bad type, before any data is read.
				throw new ZebiException("Unknown system analytics type: '" +
					type +
					"'", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		}

		long currentTimeMillis = System.currentTimeMillis();

		// Ten seconds of slack behind now, then a sixty-second window before that.
		long endTimeMillis = currentTimeMillis - 10 * 1000;
		long startTimeMillis = endTimeMillis - 60 * 1000;

		// The local read passes current time 0 with adjustTime false, so the plain trailing cache
		// is used here.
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
				// The peer gets this node's current time and the correctForTimeDifferences flag,
				// so it can shift its cache onto this node's clock.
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

				// When the peer fails, only the local results are returned, and they skip the
				// rounding loop below.
				return results;
			}

			for (Map.Entry<SystemAnalyticsType, GenericAnalyticsResult> entry :
				peerResults.entrySet()) {

				SystemAnalyticsType key = entry.getKey();
				Map<String, double[]> dataMap = entry.getValue().getData();

				// putAll adds the peer's series under their own keys; a key present on both sides
				// keeps the peer's values.
				results.get(key).getData().putAll(dataMap);
			}
		}

		for (GenericAnalyticsResult gar : results.values()) {
			gar.roundDecimals();
		}

		return results;
	}

	/**
	 * Returns the last minute of user-data history for the given dataset paths, VM names and
	 * protocol names, merged from both controllers' trailing caches into one multi-timestamp
	 * container. The window is the same ten-second-delayed minute as for system history. After
	 * merging, every requested dataset path must have produced a result, or the call fails with an
	 * invalid-argument error.
	 */
	@RemotingInclude
	@Secured({"auth#"})
	public MultiTimestampResultContainer getOneMinuteDataAnalyticsHistory(
		String[] datasets,
		String[] vms,
		String[] protocols)
		throws Exception {

		long currentTimeMillis = System.currentTimeMillis();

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

		// Starts empty, so a peer that is down, or HA being off, leaves the merge to work from
		// local data alone.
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
				// Logged at info level; the merge then runs with the empty peer map.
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

		// Entities that came out of the merge, compared below with the requested dataset paths.
		Set<UserDataAnalyticsEntity> resultingUdaes = new HashSet<>();
		for (MultiTimestampResult mtr : mtrc.getResultList()) {
			resultingUdaes.add(mtr.getEntity());
		}

		// Each requested path is rebuilt into an entity the same way the cache methods key their
		// results, with no protocol set, so the check relies on UserDataAnalyticsEntity equality.
		// A path that neither side returned fails here.
		for (String path : (datasets == null ? new String[0] : datasets)) {
			UserDataAnalyticsEntity udae =
				createUserDataAnalyticsEntity(null, path);

			if (!resultingUdaes.contains(udae)){
				throw new ZebiException("Invalid dataset requested: '" +
					path +
					"'",
					ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
		}

		// The container is marked as seed data whatever the caches reported.
		mtrc.setTimeRangeType(TimeRangeType.LATEST_SEED_DATA);
		return mtrc;
	}

	/**
	 * Combines local and peer per-entity history into one container sharing a single time axis.
	 * The axis is taken from the first entry with non-empty timestamps, local before peer, in
	 * HashMap order. With no timestamps on either side, zero series are built on the CPU history's
	 * axis for the local entities. Otherwise every entity from either side gets one merged result,
	 * zero-filled when it had no data.
	 */
	private MultiTimestampResultContainer
		mergeResultsIntoMultiTimestampContainer(
		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> localResults,
		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> peerResults,
		long startTimeMillis,
		long endTimeMillis)
		throws Exception {

		MultiTimestampResultContainer mtrc = new MultiTimestampResultContainer();
		mtrc.setResultList(new ArrayList<MultiTimestampResult>());

		// Any local entry with timestamps may be the one chosen, since the map's iteration order
		// is not fixed.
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

		// The dummy path covers only the local entities; peer-only entities are not in its output.
		if (mtrc.getTimestamps() == null) {
			formulateDummyData(
				mtrc,
				startTimeMillis,
				endTimeMillis,
				localResults);

			return mtrc;
		}

		// The union keeps entities that only one controller reported.
		Set<UserDataAnalyticsEntity> allKeys = new HashSet<>();
		allKeys.addAll(localResults.keySet());
		allKeys.addAll(peerResults.keySet());

		allKeys.forEach(udae -> {
			// Either side may be null for an entity; mergeAndGetHistoricalResult handles each of
			// the four null combinations.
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

			// The length comes from the container's time axis, so zero series line up with it even
			// when this entity had no data.
			populateZeroValuesIfNecessary(mtr, mtrc.getTimestamps().length);

			mtrc.getResultList().add(mtr);
		});

		// Rounded once, after every result is in.
		mtrc.roundDecimals();
		return mtrc;
	}

	/**
	 * Serves the top-N view. LATEST_DATA returns current merged values for the first entity's
	 * aggregation. HISTORICAL_DATA returns the entities that were active at the start time,
	 * without values. Any other range type is rejected. Errors are logged here and rethrown to the
	 * client.
	 */
	@PolledMethod
	@RemotingInclude
	@Secured({"auth#"})
	public SingleTimestampResultContainer getUserDataAnalyticsForTopN(
		UserDataAnalyticsQueryForTopN uq)
		throws Exception {

		try {
			SingleTimestampResultContainer result = null;

			TimeRangeType trt = uq.getTimeRangeType();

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

			// A null result, as from an aggregation type with no handler, is returned as is.
			if (result != null)
				result.roundDecimals();

			return result;

		} catch (Exception e) {
			logger.error("Error getting top N analytics: ", e);
			throw e;
		}
	}

    /*
     * Gets historical user data from all nodes , merges and returns the result.
     */
    public MultiTimestampResultContainer getHistoricalUserDataAnalytics(UserDataAnalyticsQueryForGraph uq, boolean checkCacheFlush, boolean fiveSecondArchive) throws Exception {
        // The same entity array is sent to both controllers. An empty or missing array fails
        // before any time handling.
        UserDataAnalyticsEntity[] udaeArray = uq.getBunchedEntities();
        if (udaeArray == null || udaeArray.length < 1) {
            throw new ZebiException("At least one entity should be specified.");
        }
        // validate udaeArray
        this.validateUserDataAnalyticsEntities(udaeArray);

        // Convert TimeRangeSeedData to other timerange requests if necessary
        if (uq.getTimeRangeType().equals(TimeRangeType.LATEST_SEED_DATA)) {
            // Seed queries get their window written back onto the query: the end ten seconds
            // before now and the start the seed duration earlier, ten minutes when none is set.
            setStartAndEndTimesBasedOnDuration(uq);
        }

        long startTimeInMillis = uq.getStartTimeInMillis();
        long endTimeInMillis = uq.getEndTimeInMillis();

        // validate time range
        validateTimeRange(startTimeInMillis, endTimeInMillis);
        
        logger.debug("StartTime and EndTime of analytics query: {}, {}", new Timestamp(startTimeInMillis), new Timestamp(endTimeInMillis));

        boolean cacheFlushNeeded = false;

        // If checkCacheFlush is not true, then it means that cache flush should not be tried.
        // So we will pass cacheFlushNeeded as ALWAYS false irrespective of the range of query.
        if (checkCacheFlush) {
            // Whether a flush is needed depends only on the requested end, before it is pulled
            // back below.
            cacheFlushNeeded = determineNeedForCacheFlush(endTimeInMillis);
        }
        
        int archiveNumber = 0;
        // The NFS collector alone decides the archive and its sampling frequency, and that archive
        // number is then used to read every protocol's RRD data.
        IRRDDataCollectorInterface dci = this.getDataCollectorInstance("zebi-nfs-monitor");
        if (!fiveSecondArchive) {
            // With fiveSecondArchive the archive stays 0; its frequency is still read from the
            // collector below.
            archiveNumber = dci.determineArchiveNumber(startTimeInMillis, endTimeInMillis);
        }
        long currentTimeInMillis = System.currentTimeMillis();
        int samplingFrequencyForSelectedArchive = dci.getSamplingFrequency(archiveNumber);

        // Keep the end time at least two sampling intervals behind now
        if (endTimeInMillis >= (currentTimeInMillis - samplingFrequencyForSelectedArchive * 2 * 1000L)) {
            // With a five-second sampling frequency and now at 1,000,000 ms, an end of 995,000
            // becomes 990,000. The requested start is left unchanged.
            endTimeInMillis = currentTimeInMillis - samplingFrequencyForSelectedArchive * 2 * 1000L;
        }
        
        // Local data is read first; this is also where this node's caches are flushed when needed.
        Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> localResults = this.fetchHistoricalDataForEntities(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, true);
        // The peer call passes the same window, archive and flush flag, so the peer flushes and
        // reads its own collectors the same way.
        Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> peerResults = this.fetchHistoricalDataForEntities(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, false);
        
        // The start and end only matter here when neither side has timestamps and a CPU-based time
        // axis has to be built.
        MultiTimestampResultContainer mtrc = this.mergeResultsIntoMultiTimestampContainer(localResults, peerResults, startTimeInMillis, endTimeInMillis);
        // Keeps the query's range type, which stays LATEST_SEED_DATA for seed queries even though
        // their window is now explicit.
        mtrc.setTimeRangeType(uq.getTimeRangeType());
        return mtrc;
    }
    
    /**
     * Remote entry point for historical user-data graphs: a flush is considered and the archive
     * follows the window's span.
     */
    @RemotingInclude
    @Secured("auth#")
    public MultiTimestampResultContainer getHistoricalUserDataAnalyticsForGraphing(UserDataAnalyticsQueryForGraph uq) throws Exception {
        return this.getHistoricalUserDataAnalytics(uq, true, false);
    }
       
    /**
     * Adds Total_Ops, Total_MBps and Average_Latency series for each entity in a pool performance
     * result. An entity is a key without its last segment, so "p1/Read_Ops" belongs to "p1". All
     * six read and write series must exist for every entity. Entities ending in /Write-Cache get
     * all-zero read series first, replacing any they had, so the sums below find them.
     */
    private void postProcessPoolPerformanceData(GenericAnalyticsResult result) {
        Set<String> entities = new HashSet<String>();    
        for (String key : result.getData().keySet()) {
            entities.add(key.substring(0, key.lastIndexOf("/")));
        }
        for (String entity : entities) {
            // All series share the result's time axis, so the new arrays are sized by it and
            // indexed in step with it.
            long[] timestamps = result.getTimestamps();
            double[] totalMbps = new double[timestamps.length];
            double[] totalOps = new double[timestamps.length];
            double[] avgLatency = new double[timestamps.length];

            if (entity.endsWith("/Write-Cache")) {
               double[] rOps = new double[timestamps.length];
               double[] rMbps = new double[timestamps.length];
               double[] rLat = new double[timestamps.length];

               Arrays.fill(rOps, 0);
               Arrays.fill(rMbps, 0);
               Arrays.fill(rLat, 0);

               result.getData().put(entity + "/" + "Read_Ops", rOps);
               result.getData().put(entity + "/" + "Read_MBps", rMbps);
               result.getData().put(entity + "/" + "Read_Latency", rLat);
            }
            double[] rOpsArray = result.getData().get(entity + "/" + "Read_Ops");
            double[] wOpsArray = result.getData().get(entity + "/" + "Write_Ops");
            double[] rMbpsArray = result.getData().get(entity + "/" + "Read_MBps");
            double[] wMbpsArray = result.getData().get(entity + "/" + "Write_MBps");
            double[] rLatArray = result.getData().get(entity + "/" + "Read_Latency");
            double[] wLatArray = result.getData().get(entity + "/" + "Write_Latency");
            for (int i = 0; i < timestamps.length; i++) {
                totalOps[i] = rOpsArray[i] + wOpsArray[i];
                totalMbps[i] = rMbpsArray[i] + wMbpsArray[i];
                // Latency is weighted by operations: 100 read ops at 2 ms and 300 write ops at 4
                // ms give (100×2 + 300×4) / 400 = 3.5. With no operations it is 0 instead of a
                // division by zero.
                avgLatency[i] = totalOps[i] == 0 ? 0 : (rOpsArray[i] * rLatArray[i] + wOpsArray[i] * wLatArray[i]) / totalOps[i];
            }

            // The derived series go into the same data map, so their keys share the entity prefix
            // with the collected ones.
            result.getData().put(entity + "/" + "Total_Ops", totalOps);
            result.getData().put(entity + "/" + "Total_MBps", totalMbps);
            result.getData().put(entity + "/" + "Average_Latency", avgLatency);
        }
    }
    
    /**
     * Adds a Total_Mbps series per network entity as receive plus transmit; 40 and 60 Mbps give
     * 100. Both Receive_Mbps and Transmit_Mbps must exist for each entity.
     */
    private void postProcessNetworkData(GenericAnalyticsResult result) {
        Set<String> entities = new HashSet<String>();    
        for (String key : result.getData().keySet()) {
            entities.add(key.substring(0, key.lastIndexOf("/")));
        }
        for (String entity : entities) {
            long[] timestamps = result.getTimestamps();
            double[] totalMbps = new double[timestamps.length];
            double[] rcvMbpsArray = result.getData().get(entity + "/" + "Receive_Mbps");
            double[] xmitMbpsArray = result.getData().get(entity + "/" + "Transmit_Mbps");
            for (int i = 0; i < timestamps.length; i++) {
                totalMbps[i] = rcvMbpsArray[i] + xmitMbpsArray[i];
            }

            result.getData().put(entity + "/" + "Total_Mbps", totalMbps);
        }
    }
    
   
    /*
     * Derives total values for the system analytics types that need them.
     */
    private void postProcessSystemAnalyticIfNecessary(GenericAnalyticsResult result, SystemAnalyticsType type) {
        switch (type) {
            case POOL_PERFORMANCE:
                this.postProcessPoolPerformanceData(result);
                break;
            case NETWORK:
                this.postProcessNetworkData(result);
                break;
            // Every other type is returned without derived series.
            default:
                break;
        }
    }
    
    /*
     * Fills up the MultiTimestampResult with ZERO values if the values are null.
     */
    private void populateZeroValuesIfNecessary(MultiTimestampResult mtr, int length) {
        // Only the read-latency series is tested; when it is null all nine series, totals and
        // averages included, are replaced with zero arrays of the given length.
        if (mtr.getReadLatency() == null) {
            this.setZeroDoubles(mtr, length);
        }
    }
    
    /*
     * Fetches historical data from the specified node for specified entities.
     */  
    @Override 
    public Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> fetchHistoricalDataForEntities(UserDataAnalyticsEntity[] udaeArray, boolean cacheFlushNeeded, long startTimeInMillis, long endTimeInMillis, int archiveNumber, boolean local) {
        // Keyed by the caller's entities. A fetch that returns null stores null, and one that
        // throws leaves the entity out; the merge treats both the same. With local false and HA
        // unsupported, the map comes back empty.
        Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> results = new HashMap<>();
        if (local) {
            // Do a Cache Flush
            this.invokeWriteCacheFlush(cacheFlushNeeded);
            for (UserDataAnalyticsEntity udae : udaeArray) {
                UserDataAggregationType utype = udae.getUserDataAggregationType();
                try {
                    switch (utype) {
                        case PROTOCOL:
                            // Protocol aggregation sums every local pool's series for that one
                            // protocol.
                            results.put(udae, this.fetchHistoricalProtocolTotals(udae.getProtocolFilter(), startTimeInMillis, endTimeInMillis, archiveNumber));
                            break;
                        case VM:
                            // VM queries use VMNFS, VMSMB or both; a non-VM protocol filter
                            // throws, which is logged below.
                            List<ProtocolType> protocolsToProcess = this.getVMProtocolsToProcess(udae);
                            // The pool is the first segment of the VM filter; "p1/esx1/vm1" gives
                            // "p1", which must be in the cached pool list for data to come back.
                            String poolFilter = udae.getVmFilter().split("/")[0];
                            results.put(udae, this.fetchHistoricalTotals(protocolsToProcess, startTimeInMillis, endTimeInMillis, archiveNumber, poolFilter, null, null, udae.getUserDataAggregationType(), udae.getVmFilter()));
                            break;
                        // POOL, PROJECT and DATASET share this branch; the aggregation type picks
                        // the RRD key inside fetchHistoricalTotals.
                        default:
                            protocolsToProcess = this.getProtocolsToProcess(udae);
                            results.put(udae, this.fetchHistoricalTotals(protocolsToProcess, startTimeInMillis, endTimeInMillis, archiveNumber, udae.getPoolFilter(), udae.getProjectFilter(), udae.getDatasetFilter(), udae.getUserDataAggregationType(), null));
                    }
                } catch (Exception exception) {
                    // A failure for one entity is logged and the other entities still run.
                    logger.error("Exception: {}", exception);
                }
            }
        } else if (this.haSupported()) {
            try {
                // The peer runs the local branch with the same arguments, the flush flag included.
                return serviceManager.getPeerService(IZebiAnalyticService.class).fetchHistoricalDataForEntities(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, true);
            } catch (Exception e) {
                // On failure the empty map is returned.
                logger.error("Unable to get history analytics data from peer. {}", e.toString());
            }
        } 
        return results;
    } 
    
    /*
     * Gets live data for user data analytics, merges and returns the result.
     */
    @RemotingInclude
    @Secured("auth#")
    public SingleTimestampResultContainer getLiveUserDataAnalyticsForGraphing(UserDataAnalyticsQueryForGraph uq) throws Exception {
        // The entity array is the one sent to both controllers below.
        UserDataAnalyticsEntity[] udaeArray = uq.getBunchedEntities();
        
        if (udaeArray == null || udaeArray.length < 1) {
            throw new ZebiException("At least one entity should be specified.");
        }
        
        // validate udaeArray
        this.validateUserDataAnalyticsEntities(udaeArray);
        // Values differ by aggregation type: PROTOCOL maps are keyed by ProtocolType, the rest by
        // path strings such as "p1/projA". The casts below rely on fetchLatestDataForEntities
        // storing them that way.
        Map<UserDataAnalyticsEntity, Object> localResults = this.fetchLatestDataForEntities(udaeArray, true);
        Map<UserDataAnalyticsEntity, Object> peerResults = this.fetchLatestDataForEntities(udaeArray, false);
        // The container's timestamp is the merge time, not a collector time.
        SingleTimestampResultContainer strc = new SingleTimestampResultContainer();
        strc.setTimestamp(System.currentTimeMillis());
        strc.setResult(new ArrayList<>());
        strc.setTimeRangeType(uq.getTimeRangeType());
        // Iterates this node's entities only. Each entity handled by the switch adds one result,
        // the first merged entry or an empty placeholder, and HashMap order sets the order of
        // results.
        for (UserDataAnalyticsEntity udae : localResults.keySet()) {
            UserDataAggregationType utype = udae.getUserDataAggregationType();
            SingleTimestampResultContainer mergedStrc;
            HashMap<ProtocolType, MonitoredEntityStats> localData;
            HashMap<ProtocolType, MonitoredEntityStats> peerData;
            switch (utype) {
                case PROTOCOL:
                    localData = (HashMap<ProtocolType, MonitoredEntityStats>)localResults.get(udae);
                    peerData = (HashMap<ProtocolType, MonitoredEntityStats>)peerResults.get(udae);
                    // The peer's protocol stats are added into this node's stats objects.
                    mergedStrc = this.mergeAndGetProtocolResult(localData, peerData);
                    populateDataToLiveResultsContainer(strc, mergedStrc, udae);
                    break;
                case VM:
                    HashMap<String, MonitoredEntityStats> localDataMap = (HashMap<String, MonitoredEntityStats>) localResults.get(udae);
                    HashMap<String, MonitoredEntityStats> peerDataMap = (HashMap<String, MonitoredEntityStats>) peerResults.get(udae);  
                    // The entity's protocol filter labels merged entries whose stats carry no
                    // protocol.
                    mergedStrc = this.mergeAndGetVMResult(localDataMap, peerDataMap, udae.getProtocolFilter());
                    populateDataToLiveResultsContainer(strc, mergedStrc, udae);
                    break;
                case POOL:
                    localDataMap = (HashMap<String, MonitoredEntityStats>) localResults.get(udae);
                    peerDataMap = (HashMap<String, MonitoredEntityStats>) peerResults.get(udae);  
                    mergedStrc = this.mergeAndGetPoolResult(localDataMap, peerDataMap, udae.getProtocolFilter());
                    populateDataToLiveResultsContainer(strc, mergedStrc, udae);
                    break;   
                case PROJECT:
                    localDataMap = (HashMap<String, MonitoredEntityStats>) localResults.get(udae);
                    peerDataMap = (HashMap<String, MonitoredEntityStats>) peerResults.get(udae);  
                    mergedStrc = this.mergeAndGetProjectResult(localDataMap, peerDataMap, udae.getProtocolFilter());
                    populateDataToLiveResultsContainer(strc, mergedStrc, udae);
                    break;   
                case DATASET:
                    localDataMap = (HashMap<String, MonitoredEntityStats>) localResults.get(udae);
                    peerDataMap = (HashMap<String, MonitoredEntityStats>) peerResults.get(udae);  
                    mergedStrc = this.mergeAndGetDatasetResult(localDataMap, peerDataMap, udae.getProtocolFilter());
                    populateDataToLiveResultsContainer(strc, mergedStrc, udae);
                    break;
            }
        }
        // Rounded once after every entity has been added.
        strc.roundDecimals();
        return strc;
    }
    
    /**
     * Returns false for every id without looking at it.
     */
    public static boolean isControllerSpecificRRD(String id) {
        return false;
    }
    
    /**
     * Builds a one-point system result from the latest values of both controllers. The single
     * timestamp is this node's collector's last update time, and each merged key becomes a
     * one-element series under its key string, without the classifier.
     */
    private GenericAnalyticsResult fetchLatestSystemAnalytics(SystemAnalyticsQuery sq) {
        String analyticsId = this.getDataCollectorID(sq.getSystemAnalyticsType());
        IRRDDataCollectorInterface dci = this.getDataCollectorInstance(analyticsId);
        HashMap<AnalyticsKey, Double> mergedLatestValues = this.fetchLatestKnownValues(analyticsId, dci);
        GenericAnalyticsResult sar = new GenericAnalyticsResult();
        long[] timestamps = new long[1];
        timestamps[0] = dci.getLastUpdatedTime();
        sar.setTimestamps(timestamps);
        sar.setTimeRangeType(sq.getTimeRangeType());
        HashMap<String, double[]> collectedData = new HashMap<>();

        mergedLatestValues.keySet().forEach((k) -> {
            double[] data = new double[1];
            data[0] = mergedLatestValues.get(k);
            collectedData.put(k.getKey(), data);   
        });
       
        sar.setData(collectedData);
        return sar;
    }

    private IRRDDataCollectorInterface getDataCollectorInstance(String id) {
        return dcm.getRRDCollectorInstance(id);
    }

    /**
     * Maps a system analytics type to its collector id; a type without a case gives null.
     */
    private String getDataCollectorID(SystemAnalyticsType sat) {
        switch(sat) {
            case POOL_PERFORMANCE:
                return "zebi-disk-type-monitor";
            case NETWORK:
                return "zebi-network-monitor";
            case CACHE_HITS:
                return "zebi-memory-monitor";
            case CPU:
                return "zebi-cpu-monitor";
            case IO_PATTERN:
                return "zebi-iopattern-monitor";
            case DISK_IOSTAT:
                return "zebi-disk-iostat-monitor";
            default:
                return null;
        }
    }
    
    /**
     * Maps a protocol to its user-data or sync-replication collector id; ALL and any other value
     * without a case give null.
     */
    private String getDataCollectorID(ProtocolType pt) {
        switch(pt) {
            case ISCSI:
                return "zebi-iscsi-monitor";
            case FC:
                return "zebi-fc-monitor";
            case NFS:
                return "zebi-nfs-monitor";
            case SMB:
                return "zebi-smb-monitor";
            case VMNFS:
                return "zebi-vmnfs-monitor";
            case VMSMB:
                return "zebi-vmsmb-monitor";
            case SYNCREP:
                return "zebi-syncrep-monitor";
        }
        return null;
    }

    /**
     * Reverse mapping for the six user-data collectors only; a sync-replication, system or unknown
     * id throws.
     */
    public ProtocolType getProtocolType(String analyticsId) {
        switch (analyticsId) {
            case "zebi-nfs-monitor":
                return ProtocolType.NFS;
            case "zebi-vmnfs-monitor":
                return ProtocolType.VMNFS;
            case "zebi-iscsi-monitor":
                return ProtocolType.ISCSI;
            case "zebi-smb-monitor":
                return ProtocolType.SMB;
            case "zebi-vmsmb-monitor":
                return ProtocolType.VMSMB;
            case "zebi-fc-monitor":
                return ProtocolType.FC;
            default:
                throw new ZebiException("Unsupported data analyticsId");
        }
    }
    
    /**
     * Latest value per key for one collector, from this node or, when local is false and HA is
     * supported, from the peer; an unreachable peer gives null. Ignored data sources are then
     * removed with this node's collector settings, so peer values are filtered here as well.
     */
    @Override 
    public HashMap<AnalyticsKey, Double> getLastestValues(String analyticsId, boolean local) {
        HashMap<AnalyticsKey, Double> lastKnownValues = null;
        IRRDDataCollectorInterface dci = this.getDataCollectorInstance(analyticsId);
        if (local) {
            lastKnownValues = dci.getLastKnownValues();
        } else {
            // Call from Peer Node
            if (this.haSupported()) {
                try {
                    lastKnownValues = this.serviceManager.getPeerService(IZebiAnalyticService.class).getLastestValues(analyticsId, true);
                } catch (Exception e) {
                    // Failure is logged at debug level and lastKnownValues stays null.
                    logger.debug("Peer node may be down. Unable to get sys analytics for {}. Exception: {}", analyticsId, e);
                }
            }
        }
        // Filtering is skipped when nothing came back.
        if (lastKnownValues != null) {
            this.removeIgnoredDataSources(dci, lastKnownValues);
        }
        return lastKnownValues;
    }
    
    /**
     * This node's and the peer's latest values, merged by the collector; the peer map may be null.
     */
    private HashMap<AnalyticsKey, Double> fetchLatestKnownValues(String analyticsId, IRRDDataCollectorInterface dci) {
       
        HashMap<AnalyticsKey, Double> lastKnownValues = this.getLastestValues(analyticsId, true);
        HashMap<AnalyticsKey, Double> peerLastKnownValues = this.getLastestValues(analyticsId, false);
        
        return dci.mergeLatestValuesOfBothControllers(lastKnownValues, peerLastKnownValues);
    }
    
    /**
     * Seed data for a system chart: the last N minutes read from both controllers' RRD files, N
     * being the query's seed duration or 10 when it is below 1. With now at 1,000,000 ms and N =
     * 5, the window runs from 690,000 to 990,000.
     */
    private GenericAnalyticsResult fetchLatestSystemAnalyticsSeedData(SystemAnalyticsQuery sq) throws Exception {
        GenericAnalyticsResult fResult, srA, srB;
        String analyticsId = this.getDataCollectorID(sq.getSystemAnalyticsType());
        IRRDDataCollectorInterface dci = this.getDataCollectorInstance(analyticsId);

        long endTimeInMillis = System.currentTimeMillis();
        long startTimeInMillis;

        // End time is taken 10 seconds before the current time.
        endTimeInMillis -= 10000;

        int dataDurationInMinutes = sq.getSeedDataDurationInMinutes();
        if (dataDurationInMinutes < 1) {
            dataDurationInMinutes = 10;      
        }
        startTimeInMillis = endTimeInMillis - dataDurationInMinutes * 60 * 1000L;
        // Entity keys come from the latest-value maps, so only entities that have a current value
        // are read from RRD.
        HashMap<AnalyticsKey, Double> lastKnownValues = this.getLastestValues(analyticsId, true);
        HashMap<AnalyticsKey, Double> peerLastKnownValues = this.getLastestValues(analyticsId, false);
        AnalyticsKey[] caKeys = lastKnownValues.keySet().toArray(new AnalyticsKey[0]);

        srA = null;
        if (caKeys != null && caKeys.length > 0) {
            // Reads with a flush first, leaf keys present and archive number -1.
            srA = this.getDataFromRRDFiles(caKeys, analyticsId, startTimeInMillis, endTimeInMillis, true, true, -1, true);
        }

        AnalyticsKey[] cbKeys = null;
        srB = null;
        // A null peer map, from a down peer or no HA, leaves srB null.
        if (peerLastKnownValues != null) {
            cbKeys = peerLastKnownValues.keySet().toArray(new AnalyticsKey[0]);
        }
        if (cbKeys != null && cbKeys.length > 0) {
            srB = this.getDataFromRRDFiles(cbKeys, analyticsId, startTimeInMillis, endTimeInMillis, true, true, -1, false);
        }
        // The collector merges the two ranges; either may be null.
        fResult = dci.mergeRangeDataFromBothControllers(srA, srB);
        fResult.setTimeRangeType(sq.getTimeRangeType());
        
        return fResult;
    }
    
    /*
     * Fetches data from the RRD files of the local node or the peer.
     * Based on the flushDataToDisk param, it will flush the data to disk first.
     */
    @Override
    public GenericAnalyticsResult getDataFromRRDFiles(AnalyticsKey[] entities, String analyticsId, long startTimeInMillis, long endTimeInMillis, boolean flushDataToDisk, boolean leafKeysPresent, int archiveNumber, boolean local) throws Exception {
        // The local branch reads only this node's collector for the given id.
        if (local) {
            IRRDDataCollectorInterface dci = this.getDataCollectorInstance(analyticsId);
            if (flushDataToDisk) {
                // Flushes the collector's buffered data, passing null, before the read.
                dci.flushAnalyticsDataToRRD(null);
            }   
            return dci.fetchDataFromRRD(entities, startTimeInMillis, endTimeInMillis, leafKeysPresent, archiveNumber);
        } else if (this.haSupported()) {
            try {
                // The peer reads its own RRD files, flushing first when asked.
                return this.serviceManager.getPeerService(IZebiAnalyticService.class).getDataFromRRDFiles(entities, analyticsId, startTimeInMillis, endTimeInMillis, flushDataToDisk, leafKeysPresent, archiveNumber, true);
            } catch (Exception e) {
                // On failure null is returned, the same as when HA is unsupported.
                logger.debug("Unable to read RRD data from peer for {}. Is peer down? Exception {}", analyticsId, e);
            }
        } 
        return null;
    }
	
	/*
	 * Get active entities from either controller based on time
	 */
	private List<AnalyticsKey> getActiveEntitesBasedOnTime(String analyticsId, long timeInMillis, boolean sysAnalytics, boolean local) {
		// Same lookup with no classifier.
		return this.getActiveEntitesBasedOnTime(analyticsId, timeInMillis, sysAnalytics, local, null);
	}
	
	/**
	 * Lists the entity keys that a collector's metadata records for the given time, from this
	 * node's pools or, with local false, from the peer. For system analytics only the special
	 * system pool's metadata is read; otherwise every pool in the light pool list is read. A peer
	 * failure gives an empty list.
	 */
	@Override
	public List<AnalyticsKey> getActiveEntitesBasedOnTime(String analyticsId, long timeInMillis, boolean sysAnalytics, boolean local, String classifier) {

		if (local) {
			List<String> poolNames = new ArrayList<String>();
			if (sysAnalytics) {
				poolNames.add("ZebiSystem");
			} else {
				poolService.getLightPoolList(false).forEach(p -> {
					poolNames.add(p.getPoolName());
				});
			}

			List<AnalyticsKey> entityList = new ArrayList<AnalyticsKey>();
			poolNames.forEach(poolName -> {
				JdbcAnalyticsMetaInfoDao amiDao = this.getAMIDaoInstance(poolName);
				// Each pool has its own metadata DAO; the query passes the collector id, the time
				// and the classifier.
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
				entityList = serviceManager.getPeerService(IZebiAnalyticService.class).getActiveEntitesBasedOnTime(analyticsId, timeInMillis, sysAnalytics, true, classifier);
			} 
			catch(Exception e) {
				logger.debug("Unable to get active entities from Peer. Is it down? {}", e);
			}
		}
		return entityList;
		
	}
	
	/**
	 * The pool's metadata DAO comes from its pool resource.
	 */
	private JdbcAnalyticsMetaInfoDao getAMIDaoInstance(String poolName) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		return poolResource.getDao(JdbcAnalyticsMetaInfoDao.class);
	}
	
	
	/*
	 * Ignore certain datasources
	 */
	private void removeIgnoredDataSources(IRRDDataCollectorInterface dci, HashMap<AnalyticsKey,Double> lastKnownValues) {
		
		// Each ignored name becomes an AnalyticsKey with no classifier, so removal relies on
		// AnalyticsKey equality with the stored keys.
		Set<String> ignoreDatasources = dci.getIgnoreDatasources();
		ignoreDatasources.forEach(s -> {
			lastKnownValues.remove(new AnalyticsKey(s));
		});
		
	}
	
	/*
	 * Historical analytics specifically for system analytics
	 */
	private GenericAnalyticsResult fetchHistoricalSystemAnalytics(SystemAnalyticsQuery sq, boolean fiveSecondArchive) throws Exception {

		// The collector id comes from the system analytics type.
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

		int archiveNumber = 0;

		if (!fiveSecondArchive) {
			// With fiveSecondArchive the archive stays 0.
			archiveNumber = dci.determineArchiveNumber(startTimeInMillis, endTimeInMillis);
		}

		long currentTimeInMillis = System.currentTimeMillis();
		int samplingFrequencyForSelectedArchive = dci.getSamplingFrequency(archiveNumber);

		// Pulls the end back two sampling intervals: a 60-second archive at now 1,000,000 ms gives
		// an end no later than 880,000.
		if (endTimeInMillis >= (currentTimeInMillis
				- (samplingFrequencyForSelectedArchive * 2 * 1000L))) {
			endTimeInMillis = currentTimeInMillis
					- (samplingFrequencyForSelectedArchive * 2 * 1000L);
		}

		long entityQueryStartTime = startTimeInMillis;

		// The entity lookup reaches back one flush window further; with 10 minutes, a start of
		// 5,000,000 ms queries metadata at 4,400,000.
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

		// No RRD read is made for a side with no entities; that side's result stays null.
		if (localEntities.size() > 0) {
			// Flushes before reading only for recent windows; the keys passed are not leaf keys.
			srA = getDataFromRRDFiles(localEntities.toArray(new AnalyticsKey[0]), analyticsId, startTimeInMillis,
					endTimeInMillis, cacheFlushNeeded, false, archiveNumber, true);
		}

		GenericAnalyticsResult srB = null;

		if (peerEntities.size() > 0) {
			srB = getDataFromRRDFiles(peerEntities.toArray(new AnalyticsKey[0]), analyticsId, startTimeInMillis,
					endTimeInMillis, cacheFlushNeeded, false, archiveNumber, false);
		}

		// The collector merges both sides; either may be null when it had no entities or the peer
		// was unreachable.
		GenericAnalyticsResult fResult = dci.mergeRangeDataFromBothControllers(srA, srB);
		fResult.setTimeRangeType(sq.getTimeRangeType());
		return fResult;
	}

	/*
	 * Validate time range. Must be at least 5 seconds in duration.
	 */
	private void validateTimeRange(long startTimeInMillis, long endTimeInMillis) {
		// With start 0, ends of 0 or 4,999 throw and an end of 5,000 passes.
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
		// With 10 flush minutes and now at 1,000,000 ms, any end after 400,000 needs a flush.
		long currentTimeInMillis = System.currentTimeMillis();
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
			// A null filter field imposes nothing; a set field must equal the entity's, with
			// Objects.equals handling null entity fields.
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
		// Lists user-data entities of one aggregation type from this node's pool metadata at the
		// given time, restricted to the filter's pool when set. No peer call is made here; callers
		// reach the peer through its own instance of this method.
		List<String> poolNames = new ArrayList<String>();
		poolService.getLightPoolList(false).forEach(p -> {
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
			// With a concrete protocol only that collector's metadata is read and each entity is
			// tagged with the protocol; otherwise the collector id passed is null and entities
			// carry no protocol.
			if (filter.getProtocolFilter() != null && filter.getProtocolFilter() != ProtocolType.ALL) {
				String analyticsId = getDataCollectorID(filter.getProtocolFilter());
				JdbcAnalyticsMetaInfoDao amiDao = this.getAMIDaoInstance(poolName);
				amiDao
						.getByParams(analyticsId, timeInMillis, filter.getUserDataAggregationType().toString())
						.forEach(ami -> {
							UserDataAnalyticsEntity udae = new UserDataAnalyticsEntity(ami.getEntityKey(), 
									filter.getUserDataAggregationType());
							udae.setProtocolFilter(filter.getProtocolFilter());
							entities.add(udae);
						});
			} else {
				JdbcAnalyticsMetaInfoDao amiDao = this.getAMIDaoInstance(poolName);
				amiDao
						.getByParams(null, timeInMillis, filter.getUserDataAggregationType().toString())
						.forEach(ami -> {
							entities.add(new UserDataAnalyticsEntity(ami.getEntityKey(), 
									filter.getUserDataAggregationType()));
						});
			}
		});
		// The final pass keeps entities that match every set filter field.
		return filterUserDataAnalyticsEntities(entities, filter);
	}

	/*
	 * Historical analytics specifically for user data sources
	 */
	private SingleTimestampResultContainer fetchHistoricalUserDataSources(UserDataAnalyticsQuery uq)
			{

		// An empty or missing entity array throws before anything is read.
		UserDataAnalyticsEntity[] entities = uq.getEntities();

		if (entities == null || entities.length == 0) {
			throw new ZebiException("No entities supplied.");
		}
		
		SingleTimestampResultContainer udar = new SingleTimestampResultContainer();
		udar.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);

		// Only the first entity decides the listing; the others are not read.
		UserDataAnalyticsEntity udae = entities[0];

		List<SingleTimestampResult> results = new ArrayList<SingleTimestampResult>();

		// Protocol aggregation lists NFS, SMB, iSCSI and FC entities without values and without a
		// container timestamp.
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
			// Entities active at the query start on this node; the peer's are appended below.
			List<UserDataAnalyticsEntity> allEntities =
					getActiveUserDataEntitiesBasedOnTime(udae, uq.getStartTimeInMillis());

			if (haSupported()) {
				try {
					List<UserDataAnalyticsEntity> peerEntities =
							serviceManager.getPeerService(IZebiAnalyticService.class)
							.getActiveUserDataEntitiesBasedOnTime(udae, uq.getStartTimeInMillis());
					allEntities.addAll(peerEntities);
				}
				catch(Exception e) {
					// A peer failure leaves the local list as the result.
					logger.error("Unable to get userdata entites from peer. {}", e.toString());
				}
			}
			
			// Entities reported by both controllers appear once.
			allEntities = this.removeDuplicateEntities(allEntities);
			
			for(UserDataAnalyticsEntity entity: allEntities) {
				SingleTimestampResult str = new SingleTimestampResult();
				str.setEntity(entity);
				results.add(str);
			}
			// The container timestamp is the query's start time.
			udar.setTimestamp(uq.getStartTimeInMillis());
			udar.setResult(results);
		}
		return udar;
	}

	/**
	 * Deduplicates through equals and hashCode; the input order is not kept.
	 */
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


		// Only the first entity decides the aggregation; the others are not read.
		UserDataAnalyticsEntity udae = entities[0];
		UserDataAggregationType utype = udae.getUserDataAggregationType();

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
		// An aggregation type without a case leaves the result null.
		default:
			break;
		}
		return udar;
	}
	
	/*
	 * Handles latest data for a specific VM
	 */
	private SingleTimestampResultContainer handleVMAggregationTypeData(UserDataAnalyticsEntity udae) {

		// The VM filter may be null, in which case every VM reported under the selected VM
		// protocols is returned.
		List<ProtocolType> protocolsToProcess = getVMProtocolsToProcess(udae);

		/*
		 * Read/write/r+w throughput/latency data
		 */
		long dataCollectionTimeInMillis = System.currentTimeMillis();
		// Local and peer stats are keyed by VM path; in the merge the peer's entry replaces this
		// node's for the same VM.
		HashMap<String, MonitoredEntityStats> localData = fetchVMTotals(protocolsToProcess, udae.getVmFilter(), true);
		HashMap<String, MonitoredEntityStats> peerData = fetchVMTotals(protocolsToProcess, udae.getVmFilter(), false);

		SingleTimestampResultContainer strc = this.mergeAndGetVMResult(localData, peerData, udae.getProtocolFilter());
		
		strc.setTimestamp(dataCollectionTimeInMillis);

		strc.setTimeRangeType(TimeRangeType.LATEST_DATA);
		
		return strc;
	}
	
	/*
	 * Handles latest data for a specific dataset
	 */
	private SingleTimestampResultContainer handleDatasetAggregationTypeData(UserDataAnalyticsEntity udae) {

		// Missing pool, project or dataset filters widen the match, and local datasets that match
		// but have no current values get empty entries.
		List<ProtocolType> protocolsToProcess = getProtocolsToProcess(udae);
		String poolFilter = udae.getPoolFilter();
		String projectFilter = udae.getProjectFilter();
		String datasetFilter = udae.getDatasetFilter();

		// Captured before either fetch, so the timestamp marks when collection began.
		long dataCollectionTimeInMillis = System.currentTimeMillis();
		HashMap<String, MonitoredEntityStats> localData = fetchDatasetTotals(protocolsToProcess, 
				poolFilter, projectFilter, datasetFilter, true);
		HashMap<String, MonitoredEntityStats> peerData = fetchDatasetTotals(protocolsToProcess, 
				poolFilter, projectFilter, datasetFilter, false);

		// For a dataset in both maps, the merge keeps the peer's stats.
		SingleTimestampResultContainer strc = this.mergeAndGetDatasetResult(localData, peerData, udae.getProtocolFilter());

		strc.setTimestamp(dataCollectionTimeInMillis);

		strc.setTimeRangeType(TimeRangeType.LATEST_DATA);

		return strc;
	}
	
	/*
	 * Handles latest data for a specific project
	 */
	private SingleTimestampResultContainer handleProjectAggregationTypeData(UserDataAnalyticsEntity udae) {

		// Missing pool or project filters widen the match to every project found, plus empty
		// entries for matching local projects.
		List<ProtocolType> protocolsToProcess = getProtocolsToProcess(udae);
		String poolFilter = udae.getPoolFilter();
		String projectFilter = udae.getProjectFilter();

		// Captured before the fetches, like the other handlers.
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

		// A null pool filter selects every non-system pool in the cached pool list.
		List<ProtocolType> protocolsToProcess = getProtocolsToProcess(udae);
		String poolFilter = udae.getPoolFilter();

		long dataCollectionTimeInMillis = System.currentTimeMillis();
		HashMap<String, MonitoredEntityStats> localData = fetchPoolTotals(protocolsToProcess, poolFilter, true);
		HashMap<String, MonitoredEntityStats> peerData = fetchPoolTotals(protocolsToProcess, poolFilter, false);
		
		// For a pool in both maps, the merge keeps the peer's stats.
		SingleTimestampResultContainer strc = this.mergeAndGetPoolResult(localData, peerData, udae.getProtocolFilter());

		strc.setTimestamp(dataCollectionTimeInMillis);

		strc.setTimeRangeType(TimeRangeType.LATEST_DATA);
		return strc;
	}

	/**
	 * Latest VM stats keyed by VM path, from this node's collectors or the peer. For each
	 * requested protocol, a set VM filter yields that VM only when its Read_MBps key exists;
	 * without a filter every VM found under the VM classifier is taken. The first protocol
	 * reporting a VM creates its entry and records that protocol; later protocols add into the
	 * same entry.
	 */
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
					// Presence of the Read_MBps key marks the VM as reported by this collector.
					AnalyticsKey checkKey = new AnalyticsKey(endKey + "/" + "Read_MBps", 
							UserDataAggregationType.VM.toString());
					if (knownValues.containsKey(checkKey)) {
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

						// Any of the six values may be null when its key is missing from the
						// collector.
						me.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
					}
				} else {
					/*
					 * Get total for all VMs
					 */
					HashSet<String> uniqueVMKeySet = formulateUniqueVMKeySet(knownValues);
					
					// VM keys are the first three segments of the collector's keys.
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
					// The peer runs the local branch; on failure the empty map is returned.
					return serviceManager.getPeerService(IZebiAnalyticService.class).fetchVMTotals(protocolsToProcess, vmFilter, true);
				} catch (Exception e) {
					logger.error("Unable to get dataset totals from peer. {}", e.toString());
				}
			}
		}
		return resultMap;
	}

    /**
     * Latest dataset stats keyed "pool/project/dataset", summed over the requested protocols. With
     * all three filters set, a protocol counts only when it has a Read_MBps value for that exact
     * dataset. With any filter missing, every matching dataset key is collected, and local
     * datasets that match but lack values get empty entries.
     */
    @Override
    public HashMap<String, MonitoredEntityStats> fetchDatasetTotals(List<ProtocolType> protocolsToProcess, String poolFilter, String projectFilter, String datasetFilter, boolean local) {
        HashMap<String, MonitoredEntityStats> resultMap = new HashMap<>();

        if (local) {
            HashSet<String> uniqueDatasetKeySet;

            for (ProtocolType pt : protocolsToProcess) {
                String analyticsID = getDataCollectorID(pt);
                IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
                HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();

                // Any missing filter means scanning all DATASET-classified keys of this collector.
                if (poolFilter == null || projectFilter == null || datasetFilter == null) {
                    uniqueDatasetKeySet = formulateUniqueDatasetKeySet(knownValues, poolFilter, projectFilter, datasetFilter);
                } else {
                    // For example "p1/projA/ds1", checked through the key
                    // "p1/projA/ds1/Read_MBps".
                    String endKey = poolFilter + "/" + projectFilter + "/" + datasetFilter;
                    AnalyticsKey checkKey = new AnalyticsKey(endKey + "/" + "Read_MBps", UserDataAggregationType.DATASET.toString());
                    // A protocol without data for the exact dataset adds nothing.
                    if (!knownValues.containsKey(checkKey)) {
                        continue;
                    }
                    uniqueDatasetKeySet = new HashSet<>();
                    uniqueDatasetKeySet.add(endKey);
                }

                for (String key : uniqueDatasetKeySet) {
                    MonitoredEntityStats me = resultMap.get(key);
                    if (me == null) {
                        me = new MonitoredEntityStats();
                        resultMap.put(key, me);
                    }
                    Double readMBytesPS = knownValues.get(new AnalyticsKey(key + "/" + "Read_MBps", UserDataAggregationType.DATASET.toString()));
                    Double writeMBytesPS = knownValues.get(new AnalyticsKey(key + "/" + "Write_MBps", UserDataAggregationType.DATASET.toString()));
                    Double readOPS = knownValues.get(new AnalyticsKey(key + "/" + "Read_Ops", UserDataAggregationType.DATASET.toString()));
                    Double writeOPS = knownValues.get(new AnalyticsKey(key + "/" + "Write_Ops", UserDataAggregationType.DATASET.toString()));
                    Double readLatency = knownValues.get(new AnalyticsKey(key + "/" + "Read_Latency", UserDataAggregationType.DATASET.toString()));
                    Double writeLatency = knownValues.get(new AnalyticsKey(key + "/" + "Write_Latency", UserDataAggregationType.DATASET.toString()));

                    // Values from several protocols add into one entry per dataset.
                    me.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
                }
            }

            // Filling in happens only in the widened case; an exact dataset without data stays
            // absent.
            if ((poolFilter == null) || (projectFilter == null) || (datasetFilter == null)) {
                // If a protocol did not report data for the filtered dataset,
                // filter the entire set of datasets to see what matches (so that we can create a struct of 0 for those datasets).
                fillInMissingDatasets(resultMap, poolFilter, projectFilter, datasetFilter, protocolsToProcess);
            }
        } else {
            if (haSupported()) {
                try {
                    return serviceManager.getPeerService(IZebiAnalyticService.class).
                            fetchDatasetTotals(protocolsToProcess, poolFilter, projectFilter, datasetFilter, true);
                } catch (Exception e) {
                    logger.error("Unable to get dataset totals from peer. {}", e.toString());
                }
            }
        }

        return resultMap;
    }

    /**
     * Latest project stats keyed "pool/project", summed over the requested protocols, with the
     * same exact-key and widened-scan rules as the dataset totals; in the widened case matching
     * local projects without values get empty entries.
     */
    @Override
    public HashMap<String, MonitoredEntityStats> fetchProjectTotals(List<ProtocolType> protocolsToProcess, String poolFilter, String projectFilter, boolean local) {
        HashMap<String, MonitoredEntityStats> resultMap = new HashMap<>();

        if (local) {
            HashSet<String> uniqueProjectKeySet;

            for (ProtocolType pt : protocolsToProcess) {
                String analyticsID = getDataCollectorID(pt);
                IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
                HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();

                if (poolFilter == null || projectFilter == null) {
                    // If either pool or project is null, then we must iterate over all the values.
                    uniqueProjectKeySet = formulateUniqueProjectKeySet(knownValues, poolFilter, projectFilter);
                } else {
                    // The exact key "p1/projA" counts only when the collector has its Read_MBps
                    // value.
                    String endKey = poolFilter + "/" + projectFilter;
                    AnalyticsKey checkKey = new AnalyticsKey(endKey + "/" + "Read_MBps", UserDataAggregationType.PROJECT.toString());

                    if (!knownValues.containsKey(checkKey)) {
                        continue;
                    }

                    uniqueProjectKeySet = new HashSet<>();
                    uniqueProjectKeySet.add(endKey);
                }

                for (String key : uniqueProjectKeySet) {
                    MonitoredEntityStats me = resultMap.get(key);
                    if (me == null) {
                        me = new MonitoredEntityStats();
                        resultMap.put(key, me);
                    }
                    Double readMBytesPS = knownValues.get(new AnalyticsKey(key + "/" + "Read_MBps", UserDataAggregationType.PROJECT.toString()));
                    Double writeMBytesPS = knownValues.get(new AnalyticsKey(key + "/" + "Write_MBps", UserDataAggregationType.PROJECT.toString()));
                    Double readOPS = knownValues.get(new AnalyticsKey(key + "/" + "Read_Ops", UserDataAggregationType.PROJECT.toString()));
                    Double writeOPS = knownValues.get(new AnalyticsKey(key + "/" + "Write_Ops", UserDataAggregationType.PROJECT.toString()));
                    Double readLatency = knownValues.get(new AnalyticsKey(key + "/" + "Read_Latency", UserDataAggregationType.PROJECT.toString()));
                    Double writeLatency = knownValues.get(new AnalyticsKey(key + "/" + "Write_Latency", UserDataAggregationType.PROJECT.toString()));

                    // Values from several protocols add into one entry per project.
                    me.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
                }
            }

            if ((poolFilter == null) || (projectFilter == null)) {
                // At least one of the project specifiers was null. Fill in any missing projects
                // so that we end up with 0 stats for them.
                fillInMissingProjects(resultMap, poolFilter, projectFilter, protocolsToProcess);
            }
        } else {
            if (haSupported()) {
                try {
                    return serviceManager.getPeerService(IZebiAnalyticService.class).
                            fetchProjectTotals(protocolsToProcess, poolFilter, projectFilter, true);
                } catch (Exception e) {
                    logger.error("Unable to get fetch project analytics from peer. {}", e.toString());
                }
            }
        }

        return resultMap;
    }

    /**
     * Rebuilds the three local listing maps from ZFS once the last rebuild is at least the refresh
     * interval old. Each light pool's local projects are walked; each child filesystem's protocols
     * come from its share properties or its protocol user property, and are rolled up to projects
     * and pools. A project whose datasets show no protocol takes those named in its own protocol
     * user property. Errors are logged and the refresh time stays as it was, so the next call
     * retries.
     */
    private void updateLocalDatasetListings() {
        long now = System.currentTimeMillis();
        // After a rebuild at 100,000 ms, a call at 150,000 returns because 90,000 < 100,000, while
        // a call at 161,000 rebuilds.
        if (now - dsListingRefreshIntervalSeconds * 1000 < dsListingRefreshTimestamp) {
            return; // only refresh every minute
        }

        try {
            synchronized (listingLock) {
                // The maps are replaced with fresh ones, so removed pools or datasets do not
                // linger; an exception part way leaves them holding only what was reached.
                localPools = new HashMap<>();
                localProjects = new HashMap<>();
                localDatasets = new HashMap<>();

                for (Pool pool : poolService.getLightPoolList(false)) {
                    Set<ProtocolType> poolProtos = new HashSet<>();

                    for (Project project : projectService.getLightProjectList(pool)) {
                        String projectKey = project.getPoolName() + "/" + project.getProjectName();
                        Set<ProtocolType> projectProtos = new HashSet<>();

                        // Projects that are not local datasets are left out of all three maps and
                        // add nothing to their pool.
                        if (!project.isLocalDataset()) {
                            continue;
                        }

                        // Child filesystems of the project's ZFS dataset; every handle is disposed
                        // in the finally block.
                        ZFSObject zfsProj = libzfs.open(project.getZfsDataSetName());
                        List<ZFSObject> datasets = zfsProj.filesystems(false);
                        try {
                            for (ZFSObject zfsDs : datasets) {
                                DatasetPath dsPath = new DatasetPath(zfsDs.getName());
                                Set<ProtocolType> datasetProtos = new HashSet<>();
                                // Sub-shares are not listed.
                                if (dsPath.isSubShare()) {
                                    continue;
                                }
                                String type = zfsDs.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                                // A dataset without a type is skipped.
                                if (type == null) {
                                    continue;
                                }
                                if ("filesystem".equals(type)) { // Filesystems (probably NFS and/or SMB here)
                                    // Any property value other than "off", null included, counts
                                    // as shared.
                                    if (!"off".equals(zfsDs.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB))) {
                                        datasetProtos.add(ProtocolType.SMB);
                                    }
                                    if (!"off".equals(zfsDs.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS))) {
                                        datasetProtos.add(ProtocolType.NFS);
                                    }
                                } else if ("volume".equals(type)) { // Volumes (probably iSCSI or FC here)
                                    // Volumes carry their protocol in a user property; values
                                    // other than "iSCSI" and "FC" add none.
                                    String volProto = zfsDs.getUserProperty("com.selsario.zebi:protocol");
                                    if ("iSCSI".equals(volProto)) {
                                        datasetProtos.add(ProtocolType.ISCSI);
                                    } else if ("FC".equals(volProto)) {
                                        datasetProtos.add(ProtocolType.FC);
                                    }
                                }
                                // The dataset is listed even when its protocol set is empty.
                                localDatasets.put(dsPath.getPathExcludingContainer(), datasetProtos);
                                projectProtos.addAll(datasetProtos);
                            }
                            // Fallback when none of the project's datasets gave a protocol.
                            if (projectProtos.isEmpty()) {
                                String intendedProtocols = zfsProj.getUserProperty("com.selsario.zebi:protocol");
                                // A missing property becomes "", which splits into one empty token
                                // matching no case; "NFS,SMB" adds both.
                                for (String proto : (intendedProtocols == null ? "" : intendedProtocols).split(",")) {
                                    switch (proto) {
                                        case "iSCSI":
                                            projectProtos.add(ProtocolType.ISCSI);
                                            break;
                                        case "FC":
                                            projectProtos.add(ProtocolType.FC);
                                            break;
                                        case "NFS":
                                            projectProtos.add(ProtocolType.NFS);
                                            break;
                                        case "SMB":
                                            projectProtos.add(ProtocolType.SMB);
                                            break;
                                    }
                                }
                            }
                            localProjects.put(projectKey, projectProtos);

                            poolProtos.addAll(projectProtos);
                        } finally {
                            // Handles are released even when the walk throws.
                            datasets.forEach(ds -> ds.dispose());
                            zfsProj.dispose();
                        }
                    }
                    localPools.put(pool.getPoolName(), poolProtos);
                }
            } // end synchronized (listingLock)

            // Set only after the whole walk has finished.
            dsListingRefreshTimestamp = now;
        } catch (Exception e) {
            logger.error("Exception updating dataset listings: ", e);
        }
    }

    /**
     * Refreshes if due, then returns a copy of the dataset listing taken under the lock; the
     * protocol sets inside are shared with the listing.
     */
    private Map<String, Set<ProtocolType>> getLocalDatasets() {
        updateLocalDatasetListings();
        synchronized (listingLock) {
            return new HashMap<>(localDatasets);
        }
    }

    /**
     * Same as the dataset copy, for the project listing.
     */
    private Map<String, Set<ProtocolType>> getLocalProjects() {
        updateLocalDatasetListings();
        synchronized (listingLock) {
            return new HashMap<>(localProjects);
        }
    }

    /**
     * Adds empty stats for local datasets that match the filters and share at least one requested
     * protocol but are not yet in the result. Only this node's listing is consulted. With NFS
     * requested on pool p1 and p1/projA/ds2 listed as NFS but without a current value, ds2 gets an
     * empty entry.
     */
    private void fillInMissingDatasets(HashMap<String, MonitoredEntityStats> resultMap, String poolFilter, String projectFilter, String datasetFilter, List<ProtocolType> protocols) {
        Set<String> matchingDatasets = new HashSet<>();
        Map<String, Set<ProtocolType>> localDatasets = getLocalDatasets();

        for (Map.Entry<String, Set<ProtocolType>> entry : localDatasets.entrySet()) {
            String existingDataset = entry.getKey();
            Set<ProtocolType> dsProtos = entry.getValue();
            // Dataset paths are split on slashes and compared segment by segment as pool, project
            // and dataset.
            String[] parts = existingDataset.split("/");
            if (poolFilter != null && !poolFilter.equals(parts[0])) {
                continue;
            }
            if (projectFilter != null && !projectFilter.equals(parts[1])) {
                continue;
            }
            if (datasetFilter != null && !datasetFilter.equals(parts[2])) {
                continue;
            }
            // A dataset shared only over protocols that were not requested is not filled in.
            boolean match = false;
            for (ProtocolType requestedProto : protocols) {
                if (dsProtos.contains(requestedProto)) {
                    match = true;
                    break;
                }
            }
            if (match) {
                matchingDatasets.add(existingDataset);
            }
        }

        // Now remove the datasets that already exist in the result set.
        matchingDatasets.removeAll(resultMap.keySet());

        // Needed datasets were found. Fill in the map with empty entries.
        for (String matchingDataset : matchingDatasets) {
            // An empty stats object gives the client a zero row for the dataset.
            resultMap.put(matchingDataset, new MonitoredEntityStats());
        }
    }

    /**
     * Adds empty stats for local projects that match the pool and project filters and share a
     * requested protocol but are missing from the result; only this node's listing is consulted.
     */
    private void fillInMissingProjects(HashMap<String, MonitoredEntityStats> resultMap, String poolFilter, String projectFilter, List<ProtocolType> protocols) {
        Set<String> matchingProjects = new HashSet<>();
        Map<String, Set<ProtocolType>> localProjects = getLocalProjects();
        for (Map.Entry<String, Set<ProtocolType>> entry : localProjects.entrySet()) {
            String existingProject = entry.getKey();
            Set<ProtocolType> projProtos = entry.getValue();
            // Project keys split into pool and project segments.
            String[] parts = existingProject.split("/");
            if (poolFilter != null && !poolFilter.equals(parts[0])) {
                continue;
            }
            if (projectFilter != null && !projectFilter.equals(parts[1])) {
                continue;
            }
            boolean match = false;
            for (ProtocolType requestedProto : protocols) {
                if (projProtos.contains(requestedProto)) {
                    match = true;
                    break;
                }
            }
            if (match) {
                matchingProjects.add(existingProject);
            }
        }

        // Now remove the project entries that already exist in the resultMap.
        matchingProjects.removeAll(resultMap.keySet());

        // Needed projects were found. Fill in the map with empty entries.
        for (String matchingProject : matchingProjects) {
            // Existing entries were removed from the set above, so collected stats are never
            // overwritten here.
            resultMap.put(matchingProject, new MonitoredEntityStats());
        }
    }

    /**
     * Latest pool stats keyed by pool name, summed over the requested protocols, for the
     * non-system pools of the cached pool list, narrowed to one pool when filtered. Every selected
     * pool gets an entry even without values. With local false the peer answers; on failure the
     * map is empty.
     */
    @Override
    public HashMap<String, MonitoredEntityStats> fetchPoolTotals(List<ProtocolType> protocolsToProcess, String poolFilter, boolean local) {
        HashMap<String, MonitoredEntityStats> resultMap = new HashMap<>();

        if (local) {
            List<Pool> poolList = poolService.getCachedPoolList();

            List<String> poolNames = getFilteredPoolNames(poolList, poolFilter);
            // An unknown filter pool, or no pools at all, yields an empty map.
            if (poolNames.isEmpty()) {
                // Do nothing.
                return resultMap;
            }

            for (ProtocolType pt : protocolsToProcess) {
                String analyticsID = getDataCollectorID(pt);
                IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
                HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();

                // One entry per pool collects each protocol's six values; missing keys give nulls.
                poolNames.forEach((poolName) -> {
                    AnalyticsKey checkKey = new AnalyticsKey(poolName + "/" + "Read_MBps", UserDataAggregationType.POOL.toString());
                    MonitoredEntityStats me = resultMap.get(poolName);
                    if (me == null) {
                        me = new MonitoredEntityStats();
                        resultMap.put(poolName, me);
                    }

                    Double readMBytesPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Read_MBps", UserDataAggregationType.POOL.toString()));
                    Double writeMBytesPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Write_MBps", UserDataAggregationType.POOL.toString()));
                    Double readOPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Read_Ops", UserDataAggregationType.POOL.toString()));
                    Double writeOPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Write_Ops", UserDataAggregationType.POOL.toString()));
                    Double readLatency = knownValues.get(new AnalyticsKey(poolName + "/" + "Read_Latency", UserDataAggregationType.POOL.toString()));
                    Double writeLatency = knownValues.get(new AnalyticsKey(poolName + "/" + "Write_Latency", UserDataAggregationType.POOL.toString()));

                    me.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
                });
            }
        } else {
            if (haSupported()) {
                try {
                    return serviceManager.getPeerService(IZebiAnalyticService.class).
                            fetchPoolTotals(protocolsToProcess, poolFilter, true);
                } catch (Exception e) {
                    logger.error("Unable to get pool analytics from peer. {}", e.toString());
                }
            }
        }

        return resultMap;
    }

    /**
     * VM queries accept only VMNFS or VMSMB as a filter; no filter means both, and any other
     * protocol throws.
     */
    private List<ProtocolType> getVMProtocolsToProcess(UserDataAnalyticsEntity udae) {
        List<ProtocolType> protocolsToProcess = new ArrayList<>();
        ProtocolType pt = udae.getProtocolFilter();
        if (pt != null) {
            // Specify just one here.
            if (pt.equals(ProtocolType.VMNFS) || pt.equals(ProtocolType.VMSMB)) {
                protocolsToProcess.add(pt);
            } else {
                throw new ZebiException("Invalid protocol filter for querying VMs");
            }
        } else {
            protocolsToProcess.add(ProtocolType.VMNFS);
            protocolsToProcess.add(ProtocolType.VMSMB);
        }
        return protocolsToProcess;
    }

    /**
     * No filter (or ALL) means the four storage protocols FC, iSCSI, NFS and SMB. A given filter is passed
     * through without checking that it is one of those.
     */
    private List<ProtocolType> getProtocolsToProcess(UserDataAnalyticsEntity udae) {
        List<ProtocolType> protocolsToProcess = new ArrayList<>();
        ProtocolType pt = udae.getProtocolFilter();
        if (pt != null && pt != ProtocolType.ALL) {
            // Specify just one here.
            protocolsToProcess.add(pt);
        } else {
            protocolsToProcess.add(ProtocolType.FC);
            protocolsToProcess.add(ProtocolType.ISCSI);
            protocolsToProcess.add(ProtocolType.NFS);
            protocolsToProcess.add(ProtocolType.SMB);
        }
        return protocolsToProcess;
    }

    /**
     * Latest per-protocol totals across all pools of both controllers, stamped with the time
     * collection began and marked LATEST_DATA.
     */
    private SingleTimestampResultContainer handleProtocolAggregationTypeData(
            UserDataAnalyticsEntity udae) {
        List<ProtocolType> protocolsToProcess = getProtocolsToProcess(udae);
        long dataCollectionTimeInMillis = System.currentTimeMillis();
        HashMap<ProtocolType, MonitoredEntityStats> localData = fetchProtocolTotals(protocolsToProcess, true); /* Fetch local data */
        HashMap<ProtocolType, MonitoredEntityStats> peerData = fetchProtocolTotals(protocolsToProcess, false); /* Fetch remote data */

        SingleTimestampResultContainer strc = mergeAndGetProtocolResult(localData, peerData);
        strc.setTimestamp(dataCollectionTimeInMillis);
        strc.setTimeRangeType(TimeRangeType.LATEST_DATA);
        return strc;
    }

    /**
     * One result per protocol in the local map, with the peer's values for the same protocol added
     * into the local stats object. Protocols only in the peer map are not reported, and a null
     * local map gives an empty list.
     */
    private SingleTimestampResultContainer mergeAndGetProtocolResult(HashMap<ProtocolType, MonitoredEntityStats> localData,
            HashMap<ProtocolType, MonitoredEntityStats> peerData) {
        SingleTimestampResultContainer strc=new SingleTimestampResultContainer();
        List<SingleTimestampResult> resultList=new ArrayList<>();
        if (localData != null) {
            for (ProtocolType pt: localData.keySet()) {
                MonitoredEntityStats meLocal = localData.get(pt);
                if (peerData != null) {
                    MonitoredEntityStats mePeer = peerData.get(pt);
                    if (mePeer != null) { /* Merge data */
                        // This changes localData's stats in place.
                        meLocal.add(mePeer.getReadMBytesPS(), mePeer.getWriteMBytesPS(), mePeer.getReadIOPS(), mePeer.getWriteIOPS(), mePeer.getReadLatency(), mePeer.getWriteLatency());
                    }
                }

                UserDataAnalyticsEntity ud=new UserDataAnalyticsEntity();
                ud.setUserDataAggregationType(UserDataAggregationType.PROTOCOL);
                ud.setProtocolFilter(pt);

                SingleTimestampResult str = new SingleTimestampResult();
                str.setEntity(ud); /* There is only one entity here */
                str.setReadMBps(meLocal.getReadMBytesPS());
                str.setWriteMBps(meLocal.getWriteMBytesPS());
                str.setReadOps(meLocal.getReadIOPS());
                str.setWriteOps(meLocal.getWriteIOPS());
                str.setReadLatency(meLocal.getReadLatency());
                str.setWriteLatency(meLocal.getWriteLatency());
                // Derived totals and averages are computed from the six values just set.
                str.computeAverages();
                resultList.add(str);
            }
        }
        strc.setResult(resultList);
        return strc;
    }

    /**
     * Builds one historical result per entity. A single side is used as is; both sides are added
     * into fresh stats; neither side leaves every series null, which populateZeroValuesIfNecessary
     * later turns into zeros. The entity is rebuilt from the given filters.
     */
    private MultiTimestampResult mergeAndGetHistoricalResult(
            MonitoredEntityHistoryStats localData,
            MonitoredEntityHistoryStats peerData, ProtocolType protocolFilter,
            String poolFilter, String projectFilter, String datasetFilter,
            UserDataAggregationType udae, String vmFilter) {
        MultiTimestampResult mtr=new MultiTimestampResult();
        MonitoredEntityHistoryStats mergedData=new MonitoredEntityHistoryStats();
        if (localData != null && peerData == null) {
            mergedData = localData;
        } else if (localData == null && peerData != null) {
            mergedData = peerData;
        } else if (localData != null && peerData != null) {
            mergedData.add(localData.getReadMBytesPS(), localData.getWriteMBytesPS(), localData.getReadIOPS(), localData.getWriteIOPS(), localData.getReadLatency(), localData.getWriteLatency());
            mergedData.add(peerData.getReadMBytesPS(), peerData.getWriteMBytesPS(), peerData.getReadIOPS(), peerData.getWriteIOPS(), peerData.getReadLatency(), peerData.getWriteLatency());
        }

        UserDataAnalyticsEntity ud=new UserDataAnalyticsEntity();
        ud.setUserDataAggregationType(udae);
        ud.setProtocolFilter(protocolFilter);
        ud.setPoolFilter(poolFilter);
        ud.setProjectFilter(projectFilter);
        ud.setDatasetFilter(datasetFilter);
        ud.setVmFilter(vmFilter);
        mtr.setEntity(ud);

        mtr.setReadMBps(mergedData.getReadMBytesPS());
        mtr.setWriteMBps(mergedData.getWriteMBytesPS());
        mtr.setReadOps(mergedData.getReadIOPS());
        mtr.setWriteOps(mergedData.getWriteIOPS());
        mtr.setReadLatency(mergedData.getReadLatency());
        mtr.setWriteLatency(mergedData.getWriteLatency());
        mtr.computeAverages();
        return mtr;
    }

    /**
     * Latest totals per requested protocol, each the sum of every local pool's POOL-classified
     * values in that protocol's collector. No local pools gives an empty stats object per
     * protocol, and so does a peer failure. With HA unsupported the peer side is null, which the
     * protocol merge accepts.
     */
    @Override
    public HashMap<ProtocolType, MonitoredEntityStats> fetchProtocolTotals(List<ProtocolType> protocolsToProcess, boolean local) {
        HashMap<ProtocolType, MonitoredEntityStats> resultMap=new HashMap<>();
        if (local) {
            List<Pool> poolList = poolService.getCachedPoolList();
            List<String> poolNames = getPoolNames(poolList);
            if (poolNames.isEmpty()) { /* There are no pools.. so return an empty protocol resultMap here */
                populateEmptyResults(protocolsToProcess, resultMap);
                return resultMap;
            }
            for (ProtocolType pt: protocolsToProcess) {
                String analyticsID = getDataCollectorID(pt);
                IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
                HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();
                MonitoredEntityStats me = new MonitoredEntityStats();
                /* Bulk up results for a given protocol */
                poolNames.forEach(poolName -> {
                    // Keys are "<pool>/Read_MBps" and so on, classified POOL.
                    Double readMBytesPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Read_MBps", UserDataAggregationType.POOL.toString()));
                    Double writeMBytesPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Write_MBps",UserDataAggregationType.POOL.toString()));
                    Double readOPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Read_Ops",UserDataAggregationType.POOL.toString()));
                    Double writeOPS = knownValues.get(new AnalyticsKey(poolName + "/" + "Write_Ops",UserDataAggregationType.POOL.toString()));
                    Double readLatency = knownValues.get(new AnalyticsKey(poolName + "/" + "Read_Latency", UserDataAggregationType.POOL.toString()));
                    Double writeLatency = knownValues.get(new AnalyticsKey(poolName + "/" + "Write_Latency",UserDataAggregationType.POOL.toString()));
                    me.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
                });
                resultMap.put(pt, me);
            }
            return resultMap;
        } else { /* Not local... so just call the peer */
            if (haSupported()) {
                try {
                    return serviceManager.getPeerService(IZebiAnalyticService.class).fetchProtocolTotals(protocolsToProcess, true);
                } catch (Exception e) {
                    logger.error("Unable fetch protocol totals from peer. Is the peer down? {}", e);
                    populateEmptyResults(protocolsToProcess, resultMap);
                    return resultMap;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * All pool names except the special system pool.
     */
    private List<String> getPoolNames(List<Pool> poolList) {
        List<String> poolNames = new ArrayList<>();
        poolList.forEach(p -> {
            if (!p.getPoolName().equals("ZebiSystem")) { /* Skip the special system pool */
                poolNames.add(p.getPoolName());
            }
        });
        return poolNames;
    }

    /**
     * Same, further limited to poolFilter when it is set; an unknown filter yields an empty list.
     */
    private List<String> getFilteredPoolNames(List<Pool> poolList, String poolFilter) {
        List<String> poolNames = new ArrayList<>();
        poolList.forEach(p -> {
            if (!p.getPoolName().equals("ZebiSystem")) { /* Skip the special system pool */
                if (poolFilter == null) {
                    poolNames.add(p.getPoolName());
                } else if (p.getPoolName().equals(poolFilter)) {
                    poolNames.add(p.getPoolName());
                }
            }
        });
        return poolNames;
    }

    /**
     * One result per dataset key from both sides. The maps are combined with putAll, peer after
     * local, so for a dataset in both the peer's stats replace this node's rather than being
     * added. Keys must have three segments; "p1/projA/ds1" becomes pool p1, project projA, dataset
     * ds1.
     */
    private SingleTimestampResultContainer mergeAndGetDatasetResult(HashMap<String, MonitoredEntityStats> localData,
            HashMap<String, MonitoredEntityStats> peerData,
            ProtocolType pt) {
        /* Combine the local result with the peer result and get the final result set */
        HashMap<String, MonitoredEntityStats> mergedData = new HashMap<>();
        if (localData != null) {
            mergedData.putAll(localData);
        }
        if (peerData != null) {
            mergedData.putAll(peerData);
        }
        SingleTimestampResultContainer strc=new SingleTimestampResultContainer();
        List<SingleTimestampResult> resultList=new ArrayList<>();
        for (String datasetKey: mergedData.keySet()) {
            /* Aggregated data for a given Dataset */
            MonitoredEntityStats me = mergedData.get(datasetKey);
            String[] components = datasetKey.split("/");

            UserDataAnalyticsEntity ud=new UserDataAnalyticsEntity();
            ud.setUserDataAggregationType(UserDataAggregationType.DATASET);
            // The protocol label is the request's filter, whether null, ALL or a single protocol.
            ud.setProtocolFilter(pt);
            ud.setPoolFilter(components[0]);
            ud.setProjectFilter(components[1]);
            ud.setDatasetFilter(components[2]);

            SingleTimestampResult udar =new SingleTimestampResult();
            udar.setEntity(ud);
            udar.setReadMBps(me.getReadMBytesPS());
            udar.setWriteMBps(me.getWriteMBytesPS());
            udar.setReadOps(me.getReadIOPS());
            udar.setWriteOps(me.getWriteIOPS());
            udar.setReadLatency(me.getReadLatency());
            udar.setWriteLatency(me.getWriteLatency());
            udar.computeAverages();
            resultList.add(udar);
        }
        strc.setResult(resultList);
        return strc;
    }

    /**
     * Same combination rule for VMs, keyed by VM path; each result takes the protocol recorded in
     * its stats, falling back to the request's filter.
     */
    private  SingleTimestampResultContainer mergeAndGetVMResult(HashMap<String, MonitoredEntityStats> localData,
            HashMap<String, MonitoredEntityStats> peerData,
            ProtocolType pt) {
        HashMap<String, MonitoredEntityStats> mergedData = new HashMap<>();
        if (localData != null) {
            mergedData.putAll(localData);
        }
        if (peerData != null) {
            mergedData.putAll(peerData);
        }
        SingleTimestampResultContainer strc=new SingleTimestampResultContainer();
        List<SingleTimestampResult> resultList=new ArrayList<>();
        for (String vmKey: mergedData.keySet()) {
            /* Aggregated data for a given VM */
            MonitoredEntityStats me = mergedData.get(vmKey);

            UserDataAnalyticsEntity ud=new UserDataAnalyticsEntity();
            ud.setUserDataAggregationType(UserDataAggregationType.VM);
            if (me.getProtocolType() != null) {
                ud.setProtocolFilter(me.getProtocolType());
            } else {
                ud.setProtocolFilter(pt);
            }
            ud.setVmFilter(vmKey);

            SingleTimestampResult udar =new SingleTimestampResult();
            udar.setEntity(ud);
            udar.setReadMBps(me.getReadMBytesPS());
            udar.setWriteMBps(me.getWriteMBytesPS());
            udar.setReadOps(me.getReadIOPS());
            udar.setWriteOps(me.getWriteIOPS());
            udar.setReadLatency(me.getReadLatency());
            udar.setWriteLatency(me.getWriteLatency());
            udar.computeAverages();
            resultList.add(udar);
        }
        strc.setResult(resultList);
        return strc;
    }

    /**
     * Same combination rule for projects; keys "pool/project" are split into the pool and project
     * filters.
     */
    private SingleTimestampResultContainer mergeAndGetProjectResult(HashMap<String, MonitoredEntityStats> localData,
            HashMap<String, MonitoredEntityStats> peerData,
            ProtocolType pt) {
        HashMap<String, MonitoredEntityStats> mergedData = new HashMap<>();
        if (localData != null) {
            mergedData.putAll(localData);
        }
        if (peerData != null) {
            mergedData.putAll(peerData);
        }
        SingleTimestampResultContainer strc=new SingleTimestampResultContainer();
        List<SingleTimestampResult> resultList=new ArrayList<>();
        for (String projectKey: mergedData.keySet()) {
            /* Aggregated data for a given Project */
            MonitoredEntityStats me = mergedData.get(projectKey);
            String[] components = projectKey.split("/");

            UserDataAnalyticsEntity ud=new UserDataAnalyticsEntity();
            ud.setUserDataAggregationType(UserDataAggregationType.PROJECT);
            ud.setProtocolFilter(pt);
            ud.setPoolFilter(components[0]);
            ud.setProjectFilter(components[1]);

            SingleTimestampResult udar =new SingleTimestampResult();
            udar.setEntity(ud);
            udar.setReadMBps(me.getReadMBytesPS());
            udar.setWriteMBps(me.getWriteMBytesPS());
            udar.setReadOps(me.getReadIOPS());
            udar.setWriteOps(me.getWriteIOPS());
            udar.setReadLatency(me.getReadLatency());
            udar.setWriteLatency(me.getWriteLatency());
            udar.computeAverages();
            resultList.add(udar);
        }
        strc.setResult(resultList);
        return strc;
    }

    /**
     * Same combination rule for pools; the key is the pool name itself.
     */
    private SingleTimestampResultContainer mergeAndGetPoolResult(HashMap<String, MonitoredEntityStats> localData,
            HashMap<String, MonitoredEntityStats> peerData,
            ProtocolType pt) {
        HashMap<String, MonitoredEntityStats> mergedData = new HashMap<>();
        if (localData != null) {
            mergedData.putAll(localData);
        }
        if (peerData != null) {
            mergedData.putAll(peerData);
        }
        SingleTimestampResultContainer strc=new SingleTimestampResultContainer();
        List<SingleTimestampResult> resultList=new ArrayList<>();
        for (String poolName: mergedData.keySet()) {
            MonitoredEntityStats me = mergedData.get(poolName);

            UserDataAnalyticsEntity ud=new UserDataAnalyticsEntity();
            ud.setUserDataAggregationType(UserDataAggregationType.POOL);
            ud.setProtocolFilter(pt);
            ud.setPoolFilter(poolName);

            SingleTimestampResult udar =new SingleTimestampResult();
            udar.setEntity(ud);
            udar.setReadMBps(me.getReadMBytesPS());
            udar.setWriteMBps(me.getWriteMBytesPS());
            udar.setReadOps(me.getReadIOPS());
            udar.setWriteOps(me.getWriteIOPS());
            udar.setReadLatency(me.getReadLatency());
            udar.setWriteLatency(me.getWriteLatency());
            udar.computeAverages();
            resultList.add(udar);
        }
        strc.setResult(resultList);
        return strc;
    }

    /**
     * Collects distinct "pool/project" prefixes from PROJECT-classified keys, skipping those that
     * differ from a set pool or project filter; "p1/projA/Read_MBps" gives "p1/projA".
     */
    private HashSet<String> formulateUniqueProjectKeySet(HashMap<AnalyticsKey, Double> knownValues, String poolFilter, String projectFilter) {
        HashSet<String> uniqueProjectKeySet=new HashSet<>();
        for (AnalyticsKey ak: knownValues.keySet()) { /* Extract Project Data from the analytics result and form a unique key set */
            if (ak.getClassifier() != null) {
                if (ak.getClassifier().equals(UserDataAggregationType.PROJECT.toString())) {
                    String key = ak.getKey(); /* PoolName/ProjectName/... */
                    String[] components = key.split("/");
                    if ((poolFilter != null) && (poolFilter.equals(components[0]) == false)) {
                        continue;
                    }
                    if ((projectFilter != null) && (projectFilter.equals(components[1]) == false)) {
                        continue;
                    }
                    String projectKey = components[0] + "/" + components[1];
                    uniqueProjectKeySet.add(projectKey);
                }
            }
        }
        return uniqueProjectKeySet;
    }

    /**
     * Collects distinct VM paths from VM-classified keys with no filtering;
     * "p1/esx1/vm1/Read_MBps" gives "p1/esx1/vm1".
     */
    private HashSet<String> formulateUniqueVMKeySet(HashMap<AnalyticsKey, Double> knownValues) {
        HashSet<String> uniqueVMKeySet=new HashSet<>();
        for (AnalyticsKey ak: knownValues.keySet()) { /* Extract VM Data from the analytics result and form a unique key set */
            if (ak.getClassifier() != null) {
                if (ak.getClassifier().equals(UserDataAggregationType.VM.toString())) {
                    String[] components = ak.getKey().split("/");
                    String key = components[0] + "/" + components[1] + "/" + components[2]; /* First three components identify the VM */
                    uniqueVMKeySet.add(key);
                }
            }
        }
        return uniqueVMKeySet;
    }

    /**
     * Dataset version of the prefix scan: "p1/projA/ds1/Read_MBps" gives "p1/projA/ds1" when it
     * passes every set filter.
     */
    private HashSet<String> formulateUniqueDatasetKeySet(HashMap<AnalyticsKey, Double> knownValues, String poolFilter, String projectFilter, String datasetFilter) {
        HashSet<String> uniqueDatasetKeySet=new HashSet<>();
        for (AnalyticsKey ak: knownValues.keySet()) { /* Extract Dataset Data from the analytics result and form a unique key set */
            if (ak.getClassifier() != null) {
                if (ak.getClassifier().equals(UserDataAggregationType.DATASET.toString())) {
                    String key = ak.getKey(); /* PoolName/ProjectName/DatasetName/... */
                    String[] components = key.split("/");
                    if ((poolFilter != null) && (poolFilter.equals(components[0]) == false)) {
                        continue;
                    }
                    if ((projectFilter != null) && (projectFilter.equals(components[1]) == false)) {
                        continue;
                    }
                    if ((datasetFilter != null) && (datasetFilter.equals(components[2]) == false)) {
                        continue;
                    }

                    String datasetKey = components[0] + "/" + components[1] + "/" + components[2];
                    uniqueDatasetKeySet.add(datasetKey);
                }
            }
        }
        return uniqueDatasetKeySet;
    }

    /**
     * Checks that each entity has the filters its aggregation needs: protocol for PROTOCOL, VM for
     * VM, pool for POOL, pool and project for PROJECT, all three for DATASET. The first failure
     * throws; a null aggregation type throws from the switch itself.
     */
    private void validateUserDataAnalyticsEntities(
            UserDataAnalyticsEntity[] udaeArray) {
        for (UserDataAnalyticsEntity udae: udaeArray) {
            UserDataAggregationType udat = udae.getUserDataAggregationType();
            switch (udat) {
                case PROTOCOL:
                    if (udae.getProtocolFilter() == null) {
                        throw new ZebiException("If aggregation type is protocol, protocol filter is mandatory.");
                    }
                    break;
                case VM:
                    if (udae.getVmFilter() == null) {
                        throw new ZebiException("If aggregation type is VM, vm filter is a must.");
                    }
                    break;
                case POOL:
                    if (udae.getPoolFilter() == null) {
                        throw new ZebiException("If aggregation type is pool, pool filter is mandatory.");
                    }
                    break;
                case PROJECT:
                    if ((udae.getPoolFilter() == null) || (udae.getProjectFilter() == null)) {
                        throw new ZebiException("If aggregation type is project, pool filter and project filter are both mandatory.");
                    }
                    break;
                case DATASET:
                    if ((udae.getPoolFilter() == null) || (udae.getProjectFilter() == null) || (udae.getDatasetFilter() == null)) {
                        throw new ZebiException("If aggregation type is dataset, pool filter, project filter and dataset filter are all mandatory.");
                    }
                    break;
            }
        }
    }

    /**
     * Latest stats per entity from this node or, with local false, from the peer. Value types
     * depend on the aggregation: PROTOCOL stores HashMap<ProtocolType, MonitoredEntityStats>, the
     * others HashMap<String, MonitoredEntityStats>, and callers cast on that basis. A peer failure
     * gives an empty map.
     */
    @Override
    public Map<UserDataAnalyticsEntity, Object> fetchLatestDataForEntities(
            UserDataAnalyticsEntity[] udaeArray, boolean local) {
        Map<UserDataAnalyticsEntity, Object> results = new HashMap<>();
        if (local) { /* Scenario #1 : Local only */
            for (UserDataAnalyticsEntity udae: udaeArray) {
                UserDataAggregationType utype =udae.getUserDataAggregationType();
                switch (utype) {
                    case PROTOCOL:
                        List<ProtocolType> protocolsToProcess = getProtocolsToProcess(udae);
                        results.put(udae, fetchProtocolTotals(protocolsToProcess, true));
                        break;
                    case VM:
                        protocolsToProcess = getVMProtocolsToProcess(udae);
                        String vmFilter = udae.getVmFilter();
                        results.put(udae, fetchVMTotals(protocolsToProcess, vmFilter, true));
                        break;
                    case POOL:
                        protocolsToProcess = getProtocolsToProcess(udae);
                        String poolFilter = udae.getPoolFilter();
                        results.put(udae, fetchPoolTotals(protocolsToProcess, poolFilter, true));
                        break;
                    case PROJECT:
                        protocolsToProcess = getProtocolsToProcess(udae);
                        poolFilter = udae.getPoolFilter();
                        String projectFilter = udae.getProjectFilter();
                        results.put(udae, fetchProjectTotals(protocolsToProcess, poolFilter, projectFilter, true));
                        break;
                    case DATASET:
                        protocolsToProcess = getProtocolsToProcess(udae);
                        poolFilter = udae.getPoolFilter();
                        projectFilter = udae.getProjectFilter();
                        String datasetFilter = udae.getDatasetFilter();
                        results.put(udae, fetchDatasetTotals(protocolsToProcess, poolFilter, projectFilter, datasetFilter, true));
                        break;
                }
            }
        } else { /* Scenario #2 : Remote only */
            if (haSupported()) {
                try {                
                    return serviceManager.getPeerService(IZebiAnalyticService.class).fetchLatestDataForEntities(udaeArray, true);
                } catch (Exception e) {
                    logger.error("Unable to process analytics data from peer. {}", e.toString());
                    return results;
                }
            }
        }
        return results;
    }
    
    /**
     * Flushes the six user-data collectors' buffered data to RRD when asked; sync replication is
     * not in the list. The method holds this service's monitor, which the synchronized tab methods
     * also take, so a flush and a tab change never overlap.
     */
    private synchronized void invokeWriteCacheFlush(boolean cacheFlushNeeded) {
        if (cacheFlushNeeded) {
            /* Special Handling => Determine if we need to flush the write cache and do it here */
            String[] analyticsIDList={"zebi-nfs-monitor", "zebi-smb-monitor", 
                    "zebi-iscsi-monitor", "zebi-fc-monitor", 
                    "zebi-vmnfs-monitor", "zebi-vmsmb-monitor"};

            for (String analyticsID: analyticsIDList) {
                IRRDDataCollectorInterface idc = dcm.getRRDCollectorInstance(analyticsID);
                idc.flushAnalyticsDataToRRD(null);
            }
        }
    }
	
	/**
	 * Reads a range for chosen keys of any RRD collector, locally or on the peer. Locally it
	 * validates the window, flushes when the end is recent and picks the archive from the span
	 * unless fiveSecondArchive forces 0. A NO_DATA_FOUND error leaves the result null; other
	 * collector errors propagate. A peer failure or no HA gives null.
	 */
	@Override
	public GenericAnalyticsResult getHistoricalGenericAnalytics(String collectorId,
			AnalyticsKey[] analyticsEntities,
			long startTimeInMillis,
			long endTimeInMillis,
			boolean fiveSecondArchive, boolean local) throws Exception {
		if (local) {
			validateTimeRange(startTimeInMillis, endTimeInMillis);
			IRRDDataCollectorInterface dci = getDataCollectorInstance(collectorId);
			if (determineNeedForCacheFlush(endTimeInMillis)) {
				dci.flushAnalyticsDataToRRD(null);
			}
			int archiveNumber = 0;
			if (!fiveSecondArchive) {
				archiveNumber = dci.determineArchiveNumber(startTimeInMillis, endTimeInMillis);
			}
			GenericAnalyticsResult gar = null;
			try {
				gar = dci.fetchDataFromRRD(analyticsEntities, startTimeInMillis, endTimeInMillis, false, archiveNumber);
			} catch(ZebiException ze) {
				if (ze.getMessage().contains("NO_DATA_FOUND")) {
				} else {
					throw ze;
				}
			}
			return gar;
		} else {
			if (haSupported()) {
				try {
					return serviceManager.getPeerService(IZebiAnalyticService.class).getHistoricalGenericAnalytics(collectorId, analyticsEntities, startTimeInMillis, endTimeInMillis, fiveSecondArchive, true);
				} catch(Exception e) {
					logger.error("Unable fetch generic data from peer. Is the peer down?", e);
					return null;
				}
			} 
			return null;
		}
	}
	
	/**
	 * Current transient data from both controllers, merged by this node's transient collector.
	 */
	public GenericAnalyticsResult getTransientAnalytics(String analyticsId) {
		ITransientDataCollectorInterface dci = dcm.getTransientCollectorInstance(analyticsId);
        GenericAnalyticsResult localResults = getTransientAnalytics(analyticsId, true);
        GenericAnalyticsResult peerResults = getTransientAnalytics(analyticsId, false);
        return dci.mergeRangeDataFromBothControllers(localResults, peerResults); 
	}
	
	/**
	 * Transient data for a time window from both controllers, merged by this node's transient
	 * collector.
	 */
	public GenericAnalyticsResult getTransientAnalytics(String analyticsId, long startTimeInMillis, long endTimeInMillis) {
		ITransientDataCollectorInterface dci = dcm.getTransientCollectorInstance(analyticsId);
		GenericAnalyticsResult localResults = getTransientAnalytics(analyticsId, startTimeInMillis, endTimeInMillis, true);
		GenericAnalyticsResult peerResults = getTransientAnalytics(analyticsId, startTimeInMillis, endTimeInMillis, false);
		return dci.mergeRangeDataFromBothControllers(localResults, peerResults);
	}

	/**
	 * Transient data of one collector, locally or from the peer; a peer failure or no HA gives
	 * null.
	 */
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
	
	/**
	 * Windowed transient data of one collector, locally or from the peer; a peer failure or no HA
	 * gives null.
	 */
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
	
	/**
	 * Delegates splitting the result's series by key to the RRD collector for that id.
	 */
	public Map<AnalyticsKey, Map<String, double[]>> splitGenericResultDataByKey(GenericAnalyticsResult results, String analyticsID) {
		IRRDDataCollectorInterface dci = getDataCollectorInstance(analyticsID);
		return dci.splitGenericResultDataByKey(results);
	}
	
	/**
	 * Historical series for one pool, project, dataset or VM, summed over the requested protocols.
	 * A pool filter missing from the cached non-system pool names gives null. The RRD key is the
	 * entity's path with its aggregation type as classifier. A protocol with no data is skipped,
	 * and null is returned when none had data.
	 */
	private MonitoredEntityHistoryStats fetchHistoricalTotals(List<ProtocolType> protocolsToProcess,
			long startTimeInMillis,
			long endTimeInMillis,
			int archiveNumber, String poolFilter, String projectFilter, String datasetFilter, UserDataAggregationType udae, String vmFilter
    		) throws Exception {
		List<Pool> poolList = poolService.getCachedPoolList();

		//make sure it's a valid pool
		List<String> poolNames = getPoolNames(poolList);
		if (poolNames.isEmpty() || !poolNames.contains(poolFilter)) {
			return null;
		}

		MonitoredEntityHistoryStats mehs = new MonitoredEntityHistoryStats();
		String endKey = null;
		// PROTOCOL and any other type leave the key null.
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
		// One key per read; its series come back named "<endKey>/Read_MBps" and so on.
		AnalyticsKey[] analyticsKeys = {
			     new AnalyticsKey(endKey, udae.toString())
			     };
		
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
				// Each protocol with data sets the timestamps again, so the last one's axis is
				// kept.
				mehs.setTimestamps(gar.getTimestamps());
				double[] readMBytesPS = gar.getData().get(endKey + "/" + "Read_MBps");
				double[] writeMBytesPS = gar.getData().get(endKey + "/" + "Write_MBps");
				double[] readOPS = gar.getData().get(endKey + "/" + "Read_Ops");
				double[] writeOPS = gar.getData().get(endKey + "/" + "Write_Ops");
				double[] readLatency = gar.getData().get(endKey + "/" + "Read_Latency");
				double[] writeLatency = gar.getData().get(endKey + "/" + "Write_Latency");
				// Series from several protocols add into the same stats.
				mehs.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
			}
		}

		if (mehs.getTimestamps() != null) {
			return mehs;
		}
		return null;
	}
	
	/**
	 * Historical totals for one protocol across all local non-system pools in a single RRD read;
	 * the series of every pool are added together. No pools, or a NO_DATA_FOUND error, gives null.
	 */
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
			gar = dci.fetchDataFromRRD(poolKeys.toArray(new AnalyticsKey[0]), startTimeInMillis, endTimeInMillis, false, archiveNumber);
		} catch(Exception e) {
			if (e.getMessage().contains("NO_DATA_FOUND")) {
				return null;
			} else {
				throw e;
			}
		}
		// All pools share the one result's time axis.
		mehs.setTimestamps(gar.getTimestamps());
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
	 * Syncs both analytics tab tables; a failure is logged and not rethrown, so the local change
	 * stands even when the sync fails.
	 */
	private void syncTabsTables() {
		
		try {
			ccrService.sync("analytics_graph_state");
			ccrService.sync("analytics_tab");
		} catch(Exception e) {
			logger.error("Could not sync analytics tabs tables: ", e);
		}
	}
	
	/**
	 * Tabs of the caller, found by the user name in the security context's authentication; errors
	 * are logged and rethrown.
	 */
	@RemotingInclude
	@Secured("auth#")
	public List<AnalyticsTab> getAnalyticsTabs() {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			return analyticsTabDao.getTabsByUserName(auth.getName());
		} catch(Exception e) {
			logger.error("Error getting analytics tabs: ", e);
			throw e;
		}
	}
	
	/**
	 * Assigns the tab to the caller whatever user name it carried, inserts it, syncs the tables
	 * and returns the new id.
	 */
	@RemotingInclude
	@Secured("auth#")
	public synchronized long createAnalyticsTab(AnalyticsTab tab) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			tab.setUserName(auth.getName());
			long id = analyticsTabDao.insert(tab).getId();
			syncTabsTables();
			return id;
		} catch(Exception e) {
			logger.error("Error creating analytics tab: ", e);
			throw e;
		}
	}
	
	/**
	 * Deletes only a tab the caller owns; otherwise the attempt is logged and ignored without an
	 * error to the client.
	 */
	@RemotingInclude
	@Secured("auth#")
	public synchronized void deleteAnalyticsTab(long tabId) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (!isTabOfUser(tabId, auth.getName())) {
			logger.error("Analytics tab {} not found for user {}", tabId, auth.getName());
			return;
		}
		analyticsTabDao.deleteTabById(tabId);
		syncTabsTables();
	}
	
	/**
	 * Scans the user's tabs for the id; a null list or no match gives false.
	 */
	private boolean isTabOfUser(long tabId, String userName) {
		List<AnalyticsTab> tabs = analyticsTabDao.getTabsByUserName(userName);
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
	
	/**
	 * Updates only a tab the caller owns, and sets its user name to the caller before saving.
	 */
	@RemotingInclude
	@Secured("auth#")
	public synchronized void saveAnalyticsTab(AnalyticsTab tab) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (!isTabOfUser(tab.getId(), auth.getName())) {
			logger.error("Analytics tab {} not found for user {}", tab.getId(), auth.getName());
			return;
		}
		tab.setUserName(auth.getName());
		analyticsTabDao.update(tab);
		syncTabsTables();
	}
	
	/**
	 * Turns a seed duration into an explicit window on the query: the end ten seconds before now,
	 * the start the duration before that, using 10 minutes when the duration is zero or negative.
	 * For 5 minutes at now 1,000,000 ms: end 990,000, start 690,000.
	 */
	private void setStartAndEndTimesBasedOnDuration(UserDataAnalyticsQueryForGraph uq) {
		int durationInMins = uq.getSeedDataDurationInMinutes();
		if (durationInMins <= 0) {
			durationInMins = 10;
		}
		long timeInMillis = System.currentTimeMillis();
		timeInMillis = timeInMillis - 10000;
		uq.setEndTimeInMillis(timeInMillis);
		timeInMillis = timeInMillis - (durationInMins * 60 * 1000L);
		uq.setStartTimeInMillis(timeInMillis);
	}
	
	/**
	 * A new array of the given size holding zeros; size 0 gives an empty array and a negative size
	 * throws.
	 */
	public double[] getZeroDoubles(int size) {
		double[] dummyDoubles = new double[size];
		for (int i = 0; i < size; i++) {
			dummyDoubles[i] = 0;
		}
		return dummyDoubles;
	}

	/**
	 * Supplies a time axis when neither controller returned user-data timestamps: the CPU system
	 * history for the same window gives the timestamps, and each local entity gets a result whose
	 * nine series are all zero. Peer-only entities are not included.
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
			setZeroDoubles(mtr, timestamps.length);
			mtrc.getResultList().add(mtr);
		});
	}
	
	/**
	 * Each series gets its own array, so a later change to one does not show in another.
	 */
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
	
	/**
	 * Protocols in use on the cached pools, or the peer's when local is false. The local scan
	 * stops once the set holds four protocols; a peer failure leaves the set empty.
	 */
	@Override
	public Set<ProtocolType> getAllProtocolsOfAllPools(boolean local) {
		Set<ProtocolType> protocolSet = new HashSet<ProtocolType>();
		if (local) {
			List<Pool> poolList = poolService.getCachedPoolList();
			for(Pool p : poolList) {
				protocolSet.addAll(getAllProtocolsOfPool(p.getPoolName(), true));
				if (protocolSet.size() == 4) {
					return protocolSet;
				}
			}
		} else {
			if (haSupported()) {
				try {
					return serviceManager.getPeerService(IZebiAnalyticService.class).getAllProtocolsOfAllPools(true);
				} catch(Exception e) {
					logger.error("Unable to get protocol list from peer node. {}", e.toString());
				}
			}
		}
		return protocolSet;
	}
	
	/**
	 * Protocols of one pool from the pool service, or from the peer; a peer failure or no HA gives
	 * an empty set.
	 */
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
			return new HashSet<ProtocolType>();
		}
		
	}
	
	/**
	 * With no pool, unites both controllers' protocol sets. With a pool name, presence in the
	 * local cached pool list decides whether this node or the peer is asked.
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
	 * Puts an empty stats object for each protocol, so callers still get one entry per requested
	 * protocol.
	 */
	private void populateEmptyResults(List<ProtocolType> protocolsToProcess, HashMap<ProtocolType, MonitoredEntityStats> resultMap) {
		protocolsToProcess.forEach(pt -> {
			MonitoredEntityStats me = new MonitoredEntityStats();
			resultMap.put(pt, me);
		});
	}
	
	/**
	 * Adds only the first merged result; an empty merge adds a placeholder carrying the request's
	 * entity and no values. When a widened query matches several entries, which one comes first
	 * follows the HashMap-based merge order.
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
	 * Latest values of one collector from both controllers, merged by that collector.
	 */
	public HashMap<AnalyticsKey, Double> getUnifiedLatestAnalyticsValues(String analyticsId) {
    	HashMap<AnalyticsKey, Double> localValues = getLastestValues(analyticsId, true);
    	HashMap<AnalyticsKey, Double> peerValues = getLastestValues(analyticsId, false);
    	IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsId);
    	return dci.mergeLatestValuesOfBothControllers(localValues, peerValues);
	}
	
	/**
	 * Live graph data for one entity of the protocol given by analyticsId. Without an entity name
	 * it returns the all-pools performance graph for that protocol; a name is turned into a VM or
	 * dataset entity by formulateUserDataAnalyticsEntity.
	 */
	@Secured("auth#")
	public SingleTimestampResultContainer getLiveDataForGraphing(String analyticsId, String entityName) throws Exception {
		ProtocolType pt = getProtocolType(analyticsId);
		if (entityName == null) {
			return getLiveDataForPerformanceGraph(null, pt);
		}
		UserDataAnalyticsQueryForGraph ud = new UserDataAnalyticsQueryForGraph();
		ud.setTimeRangeType(TimeRangeType.LATEST_DATA);
		UserDataAnalyticsEntity udae = formulateUserDataAnalyticsEntity(pt, entityName);
		List<UserDataAnalyticsEntity> udaeList = new ArrayList<UserDataAnalyticsEntity>();
		udaeList.add(udae);
		ud.setBunchedEntities(udaeList.toArray(new UserDataAnalyticsEntity[0]));
		return getLiveUserDataAnalyticsForGraphing(ud);
	}
	
	/**
	 * Seed graph data for one entity, or for all pools when no name is given. Minutes of zero or
	 * less become 5 before the seed query is built.
	 */
	@Secured("auth#")
	public MultiTimestampResultContainer getSeedDataForGraphing(String analyticsId, String entityName, int minutes) throws Exception {
		ProtocolType pt = getProtocolType(analyticsId);
		if (entityName == null) {
			return getSeedDataForPerformanceGraph(null, pt, minutes);
		}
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
		return getHistoricalUserDataAnalyticsForGraphing(ud);
	}

	/**
	 * Builds a single entity from a slash path of at least three segments. VMNFS and VMSMB use the
	 * whole path as VM filter; any other protocol takes the first three segments as pool, project
	 * and dataset, so "p1/projA/ds1/x" yields dataset ds1 and ignores "x".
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
	 * Latest stats for every VMNFS VM through the top-N path, with no VM filter on the entity.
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
	 * Seed graph for one pool or all pools with an optional protocol: one POOL entity per pool is
	 * charted over the last numMinutes, 5 when not positive, then the per-pool results are folded
	 * into one.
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
		
		
		// The container's result list is replaced with the single folded result.
		MultiTimestampResult mtr = mergeMultiTimestampDataFromPools(mtrc);
		List<MultiTimestampResult> mtrList = new ArrayList<MultiTimestampResult>();
		mtrList.add(mtr);
		mtrc.setResultList(mtrList);
		return mtrc;
	}
	/**
	 * One POOL entity per pool; without a pool filter the pools come from both controllers' cached
	 * light data lists.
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
	 * Folds per-pool live results into the first one, which is changed in place, then labels it
	 * with the given pool filter and recomputes averages. An empty list gives a blank result.
	 */
	private SingleTimestampResult mergeSingleTimestampDataFromPools(SingleTimestampResultContainer strc, String poolFilter) {
		SingleTimestampResult finalResult = null;
		List<SingleTimestampResult> resultList = strc.getResult();
		if (resultList.size() > 0) {
			finalResult = resultList.get(0);
			for (int i = 1; i < resultList.size(); i++) {
				SingleTimestampResult poolResult = resultList.get(i);
				finalResult.accumulate(poolResult.getWriteMBps(), poolResult.getReadMBps(), poolResult.getWriteOps(), 
						poolResult.getReadOps(), poolResult.getWriteLatency(), poolResult.getReadLatency());
			}
			finalResult.getEntity().setPoolFilter(poolFilter);
			finalResult.computeAverages();
		} else {
			finalResult = new SingleTimestampResult();
		}
		
		return finalResult;
	}
	/**
	 * Local and peer cached light data pools in one list, sorted by each pool's controller value
	 * in its natural order.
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
	 * Multi-timestamp version of the fold: results are accumulated into the first, the pool label
	 * is cleared only when more than one pool contributed, and an empty list gives zero arrays.
	 * Decimals are rounded in every case.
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
		// Pool entities for the given pool, or for every pool of both controllers.
		populateEntitiesAndFilterCriteria(ud, poolFilter, protocolFilter);
		
		SingleTimestampResultContainer strc = getLiveUserDataAnalyticsForGraphing(ud);
		
		// Folds the per-pool results into one, labelled with poolFilter, which is null for all
		// pools.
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
        // Latest values of this node and of the peer; either may be null.
        HashMap<AnalyticsKey, Double> localValues = getLastestValues(analyticsId, true);
        HashMap<AnalyticsKey, Double> peerValues = getLastestValues(analyticsId, false);
        HashMap<AnalyticsKey, Double> mergedValues = new HashMap<AnalyticsKey, Double>();
        if (localValues != null) {
       		// Only TARGET-classified keys are kept; a key present on both sides keeps the peer's
       		// value, since it is put second.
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
        // Each key is recorded by pool and target name, and its value is copied into a map keyed
        // by the key string.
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
        // Every pairing of a seen pool and a seen target is tried; only pairings with a Read_MBps
        // key add to the target's stats, so t1 under p1 and under p2 add into one "t1" entry.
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
									// Keys absent for this pairing give null values.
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
	 * ITL keys from the SAN collector: the FC collector id gets the FC collector, and any other id
	 * is cast to the iSCSI collector type, which throws ClassCastException if the collector is of
	 * another class.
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
	 * Trailing-cache series for each requested type from this node's collectors only; the peer's
	 * are obtained by calling this method on the peer. adjustTime selects the adjusted cache,
	 * which also takes currentTimeMillis.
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
	 * Adds the six series stored under "<key>/Read_MBps" and so on to the stats; a missing series
	 * is passed as null.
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
	 * Builds an entity from an optional protocol and a slash path. No path gives a PROTOCOL
	 * entity; VMNFS or VMSMB gives a VM entity for the whole path. Otherwise the segment count
	 * sets the level: "p1" is POOL, "p1/projA" PROJECT and "p1/projA/ds1" DATASET, with segments
	 * past the third ignored.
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
	 * Replaces the six series with zero arrays as long as the timestamps; without timestamps
	 * nothing changes.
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
	 * Trailing-cache history for dataset, project or pool paths from this node, summed over NFS,
	 * SMB, FC and iSCSI. Entities carry no protocol, so each protocol's series for a path add into
	 * one entry. A path gets an entry when some protocol has its Read_MBps series, or else zero
	 * series when the local listing knows it.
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
			// After the loop this holds the last protocol's timestamps, which zero-filled entries
			// below use.
			timestamps = allData.getTimestamps();
			for (String path: paths) {
				UserDataAnalyticsEntity udae = createUserDataAnalyticsEntity(null, path);
				MonitoredEntityHistoryStats mehs = entityMap.get(udae);
				// A new entry takes the timestamps of the protocol that created it and is stored
				// only if that protocol has data for the path.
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
	 * Tells whether a path names a local pool, project or dataset by its segment count: "p1"
	 * checks pools, "p1/projA" projects, anything longer datasets. The listing is refreshed first
	 * if due.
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
	 * Trailing-cache history per protocol name from this node, each the sum of every local
	 * non-system pool's series. An unknown name throws an invalid-argument error. A protocol with
	 * no pool data still gets an entry, with zero series.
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
	 * Picks the VM key prefixes that match the requested names. Prefixes are keys without their
	 * last segment, and only those with exactly three segments count. A name matches as "vm",
	 * "pool/vm", "host/vm" or the whole prefix; for prefix "p1/esx1/vm1" a request for "esx1/vm1"
	 * matches.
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
	
	
    /**
     * private method to get merged cache for vm names.
     */
    private Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> getCachedAnalyticsForVMs(String[] vmNames, long startTimeMillis, long endTimeMillis, long currentTimeMillis, boolean adjustTime) {
    	// VMNFS and VMSMB are read in turn; a VM found under both gets two entries, since the
    	// protocol is part of the entity.
    	List<ProtocolType> protos = new ArrayList<ProtocolType>();
    	protos.add(ProtocolType.VMNFS);
    	protos.add(ProtocolType.VMSMB);
    	Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> entityMap = new HashMap<>();
    	long [] timestamps = null;
    	for (ProtocolType proto : protos) {
            String analyticsId = getDataCollectorID(proto);
            IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsId);
            GenericAnalyticsResult allData = null;
            if (adjustTime) {
                allData = dci.getNormalizedAdjustedTrailingCache(startTimeMillis, endTimeMillis, currentTimeMillis);
            } else {
                allData = dci.getNormalizedTrailingCache(startTimeMillis, endTimeMillis);
            }
            Map<String, double[]> dataMap = allData.getData();
            timestamps = allData.getTimestamps();
            List<String> matchingKeys = formulateVMKeySet(vmNames, dataMap.keySet());
            for (String key: matchingKeys) {
            	UserDataAnalyticsEntity udae = createUserDataAnalyticsEntity(proto, key);
            	MonitoredEntityHistoryStats mehs = new MonitoredEntityHistoryStats();
            	addToMonitoredEntityHistoryStat(mehs, dataMap, key);
            	// Timestamps are set after the series have been added.
            	mehs.setTimestamps(timestamps);
            	entityMap.put(udae, mehs);
            }
        }
        
        return entityMap;
    }
    
    @Override    
    public Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> getCachedDataAnalyticsHistory(String[] datasets, String[] vms, String[] protocols, long startTimeMillis, long endTimeMillis, long currentTimeMillis, boolean adjustTime) {
    	Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> allEntityData = new HashMap<>();
    	if (datasets != null && datasets.length > 0) {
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
    
    /**
     * Live sync-replication counterpart of the query-set method: only user-data queries are run,
     * and a failing query is logged and omitted.
     */
    public SingleTimestampResultSetForSyncRep getLiveAnalyticsFromQuerySetForSyncRep(AnalyticsQuerySet querySet) throws Exception {
        SingleTimestampResultSetForSyncRep resultSet = new SingleTimestampResultSetForSyncRep();
        
        ArrayList<SingleTimestampResultPairForSyncRep> strps = new ArrayList<>();
        for (UserDataAnalyticsQueryForGraph query : querySet.getUserDataQueries()) {
            SingleTimestampResultPairForSyncRep pair = new SingleTimestampResultPairForSyncRep();
            pair.setQuery(query);
            try {
            	SingleTimestampResultContainerForSyncRep result = getLiveUserDataAnalyticsForGraphingForSyncRep(query);
                pair.setResult(result);
                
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
        UserDataAnalyticsEntity[] udaeArray = uq.getBunchedEntities();
        if (udaeArray == null || udaeArray.length < 1) {
            throw new ZebiException("At least one entity should be specified.");
        }
        
        validateUserDataAnalyticsEntities(udaeArray);
        // Each value is a map keyed by pool, project or dataset path, as stored by
        // fetchLatestDataForEntitiesForSyncRep.
        Map<UserDataAnalyticsEntity, java.lang.Object> localResults = fetchLatestDataForEntitiesForSyncRep(udaeArray, true);
        Map<UserDataAnalyticsEntity, java.lang.Object> peerResults = fetchLatestDataForEntitiesForSyncRep(udaeArray, false);
        
        
    	SingleTimestampResultContainerForSyncRep strc = new SingleTimestampResultContainerForSyncRep();
        strc.setTimestamp(System.currentTimeMillis());
        strc.setResult(new ArrayList<SingleTimestampResultForSyncRep>());
        strc.setTimeRangeType(uq.getTimeRangeType());
        
        // Iterates the request's entities, so each POOL, PROJECT or DATASET entity yields one
        // result and other aggregation types yield none.
        for (UserDataAnalyticsEntity udae: udaeArray) {
            UserDataAggregationType utype = udae.getUserDataAggregationType(); 
            HashMap<String, SyncRepMonitoredEntityStats> localData = (HashMap<String, SyncRepMonitoredEntityStats>) localResults.get(udae);
            HashMap<String, SyncRepMonitoredEntityStats> peerData = (HashMap<String, SyncRepMonitoredEntityStats>) peerResults.get(udae);
            SingleTimestampResultContainerForSyncRep mergedStrc = null;
            switch (utype) {
            case POOL :
            	// For a key in both maps, the merge keeps the peer's stats.
            	mergedStrc = mergeAndGetPoolResultForSyncRep(localData, peerData);
                break;
            case PROJECT :
            	mergedStrc = mergeAndGetProjectResultForSyncRep(localData, peerData);
                break;
            case DATASET :
            	mergedStrc = mergeAndGetDatasetResultForSyncRep(localData, peerData);
                break;
            default :
            }
            
            if (mergedStrc != null) {
            	populateDataToLiveResultsContainerForSyncRep(strc, mergedStrc, udae);
            }

        }
        
        strc.roundDecimals();
        
        return strc;
    }
    
    /**
     * Latest sync-replication stats per entity from this node or, with local false, from the peer.
     * POOL, PROJECT and DATASET entities map to a path-keyed stats map; other types are left out.
     * A peer failure gives an empty map.
     */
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
        	if (haSupported()) {
                try {
            		IZebiAnalyticService service = serviceManager.getPeerService(IZebiAnalyticService.class);
            		return service.fetchLatestDataForEntitiesForSyncRep(udaeArray, true);
                } catch (Exception e) {
                    logger.error("Unable to process analytics data from peer for sync replication. {}", e.toString());
                    return results;
                }
        	}
        }
        
        return results;
     }
    
    /**
     * Sync-replication pool stats from the single sync-replication collector: every selected
     * non-system pool gets an entry with write and rsync-write MBps, ops and latency, null where a
     * key is missing. With local false the peer answers; failure or no HA gives an empty map.
     */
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
            HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();
            poolNames.forEach(poolName -> {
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
                me.add(writeMBytesPS, rsyncWriteMBytesPS, writeOPS, rsyncWriteOPS, writeLatency, rsyncWriteLatency);
            });
            
            return resultMap;
    	}
    	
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
    
    /**
     * Stats for one "pool/project", present only when its Write_MBps value exists; otherwise the
     * map is empty. With local false the peer answers.
     */
    @Override
    public HashMap<String, SyncRepMonitoredEntityStats> fetchProjectTotalsForSyncRep(String poolFilter, String projectFilter, boolean local) {
    	HashMap<String, SyncRepMonitoredEntityStats> resultMap = new HashMap<>();
    	
    	if (local) {
            String analyticsID = getDataCollectorID(ProtocolType.SYNCREP);
            IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
            HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();
            String endKey = poolFilter + "/" + projectFilter;
            AnalyticsKey checkKey = new AnalyticsKey(endKey + "/" + "Write_MBps", UserDataAggregationType.PROJECT.toString());
            if (knownValues.containsKey(checkKey)) {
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
    
    /**
     * Stats for one "pool/project/dataset", present only when its Write_MBps value exists;
     * otherwise the map is empty. With local false the peer answers.
     */
    @Override
    public HashMap<String, SyncRepMonitoredEntityStats> fetchDatasetTotalsForSyncRep(String poolFilter, String projectFilter, String datasetFilter, boolean local) {
    	HashMap<String, SyncRepMonitoredEntityStats> resultMap = new HashMap<>();
    	
    	if (local) {
            String analyticsID = getDataCollectorID(ProtocolType.SYNCREP);
            IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
            HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();
            String endKey = poolFilter + "/" + projectFilter + "/" + datasetFilter;
            AnalyticsKey checkKey = new AnalyticsKey(endKey + "/" + "Write_MBps", UserDataAggregationType.DATASET.toString());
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
    
    /**
     * Pool results for sync replication, each labelled SYNCREP; for a pool in both maps the peer's
     * stats replace this node's.
     */
    private SingleTimestampResultContainerForSyncRep mergeAndGetPoolResultForSyncRep(HashMap<String, SyncRepMonitoredEntityStats> localData, HashMap<String, SyncRepMonitoredEntityStats> peerData) {
        HashMap<String, SyncRepMonitoredEntityStats> mergedData = new HashMap<>();
        if (localData != null) {
            mergedData.putAll(localData);
        }
        if (peerData != null) {
            mergedData.putAll(peerData);
        }

    	SingleTimestampResultContainerForSyncRep strc = new SingleTimestampResultContainerForSyncRep();
    	List<SingleTimestampResultForSyncRep> resultList = new ArrayList<>();
    	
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
    
	/**
	 * Project results for sync replication; for a project in both maps the peer's stats replace
	 * this node's.
	 */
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
    
    /**
     * Dataset results for sync replication; keys must have three segments, and the peer's stats
     * replace this node's for equal keys.
     */
    private SingleTimestampResultContainerForSyncRep mergeAndGetDatasetResultForSyncRep(HashMap<String, SyncRepMonitoredEntityStats> localData,
    		HashMap<String, SyncRepMonitoredEntityStats> peerData) {

    	HashMap<String, SyncRepMonitoredEntityStats> mergedData = new HashMap<String, SyncRepMonitoredEntityStats>();
    	if(localData != null){
    		mergedData.putAll(localData);
    	}
    	if(peerData != null){
    		mergedData.putAll(peerData);
    	}

    	SingleTimestampResultContainerForSyncRep strc = new SingleTimestampResultContainerForSyncRep();
    	List<SingleTimestampResultForSyncRep> resultList = new ArrayList<SingleTimestampResultForSyncRep>();
    	for(String datasetKey : mergedData.keySet()){
        	SyncRepMonitoredEntityStats sme = mergedData.get(datasetKey);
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
    
    /**
     * Historical counterpart of the sync-replication query-set method; failing queries are logged
     * and omitted.
     */
    public MultiTimestampResultSetForSyncRep getStaticAnalyticsFromQuerySetForSyncRep(AnalyticsQuerySet querySet) {
    	MultiTimestampResultSetForSyncRep resultSet = new MultiTimestampResultSetForSyncRep();
    	ArrayList<MultiTimestampResultPairForSyncRep> mtrps = new ArrayList<>();
    	
    	for(UserDataAnalyticsQueryForGraph query : querySet.getUserDataQueries()){
    		MultiTimestampResultPairForSyncRep pair = new MultiTimestampResultPairForSyncRep();
    		pair.setQuery(query);
    		try{
    			MultiTimestampResultContainerForSyncRep result = getHistoricalUserDataAnalyticsForGraphingForSyncRep(query);
    			pair.setResult(result);
    			mtrps.add(pair);
    		}
    		catch(Exception e){
    			logger.error("Error getting userdata analytics: ", e);
    		}
    	}
    	resultSet.setUserDataPairs(mtrps);
    	
    	return resultSet;
    }

    /**
     * Remote entry point: a flush is considered and the archive follows the window's span.
     */
    @RemotingInclude
    @Secured("auth#")
    public MultiTimestampResultContainerForSyncRep getHistoricalUserDataAnalyticsForGraphingForSyncRep(
            UserDataAnalyticsQueryForGraph uq) throws Exception {
        return getHistoricalUserDataAnalyticsForSyncRep(uq, true, false);
    }

    /**
     * Historical sync-replication data for the request's entities from both controllers. It
     * follows the user-data history flow: a seed window is made explicit, the window validated,
     * the flush decided from the requested end, the archive and end clamp taken from the
     * sync-replication collector, then both sides merged.
     */
    private MultiTimestampResultContainerForSyncRep getHistoricalUserDataAnalyticsForSyncRep(
    		UserDataAnalyticsQueryForGraph uq, boolean checkCacheFlush, boolean fiveSecondArchive)
    		throws Exception {

    	UserDataAnalyticsEntity[] udaeArray = uq.getBunchedEntities();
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
        if(!fiveSecondArchive){
        	archiveNumber = dci.determineArchiveNumber(startTimeInMillis, endTimeInMillis);
        }

		long currentTimeInMillis = System.currentTimeMillis();
		int samplingFrequencyForSelectedArchive = dci.getSamplingFrequency(archiveNumber);
		// With a 5-second sampling frequency the end is at most now minus 10,000 ms.
		if(endTimeInMillis >= (currentTimeInMillis - (samplingFrequencyForSelectedArchive * 2 * 1000L))){
			endTimeInMillis = currentTimeInMillis - (samplingFrequencyForSelectedArchive * 2 * 1000L);
		}

		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> localResults = fetchHistoricalDataForEntitiesForSyncRep(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, true);
		Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> peerResults = fetchHistoricalDataForEntitiesForSyncRep(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, false);

		MultiTimestampResultContainerForSyncRep mtrc = mergeResultsIntoMultiTimestampContainerForSyncRep(localResults, peerResults, startTimeInMillis, endTimeInMillis);
		mtrc.setTimeRangeType(uq.getTimeRangeType());

        return mtrc;
    }

    /**
     * Local sync-replication history per entity, after flushing that one collector when needed; VM
     * filters are passed as null. With local false the peer answers, and an empty map comes back
     * on failure.
     */
    @Override
    public Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> fetchHistoricalDataForEntitiesForSyncRep(UserDataAnalyticsEntity[] udaeArray,
            boolean cacheFlushNeeded, long startTimeInMillis, long endTimeInMillis, int archiveNumber, boolean local) {

    	Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> results = new HashMap<>();
    	if(local){
    		if (cacheFlushNeeded) {
    			IRRDDataCollectorInterface idc = dcm.getRRDCollectorInstance("zebi-syncrep-monitor");
    			idc.flushAnalyticsDataToRRD(null);
    		}

    		for (UserDataAnalyticsEntity udae : udaeArray) {
    			try{
	    			results.put(udae,
	    					fetchHistoricalTotalsForSyncRep(startTimeInMillis, endTimeInMillis, archiveNumber,
	    							udae.getPoolFilter(), udae.getProjectFilter(),
	    							udae.getDatasetFilter(), udae.getUserDataAggregationType(), null));
    			}
    			catch(Exception exception){
    				logger.error("Exception: {}", exception);
    			}
    		}
    	}
    	else{
    		if(haSupported()){
	    		try{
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

	/**
	 * Same merge as for user data, with sync-replication results; entities whose merged write
	 * latency is null get zero series.
	 */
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
    	
    	if(mtrc.getTimestamps() == null){
    		/*
    		 * Use system stats and identify time stamps from system
    		 */
    		formulateDummyDataForSyncRep(mtrc, startTimeMillis, endTimeMillis, localResults);
    		return mtrc;
    	}
    	
    	// The union keeps entities that only one controller reported.
    	Set<UserDataAnalyticsEntity> allKeys = new HashSet<>();
    	allKeys.addAll(localResults.keySet());
    	allKeys.addAll(peerResults.keySet());
    	allKeys.forEach(udae -> {
    		MonitoredEntityHistoryStatsForSyncRep localData = localResults.get(udae);
    		MonitoredEntityHistoryStatsForSyncRep peerData = peerResults.get(udae);
    		MultiTimestampResultForSyncRep mtr = mergeAndGetHistoricalResultForSyncRep(localData, peerData, udae.getPoolFilter(), udae.getProjectFilter(),
					udae.getDatasetFilter(), udae.getUserDataAggregationType(), udae.getVmFilter());
    		populateZeroValuesIfNecessaryForSyncRep(mtr, mtrc.getTimestamps().length);
    		mtrc.getResultList().add(mtr);
    	});
    	
    	mtrc.roundDecimals();
    	
		return mtrc;
	}

	/**
	 * Adds the first merged result, or a placeholder with the request's entity and no values when
	 * the merge was empty.
	 */
	private void populateDataToLiveResultsContainerForSyncRep(SingleTimestampResultContainerForSyncRep strc, SingleTimestampResultContainerForSyncRep mergedStrc, UserDataAnalyticsEntity udae) {
    	if(mergedStrc.getResult() != null && mergedStrc.getResult().size() > 0){
    		strc.getResult().add(mergedStrc.getResult().get(0));
    	}
    	else{
    		SingleTimestampResultForSyncRep str = new SingleTimestampResultForSyncRep();
    		str.setEntity(udae);
    		strc.getResult().add(str);
    	}
	}

	/**
	 * One side is used as is; both are added into fresh stats; neither leaves null series for
	 * zero-filling later. The protocol label is always SYNCREP.
	 */
	private MultiTimestampResultForSyncRep mergeAndGetHistoricalResultForSyncRep(
    		MonitoredEntityHistoryStatsForSyncRep localData,
			MonitoredEntityHistoryStatsForSyncRep peerData, String poolFilter, String projectFilter,
			String datasetFilter, UserDataAggregationType udae, String vmFilter) {
		MultiTimestampResultForSyncRep mtr = new MultiTimestampResultForSyncRep();
		MonitoredEntityHistoryStatsForSyncRep mergedData = new MonitoredEntityHistoryStatsForSyncRep();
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

	/**
	 * Only the write-latency series is tested; when it is null all six series are replaced with
	 * zeros.
	 */
	private void populateZeroValuesIfNecessaryForSyncRep(MultiTimestampResultForSyncRep mtr, int length) {
		if(mtr.getWriteLatency() == null){
			setZeroDoublesForSyncRep(mtr, length);
		}
	}

	/**
	 * Single-collector version of the historical totals: the pool must be in the cached non-system
	 * pool names, the key depends on the aggregation type, and a NO_DATA_FOUND error gives null.
	 */
	private MonitoredEntityHistoryStatsForSyncRep fetchHistoricalTotalsForSyncRep(
            long startTimeInMillis, long endTimeInMillis, int archiveNumber,
            String poolFilter, String projectFilter, String datasetFilter, UserDataAggregationType udae, String vmFilter)
            throws Exception {

        // If there aren't any pools or the pool is unknown, return null
        List<Pool> poolList = poolService.getCachedPoolList();
        List<String> poolNames = getPoolNames(poolList);
        if (poolNames.isEmpty() || !poolNames.contains(poolFilter)) {
            return null;
        }

        MonitoredEntityHistoryStatsForSyncRep mehs = new MonitoredEntityHistoryStatsForSyncRep();

        String endKey = null;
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

		AnalyticsKey[] analyticsKeys = { new AnalyticsKey(endKey, udae.toString()) };
		String analyticsID = getDataCollectorID(ProtocolType.SYNCREP);

		IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
		GenericAnalyticsResult gar = null;
		try{
			gar = dci.fetchDataFromRRD(analyticsKeys, startTimeInMillis, endTimeInMillis, false, archiveNumber);
		}
		catch(ZebiException ze){
			if(!ze.getMessage().contains("NO_DATA_FOUND")){
				throw ze;
			}
		}

		// gar is null here only after a NO_DATA_FOUND error, which then makes the method return
		// null.
		if(gar != null){
			mehs.setTimestamps(gar.getTimestamps());
			double[] writeMBytesPS = gar.getData().get(endKey + "/" + "Write_MBps");
			double[] rsyncWriteMBytesPS = gar.getData().get(endKey + "/" + "Rsync_Write_MBps");
			double[] writeOPS = gar.getData().get(endKey + "/" + "Write_Ops");
			double[] rsyncWriteOPS = gar.getData().get(endKey + "/" + "Rsync_Write_Ops");
			double[] writeLatency = gar.getData().get(endKey + "/" + "Write_Latency");
			double[] rsyncWriteLatency = gar.getData().get(endKey + "/" + "Rsync_Write_Latency");

			mehs.add(writeMBytesPS, rsyncWriteMBytesPS, writeOPS, rsyncWriteOPS, writeLatency, rsyncWriteLatency);
		}

        if (mehs.getTimestamps() != null) {
            return mehs;
        } else {
            return null;
        }
	}

	/**
	 * Supplies a time axis from the CPU history for the same window and gives each local entity
	 * six zero series labelled SYNCREP.
	 */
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
	
    /**
     * Each series gets its own array, so a later change to one does not show in another.
     */
    private void setZeroDoublesForSyncRep(MultiTimestampResultForSyncRep mtr, int length) {
        mtr.setWriteMBps(getZeroDoubles(length));
        mtr.setRsyncWriteMBps(getZeroDoubles(length));
        mtr.setWriteLatency(getZeroDoubles(length));
        mtr.setRsyncWriteLatency(getZeroDoubles(length));
        mtr.setWriteOps(getZeroDoubles(length));
        mtr.setRsyncWriteOps(getZeroDoubles(length));
    }
}
