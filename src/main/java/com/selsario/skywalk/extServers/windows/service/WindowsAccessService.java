/*
 * Keeps a cache of which Windows data protection agents protect which array LUNs and SMB shares,
 * and uses it to run quiesced snapshots, snapshot disconnects and host HBA rescans through those
 * agents. A background pass started by run() queries every registered server over the V1 interface
 * and then, when the array reports V2 support, over the V2 interface using SMB server names
 * resolved from the pools' service addresses. The merged agent and path maps then replace the
 * cached ones under mappingMutax. Saving or deleting an agent sets windowsListChanged, which makes
 * a running pass drop its work and start again, while the same edits also patch the live maps
 * directly and, on HA systems, on the peer node. Snapshot requests split datasets between the V1
 * and V2 agent paths, run the per-agent calls in parallel on the quiesce pool and merge the
 * per-dataset error lists.
 */
package com.selsario.skywalk.extServers.windows.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.extServers.QuiesceHelper;
import com.selsario.skywalk.extServers.QuiesceOperationsProviderInterface;
import com.selsario.skywalk.extServers.windows.dto.WindowsServer;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.DisconnectSnapshot;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.DisconnectSnapshotRequest_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.DisconnectSnapshotResponse_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.DisconnectSnapshotResult_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.DisconnectSnapshotTask_V2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0.ZebiStorageId_V2;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@RemotingDestination
@Service("windowsAccessService")
public class WindowsAccessService implements ISchedulerInterface, QuiesceOperationsProviderInterface, IWindowsAccessService {

    private final LibZFS libzfs = new LibZFS();

    @Logging
    protected Logger logger;

    @Autowired
    private AuthenticationService authService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private InetAddressService inetAddressService;
    @Autowired
    private PoolService poolService;
    @Autowired
    private SubProjectService subProjectService;
    @Autowired
    private SystemInfoService systemInfoService;
    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    private WindowsDatabaseService windowsDatabaseService;
    /**
     * Set to true under the windowsDatabaseService monitor whenever an agent is saved or deleted,
     * and cleared under mappingMutax at the start of each refresh pass. Refresh loops poll it
     * between steps and throw ChangeException, so the worker repeats the whole pass. Because the
     * field is volatile, a write from a request thread is seen by the worker thread without
     * locking.
     */
    private volatile boolean windowsListChanged = false;

    @Autowired
    private DataProtectionAgentService agentService;
    @Autowired
    private ServiceManager serviceManager;
    @Autowired
    private ClusterService clusterService;

    // AgentId to agent mapping.
    private Hashtable<Long, DataProtectionAgent> agentidToAgentMapping = new Hashtable<Long, DataProtectionAgent>();

    //Lun-path to dataset mapping will line up with lun to agent mapping.
    private Map<String, ProtectedDataset> pathToDatasetMapping = ProtectedDataset.allocatePathToDatasetMap();

    //Service addresses for smb servers named by path in dpa protected dataset map.
    private Hashtable<String, String> smbServerNameMapping = ProtectedDataset.allocateSmbServerNames();

    /**
     * Guards replacing agentidToAgentMapping and pathToDatasetMapping, the in-place edits
     * updateAgentDatasetsFoundLocal makes to them, the swap of smbServerNameMapping and the reset
     * of windowsListChanged. Lookups such as isOwnerOfVolume and getDataProtectionAgentList read
     * the fields without taking it.
     */
    private final Object mappingMutax = new Object();

    /**
     * Single daemon thread created in startService, so queued refresh workers run one after
     * another.
     */
    private ExecutorService refreshThreadExec;
    /**
     * Cached daemon pool shared by the discovery, snapshot and HBA scan tasks. It adds a thread
     * for each task submitted while all threads are busy, so one slow agent does not hold up the
     * others.
     */
    private ExecutorService quiesceThreadExec;

    /**
     * When true, an IPv4 service address is also registered as an SMB server name that maps to
     * itself, so agent paths that name the server by address can be matched. Defaults to false.
     */
    @Value("${windows.dpa.support.ip.smbservernames:false}")
    private boolean dpaSupportIpSmbServerNames;

    /**
     * Connect and read timeouts in seconds, passed to every DataProtectionAgent built here, with
     * defaults of 5 and 900.
     */
    @Value("${windows.dpa.connect.timeout.seconds:5}")
    private int dpaConnectTimeoutSeconds;
    @Value("${windows.dpa.read.timeout.seconds:900}")
    private int dpaReadTimeoutSeconds;
    /**
     * Replaces the read timeout for the agent copies built for HBA rescans, and is also the wait
     * for each rescan result; the default is 30.
     */
    @Value("${windows.dpa.hbascan.timeout.seconds:30}")
    private int dpaHbascanTimeoutSeconds;

    /**
     * Time of the last refresh pass or accepted manual request. refreshWindowsServers skips
     * requests within 240 seconds of it. It starts at construction time, so a manual request right
     * after startup is also skipped.
     */
    private Instant lastWindowsHostRefresh = Instant.now();

    /**
     * Tokens whose refresh worker is queued or running. run() adds a token and the worker removes
     * it in its finally block, even when the pass throws.
     */
    private final HashSet<String> ACTIVE_TOKEN_SET = new HashSet<>();

    /**
     * These methods lock the token set, not the instance monitor that refreshWindowsStorageCache
     * holds for a whole pass. A token check from run() therefore does not wait for a running pass.
     */
    private boolean isTokenActive(String token) {
        synchronized (ACTIVE_TOKEN_SET) {
            return ACTIVE_TOKEN_SET.contains(token);
        }
    }

    private void addTokenToActiveSet(String token) {
        synchronized (ACTIVE_TOKEN_SET) {
            ACTIVE_TOKEN_SET.add(token);
        }
    }

    private void removeTokenFromActiveSet(String token) {
        synchronized (ACTIVE_TOKEN_SET) {
            ACTIVE_TOKEN_SET.remove(token);
        }
    }

    /**
     * Runs on refreshThreadExec and repeats refreshWindowsStorageCache until a pass reports no
     * change in the server list. A false result means the V2 stage reached its swap, so the maps
     * left in place come from a stable server list.
     */
    private class CacheRefreshWorker implements Runnable {

        private final String token;

        public CacheRefreshWorker(String token) {
            this.token = token;
        }

        @Override
        public void run() {
            try {

                // Grants the system role on the refresh thread before the pass makes any service
                // calls.
                authService.grantSystemRole();
                boolean retry = false;
                do {
                    // Each true result means an agent was added or removed while the pass ran, and
                    // the pass starts over with a fresh server list. There is no retry limit, so
                    // repeated edits keep the worker looping.
                    retry = refreshWindowsStorageCache();
                } while (retry);
            } catch (Exception e) {
                // An exception ends the loop. Whatever maps are current stay in place until the
                // next run.
                logger.error("Exception in CacheRefreshWorker", e);
            } finally {
                removeTokenFromActiveSet(token);
            }
        }

    }

    /**
     * Builds fresh maps in two stages. V1 results go into new local maps, and the V2 stage copies
     * them, adds the V2 datasets and swaps the result into the fields. Being synchronized on the
     * instance, it never overlaps another pass. It returns true when the pass was dropped because
     * the server list changed.
     */
    private synchronized boolean refreshWindowsStorageCache() {

        // Captured before the pass so keepPreviousDatasetOwnership in the V2 stage can compare
        // against the map that was in force when the pass began.
        Map<String, ProtectedDataset> previousPathToDatasetMapping = pathToDatasetMapping;
        Map<String, ProtectedDataset> v1PathToDatasetMap = ProtectedDataset.allocatePathToDatasetMap();
        Hashtable<Long, DataProtectionAgent> v1AgentidToAgentMap = new Hashtable<Long, DataProtectionAgent>();

        // Cleared before the server list is read. A save or delete that lands after this point
        // therefore sets the flag again and forces a retry, and one that landed before is already
        // in the list.
        synchronized (mappingMutax) {
            //Reset the change flag before a new pass.
            windowsListChanged = false;
        }

        //Get zebi lun mappings from agent version 1(vss based).
        boolean retry = refreshWindowsLunCacheV1(v1PathToDatasetMap, v1AgentidToAgentMap);
        // The V2 stage is skipped when V1 was dropped, so nothing is published and the caller
        // retries.
        if (!retry) {
            //Refresh from the agent version 2.
            retry = refreshWindowsDatasetCacheV2(previousPathToDatasetMapping, v1PathToDatasetMap, v1AgentidToAgentMap);
        }

        // Stamped even on a dropped pass, which restarts the cool-down that refreshWindowsServers
        // applies.
        lastWindowsHostRefresh = Instant.now();

        return retry;

    }

