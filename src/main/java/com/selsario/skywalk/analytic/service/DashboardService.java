/*
 * Serves the data behind the GUI dashboard widgets as a Spring service that Flex remoting clients
 * call, with most methods guarded by @Secured. Analytics requests (live CPU and cache hits, top-N
 * datasets per protocol, performance graph samples) are built as query objects and handed to
 * zaService; pool, alert, user and host lookups go to the other injected services.
 * fetchLatestDataForWidget sends a widget id to one of two private builders. The space widget sums
 * per-pool figures into array totals. The system widget gathers local host data on the calling
 * thread while peer-controller details and appliance disks load on asynchronous tasks, then joins
 * them. Maintenance mode is kept in two system properties and announced by an event.
 */
package com.selsario.skywalk.analytic.service;

import com.selsario.skywalk.analytic.DashboardUtil;
import com.selsario.skywalk.analytic.dto.PoolForDashboard;
import com.selsario.skywalk.analytic.dto.PoolLayout;
import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.analytic.dto.SpaceUsageWidgetStat;
import com.selsario.skywalk.analytic.dto.SpaceUsageWidgetStat.SpaceUsageLevelIndicator;
import com.selsario.skywalk.analytic.dto.SystemWidgetData;
import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PolledMethod;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ipmi.service.IpmiService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.dto.JBOD;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dao.SystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.query.SystemAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.DatasetType;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.query.topN.UserDataAnalyticsQueryForTopN;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultContainer;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.dto.LdapRootUsers;
import com.selsario.skywalk.security.dto.Role;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.LdapRootUserService;
import com.selsario.skywalk.security.service.RoleService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.system.dao.SystemPropertyDao;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.tdps.service.TDPSService;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * This service is responsible for providing data used widgets on dashboard pages (the landing page of GUI).
 * 
 */
@Service("dashboardService")
@RemotingDestination
public class DashboardService extends BaseService {

	/**
	 * Constant identifying the space usage widget.
	 */
	private static final String SPACE_USAGE_WIDGET = "SPACE_USAGE_WIDGET";

	/**
	 * Constant identifying the system information widget.
	 */
	private static final String SYSTEM_INFO_WIDGET = "SYSTEM_INFO_WIDGET";

	/**
	 * Pool service related implementation.
	 */
	@Autowired
	private PoolService poolService;

	/**
	 * Network service related implementation.
	 */
	@Autowired
	private NetworkService networkService;

	/**
	 * Authentication service related actions.
	 */
	@Autowired
	private AuthenticationService authService;

	/**
	 * System log specific actions.
	 */
	@Autowired
	private SystemEventLogDaoIF systemEventLogDaoIF;

	/**
	 * Disk service related implementagtions.
	 */
	@Autowired
	private DiskService diskService;

	/**
	 * Lower level service responsible to maintain service states.
	 */
	@Autowired
	private ServiceStateMaintainer ssm;

	/**
	 * Command issuer for system commands.
	 */
	@Autowired
	private CommandExecutor ce;

	/**
	 * System specific information.
	 */
	@Autowired
	private SystemInfoService sysInfoService;

	/**
	 * IPMI actions.
	 */
	@Autowired
	private IpmiService ipmiService;

	/**
	 * TDPS related actions.
	 */
	@Autowired
	private TDPSService tdpsService;

	/**
	 * User account related actions.
	 */
	@Autowired
	private UserAccountService userAccountService;

	/**
	 * LDAP user related actions.
	 */
	@Autowired
	private LdapRootUserService ldapRootUserService;

	/**
	 * Class to create event.
	 */
	@Autowired
	private EventCreatorIF eventCreatorIF;

	/**
	 * Role related actions.
	 */
	@Autowired
	private RoleService roleService;

	/**
     * Variable holding the name of the collector.
     */
    public static final String COLLECTOR_NAME = "dashboard-service";

    /**
	 * HA related implementation.
	 */
	@Autowired
	private HAService haService;

	/**
	 * Holds the maintenance_mode and maintenance_mode_set_time properties, which
	 * updateMaintenanceMode writes and which isMaintenanceModeEnabled and
	 * getMaintenanceModeSetTime read back.
	 */
	@Autowired
	private SystemPropertyDao systemDao;

	/**
	 * Cluster related actions.
	 */
	@Autowired
	private ClusterService clusterService;

	/**
	 * Zebi analytics related implementations.
	 */
	@Autowired
    private ZebiAnalyticService zaService;

	/**
	 * It returns CPU and cache hits live data.
	 *
	 * @return CPU and cache hits live data.
	 * @throws Exception
	 */
	@PolledMethod
	@RemotingInclude
	@Secured("auth#")
    public Map<SystemAnalyticsType, GenericAnalyticsResult> getCPUAndCacheHitsLiveData() throws Exception {

	    // Cache-hit
        SystemAnalyticsQuery sq = new SystemAnalyticsQuery();
        // Each query asks only for the latest sample. The two queries run one after the other, and
        // an exception from either propagates to the caller.
        sq.setSystemAnalyticsType(SystemAnalyticsType.CACHE_HITS);
        sq.setTimeRangeType(TimeRangeType.LATEST_DATA);
        GenericAnalyticsResult cacheHitsResults = zaService.getSystemAnalytics(sq);

        // CPU
        sq = new SystemAnalyticsQuery();
        // A new query object is built here instead of changing the one already passed to zaService
        // for cache hits.
        sq.setSystemAnalyticsType(SystemAnalyticsType.CPU);
        sq.setTimeRangeType(TimeRangeType.LATEST_DATA);
        GenericAnalyticsResult cpuResults = zaService.getSystemAnalytics(sq);

        // Prepare results
        Map<SystemAnalyticsType, GenericAnalyticsResult> results = new HashMap<>();
        // Keyed by analytics type, so the map always holds exactly these two entries. A null
        // result from zaService is stored as is.
        results.put(SystemAnalyticsType.CACHE_HITS, cacheHitsResults);
        results.put(SystemAnalyticsType.CPU, cpuResults);

        // return
        return results;
    }

