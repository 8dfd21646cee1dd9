/*
 * Holds one dataset's short ZFS path, the set of agent IDs that reported it and a priority, plus
 * static helpers that combine per-agent scan results into one case-insensitive path-to-dataset
 * map. mergePathToDatasetMaps folds a new map into the merged map, keeps the higher-priority entry
 * (the new one on a tie) and moves the losing agent IDs into a duplicates map.
 * checkForMutlipleClientsPerDataset then walks that duplicates map, warns, and removes the dataset
 * from each losing agent. keepPreviousDatasetOwnership runs pre-refresh entries through the same
 * merge so earlier owners can win again. The remaining helpers add or strip the "/dev/zvol/rdsk/"
 * prefix and write debug traces.
 */
package com.selsario.skywalk.extServers.windows.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.share.dto.Share;

import java.io.Serializable;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Each instance is one entry in a path-to-dataset map; subclasses supply the id type, snapshot
 * path, cache key and display path. The merge helpers change the agent-ID set and priority of
 * these objects in place, so the same object seen through several maps changes everywhere.
 */
public abstract class ProtectedDataset implements Serializable {

    private static final long serialVersionUID = 1L;
    //*********** Instance data members.
    private String zfsDatasetPath = "";
    /**
     * Starts as an empty HashSet, but the constructor and setDpAgentIds store whatever set
     * reference they are given, so that set is shared with the caller; hasAgents is the only
     * member here that checks for null.
     */
    private Set<Long> dpAgentIds = new HashSet<>();
    // in case we detect a dataset on more than 1 client, we only add the 1 dataset to 1 agent,
    // keeping the one with the highest priority
    private Integer priority = 0;

    /**
     * Leaves the defaults: path "", empty agent set, priority 0.
     */
    public ProtectedDataset() {
    }