    /**
     * Builds a DataProtectionAgent for every server record and registers it in agentidToAgentMap,
     * whether or not its query later succeeds. It then runs one FindZebiLunTask per agent in
     * parallel. Results are merged into pathToDatasetMap in completion order.
     * mergePathToDatasetMaps also fills a duplicate map, which here is only logged. Returns true
     * only when windowsListChanged was seen.
     */
    private boolean refreshWindowsLunCacheV1(
            Map<String, ProtectedDataset> pathToDatasetMap,
            Hashtable<Long, DataProtectionAgent> agentidToAgentMap) {

        logger.debug("Attempting to connect to windows and retrieve Zebi lun info(V1)");

        Map<String, ProtectedDataset> duplicateDatasetMap = ProtectedDataset.allocatePathToDatasetMap();

        List<WindowsServer> windowsList;
        // Locked on windowsDatabaseService, the same monitor that save and delete hold while they
        // write and set the change flag. The list read here is therefore either from before such
        // an edit, which is then flagged, or from after it.
        synchronized (windowsDatabaseService) {
            windowsList = windowsDatabaseService.getWindowsServerList();
        }

        CompletionService<DataProtectionAgent> completionService =
            new ExecutorCompletionService<DataProtectionAgent>(quiesceThreadExec);

        int taskCount = 0;

        try {

            for (WindowsServer windowsServer : windowsList) {

                // Checked before each agent is built, so a pass with many servers stops early once
                // the list has changed.
                if (windowsListChanged) {
                    throw new ChangeException();
                }

                DataProtectionAgent agent = new DataProtectionAgent(windowsServer,
                        dpaConnectTimeoutSeconds,
                        dpaReadTimeoutSeconds);

                // Every server is recorded, including disabled ones and ones that later fail to
                // answer. The V2 stage iterates this map, and after the swap it is what
                // getDataProtectionAgentList returns.
                agentidToAgentMap.put(agent.getId(), agent);

                FindZebiLunTask task = new FindZebiLunTask(agent);

                try {
                    // A rejected submission is logged and not counted, which keeps taskCount equal
                    // to the number of futures the take loop will wait for.
                    completionService.submit(task);
                    taskCount++;
                } catch (Exception e) {
                    logger.error("Unable to submit a task to find zebi luns from {}", agent.getHostname());
                }

            }

            // take() blocks until the next task finishes, so exactly taskCount takes drain all
            // submitted work in completion order.
            for (int i = 0; i < taskCount; i++) {

                if (windowsListChanged) {
                    throw new ChangeException();
                }

                try {

                    Future<DataProtectionAgent> fut = completionService.take();

                    DataProtectionAgent agent = fut.get();
                    // Agents reporting no datasets add nothing to the path map, but they stay in
                    // agentidToAgentMap.
                    if (null != agent && null != agent.getProtectedDatasets() && !agent.getProtectedDatasets().isEmpty()) {

                        Map<String, ProtectedDataset> newPathToDatasetMap = agent.getProtectedDatasets();
                        ProtectedDataset.mergePathToDatasetMaps(logger,
                                pathToDatasetMap,
                                duplicateDatasetMap,
                                newPathToDatasetMap,
                                agentidToAgentMap);

                    }

                } catch (ExecutionException ee) {

                    logger.error("Unable to quiescing luns " + ee.getMessage(), ee);
                } catch (InterruptedException ie) {

                    logger.error(ie.getMessage());
                    // On interrupt the loop stops and nothing cancels the remaining tasks. The
                    // pass goes on with whatever has been merged so far.
                    break;
                }

            }

            if (duplicateDatasetMap.size() > 0) {
                logger.error("Unexpected duplicate datasets({}) were detected by one or more agents",
                    duplicateDatasetMap.size(),
                    duplicateDatasetMap.toString());

            }

            ProtectedDataset.tracePathToDatasetMap(logger, pathToDatasetMap, "refreshV1Cache-pathToDsMap-Local(End-V1)");
            ProtectedDataset.traceDpAgentMap(logger, agentidToAgentMap, "refreshV1Cache-agentIdMap-Local(End-V1)");

            // false means this stage completed and the caller moves on to the V2 stage.
            return false;

        } catch (ChangeException ce) {
            logger.info("A windows server was added/removed => Rebuild windows info cache.");
            return true;
        }
    }

    /**
     * Starts from copies of the V1 maps. If the array lists V2 support, it queries the enabled V2
     * agents with FindZebiDatasetTask and merges their datasets on top. It then carries over
     * ownership from the maps in force before the pass, runs checkForMutlipleClientsPerDataset,
     * and replaces both fields under mappingMutax. Without array V2 support the V1 results are
     * published as they are. Returns true when a change to the server list dropped the pass.
     */
    private boolean refreshWindowsDatasetCacheV2(
            Map<String, ProtectedDataset> previousPathToDatasetMapping,
            Map<String, ProtectedDataset> v1PathToDatasetMap,
            Hashtable<Long, DataProtectionAgent> v1AgentidToAgentMap) {

        logger.debug("Attempting to connect to windows and retrieve Zebi share-lun info (v2)");

        Map<String, ProtectedDataset> pathToDatasetMap = ProtectedDataset.allocatePathToDatasetMap();
        Map<String, ProtectedDataset> duplicateDatasetMap = ProtectedDataset.allocatePathToDatasetMap();
        Hashtable<Long, DataProtectionAgent> agentidToAgentMap = new Hashtable<Long, DataProtectionAgent>();

        //Hold the local cache of smb server names, becomes the new global mapping if not empty.
        Hashtable<String, String> smbServerNames = ProtectedDataset.allocateSmbServerNames();

        /**
        * using a completion service allows the tasks to run in parallel and the completion of task are processed as result is made available.
        */
        CompletionService<DataProtectionAgent> completionService =
            new ExecutorCompletionService<DataProtectionAgent>(quiesceThreadExec);

        int taskCount = 0;

        try {
            // Add version 1 results that will get overwritten by version 2 results.
            synchronized (mappingMutax) {
                // Each locked section rechecks the flag, so a change seen at any stage drops the
                // whole pass before it publishes.
                if (windowsListChanged) {
                    throw new ChangeException();
                }

                // Initialize the new refresh mapping from cached v1 (vss level data).
                agentidToAgentMap.putAll(v1AgentidToAgentMap);
                pathToDatasetMap.putAll(v1PathToDatasetMap);
            }

            if (doesArraySupportTdpsV2Api()) {

                //Find the management service addresses with their dns names for path translation.
                smbServerNames = getSmbServerNames();
                // The global name mapping is replaced only by a non-empty lookup result, so a pass
                // in which every DNS lookup fails keeps the names found earlier.
                synchronized (mappingMutax) {
                    if (windowsListChanged) {
                        throw new ChangeException();
                    }

                    if (!smbServerNames.isEmpty()) {
                        //update the smb server name mapping with the newly found windows servers.
                        smbServerNameMapping = smbServerNames;
                    }
                }

                // Iterates the agent objects copied from V1. The V2 tasks initialize these same
                // objects again and reset their dataset lists, so each enabled V2 agent ends the
                // pass carrying its V2 query result.
                for (DataProtectionAgent agent : agentidToAgentMap.values()) {

                    if (windowsListChanged) {
                        throw new ChangeException();
                    }

                    ProtectedDataset.traceDpAgent(logger, agent, "startRefreshDatasetV2");

                    if (!agent.isEnable() || !agent.isVersionSupported("v2")) {
                        //Disabled agents and unsupported versions are skipped.
                        continue;
                    }

                    //Find smb shares on the agent connection using the previously found list of services
                    FindZebiDatasetTask task = new FindZebiDatasetTask(agent, smbServerNameMapping);

                    try {
                        completionService.submit(task);
                        taskCount++;
                    } catch (Exception e) {
                        logger.error("Unable to submit a task to find zebi luns from {}", agent.getHostname());
                    }
                }

                // Collects results as in the V1 stage: taskCount takes, with a change check before
                // each one.
                for (int i = 0; i < taskCount; i++) {

                    if (windowsListChanged) {
                        throw new ChangeException();
                    }

                    try {
                        Future<DataProtectionAgent> futureTask = completionService.take();
                        DataProtectionAgent agent = futureTask.get();
                        // Agents with no datasets are skipped. Any V1 entries they produced remain
                        // in the map copied in above.
                        if (null == agent || null == agent.getProtectedDatasets() || 0 == (agent.getProtectedDatasets().size())) {
                            continue;
                        }
                        ProtectedDataset.traceDpAgent(logger, agent, "processBeginRefreshDatasetV2");

                        /**
                         * Find duplicate in local map and merge maps.
                         */
                        ProtectedDataset.mergePathToDatasetMaps(logger,
                                pathToDatasetMap,
                                duplicateDatasetMap,
                                agent.getProtectedDatasets(),
                                agentidToAgentMap);

                    } catch (ExecutionException ee) {

                        logger.error("Unable to quiescing luns " + ee.getMessage(), ee);
                    } catch (InterruptedException ie) {

                        logger.error(ie.getMessage());
                        break;
                    } catch (Exception ex) {
                        logger.error("Unexpected exeption processing dataset enumeration results.", ex);
                    }

                }

                /**
                 * Preserve the dataset ownership found in the previous results.
                 */
                ProtectedDataset.keepPreviousDatasetOwnership(logger,
                        previousPathToDatasetMapping,
                        pathToDatasetMap,
                        duplicateDatasetMap,
                        agentidToAgentMap);

                ProtectedDataset.checkForMutlipleClientsPerDataset(logger, pathToDatasetMap, duplicateDatasetMap, agentidToAgentMap);

            }

            // Both fields are swapped inside one locked section after a final flag check. Code
            // holding mappingMutax therefore never sees a new agent map paired with an old path
            // map.
            synchronized (mappingMutax) {
                if (windowsListChanged) {
                    throw new ChangeException();
                }

                //update all cached mappings with v1 luns and new version 2 data.
                agentidToAgentMapping = agentidToAgentMap;
                pathToDatasetMapping = pathToDatasetMap;
            }

            ProtectedDataset.tracePathToDatasetMap(logger,
                pathToDatasetMapping,
                "refreshV2Cache-pathToDsMap-Global(End-V2)");
            ProtectedDataset.traceDpAgentMap(logger,
                agentidToAgentMapping,
                "refreshV2Cache-agentIdMap-Global(End-V2)");

            return false;
        } catch (ChangeException ce) {
            logger.info("A windows server was added/removed => Rebuild windows info cache.");
            return true;
        }

    }

    /**
     * Asks SystemInfoService for a comma-separated version list on every call and looks for an
     * entry equal to v2, ignoring case. For example, "v1,V2" gives true, while "v1" or a blank
     * string gives false. Entries are not trimmed, so "v1, v2" gives false. Any exception is
     * logged and also gives false.
     */
    public boolean doesArraySupportTdpsV2Api() {

        String versionString = "";
        try {
            versionString = systemInfoService.getSupportedTdpsApiVersions();
            if (StringUtil.isWhite(versionString)) {
                return false;
            }

            String[] versions = versionString.split(",");

            for (String version : versions) {
                if (version.equalsIgnoreCase("v2")) {
                    return true;
                }

            }

            return false;
        } catch (Exception ex) {
            logger.error(String.format("Exception getting v2 support:%s", versionString), ex);

            return false;
        }

    }