	/**
	 * It returns filtered list of top-N entities for given protocol types.
	 *
	 * @param datasetType		Dataset type.
	 * @param protocolsToProcess List of protocols.
	 *
	 * @return filtered list of top-N entities for given protocol types.
	 * @throws Exception
	 */
	public List<SingleTimestampResult> findTopNEntitiesWithProtocolFilter(DatasetType datasetType
			, ProtocolType[] protocolsToProcess) throws Exception{

		// Results from every protocol are appended in the order of the array. Nothing is sorted,
		// merged or removed across protocols, so with two protocols the list can hold up to twice
		// one query's top-N.
		List<SingleTimestampResult> fullResult = new ArrayList<SingleTimestampResult> ();
		// An empty array yields an empty list and makes no queries.
		for (ProtocolType pt : protocolsToProcess){

			// Each protocol gets its own query and entity, so one filter cannot leak into the next
			// query.
			UserDataAnalyticsQueryForTopN uq = new UserDataAnalyticsQueryForTopN();
			uq.setTimeRangeType(TimeRangeType.LATEST_DATA);

			UserDataAnalyticsEntity udae = new UserDataAnalyticsEntity();
			udae.setProtocolFilter(pt);
			// VM datasets are aggregated per VM; every other dataset type is aggregated per
			// dataset. A null datasetType throws on this equals call.
			if(datasetType.equals(DatasetType.VM)){
				udae.setUserDataAggregationType(UserDataAggregationType.VM);
			}else{
				udae.setUserDataAggregationType(UserDataAggregationType.DATASET);
			}
			uq.setAnalyticsEntity(udae);
			SingleTimestampResultContainer sac = zaService.getUserDataAnalyticsForTopN(uq);

			// A null container or null result list from zaService is skipped, so a protocol with
			// no data adds nothing instead of failing the whole call.
			if (sac != null && sac.getResult() != null){
				fullResult.addAll(sac.getResult());
			}
		}

		return fullResult;
	}

	/**
	 * It returns list of top-N entities.
	 *
	 * @param datasetType		Dataset type.
	 *
	 * @return list of top-N entities
	 * @throws Exception
	 */
	@PolledMethod
	@RemotingInclude
	@Secured("auth#")
	public List<SingleTimestampResult> findTopNEntities(DatasetType datasetType) throws Exception{

		// Always exactly two protocols per dataset type. For example, LUN becomes {ISCSI, FC},
		// which produces two top-N queries.
		ProtocolType[] protocolsToProcess = new ProtocolType[2];

		// Any DatasetType other than SHARE, LUN or VM reaches default and fails with
		// ZebiException. A null datasetType throws before any case is reached.
		switch (datasetType){
		case SHARE :
			protocolsToProcess[0] = ProtocolType.NFS;
			protocolsToProcess[1] = ProtocolType.SMB;
			break;
		case LUN :
			protocolsToProcess[0] = ProtocolType.ISCSI;
			protocolsToProcess[1] = ProtocolType.FC;
			break;
		case VM :
			protocolsToProcess[0] = ProtocolType.VMNFS;
			protocolsToProcess[1] = ProtocolType.VMSMB;
			break;
		default :
			throw new ZebiException ("Unsupported Top-N query dataset type.");

		}

		return findTopNEntitiesWithProtocolFilter (datasetType, protocolsToProcess);

	}

	/**
	 * It returns list of available pools.
	 *
	 * @return list of available pools.
	 */
	@RemotingInclude
	@Secured("auth#")
	public List<PoolForDashboard> findPools() {

		// Reads the pool list through zaService's cached HA pool list instead of asking
		// poolService directly.
		List<Pool> poolList = zaService.getCachedLightPoolListHA();

		List<PoolForDashboard> pList = new ArrayList<PoolForDashboard>();

		poolList.forEach((Pool p) -> {

			// The type name comes from findPoolType. For example, a pool whose isAllSSDPool is
			// true is sent as "ALLFLASH_POOL".
			PoolForDashboard pf = new PoolForDashboard(p.getPoolName(), this.findPoolType(p).name());
			pList.add(pf);
	    });

		return pList;
	}

	/**
	 * It returns list of all protocols present in given pool.
	 *
	 * @param poolFilter Pool name
	 *
	 * @return List of all protocols present in given pool.
	 */
	@RemotingInclude
	@Secured("auth#")
	public Set<ProtocolType> findAvailableProtocols(String poolFilter) {
		// Passes the pool name straight through. Empty or unknown names are handled entirely by
		// zaService.
		return zaService.getAllProtocolsOfPools(poolFilter);
	}

	/**
	 * It returns live performance collector data for given protocol and pool name.
	 *
	 * @param poolFilter pool name.
	 * @param protocolFilter given protocol type
	 * @return live performance collector data
	 * @throws Exception
	 */
	@PolledMethod
	@RemotingInclude
	@Secured("auth#")
	public SingleTimestampResult getLiveDataForPerformanceGraph (String poolFilter, ProtocolType protocolFilter)  throws Exception {
		// Any failure is logged and answered with an empty SingleTimestampResult, so the polling
		// client gets a blank sample instead of an error. This covers a null container and an
		// empty result list.
		try {
			SingleTimestampResultContainer strc = zaService.getLiveDataForPerformanceGraph(poolFilter, protocolFilter);
			// Only the first result is used, even if zaService returns more.
			return strc.getResult().get(0);
		} catch (Exception e){
			logger.error(e.getMessage(), e);
			return new SingleTimestampResult ();
		}
	}

