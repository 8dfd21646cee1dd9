package com.selsario.skywalk.analytic.service;

import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityHistoryStats;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityHistoryStatsForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityStats;
import com.selsario.skywalk.monitoring.dto.results.SyncRepMonitoredEntityStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Zebi RRD Analytics service for using data from RRD files.
 */
public interface IZebiAnalyticService {
	/**
	 * Fetch latest data from RRD files for active protocols, 
	 * active Pool, Project, and Dataset.
	 *
	 * @param controllersCombinedInfo   boolean
	 * @param poolName  user pool name
	 * @return result
	 */
	public HashMap<AnalyticsKey, Double> getLastestValues(String poolName, boolean controllersCombinedInfo);
	/**
	 * Get historic data from RRD files for multiple subscriptions with time interval and resolution (seconds).
	 *
	 * @param subscriptions  string list of subscriptions
	 * @param startTime -starttime of the data
	 * @param endTime - entTime of the data
	 * @param isSampled   boolean based on user
	 * @param isCumulative   boolean based on subscription
	 * @param resolution of data
	 * @return result
	 */
	public GenericAnalyticsResult getDataFromRRDFiles(AnalyticsKey[] subscriptions, String poolName,
			long startTime, long endTime, boolean isSampled, boolean isCumulative, int resolution,boolean includeTransient) throws Exception;


	/**
	 * get all active entities by having last values post cut off time
	 * @param poolName
	 * @param cutoff
	 * @param isSampled
	 * @param isCumulative
	 * @param projectName
	 * @return
	 */
	public List<AnalyticsKey> getActiveEntitesBasedOnTime(String poolName, long cutoff, boolean isSampled, boolean isCumulative, String projectName);

	/**
	 * get all active entities by having last values post cut off time
	 * @param entity transient UI entity
	 * @param cutoffInMins cutoff in mins to fetch data
	 * @return
	 */
	public List<UserDataAnalyticsEntity> getActiveUserDataEntitiesBasedOnTime(UserDataAnalyticsEntity entity, long cutoffInMins);

	/**
	 * api to fetch protocol totals values given protocols
	 * @param protocols
	 * @return
	 */
	public HashMap<ProtocolType, MonitoredEntityStats> fetchProtocolTotals(List<ProtocolType> protocols, boolean isSampled);

	/**
	 * api to fetch pool totals of type by providing entities and pool type
	 * @param protocols
	 * @param poolName
	 * @return
	 */
	public HashMap<String, MonitoredEntityStats> fetchPoolTotals(List<ProtocolType> protocols, String poolName, boolean isSampled);

	/**
	 * fetch project totals for list of protocol under the pool
	 * @param protocols
	 * @param poolName
	 * @param projectName
	 * @param isSampled
	 * @return
	 */
	public HashMap<String, MonitoredEntityStats> fetchProjectTotals(List<ProtocolType> protocols, String poolName, String projectName, boolean isSampled);

	/**
	 * fetch dataset totals for list of protocol for the requested project
	 * @param protocols
	 * @param poolName
	 * @param projectName
	 * @param datasetsName
	 * @param isSampled
	 * @return
	 */
	public HashMap<String, MonitoredEntityStats> fetchDatasetTotals(List<ProtocolType> protocols, String poolName, String projectName, String datasetsName, boolean isSampled);

	/**
	 * fetch latest data for entities provided in the input
	 * @param entities
	 * @param isSampled
	 * @return
	 */
	public Map<UserDataAnalyticsEntity, Object> fetchLatestDataForEntities(UserDataAnalyticsEntity[] entities, boolean isSampled);

	/**
	 * fetch historical data for entities provided in the input
	 * @param entities
	 * @param isSampled
	 * @param startTime
	 * @param endTime
	 * @param resolution
	 * @param includeTransient
	 * @return
	 */
	public Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> fetchHistoricalDataForEntities(UserDataAnalyticsEntity[] entities, boolean isSampled, long startTime, long endTime, int resolution, boolean includeTransient);


