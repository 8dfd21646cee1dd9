package com.selsario.skywalk.analytic.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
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
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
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
    private ServiceManager serviceManager;

    /*
     * Gets historical user data from all nodes , merges and returns the result.
     */
    public MultiTimestampResultContainer getHistoricalUserDataAnalytics(UserDataAnalyticsQueryForGraph uq, boolean checkCacheFlush, boolean fiveSecondArchive) throws Exception {
        UserDataAnalyticsEntity[] udaeArray = uq.getBunchedEntities();
        // A null or empty entity list is rejected before any validation or fetch.
        if (udaeArray == null || udaeArray.length < 1) {
            throw new ZebiException("At least one entity should be specified.");
        }
        // validate udaeArray
        this.validateUserDataAnalyticsEntities(udaeArray);

        // Convert TimeRangeSeedData to other timerange requests if necessary
        if (uq.getTimeRangeType().equals(TimeRangeType.LATEST_SEED_DATA)) {
            // The seed-data range is turned into explicit start and end times here, so the values
            // read below are already set.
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
            // Whether a flush is needed depends only on the end time; with checkCacheFlush false
            // it is never attempted.
            cacheFlushNeeded = determineNeedForCacheFlush(endTimeInMillis);
        }
        
        int archiveNumber = 0;
        // The archive number and its sampling frequency always come from the NFS collector, and
        // they are applied to every requested entity, whatever its protocol or aggregation type.
        IRRDDataCollectorInterface dci = this.getDataCollectorInstance("zebi-nfs-monitor");
        // Archive 0 is kept when the five-second archive is forced; otherwise the archive is
        // picked from the length of the requested range.
        if (!fiveSecondArchive) {
            archiveNumber = dci.determineArchiveNumber(startTimeInMillis, endTimeInMillis);
        }
        long currentTimeInMillis = System.currentTimeMillis();
        int samplingFrequencyForSelectedArchive = dci.getSamplingFrequency(archiveNumber);

        // Keep the end time at least two sampling intervals behind now
        if (endTimeInMillis >= (currentTimeInMillis - samplingFrequencyForSelectedArchive * 2 * 1000L)) {
            // Example: if the selected archive samples every 300 seconds, the end time is pulled
            // back to now minus 600000 ms. The start time is not adjusted, and the merge below
            // receives this clamped end time.
            endTimeInMillis = currentTimeInMillis - samplingFrequencyForSelectedArchive * 2 * 1000L;
        }
        
        // Local data is fetched before peer data, and both use the same clamped range and archive,
        // so the two result sets line up when merged.
        Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> localResults = this.fetchHistoricalDataForEntities(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, true);
        Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> peerResults = this.fetchHistoricalDataForEntities(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, false);
        
        MultiTimestampResultContainer mtrc = this.mergeResultsIntoMultiTimestampContainer(localResults, peerResults, startTimeInMillis, endTimeInMillis);
        mtrc.setTimeRangeType(uq.getTimeRangeType());
        return mtrc;
    }
    
    @RemotingInclude
    @Secured("auth#")
    public MultiTimestampResultContainer getHistoricalUserDataAnalyticsForGraphing(UserDataAnalyticsQueryForGraph uq) throws Exception {
        // Graphing requests always allow a cache flush and never force the five-second archive.
        return this.getHistoricalUserDataAnalytics(uq, true, false);
    }
       
    private void postProcessPoolPerformanceData(GenericAnalyticsResult result) {
        // Entity prefixes are collected into a separate set first, because the loop below puts new
        // keys into the same data map and must not do so while iterating its key set.
        Set<String> entities = new HashSet<String>();    
        for (String key : result.getData().keySet()) {
            // Every data key must contain a "/"; the prefix is everything before the last one,
            // e.g. "p1/Write-Cache/Read_Ops" gives "p1/Write-Cache".
            entities.add(key.substring(0, key.lastIndexOf("/")));
        }
        for (String entity : entities) {
            long[] timestamps = result.getTimestamps();
            double[] totalMbps = new double[timestamps.length];
            double[] totalOps = new double[timestamps.length];
            double[] avgLatency = new double[timestamps.length];

            // Write-cache entities have no read series, so zero-filled read series are stored
            // (replacing any existing ones) so that the totals below can treat every entity the
            // same way.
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
            // All six series must exist for every prefix and be at least as long as the timestamps
            // array; a missing series fails with a NullPointerException in the loop.
            double[] rOpsArray = (double[]) result.getData().get(entity + "/" + "Read_Ops");
            double[] wOpsArray = (double[]) result.getData().get(entity + "/" + "Write_Ops");
            double[] rMbpsArray = (double[]) result.getData().get(entity + "/" + "Read_MBps");
            double[] wMbpsArray = (double[]) result.getData().get(entity + "/" + "Write_MBps");
            double[] rLatArray = (double[]) result.getData().get(entity + "/" + "Read_Latency");
            double[] wLatArray = (double[]) result.getData().get(entity + "/" + "Write_Latency");
            for (int i = 0; i < timestamps.length; i++) {
                totalOps[i] = rOpsArray[i] + wOpsArray[i];
                totalMbps[i] = rMbpsArray[i] + wMbpsArray[i];
                // Latency is weighted by operation count. Example: 100 reads at 2 and 300 writes
                // at 4 give (200 + 1200) / 400 = 3.5. Zero total ops yields 0 instead of NaN.
                avgLatency[i] = totalOps[i] == 0 ? 0 : (rOpsArray[i] * rLatArray[i] + wOpsArray[i] * wLatArray[i]) / totalOps[i];
            }

            result.getData().put(entity + "/" + "Total_Ops", totalOps);
            result.getData().put(entity + "/" + "Total_MBps", totalMbps);
            result.getData().put(entity + "/" + "Average_Latency", avgLatency);
        }
    }
    
    private void postProcessNetworkData(GenericAnalyticsResult result) {
        Set<String> entities = new HashSet<String>();    
        for (String key : result.getData().keySet()) {
            entities.add(key.substring(0, key.lastIndexOf("/")));
        }
        for (String entity : entities) {
            long[] timestamps = result.getTimestamps();
            double[] totalMbps = new double[timestamps.length];
            // Every prefix must have both Receive_Mbps and Transmit_Mbps series, or the sum below
            // fails.
            double[] rcvMbpsArray = (double[]) result.getData().get(entity + "/" + "Receive_Mbps");
            double[] xmitMbpsArray = (double[]) result.getData().get(entity + "/" + "Transmit_Mbps");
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
            default:
                break;
        }
    }
    
    /*
     * Fills up the MultiTimestampResult with ZERO values if the values are null.
     */
    private void populateZeroValuesIfNecessary(MultiTimestampResult mtr, int length) {
        // A null read latency is taken to mean that no values were set, and all fields are then
        // zero-filled to the given length.
        if (mtr.getReadLatency() == null) {
            this.setZeroDoubles(mtr, length);
        }
    }
    
    /*
     * Fetches historical data from the specified node for specified entities.
     */  
    @Override 
    public Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> fetchHistoricalDataForEntities(UserDataAnalyticsEntity[] udaeArray, boolean cacheFlushNeeded, long startTimeInMillis, long endTimeInMillis, int archiveNumber, boolean local) {
        // Local mode flushes the write cache, then fetches each entity; an entity whose fetch
        // throws is logged and left out of the map. Peer mode runs the same method on the peer
        // with local set to true, so the peer flushes and reads its own data. Without HA support,
        // or when the peer call fails, an empty map is returned.
        Map<UserDataAnalyticsEntity, MonitoredEntityHistoryStats> results = new HashMap<>();
        if (local) {
            // Do a Cache Flush
            this.invokeWriteCacheFlush(cacheFlushNeeded);
            for (UserDataAnalyticsEntity udae : udaeArray) {
                UserDataAggregationType utype = udae.getUserDataAggregationType();
                try {
                    switch (utype) {
                        case PROTOCOL:
                            results.put(udae, this.fetchHistoricalProtocolTotals(udae.getProtocolFilter(), startTimeInMillis, endTimeInMillis, archiveNumber));
                            break;
                        case VM:
                            List<ProtocolType> protocolsToProcess = this.getVMProtocolsToProcess(udae);
                            // Only the part of the VM filter before the first "/" is used as the
                            // pool filter, e.g. "pool1/vm7" gives "pool1".
                            String poolFilter = udae.getVmFilter().split("/")[0];
                            results.put(udae, this.fetchHistoricalTotals(protocolsToProcess, startTimeInMillis, endTimeInMillis, archiveNumber, poolFilter, null, null, udae.getUserDataAggregationType(), udae.getVmFilter()));
                            break;
                        default:
                            protocolsToProcess = this.getProtocolsToProcess(udae);
                            results.put(udae, this.fetchHistoricalTotals(protocolsToProcess, startTimeInMillis, endTimeInMillis, archiveNumber, udae.getPoolFilter(), udae.getProjectFilter(), udae.getDatasetFilter(), udae.getUserDataAggregationType(), null));
                    }
                } catch (Exception exception) {
                    logger.error("Exception: {}", exception);
                }
            }
        } else if (this.haSupported()) {
            try {
                return serviceManager.getPeerService(IZebiAnalyticService.class).fetchHistoricalDataForEntities(udaeArray, cacheFlushNeeded, startTimeInMillis, endTimeInMillis, archiveNumber, true);
            } catch (Exception e) {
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
        UserDataAnalyticsEntity[] udaeArray = uq.getBunchedEntities();
        
        if (udaeArray == null || udaeArray.length < 1) {
            throw new ZebiException("At least one entity should be specified.");
        }
        
        // validate udaeArray
        this.validateUserDataAnalyticsEntities(udaeArray);
        Map<UserDataAnalyticsEntity, Object> localResults = this.fetchLatestDataForEntities(udaeArray, true);
        Map<UserDataAnalyticsEntity, Object> peerResults = this.fetchLatestDataForEntities(udaeArray, false);
        SingleTimestampResultContainer strc = new SingleTimestampResultContainer();
        // The container timestamp is the server's current time, not a collector update time.
        strc.setTimestamp(System.currentTimeMillis());
        strc.setResult(new ArrayList<>());
        strc.setTimeRangeType(uq.getTimeRangeType());
        // Only entities present in the local results are merged; a peer-only entity is dropped,
        // and a missing peer entry reaches the merge as null. Types not listed below are skipped.
        for (UserDataAnalyticsEntity udae : localResults.keySet()) {
            UserDataAggregationType utype = udae.getUserDataAggregationType();
            SingleTimestampResultContainer mergedStrc;
            HashMap<ProtocolType, MonitoredEntityStats> localData;
            HashMap<ProtocolType, MonitoredEntityStats> peerData;
            switch (utype) {
                case PROTOCOL:
                    // PROTOCOL results are keyed by ProtocolType, while the other aggregation
                    // types are keyed by String; the casts depend on this.
                    localData = (HashMap<ProtocolType, MonitoredEntityStats>)localResults.get(udae);
                    peerData = (HashMap<ProtocolType, MonitoredEntityStats>)peerResults.get(udae);
                    mergedStrc = this.mergeAndGetProtocolResult(localData, peerData);
                    populateDataToLiveResultsContainer(strc, mergedStrc, udae);
                    break;
                case VM:
                    HashMap<String, MonitoredEntityStats> localDataMap = (HashMap<String, MonitoredEntityStats>) localResults.get(udae);
                    HashMap<String, MonitoredEntityStats> peerDataMap = (HashMap<String, MonitoredEntityStats>) peerResults.get(udae);  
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
        // Rounding is done once, after every entity has been merged.
        strc.roundDecimals();
        return strc;
    }
    
    public static boolean isControllerSpecificRRD(String id) {
        // Always returns false, for every ID.
        return false;
    }
    
    private GenericAnalyticsResult fetchLatestSystemAnalytics(SystemAnalyticsQuery sq) {
        String analyticsId = this.getDataCollectorID(sq.getSystemAnalyticsType());
        IRRDDataCollectorInterface dci = this.getDataCollectorInstance(analyticsId);
        HashMap<AnalyticsKey, Double> mergedLatestValues = this.fetchLatestKnownValues(analyticsId, dci);
        GenericAnalyticsResult sar = new GenericAnalyticsResult();
        long[] timestamps = new long[1];
        // The single timestamp is this node's collector update time, while the values are merged
        // from both controllers.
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
     * Returns null for any type not mapped here; callers then look up a collector with a null ID.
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
            default:
                return null;
        }
    }
    
    /**
     * Returns null for protocol types not listed.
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
     * Only these six IDs are accepted; any other, including the syncrep ID, throws ZebiException.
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
                    logger.debug("Peer node may be down. Unable to get sys analytics for {}. Exception: {}", analyticsId, e);
                }
            }
        }
        if (lastKnownValues != null) {
            this.removeIgnoredDataSources(dci, lastKnownValues);
        }
        return lastKnownValues;
    }
    
    private HashMap<AnalyticsKey, Double> fetchLatestKnownValues(String analyticsId, IRRDDataCollectorInterface dci) {
       
        HashMap<AnalyticsKey, Double> lastKnownValues = this.getLastestValues(analyticsId, true);
        HashMap<AnalyticsKey, Double> peerLastKnownValues = this.getLastestValues(analyticsId, false);
        
        // The peer map passed here may be null.
        HashMap<AnalyticsKey, Double> mergedValues = dci.mergeLatestValuesOfBothControllers(lastKnownValues, peerLastKnownValues);
        
        return mergedValues;
    }
    
    private GenericAnalyticsResult fetchLatestSystemAnalyticsSeedData(SystemAnalyticsQuery sq) throws Exception {
        GenericAnalyticsResult fResult, srA, srB;
        String analyticsId = this.getDataCollectorID(sq.getSystemAnalyticsType());
        IRRDDataCollectorInterface dci = this.getDataCollectorInstance(analyticsId);

        long endTimeInMillis = System.currentTimeMillis();
        long startTimeInMillis;

        // End time is taken 10 seconds before the current time.
        endTimeInMillis -= 10000;

        int dataDurationInMinutes = sq.getSeedDataDurationInMinutes();
        // A duration below one minute falls back to 10 minutes, e.g. start = end − 600000 ms.
        if (dataDurationInMinutes < 1) {
            dataDurationInMinutes = 10;      
        }
        startTimeInMillis = endTimeInMillis - dataDurationInMinutes * 60 * 1000L;
        HashMap<AnalyticsKey, Double> lastKnownValues = this.getLastestValues(analyticsId, true);
        HashMap<AnalyticsKey, Double> peerLastKnownValues = this.getLastestValues(analyticsId, false);
        // Only the peer map is checked for null, since getLastestValues returns null for the peer
        // when HA is unsupported or the call fails.
        AnalyticsKey[] caKeys = lastKnownValues.keySet().toArray(new AnalyticsKey[0]);

        srA = null;
        if (caKeys != null && caKeys.length > 0) {
            srA = this.getDataFromRRDFiles(caKeys, analyticsId, startTimeInMillis, endTimeInMillis, true, true, -1, true);
        }

        AnalyticsKey[] cbKeys = null;
        srB = null;
        if (peerLastKnownValues != null) {
            cbKeys = peerLastKnownValues.keySet().toArray(new AnalyticsKey[0]);
        }
        if (cbKeys != null && cbKeys.length > 0) {
            srB = this.getDataFromRRDFiles(cbKeys, analyticsId, startTimeInMillis, endTimeInMillis, true, true, -1, false);
        }
        // Either result may be null here when a controller reported no keys or the peer read
        // failed.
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
        // Local read errors are passed on to the caller. Peer errors are logged, and null is
        // returned for them and also when HA is unsupported.
        if (local) {
            IRRDDataCollectorInterface dci = this.getDataCollectorInstance(analyticsId);
            if (flushDataToDisk) {
                // The flush is called with null before reading, so the fetch below also sees the
                // buffered samples.
                dci.flushAnalyticsDataToRRD(null);
            }   
            GenericAnalyticsResult ar = dci.fetchDataFromRRD(entities, startTimeInMillis, endTimeInMillis, leafKeysPresent, archiveNumber);
            return ar;
        } else if (this.haSupported()) {
            try {
                GenericAnalyticsResult ar = this.serviceManager.getPeerService(IZebiAnalyticService.class).getDataFromRRDFiles(entities, analyticsId, startTimeInMillis, endTimeInMillis, flushDataToDisk, leafKeysPresent, archiveNumber, true);
                return ar;
            } catch (Exception e) {
                logger.debug("Unable to read RRD data from peer for {}. Is peer down? Exception {}", analyticsId, e);
            }
        } 
        return null;
    }
}
