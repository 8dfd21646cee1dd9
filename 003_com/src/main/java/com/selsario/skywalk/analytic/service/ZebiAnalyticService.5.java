package com.selsario.skywalk.analytic.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityHistoryStats;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityStats;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResult;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("zebiAnalyticService")
@RemotingDestination
public class ZebiAnalyticService extends BaseService implements IZebiAnalyticService {

    @Autowired
    private DataCollectorManager dcm;

    @Autowired
    private PoolService poolService;

    @Autowired
    private ServiceManager  serviceManager;

    private SingleTimestampResultContainer handleProtocolAggregationTypeData(
            UserDataAnalyticsEntity udae) {
        List<ProtocolType> protocolsToProcess = getProtocolsToProcess(udae);
        // The time is taken before either fetch, so the result is stamped with the start of
        // collection and not with the end of the peer call.
        long dataCollectionTimeInMillis = System.currentTimeMillis();
        HashMap<ProtocolType, MonitoredEntityStats> localData = fetchProtocolTotals(protocolsToProcess, true); /* Fetch local data */
        HashMap<ProtocolType, MonitoredEntityStats> peerData = fetchProtocolTotals(protocolsToProcess, false); /* Fetch remote data */

        SingleTimestampResultContainer strc = mergeAndGetProtocolResult(localData, peerData);
        strc.setTimestamp(dataCollectionTimeInMillis);
        strc.setTimeRangeType(TimeRangeType.LATEST_DATA);
        return strc;
    }

    private SingleTimestampResultContainer mergeAndGetProtocolResult(HashMap<ProtocolType, MonitoredEntityStats> localData,
            HashMap<ProtocolType, MonitoredEntityStats> peerData) {
        SingleTimestampResultContainer strc=new SingleTimestampResultContainer();
        List<SingleTimestampResult> resultList=new ArrayList<>();
        if (localData != null) {
            // Only protocols in localData produce results, and peer entries are matched to them by
            // protocol. The local branch of fetchProtocolTotals puts one entry for each requested
            // protocol.
            for (ProtocolType pt: localData.keySet()) {
                MonitoredEntityStats meLocal = localData.get(pt);
                if (peerData != null) {
                    MonitoredEntityStats mePeer = peerData.get(pt);
                    if (mePeer != null) { /* Merge data */
                        // Adds the peer's figures into the local stats object in place, so entries
                        // of localData hold the combined totals after this loop.
                        meLocal.add(mePeer.getReadMBytesPS(), mePeer.getWriteMBytesPS(), mePeer.getReadIOPS(), mePeer.getWriteIOPS(), mePeer.getReadLatency(), mePeer.getWriteLatency());
                    }
                }

                // A new entity describes each protocol row, so the caller's request entity is
                // never changed.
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
                str.computeAverages();
                resultList.add(str);
            }
        }
        strc.setResult(resultList);
        return strc;
    }

