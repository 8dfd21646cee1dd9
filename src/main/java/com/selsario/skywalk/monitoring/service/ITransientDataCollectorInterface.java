package com.selsario.skywalk.monitoring.service;

import com.selsario.skywalk.monitoring.dto.results.GenericAnalyticsResult;

/**
 * Base Interface for any Data Collector that need not have to manage consistent ( stateless ) caching duration ...
 */
public interface ITransientDataCollectorInterface {

    /**
     * Unlike the RRD contract, this one has no cache, pool or archive management; data is fetched
     * on demand through getData.
     */
    void stop();

    boolean enabled();

    void start();

    /**
     * Collects and Aggregates Last known Values for the consumer
     */
    GenericAnalyticsResult getData();

    /**
     * Collects and Aggregates Last known Values for the consumer
     *
     * @param startTime start time
     * @param endTime   end time
     */
    GenericAnalyticsResult getData( long startTime, long endTime );

    /**
     * Associated Data Miner is expected to aggregate current snapshot values of local and its peer
     * controllers based on its the consumer mechanism.
     *
     * @param localPoolResult
     * @param peerPoolResult
     */
    GenericAnalyticsResult mergeRangeDataFromBothControllers( GenericAnalyticsResult localPoolResult,
        GenericAnalyticsResult peerPoolResult );

}