    /**
     * Builds a map from every name under which Windows paths may refer to an array service
     * address, each name pointing to that address. For each pool's service address it adds the DNS
     * canonical names recorded by AddServiceNameAddress, the uppercased first label of each name
     * cut to 15 characters, and, when dpaSupportIpSmbServerNames is set, the IPv4 address itself.
     * A failure for one address, one pool or the pool list is logged and skipped, so the result
     * may be partial or empty.
     */
    private Hashtable<String, String> getSmbServerNames() {

        long startFuncTime = System.currentTimeMillis();

        String lastErrorMsg = "";

        Hashtable<String, String> smbServerNames = ProtectedDataset.allocateSmbServerNames();

        List<String> ips = new ArrayList<String>();
        try {
            try {

                //Get the management service ips of each pool.
                List<Pool> pools = poolService.getLightPoolListHA(false);
                // A null pool list returns the empty map without the trace.
                if (null == pools) {
                    return smbServerNames;
                }

                for (Pool pool : pools) {

                    try {

                        ips = networkService.getServiceIPListByPool(pool.getPoolName());

                        for (String ip : ips) {

                            try {

                                if (StringUtil.isWhite(ip)) {
                                    logger.error("Unexpected empty service mgt adddress-ip for pool: {}", pool.getPoolName());
                                    continue;
                                }

                                //is it an ip address(v4)?
                                boolean ipMgtAddress = ip.matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
                                //is it host-name only ?
                                boolean hostMgtAddress = (!ip.contains("."));

                                if (dpaSupportIpSmbServerNames && ipMgtAddress) {
                                    //Support ip addresses as UNC path server names.
                                    smbServerNames.put(ip, ip);
                                }

                                // Starts as the address string, so in the no-lookup branch the
                                // address text itself is the name that gets registered.
                                String dnsCannonicalHostName = ip;
                                List<String> dnsCannonicalHostNames = new ArrayList<String>();

                                // getAllByName on an IPv4 literal returns that address without a
                                // query, and its canonical name then needs a reverse lookup. A
                                // host-only name is resolved forward first. Each address returned
                                // can add one more name.
                                if (ipMgtAddress || hostMgtAddress) {
                                    //perform a DNS name lookup to find the name(s) if server admin address is ip address or host-name only (not domain qualified host name).
                                    InetAddress[] nameAddressesForIp = InetAddress.getAllByName(ip);

                                    for (InetAddress nameAddress : nameAddressesForIp) {
                                        AddServiceNameAddress(smbServerNames,
                                            dnsCannonicalHostNames,
                                            ip,
                                            dnsCannonicalHostName,
                                            nameAddress);
                                    }
                                } else {
                                    AddServiceNameAddress(smbServerNames, dnsCannonicalHostNames, ip, dnsCannonicalHostName, null);
                                }

                                //Also add the NETBIOS name (first label of the FQDN) of each host name.
                                for (String hostName : dnsCannonicalHostNames) {
                                    // Names whose first label is blank are skipped. Each NETBIOS
                                    // name maps to the current service address, and a later
                                    // address with the same short name overwrites it.
                                    String netbiosName = parseNetbiosName(hostName);
                                    if (StringUtil.isWhite(netbiosName)) {
                                        continue;
                                    }
                                    smbServerNames.put(netbiosName, ip);
                                }

                            } catch (Exception ex) {

                                // An address that fails, for example when getAllByName cannot
                                // resolve it, is logged at debug level and the next address is
                                // tried. The error text is kept for the summary message below.
                                lastErrorMsg = ex.toString();

                                //Looks like a smb cifs name object is offline, reverse lookup of ip address failed.
                                logger.debug("Failed to get smbServer names for service ip:{}, error:{} Detail:{}",
                                    ip,
                                    lastErrorMsg,
                                    ex.getMessage());

                            }
                        }

                        // This checks the accumulated map rather than only this pool's names, so
                        // the message appears only while no pool so far has produced a name.
                        if (smbServerNames.isEmpty()) {
                            //Looks like a smb cifs name object is offline, reverse lookup of ip address failed.
                            logger.debug("Failed to resolve mgmt service ips({}), check dns server access and the reverse lookup setup. Error:{}",
                                ips.toString(),
                                lastErrorMsg);

                        }

                    } catch (Exception ex) {
                        logger.error("Failed to get service ips and list of smb server names", ex);
                    }

                }

            } catch (Exception ex) {
                logger.error("Failed to get pools, service ips and smb server names)", ex);
            }
        } finally {

        }

        ProtectedDataset.traceSmbServerNames(logger, smbServerNames, (System.currentTimeMillis() - startFuncTime));

        return smbServerNames;
    }

    /**
     * Records one name for a service address in both smbServerNames (name to address) and
     * dnsCannonicalHostNames. Given an InetAddress, it uses that address's canonical host name,
     * and falls back to the passed-in name if that call throws. A blank name, or an IPv4 address
     * whose canonical name is the address text itself, is rejected and nothing is recorded.
     * getCanonicalHostName returns that text when reverse lookup fails. All errors are logged at
     * debug level only.
     */
    private void AddServiceNameAddress(Hashtable<String, String> smbServerNames,
            List<String> dnsCannonicalHostNames,
            String ip,
            String dnsCannonicalHostName,
            InetAddress inetAddress) {

        try {
            if (null != inetAddress) {
                try {
                    dnsCannonicalHostName = inetAddress.getCanonicalHostName();
                } catch (Exception ex) {
                    logger.debug("Get cannonical host name (fqdn) failed", ex);
                }
            }

            boolean ipMgtAddress = ip.matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
            if (StringUtil.isWhite(dnsCannonicalHostName) || (ipMgtAddress && ip.equals(dnsCannonicalHostName))) {
                throw new ZebiException("Invalid network name or no ip reverse lookup.");
            }

            dnsCannonicalHostNames.add(dnsCannonicalHostName);
            //Key with the fqdn for paths that come back from windows, value is the address and our service ip to lookup in storage tables.
            smbServerNames.put(dnsCannonicalHostName, ip);

        } catch (Exception ex) {
            logger.debug("Failed to lookup name:{} Error:{}", ip, ex.toString());
        }

    }

    /**
     * Returns the first non-blank dot-separated label, uppercased and cut to 15 characters, or an
     * empty string if every label is blank; a blank input is returned unchanged. For example,
     * "fileserver-primary01.corp.example" gives "FILESERVER-PRIM", and ".nas01.corp" gives
     * "NAS01".
     */
    private String parseNetbiosName(String fqdn) {

        //NETBIOS names are limited to 15 characters.
        String netbiosName = "";

        if (StringUtil.isWhite(fqdn)) {
            return fqdn;
        }

        // The -1 limit keeps empty labels, including trailing ones, and the loop below skips them.
        String pathComponents[] = fqdn.split("\\.", -1);

        if (null != pathComponents) {

            for (int cmpIdx = 0; cmpIdx < pathComponents.length; cmpIdx++) {

                if (StringUtil.isWhite(pathComponents[cmpIdx])) {
                    continue;
                }

                netbiosName = pathComponents[cmpIdx].toUpperCase();

                int maxLen = Integer.min(15, netbiosName.length());
                netbiosName = netbiosName.substring(0, maxLen);
                break;
            }
        }

        return netbiosName;
    }

    /**
     * Finds the protected datasets of a v2 agent, using the smb server names to translate agent paths.
     */
    class FindZebiDatasetTask implements Callable<DataProtectionAgent> {

        private final DataProtectionAgent agent;
        private Hashtable<String, String> smbServerNames = ProtectedDataset.allocateSmbServerNames();

        public FindZebiDatasetTask(DataProtectionAgent agent, Hashtable<String, String> smbServerNames) {

            this.agent = agent;
            // The task keeps the caller's map object, so a later swap of smbServerNameMapping does
            // not change the names a running task uses.
            this.smbServerNames = smbServerNames;
        }

        /**
         * Never throws. A connection failure is stored on the agent as an "Unable to connect to
         * host:port" ZebiException and any other failure as a wrapped ZebiException. The agent is
         * returned either way, so the collecting loop gets a result for every submitted task. The
         * system role is granted on the pool thread before the agent is contacted.
         */
        @Override
        public DataProtectionAgent call() {

            try {

                authService.grantSystemRole();
                agent.initialize();

                Map<String, ProtectedDataset> pathToDatasetsFound = agentService.findZebiDatasets_V2(agent, smbServerNames);
                agent.initializeProtectedDatasetLists(pathToDatasetsFound);

                ProtectedDataset.traceDpAgent(logger, agent, "EndOf_FindZebiDatasetTask");
            } catch (ResourceAccessException rae) {
                logger.error("Error finding datasets (FindZebiDatasetTask-V2), exception", rae);
                ZebiException ze = new ZebiException("Unable to connect to " + agent.getHostname() + ":" +
                                agent.getPort(),
                        rae);
                agent.setException(ze);
            } catch (Exception e) {
                logger.error("Error finding datasets (FindZebiDatasetTask-V2), exception", e);
                ZebiException ze = new ZebiException(e);
                agent.setException(ze);

            }

            return agent;
        }

    }

    /**
     * Finds the zebi luns of a v1 agent.
     */

    class FindZebiLunTask implements Callable<DataProtectionAgent> {

        private final DataProtectionAgent agent;

        public FindZebiLunTask(DataProtectionAgent agent) {
            this.agent = agent;
        }

        /**
         * Error handling matches the V2 task, but this task queries the V1 interface with
         * findZebiLuns_V1 and needs no server names.
         */
        @Override
        public DataProtectionAgent call() {
            try {

                authService.grantSystemRole();
                agent.initialize();
                Map<String, ProtectedDataset> pathToDatasetsMapFound = agentService.findZebiLuns_V1(agent);
                agent.initializeProtectedDatasetLists(pathToDatasetsMapFound);
                ProtectedDataset.traceDpAgent(logger, agent, "EndOf_FindZebiLunTask");
            } catch (ResourceAccessException rae) {
                logger.error("Error finding datasets (FindZebiLunTask-V1), exception", rae);
                ZebiException ze = new ZebiException("Unable to connect to " + agent.getHostname() + ":" +
                                agent.getPort(),
                        rae);
                agent.setException(ze);

            } catch (Exception e) {
                logger.error("Error finding datasets (FindZebiLunTask-V1), exception", e);
                ZebiException ze = new ZebiException(e);
                agent.setException(ze);

            }

            return agent;
        }

    }