	/***
	 * dynamic historical api - get the historical data for any override as needed
	 * @param poolName
	 * @param keys
	 * @param startTime
	 * @param endTime
	 * @param isSampled
	 * @param addTransientImpactData
	 * @return
	 * @throws Exception
	 */
	public GenericAnalyticsResult getHistoricalGenericAnalytics(String poolName, AnalyticsKey[] keys, long startTime, long endTime,
			boolean isSampled, boolean addTransientImpactData) throws Exception;

	/**
	 * get the transient data alone
	 * @param poolName
	 * @param isSampled
	 * @return
	 */
	public GenericAnalyticsResult getTransientAnalytics(String poolName, boolean isSampled);

	/**
	 * get the transient data alone
	 * @param poolName
	 * @param startTime
	 * @param endTime
	 * @param isSampled
	 * @return
	 */
	public GenericAnalyticsResult getTransientAnalytics(String poolName, long startTime, long endTime, boolean isSampled);

	/**
	 * set of protocols per pool cache
	 * @param runBeforeProcess  update when true
	 * @return
	 */
	public Set<ProtocolType> getAllProtocolsOfAllPools(boolean runBeforeProcess);

	/**
	 * provide filtered set of protocol per pool from cache
	 * @param poolName
	 * @return
	 */
	public Set<ProtocolType> getAllProtocolsOfPool(String poolName, boolean runBeforeProcess);

	/**
	 * fetch VM totals for list of protocol under the pool
	 * @param protocols
	 * @param poolName
	 * @param isSampled
	 * @return
	 */
	public HashMap<String, MonitoredEntityStats> fetchVMTotals(List<ProtocolType> protocols, String poolName, boolean isSampled);

	/**
	 * API for kpi view of system historical analytics
	 * @param types
	 * @param startTime
	 * @param endTime
	 * @param isSampled
	 * @return
	 */
	public Map<SystemAnalyticsType, GenericAnalyticsResult> getCachedSystemAnalyticsHistory(List<SystemAnalyticsType> types,
			long startTime, long endTime, long seconds,
			boolean isSampled);

	/**
	 * Cached counterpart of getCachedSystemAnalyticsHistory for user data: pools, projects and
	 * datasets are passed as parallel name arrays and results are keyed per
	 * UserDataAnalyticsEntity. The seconds value is taken alongside startTime and endTime.
	 */
	public Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> getCachedDataAnalyticsHistory(
			String[] pools, String[] projects, String[] datasets,
			long startTime, long endTime, long seconds,
			boolean isSampled);

	/* API implementation for replication kpi */
	public Map<UserDataAnalyticsEntity, Object> fetchLatestDataForEntitiesForSyncRep(UserDataAnalyticsEntity[] entities,
			boolean isSampled);

    /**
     * Sync-replication variant of fetchPoolTotals. It takes no protocol list and returns
     * SyncRepMonitoredEntityStats keyed by name.
     */
    public HashMap<String, SyncRepMonitoredEntityStats> fetchPoolTotalsForSyncRep(String poolName, boolean isSampled);

    /**
     * Sync-replication variant of fetchProjectTotals, scoped to one project under the pool, with
     * no protocol list.
     */
    public HashMap<String, SyncRepMonitoredEntityStats> fetchProjectTotalsForSyncRep(String poolName, String projectName, boolean isSampled);

    /**
     * Sync-replication variant of fetchDatasetTotals, scoped to one dataset of the given project
     * and pool.
     */
    public HashMap<String, SyncRepMonitoredEntityStats> fetchDatasetTotalsForSyncRep(String poolName, String projectName, String datasetName, boolean isSampled);

    /**
     * Sync-replication variant of fetchHistoricalDataForEntities. In place of includeTransient it
     * takes includeRemoteBacklog, and it returns MonitoredEntityHistoryStatsForSyncRep per entity.
     */
    public Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStatsForSyncRep> fetchHistoricalDataForEntitiesForSyncRep(UserDataAnalyticsEntity[] entities,
            boolean isSampled,
            long startTime, long endTime, int resolution, boolean includeRemoteBacklog);
}
