package com.selsario.skywalk.analytic.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.skywalk.monitoring.dto.results.MonitoredEntityStats;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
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
    private ServiceManager serviceManager;

    @Autowired
    private ProjectService projectService;

    @Override
    public HashMap<String, MonitoredEntityStats> fetchDatasetTotals(List<ProtocolType> protocolsToProcess, String poolFilter, String projectFilter, String datasetFilter, boolean local) {
        HashMap<String, MonitoredEntityStats> resultMap = new HashMap<>();

        if (local) {
            HashSet<String> uniqueDatasetKeySet;

            for (ProtocolType pt : protocolsToProcess) {
                String analyticsID = getDataCollectorID(pt);
                IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
                HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();

                // With any filter missing, every dataset key the collector knows under the
                // non-null filters is gathered.
                if (poolFilter == null || projectFilter == null || datasetFilter == null) {
                    uniqueDatasetKeySet = formulateUniqueDatasetKeySet(knownValues, poolFilter, projectFilter, datasetFilter);
                } else {
                    // With all three filters set, only one key is examined, e.g.
                    // "pool1/projA/ds1". Presence of its Read_MBps value is taken to mean this
                    // protocol reports the dataset; otherwise the protocol is skipped.
                    String endKey = poolFilter + "/" + projectFilter + "/" + datasetFilter;
                    AnalyticsKey checkKey = new AnalyticsKey(endKey + "/" + "Read_MBps", UserDataAggregationType.DATASET.toString());
                    if (!knownValues.containsKey(checkKey)) {
                        continue;
                    }
                    uniqueDatasetKeySet = new HashSet<>();
                    uniqueDatasetKeySet.add(endKey);
                }

                for (String key : uniqueDatasetKeySet) {
                    // Stats are summed across protocols, so one dataset served over NFS and SMB
                    // gets a single combined entry.
                    MonitoredEntityStats me = resultMap.get(key);
                    if (me == null) {
                        me = new MonitoredEntityStats();
                        resultMap.put(key, me);
                    }
                    // Any of these lookups may be null when the collector lacks that metric; they
                    // are passed to add as is.
                    Double readMBytesPS = knownValues.get(new AnalyticsKey(key + "/" + "Read_MBps", UserDataAggregationType.DATASET.toString()));
                    Double writeMBytesPS = knownValues.get(new AnalyticsKey(key + "/" + "Write_MBps", UserDataAggregationType.DATASET.toString()));
                    Double readOPS = knownValues.get(new AnalyticsKey(key + "/" + "Read_Ops", UserDataAggregationType.DATASET.toString()));
                    Double writeOPS = knownValues.get(new AnalyticsKey(key + "/" + "Write_Ops", UserDataAggregationType.DATASET.toString()));
                    Double readLatency = knownValues.get(new AnalyticsKey(key + "/" + "Read_Latency", UserDataAggregationType.DATASET.toString()));
                    Double writeLatency = knownValues.get(new AnalyticsKey(key + "/" + "Write_Latency", UserDataAggregationType.DATASET.toString()));

                    me.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
                }
            }

            // Zero-filling only happens for partial filters. A fully specified dataset with no
            // data in any protocol yields an empty map.
            if ((poolFilter == null) || (projectFilter == null) || (datasetFilter == null)) {
                // If a protocol did not report data for the filtered dataset,
                // filter the entire set of datasets to see what matches (so that we can create a struct of 0 for those datasets).
                fillInMissingDatasets(resultMap, poolFilter, projectFilter, datasetFilter, protocolsToProcess);
            }
        } else {
            if (haSupported()) {
                try {
                    // The peer is always asked with local=true so it answers from its own
                    // collectors and never calls back.
                    return serviceManager.getPeerService(IZebiAnalyticService.class).
                            fetchDatasetTotals(protocolsToProcess, poolFilter, projectFilter, datasetFilter, true);
                } catch (Exception e) {
                    // On peer failure, or when HA is not supported, an empty map is returned
                    // rather than an error.
                    logger.error("Unable to get dataset totals from peer. {}", e.toString());
                }
            }
        }

        return resultMap;
    }

    @Override
    public HashMap<String, MonitoredEntityStats> fetchProjectTotals(List<ProtocolType> protocolsToProcess, String poolFilter, String projectFilter, boolean local) {
        HashMap<String, MonitoredEntityStats> resultMap = new HashMap<>();

        if (local) {
            HashSet<String> uniqueProjectKeySet;

            for (ProtocolType pt : protocolsToProcess) {
                String analyticsID = getDataCollectorID(pt);
                IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
                HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();

                // With any filter missing, every project key the collector knows under the
                // non-null filters is gathered.
                if (poolFilter == null || projectFilter == null) {
                    // If either pool or project is null, then we must iterate over all the values.
                    uniqueProjectKeySet = formulateUniqueProjectKeySet(knownValues, poolFilter, projectFilter);
                } else {
                    // Single key such as "pool1/projA"; a protocol without its Read_MBps value is
                    // skipped.
                    String endKey = poolFilter + "/" + projectFilter;
                    AnalyticsKey checkKey = new AnalyticsKey(endKey + "/" + "Read_MBps", UserDataAggregationType.PROJECT.toString());

                    if (!knownValues.containsKey(checkKey)) {
                        continue;
                    }

                    uniqueProjectKeySet = new HashSet<>();
                    uniqueProjectKeySet.add(endKey);
                }

                // Stats are summed across protocols into one entry per project.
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

                    me.add(readMBytesPS, writeMBytesPS, readOPS, writeOPS, readLatency, writeLatency);
                }
            }

            // As for datasets, a fully specified project with no data yields an empty map instead
            // of a zero entry.
            if ((poolFilter == null) || (projectFilter == null)) {
                // At least one of the project specifiers was null. Fill in any missing projects
                // so that we end up with 0 stats for them.
                fillInMissingProjects(resultMap, poolFilter, projectFilter, protocolsToProcess);
            }
        } else {
            if (haSupported()) {
                try {
                    // Peer is asked with local=true so the request is answered there and not
                    // forwarded again.
                    return serviceManager.getPeerService(IZebiAnalyticService.class).
                            fetchProjectTotals(protocolsToProcess, poolFilter, projectFilter, true);
                } catch (Exception e) {
                    logger.error("Unable to get fetch project analytics from peer. {}", e.toString());
                }
            }
        }

        return resultMap;
    }

    // Dataset Metadata Updating Items
    // Local Dataset Tracking
    private LibZFS libzfs = new LibZFS();
    private long dsListingRefreshTimestamp = 0;
    private ReentrantLock listingLock = new ReentrantLock();
    private Map<String, Set<ProtocolType>> localPools;
    private Map<String, Set<ProtocolType>> localProjects;
    private Map<String, Set<ProtocolType>> localDatasets;

    private void updateLocalDatasetListings() {
        long now = System.currentTimeMillis();
        // Refreshes at most once every 60 seconds. The timestamp is read outside the lock and only
        // advances after a successful rebuild, so a failed rebuild is retried on the next call and
        // concurrent callers may rebuild twice.
        if (now - 60000L < dsListingRefreshTimestamp) {
            return; // only refresh every minute
        }

        try {
            // The three maps are replaced with new instances under this object's monitor, and the
            // getters copy them under the same monitor, so a reader never sees a half-swapped set
            // of maps.
            synchronized (listingLock) {
                localPools = new HashMap<>();
                localProjects = new HashMap<>();
                localDatasets = new HashMap<>();

                for (Pool pool : poolService.getLightPoolList(false)) {
                    Set<ProtocolType> poolProtos = new HashSet<>();

                    for (Project project : projectService.getLightProjectList(pool)) {
                        // Project key has the form "pool/project", matching the keys built in
                        // fetchProjectTotals and split in fillInMissingProjects.
                        String projectKey = project.getPoolName() + "/" + project.getProjectName();
                        Set<ProtocolType> projectProtos = new HashSet<>();

                        // Projects that are not local datasets are left out of all three listings,
                        // so they never get zero-filled entries.
                        if (!project.isLocalDataset()) {
                            continue;
                        }

                        ZFSObject zfsProj = libzfs.open(project.getZfsDataSetName());
                        List<ZFSObject> datasets = zfsProj.filesystems(false);
                        // Every ZFS handle opened here is disposed in the finally block, even when
                        // a dataset property read throws.
                        try {
                            for (ZFSObject zfsDs : datasets) {
                                DatasetPath dsPath = new DatasetPath(zfsDs.getName());
                                Set<ProtocolType> datasetProtos = new HashSet<>();
                                // Sub-shares are not tracked as datasets.
                                if (dsPath.isSubShare()) {
                                    continue;
                                }
                                String type = zfsDs.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                                if (type == null) {
                                    continue;
                                }
                                // A null SMB or NFS share property is not "off", so it counts as
                                // shared.
                                if ("filesystem".equals(type)) { // Filesystems (probably NFS and/or SMB here)
                                    if (!"off".equals(zfsDs.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB))) {
                                        datasetProtos.add(ProtocolType.SMB);
                                    }
                                    if (!"off".equals(zfsDs.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS))) {
                                        datasetProtos.add(ProtocolType.NFS);
                                    }
                                } else if ("volume".equals(type)) { // Volumes (probably iSCSI or FC here)
                                    // Only the exact values "iSCSI" and "FC" map to a protocol;
                                    // any other value leaves the volume with an empty protocol
                                    // set, but it is still recorded.
                                    String volProto = zfsDs.getUserProperty("com.selsario.zebi:protocol");
                                    if ("iSCSI".equals(volProto)) {
                                        datasetProtos.add(ProtocolType.ISCSI);
                                    } else if ("FC".equals(volProto)) {
                                        datasetProtos.add(ProtocolType.FC);
                                    }
                                }
                                // Keyed by the path without its container, e.g. "pool1/projA/ds1",
                                // which fillInMissingDatasets splits into pool, project and
                                // dataset.
                                localDatasets.put(dsPath.getPathExcludingContainer(), datasetProtos);
                                projectProtos.addAll(datasetProtos);
                            }
                            // A project whose datasets expose no protocol falls back to its
                            // intended protocols, a comma-separated list such as "iSCSI,NFS".
                            // Tokens must match case exactly; unknown tokens are ignored.
                            if (projectProtos.isEmpty()) {
                                String intendedProtocols = zfsProj.getUserProperty("com.selsario.zebi:protocol");
                                for (String proto : intendedProtocols.split(",")) {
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
                            datasets.forEach(ds -> ds.dispose());
                            zfsProj.dispose();
                        }
                    }
                    localPools.put(pool.getPoolName(), poolProtos);
                }
            } // end synchronized (listingLock)

            // Reached only when the whole rebuild succeeded.
            dsListingRefreshTimestamp = now;
        } catch (Exception e) {
            logger.error("Exception updating dataset listings: ", e);
        }
    }

    private Map<String, Set<ProtocolType>> getLocalDatasets() {
        updateLocalDatasetListings();
        synchronized (listingLock) {
            // Returns a copy so callers can iterate without holding the monitor while a refresh
            // swaps the maps.
            return new HashMap<>(localDatasets);
        }
    }

    private Map<String, Set<ProtocolType>> getLocalProjects() {
        updateLocalDatasetListings();
        synchronized (listingLock) {
            return new HashMap<>(localProjects);
        }
    }

    /**
     * Adds an empty stats entry for every local dataset that matches the non-null filters and
     * carries at least one requested protocol but got no data from any collector. Entries already
     * in resultMap are never overwritten.
     */
    private void fillInMissingDatasets(HashMap<String, MonitoredEntityStats> resultMap, String poolFilter, String projectFilter, String datasetFilter, List<ProtocolType> protocols) {
        Set<String> matchingDatasets = new HashSet<>();
        Map<String, Set<ProtocolType>> localDatasets = getLocalDatasets();

        for (Map.Entry<String, Set<ProtocolType>> entry : localDatasets.entrySet()) {
            String existingDataset = entry.getKey();
            Set<ProtocolType> dsProtos = entry.getValue();
            // Expects "pool/project/dataset" keys; a null filter matches any value in that
            // position.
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
            resultMap.put(matchingDataset, new MonitoredEntityStats());
        }
    }

    /**
     * Same as fillInMissingDatasets, but at project level with "pool/project" keys.
     */
    private void fillInMissingProjects(HashMap<String, MonitoredEntityStats> resultMap, String poolFilter, String projectFilter, List<ProtocolType> protocols) {
        Set<String> matchingProjects = new HashSet<>();
        Map<String, Set<ProtocolType>> localProjects = getLocalProjects();
        for (Map.Entry<String, Set<ProtocolType>> entry : localProjects.entrySet()) {
            String existingProject = entry.getKey();
            Set<ProtocolType> projProtos = entry.getValue();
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
            resultMap.put(matchingProject, new MonitoredEntityStats());
        }
    }

    @Override
    public HashMap<String, MonitoredEntityStats> fetchPoolTotals(List<ProtocolType> protocolsToProcess, String poolFilter, boolean local) {
        HashMap<String, MonitoredEntityStats> resultMap = new HashMap<>();

        if (local) {
            List<Pool> poolList = poolService.getCachedPoolList();

            List<String> poolNames = getFilteredPoolNames(poolList, poolFilter);
            // No matching pools means no collectors are consulted.
            if (poolNames.isEmpty()) {
                // Do nothing.
                return resultMap;
            }

            for (ProtocolType pt : protocolsToProcess) {
                String analyticsID = getDataCollectorID(pt);
                IRRDDataCollectorInterface dci = dcm.getRRDCollectorInstance(analyticsID);
                HashMap<AnalyticsKey, Double> knownValues = dci.getLastKnownValues();

                // Unlike datasets and projects, every filtered pool gets an entry even when a
                // protocol reports nothing for it, so pools are never missing from the result.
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
            // Without HA support, or when the peer call fails, the caller gets an empty map.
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
     * VM queries accept only VMNFS or VMSMB as a filter; any other protocol throws ZebiException.
     * No filter means both.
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
     * No filter means the four storage protocols FC, iSCSI, NFS and SMB. A given filter is passed
     * through without checking that it is one of those.
     */
    private List<ProtocolType> getProtocolsToProcess(UserDataAnalyticsEntity udae) {
        List<ProtocolType> protocolsToProcess = new ArrayList<>();
        ProtocolType pt = udae.getProtocolFilter();
        if (pt != null) {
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

}