    /**
     * Calls shutdown on both pools, which lets queued and running tasks finish but accepts no new
     * ones, then drops the references.
     */
    @PreDestroy
    public void stopService() {
        refreshThreadExec.shutdown();
        refreshThreadExec = null;

        quiesceThreadExec.shutdown();
        quiesceThreadExec = null;

    }

    /**
     * A token that already has a worker queued or running is rejected with
     * RunnerNotReadyException. Otherwise the token is marked active and a CacheRefreshWorker is
     * queued. The call returns at once, and the token is released when the worker ends.
     * startService must have created refreshThreadExec first.
     */
    @Override
    public void run(String token, String poolName) {

        //Only one refresh per token at a time.
        if (isTokenActive(token)) {
            throw new RunnerNotReadyException();
        }

        addTokenToActiveSet(token);

        refreshThreadExec.execute(new CacheRefreshWorker(token));
    }

    /**
     * Creates both pools with daemon threads, so they do not keep the JVM alive. It then queues
     * the first refresh under the token "WindowsAccessService", the same token
     * refreshWindowsServers uses, so a manual request made while the startup pass runs is turned
     * away.
     */
    @PostInitialize
    public void startService() {
        SelsarioThreadFactory tFactory = new SelsarioThreadFactory("WIN-REFRESH");
        tFactory.setDaemon(true);
        refreshThreadExec = Executors.newSingleThreadExecutor(tFactory);

        SelsarioThreadFactory qFactory = new SelsarioThreadFactory("WIN-QUIESCE");
        qFactory.setDaemon(true);
        quiesceThreadExec = Executors.newCachedThreadPool(qFactory);

        //Execute in background thread to build win-host cache of datasets.
        try {
            run("WindowsAccessService", null);
        } catch (Exception e) {
            logger.warn(String.format("Exception refresh startService, error:%s", e.getMessage()), e);
        }

    }

    /**
     * Applies one agent's dataset change to this node's maps first and then, on HA systems, sends
     * the same change to the peer. The remote step catches its own errors, so a peer failure never
     * blocks the local change. A local failure throws and the peer step is skipped.
     */
    private void setAgentDatasetMap(DataProtectionAgent newAgentIn,
            DataProtectionAgent oldAgentIn,
            Map<String, ProtectedDataset> newPathToDatasetMap,
            Map<String, ProtectedDataset> oldPathToDatasetMap) {

        //Will run on the current node(if agent managed locally)
        updateAgentDatasetsFoundLocal(newAgentIn, oldAgentIn, newPathToDatasetMap, oldPathToDatasetMap);

        //Will run on the peer node (if agent managed by peer)
        if (clusterService.haSupported()) {
            updateAgentDatasetsFoundRemote(newAgentIn, oldAgentIn, newPathToDatasetMap, oldPathToDatasetMap);

        }

    }

    /**
     * Get the display name from the project-path for this cifs share.
     */
    private String getDisplayNameForCIFSSharePath(String zfsDatasetPath) {

        long startFuncTime = System.currentTimeMillis();

        String cifsDisplayName = "";

        try {

            // DatasetPath splits the ZFS path into pool and project names, and the Share and
            // Project carry only the fields getDisplayNameForCIFSShare is given here. Any failure
            // returns an empty string, which isOwnerOfShare rejects.
            DatasetPath datasetPath = new DatasetPath(zfsDatasetPath);

            Share share = new Share();
            share.setZfsDataSetName(zfsDatasetPath);

            Project project = new Project();
            project.setPoolName(datasetPath.getPoolName());
            project.setProjectName(datasetPath.getProjectName());
            project.setLocalDataset(datasetPath.isLocalDataset());

            cifsDisplayName = subProjectService.getDisplayNameForCIFSShare(share, project);
            logger.debug("getDisplayNameForCIFSSharePath func time {}, found:{}",
                (System.currentTimeMillis() - startFuncTime),
                cifsDisplayName);

        } catch (Exception ex) {
            logger.error("Unexpected error determining snapshot ownership, path:" + zfsDatasetPath,
                ex);

        }

        return cifsDisplayName;

    }

    /**
     * Forwards the change to updateWinserverDatasetsFound on the peer node through ServiceManager.
     * Every Throwable, errors included, is caught and logged at debug level, so the caller never
     * learns whether the peer applied the change.
     */
    public void updateAgentDatasetsFoundRemote(DataProtectionAgent newAgent, DataProtectionAgent oldAgent, Map<String, ProtectedDataset> newPathToDatasetMap,
            Map<String, ProtectedDataset> oldPathToDatasetMap) {

        try {
            if (!clusterService.haSupported()) {
                return;
            }

            serviceManager
                    .getPeerService(IWindowsAccessService.class)
                    .updateWinserverDatasetsFound(newAgent, oldAgent, newPathToDatasetMap, oldPathToDatasetMap);

        } catch (Throwable th) {

            logger.debug("update peer luns found failed error", th);
        }

    }

    /**
     * Patches the live maps for one agent instead of rebuilding them. Under mappingMutax it
     * detaches the old agent from each path it reported before but not now, registers newAgent
     * under its id, merges newAgent's datasets into the common path map and resets newAgent's own
     * dataset lists. A null agent or a null new map changes nothing. Any failure is stored on
     * newAgent and rethrown as a ZebiException.
     */
    public void updateAgentDatasetsFoundLocal(DataProtectionAgent newAgent, DataProtectionAgent oldAgent,
            Map<String, ProtectedDataset> newPathToDatasetMap,
            Map<String, ProtectedDataset> oldPathToDatasetMap) {

        if (null == newAgent || null == newPathToDatasetMap) {
            return;
        }

        try {

            //Consolidate and initialize the local cache
            Map<String, ProtectedDataset> duplicateDatasetMap = ProtectedDataset.allocatePathToDatasetMap();
            ProtectedDataset.traceDpAgent(logger, newAgent, "UpdateAgentDsFound-newAgent-begin");
            ProtectedDataset.tracePathToDatasetMap(logger, pathToDatasetMapping, "UpdateAgentDsFnd-common-begin");
            ProtectedDataset.tracePathToDatasetMap(logger, newPathToDatasetMap, "UpdateAgentDsFnd-new-begin");
            ProtectedDataset.tracePathToDatasetMap(logger, oldPathToDatasetMap, "UpdateAgentDsFnd-old-begin");
            ProtectedDataset.traceDpAgentMap(logger, agentidToAgentMapping, "UpdateAgentDsFound-begin");

            synchronized (mappingMutax) {
                // For example, take path P held by agent ids {3,7}. If agent 3 no longer reports
                // P, the ids become {7} and P stays. If P was held by {3} alone, P is removed.
                // With a null oldAgent no id is removed, so only paths that already have no ids
                // are dropped.
                if (null != oldPathToDatasetMap) {
                    for (String oldluidSharepath : oldPathToDatasetMap.keySet()) {
                        //Paths that are still in the new dataset list are kept.

                        if (newPathToDatasetMap.keySet().contains(oldluidSharepath)) {
                            continue;
                        }

                        //Find the dataset mapping in the common path map and remove the old agent id from it.
                        ProtectedDataset oldDataset = pathToDatasetMapping.get(oldluidSharepath);
                        if (null == oldDataset || null == oldDataset.getDpAgentIds()) {
                            continue;
                        }

                        if (null != oldAgent) {
                            oldDataset.getDpAgentIds().remove(oldAgent.getId());
                        }

                        if (oldDataset.getDpAgentIds().isEmpty()) {
                            //Remove the mapping.
                            pathToDatasetMapping.remove(oldluidSharepath);
                        }

                    }

                }

                //Add the new agent and merge its datasets into the common map.
                agentidToAgentMapping.put(newAgent.getId(),
                    newAgent);

                ProtectedDataset.mergePathToDatasetMaps(logger,
                        pathToDatasetMapping,
                        duplicateDatasetMap,
                        newPathToDatasetMap,
                        agentidToAgentMapping);

                newAgent.initializeProtectedDatasetLists(newPathToDatasetMap);
                ProtectedDataset.checkForMutlipleClientsPerDataset(logger, pathToDatasetMapping, duplicateDatasetMap, agentidToAgentMapping);

            }

            ProtectedDataset.traceDpAgent(logger, newAgent, "UpdateAgentDsFound-newAgent-end");
            ProtectedDataset.tracePathToDatasetMap(logger, pathToDatasetMapping, "UpdateAgentDsFnd-common-end");
            ProtectedDataset.tracePathToDatasetMap(logger, newPathToDatasetMap, "UpdateAgentDsFnd-new-end");
            ProtectedDataset.tracePathToDatasetMap(logger, oldPathToDatasetMap, "UpdateAgentDsFnd-old-end");
            ProtectedDataset.traceDpAgentMap(logger, agentidToAgentMapping, "UpdateAgentDsFound-end");

        } catch (Exception e) {
            logger.error("Error finding datasets (updateAgentDatasetsFoundLocal), exception", e);
            ZebiException ze = new ZebiException(e);
            newAgent.setException(ze);
            throw ze;
        }

    }