	/**
	 * It returns seed data for given protocol and pool name.
	 *
	 * @param poolFilter	Pool name.
	 * @param protocolFilter Given protocol.
	 * @param numMinutes 	Number of minutes.
	 *
	 * @return seed data for given protocol and pool name.
	 */
	@RemotingInclude
	@Secured("auth#")
	public MultiTimestampResult getSeedDataForPerformanceGraph(String poolFilter, ProtocolType protocolFilter, int numMinutes) throws Exception{
	    // Unlike the live-data call, nothing is caught here. A null container or an empty result
	    // list throws to the caller. numMinutes is passed on unchanged.
	    MultiTimestampResultContainer mtrc = zaService.getSeedDataForPerformanceGraph(poolFilter, protocolFilter, numMinutes);
	    // Only the first series of the container is returned.
	    return mtrc.getResultList().get(0);
	}



	/**
	 * It returns latest data for given widget id.
	 *
	 * @param widgetId Widget id.
	 * @return latest data for given widget id.
	 */
	@RemotingInclude
	@Secured("auth#")
	public HashMap<String, Object> fetchLatestDataForWidget(String widgetId) {
		// Comparing from the constant side means a null widgetId simply matches nothing.
		if (SPACE_USAGE_WIDGET.equals(widgetId)) {
			return getSpaceWidgetData();
		} else if (SYSTEM_INFO_WIDGET.equals(widgetId)) {
			return computeSystemWidgetData();
		}
		// An unknown or null widget id gets an empty map rather than an error.
		return new HashMap<String, Object>();
	}

	/**
	 * It returns pool type.
	 *
	 * @param p	Pool instance to find type.
	 *
	 * @return pool type.
	 */
	private PoolLayout.PoolType findPoolType(Pool p) {
		// All-SSD is tested first, so a pool reporting both all-SSD and all-NVMe is shown as
		// ALLFLASH_POOL. A pool that is neither is HYBRID_POOL.
		return (p.isAllSSDPool()) ? PoolLayout.PoolType.ALLFLASH_POOL : p.isAllNVMe() ? PoolLayout.PoolType.NVME_POOL : PoolLayout.PoolType.HYBRID_POOL;
	}

	/**
	 * This method calculates the Threshold Levels
	 *
	 * @param ps
	 *            : PoolSpaceUsageWidgetStat Object
	 * @return PoolSpaceUsageLevelIndicator Type
	 */
	private SpaceUsageLevelIndicator getPoolSpaceUsageLevel(PoolSpaceUsageWidgetStat ps, Pool p) {

		// Thresholds for what indicator to show in SpaceWidget
		// For storing the threshold levels
		NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class,
				PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_WARNING);
		// The threshold lookup is keyed by the code of a dummy pool event of the warning type, so
		// thresholds come from the per-pool event settings kept by poolService. Parsing failures
		// throw here and are absorbed by the caller's catch.
		Double warningThreshold = Double.valueOf(poolService.getThresholds(p, dummyEvent.getCode()));

		dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class,
				PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING);
		// The same lookup with the critical-warning event type.
		Double criticalThreshold = Double.valueOf(poolService.getThresholds(p, dummyEvent.getCode()));

		
		// A null percentage would throw on unboxing in the comparisons below. The caller's catch
		// then leaves that pool without an indicator.
		Double usedSize = ps.getUsedSizePercentage();
		SpaceUsageLevelIndicator spaceUsageLevel;
		// The fixed 98% ceiling is checked before the configurable thresholds, and critical before
		// warning, so the highest level wins. With warning 75 and critical 90: 99 gives
		// STORAGE_FULL, 92 gives CRITICAL, 80 gives WARNING and 50 gives NORMAL.
		if (usedSize >= 98) {
			spaceUsageLevel = SpaceUsageLevelIndicator.STORAGE_FULL;
		} else if (usedSize >= criticalThreshold) {
			spaceUsageLevel = SpaceUsageLevelIndicator.CRITICAL_THREASHOLD_REACHED;
		} else if (usedSize >= warningThreshold) {
			spaceUsageLevel = SpaceUsageLevelIndicator.WARNING_THREASHOLD_REACHED;
		} else {
			spaceUsageLevel = SpaceUsageLevelIndicator.NORMAL;
		}
		return spaceUsageLevel;
	}

	/**
	 * It returns space usage widget data.
	 *
	 * @return space usage widget  data.
	 */
	private HashMap<String, Object> getSpaceWidgetData() {
		// The result map holds the per-pool map and the array-wide total under the two keys set at
		// the end.
		HashMap<String, Object> dataToDashboard = new HashMap<>();
		// Running sums across all pools, used after the loop to derive array-wide saving
		// percentages and the reduction ratio.
		Double originalDataTotal = 0D;
		Double afterDedupDataTotal = 0D;
		Double afterCompressedDataTotal = 0D;

		// This reads the pool list directly from poolService, unlike findPools, which goes through
		// zaService.
		List<Pool> poolList = poolService.getLightPoolListHA(false);

		HashMap<String, PoolSpaceUsageWidgetStat> dataMap = new HashMap<>();

		SpaceUsageWidgetStat total = new SpaceUsageWidgetStat();
		// Once any pool is legacy RAID this stays true for the rest of the loop. Each pool's own
		// flag is set only for the pools that qualify.
		boolean legacyRaid = false;
		for (Pool p : poolList) {
			PoolSpaceUsageWidgetStat ps = new PoolSpaceUsageWidgetStat();
			ps.setPoolName(p.getPoolName());

			// Check for LegacyRaid
			if (p.getRedundancyType() != null && p.getRedundancyType().startsWith("raidz")) {

				// A raidz pool whose iraid value is not "on" (case-insensitive, null included)
				// counts as legacy RAID. Non-raidz pools are never flagged.
				if (!"on".equalsIgnoreCase(p.getIraid())) {
					legacyRaid = true;
					ps.setLegacyRaid(legacyRaid);
				}
			}

			// If the space lookup or indicator calculation fails, the error is logged and the pool
			// is still added with whatever values ps already holds.
			ZfsObjectSpaceInfo poolSpaceInfo = new ZfsObjectSpaceInfo();
			try {
				poolSpaceInfo = poolService.getPoolSpaceInfo(p);
				DashboardUtil.populatePoolSpaceUsageData(ps, poolSpaceInfo);
				// Both indicators are computed by the same method from the same used percentage,
				// so they always match.
				ps.setSpaceUsageLevelIndicator(getPoolSpaceUsageLevel(ps, p));
				ps.setMetaSpaceUsageLevelIndicator(getPoolSpaceUsageLevel(ps, p));
			} catch (Exception e) {
				logger.error("Unable to collect pool Space Info for pool {}", p.getPoolName());
			}

			// Keyed by pool name. A duplicate name would replace the earlier entry here while both
			// pools still add to the totals.
			dataMap.put(p.getPoolName(), ps);

			// Add to the total
			DashboardUtil.populateArraySpaceUsageData(total, ps);
			originalDataTotal += ps.getOriginalData();
			afterDedupDataTotal += ps.getDataAfterDeduplication();
			afterCompressedDataTotal += ps.getDataAftercompression();
		}

		// Now finally set the percentages and ratios
		total.setUsedSizePercentage(new Double(DataCollector.df.format(DashboardUtil.findPercent(total.getUsedSize(), total.getTotalSize()))));
		// Saving compares original data with data after dedup. With original 100 and after-dedup
		// 40, this is findPercent(60, 100).
		total.setSavingPercentage(new Double(DataCollector.df.format(DashboardUtil.findPercent(originalDataTotal - afterDedupDataTotal, originalDataTotal))));
		total.setCompressedDataPercentage(new Double(DataCollector.df.format(DashboardUtil.findPercent(originalDataTotal - afterCompressedDataTotal, originalDataTotal))));
		// The dedup share is the drop from after-compression to after-dedup, taken relative to the
		// original total. With 100, 70 and 40, this is findPercent(30, 100).
		total.setDedupedDataPercentage(new Double(DataCollector.df.format(DashboardUtil.findPercent(afterCompressedDataTotal - afterDedupDataTotal, originalDataTotal))));
		// Original divided by after-dedup, for example 100 / 40 = 2.5. When after-dedup is 0,
		// including when there are no pools, the ratio is 1 to avoid dividing by zero.
		total.setDataReductionRatio(new Double(DataCollector.df.format(afterDedupDataTotal != 0 ? originalDataTotal / afterDedupDataTotal : 1)));
		total.setLegacyRaid(legacyRaid);
		dataToDashboard.put("POOL_SPACE_USAGE_DATA", dataMap);
		dataToDashboard.put("ARRAY_SPACE_USAGE_DATA", total);
		return dataToDashboard;
	}

	/**
	 * It returns count of unread alerts.
	 *
	 * @return count of unread alerts.
	 */
	@RemotingInclude
	@Secured("auth#")
	public Integer getUnreadAlertCount() {
		// The cast assumes the injected DAO also implements JdbcSystemEventLogDaoIF. Any other
		// implementation throws ClassCastException.
		return ((JdbcSystemEventLogDaoIF)this.systemEventLogDaoIF).getUnreadErrorCount(false);
	}

	/**
	 * It returns system specific widget.
	 *
	 * @return system specific widget.
	 */
	private HashMap<String, Object> computeSystemWidgetData() {
		SystemWidgetData sysWidgetData = new SystemWidgetData();
		// Computed once here; it decides which controller fills the A and B slots in both
		// assignment blocks below.
		boolean localControllerA = isControllerA();

		// The security context and class loader are captured on the request thread. supplyAsync
		// without an executor runs on the common ForkJoinPool, whose threads do not carry them.
		SecurityContext securityContext = SecurityContextHolder.getContext();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		CompletableFuture<PeerHostDetails> peerHostDetailsCompletableFuture = null;

		// The peer task is only started on HA systems. Otherwise the future stays null and the
		// peer branches below are skipped.
		if (haSupported()) {
			// The worker installs the caller's context for the lookup and clears both in finally,
			// so a pooled thread is not left holding this user's security context.
			peerHostDetailsCompletableFuture =  CompletableFuture.supplyAsync(() ->{
				Thread.currentThread().setContextClassLoader(classLoader);
				SecurityContextHolder.setContext(securityContext);
				try {
					return getPeerHostDetails();
				} finally {
					SecurityContextHolder.clearContext();
					Thread.currentThread().setContextClassLoader(null);
				}
			});
		}

		// Appliance disks are always loaded in parallel with the local lookups below. The result
		// is joined near the end.
		CompletableFuture<Appliance> applianceCompletableFuture = CompletableFuture.supplyAsync(() -> {
			//setting the classloader and security context if custom thread pool is used
			Thread.currentThread().setContextClassLoader(classLoader);
			SecurityContextHolder.setContext(securityContext);

			try {
				return diskService.getApplianceDisks(IncludeType.ALL);
			} finally {
				SecurityContextHolder.clearContext();
				Thread.currentThread().setContextClassLoader(null);
			}
		});

		// Empty defaults are kept if the host configuration lookup fails. Only the error is
		// logged.
		String localHostName = "";
		String localHostAddress = "";
		try {
			SystemHost systemHost= networkService.getHostConfiguration().getSystemHost();
			localHostName = systemHost.getHostName();
			localHostAddress = systemHost.getIpAddress();
		} catch(Exception e) {
			logger.error("Error in getting host details");
		}
		// getUptime never throws and returns "N/A" on failure, so trim is always safe here.
		String localUpTime = this.getUptime().trim();
		String localIpmiIp = ipmiService.getIpmiIp(true);
		Appliance localApplianceInfo = haService.getApplianceInfo(true);

		String localApplianceInfoChassisId = localApplianceInfo.getChassisId();
		String localApplianceInfoNodeId = localApplianceInfo.getNodeId();
		String localZebiGuid = localApplianceInfo.getZebiGuid();

		String peerHostName = "";
		String peerHostAddress = "";
		String peerUpTime = "";
		String peerIpmiIp = "";
		String peerApplianceInfoChassisId = "";
		String peerApplianceInfoNodeId = "";
		String peerZebiGuid = "";

		// Peer details are fetched here synchronously as well. On HA systems the fields set in
		// this block are set again below from the asynchronous result.
		if(haSupported()) {
			peerHostName = clusterService.getPeerHostName();
			peerHostAddress = clusterService.getPeerHostAddress();
			// Each peer lookup fails on its own, so one unreachable source only replaces its own
			// field with "<Not available>".
			try {
				peerUpTime = haService.getPeerUptime(false).trim();
			} catch(Exception e) {
				peerUpTime = "<Not available>";
				logger.error("Unable to fetch peer Up time.");
			}
			try {
				peerIpmiIp = ipmiService.getIpmiIp(false);
			} catch(Exception e) {
				peerIpmiIp = "<Not available>";
				logger.error("Unable to fetch the peer BMC IP.");
			}
			try {
				Appliance peerApplianceInfo = haService.getApplianceInfo(false);
				peerApplianceInfoChassisId = (peerApplianceInfo != null) ? peerApplianceInfo.getChassisId() : "";
				peerApplianceInfoNodeId = (peerApplianceInfo != null)? peerApplianceInfo.getNodeId() : "";
				peerZebiGuid = (peerApplianceInfo != null)? peerApplianceInfo.getZebiGuid() : "";
			} catch (Exception e) {
				peerApplianceInfoChassisId = "<Not available>";
				logger.error("Unable to fetch peer Appliance info.");
			}

			// Slot A always shows controller A. When the local node is controller A it fills A and
			// the peer fills B; otherwise the two are swapped.
			if (localControllerA) {
				sysWidgetData.setHostA(localHostName);
				sysWidgetData.setHostB(peerHostName);
				sysWidgetData.setUpTimeA(localUpTime);
				sysWidgetData.setUpTimeB(peerUpTime);
				sysWidgetData.setIpmiIpA(localIpmiIp);
				sysWidgetData.setIpmiIpB(peerIpmiIp);
				sysWidgetData.setChassisSerialA(localApplianceInfoChassisId);
				sysWidgetData.setChassisSerialB(peerApplianceInfoChassisId);
				sysWidgetData.setNodeSerialA(localApplianceInfoNodeId);
				sysWidgetData.setNodeSerialB(peerApplianceInfoNodeId);
				sysWidgetData.setHostIPA(localHostAddress);
				sysWidgetData.setHostIPB(peerHostAddress);
			} else { //mirror controller B to A
				sysWidgetData.setHostA(peerHostName);
				sysWidgetData.setHostB(localHostName);
				sysWidgetData.setUpTimeA(peerUpTime);
				sysWidgetData.setUpTimeB(localUpTime);
				sysWidgetData.setIpmiIpA(peerIpmiIp);
				sysWidgetData.setIpmiIpB(localIpmiIp);

				sysWidgetData.setChassisSerialA(peerApplianceInfoChassisId);
				sysWidgetData.setChassisSerialB(localApplianceInfoChassisId);
				sysWidgetData.setNodeSerialA(peerApplianceInfoNodeId);
				sysWidgetData.setNodeSerialB(localApplianceInfoNodeId);
				sysWidgetData.setHostIPA(peerHostAddress);
				sysWidgetData.setHostIPB(localHostAddress);
			}
		} else {
			// Without HA only the A slots are filled and the B slots stay unset.
			sysWidgetData.setHostA(localHostName);
			sysWidgetData.setUpTimeA(localUpTime);
			sysWidgetData.setIpmiIpA(localIpmiIp);
			sysWidgetData.setChassisSerialA(localApplianceInfoChassisId);
			sysWidgetData.setNodeSerialA(localApplianceInfoNodeId);
			sysWidgetData.setHostIPA(localHostAddress);
		}

		// The array management IP is set only on HA systems.
		if(haSupported()) {
			sysWidgetData.setArrayManagementIP(clusterService.getArrayManagementAddress());
		}
		sysWidgetData.setArrayGUID(clusterService.getManagementGuid(false));
		sysWidgetData.setArrayManagementHostName(this.getDisplayHostname());
		sysWidgetData.setHostname(localHostName);
		sysWidgetData.setHostIP(clusterService.getLocalHostAddress());

		String loggedInUserName = authService.getLoggedInUserName();
		sysWidgetData.setLoggedInUserName(loggedInUserName);
		// This uptime is not trimmed, unlike the per-controller values above.
		String upTime = this.getUptime();
		sysWidgetData.setUptime(upTime);

		// The future is non-null only when haSupported was true at the start, so this check also
		// covers haSupported changing between calls.
		if(haSupported() && peerHostDetailsCompletableFuture != null) {
			sysWidgetData.setArrayManagementIP(clusterService.getArrayManagementAddress());

			try {
				// Blocks until the peer task ends. getPeerHostDetails catches its own uptime, IPMI
				// and appliance failures, but errors from the cluster-service calls surface here
				// as ExecutionException.
				PeerHostDetails peerHostDetails = peerHostDetailsCompletableFuture.get();

				if (localControllerA) {
					sysWidgetData.setHostA(localHostName);
					sysWidgetData.setHostB(peerHostDetails.peerHostName);
					sysWidgetData.setUpTimeA(localUpTime);
					sysWidgetData.setUpTimeB(peerHostDetails.peerUpTime);
					sysWidgetData.setIpmiIpA(localIpmiIp);
					sysWidgetData.setIpmiIpB(peerHostDetails.peerIpmiIp);
					sysWidgetData.setChassisSerialA(localApplianceInfoChassisId);
					sysWidgetData.setChassisSerialB(peerHostDetails.peerApplianceInfoChassisId);
					sysWidgetData.setNodeSerialA(localApplianceInfoNodeId);
					sysWidgetData.setNodeSerialB(peerHostDetails.peerApplianceInfoNodeId);
					sysWidgetData.setHostIPA(localHostAddress);
					sysWidgetData.setHostIPB(peerHostDetails.peerHostAddress);
				} else { //mirror controller B to A
					sysWidgetData.setHostA(peerHostDetails.peerHostName);
					sysWidgetData.setHostB(localHostName);
					sysWidgetData.setUpTimeA(peerHostDetails.peerUpTime);
					sysWidgetData.setUpTimeB(localUpTime);
					sysWidgetData.setIpmiIpA(peerHostDetails.peerIpmiIp);
					sysWidgetData.setIpmiIpB(localIpmiIp);
					sysWidgetData.setChassisSerialA(peerHostDetails.peerApplianceInfoChassisId);
					sysWidgetData.setChassisSerialB(localApplianceInfoChassisId);
					sysWidgetData.setNodeSerialA(peerHostDetails.peerApplianceInfoNodeId);
					sysWidgetData.setNodeSerialB(localApplianceInfoNodeId);
					sysWidgetData.setHostIPA(peerHostDetails.peerHostAddress);
					sysWidgetData.setHostIPB(localHostAddress);
				}
			}  catch (InterruptedException | ExecutionException e) {
				logger.error("Failed to fetch peer host details", e);
				// A failed peer lookup fails the whole widget request; the appliance future is not
				// joined in that case.
				throw new ZebiException("Failed to fetch peer host details", e);
			}

		} else {
			sysWidgetData.setHostA(localHostName);
			sysWidgetData.setUpTimeA(localUpTime);
			sysWidgetData.setIpmiIpA(localIpmiIp);
			sysWidgetData.setChassisSerialA(localApplianceInfoChassisId);
			sysWidgetData.setNodeSerialA(localApplianceInfoNodeId);
			sysWidgetData.setHostIPA(localHostAddress);
		}

		Appliance appliance;
		try {
			// Waits for the disk task. Its failure also aborts the widget with ZebiException.
			appliance = applianceCompletableFuture.get();
		} catch (InterruptedException | ExecutionException e) {
			logger.error("Failed to load appliance");
			throw new ZebiException("Failed to load appliances", e);
		}
		sysWidgetData.setChassisModel(appliance.getChassisModel());
		sysWidgetData.setChassisRevision(appliance.getChassisRevision());
		sysWidgetData.setChassisSerial(appliance.getChassisSerial());
		sysWidgetData.setNodeSerial(appliance.getNodeId());
		sysWidgetData.setChassisId(appliance.getChassisId());
		// The single IPMI field always carries the local controller's address, whatever the A/B
		// order.
		sysWidgetData.setIpmiIp(localIpmiIp);

		// These setters run only after the appliance future has been joined, because setDiskInfo
		// needs its disk lists.
		setDiskInfo(sysWidgetData, appliance);

		setCPUInfo(sysWidgetData);

		setMemoryInfo(sysWidgetData);

		setZebiVersionInfo(sysWidgetData);

		sysWidgetData.setTdpsVersion(tdpsService.getTDPSInstallerVersion());
		sysWidgetData.setMaintenanceMode(isMaintenanceModeEnabled());
		HashMap<String, Object> dataToDashboard = new HashMap<>();
		dataToDashboard.put("SYSTEM_INFO_WIDGET_DATA", sysWidgetData);
		return dataToDashboard;
	}

	/**
	 * Runs on the asynchronous worker with the caller's context installed. It repeats the
	 * synchronous peer lookups: each failure only sets that field to "<Not available>", while
	 * cluster-service failures propagate.
	 */
	private PeerHostDetails getPeerHostDetails(){
		String peerHostName = "";
		String peerHostAddress = "";
		String peerUpTime = "";
		String peerIpmiIp = "";
		String peerApplianceInfoChassisId = "";
		String peerApplianceInfoNodeId = "";
		String peerZebiGuid = "";

		peerHostName = clusterService.getPeerHostName();
		peerHostAddress = clusterService.getPeerHostAddress();

		try {
			peerUpTime = haService.getPeerUptime(false).trim();
		} catch(Exception e) {
			peerUpTime = "<Not available>";
			logger.error("Unable to fetch peer Up time.");
		}
		try {
			peerIpmiIp = ipmiService.getIpmiIp(false);
		} catch(Exception e) {
			peerIpmiIp = "<Not available>";
			logger.error("Unable to fetch the peer KVM ip.");
		}

		try {
			Appliance peerApplianceInfo = haService.getApplianceInfo(false);
			peerApplianceInfoChassisId = (peerApplianceInfo != null) ? peerApplianceInfo.getChassisId() : "";
			peerApplianceInfoNodeId = (peerApplianceInfo != null)? peerApplianceInfo.getNodeId() : "";
			peerZebiGuid = (peerApplianceInfo != null)? peerApplianceInfo.getZebiGuid() : "";
		} catch (Exception e) {
			peerApplianceInfoChassisId = "<Not available>";
			logger.error("Unable to fetch peer Appliance info.");
		}

		// Only the six fields the widget uses are returned.
		return new PeerHostDetails(peerHostName,  peerHostAddress,  peerUpTime,  peerIpmiIp,  peerApplianceInfoChassisId,  peerApplianceInfoNodeId);
	}

	/**
	 * Immutable holder that carries the peer lookup results from the worker thread back to
	 * computeSystemWidgetData through the future.
	 */
	private static class PeerHostDetails{
		public final String peerHostName;
		public final String peerHostAddress;
		public final String peerUpTime;
		public final String peerIpmiIp;
		public final String peerApplianceInfoChassisId;
		public final String peerApplianceInfoNodeId;


		public PeerHostDetails(String peerHostName, String peerHostAddress, String peerUpTime, String peerIpmiIp
				, String peerApplianceInfoChassisId, String peerApplianceInfoNodeId) {
			this.peerHostName = peerHostName;
			this.peerHostAddress = peerHostAddress;
			this.peerUpTime = peerUpTime;
			this.peerIpmiIp = peerIpmiIp;
			this.peerApplianceInfoChassisId = peerApplianceInfoChassisId;
			this.peerApplianceInfoNodeId = peerApplianceInfoNodeId;
		}

	}

	/**
	 * Set the zebi version.
	 *
	 * @param sysWidgetData system specific widget.
	 */
	private void setZebiVersionInfo(SystemWidgetData sysWidgetData) {
		sysWidgetData.setZebiVersion(ZebiVersion.getZebiDisplayVersion());
		// The build number is always reported as "UNKNOWN".
		sysWidgetData.setZebiBuildNumber("UNKNOWN");
	}

	/**
	 * Set the momory information to system widget data.
	 *
	 * @param sysWidgetData system specific widget.
	 */
	private void setMemoryInfo(SystemWidgetData sysWidgetData) {
		// The memory and CPU text is taken from ServiceStateMaintainer as formatted and stored
		// unchanged.
		String memoryInfo = ssm.getMemoryInfo(true);
		sysWidgetData.setMemoryInfo(memoryInfo);
	}

	/**
	 * Set CPU information to system widget data.
	 *
	 * @param sysWidgetData system specific widget.
	 */
	private void setCPUInfo(SystemWidgetData sysWidgetData){
		String cpuInfo = ssm.getCPUInfo(true);
		sysWidgetData.setCpuInfo(cpuInfo);
	}

	/**
	 *  Set disk information into system widget data.
	 *
	 * @param sysWidgetData system specific widget.
	 * @param appliance Appliance information consisting disk information.
	 */
	private void setDiskInfo(SystemWidgetData sysWidgetData, Appliance appliance) {
		// A new list is filled so the appliance's own lists are not changed. Order: appliance
		// disks, then unknown disks, then each JBOD's disks in turn.
		List<Disk> diskList = new ArrayList<>();
		diskList.addAll(appliance.getDiskList());
		diskList.addAll(appliance.getUnknownDiskList());
		for (JBOD jbod : appliance.getJbodList()) {
			diskList.addAll(jbod.getDiskList());
		}
		// One storage summary string is built from the combined list.
		String storageInfo = diskService.getStorageInfo(diskList);
		sysWidgetData.setStorageInfo(storageInfo);
	}

	/**
	 * It returns up time information.
	 *
	 * @return up time information.
	 */
	private String getUptime() {
		// Returned unchanged on a non-zero exit status, null or empty output, or any exception
		// while parsing.
		String upTime = "N/A";
		try {
			String output = ce.executeCBCommandString("getUptimeDetails", "misc.pl");
			// The exit status is read right after the command, so it reflects this command's run.
			int exitStatus = ce.getExitStatus();
			if (exitStatus != 0 || output == null || output.length() < 1) {
				return upTime;
			}
			// Only the text before the first comma is kept, and then everything after the first
			// "up". For example, "x up 5 days, 3 users" gives " 5 days". If "up" is missing,
			// indexOf is -1 and only the first character is dropped.
			String[] cArray = output.split(",");
			String up = cArray[0];

			int indexOfUp = up.indexOf("up");
			upTime = up.substring(indexOfUp + 2, up.length());
		} catch (Exception e) {
			// Exceptions are swallowed; upTime is assigned only after substring succeeds, so it is
			// still "N/A" here.
			;
		}

		return upTime;
	}

	@RemotingInclude
    public void setMaintenanceMode(boolean enable) {
	    // The local node is changed first, with the same true flag the local lookups use. A local
	    // failure propagates and the peer is not tried. A peer failure is ignored, so the local
	    // change stands.
	    haService.setMaintenanceMode(true, enable);
	    if (this.haSupported()) {
	        try {
	            haService.setMaintenanceMode(false, enable);
	        } catch (Exception e) {
	            // Failure on the peer is ignored.
	        }
	    }
    }

	@Secured({ "method#ha#update", "method#hardware#reboot" })
	public void updateMaintenanceMode(boolean enable) {
		// The flag is stored as "true" or "false", and the set time in epoch milliseconds is
		// written on both enable and disable.
		systemDao.setSystemProperty("maintenance_mode", String.valueOf(enable));
		systemDao.setSystemProperty("maintenance_mode_set_time", String.valueOf(System.currentTimeMillis()));

		Map<String, String> eventDescriptionParameters = new HashMap<>();
        // The node name fills the "<node_name>" placeholder in the event description.
        eventDescriptionParameters.put("<node_name>", sysInfoService.getLocalHostName());

        // The same event data text is sent for both enabling and disabling.
        IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF("Emails will not be sent during maintenance.");

		IntelliFlashEventTypeIF intelliFlashEventTypeIF;
		if (enable) {
            intelliFlashEventTypeIF = IntelliFlashEventTypeIF.MAINTENANCE_MODE_ENABLED;
            logger.info("Maintenance mode is enabled. Emails will not be sent during maintenance. ");
		} else {
		    intelliFlashEventTypeIF = IntelliFlashEventTypeIF.MAINTENANCE_MODE_DISABLED;
        }

        // Each event gets a fresh random UUID, with this service's collector name as its source.
        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), "",
                this.getCollectorName(),
                eventDescriptionParameters);

        // The event is sent after both properties are written, so a failure while sending leaves
        // the new mode stored.
        eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData,
                intelliFlashEventDataIF);
    }

	/**
	 * Implementation to find name of the collector.
	 *
	 * @return name of the collector.
	 */
	private String getCollectorName() {
        // Returns the constant that identifies this service as the source of its events.
        return COLLECTOR_NAME;
    }

	public boolean isMaintenanceModeEnabled() {
		// A missing property or any value other than "true" (case-insensitive) reads as disabled.
		return Boolean.valueOf(systemDao.getSystemProperty("maintenance_mode"));
	}

	public Long getMaintenanceModeSetTime() {
		String maintenanceModeSetTime = systemDao.getSystemProperty("maintenance_mode_set_time");
		// Returns null when no time was ever recorded; a stored non-numeric value throws
		// NumberFormatException.
		if (StringUtil.isEmpty(maintenanceModeSetTime)) {
			return null;
		}
		return Long.parseLong(maintenanceModeSetTime);
	}

	/**
	 * It returns last login time of user.
	 *
	 * @return last login time of user.
	 */
	@RemotingInclude
	@Secured("auth#")
	public Date getLastLoginTime() {
		// Looks up the last login of the currently authenticated user; null is returned unchanged
		// when the account service has no record.
		String loggedInUserName = authService.getLoggedInUserName();
		return userAccountService.getLastLoginTime(loggedInUserName);
	}

	/**
	 * It returns user details such as role name, time at which user last logged in, user name and domain.
	 *
	 * @return user details.
	 */
	@RemotingInclude
	@Secured("auth#")
	public String[] getUserDetails() {
		// The result array is always [roles, lastLogin, userName, domain, uses2FA], and clients
		// rely on this order.
		String loggedInUserName = authService.getLoggedInUserName();
		Date lastLoginTime = userAccountService.getLastLoginTime(loggedInUserName);
		// A missing last login time becomes an empty string instead of null.
		String lastLogin = lastLoginTime == null ? "" : lastLoginTime.toString();
		String loggedInDomain = "";
		UserAccount currentUserAccount = this.userAccountService._findByName(loggedInUserName);
		String isUsing2FA = "false";
		// 2FA is reported if the local account has it enabled, or, for external groups, if the
		// LDAP root user record has it enabled.
		if (Objects.nonNull(currentUserAccount) && currentUserAccount.getIsUsing2FA()) {
			isUsing2FA = "true";
		}
		List<String> roleString = null;
		AuthenticationDetails userDetails = authService.getLoggedInUserDetail();
		// External-group users take roles and domain from the authentication details; everyone
		// else gets role names from roleService and an empty domain.
		if (userDetails.getUserAccountType() == UserAccount.Type.EXTERNAL_GROUP) {
			roleString = userDetails.getRoleString();
			loggedInDomain = userDetails.getLdapDomain();
			LdapRootUsers ldapUser = ldapRootUserService._findByName(loggedInUserName);
			if (Objects.nonNull(ldapUser) && ldapUser.getIsUsing2FA()) {
				isUsing2FA = "true";
			}
		} else {
			List<Role> byUserAccount = roleService._findByUserAccount(currentUserAccount);
			roleString = new ArrayList<String>();
			for (Role role : byUserAccount) {
				roleString.add(role.getName());
			}
		}
		// The roles are sent as the list's toString form, for example "[admin, ops]".
		String roles = roleString.toString();
		return new String[] { roles, lastLogin, loggedInUserName, loggedInDomain, isUsing2FA };
	}


	@RemotingInclude
	@Secured("auth#")
	/**
	 * This method fetches the Display Hostname, allowing for support of Custom Hostnames.
	 *
	 * @return hostname
	 */
	public String getDisplayHostname(){
		// Returns the array hostname from the network service, which the system widget also uses
		// as the management host name.
		return networkService.getArrayHostname();
	}

}