    /**
     * Keeps the given set object itself, not a copy, so later add, clear or removeAll calls also
     * change the caller's set.
     */
    public ProtectedDataset(String zfsDatasetPathIn, Set<Long> dpAgentIdsIn) {
        zfsDatasetPath = zfsDatasetPathIn;
        dpAgentIds = dpAgentIdsIn;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * @return ZFS dataset path (short) without the leading "/dev/zvol/rdsk/..." prefix
     */
    public String getZfsDatasetPath() {
        return zfsDatasetPath;
    }

    /**
     * @param zfsDatasetPath - ZFS dataset path (short) without the leading "/dev/zvol/rdsk/..."
     * prefix
     */
    public void setZfsDatasetPath(String zfsDatasetPath) {
        this.zfsDatasetPath = zfsDatasetPath;
    }

    /**
     * True only when the set is non-null and holds at least one ID; an empty set and a null set
     * both give false.
     */
    public boolean hasAgents() {
        return (null != getDpAgentIds()) && (!getDpAgentIds().isEmpty());
    }

    /**
     * @return All IDs associated with the dataset
     */
    public Set<Long> getDpAgentIds() {
        return this.dpAgentIds;
    }

    /**
     * @param ids - All IDs associated with the dataset
     */
    public void setDpAgentIds(Set<Long> ids) {
        dpAgentIds = ids;
    }

    /**
     * Swaps in a new one-element set instead of clearing the current one, so a set object shared
     * with another holder is left as it was.
     */
    public void cloneDpAgentId(Long id) {
        dpAgentIds = new HashSet<>();
        dpAgentIds.add(id);
    }

    /**
     * reset and add the ids to this dataset agent list
     *
     * @param ids
     */
    public void cloneDpAgentIds(Set<Long> ids) {
        // A fresh set is created before the IDs are copied in, so this dataset stops sharing its
        // set with both its old holder and the source of ids; the merge uses this to give the
        // surviving entry its own copy of the winner's IDs.
        dpAgentIds = new HashSet<>();
        addDpAgentIds(ids);
    }

    /**
     * Returns false when the ID is already present, as HashSet.add does.
     */
    public boolean addDpAgentId(Long id) {
        return dpAgentIds.add(id);
    }

    /**
     * Returns true only if at least one ID was new to the set.
     */
    public boolean addDpAgentIds(Set<Long> ids) {
        return dpAgentIds.addAll(ids);
    }

    /**
     * Clears the existing set in place, so any other holder of the same set object sees it emptied
     * too.
     */
    public void clearDpAgentIds() {
        dpAgentIds.clear();
    }

    /**
     * @return unique id type associated with the dataset implementer on the windows platform
     */
    public abstract int getIdType();

    /**
     * @return path to use on windows to snapshot a dataset
     */
    public abstract String getSnapshotRequestPath();

    /**
     * @return string used for this dataset in the zebi dataset cache
     */
    public abstract String generateDatasetMapKey();

    /**
     * @return Share or LUN path for zebi
     */
    public abstract String getDisplayPath();

    /**
     * @return ZFS dataset shortPath prepended with the "/dev/zvol/rdsk/..." prefix
     */
    public String getZfsDatasetPathPrefixed() {
        // For example "pool/vol1" becomes "/dev/zvol/rdsk/pool/vol1"; a blank path comes back
        // unchanged.
        return addZfsDatasetPathPrefix(getZfsDatasetPath());
    }

    /**
     * @param zfsDatasetPathIn the path to remove the devzvolrdsk prefix o it will result in a short
     * zfs path
     * @return ZFS dataset shortpath without the "/dev/zvol/rdsk/..." prefix
     */
    public static String removeZfsDatasetPathPrefix(Logger loggerIn, String zfsDatasetPathIn) {
        // Starts as "", so input that StringUtil.isWhite rejects is never copied and the result
        // stays "".
        String zfsDatasetPath = "";
        try {
            if (!StringUtil.isWhite(zfsDatasetPathIn)) {
                zfsDatasetPath = zfsDatasetPathIn;
            }

            // it is possible for Lun zfs paths to have multiple '/dev/zvol/rdsk/' prefixes,
            // so we remove those and check for validity
            int attempt = 0;
            // Strips one prefix per pass; for example "/dev/zvol/rdsk//dev/zvol/rdsk/pool/lun"
            // takes two passes to become "pool/lun", leaving attempt at 2.
            while (zfsDatasetPath.startsWith("/dev/zvol/rdsk/")) {
                zfsDatasetPath = zfsDatasetPath.substring("/dev/zvol/rdsk/".length());
                // Post-increment compares the old count, so the check first fires on the seventh
                // removal (attempt 6 > 5), after the path has already been shortened seven times.
                if (attempt++ > 5) {
                    throw new Exception("Invalid zfsPath format");
                }
            }

            // attempt > 0 means at least one prefix was removed; input that is exactly
            // "/dev/zvol/rdsk/" ends up blank and reaches this throw.
            if ((attempt > 0) && (StringUtil.isWhite(zfsDatasetPath))) {
                throw new Exception("Removed zfs path prefix resulting in empty path, for: " + zfsDatasetPathIn);
            }

        } catch (Throwable th) {
            // Both throws end here and are only logged: the caller gets whatever was built so far
            // (for example "" for the bare prefix) instead of an exception.
            loggerIn.error(String.format("Failed to get a zfs path without devzvolrdsk prefix:%s-%s",
                    th.getMessage(), th.toString()), th);
        }
        return zfsDatasetPath;
    }

    public static String addZfsDatasetPathPrefix(String zfsDatasetPathIn) {
        String zfsDatasetPath = zfsDatasetPathIn;
        // A path that already starts with the prefix is not prefixed twice, so calling this again
        // on its own output returns the same string.
        if ((!StringUtil.isWhite(zfsDatasetPath) && (!zfsDatasetPath.startsWith("/dev/zvol/rdsk/")))) {
            // For example "pool/lun" becomes "/dev/zvol/rdsk/pool/lun".
            zfsDatasetPath = "/dev/zvol/rdsk/" + zfsDatasetPath;
        }
        return zfsDatasetPath;
    }

    public void setZfsDatasetPathPrefixed(String zfsDatasetPathIn) {
        // Stores the long form, so after this call getZfsDatasetPath also returns the prefixed
        // string and getZfsDatasetPathPrefixed returns it unchanged.
        setZfsDatasetPath(addZfsDatasetPathPrefix(zfsDatasetPathIn));
    }

    //***************
    // Static Methods
    //***************
    /**
     * @return a map of dataset names pointing to the dataset instances, to maintain all datasets
     * registered on all over windows agents available BEWARE: Dataset names cannot be case sensitive
     * or we may get duplicated datasets where we expect only one
     */
    public static Map<String, ProtectedDataset> allocatePathToDatasetMap() {
        // String.CASE_INSENSITIVE_ORDER makes "Pool/Data" and "pool/data" the same key, so a
        // second put replaces the first instead of adding a duplicate entry.
        TreeMap<String, ProtectedDataset> pathToDatasetMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The synchronized wrapper makes single get and put calls atomic; iterating over its
        // entry, key or value views still needs the caller to synchronize on the returned map.
        return Collections.synchronizedMap(pathToDatasetMap);
    }

    /**
     * Hashtable synchronizes each call and rejects null keys and values.
     */
    public static Hashtable<String, String> allocateSmbServerNames() {
        return new Hashtable<String, String>();
    }

    /**
     * @return a map of share names pointing to the Share instances, to maintain all Shares
     * registered on all over windows agents available BEWARE: Dataset names cannot be case sensitive
     * or we may get duplicated datasets where we expect only one
     */
    public static Map<String, Share> allocateNameToShareMap() {
        // Same case-insensitive, synchronized layout as allocatePathToDatasetMap, but holding
        // Share values.
        TreeMap<String, Share> nameToShareMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        return Collections.synchronizedMap(nameToShareMap);
    }

    public static String getAgentHostName(int idIndex,
            Object[] ids, Map<Long, DataProtectionAgent> agentidToAgentMapping) {
        // The array must hold Long values at idIndex; any other type there throws
        // ClassCastException.
        Long agentId = (Long) ids[idIndex];
        String agentHostName = "";
        DataProtectionAgent dpAgent = agentidToAgentMapping.get(agentId);
        if (null != dpAgent) {
            agentHostName = dpAgent.getHostname();
        }

        // Falls back to the ID itself when no agent is mapped or its hostname is blank; for
        // example a missing agent 42 gives "42".
        if (StringUtil.isWhite(agentHostName)) {
            agentHostName = agentId.toString();
        }
        return agentHostName;
    }

    /**
     * agentIdMax is the number of array entries to read, starting at index 0; if it is larger than
     * the array, the resulting exception is caught and "Unknown Host" is appended to whatever has
     * been built.
     */
    public static String getAgentHostNames(int agentIdMax,
            Object[] agentIds, Map<Long, DataProtectionAgent> agentidToAgentMapping) {
        StringBuilder hostNames = new StringBuilder();
        try {
            for (int idIdx = 0; idIdx < agentIdMax; ++idIdx) {
                // A comma goes before every name except the first, for example "hostA,hostB".
                if (hostNames.length() > 0) {
                    hostNames.append(",");
                }
                hostNames.append(getAgentHostName(idIdx, agentIds, agentidToAgentMapping));

                // Checked after appending, so the name that crosses 200 characters is kept whole
                // and "..." is added after it; the result can therefore be longer than 200.
                if (hostNames.length() > 200) {
                    hostNames.append("...");
                    break;
                }
            }
        } catch (Exception ex) {
            hostNames.append("Unknown Host");
        }
        return hostNames.toString();
    }

    public static void warnOfIgnoredClientAgentDiscovery(Logger loggerIn,
            ProtectedDataset newMergedDataset, ProtectedDataset dupDataset,
            Map<Long, DataProtectionAgent> agentidToAgentMapping) {
        // no warning when both datasets have priority 0
        if ((newMergedDataset.getPriority() == 0) && (dupDataset.getPriority() == 0)) {
            // Pairs where both priorities are 0 return before any host names are looked up.
            return;
        }
        // Union of both datasets' agent IDs; the listing order follows HashSet iteration, not
        // priority.
        Set<Long> agentsAll = new HashSet<>(dupDataset.getDpAgentIds());
        // Adding to the copy made on the previous line leaves dupDataset's own set unchanged.
        agentsAll.addAll(newMergedDataset.getDpAgentIds());
        String ignoreHostNames = getAgentHostNames(agentsAll.size(), agentsAll.toArray(), agentidToAgentMapping);

        // we are keeping the winner of priority
        String hostName = getAgentHostName(0, newMergedDataset.getDpAgentIds().toArray(), agentidToAgentMapping);
        // The priority appended is the duplicate's, for example "hostA,hostB [priority:1]", while
        // the log message reports the kept dataset's priority separately.
        ignoreHostNames = String.format("%s [priority:%d]", ignoreHostNames, dupDataset.getPriority());
        loggerIn.warn("Dataset({} with priority:{}) was detected by multiple Windows client agents ({}), only keeping the dataset detected by the agent: {}",
                newMergedDataset.getDisplayPath(), newMergedDataset.getPriority(), ignoreHostNames, hostName);
    }

    /**
     * Expects every key in duplicateDatasetMap to also be in mergedPathToDatasetMap, as
     * mergePathToDatasetMaps leaves them; a key without a merged entry is logged and skipped. Only
     * the agents are changed here: neither map is modified.
     */
    public static void checkForMutlipleClientsPerDataset(Logger loggerIn, Map<String, ProtectedDataset> mergedPathToDatasetMap,
            Map<String, ProtectedDataset> duplicateDatasetMap,
            Hashtable<Long, DataProtectionAgent> agentidToAgentMapping) {
        tracePathToDatasetMap(loggerIn, mergedPathToDatasetMap, "checkForMultClientPerDataset(mergeMap)(start)");
        tracePathToDatasetMap(loggerIn, duplicateDatasetMap,"checkForMultClientPerDataset(dupMap)(start)");

        // Each duplicate is handled inside its own try, so one failure does not stop the others.
        for (Map.Entry<String, ProtectedDataset> entry : duplicateDatasetMap.entrySet()) {
            try {
                String keyDatasetNameDup = entry.getKey();
                ProtectedDataset datasetDup = entry.getValue();

                // With maps from allocatePathToDatasetMap, this lookup ignores letter case in the
                // key.
                ProtectedDataset newdatasetMerged = mergedPathToDatasetMap.get(keyDatasetNameDup);
                if (null == newdatasetMerged) {
                    throw new Exception(String.format("Failed finding corresponding merged for duplicate dataset: %s",
                            keyDatasetNameDup));
                }

                // Logs before removing, so the warning still lists the hosts whose entries are
                // about to be dropped.
                warnOfIgnoredClientAgentDiscovery(loggerIn, newdatasetMerged, datasetDup, agentidToAgentMapping);

                // loop and remove datsets from any agents that may have it
                for (Long agentId : datasetDup.getDpAgentIds()) {
                    // Each agent is in its own try: an ID with no agent in the mapping fails on
                    // the next line, is logged, and the remaining agents are still processed.
                    try {
                        DataProtectionAgent agent = agentidToAgentMapping.get(agentId);
                        // Removes by the duplicates-map key. When the duplicate entry came from
                        // mergePathToDatasetMaps, the kept dataset's agents were already removed
                        // from its ID set, so the owning agent is not touched here.
                        agent.removeProtectedDataset(keyDatasetNameDup);
                        loggerIn.debug("removed dataset {} from agent: {} id:{}",
                                keyDatasetNameDup, agent.getHostname(), agentId);
                    } catch (Exception ex) {
                        loggerIn.error("Unexpected exception updating extra agents per for dataset {}",
                                keyDatasetNameDup, ex);
                    }
                }
            } catch (Exception ex) {
                loggerIn.error("Unable to update dataset cache {}, to remove multiple client dataset connections", ex.getMessage(), ex);
            }
        }

        tracePathToDatasetMap(loggerIn, mergedPathToDatasetMap, "checkForMultClientPerDataset(mergeMap)(end)");
        // Traces every agent after the removals so each agent's remaining datasets can be checked
        // in the debug log.
        traceDpAgentMap(loggerIn, agentidToAgentMapping, "checkForMultClientPerDataset(end)");

    }

    /**
     * Changes mergedPathToDatasetMap and duplicateDatasetMap in place and returns the same merged
     * map object. Example: merged holds priority 2 with agents {1}, new holds priority 1 with
     * agents {2}; the old entry is kept, {2} minus {1} leaves {2}, and a clone with agents {2} is
     * stored under that key in duplicateDatasetMap.
     */
    public static Map<String, ProtectedDataset> mergePathToDatasetMaps(Logger loggerIn, Map<String, ProtectedDataset> mergedPathToDatasetMap,
            Map<String, ProtectedDataset> duplicateDatasetMap, Map<String, ProtectedDataset> newPathToDatasetMap,
            Map<Long, DataProtectionAgent> agentidToAgentMapping) {
        // Each entry is handled inside its own try, so a ZebiException for one key only skips that
        // key.
        for (Map.Entry<String, ProtectedDataset> entry : newPathToDatasetMap.entrySet()) {
            try {
                String newkeyPath = entry.getKey();
                ProtectedDataset newDataset = entry.getValue();
                ProtectedDataset oldDataset = mergedPathToDatasetMap.get(newkeyPath);

                // if not already present, put it in map!
                if (null == oldDataset) {
                    // The first sighting is stored as the same object from newPathToDatasetMap,
                    // not a copy, so later merges change that object.
                    mergedPathToDatasetMap.put(newkeyPath, newDataset);
                    loggerIn.debug("merge- new dataset:{} priority:{} agents:{}", newkeyPath, newDataset.getPriority(), newDataset.getDpAgentIds());
                    continue;
                }

                // check that all datasets from this agent have agent information and check for duplicates
                if (newDataset.getDpAgentIds().size() <= 0) {
                    // Only checked once the key already exists, so a first sighting with no agents
                    // is stored without this check; the throw is caught below, logged, and the key
                    // skipped.
                    throw new ZebiException("Unexpected empty agents for new merge dataset:" + newkeyPath);
                }

                loggerIn.debug("merge- initial Old dataset:{} priority:{} agent:{} w new priority:{} agent:{}",
                        newkeyPath, oldDataset.getPriority(), oldDataset.getDpAgentIds(),
                        newDataset.getPriority(), newDataset.getDpAgentIds());

                // keep the dataset with the higher priority, the other one is the duplicate
                ProtectedDataset keepDataset = newDataset;
                ProtectedDataset dupDataset = oldDataset;
                // Strict greater-than: on equal priorities the new dataset is kept and the old one
                // becomes the duplicate.
                if (oldDataset.getPriority() > newDataset.getPriority()) {
                    keepDataset = oldDataset;
                    dupDataset = newDataset;
                }

                // strip the duplicate agents and keep them in the dup node map
                dupDataset.getDpAgentIds().removeAll(keepDataset.getDpAgentIds());
                // Agents shared with the kept dataset were just removed from the duplicate's own
                // set; for example dup {1,2} against keep {2} leaves {1}. If nothing is left, such
                // as the same agent reporting again, no duplicate is recorded.
                if (dupDataset.getDpAgentIds().size() > 0) {
                    // add the dup agents to the duplicates
                    ProtectedDataset dupDatasetMerged = duplicateDatasetMap.get(newkeyPath);
                    if (null == dupDatasetMerged) {
                        // Relies on clone() in the concrete class; if it is not supported, the
                        // CloneNotSupportedException below aborts the rest of the merge instead of
                        // skipping one key.
                        dupDatasetMerged = (ProtectedDataset) dupDataset.clone();
                        duplicateDatasetMap.put(newkeyPath, dupDatasetMerged);
                    } else {
                        // Repeated losers for one key add up: the duplicate entry takes the
                        // highest losing priority and the union of all losing agent IDs.
                        if (dupDataset.getPriority() > dupDatasetMerged.getPriority()) {
                            dupDatasetMerged.setPriority(dupDataset.getPriority());
                        }
                        dupDatasetMerged.addDpAgentIds(dupDataset.getDpAgentIds());
                    }
                    loggerIn.debug("merge- resulting dup dataset:{} priority:{} agents:{}", newkeyPath,
                            dupDatasetMerged.getPriority(), dupDatasetMerged.getDpAgentIds());
                }

                // check if the old dataset has higher priority and just ignore the new one
                if (oldDataset.getPriority() > newDataset.getPriority()) {
                    // The merged entry keeps its agents and priority; only the new dataset lost
                    // agent IDs to the duplicates map.
                    loggerIn.debug("merge- old dataset:{} has higher priority:{} than new priority:{} keeping old",
                            oldDataset.getDisplayPath(), oldDataset.getPriority(), newDataset.getPriority());
                    continue;
                }

                // the new dataset has higher priority than the old, so keep the right agents
                oldDataset.cloneDpAgentIds(newDataset.getDpAgentIds());
                // The old object stays in the merged map, so anyone holding it sees the change,
                // but it now carries a fresh copy of the winner's agent IDs and the winner's
                // priority.
                oldDataset.setPriority(newDataset.getPriority());

                // copy the UNC path from the new share
                if ((oldDataset instanceof ProtectedShare) && (newDataset instanceof ProtectedShare)) {
                    // Only when both datasets are shares is the winner's UNC path copied; a type
                    // mismatch keeps the old object's other fields as they are.
                    ProtectedShare newShare = (ProtectedShare) newDataset;
                    ProtectedShare oldShare = (ProtectedShare) oldDataset;
                    oldShare.setUncPath(newShare.getUncPath());
                }
                loggerIn.debug("merge- resulting old dataset:{} priority:{} agents:{}",
                        newkeyPath, oldDataset.getPriority(), oldDataset.getDpAgentIds());

            } catch (CloneNotSupportedException cEx) {
                loggerIn.error("Unable to update dataset cache", cEx);
                // A clone failure is logged and rethrown, which ends the loop for all remaining
                // entries, unlike the ZebiException case below that only skips the current key.
                throw new ZebiException("Unexpected error, merging scanned datasets " + cEx.getMessage());
            } catch (ZebiException zex) {
                loggerIn.error("Unable to update dataset cache {}", zex.getMessage(), zex);
            }
        }

        // The same map object that was passed in, now updated.
        return mergedPathToDatasetMap;
    }

    /**
     * Returns the single agent that owns the LUN, or null when the id is not found, the entry is
     * not a ProtectedVolume, the entry does not have exactly one agent, the agent is not in the
     * mapping, or any exception is caught and logged.
     */
    public static DataProtectionAgent findAgentForLun(Logger loggerIn, String zfsLunId, Map<String, ProtectedDataset> pathToDatasetMapping,
        Hashtable<Long, DataProtectionAgent> agentidToAgentMapping) {
        try {

            if (StringUtil.isWhite(zfsLunId)) {
                throw new ZebiException("Unexpected empty zfs LunId search for its agent");
            }

            // The lookup uses zfsLunId directly as the key, so only entries whose map key equals
            // that id are found.
            ProtectedDataset dataset = pathToDatasetMapping.get(zfsLunId);
            if (null == dataset) {
                return null;
            }

            if (!(dataset instanceof ProtectedVolume)) {
                throw new ZebiException("Unpexected type of dataset foumd for zebi lunId: " + zfsLunId);
            }

            // Exactly one owner is required; a dataset still listing two agents returns null
            // rather than picking one.
            if (dataset.getDpAgentIds().size() != 1) {
                throw new ZebiException("Unpexected number of agents found for lunId: " + zfsLunId);
            }

            DataProtectionAgent agent = null;
            // After the size check this loop runs at most once; it is simply a way to read the
            // set's only element.
            for (Long agentId : dataset.getDpAgentIds()) {
                agent = agentidToAgentMapping.get(agentId);
                if (null != agent) {
                    return agent;
                }
            }
            return null;
        } catch (Exception ex) {
            loggerIn.error("Failed to get agent for lun", ex);
            return null;
        }
    }

    //*******************
    // Static Debug Code
    //*******************
    public static void traceProtectedDataset(Logger loggerIn, ProtectedDataset dataset, String caller) {
        // Each trace method catches its own exceptions and logs them at debug level, so tracing
        // cannot break its caller.
        try {
            // Returning early when debug is off skips every String.format call and the subclass
            // getters below.
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            // getSnapshotRequestPath is abstract, so this line shows the subclass's own request
            // path.
            loggerIn.debug(String.format("UIAA: (%s)ds.reqSnapPath:%s", caller, dataset.getSnapshotRequestPath()));
            loggerIn.debug(String.format("  ds.class:   %s", dataset.getClass().getSimpleName()));
            loggerIn.debug(String.format("  ds.zfsPath: %s", dataset.getZfsDatasetPath()));
            loggerIn.debug(String.format("  ds.agentIds:%s", dataset.getDpAgentIds().toString()));
            loggerIn.debug(String.format("  ds.priority:%d", dataset.getPriority()));
            if (dataset instanceof ProtectedShare) {
                ProtectedShare protectShare = (ProtectedShare) dataset;
                loggerIn.debug(String.format("  ds.uncPath:   %s", protectShare.getUncPath()));
            }
            if (dataset instanceof ProtectedVolume) {
                ProtectedVolume protectVolume = (ProtectedVolume) dataset;
                loggerIn.debug(String.format("  ds.volume:   %s", protectVolume.getZfsLunId()));
            }
        } catch (Exception ex) {
            loggerIn.debug(String.format("UIAA traceDataset failed, exception:%s", ex.toString()));
        }
    }

    /**
     * Prints the agent's ZFS list, its share list and its own dataset map in that order, between
     * begin and end markers.
     */
    public static void traceDpAgent(Logger loggerIn, DataProtectionAgent agent, String caller) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            if (null == agent) {
                return;
            }
            loggerIn.debug(String.format("UIAA: (%s) traceAgent:[%s-%s]    (begin):", caller,
                    agent.getHostname(), agent.getAgentVersion()));
            loggerIn.debug(String.format("      (%s) agent.id:[%d], enabled(begin):%b", caller, agent.getId(), agent.isEnable()));
            traceZfsList(loggerIn, agent.getZfsList(), agent, caller);
            traceShareList(loggerIn, agent.getShareList(), agent, caller);
            tracePathToDatasetMap(loggerIn, agent, caller);

            loggerIn.debug(String.format("UIAA: (%s) traceAgent:[%s-%s](end):", caller,
                    agent.getHostname(), agent.getAgentVersion()));

        } catch (Throwable th) {
            loggerIn.debug(String.format("Exception tracing: %s error: %s [%s]", caller, th.getMessage(), th.toString()));
        }
    }

    /**
     * Private overload told apart by its DataProtectionAgent parameter; it prints the agent header
     * and then passes the agent's dataset map to the public Map overload.
     */
    private static void tracePathToDatasetMap(Logger loggerIn, DataProtectionAgent agent, String caller) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            if (null == agent) {
                return;
            }
            loggerIn.debug(String.format("UIAA: agent-pathToDatasetMap found[%s-%s][%s]:",
                    agent.getHostname(), agent.getAgentVersion(), caller));
            tracePathToDatasetMap(loggerIn, agent.getProtectedDatasets(), caller);
        } catch (Throwable th) {
            loggerIn.debug(String.format("Exception tracing: %s error: %s [%s]", caller, th.getMessage(), th.toString()));
        }
    }

    /**
     * A null mapping is logged with a NULL marker instead of being skipped silently.
     */
    public static void traceDpAgentMap(Logger loggerIn, Hashtable<Long,
            DataProtectionAgent> agentidToAgentMapping, String caller) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            if (null == agentidToAgentMapping) {
                loggerIn.debug(String.format("UIAA: (%s) traceAgentsMap:NULL-start:", caller));
                return;
            }
            loggerIn.debug(String.format("UIAA: (%s) traceAgentsMap:[size:%d]-start:", caller, agentidToAgentMapping.size()));
            for (DataProtectionAgent agent : agentidToAgentMapping.values()) {
                traceDpAgent(loggerIn, agent, caller);
            }
            loggerIn.debug(String.format("UIAA: (%s) traceAgentsMap:[size:%d]-end:", caller, agentidToAgentMapping.size()));
        } catch (Throwable th) {
            loggerIn.debug(String.format("Exception tracing: %s error: %s [%s]", caller, th.getMessage(), th.toString()));
        }
    }

    /**
     * Package-private; the index is only used to number the log lines, starting at 0.
     */
    static void traceShareList(Logger loggerIn, List<String> shareList, DataProtectionAgent agent, String caller) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            // The header is printed even when the list turns out to be null.
            loggerIn.debug(String.format("UIAA: agent-shareList found[%s-%s][%s]:",
                    agent.getHostname(), agent.getAgentVersion(), caller));
            int zfsIdx = 0;
            if (null == shareList) {
                loggerIn.debug("    shareList is null!!!!!!!");
                return;
            }
            for (String shareId : shareList) {
                loggerIn.debug(String.format("UIAA: share[%d]:   %s", zfsIdx, shareId));
                ++zfsIdx;
            }
        } catch (Throwable th) {
            loggerIn.debug("UIAA: Exception, trace share list: {}", th.toString());
        }
    }

    public static void traceZfsList(Logger loggerIn, List<String> zfsList, DataProtectionAgent agent, String caller) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            loggerIn.debug(String.format("UIAA: agent-zfsList found[%s-%s][%s]:",
                    agent.getHostname(), agent.getAgentVersion(), caller));
            int zfsIdx = 0;
            if (null == zfsList) {
                loggerIn.debug("  zfsList is null!!!!!!!");
                return;
            }
            for (String zfsId : zfsList) {
                loggerIn.debug(String.format("UIAA: zfsId[%d]:   %s", zfsIdx, zfsId));
                ++zfsIdx;
            }
        } catch (Throwable th) {
            loggerIn.debug("UIAA: Exception, traceZfsList Debug: {}", th.toString());
        }
    }

    /**
     * Identity, FQDN, priority and exception are printed only when resultId is non-null; otherwise
     * a single line reports the null id.
     */
    public static void traceFindDatasetResult(Logger loggerIn, IAgentAPI_V2_0.FindDatasetResult_V2 findResult, 
            DataProtectionAgent agent, String caller) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            loggerIn.debug(String.format("UIAA: findResult for agent:[%s-%s][%s]:",
                    agent.getHostname(), agent.getAgentVersion(), caller));

            if (null != findResult.resultId) {
                loggerIn.debug(String.format("UIAA: result.id.name:   %s", findResult.resultId.name));
                loggerIn.debug(String.format("  result.id.zfsPath:%s", findResult.resultId.zfsDatasetPath));
                loggerIn.debug(String.format("  result.id.type:   %d", findResult.resultId.idType));
                loggerIn.debug(String.format("  result.id.owner:  %s", findResult.resultId.ownerMachine));
                loggerIn.debug(String.format("  result.fqdn:      %s", findResult.zebiNodeFqdn));
                loggerIn.debug(String.format("  result.priority:  %d", findResult.priority));
                if (null!= findResult.exception) {
                    loggerIn.debug(String.format("  result.ex:  %s", findResult.exception.toString()));
                    // Calls getZebiErrorCode().toString(), so a null error code throws and ends
                    // this trace in the catch below.
                    loggerIn.debug(String.format("  result.ex.code:  %s", findResult.exception.getZebiErrorCode().toString()));
                } else {
                    loggerIn.debug("result.exception:  null");
                }              
            } else {
                loggerIn.debug("UIAA: findResult.resultId == null");
            }

        } catch (Throwable th) {
            loggerIn.debug("UIAA: exception, tracing findresult: {}", th.toString());
        }
    }

    /**
     * Keys are dataset paths, each holding a list of exceptions; the key is printed again for
     * every exception so each block can be read on its own.
     */
    public static void traceQuiesceResults(Logger loggerIn, HashMap<String, List<ZebiException>> quiesceResults, String caller) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            if (null == quiesceResults) {
                loggerIn.debug(String.format("quiesceResults == null (%s)", caller));
                return;
            }

            if (quiesceResults.isEmpty()) {
                loggerIn.debug(String.format("quiesceResults.isEmpty (%s)", caller));
                return;
            }

            for (Map.Entry<String, List<ZebiException>> entryResult : quiesceResults.entrySet()) {
                String zfsDatasetPath = entryResult.getKey();

                for (ZebiException result : entryResult.getValue()) {
                    loggerIn.debug(String.format("UIAA: quiesceResult(%s) keyPath:%s", caller, zfsDatasetPath));
                    loggerIn.debug(String.format("   result.ex.msg :%s", result.getMessage()));
                    loggerIn.debug(String.format("   result.ex.code:%s", result.getZebiErrorCode().name()));

                    // Extended data is optional; when present, each key and value pair is printed
                    // on its own line.
                    if (null != result.getExtendedData()) {
                        for (Map.Entry<String, String> dataEntry : result.getExtendedData().entrySet()) {
                            loggerIn.debug(String.format("   resultData.key=:%s value=%s", dataEntry.getKey(), dataEntry.getValue()));
                        }
                    }
                }
            }
        } catch (Throwable th) {
            loggerIn.debug(String.format("traceQuiesceResult failed, exception:%s", th.toString()));
        }
    }

    /**
     * elapsedTime is printed on every entry line, not once per call.
     */
    public static void traceShareMap(Logger loggerIn, Map<String, Share> shareMap, String caller, long elapsedTime) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            if (null == shareMap) {
                loggerIn.debug(String.format("UIAA: shareMap == null, (%s)", caller));
                return;
            }

            for (Map.Entry<String, Share> entry : shareMap.entrySet()) {
                loggerIn.debug(String.format("UIAA: Share(%s)key:%s elapsed:%d", caller, entry.getKey(), elapsedTime));
                loggerIn.debug(String.format(" sh.Name       :%s", entry.getValue().getName()));
                loggerIn.debug(String.format(" sh.displayName:%s", entry.getValue().getCifsDisplayName()));
                loggerIn.debug(String.format(" sh.mtpt       :%s", entry.getValue().getMountPoint()));
                loggerIn.debug(String.format(" sh.zfsPath    :%s", entry.getValue().getZfsDataSetName()));
            }

        } catch (Throwable th) {
            loggerIn.debug(String.format("Failed to trace share map, error:%s", th.toString()));
        }
    }

    /**
     * Prints all keys first, then each dataset through traceProtectedDataset, so key case can be
     * compared with the stored paths.
     */
    public static void tracePathToDatasetMap(Logger loggerIn, Map<String, ProtectedDataset> pathToDatasetMap, String caller) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            if (null == pathToDatasetMap) {
                loggerIn.debug(String.format("UIAA: tracePathToDsMap[%s]==NULL-begin", caller));
                return;
            }
            loggerIn.debug(String.format("UIAA: tracePathToDsMap[%s].sz:%d-begin", caller, pathToDatasetMap.size()));
            for (String key : pathToDatasetMap.keySet()) {
                loggerIn.debug(String.format(" (pathToDsMap) ds.key:%s", key));
            }

            for (ProtectedDataset dataset : pathToDatasetMap.values()) {
                ProtectedDataset.traceProtectedDataset(loggerIn, dataset, "pathToDsMap");
            }
            loggerIn.debug(String.format("UIAA: tracePathToDsMap[%s].sz:%d-end", caller, pathToDatasetMap.size()));
        } catch (Throwable th) {
            loggerIn.debug(String.format("Failed to tracePathToDsMap, error:%s", th.toString()));
        }
    }

    /**
     * Instance method that uses only its dataset parameter, not this; unlike traceProtectedDataset
     * it prints the full class name and omits the priority.
     */
    public void traceProtectedDatasetDebug(Logger loggerIn, ProtectedDataset dataset, String caller) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }
            if (null == dataset) {
                loggerIn.debug(String.format("UIAA: (%s) ds == null", caller));
                return;
            }
            loggerIn.debug(String.format("UIAA: (%s) ds.reqSnapPath:%s", caller, dataset.getSnapshotRequestPath()));
            loggerIn.debug(String.format("      ds.class:   %s", dataset.getClass().toString()));
            loggerIn.debug(String.format("      ds.zfsPath: %s", dataset.getZfsDatasetPath()));
            loggerIn.debug(String.format("      ds.agentIds:%s", dataset.getDpAgentIds().toString()));
            if (dataset instanceof ProtectedShare) {
                ProtectedShare protectShare = (ProtectedShare) dataset;
                loggerIn.debug(String.format("    ds.uncPath:   %s", protectShare.getUncPath()));
            }
            if (dataset instanceof ProtectedVolume) {
                ProtectedVolume protectVolume = (ProtectedVolume) dataset;
                loggerIn.debug(String.format("     ds.volume:   %s", protectVolume.getZfsLunId()));
            }
        } catch (Throwable th) {
            loggerIn.debug(String.format("     traceDataset failed, exception:%s", th.toString()));
        }
    }

    /**
     * Entries are printed as name and ip; an empty table prints only the timing line.
     */
    public static void traceSmbServerNames(Logger loggerIn, Hashtable<String, String> smbServerNames, long elapsedTimeMs) {
        try {
            if (!loggerIn.isDebugEnabled()) {
                return;
            }

            loggerIn.debug(String.format("getSmbServers, totalTime:%d", elapsedTimeMs));
            for (Map.Entry<String, String> smbServerNameEntry : smbServerNames.entrySet()) {
                loggerIn.debug(String.format("UIAA: smbServer name:%s ip:%s", smbServerNameEntry.getKey(), smbServerNameEntry.getValue()));
            }

            // Kept in its own try so a failure reading the TTL settings does not hide the server
            // names already logged.
            try {
                // Security properties and system properties are read separately because the JVM
                // takes these address-cache TTLs from either source and they can differ.
                String goodttl = Security.getProperty("networkaddress.cache.ttl");
                String badttl = Security.getProperty("networkaddress.cache.negative.ttl");

                loggerIn.debug(String.format("UIAA: smbServer goodttl:%s badttl:%s", goodttl, badttl));

                goodttl = System.getProperty("networkaddress.cache.ttl");
                badttl = System.getProperty("networkaddress.cache.negative.ttl");
                loggerIn.debug(String.format("UIAA: smbServer (system) goodttl:%s badttl:%s", goodttl, badttl));

            } catch (Throwable th) {
                loggerIn.debug(String.format("UIAA: smbServer security ttl params, getfailed:%s", th.toString()));
            }

        } catch (Throwable th) {
            loggerIn.debug(String.format("Failed to trace smb server names, error:%s", th.toString()));
        }
    }

    /**
     * Re-merges previously discovered datasets whose agents are all among the new duplicate's agents
     * and whose priority is not lower, to make sure we are not incorrectly ignoring
     * previously-discovered datasets
     */
    public static void keepPreviousDatasetOwnership(Logger loggerIn,
            Map<String, ProtectedDataset> prerefreshPathToDatasetMap,
            Map<String, ProtectedDataset> pathToDatasetMap,
            Map<String, ProtectedDataset> duplicateDatasetMap,
            Hashtable<Long, DataProtectionAgent> agentidToAgentMapping) {
        // Collects the previous owners to restore, then passes this map as the new map to
        // mergePathToDatasetMaps, which, because ties go to the new dataset, gives a previous
        // owner the key whenever its priority is at least the current winner's. Example: prev
        // agents {3} priority 1, current winner {4} priority 1: {3} wins and {4} becomes the
        // duplicate.
        Map<String, ProtectedDataset> prevDuplicateDatasetMap = ProtectedDataset.allocatePathToDatasetMap();

        for (Map.Entry<String, ProtectedDataset> entryDup : duplicateDatasetMap.entrySet()) {
            String keyDupDatasetName = entryDup.getKey();
            ProtectedDataset newDupDataset = entryDup.getValue();
            // Duplicates whose getIdType() returns 1 are never restored.
            if (newDupDataset.getIdType() == 1) {
                continue;
            }

            ProtectedDataset oldprevDataset = prerefreshPathToDatasetMap.get(keyDupDatasetName);
            // Keys that did not exist before the refresh have no earlier owner to restore.
            if (null == oldprevDataset) {
                continue;
            }

            // the new agents must contain all of the old agents
            if (!newDupDataset.getDpAgentIds().containsAll(oldprevDataset.getDpAgentIds())) {
                // Example: previous agents {3} and duplicate agents {3,4} pass this check;
                // previous agents {3,5} would not.
                continue;
            }

            // the old priority must not be lower than the new one
            if (oldprevDataset.getPriority() < newDupDataset.getPriority()) {
                // Example: previous priority 2 against duplicate priority 1 passes; previous
                // priority 1 against duplicate priority 2 is skipped.
                continue;
            }

            // all checks say that we must keep the old dataset, lets put it in the prev map
            prevDuplicateDatasetMap.put(keyDupDatasetName, oldprevDataset);
            // The stored object is the pre-refresh instance itself, so the merge that follows can
            // change its agent set and priority.
            loggerIn.debug("re-add old duplicate dataset:{} priority:{}", keyDupDatasetName, oldprevDataset.getPriority());

        }

        // merge the previous duplicates map into the new one!
        mergePathToDatasetMaps(loggerIn, pathToDatasetMap, duplicateDatasetMap, prevDuplicateDatasetMap, agentidToAgentMapping);
    }

}