    /**
     * Entry point on the peer node. It rebuilds both agents with the DataProtectionAgent copy
     * constructor and this node's timeouts, connects the new agent when it is enabled, and then
     * applies the change locally. A failed connection throws before any map is touched. All
     * exceptions are logged at debug level and rethrown, and updateAgentDatasetsFoundRemote on the
     * calling node discards them.
     */
    @Override
    @Secured({ "method#app_aware/windows#read" })
    public void updateWinserverDatasetsFound(DataProtectionAgent newAgentIn,
            DataProtectionAgent oldAgentIn,
            Map<String, ProtectedDataset> newPathToDatasetMap,
            Map<String, ProtectedDataset> oldPathToDatasetMap) {

        try {

            DataProtectionAgent newAgent = new DataProtectionAgent(newAgentIn,
                    dpaConnectTimeoutSeconds,
                    dpaReadTimeoutSeconds);

            DataProtectionAgent oldAgent = null;
            if (null != oldAgentIn) {

                oldAgent = new DataProtectionAgent(oldAgentIn,
                        dpaConnectTimeoutSeconds,
                        dpaReadTimeoutSeconds);

            }

            if (newAgent.isEnable()) {
                try {

                    newAgent.initialize();
                } catch (ResourceAccessException rae) {
                    logger.debug("Failed remote updateDatasetsFound init new agent:" + newAgent.getHostname(),
                        rae);
                    ZebiException ze =
                        new ZebiException("Unable to connect to " + newAgent.getHostname() + ":" +
                                newAgent.getPort(),
                                rae);
                    throw ze;
                } catch (Exception e) {
                    logger.debug("Failed remote updateDatasetsFound init new agent:" + newAgent.getHostname(),
                        e);
                    throw new ZebiException(e);
                }

            }

            updateAgentDatasetsFoundLocal(newAgent, oldAgent, newPathToDatasetMap, oldPathToDatasetMap);

        } catch (Exception ex) {
            logger.debug("Failed remote updateDatasetsFound(all) new agent:" + newAgentIn.getHostname(),
                ex);

            throw ex;
        }

    }

    /**
     * Returns clones of the current agents, passing false for includePassword, taken from
     * whichever map the last refresh or edit left in place.
     */
    @RemotingInclude
    @Secured({ "method#app_aware/windows#read" })
    public List<DataProtectionAgent> getDataProtectionAgentList() {
        List<DataProtectionAgent> agentList = new ArrayList<DataProtectionAgent>();
        Boolean includePassword = false;
        for (DataProtectionAgent agent : agentidToAgentMapping.values()) {
            agentList.add(agent.clone(includePassword));
        }
        return agentList;
    }

    /**
     * Checks, stores and applies one agent's settings. For an existing agent it keeps the stored
     * username or password when the request sends a blank value or sixteen asterisks. It
     * test-connects when the host, port, username or password changed on an enabled agent, then
     * updates the cached object in place; otherwise it builds a new agent. An enabled agent is
     * connected and its datasets are found before the database write, so a connection failure
     * throws and nothing is saved.
     */
    @RemotingInclude
    @Secured({ "method#app_aware/windows#update" })
    public List<DataProtectionAgent> saveDataProtectionAgent(DataProtectionAgent dpa) {
        Map<String, ProtectedDataset> oldPathToDatasetMap = ProtectedDataset.allocatePathToDatasetMap();
        Map<String, ProtectedDataset> newPathToDatasetMap = ProtectedDataset.allocatePathToDatasetMap();
        DataProtectionAgent agent = null;
        DataProtectionAgent oldAgent = agentidToAgentMapping.get(dpa.getId());
        if (oldAgent != null && !dpa.isNew()) {
            if (StringUtil.isWhite(dpa.getUsername()) || dpa.getUsername().equalsIgnoreCase("****************")) {
                dpa.setUsername(oldAgent.getUsername());
            }
            if (StringUtil.isWhite(dpa.getPassword()) || dpa.getPassword().equalsIgnoreCase("****************")) {
                dpa.setPassword(oldAgent.getPassword());
            }
            if ((!oldAgent.getHostname().equals(dpa.getHostname()) || oldAgent.getPort() != dpa.getPort() ||
                    !oldAgent.getUsername().equals(dpa.getUsername()) ||
                    !oldAgent.getPassword().equals(dpa.getPassword())) && dpa.isEnable()) {
                // A separate test agent means a failed check throws before the cached agent is
                // touched.
                try {
                    DataProtectionAgent testAgent = new DataProtectionAgent(dpa,
                            dpaConnectTimeoutSeconds,
                            dpaReadTimeoutSeconds);

                    testAgent.initialize();
                } catch (ResourceAccessException rae) {
                    ZebiException ze =
                        new ZebiException("Unable to connect to " + dpa.getHostname() + ":" +
                                dpa.getPort(),
                                rae);
                    throw ze;
                } catch (Exception e) {
                    throw new ZebiException(e);
                }
            }

            // The agent's current dataset map becomes the old side of the update. The cached agent
            // object is updated and reused, so it keeps its entry in agentidToAgentMapping.
            oldPathToDatasetMap = oldAgent.getProtectedDatasets();
            oldAgent.updateConfig(dpa);
            agent = oldAgent;

        } else {
            agent = new DataProtectionAgent(dpa,
                    dpaConnectTimeoutSeconds,
                    dpaReadTimeoutSeconds);

        }

        // The request's id is set on both the reused agent and a new one before connecting.
        agent.setId(dpa.getId());

        if (agent.isEnable()) {
            try {
                agent.initialize();
                // Uses the cached smbServerNameMapping, unlike refreshDataProtectionAgent, which
                // resolves the names again.
                newPathToDatasetMap = agentService.findAgentDatasets(agent, smbServerNameMapping);
            } catch (ResourceAccessException rae) {
                ZebiException ze =
                    new ZebiException("Unable to connect to " + agent.getHostname() + ":" +
                            agent.getPort(),
                            rae);
                throw ze;
            } catch (Exception e) {
                throw new ZebiException(e);
            }
        }

        // Saving and setting the flag under the windowsDatabaseService monitor pairs with the list
        // read in refreshWindowsLunCacheV1, so a running pass either sees this server or retries.
        synchronized (windowsDatabaseService) {
            windowsDatabaseService.saveWindowsServer(dpa);
            windowsListChanged = true;
        }

        //Adjust the new dataset map to use the existing agent id for the windows server maps in place.
        agent.setId(dpa.getId());

        // setAgentDatasetMap takes mappingMutax again inside updateAgentDatasetsFoundLocal. Java
        // monitors are reentrant, so the nested lock does not block. The peer call also runs while
        // this lock is held.
        synchronized (mappingMutax) {
            adjustDatasetPathMapAgentId(newPathToDatasetMap, agent);

            //Drop the datasets no longer reported by the agent and add the newly found ones.
            setAgentDatasetMap(agent, oldAgent, newPathToDatasetMap, oldPathToDatasetMap);

        }

        return getDataProtectionAgentList();
    }

    /**
     * Passes the agent's id to cloneDpAgentId on every dataset in the new map before the merge.
     * Its only caller holds mappingMutax.
     */
    private void adjustDatasetPathMapAgentId(Map<String, ProtectedDataset> newPathToDatasetMap,
            DataProtectionAgent agent) {
        for (Map.Entry<String, ProtectedDataset> entry : newPathToDatasetMap.entrySet()) {
            entry.getValue().cloneDpAgentId(agent.getId());

        }

    }

    /**
     * Deletes the server record and flags the list change. For a saved agent it then moves the
     * agent's datasets to no agent by applying an empty new map, with the request object as both
     * old and new agent. The old map is the one carried by the request object, not the cached
     * agent. That update registers the request object in agentidToAgentMapping, so the removal
     * must come after it. Dataset errors are logged and the removal still runs.
     */
    @RemotingInclude
    @Secured({ "method#app_aware/windows#update" })
    public List<DataProtectionAgent> deleteDataProtectionAgent(DataProtectionAgent dpa) {
        synchronized (windowsDatabaseService) {
            windowsDatabaseService.deleteWindowsServer(dpa);
            windowsListChanged = true;
        }

        if (!dpa.isNew()) {
            try {
                //Not so much an actually refresh as a move from the old agent to non-agent
                Map<String, ProtectedDataset> oldPathToDatasetMap = dpa.getProtectedDatasets();
                Map<String, ProtectedDataset> newPathToDatasetMapEmpty =
                    ProtectedDataset.allocatePathToDatasetMap();

                logger.debug("Flex-deleteDataProtectionAgent:{}", dpa.getHostname());

                setAgentDatasetMap(dpa, dpa, newPathToDatasetMapEmpty, oldPathToDatasetMap);

            } catch (Exception ex) {
                logger.error("Unexpected error clearing dataset cache", ex);
            }

            DataProtectionAgent agent = agentidToAgentMapping.remove(dpa.getId());
            if (null != agent) {
                // Whatever object the removal returns is disabled.
                agent.setEnable(false);
            }

        }
        return getDataProtectionAgentList();
    }

    /**
     * Queries one agent again and applies the difference here and on the peer. An agent missing
     * from the cache is rebuilt from its database record, and only enabled agents are queried.
     * This method does not throw: a connection failure clears the agent's zfs list and stores the
     * error on it, any other failure only stores the error, and the agent list is returned in
     * every case.
     */
    @RemotingInclude
    @Secured({ "method#app_aware/windows#read" })
    public List<DataProtectionAgent> refreshDataProtectionAgent(DataProtectionAgent dpa) {
        DataProtectionAgent agent = agentidToAgentMapping.get(dpa.getId());
        if (null == agent) {
            WindowsServer windows = windowsDatabaseService.getWindowsServer(dpa.getId());
            agent = new DataProtectionAgent(windows,
                    dpaConnectTimeoutSeconds,
                    dpaReadTimeoutSeconds);
        }

        if (null != agent && agent.isEnable()) {
            try {

                // The agent's map before the query becomes the old side, and the same agent object
                // is passed as both old and new agent.
                Map<String, ProtectedDataset> oldPathToDatasetMap = agent.getProtectedDatasets();
                agent.initialize();
                Map<String, ProtectedDataset> newPathToDatasetMap =
                    agentService.findAgentDatasets(agent, getSmbServerNames());
                logger.debug("Flex-refreshDataProtectionAgent:{}", agent.getHostname());

                //Not so much an actually refresh as a move from the old agent to new agent
                setAgentDatasetMap(agent, agent, newPathToDatasetMap, oldPathToDatasetMap);
            } catch (ResourceAccessException rae) {
                logger.error("UIAA: Exception(resourceAccess) in refresh:", rae);
                ZebiException ze =
                    new ZebiException("Unable to connect to " + agent.getHostname() + ":" +
                            agent.getPort(),
                            rae);
                agent.setZfsList(null);
                agent.setException(ze);
            } catch (Exception e) {
                logger.error("UIAA: Exception in refresh", e);
                ZebiException ze = new ZebiException(e);
                agent.setException(ze);
            }
        }
        return getDataProtectionAgentList();
    }