    private MultiTimestampResult mergeAndGetHistoricalResult(
            MonitoredEntityHistoryStats localData,
            MonitoredEntityHistoryStats peerData, ProtocolType protocolFilter,
            String poolFilter, String projectFilter, String datasetFilter,
            UserDataAggregationType udae, String vmFilter) {
        MultiTimestampResult mtr=new MultiTimestampResult();
        MonitoredEntityHistoryStats mergedData=new MonitoredEntityHistoryStats();
        // With only one side present, that side's stats object is used as is. With both present,
        // they are added into the fresh object, so neither input is changed. With neither, the
        // fresh empty object is reported.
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

    @Override
    public HashMap<ProtocolType, MonitoredEntityStats> fetchProtocolTotals(List<ProtocolType> protocolsToProcess, boolean local) {
        HashMap<ProtocolType, MonitoredEntityStats> resultMap=new HashMap<>();
        if (local) {
            List<Pool> poolList = poolService.getCachedPoolList();
            List<String> poolNames = getPoolNames(poolList);
            // With only the system pool, or with no pools at all, there is nothing to look up, so
            // each protocol gets empty results and no collector is queried.
            if (poolNames.isEmpty()) { /* There are no pools.. so return an empty protocol resultMap here */
                populateEmptyResults(protocolsToProcess, resultMap);
                return resultMap;
            }
            for (ProtocolType pt: protocolsToProcess) {
                String analyticsID = getDataCollectorID(pt);
                IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
                HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();
                // A single stats object per protocol accumulates the figures of every user pool,
                // so the result is a protocol-wide total.
                MonitoredEntityStats me = new MonitoredEntityStats();
                /* Bulk up results for a given protocol */
                poolNames.forEach(poolName -> {
                    // Pool values are stored under "<pool>/<metric>" with the POOL classifier. For
                    // example, pool "p1" is read from "p1/Read_MBps".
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
                    // The peer is asked with local=true so it reads only its own collectors;
                    // passing false would make each node keep forwarding the request to the other.
                    return serviceManager.getPeerService(IZebiAnalyticService.class).fetchProtocolTotals(protocolsToProcess, true);
                } catch (Exception e) {
                    logger.error("Unable fetch protocol totals from peer. Is the peer down? {}", e);
                    // A failed peer call gives empty results instead of an exception, so the
                    // caller still reports the local side.
                    populateEmptyResults(protocolsToProcess, resultMap);
                    return resultMap;
                }
            } else {
                // No HA means there is no peer. Callers get null rather than an empty map, and
                // every merge method here treats a null side as absent.
                return null;
            }
        }
    }

    private List<String> getPoolNames(List<Pool> poolList) {
        List<String> poolNames = new ArrayList<>();
        poolList.forEach(p -> {
            // The system pool is excluded, so its traffic never enters protocol totals, and a list
            // holding only that pool counts as empty.
            if (!p.getPoolName().equals("ZebiSystem")) { /* Skip the special system pool */
                poolNames.add(p.getPoolName());
            }
        });
        return poolNames;
    }

    /**
     * A null filter keeps every pool except the system pool. Otherwise only pools whose names
     * equal the filter exactly are kept.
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

    private SingleTimestampResultContainer mergeAndGetDatasetResult(HashMap<String, MonitoredEntityStats> localData,
            HashMap<String, MonitoredEntityStats> peerData,
            ProtocolType pt) {
        /* Combine the local result with the peer result and get the final result set */
        HashMap<String, MonitoredEntityStats> mergedData = new HashMap<>();
        if (localData != null) {
            mergedData.putAll(localData);
        }
        if (peerData != null) {
            // Peer entries go in after local ones, so a key present on both sides keeps the peer's
            // stats. Values for the same key are replaced, not added.
            mergedData.putAll(peerData);
        }
        SingleTimestampResultContainer strc=new SingleTimestampResultContainer();
        List<SingleTimestampResult> resultList=new ArrayList<>();
        for (String datasetKey: mergedData.keySet()) {
            /* Aggregated data for a given Dataset */
            MonitoredEntityStats me = mergedData.get(datasetKey);
            // The key must have at least three "/"-separated parts (pool/project/dataset), as
            // built by formulateUniqueDatasetKeySet. A shorter key throws
            // ArrayIndexOutOfBoundsException.
            String[] components = datasetKey.split("/");

            UserDataAnalyticsEntity ud=new UserDataAnalyticsEntity();
            ud.setUserDataAggregationType(UserDataAggregationType.DATASET);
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

    private  SingleTimestampResultContainer mergeAndGetVMResult(HashMap<String, MonitoredEntityStats> localData,
            HashMap<String, MonitoredEntityStats> peerData,
            ProtocolType pt) {
        // Same merge rule as the dataset result: for a shared VM key, the peer's entry wins.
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
            // Stats that carry their own protocol keep it. Otherwise the caller's protocol is
            // used.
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

    private SingleTimestampResultContainer mergeAndGetProjectResult(HashMap<String, MonitoredEntityStats> localData,
            HashMap<String, MonitoredEntityStats> peerData,
            ProtocolType pt) {
        // Same merge rule as the dataset result: for a shared project key, the peer's entry wins.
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
            // The key must have at least two "/"-separated parts (pool/project). For example,
            // "p1/projA" gives pool "p1" and project "projA".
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

    private SingleTimestampResultContainer mergeAndGetPoolResult(HashMap<String, MonitoredEntityStats> localData,
            HashMap<String, MonitoredEntityStats> peerData,
            ProtocolType pt) {
        // Same merge rule as the dataset result: for a shared pool name, the peer's entry wins.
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
     * Returns distinct "pool/project" keys from the PROJECT-classified values. A null filter
     * matches any name. For example, "p1/projA/Read_Ops" and "p1/projA/Write_Ops" both give the
     * single key "p1/projA".
     */
    private HashSet<String> formulateUniqueProjectKeySet(HashMap<AnalyticsKey, Double> knownValues, String poolFilter, String projectFilter) {
        HashSet<String> uniqueProjectKeySet=new HashSet<>();
        for (AnalyticsKey ak: knownValues.keySet()) { /* Extract Project Data from the analytics result and form a unique key set */
            if (ak.getClassifier() != null) {
                if (ak.getClassifier().equals(UserDataAggregationType.PROJECT.toString())) {
                    String key = ak.getKey(); /* PoolName/ProjectName/... */
                    // Every PROJECT key needs at least two "/"-separated parts, or indexing
                    // components[1] throws.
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
     * Unlike the project and dataset sets, this one takes no filters, so every VM-classified key
     * contributes. Each key needs at least three "/"-separated parts.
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
     * Returns distinct "pool/project/dataset" keys from DATASET-classified values. For example,
     * "p1/projA/ds1/Read_MBps" gives "p1/projA/ds1". A null filter matches any name at its level.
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
     * Each aggregation type requires the filters of its own level and of every level above it:
     * dataset needs pool and project as well. Types not listed pass unchecked.
     */
    private void validateUserDataAnalyticsEntities(
            UserDataAnalyticsEntity[] udaeArray) {
        for (UserDataAnalyticsEntity udae: udaeArray) {
            UserDataAggregationType udat = udae.getUserDataAggregationType();
            // A null aggregation type makes the switch throw NullPointerException before any
            // filter check.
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
     * The value type depends on the aggregation type of each entity, which is why the map holds
     * Object. Entities that compare equal share one key, and a later result replaces an earlier
     * one.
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
                        // VM requests take their protocol list from getVMProtocolsToProcess, not
                        // from getProtocolsToProcess.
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
            // Without HA support this falls through and returns the empty map.
            if (haSupported()) {
                try {                
                    // As with protocol totals, local=true makes the peer answer from its own
                    // collectors instead of calling back to this node.
                    return serviceManager.getPeerService(IZebiAnalyticService.class).fetchLatestDataForEntities(udaeArray, true);
                } catch (Exception e) {
                    logger.error("Unable to process analytics data from peer. {}", e.toString());
                    // A peer failure is logged and answered with an empty map, so callers cannot
                    // tell it apart from a peer that has no data.
                    return results;
                }
            }
        }
        return results;
    }
    
    /**
     * Synchronized so that two callers do not flush the same collectors at once. Every protocol
     * collector in the list is flushed, whatever was requested.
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

}
