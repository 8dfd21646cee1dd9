package com.selsario.skywalk.monitoring.service;

import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Base Interface for any RRD based Data Collector that require stateless ( consistent ) caching management
 * i.e. Predefined durations etc ...
 */
public interface IRRDDataCollectorInterface {

    /**
     * Together with start and enabled, this is the lifecycle contract every RRD-based collector
     * implements.
     */
    void stop();

    boolean enabled();

    void start();

    void stopMonitoringSpecificPool( String poolId );

    HashMap<AnalyticsKey, Double> getLastKnownValues();

    long getLastUpdatedTime();

    void updateLastKnownValues( HashMap<AnalyticsKey, Double> lastKnownValues );

    void clearAndUpdateLastKnownValues( HashMap<AnalyticsKey, Double> lastKnownValues );

    void cleanupOldAnalytics( int backupThresholdInHours );

    void flushAnalyticsDataToRRD( String poolId );

    /**
     * Reads and writes use separate executors, and shutdownWorkerThreadPool is the single call
     * that shuts them down.
     */
    ExecutorService getWriteWorkerThreadPool();

    ExecutorService getReadWorkerThreadPool();

    void shutdownWorkerThreadPool();

    /**
     * Associated Data Miner is expected to aggregate current snapshot values of local and its peer
     * controllers based on its mechanism.
     * 
     * @param localSnapMetricValues
     * @param PeerSnapMetricValues
     */
    HashMap<AnalyticsKey, Double> mergeLatestValuesOfBothControllers(
        HashMap<AnalyticsKey, Double> localSnapMetricValues,
        HashMap<AnalyticsKey, Double> PeerSnapMetricValues );

    /**
     * Collects and Aggregates Last known Values for the consumer
     *
     * @throws Exception
     */
    GenericAnalyticsResult fetchDataFromRRD( AnalyticsKey[] keys, long startTime, long endTime, boolean readFromCache,
        int archiveNumber ) throws Exception;

    /**
     * Each AnalyticsKey maps to its own String-keyed map of double[] series taken from one
     * combined result.
     */
    Map<AnalyticsKey, Map<String, double[]>> splitGenericResultDataByKey( GenericAnalyticsResult result );

    GenericAnalyticsResult mergeRangeDataFromBothControllers( GenericAnalyticsResult localPoolResult,
        GenericAnalyticsResult peerPoolResult );

    Set<String> getIgnoreDatasources();

    /**
     * The returned number is the archiveNumber that fetchDataFromRRD and getSamplingFrequency
     * take.
     */
    int determineArchiveNumber( long startTime, long endTime );

    int getSamplingFrequency( int archiveNum );

    boolean isSysAnalytics();

    /**
     * This takes an extra adjustedTime beside the range, unlike getNormalizedTrailingCache.
     */
    GenericAnalyticsResult getNormalizedAdjustedTrailingCache( long startTime, long endTime, long adjustedTime );

    /**
     * @param startTime start time
     * @param endTime   end time
     */
    GenericAnalyticsResult getNormalizedTrailingCache( long startTime, long endTime );

}