    /**
     * Queues a full refresh on request unless no agent is cached or the last refresh was within
     * 240 seconds. For example, a refresh 200 seconds ago means the request is skipped, while one
     * 300 seconds ago means the timestamp is reset and run() queues a pass. A pass already queued
     * or running under the same token raises RunnerNotReadyException, which is logged, not thrown.
     */
    @RemotingInclude
    @Secured({ "method#app_aware/windows#read" })
    public void refreshWindowsServers() {

        try {

            if (agentidToAgentMapping.values().size() <= 0) {
                //Not installed and set up with windows filers.
                return;
            }

            long secondsSinceLastRun = Duration.between(lastWindowsHostRefresh, Instant.now()).getSeconds();

            //Don't run a requested refresh if one has run in the last four minutes.
            if (secondsSinceLastRun <= (60 * 4)) {
                logger.info("Ran refresh recently(last run: {}sec ago), still in cool down, skipping request..", secondsSinceLastRun);
                return;
            }

            // Stamped before queueing, so requests that arrive while this pass is queued or
            // running are turned away by the cool-down before they reach run().
            lastWindowsHostRefresh = Instant.now();

            logger.info("Refreshing windows server storage on request..[last-refresh:{}]", secondsSinceLastRun);

            run("WindowsAccessService", null);

        } catch (RunnerNotReadyException rnre) {
            logger.error("Already in process of building cache..");

            logger.debug("UIAA: Refresh Windows Servers, exception:{} msg:{}", rnre.toString(), rnre.getMessage());

        }

    }

    /**
     * Answers whether a ZFS dataset is an SMB share that some agent reported. The path must name a
     * Share with SMB enabled. Its CIFS display name is turned into a key by
     * ProtectedShare.generateDatasetKey, and the key is looked up in pathToDatasetMapping. A
     * dataset that is not a share, a blank display name or any other error is logged and yields
     * false.
     */
    @Override
    public boolean isOwnerOfShare(String mountpoint, String zfsDatasetPath) {

        boolean found = false;

        try {
            SubProject subProject = subProjectService.getSubProject(zfsDatasetPath);
            if (!(subProject instanceof Share)) {
                throw new ZebiException("Unexpected non share passed to determine snapshot service ownership");
            }

            Share share = (Share) subProject;
            if (!share.isSMBEnabled()) {
                return false;
            }

            String cifsDisplayName = getDisplayNameForCIFSSharePath(zfsDatasetPath);
            if (StringUtil.isWhite(cifsDisplayName)) {
                throw new ZebiException("Unexpected empty cifs display name determining snapshot ownership");
            }

            String shareKey = ProtectedShare.generateDatasetKey(cifsDisplayName);
            found = (null != pathToDatasetMapping.get(shareKey));

        } catch (Exception ex) {
            logger.error("Unexpected error determining snapshot ownership, path:" + zfsDatasetPath,
                ex);
        }

        return found;

    }

    /**
     * Volumes are keyed directly by id in the same path map that addProtectedVolumeToRequest reads
     * with the volume's LU name.
     */
    @Override
    public boolean isOwnerOfVolume(String lunId) {
        return (null != pathToDatasetMapping.get(lunId));
    }

    /**
     * Sorts the requested datasets between the two agent interfaces, runs the V1 requests and then
     * the V2 requests, and merges both result maps. Filesystems go only to V2 requests. Each
     * volume is recorded for its V1 agent and also added to the V2 requests, and
     * processVolumesSnapshotV1 then skips the agents that V2 handles. The libzfs handle used is
     * the parameter.
     */
    @Override
    public HashMap<String, List<ZebiException>> quiesceAndTakeSnapshotOfSubprojects(String snapshotName,
            List<String> subprojectZFSList,
            LibZFS libzfs) {
        HashMap<String, List<ZebiException>> quiesceResults = new HashMap<String, List<ZebiException>>();

        HashMap<DataProtectionAgent, List<String>> agentToLunidMap = new HashMap<>();
        HashMap<String, String> lunidToZfspathMap = new HashMap<>();

        Map<Long, ArrayList<ZebiStorageId_V2>> agentToRequestedDatasetsMap = new HashMap<>();

        for (String zfsPath : subprojectZFSList) {
            // A path that opens to neither a filesystem nor a volume, including a null result,
            // matches neither branch and is left out. Each opened object is disposed after it is
            // used.
            ZFSObject z = libzfs.open(zfsPath);
            if (z instanceof ZFSFileSystem) {
                ZFSFileSystem zfsFileSystem = (ZFSFileSystem) z;
                addProtectedShareToRequest(agentToRequestedDatasetsMap, zfsFileSystem);
                z.dispose();
            } else if (z instanceof ZFSVolume) {
                // The LU id comes from a user property and is the key for both the V1 agent lookup
                // and lunidToZfspathMap.
                String luId = z.getUserProperty("com.selsario.zebi:iscsi:volume");
                lunidToZfspathMap.put(luId, zfsPath);

                DataProtectionAgent agent = ProtectedDataset.findAgentForLun(logger,
                        luId,
                        pathToDatasetMapping,
                        agentidToAgentMapping);

                // A volume with no V1 agent, or with a disabled one, still goes to the V2 request
                // below.
                if (null == agent) {
                    logger.warn("Failed to find agent for lun:{}, skipping lun backup", luId);

                } else if (!agent.isEnable()) {
                    //Skip disabled agents
                } else {

                    List<String> zfsList = agentToLunidMap.get(agent);
                    if (zfsList == null) {
                        zfsList = new ArrayList<String>();
                        agentToLunidMap.put(agent, zfsList);
                    }

                    zfsList.add(luId);
                }

                addProtectedVolumeToRequest(agentToRequestedDatasetsMap, (ZFSVolume) z);
                z.dispose();
            }

        }

        //V1 api will handle the volumes only, V2 Agent will all volume and share snapshots.
        HashMap<String, List<ZebiException>> lunV1QuiesceResults =
            processVolumesSnapshotV1(snapshotName, agentToLunidMap, lunidToZfspathMap);
        QuiesceHelper.mergeQuiesceResults(quiesceResults, lunV1QuiesceResults);

        HashMap<String, List<ZebiException>> volshareV2QuiesceResults =
            processDatasetsSnapshotV2(snapshotName, agentToRequestedDatasetsMap);
        QuiesceHelper.mergeQuiesceResults(quiesceResults, volshareV2QuiesceResults);

        logger.info("Requested Windows quiesced snapshot[{}] of {} datasets and returning {} results",
            snapshotName,
            subprojectZFSList.size(),
            quiesceResults.size());

        return quiesceResults;
    }

    /**
     * Adds one snapshot request entry for the dataset to the list of each enabled V2 agent that
     * holds it, creating that agent's list on first use. An unknown agent id, or a dataset missing
     * its snapshot request path or ZFS path, is logged and that agent is skipped while the other
     * ids are still processed. Nothing is added when the array lacks V2 support.
     */
    private void addDatasetToRequest(Map<Long, ArrayList<ZebiStorageId_V2>> agentToRequestedDatasetsMap,
            ProtectedDataset requestedDataset) {

        if (!doesArraySupportTdpsV2Api()) {
            return;
        }

        for (Long agentId : requestedDataset.getDpAgentIds()) {

            try {

                DataProtectionAgent agent = agentidToAgentMapping.get(agentId);
                if (null == agent) {
                    throw new ZebiException(String.format("Invalid agent id detected requesting snapshot:%d",
                        agentId));

                }

                if (!agent.isVersionSupported("v2")) {
                    //Don't add unsupported agents to the vss requests for this dataset.
                    continue;
                }

                if (!agent.isEnable()) {
                    //Don't add disabled agents to the requests for this dataset.
                    continue;
                }

                ArrayList<ZebiStorageId_V2> snapRequestList = agentToRequestedDatasetsMap.get(agentId);
                if (null == snapRequestList) {
                    snapRequestList = new ArrayList<ZebiStorageId_V2>();
                    agentToRequestedDatasetsMap.put(agentId, snapRequestList);
                }

                // One ZebiStorageId_V2 is built per agent per dataset, so a dataset held by two
                // agents appears in both agents' lists.
                ZebiStorageId_V2 snapRequestV2 = new ZebiStorageId_V2();
                if (StringUtil.isWhite(requestedDataset.getSnapshotRequestPath()) ||
                        StringUtil.isWhite(requestedDataset.getZfsDatasetPath())) {
                    throw new ZebiException("Invalid fields in protected dataset (snapshotRequestPath,zfsPath) requesting snapshot");
                }

                //Make a name for the snapshot request, one for each share requested.
                snapRequestV2.name = requestedDataset.getSnapshotRequestPath();
                snapRequestV2.idType = requestedDataset.getIdType();
                snapRequestV2.ownerMachine = "*";
                //Make the zfs name from the request project.
                snapRequestV2.zfsDatasetPath = requestedDataset.getZfsDatasetPathPrefixed();
                snapRequestList.add(snapRequestV2);
            } catch (Exception ex) {
                logger.error(String.format("Unexpected error adding snapshot request: %s", ex.toString()));
            }

        }

    }

    /**
     * Turns a filesystem into a V2 request when it is shared over SMB and a refresh has found it.
     * A sharesmb value of "off" skips it; otherwise the CIFS display name gives the key into
     * pathToDatasetMapping. A share not yet in the map is skipped with a warning. The found
     * dataset's prefixed ZFS path is set from this filesystem on every request. All errors are
     * logged, never thrown.
     */
    private void addProtectedShareToRequest(Map<Long, ArrayList<ZebiStorageId_V2>> agentToRequestedDatasetsMap,
            ZFSFileSystem zfsFileSystem) {
        try {

            if (!doesArraySupportTdpsV2Api()) {
                //Don't add v2 protected shares to agents if versions don't support.
                return;
            }

            String zfsDatasetPath = zfsFileSystem.getName();
            ZFSProperty sharesmbProp = zfsFileSystem.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB);
            String smbNameValue = sharesmbProp.getValue();

            if ("off".equals(smbNameValue)) {
                logger.debug("Share found without share smb property:{}, skipping from quiesce set",
                    zfsDatasetPath);
                return;
            }

            //Look up the dataset by the cifs share name the agent uses.
            String cifsDisplayName = getDisplayNameForCIFSSharePath(zfsDatasetPath);

            String shareKey = ProtectedShare.generateDatasetKey(cifsDisplayName);

            ProtectedDataset foundProtectedDataset = pathToDatasetMapping.get(shareKey);
            if (null == foundProtectedDataset) {
                logger.warn("Failed to find share for snapshot, may not have been previously enumerated:{}, skipping in quiesce set",
                    shareKey);

                return;
            }

            //Set the zebi path on the dataset for future reference.
            foundProtectedDataset.setZfsDatasetPathPrefixed(zfsDatasetPath);

            ProtectedDataset.tracePathToDatasetMap(logger, this.pathToDatasetMapping, "addProtectedShareToRequest,snapn");

            addDatasetToRequest(agentToRequestedDatasetsMap, foundProtectedDataset);

        } catch (Exception ex) {
            logger.error("Unexpected exception getting and adding protected smb share properties for snapshot",
                ex);
        }

    }

    /**
     * Looks up the volume by its LU name, and an unknown volume is skipped with a warning. Unlike
     * shares, the prefixed path is set only when the dataset has no ZFS path yet, so a path
     * already known is kept. Errors are logged, not thrown.
     */
    private void addProtectedVolumeToRequest(Map<Long, ArrayList<ZebiStorageId_V2>> agentToRequestedDatasetsMap,
            ZFSVolume zfsVolume) {
        try {

            if (!doesArraySupportTdpsV2Api()) {
                //Don't add v2 protected volumes to agents if versions don't support.
                return;
            }

            String lunIdLuName = zfsVolume.getLuName();
            String zfsDatasetPath = zfsVolume.getName();

            ProtectedDataset.tracePathToDatasetMap(logger, this.pathToDatasetMapping, "addProtectedVolumeToRequest,snap");

            //Look up the dataset by the LU name of the volume.
            ProtectedDataset foundProtectedDataset = pathToDatasetMapping.get(lunIdLuName);
            if (null == foundProtectedDataset) {
                logger.warn("Failed to find volume for snapshot, may not have been previously enumerated:{}[path:{}]",
                    lunIdLuName,
                    zfsDatasetPath);
                return;
            }
            //Set the full zebi path on the dataset for future reference.
            if (StringUtil.isWhite(foundProtectedDataset.getZfsDatasetPath())) {
                foundProtectedDataset.setZfsDatasetPathPrefixed(zfsDatasetPath);

            }

            addDatasetToRequest(agentToRequestedDatasetsMap, foundProtectedDataset);

        } catch (Exception ex) {
            logger.error("Unexpected exception getting and adding protected volume for backup:", ex);
        }

    }

    /**
     * Runs one CreateSnapshotTask per V1 agent in parallel and merges their results. A V2-capable
     * agent is skipped only when the array also supports V2, because its volumes were then queued
     * for the V2 request; without array support, V2 agents use this path. A null response or a
     * failed task is logged and adds nothing, and an interrupt stops the collecting.
     */
    private HashMap<String, List<ZebiException>> processVolumesSnapshotV1(String snapshotName,
            HashMap<DataProtectionAgent, List<String>> agentToLunidMap,
            HashMap<String, String> lunidToZfspathMap) {

        CompletionService<CreateSnapshotTaskResponse> completionService =
            new ExecutorCompletionService<CreateSnapshotTaskResponse>(quiesceThreadExec);
        int taskCount = 0;

        for (Map.Entry<DataProtectionAgent, List<String>> entry : agentToLunidMap.entrySet()) {

            DataProtectionAgent agent = entry.getKey();
            List<String> zfsList = entry.getValue();

            if (agent.isVersionSupported("v2") && doesArraySupportTdpsV2Api()) {
                //Volumes of v2 agents are requested through the v2 api.
                continue;
            }

            CreateSnapshotTask task = new CreateSnapshotTask(agent, zfsList, snapshotName, lunidToZfspathMap);

            try {
                completionService.submit(task);
                taskCount++;
            } catch (Exception e) {
                logger.error("Unable to submit a task for quiescing luns on {}", agent.getHostname());
            }
        }

        HashMap<String, List<ZebiException>> quiesceResults = new HashMap<String, List<ZebiException>>();

        for (int i = 0; i < taskCount; i++) {
            try {
                Future<CreateSnapshotTaskResponse> fut = completionService.take();
                CreateSnapshotTaskResponse response = fut.get();
                if (response == null) {
                    logger.error("Unable to get vss snapshot response");
                } else {
                    QuiesceHelper.mergeQuiesceResults(quiesceResults, response.quiesceResults);
                }
            } catch (ExecutionException ee) {
                logger.error("Unable to quiescing luns " + ee.getMessage(), ee);
            } catch (InterruptedException ie) {
                logger.error(ie.getMessage());
                break;
            }
        }

        return quiesceResults;
    }

    /**
     * Runs one CreateSnapshotTask_V2 per agent with the storage ids collected for it and merges
     * the returned per-dataset results. Each agent is looked up again by id in the current
     * agentidToAgentMapping. Returns an empty map when the array lacks V2 support.
     */
    private HashMap<String, List<ZebiException>> processDatasetsSnapshotV2(
            String snapshotName,
            Map<Long, ArrayList<ZebiStorageId_V2>> agentToRequestedDatasetsMap) {

        HashMap<String, List<ZebiException>> quiesceResults = new HashMap<String, List<ZebiException>>();

        if (!doesArraySupportTdpsV2Api()) {
            return quiesceResults;
        }

        CompletionService<CreateSnapshotTaskResponse_V2> completionService =
            new ExecutorCompletionService<CreateSnapshotTaskResponse_V2>(quiesceThreadExec);
        int taskCount = 0;

        for (Map.Entry<Long, ArrayList<ZebiStorageId_V2>> entry : agentToRequestedDatasetsMap.entrySet()) {

            DataProtectionAgent agent = agentidToAgentMapping.get(entry.getKey());
            List<ZebiStorageId_V2> v2SnapRequests = entry.getValue();

            CreateSnapshotTask_V2 task = new CreateSnapshotTask_V2(agent, v2SnapRequests, snapshotName);

            try {
                completionService.submit(task);
                taskCount++;
            } catch (Exception e) {
                logger.error("Unable to submit a task for quiescing datasets on {}", agent.getHostname());
            }
        }

        for (int i = 0; i < taskCount; i++) {
            try {
                Future<CreateSnapshotTaskResponse_V2> fut = completionService.take();
                CreateSnapshotTaskResponse_V2 response = fut.get();
                if (response == null) {
                    logger.error("Unable to get vss snapshot response");
                } else {
                    QuiesceHelper.mergeQuiesceResults(quiesceResults, response.quiesceResults);
                }
            } catch (ExecutionException ee) {
                logger.error("Unable to quiescing luns " + ee.getMessage(), ee);
            } catch (InterruptedException ie) {
                logger.error(ie.getMessage());
                break;
            }
        }

        ProtectedDataset.traceQuiesceResults(logger,
            quiesceResults,
            "EndOf-processDatasetsSnapshotV2" + snapshotName);

        return quiesceResults;
    }

    @Override
    public void postZFSSnapshotCleanup(String snapshotName, List<String> subprojectZFSList, LibZFS libzfs) {

        //No post-snapshot cleanup of VSS snapshots.
    }

    /**
     * Carries one agent's results back through the completion service; the collector reads only
     * quiesceResults.
     */
    class CreateSnapshotTaskResponse {
        public DataProtectionAgent agent;
        public String snapshotName;
        public HashMap<String, List<ZebiException>> quiesceResults;
        public List<String> zfsList;
    }

    /**
     * Array and windows server based quiesce and snapshot of datesets, allows collaborative quiesce of DB luns
     * SnapshotList requested from datasets list which may include luns and zfs can be deduped and returned as snapshots for each dataset.
     */

    class CreateSnapshotTask implements Callable<CreateSnapshotTaskResponse> {
        private final DataProtectionAgent agent;
        private final List<String> zfsList;
        private final String snapshotName;
        private final HashMap<String, String> idToPathMapping;

        public CreateSnapshotTask(DataProtectionAgent agent,
                List<String> zfsList,
                String snapshotName,
                HashMap<String, String> idToPathMapping) {
            this.agent = agent;
            this.zfsList = zfsList;
            this.snapshotName = snapshotName;
            this.idToPathMapping = idToPathMapping;
        }

        /**
         * Calls createSnapshot_V1 without a catch, so an exception fails the future and the
         * collector logs it as an ExecutionException.
         */
        @Override
        public CreateSnapshotTaskResponse call() {

            HashMap<String, List<ZebiException>> quiesceResultsReturned =
                agentService.createSnapshot_V1(agent, zfsList, snapshotName, idToPathMapping);
            CreateSnapshotTaskResponse response = new CreateSnapshotTaskResponse();
            response.agent = agent;
            response.zfsList = zfsList;
            response.snapshotName = snapshotName;
            response.quiesceResults = quiesceResultsReturned;
            return response;

        }

    }

    class CreateSnapshotTaskResponse_V2 {

        public DataProtectionAgent agent;
        public String snapshotName;
        public HashMap<String, List<ZebiException>> quiesceResults;

    }

    /**
     * Array and windows server based quiesce and snapshot of datesets through the v2 api.
     */

    class CreateSnapshotTask_V2 implements Callable<CreateSnapshotTaskResponse_V2> {

        private final DataProtectionAgent agent;
        private final String snapshotName;
        private final List<ZebiStorageId_V2> v2RequestIds;

        public CreateSnapshotTask_V2(DataProtectionAgent agent, List<ZebiStorageId_V2> v2RequestIds, String snapshotName) {
            this.agent = agent;
            this.v2RequestIds = v2RequestIds;
            this.snapshotName = snapshotName;
        }

        @Override
        public CreateSnapshotTaskResponse_V2 call() {

            // Grants the system role on the pool thread before calling the agent service. An
            // exception from createSnapshot_V2 reaches the collector as an ExecutionException.
            authService.grantSystemRole();

            HashMap<String, List<ZebiException>> quiesceResultsReturned =
                agentService.createSnapshot_V2(agent, v2RequestIds, snapshotName);
            CreateSnapshotTaskResponse_V2 response = new CreateSnapshotTaskResponse_V2();
            response.agent = agent;
            response.snapshotName = snapshotName;
            response.quiesceResults = quiesceResultsReturned;
            return response;

        }

    }

    /**
     * Receive a list of disconnects. Disconnect each task and return the merged results.
     */

    public DisconnectSnapshotResponse_V2 disconnectVssSnapshot(DisconnectSnapshotRequest_V2 request) {

        // Keyed by request name. A second task with the same name replaces the first entry in this
        // map, though both tasks still get result entries.
        Map<String, DisconnectSnapshot> disconnectSnapMap = new Hashtable<String, DisconnectSnapshot>();
        DisconnectSnapshotResponse_V2 response = new DisconnectSnapshotResponse_V2();

        if (null == request || null == request.disconnectTasks || request.disconnectTasks.isEmpty()) {
            //Return a single failed result for an empty request.
            DisconnectSnapshotResult_V2 result = new DisconnectSnapshotResult_V2();
            result.resultId.name = "UNKNOWN";
            result.exception = new ZebiException("Invalid empty disconnect snapshot request",
                    ZebiErrorCode.COMMAND_FAILED);
            response.disconnectResults.add(result);
            return response;
        }

        // Holds the dataset path of the last task that reached path setup. disconnectVssSnapshots
        // is called once, with this path and the whole map.
        String zfsProjectPath = "";

        //Setup the list of structures to pass to snapshot disconnect api.
        for (DisconnectSnapshotTask_V2 task : request.disconnectTasks) {
            // Each result is built from its task. Only results still marked COMMAND_NOT_ATTEMPTED
            // go on to path setup; the rest are returned as they are.
            DisconnectSnapshotResult_V2 result = new DisconnectSnapshotResult_V2(task/*initialize*/);
            response.disconnectResults.add(result);

            try {
                if (ZebiErrorCode.COMMAND_NOT_ATTEMPTED != result.exception.getZebiErrorCode()) {
                    logger.error("Failed to init disconnect request, skipping" + result.resultId.name);
                    continue;
                }

                DisconnectSnapshot disconnectData = new DisconnectSnapshot(task.requestId);
                logger.debug("initialize disconnect task: for {} autoRecovered:{}",
                    task.zfsDatasetPath,
                    task.autoRecovered);

                // For example, a task for prefixed dataset D whose snapshot device yields shadow
                // id S gives snapshot path D@S and clone path D-S, where D is the path with its
                // prefix removed.
                disconnectData.zfsDatasetPath =
                    zfsProjectPath =
                        ProtectedDataset.removeZfsDatasetPathPrefix(logger, task.zfsDatasetPath);
                disconnectData.vssShadowId = snapshotService.parseShadowIdFromSnapshotDevice(task.snapshotDevice);
                disconnectData.zfsSnapshotPath = disconnectData.zfsDatasetPath + "@" + disconnectData.vssShadowId;
                disconnectData.zfsClonePath = disconnectData.zfsDatasetPath + "-" + disconnectData.vssShadowId;
                disconnectData.autoRecovered = task.autoRecovered;

                result.zfsSnapshotFinalName = ""; //time dependent
                result.zfsSnapshotPath = disconnectData.zfsSnapshotPath;

                disconnectSnapMap.put(task.requestId.name, disconnectData);
            } catch (Exception ex) {
                logger.error("Failed to setup dismount-disconnect snapshot path");

                // A failure here marks only this task's result as COMMAND_FAILED. The map entry is
                // put last, so the task is never added to the map.
                result.exception = new ZebiException("Failed to generate paths for disconnect",
                        ZebiErrorCode.COMMAND_FAILED,
                        ex);
            }

        }

        // If no task reached path setup, nothing is disconnected and every result keeps the error
        // it already holds.
        if (!StringUtil.isWhite(zfsProjectPath)) {
            snapshotService.disconnectVssSnapshots(zfsProjectPath, disconnectSnapMap, response);
        }

        //Trace the results after the disconnect operations.
        for (DisconnectSnapshotResult_V2 dbgResult : response.disconnectResults) {
            logger.debug("after disconnect result {}", dbgResult.resultId.toString());
            logger.debug("  snapshot:{}", dbgResult.zfsSnapshotPath);
            logger.debug("  finalSnap:{}", dbgResult.zfsSnapshotFinalName);
            logger.debug("  exception:{}", dbgResult.exception.toString());
            logger.debug("  exception.message:{}", dbgResult.exception.getMessage());

            logger.debug("  exception.code:{}", dbgResult.exception.getZebiErrorCode().toString());

        }

        return response;

    }

    /**
     * Thrown inside a refresh stage when windowsListChanged is seen, and caught at the end of the
     * same stage, which then returns true to retry.
     */
    class ChangeException extends Exception {
    }

    /**
     * Defaults to not attempted; call() replaces it with the service result or with a failure.
     */
    class RescanHbaTaskResponse {
        public DataProtectionAgent agent;
        public ZebiException result = new ZebiException("Hba scan not attempted.", ZebiErrorCode.COMMAND_NOT_ATTEMPTED);
    }

    class RescanHbaTask implements Callable<RescanHbaTaskResponse> {

        private final DataProtectionAgent agent;

        public RescanHbaTask(DataProtectionAgent agent) {
            this.agent = agent;
        }

        /**
         * Any exception from rescanHba becomes a generic failure result, so the future always
         * completes normally with a response.
         */
        @Override
        public RescanHbaTaskResponse call() {

            RescanHbaTaskResponse response = new RescanHbaTaskResponse();
            try {
                response.agent = agent;
                ZebiException result = agentService.rescanHba(agent);

                response.result = result;

            } catch (Exception ex) {
                logger.error("Unexpected error scanning the HBA");
                response.result = new ZebiException("Scan HBA failed.");

            }

            return response;
        }

    }

    /**
     * Remotely scan windows server host devices to find appliance based luns.
     * This initiates a scan of host based iSCSI and FC devices on the windows hosts.
     */
    public ZebiException rescanHbaWindows(List<Volume> volumes,
            Set<String> iscsiInitiators,
            Set<String> fcInitiators) {

        Instant start = Instant.now();
        // The result stays COMMAND_NOT_ATTEMPTED when there are no agents, when the array lacks V2
        // support, or when no agent passes the checks below.
        ZebiException result = new ZebiException("Hba scan not attempted.", ZebiErrorCode.COMMAND_NOT_ATTEMPTED);

        if (agentidToAgentMapping.values().size() <= 0) {
            return result;
        }

        if (!doesArraySupportTdpsV2Api()) {

            logger.debug("Unsupported operation for this agent and array");
            return result;

        }

        CompletionService<RescanHbaTaskResponse> completionService =
            new ExecutorCompletionService<RescanHbaTaskResponse>(quiesceThreadExec);
        int taskCount = 0;

        try {

            for (DataProtectionAgent agent : agentidToAgentMapping.values()) {

                // IsAgentHbaScanable decides whether this host is scanned from the agent, the
                // volumes, both initiator sets and the current change flag.
                if (!DataProtectionAgent.IsAgentHbaScanable(agent,
                        volumes,
                        iscsiInitiators,
                        fcInitiators,
                        this.windowsListChanged)) {

                    logger.debug("Skipping agent for HBA scan, invalid state or no matching LUNs[{}], on host:{}",
                        volumes.size(),
                        (null == agent ? "unknown host" : agent.getHostname()));

                    continue;
                }

                DataProtectionAgent scanAgent = null;
                try {
                    // A separate agent copy gets dpaHbascanTimeoutSeconds as its read timeout, so
                    // a slow scan is bounded without changing the cached agent. A host that cannot
                    // be connected is skipped.
                    scanAgent = new DataProtectionAgent(agent,
                            dpaConnectTimeoutSeconds,
                            dpaHbascanTimeoutSeconds);

                    scanAgent.initialize();
                } catch (Exception ex) {

                    logger.debug("Skipping host, unable to connect to " + agent.getHostname() + ":" +
                                    agent.getPort());
                    continue;
                }

                RescanHbaTask task = new RescanHbaTask(scanAgent);

                completionService.submit(task);
                taskCount++;
            }

        } catch (Exception ex) {
            logger.error("Unexpected error submitting Windows agent HBA(s) rescan.", ex);
            result = new ZebiException("Unexpected error submitting scan requests.");
        }

        try {

            // Success is assumed once any task was submitted. Each response that is not
            // COMMAND_SUCCEED, and each get that fails or times out, replaces the result, so the
            // last failure in completion order is returned. For example, with three hosts where
            // only the second to finish fails, that failure is returned.
            if (taskCount > 0) {
                result = new ZebiException("Hba scan succeeded.", ZebiErrorCode.COMMAND_SUCCEED);
            }

            for (int i = 0; i < taskCount; i++) {
                try {

                    Future<RescanHbaTaskResponse> fut = completionService.take();

                    RescanHbaTaskResponse response = fut.get(dpaHbascanTimeoutSeconds, TimeUnit.SECONDS);

                    if (response.result.getZebiErrorCode() != ZebiErrorCode.COMMAND_SUCCEED) {
                        result = response.result;
                    }
                } catch (Exception ex) {

                    logger.trace("Unable to complete HBA scan due to error or timeout, fut.get {}", ex.toString());

                    result = new ZebiException("Unable to complete HBA scan task due to error or timeout.", ex);

                }

            }

        } catch (Exception ex) {
            logger.error("Unexpected error completing Windows agent HBA(s) rescan.", ex);
            result = new ZebiException("Error completing HBA scans.", ex);
        }

        logger.info("Completed all windows hosts HBA rescan in:{} for volumes:{} on hosts:{} with result:{}",
            Duration.between(start, Instant.now()).toString(),
            volumes.size(),
            taskCount,
            result.toString());

        return result;

    }

}
