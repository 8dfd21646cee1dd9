/*
 * Supports moving volumes and projects between storage pools or arrays by wiring internal iSCSI/FC
 * paths, driving the STMF LU migration states, and cleaning up afterwards. Path setup probes which
 * local floating IPs reach each remote one, keeps the fastest links, spreads them over local IPs,
 * runs the resulting setTarget commands through a shell script here and replays the same commands
 * on the HA peer through serviceManager. Cutover readiness compares analytics ITL keys with
 * host-group members. Migration configs, statuses and partners are read and written through
 * per-pool DAOs taken from PoolResource, and partner rows are pushed to the peer with a CCR sync.
 */
package com.selsario.skywalk.replication.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.AutoForward.ForwardType;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.windows.service.WindowsAccessService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dto.HAStatus;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.dto.ResourceGroupStatus;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.monitoring.collectors.system.CPUMonitorCollector;
import com.selsario.skywalk.monitoring.dto.query.AnalyticsQuerySet;
import com.selsario.skywalk.monitoring.dto.query.SystemAnalyticsQuery;
import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;
import com.selsario.skywalk.monitoring.dto.query.enums.TimeRangeType;
import com.selsario.skywalk.monitoring.dto.query.graphing.UserDataAnalyticsQueryForGraph;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultSet;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.InitiatorTargetViewHelper;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dao.JdbcMigrationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dao.MigrationPartnerDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationPartner;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import com.selsario.solaris.lib.stmf.StmfView;
import com.selsario.solaris.lib.stmf.jna.stmfViewEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean that is also exposed as a Flex remoting destination; the libzfs handle and logger
 * used throughout are inherited from BaseZFSService, and peer calls go through the same
 * IMigrationHelperService interface this class implements.
 */
@Service("migrationHelperService")
@RemotingDestination
public class MigrationHelperService extends BaseZFSService implements IMigrationHelperService {

    /**
     * Shared executor whose getExitStatus is read straight after executeCBCommandString, so those
     * two calls must stay adjacent with nothing run in between.
     */
    @Autowired
    private CommandExecutor commandExecutor;

    @Autowired
    private BaseStmfService baseSTMFService;

    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    ZebiAnalyticService zebiAnalyticService;

    @Autowired
    SubProjectService subProjectService;

    @Autowired
    IscsiService iscsiService;

    @Autowired
    ProjectService projectService;

    @Autowired
    VolumeService volumeService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    MigrationService migrationService;

    @Autowired
    FcService fcService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private InetAddressService inetAddressService;

    @Autowired
    MigrationPartnerDao migrationPartnerDao;

    @Autowired
    MigrationPartnerService migrationPartnerService;

    @Autowired
    CCRService ccrService;

    @Autowired
    private SystemInfoService systemInfoService;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private VMWareAccessService vmwareAccessService;

    @Autowired
    private WindowsAccessService windowsAccessService;

    @Autowired
    private DeleteService deleteService;

    /**
     * Every shell action here (scan, getInitiatorName, setTarget, cleanup, getTargetList) is
     * passed as the first argument to this one script.
     */
    private final static String SCRIPT_INT_ISCSI = "intIscsi.sh";
    /**
     * Internal host group names are this prefix plus the partner array GUID; the same prefix lets
     * getRemoteInitiatorListForVolume skip internal groups and cleanupRemoteTargets find the group
     * to delete.
     */
    public final static String ISCSI_INTERNAL_HOSTGROUP_PREFIX = "iscsi-hg-internal-";

    /**
     * The injected property replaces the 15000 default; the value is handed to isReachable and is
     * also the wall-clock limit of the wizard polling loop, which compares it with
     * currentTimeMillis differences, so it is in milliseconds there.
     */
    @Value("${socket.test.connect.timeout}")
    private int CONNECT_TIMEOUT = 15000;

    /**
     * A negative value turns the CPU check off; otherwise it is compared with the five-minute
     * average CPU percentage rounded to two decimals.
     */
    @Value("${migration.cpu.usage.threshold}")
    public int migrationCPUUsageThreshold;

    /**
     * Total number of remote-to-local IP assignments getTargetMap hands out across all remote IPs;
     * zero or less means the loop never runs and no setTarget command is produced.
     */
    @Value("${migration.max.connection.settarget}")
    public int migrationMaxConnectionSetTarget;

    // Sets up target on this node and on the peer node
    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void setTargetHA(String poolName, IscsiTarget remoteInternalTarget, IscsiTarget localInternalTarget, List<Pair<IPInterface, String>> allIPs) {
        // Reachability and speed selection run only here; the peer gets the finished command
        // strings, so both nodes end up with identical paths without probing again.
        List<String> cbceCmdList = setTarget(remoteInternalTarget, localInternalTarget, allIPs);
        try {
            // If the peer fails, the local paths already set by setTarget stay in place; the
            // failure surfaces as a ZebiException.
            serviceManager.getPeerService(IMigrationHelperService.class).setTarget(cbceCmdList);
        } catch (Exception e) {
            throw new ZebiException("Unable to set internal target for peer node", e);
        }
    }

    /**
     * Local cleanup runs first and its failures are only logged inside cleanupTarget; a peer
     * failure is logged too, so this method does not throw for either side.
     */
    public void cleanupTargetHA(IscsiTarget remoteInternalTarget) {
        // Clean local
        cleanupTarget(remoteInternalTarget);

        // Clean remote 
        try {
            serviceManager.getPeerService(IMigrationHelperService.class).cleanupTarget(remoteInternalTarget);
        } catch (Exception e) {
            logger.error("Unable to cleanup internal target for peer node", e);
        }
    }

    // Do lun rescan to look for new lun.
    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public String scanLun(String poolName, String luName) {
        // The script is run as "scan <luName>" and its trimmed standard output is returned as the
        // result.
        String command = "scan " + luName;
        String response = commandExecutor.executeCBCommandString(command, SCRIPT_INT_ISCSI);
        int exitStatus = commandExecutor.getExitStatus();
        // A non-zero exit is treated as loss of network reach to the destination and aborts the
        // caller with a ZebiException.
        if (exitStatus != 0) {
            logger.debug("Command: " + command + "failed with response: " + response +
                ". Source is unable to reach destination. Please check network connectivity.");
            throw new ZebiException("Failed to scan LUN: " + luName + ". Source is unable to reach destination. Please check network connectivity.");
        }
        return response.trim();
    }

    /**
     * The group name is derived from the partner GUID, so calling this again for the same GUID
     * updates the same group rather than adding a new one.
     */
    public void createInternalInitiatorGroup(List<String> hostList, String arrayGuid) {
        baseSTMFService.updateHostGroupMembers(getInternalHostGroupName(arrayGuid), hostList, false);
    }

    /**
     * Returns the iSCSI initiator name the script reports for this node, trimmed; a non-zero exit
     * throws instead of returning partial output.
     */
    @Override
    public String getInternalInitiator() {
        //getting InitiatorName from cb
        String response = commandExecutor.executeCBCommandString("getInitiatorName", SCRIPT_INT_ISCSI);
        int exitStatus = commandExecutor.getExitStatus();
        if (exitStatus != 0) {
            //unable to get Initiator display error message and raise exception.
            throw new ZebiException("Failed to get Initiator name.");
        }
        return response.trim();
    }

    /**
     * Example: GUID "abc" gives "iscsi-hg-internal-abc".
     */
    private String getInternalHostGroupName(String arrayGuid) {
        return ISCSI_INTERNAL_HOSTGROUP_PREFIX + arrayGuid;
    }

    /**
     * Result order is fixed: index 0 is this node's initiator and index 1 the peer's; any peer
     * error aborts the whole call rather than returning only the local one.
     */
    public List<String> getInternalInitiatorList() {
        List<String> initiatorList = new ArrayList<String>();
        String localinitiator = getInternalInitiator();
        initiatorList.add(localinitiator);
        try {
            String remoteinitiator = serviceManager.getPeerService(IMigrationHelperService.class).getInternalInitiator();
            initiatorList.add(remoteinitiator);
        } catch (Exception e) {
            throw new ZebiException("Unable to get internal iSCSI initiator from peer node.", e);
        }
        return initiatorList;
    }

    // Runs on each array to set the target/network path
    // return:  list of cbce commands cab be exxecuted on peer
    @Override
    public List<String> setTarget(IscsiTarget remoteInternalTarget, IscsiTarget localInternalTarget, List<Pair<IPInterface, String>> allIPs) {
        // collect qualifying floating ips 

        List<String> cmdList = new ArrayList<String>();

        // TPG tags are "ip:port" strings, and only the IP part is compared; both lists feed the
        // reachability probe in migration mode, which waits for every probe and keeps each remote
        // IP that reaches at least one local IP.
        List<String> localFloatingIPList = new ArrayList<String>();
        List<String> remoteFloatingIPList = new ArrayList<String>();

        Map<String, List<String>> connectedIPMap = new HashMap<String, List<String>>();

        //Get list of floating IP for localInternal Target
        for (String localFloatingIP : localInternalTarget.getTpgTagList()) {
            localFloatingIPList.add(localFloatingIP.split(":")[0]);
        }
        //Get list of floating IP for remoteInternal Target
        for (String remoteFloatingIP : remoteInternalTarget.getTpgTagList()) {
            remoteFloatingIPList.add(remoteFloatingIP.split(":")[0]);
        }

        //Get list of reachable floating IPs from remote list to local floating ip
        connectedIPMap = getReachableRemoteIPToLocalIPsMap(remoteFloatingIPList, localFloatingIPList, false);

        // create lookup map for speed of local ipList
        List<Pair<IPInterface, String>> allIPPairs = allIPs;

        //Create map of Ip as key and speed(mbps) as value
        Map<String, Integer> lookupMap = new HashMap<String, Integer>();

        // Lookup from IP to link speed, used for both ends of each candidate connection; every IP
        // that proves reachable, remote or local, must be present in allIPs, otherwise the null
        // speed fails when unboxed in Integer.min.
        for (Pair<IPInterface, String> p : allIPPairs) {

            // The speed text must be digits followed by exactly one trailing character, which is
            // dropped before parsing; any other shape throws NumberFormatException.
            String speedString = p.getSecond().substring(0, p.getSecond().length() - 1);

            lookupMap.put(p.getFirst().getIpAddress(), Integer.parseInt(speedString));
        }
        // Per remote IP, speeds are grouped in a descending TreeMap so the first key is the best
        // achievable speed.
        Map<Integer, List<String>> speedVsIPMap; //TreeMap with reverse order and key as speed and value as List of IP 
        Integer maxSpeed;
        Integer srcIPSpeed;
        Integer dstIPSpeed;
        List<String> list;
        String srcIP;
        String dstIP;
        //Map with remote IP as key and value as pair of maximum possible speed and corresponding local IPs
        Map<String, Pair<Integer, List<String>>> finalConnectedMap = new HashMap<String, Pair<Integer, List<String>>>();
        // For each remote IP, the usable speed of a link is the slower of its two ends, and only
        // the local IPs at the top speed are kept.
        for (Map.Entry<String, List<String>> entry : connectedIPMap.entrySet()) {
            // A fresh descending map per remote IP keeps speed groups of different remotes apart.
            speedVsIPMap = new TreeMap<Integer, List<String>>(Collections.reverseOrder());
            list = new ArrayList<String>();
            srcIP = entry.getKey();
            List<String> dstFloatinglist = entry.getValue();
            maxSpeed = 0;
            srcIPSpeed = lookupMap.get(srcIP);
            for (String floatingString : dstFloatinglist) {
                dstIP = floatingString;
                dstIPSpeed = lookupMap.get(dstIP);
                // Example: remote at 10000 with locals A at 10000 and B at 1000 gives groups
                // {10000:[A], 1000:[B]}, so the remote keeps (10000, [A]).
                maxSpeed = Integer.min(srcIPSpeed, dstIPSpeed);
                if (speedVsIPMap.containsKey(maxSpeed) == false) {
                    list = new ArrayList<String>();
                    list.add(dstIP);
                    speedVsIPMap.put(maxSpeed, list);
                } else {
                    speedVsIPMap.get(maxSpeed).add(dstIP);
                }
            }
            // The map always has at least one key here, because migration-mode probing only
            // records a remote IP when it reached at least one local IP.
            Integer key = speedVsIPMap.entrySet().iterator().next().getKey();
            finalConnectedMap.put(srcIP, new Pair<Integer, List<String>>(key, speedVsIPMap.get(key)));
        }
        //Map to store maximum speed value as key and another again map as value , this final map contain all floating IP for same network speed.
        Map<Integer, Map<String, List<String>>> speedToTargetMap = new TreeMap<Integer, Map<String, List<String>>>(Collections.reverseOrder());
        // Remote IPs are regrouped by their best speed in the order of the remote target's TPG
        // tags; remotes with no reachable local IP are skipped.
        for (String tpg : remoteInternalTarget.getTpgTagList()) {
            String remoteIP = tpg.split(":")[0];
            List<String> localIPList = null;
            Map<String, List<String>> map = new TreeMap<String, List<String>>();
            if (finalConnectedMap.get(remoteIP) != null) {
                localIPList = finalConnectedMap.get(remoteIP).getSecond();
                Integer finalConnectedMapKey = finalConnectedMap.get(remoteIP).getFirst();
                if (speedToTargetMap.containsKey(finalConnectedMapKey) == false) {
                    map.put(remoteIP, localIPList);
                    speedToTargetMap.put(finalConnectedMapKey, map);
                } else {
                    speedToTargetMap.get(finalConnectedMap.get(remoteIP).getFirst()).put(remoteIP, localIPList);
                }
            } else {
                continue;
            }
        }

        // Stays empty when nothing was reachable, which leads to the "No network path" exception
        // further down.
        Map<String, List<String>> uniqueConnectionMap = new TreeMap<String, List<String>>();
        // Only the highest speed tier is used: if R1's best link is 10000 and R2's is 1000, only
        // R1 gets a setTarget command.
        if (!speedToTargetMap.isEmpty()) {
            //Reference Map to refer localIPList for getting unique connection
            Map<String, List<String>> refMap = speedToTargetMap.entrySet().iterator().next().getValue();
            // getTargetMap spreads the fastest-tier connections across local IPs and caps their
            // total at migrationMaxConnectionSetTarget.
            uniqueConnectionMap = getTargetMap(refMap);
        }
        // Commands are built in TPG order of the remote target so the list replayed on the peer
        // runs in the same order.
        for (String tpg : remoteInternalTarget.getTpgTagList()) {
            String remoteIP = tpg.split(":")[0];
            List<String> localIPList = null;
            if (uniqueConnectionMap.get(remoteIP) != null) {
                localIPList = uniqueConnectionMap.get(remoteIP);
            }
            else{
            	continue;
            }
            // Remote IPs whose assignment produced no local IPs are skipped rather than sent with
            // an empty list.
            String ipList = getIpList(localIPList);
            if (StringUtils.isEmpty(ipList)) {
                continue;
            }
            String command = "setTarget " + remoteInternalTarget.getTargetName() + "#" + tpg + " " + ipList;
            logger.debug("Set target: {}", command);
            // The first failing command throws; commands already run for earlier TPGs are left in
            // place.
            int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_INT_ISCSI);
            if (exitStatus != 0) {
                throw new ZebiException("Failed to set target: " + remoteInternalTarget.getTargetName());
            }
            cmdList.add(command);
        }

        // An empty list means no TPG got any path, so the call fails instead of returning nothing
        // to replay.
        if (cmdList.isEmpty()) {
            logger.error("No network path found for target: " + remoteInternalTarget.getTargetName());
            throw new ZebiException("Failed to set target: " + remoteInternalTarget.getTargetName());
        }

        // These exact strings are what setTarget(List) replays on the peer.
        return cmdList;
    }

    @Override
    public void cleanupTarget(IscsiTarget remoteInternalTarget) {
        // Each TPG is cleaned separately as "<targetName>,<ip:port>", a comma-joined form unlike
        // the '#' form used by setTarget.
        for (String tpg : remoteInternalTarget.getTpgTagList()) {
            cleanupTarget(remoteInternalTarget.getTargetName() + "," + tpg);
        }
    }

    public void cleanupTarget(String remoteInternalTarget) {
        // Runs "cleanup <target>" through the script; a non-zero exit is logged and not thrown, so
        // cleanup of the remaining TPGs continues.
        String command = "cleanup " + remoteInternalTarget;
        logger.info("Cleanup target: {}", command);
        int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_INT_ISCSI);
        if (exitStatus != 0) {
            logger.error("Failed to cleanup target: {}", remoteInternalTarget);
        }
    }

    /**
     * Returns the target entries the script prints as one '#'-separated line; blank or
     * whitespace-only output yields an empty list, while a non-zero exit throws.
     */
    public List<String> getTargetList() {
        String command = "getTargetList";
        String response = commandExecutor.executeCBCommandString(command, SCRIPT_INT_ISCSI);
        int exitStatus = commandExecutor.getExitStatus();
        if (exitStatus != 0) {
            logger.error("Command: " + command + " failed with exitStatus: " + exitStatus + ". Failed to get Target List.");
            throw new ZebiException("Failed to get Target List");
        }
        List<String> allRemoteInternalTargetList = new ArrayList<String>();
        if (!StringUtil.isWhite(response)) {
            // Example: output "a#b\n" is trimmed and split into ["a", "b"].
            String remoteInternalTargetArray[] = response.trim().split("#");
            for (String remoteInternalTarget : remoteInternalTargetArray) {
                allRemoteInternalTargetList.add(remoteInternalTarget);
            }
        }
        return allRemoteInternalTargetList;
    }

    /**
     * Joins the list with commas, e.g. [a, b] becomes "a,b"; a null or empty list gives "", which
     * setTarget treats as "skip this TPG".
     */
    public String getIpList(List<String> remoteIPList) {
        if (remoteIPList == null) {
            return "";
        }
        String ipListString = "";
        for (String ipItem : remoteIPList) {
            String remoteIp = ipItem;
            ipListString = ipListString + remoteIp + ",";
        }
        // Strips the trailing comma left by the loop.
        return (ipListString.length() > 0) ? ipListString.substring(0, ipListString.length() - 1) : "";
    }

    //Create Internal Host Group.
    public HostGroup getInternalIscsiHostGroup(String arrayGuid) {
        // Only builds the DTO with the internal name and iSCSI protocol; nothing is created in
        // STMF here.
        HostGroup hg = new HostGroup();
        hg.setHostGroupName(getInternalHostGroupName(arrayGuid));
        hg.setIntendedProtocol("iSCSI");

        return hg;
    }

    /**
     * Maps every pool of the local and peer resource groups to an error text, where "" means the
     * pool can be used as a migration target; order is local pools first, then peer pools.
     */
    @Secured("auth#")
    public Map<String, String> getPoolErrorStatus(String targetHost, String srcPoolName, List<String> srcFloatingIPs) {
        Map<String, String> poolStatus = new LinkedHashMap<>();
        List<String> localPoolList = new ArrayList<>();
        List<String> peerPoolList = new ArrayList<>();
        List<String> localFloatingIPs = new ArrayList<>();
        List<String> peerFloatingIPs = new ArrayList<>();
        // Error texts start empty and are never reset inside the loops, but the conditions are
        // group-wide, so every pool of one group gets the same message.
        String errorMessage = new String();
        String peerErrorMessage = new String();
        boolean isSrcRG = false;
        HAStatus ha;

        try {
            // The HA status supplies both resource groups; failing to reach the cluster aborts the
            // whole check.
            ha = clusterService.getHAStatus();
        } catch (ConnectException e) {
            logger.error("Unable to get the Migration partner HA status.");
            throw new ZebiException("Unable to get the Migration partner HA status.", e);
        }

        String localControllerName = systemInfoService.getLocalControllerName();


        // HAStoragePlus resources give the group's pool names (defaulted to "") and
        // LogicalHostname resources give its floating IPs.
        ResourceGroup local = ha.getLocalResourceGroup();
        List<Resource> resourceList = local.getResourceList();
        for (Resource r : resourceList) {
            if (r.getResourceType().contains("HAStoragePlus")) {
                localPoolList.add(r.getPoolName());
                poolStatus.put(r.getPoolName(), "");//default
            } else if (r.getResourceType().contains("LogicalHostname")) {
                localFloatingIPs.add(r.getHostname());
            }
        }
        String localActiveNode = local.getActiveNode();
        HashMap<String, ResourceGroupStatus> localstatus = local.getStatus();
        // State of the group as seen on its active node, used for the Online check below.
        ResourceGroupStatus resourceGroupStatus = localstatus.get(localActiveNode);

        // An empty targetHost marks a same-array check: the group that holds the source pool is
        // then skipped entirely and its pools keep "".
        if (StringUtils.isEmpty(targetHost)) {
            for (int i = 0; i < localPoolList.size(); i++) {
                if (localPoolList.get(i).equals(srcPoolName)) {
                    isSrcRG = true;
                    break;
                }
            }
        }

        // Per pool: a group that is not Online or has no floating IP gets that message; otherwise
        // its internal target TPGs are refreshed and reachability is probed.
        if (!isSrcRG) {

            for (int i = 0; i < localPoolList.size(); i++) {
                if (!resourceGroupStatus.getState().equals("Online")) {
                    errorMessage = "Resource group status is not online.";
                } else if (localFloatingIPs.isEmpty()) {
                    errorMessage = "No floating IP is configured.";
                }

                if (!StringUtil.isEmpty(errorMessage)) {
                    poolStatus.put((localPoolList.get(i)), errorMessage);
                } else {
                    // Brings the pool's internal target TPG list in line with the current floating
                    // IPs before the reachability check.
                    updateInternalTarget(localPoolList.get(i));
                    Map<String, List<String>> connectedIPMap = new HashMap<>();
                    // The probe must start from the controller where the group is active, since
                    // the floating IPs live there; otherwise the peer runs it.
                    if (localControllerName.equals(localActiveNode)) {
                        connectedIPMap = getReachableRemoteIPToLocalIPsMap(srcFloatingIPs, localFloatingIPs, true);
                    } else {
                        connectedIPMap = serviceManager.getPeerService(IMigrationHelperService.class).getReachableRemoteIPToLocalIPsMap(srcFloatingIPs,
                            localFloatingIPs, true);
                    }
                    // Wizard-mode probing returns as soon as one pair connects, so a single
                    // reachable link is enough to clear the pool; an empty map gives "No floating
                    // IP is reachable."
                    if (connectedIPMap.values().isEmpty()) {
                        poolStatus.put((localPoolList.get(i)), "No floating IP is reachable.");

                    }
                }
            }

        }

        // Same checks repeated for the peer's resource group.
        ResourceGroup peer = ha.getPeerResourceGroup();
        List<Resource> peerResourceList = peer.getResourceList();
        for (Resource r : peerResourceList) {
            if (r.getResourceType().contains("HAStoragePlus")) {
                peerPoolList.add(r.getPoolName());
                poolStatus.put(r.getPoolName(), "");//default
            } else if (r.getResourceType().contains("LogicalHostname")) {
                peerFloatingIPs.add(r.getHostname());
            }
        }

        String peerActiveNode = peer.getActiveNode();
        HashMap<String, ResourceGroupStatus> peerstatus = peer.getStatus();
        ResourceGroupStatus peerresourceGroupStatus = peerstatus.get(peerActiveNode);

        // Reset so the local group's result does not carry into the peer group.
        isSrcRG = false;

        if (StringUtils.isEmpty(targetHost)) {
            for (int i = 0; i < peerPoolList.size(); i++) {
                if (peerPoolList.get(i).equals(srcPoolName)) {
                    isSrcRG = true;
                    break;
                }
            }
        }

        if (!isSrcRG) {
            for (int i = 0; i < peerPoolList.size(); i++) {
                if (!peerresourceGroupStatus.getState().equals("Online")) {
                    peerErrorMessage = "Resource group status is not online.";
                } else if (peerFloatingIPs.isEmpty()) {
                    peerErrorMessage = "No floating IP is configured.";
                }

                if (!StringUtil.isEmpty(peerErrorMessage)) {
                    poolStatus.put(peerPoolList.get(i), peerErrorMessage);
                } else {
                    updateInternalTarget(peerPoolList.get(i));
                    Map<String, List<String>> connectedIPMap = new HashMap<>();

                    if (localControllerName.equals(peerActiveNode)) {
                        connectedIPMap = getReachableRemoteIPToLocalIPsMap(srcFloatingIPs, peerFloatingIPs, true);
                    } else {
                        connectedIPMap = serviceManager.getPeerService(IMigrationHelperService.class).getReachableRemoteIPToLocalIPsMap(srcFloatingIPs,
                            peerFloatingIPs, true);
                    }
                    if (connectedIPMap.values().isEmpty()) {
                        poolStatus.put(peerPoolList.get(i), "No floating IP is reachable.");
                    }
                }
            }

        }

        // Pools absent from both groups never appear in the map.
        return poolStatus;
    }

    /**
     * Probes iSCSI discovery port reachability from every local floating IP to every remote one in
     * parallel, with one thread per local IP; an empty local list makes newFixedThreadPool throw
     * IllegalArgumentException.
     */
    @Override
    public Map<String, List<String>> getReachableRemoteIPToLocalIPsMap(List<String> remoteFloatingIPList, List<String> localFloatingIPList, boolean wizardFlag) {
        Map<String, List<String>> ipMap = new HashMap<>();
        final int numberOfThreads = localFloatingIPList.size();
        ExecutorService executor = Executors.newFixedThreadPool(numberOfThreads);

        // Remote IPs are handled one at a time, each with a full set of probes submitted to the
        // same executor.
        for (final String remoteIP : remoteFloatingIPList) {
            List<String> reachableLocalIpList = new ArrayList<String>();
            List<Future<String>> futureList = new ArrayList<Future<String>>();

            for (final String localIP : localFloatingIPList) {
                // check whether local IP is reachable to remoteIP at port 3260
                Callable<String> worker = new Callable<String>() {
                    @Override
                    public String call() {
                        // An empty string means "not reachable"; exceptions during the probe are
                        // logged and also end as "".
                        String connectedLocalIP = "";
                        // The task runs on a pool thread, so the system role is granted inside the
                        // task rather than relying on the caller.
                        authService.grantSystemRole();

                        try {
                            if (inetAddressService.isReachable(localIP, remoteIP, IscsiService.ISCSI_DISCOVERY_PORT, CONNECT_TIMEOUT)) {
                                logger.debug("Connected: LocalIP : {} RemoteIP : {} ", localIP, remoteIP);
                                connectedLocalIP = localIP;
                            } else {
                                logger.debug("Not Connected: LocalIP : {} RemoteIP : {} ", localIP, remoteIP);

                            }
                        } catch (Exception e) {
                            logger.error("Exception executing connection thread. ", e);
                        }
                        return connectedLocalIP;
                    }
                };
                //Submit the thread to futureTask
                Future<String> future = executor.submit(worker);
                futureList.add(future);
            }
            // Wizard mode only needs proof that any path exists: it polls once a second for up to
            // CONNECT_TIMEOUT and returns at the first non-empty result.
            if (wizardFlag) {
                // check non-blocking future
                long start = System.currentTimeMillis();
                while (System.currentTimeMillis() - start <= CONNECT_TIMEOUT) {
                    Iterator<Future<String>> futures = futureList.iterator();
                    while (futures.hasNext()) {
                        Future<String> fut = futures.next();
                        // Finished probes with an empty result are skipped but stay in the list,
                        // so they are checked again on the next poll.
                        if (fut.isDone()) {
                            try {
                                if (StringUtils.isEmpty(fut.get())) {
                                    continue;
                                }
                                // The returned map holds just this one remote IP with one local
                                // IP, e.g. {R1:[L2]}, even if other probes would also connect.
                                reachableLocalIpList.add(fut.get());
                                ipMap.put(remoteIP, reachableLocalIpList);
                                // shutdownNow interrupts probes still running before the early
                                // return.
                                executor.shutdownNow();
                                return ipMap;
                            } catch (InterruptedException | ExecutionException e) {
                                logger.error("Exception happened while looping futures for connection check.");
                            }
                        }

                    }
                    try {
                        // If no probe for this remote succeeds within the timeout, the loop moves
                        // on to the next remote IP; when none connects the map ends up empty.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            //Migration case
            else {
                // Migration mode waits for every probe and keeps all reachable local IPs in the
                // order of the local list, e.g. {R1:[L1, L2]} when both connect.
                for (Future<String> future : futureList) {
                    try {
                        if (!StringUtils.isEmpty(future.get())) {
                            reachableLocalIpList.add(future.get());
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        logger.error("Exception happened while looping futures for connection check in set Target.", e);
                    }
                }

                //If len of ip list of remote is minimum 1 then add to the map
                if (!reachableLocalIpList.isEmpty()) {
                    // Remote IPs with no reachable local IP are left out, so callers can rely on
                    // every value list being non-empty.
                    ipMap.put(remoteIP, reachableLocalIpList);
                }
            }
        }
        // Lets already finished probes end without accepting new work; it is reached only when
        // wizard mode found no path or in migration mode.
        executor.shutdown();

        return ipMap;
    }

    /**
     * @ Brief : Cleanup all Remote iSCSI target groups /targets /internal-host group . 
     */
    public void cleanupRemoteTargets(String guid) {
        // Removes everything created for partner array guid: target groups and targets whose names
        // end in "-remote-<guid>", then the internal host group named with the prefix plus guid.
        List<TargetGroup> tgList = baseSTMFService.listTargetGroup(true);
        // cleanup target-group
        for (TargetGroup tg : tgList) {
            // Matching uses the suffix, so any target group name ending in "-remote-<guid>" is
            // deleted regardless of what precedes it.
            if (tg.getTargetGroupName().endsWith("-remote-" + guid)) {
                baseSTMFService.deleteTargetGroup(tg.getTargetGroupName(), false);
            }
        }
        // cleanup targets 
        List<IscsiTarget> targetList = iscsiService.getIscsiTargetList(true);
        for (IscsiTarget target : targetList) {
            if (target.getTargetName().endsWith("-remote-" + guid)) {
                iscsiService.deleteIscsiTarget(target, false);
            }
        }
        // cleanup internal host-group
        List<HostGroup> hgList = baseSTMFService.listHostGroup(true);
        // The host group needs an exact name match, and at most one is deleted because the loop
        // stops at the first.
        for (HostGroup hg : hgList) {
            if (hg.getHostGroupName().equals(ISCSI_INTERNAL_HOSTGROUP_PREFIX + guid)) {
                baseSTMFService.deleteHostGroup(hg.getHostGroupName(), false);
                break;
            }
        }
    }

    @Override
    @AutoForward
    public void callLuMigStartRecv(Volume volume) {
        // Starts LU migration receive at the creation transaction group of the first snapshot the
        // service lists for the volume; with no snapshots nothing is called.
        Snapshot lastSnapshot = null;
        ArrayList<Snapshot> allSnapshotsList = snapshotService.getSnapshotListForShares(volume);
        if (allSnapshotsList.size() > 0) {
            lastSnapshot = allSnapshotsList.get(0);
            // The ZFS handle is released in finally, so it is freed even when the STMF call
            // throws.
            ZFSObject z = libzfs.open(lastSnapshot.getFullPath());
            try {
                LibStmf.luMigStartRecv(volume.getLuName(), z.getZfsPropertyLong(zfs_prop_t.ZFS_PROP_CREATETXG));
            } finally {
                z.dispose();
            }
        }

    }

    @Override
    @AutoForward
    public void callLuMigSyncDone(Volume volume) {
        // Any failure is rethrown as MigrationException carrying LU_MIG_DONE_FAILED and only the
        // original message, without the original exception attached.
        try {
            LibStmf.luMigSyncDone(volume.getLuName());
        } catch (Exception e) {
            throw new MigrationException(MigrationException.MigrationErrorCode.LU_MIG_DONE_FAILED, e.getMessage());
        }

    }

    @Override
    @AutoForward
    public void callLuMigSyncFinish(Volume volume) {
        // Same wrapping as for sync done, with LU_MIG_FINISHED_FAILED.
        try {
            LibStmf.luMigFinish(volume.getLuName());
        } catch (Exception e) {
            throw new MigrationException(MigrationException.MigrationErrorCode.LU_MIG_FINISHED_FAILED, e.getMessage());
        }

    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public Map<String, List<String>> getLunCutOverReadinessStatus(String dstPoolName, MigrationConfig config, boolean log) {
        // Returns, per destination volume, the initiators from its non-internal host groups that
        // have no ITL key for that volume; an empty map means every mapped host is connected.
        logger.trace("Invoking LUN cutover readiness status for migration process with config: {}", config);

        Map<String, List<String>> lunCutOverReadinessStatusMap = new HashMap<>();

        // Get set of itlKeys for Fc and Iscsi tg
        Set<String> itlKeys = zebiAnalyticService.getSANITLKeys("zebi-iscsi-monitor");
        // Keys from the iSCSI and FC monitors are merged, so a host seen on either protocol counts
        // as connected.
        itlKeys.addAll(zebiAnalyticService.getSANITLKeys("zebi-fc-monitor"));

        // Prepare volume vs host list map
        Map<String, List<String>> volumeToHostNameMap = new HashMap<String, List<String>>();

        // Only keys under "<dstPool>/<dstProject>/" are considered.
        String projectItlPrefix = config.getDstPoolName() + "/" + config.getDstProjectName() + "/";

        // Iterate over all itlKeys in set to get host list of the destination project
        if (log) {
            logger.debug("Getting list of all connected hosts for volume");
        }

        for (String itl : itlKeys) {
            if (itl.startsWith(projectItlPrefix)) {
                // Fields are '/'-separated: the third is the volume name and the fifth, minus its
                // first two characters, is the host; e.g. "p/j/v1/x/abhost1" gives volume "v1" and
                // host "host1".
                String tokens[] = itl.split("/");
                String volName = tokens[2];
                String hostName = tokens[4].substring(2);

                if (log) {
                    logger.debug("Found host: {} for volume: {}", hostName, volName);
                }

                // Builds volume to distinct host names; a host seen through several ITL keys is
                // stored once.
                List<String> hostNameList = volumeToHostNameMap.get(volName);
                if (hostNameList == null) {
                    hostNameList = new ArrayList<String>();
                    hostNameList.add(hostName);
                    volumeToHostNameMap.put(volName, hostNameList);
                } else {
                    if (!hostNameList.contains(hostName)) {
                        hostNameList.add(hostName);
                    }
                }
            }
        }

        if (log) {
            logger.debug("Final volumeToHostNameMap: {}", volumeToHostNameMap);
        }

        // Retrieve initiators under each target group
        List<String> list = config.getSrcDatasetList();
        // For volume-level migration only the destination dataset name is checked; project-level
        // checks every source dataset name.
        if (!config.isProjectLevelMigration()) {
            list.clear();
            list.add(config.getDstDatasetName());
        }
        for (String lunName : list) {
            List<String> notPresentiscsiInitiatorList = new ArrayList<String>();
            // The volume is resolved at "<dstPool>/Local/<dstProject>/<lun>" and cast to Volume,
            // so each name must refer to a volume there.
            Volume vol = (Volume) subProjectService.getSubProject(config.getDstPoolName() + "/Local/" + config.getDstProjectName() + "/" + lunName);
            List<String> remoteInitiatorList = getRemoteInitiatorListForVolume(vol);
            
            List<String> hostNameList = volumeToHostNameMap.get(vol.getName());
            for (String host : remoteInitiatorList) {
                // Initiators seen in the ITL data for this volume, or already reported, are
                // skipped.
                if (hostNameList != null && hostNameList.contains(host) || notPresentiscsiInitiatorList.contains(host)) {
                    continue;
                } else {
                    notPresentiscsiInitiatorList.add(host);
                }
            }

            // Volumes whose hosts are all connected are left out of the result.
            if (notPresentiscsiInitiatorList.size() > 0) {
                lunCutOverReadinessStatusMap.put(vol.getName(), notPresentiscsiInitiatorList);
                if (log) {
                    logger.info("Not connected initiator list :: " + lunCutOverReadinessStatusMap);
                }
            }

        }

        return lunCutOverReadinessStatusMap;

    }

    /**
     * Collects members of every host group mapped to the volume except internal migration groups;
     * a member of two groups appears twice.
     */
    private List<String> getRemoteInitiatorListForVolume(Volume vol) {
        List<String> remoteInitiatorList = new ArrayList<String>();
        List<ITView> viewList = vol.getViewList();
        for (ITView view : viewList) {
            String hgName = view.getHostGroup().getHostGroupName();
            if (!hgName.contains(ISCSI_INTERNAL_HOSTGROUP_PREFIX)) {
                remoteInitiatorList.addAll(LibStmf.listHostGroupMember(hgName));
            }
        }
        return remoteInitiatorList;
    }

    /**
     * Records the STMF target port group ID of each FC target keyed by target name, for later
     * reuse on the remote-side names by assignRemoteTpgIds.
     */
    public Map<String, Integer> getNpivTpgIds(List<FcHbaPort> fcTargetList) {
        Map<String, Integer> fcMap = new HashMap<String, Integer>();
        for (FcHbaPort fcTarget : fcTargetList) {
            fcMap.put(fcTarget.getTargetName(), LibStmf.getTPGid(fcTarget.getTargetName()));
        }

        return fcMap;
    }

    /**
     * Gives each remote-side target the same TPG ID as its source; e.g. "wwn.X" becomes "rwwn.X"
     * through a replacement of every "wwn" occurrence.
     */
    public void assignRemoteTpgIds(Map<String, Integer> targetMap) {
        for (Entry<String, Integer> entry : targetMap.entrySet()) {
            // Any ID already held is freed first so the assignment that follows can take the
            // requested value.
            LibStmf.freeTPGid(entry.getKey().replaceAll("wwn", "rwwn"));
            LibStmf.assignTPGid(entry.getKey().replaceAll("wwn", "rwwn"), entry.getValue());
        }
    }

    /**
     * Creates each target group with its members unless checkTargetGroup already finds one with
     * that name, so repeated calls do not recreate existing groups.
     */
    public void createFcTargets(Map<TargetGroup, List<BaseTarget>> fcMap) {
        for (Map.Entry<TargetGroup, List<BaseTarget>> entry : fcMap.entrySet()) {
            String tgName = entry.getKey().getTargetGroupName();
            if (null != baseSTMFService.checkTargetGroup(tgName)) {
                continue;
            }
            // The member list is turned into the array form createTargetGroupWithMembers expects.
            BaseTarget[] item = entry.getValue().toArray(new BaseTarget[entry.getValue().size()]);
            baseSTMFService.createTargetGroupWithMembers(entry.getKey(), item);
        }
    }

    /**
     * Re-adds only the views whose target group is internal, keeping their LUN number, host group,
     * target group and read-only flag.
     */
    public void addInternalMappingsOnFCLun(Volume v) {
        for (ITView view : v.getViewList()) {
            if (view.getTargetGroup().isInternalTargetGroup()) {
                volumeService.addView(v.getLuName(), view.getLunNbr(), view.getHostGroup().getHostGroupName(),
                    view.getTargetGroup().getTargetGroupName(), view.getReadOnly(), v.getZfsDataSetName());
            }
        }
    }

    @Override
    public List<String> listSubProjectsExistOnDst(Map<String, String> volPathGuidMap, String targetName) {
        // Keys of volPathGuidMap are dataset paths and values are LU GUIDs; a path is reported if
        // the dataset exists or its LU or a zvol carrying that LU name exists.
        List<String> datasetList = new ArrayList<>();
        for (Map.Entry<String, String> entry : volPathGuidMap.entrySet()) {
            // Check whether DataSet Name exists
            if (projectService.dataSetPathExists(entry.getKey())) {
                datasetList.add(entry.getKey());
            } else {
                if (existsLu(entry.getValue(), targetName)) {
                    datasetList.add(entry.getKey());
                }
            }
        }
        return datasetList;
    }

    /**
     * An empty targetName checks only the peer's LU and zvol; otherwise local LU, peer LU, local
     * zvol and peer zvol are checked in that order, stopping at the first hit.
     */
    public boolean existsLu(String luName, String targetName) {
        IMigrationHelperService peerService = serviceManager.getPeerService(IMigrationHelperService.class);
        //Different array
        if (StringUtil.isEmpty(targetName)) {
            //LU exists
            if (peerService.existsLu(luName)) {
                return true;
            }

            return peerService.zvolWithLuNameExists(luName);
        } else {//Same array

            //LU exists 
            if (existsLu(luName)) {
                return true;
            }
            //If same array we have to check Lu/zvoland for both local as well as peer.
            if (peerService.existsLu(luName)) {
                return true;
            }

            if (zvolWithLuNameExists(luName)) {
                return true;
            }

            return peerService.zvolWithLuNameExists(luName);
        }
    }

    @Override
    public boolean zvolWithLuNameExists(String luName) {
        // Walks pool/Local/<project>/<volume> in every pool except "ZebiSystem", comparing each
        // volume's LU-name user property with luName; volumes at other depths are not examined.
        boolean found = false;

        List<ZFSPool> zfsPoolList = libzfs.pools();

        for (ZFSPool zfsPool : zfsPoolList) {
            // The skipped pool's handle is still disposed before moving on.
            if (zfsPool.getName().equals("ZebiSystem")) {
                zfsPool.dispose();
                continue;
            }

            // After a match the remaining pools are not searched, but every opened handle is still
            // disposed.
            if (!found) {
                String parentPoolName = zfsPool.getName() + "/" + "Local";
                ZFSObject zfsObject = libzfs.open(parentPoolName);

                List<ZFSFileSystem> list = zfsObject.children(ZFSFileSystem.class);
                for (ZFSObject zfsProj : list) {
                    if (!found) {
                        List<ZFSVolume> vollist = zfsProj.children(ZFSVolume.class);
                        for (ZFSObject zfsVol : vollist) {
                            if (!found) {
                                // Volumes without the property give null and never match.
                                String lu = zfsVol.getUserProperty("com.selsario.zebi:iscsi:volume");
                                if (lu != null && lu.equals(luName)) {
                                    found = true;
                                }
                            }
                            zfsVol.dispose();
                        }
                    }
                    zfsProj.dispose();
                }
                zfsObject.dispose();
            }
            zfsPool.dispose();
        }
        return found;
    }

    @Override
    public boolean existsLu(String luName) {
        // Checks STMF on this node only; existsLu(luName, targetName) combines it with peer calls.
        return LibStmf.existsLu(luName);
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void cleanUpAtPartnerNode(String dstPoolName, MigrationConfig config) {
        // Runs after a successful migration: for each migrated LU still in SOURCE sync mode and
        // Presync state it keeps only the host's original views, clears the same-array flag,
        // disables remote sync and deletes migration snapshots, then marks the config done.
        logger.debug("Executing cleanup at partner node after successful migration with config: {}", config);

        // The destination config DAO comes from the pool named by dstPoolName, which is where the
        // completion flags are written at the end.
        PoolResource poolResource = poolResourceService.getPoolResource(dstPoolName);
        JdbcMigrationConfigDao dstconfigDao = poolResource.getDao(JdbcMigrationConfigDao.class);

        //We need to update CCR to synchronize internal host group
        if (config.isLocalArrayMigration()) {
            try {
                // For migrations within one array the CCR update shares host-group changes across
                // nodes; a failure is logged and cleanup goes on.
                baseSTMFService.updateCCR();
            } catch (Exception e) {
                logger.error("Unable to run update CCR during success cleanup for migration config : {}.", config, e);
            }
        }

        // Project level migration.. traverse dataset and perform required operation
        if (config.isProjectLevelMigration()) {

            // Project-level migrations process each source dataset name at its destination path.
            for (String datasetName : config.getSrcDatasetList()) {
                Volume vol = (Volume) subProjectService.getSubProject(config.getDstDatasetPath(datasetName));

                // Getting remote sync mode 
                String dstRemoteSyncMode = getRemoteSyncMode(vol);
                // Getting migration state
                String dstMigrationState = getLunMigrationState(vol);
                // LUs in any other mode or state are left as they are, but the config is still
                // marked complete below.
                if (dstRemoteSyncMode.equalsIgnoreCase("SOURCE") &&
                    dstMigrationState.equalsIgnoreCase("Presync")) {

                    // Cleanup views
                    List<ITView> volViewList = vol.getViewList();
                    List<ITView> originalLunViews = new ArrayList<ITView>();
                    // Original views are those whose target group is neither internal nor remote
                    // per isRemoteTargetGroup; everything else is dropped.
                    for (ITView view : volViewList) {
                        // original views wont contain migration/internal views
                        if (!view.getTargetGroup().isInternalTargetGroup() && !isRemoteTargetGroup(vol.getPoolName(), view.getTargetGroup())) {
                            originalLunViews.add(view);
                        }
                    }
                    vol.setViewList(originalLunViews);
                    // Writes the filtered list back, removing the migration views from the LU.
                    volumeService.updateViewsForVolume(vol);

                    // Disable same array migration
                    if (StringUtils.isEmpty(config.getDstHostName())) {
                        disableSameArrayMigration(vol.getZfsDataSetName());
                    }

                    // Disable remote sync
                    LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "disable");
                    // false deletes both preprime and prime snapshots.
                    cleanupMigrationSnapshot(config.getDstDatasetPath(datasetName), false);               
                }
            }
        } else {
            // Volume level migration
            String datasetName = config.getDstDatasetName();
            // Volume-level migration goes through the same steps for the single destination
            // dataset.
            Volume vol = (Volume) subProjectService.getSubProject(config.getDstDatasetPath(datasetName));

            // Getting remote sync mode 
            String dstRemoteSyncMode = getRemoteSyncMode(vol);
            // Getting migration state
            String dstMigrationState = getLunMigrationState(vol);
            if (dstRemoteSyncMode.equalsIgnoreCase("SOURCE") &&
                dstMigrationState.equalsIgnoreCase("Presync")) {

                // Cleanup views
                vol.setOverrideViews(true);
                List<ITView> viewList = vol.getViewList();
                List<ITView> originalViews = new ArrayList<ITView>();
                for (ITView view : viewList) {
                    // original views wont contain migration/internal views
                    if (!view.getTargetGroup().isInternalTargetGroup() && !isRemoteTargetGroup(vol.getPoolName(), view.getTargetGroup())) {
                        originalViews.add(view);
                    }
                }
                vol.setViewList(originalViews);
                // Unlike the project branch, overrideViews is set first so the filtered list
                // replaces the existing views.
                volumeService.updateViewsForVolume(vol);

                // Disable same array migration
                if (StringUtils.isEmpty(config.getDstHostName())) {
                    disableSameArrayMigration(vol.getZfsDataSetName());
                }

                // Disable remote sync
                LibStmf.modifyLu(vol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, "disable");
                cleanupMigrationSnapshot(config.getDstDatasetPath(config.getDstDatasetName()), false);
            }

        }

        // Update the cleanup flag for success case.
        config.setDstCleanupPending(MigrationConfig.CleanupPending.NONE);
        // Both flags are persisted in the destination pool's config table whatever happened to the
        // individual LUs.
        config.setMigrationCompleted(true);
        dstconfigDao.updateDstCleanupPendingFlag(config);
        dstconfigDao.updateCompletedStatus(config);
        logger.info("updated the destination config : {} status to completed.", config);
    }

    @Override
    @AutoForward
    public List<MigrationConfig> loadAllSourceMigrationConfig(Pool lightPool) {
        // Keeps only configs flagged as source; loadAllMigrationConfig supplies them with status
        // attached.
        List<MigrationConfig> migrationconfigList = new ArrayList<>();
        List<MigrationConfig> tempConfigList = loadAllMigrationConfig(lightPool);
        for (MigrationConfig config : tempConfigList) {
            if (config.isSourceConfig()) {
                migrationconfigList.add(config);
            }
        }
        return migrationconfigList;
    }

    @Override
    @AutoForward
    public List<MigrationConfig> loadAllMigrationConfig(Pool lightPool) {
        List<MigrationConfig> migrationconfigList = new ArrayList<>();
        // Reads raw rows from the pool's DAO and then re-fetches each by GUID through
        // migrationService, so one lookup is made per stored config.
        PoolResource poolResource = poolResourceService.getPoolResource(lightPool.getPoolName());
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        List<MigrationConfig> tempConfigList = dao.loadAll();
        for (MigrationConfig config : tempConfigList) {
            MigrationConfig configWithStatus = migrationService.getMigrationConfigByGuid(lightPool.getPoolName(),config.getGuid());
            migrationconfigList.add(configWithStatus);
        }
        return migrationconfigList;
    }

    @Override
    @AutoForward
    public List<MigrationConfig> loadAllDestinationMigrationConfig(Pool lightPool) {
        // Complement of loadAllSourceMigrationConfig: configs not flagged as source.
        List<MigrationConfig> migrationconfigList = new ArrayList<>();
        List<MigrationConfig> tempConfigList = loadAllMigrationConfig(lightPool);
        for (MigrationConfig config : tempConfigList) {
            if (!config.isSourceConfig()) {
                migrationconfigList.add(config);
            }
        }
        return migrationconfigList;
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public boolean cleanUpLUNsAtPartnerNode(String poolname, MigrationConfig config) {
        // Deletes the migrated datasets from the destination project and reports whether the
        // project is empty afterwards; a missing project returns false.
        Boolean isEmpty = false;
        Project project = new Project();
        String dstZfsDatasetPath = poolname + "/" + "Local" + "/" + config.getDstProjectName();
        project = projectService.getProject(dstZfsDatasetPath);
        if (project == null) {
            logger.info("Destination project not found for migration config : {}.", config);
            return isEmpty;
        }

        List<Volume> volumes = subProjectService.getVolumeList(project);
        // Volume-level deletes only the volume named like the destination dataset; project-level
        // deletes each volume whose name is in the source dataset list.
        if (!config.isProjectLevelMigration()) {
            for (Volume volume : volumes) {
                if (volume.getName().equals(config.getDstDatasetName())) {
                    // Deleteting the destination dataset which may be Volume or Filesystem
                    deleteService.deleteDataset(volume.getZfsDataSetName(), true, false);
                    break;
                }
            }
        } else {
            for (String migratedVolume : config.getSrcDatasetList()) {
                for (Volume volume : volumes) {
                    if (migratedVolume.equals(volume.getName())) {
                        // Deleteting the destination dataset which may be Volume or Filesystem
                        deleteService.deleteDataset(volume.getZfsDataSetName(), true, false);
                        break;
                    }
                }
            }
        }
        // Wait for 5 sec
        try {
            // Fixed five-second pause before re-reading the volume list; an interrupt ends the
            // wait early and is not rethrown.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // true only when the project has no volumes left, including ones the migration did not
        // create.
        List<Volume> volumeList = subProjectService.getVolumeList(project);
        if (volumeList.isEmpty()) {
            isEmpty = true;
        }
        return isEmpty;

    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void enableSameArrayMigration(String zfsDatasetName) {
        // Stores the flag as the string "true" in the dataset's same_array_mig user property.
        ZFSObject zVol = libzfs.open(zfsDatasetName);
        zVol.setProperty("com.selsario.zebi:same_array_mig", String.valueOf(true));
        zVol.dispose();
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void disableSameArrayMigration(String zfsDatasetName) {
        logger.trace("Disable same array migration for dataset {}.", zfsDatasetName);
        // Clears the flag by writing "false"; cleanUpAtPartnerNode calls this when the destination
        // host name is empty.
        ZFSObject zVol = libzfs.open(zfsDatasetName);
        zVol.setProperty("com.selsario.zebi:same_array_mig", String.valueOf(false));
        zVol.dispose();
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)  
    public void deleteDstProject(String dstZFSdatasetPath) {
        // Resolves the project by dataset path and hands it to the project deletion routine.
        Project project = projectService.getProject(dstZFSdatasetPath);
        projectService.deleteProjectOps(project);
    }
    
    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)  
    public String getSrcGUIDFromDst(String dstZfsDatasetPath) {
        // Reads the source_guid user property of the destination project dataset.
        Project project = projectService.getProject(dstZfsDatasetPath);
        ZFSObject dstZfsObj = libzfs.open(project.getZfsDataSetName());
        String partnerSrcGUID = dstZfsObj.getUserProperty("com.selsario.zebi:source_guid");
        dstZfsObj.dispose();
        return partnerSrcGUID;
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void copyPgrFile(String poolName, String luName, byte[] pgrByteArray) {
        // Example: pool "p1" and LU "ABC" give "/p1/.abc.pgr".
        String path = "/" + poolName + "/." + luName.toLowerCase() + ".pgr";

        FileOutputStream fos = null;
        try {
            // create a File object from string path   
            File f = new File(path);
            // The path is accepted only when it lands directly in "/<pool>"; a name that
            // normalizes into another directory is refused before anything is written.
            if (!isFileDirectlyInPoolDir(f, new File("/" + poolName))) {
                throw new IOException("Invalid PGR file path '" + path + "'.");
            }
            // with a Fileoutput stream to write to the file
            fos = new FileOutputStream(f);

            // pass file byte array to Fileoutputstream object method to write to the file
            fos.write(pgrByteArray);
        } catch (Exception e) {
            // Every failure, including a refused path, is only logged, so the caller gets no
            // signal that the file was not written.
            logger.error("Error while preparing '" + path + "'.", e);
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * True only if poolDir is absolute, has exactly one path element, and equals the normalized
     * parent of file; e.g. "/p1" with "/p1/.abc.pgr" passes, "/p1/sub/.x.pgr" does not.
     */
    private boolean isFileDirectlyInPoolDir(File file, File poolDir) {
        Path dir = poolDir.toPath().normalize();
        Path target = file.toPath().normalize();
        return dir.isAbsolute() && dir.getNameCount() == 1 && dir.equals(target.getParent());
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void cleanupMigrationSnapshot(String path, boolean deleteOnlyPrePrime) {
        // With deleteOnlyPrePrime set, only "preprime_snap*" snapshots go; otherwise "prime-snap*"
        // snapshots go as well; all are selected first and deleted afterwards.
        List<Snapshot> snapshots = snapshotService.getSnapshotListForPath(path);
        List<Snapshot> snapshotDeletionList = new ArrayList<>();
        for (Snapshot snapshot : snapshots) {
            String snapName = snapshot.getSnapshotName();
            if (deleteOnlyPrePrime) {
                if (snapName.startsWith("preprime_snap")) {
                    snapshotDeletionList.add(snapshot);
                }
            } else {
                if (snapName.startsWith("preprime_snap") || (snapName.startsWith("prime-snap"))) {
                    snapshotDeletionList.add(snapshot);
                }
            }
        }

        for (Snapshot snapshot : snapshotDeletionList) {
            logger.debug("Deleting migration snapshot: {}", snapshot.getFullPath());
            snapshotService.deleteSnapshotByName(snapshot.getFullPath(), true, false, null);
        }
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public Short getLunNumberPostValidation(String poolname, Set<Short> lunNumSet, String hostGroupName,
        String targetGroupName, boolean readOnly) {
        // Tries the candidate LUN numbers in the set's iteration order and returns the LUN of the
        // first view STMF accepts.
        stmfViewEntry viewEntry = null;
        for (Short lunNumber : lunNumSet) {
            viewEntry = LibStmf.validateView(lunNumber, hostGroupName, targetGroupName, readOnly);
            if (null == viewEntry) {
                continue;
            }
            StmfView view = new StmfView(viewEntry);
            return view.getLun();
        }
        //Send -1 explicitely for auto-lun-assignment
        viewEntry = LibStmf.validateView(-1, hostGroupName, targetGroupName, readOnly);
        // When the auto-assignment attempt is refused too, -1 is returned to signal that no LUN
        // number fits.
        if (null == viewEntry) {
            return -1;
        }
        StmfView view = new StmfView(viewEntry);
        return view.getLun();
    }

    /**
     * A target group counts as remote if flagged so, or if its resource-group list does not
     * include the group that owns this pool; e.g. pool in "rg1" and group listing ["rg2"] gives
     * true.
     */
    public boolean isRemoteTargetGroup(String poolName, TargetGroup tg) {
        if (tg.isRemoteTargetGroup()) {
            return true;
        } else {
            String rgName = clusterService.getResourceGroupNameByPool(poolName);
            List<String> rglist = tg.getResourceGroupNameList();
            if (rglist.contains(rgName)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void addInternalMappingOnVolume(String volPath, String partnerArrayGuid) {
        // Reload volume to get its current views
        Volume vol = (Volume) subProjectService.getSubProject(volPath);

        // The internal view pairs the partner's internal host group with the target group of the
        // pool's default internal iSCSI target.
        HostGroup internalHG = getInternalIscsiHostGroup(partnerArrayGuid);
        IscsiTarget internalTarget = poolService.getDefaultIscsiTarget(vol.getPoolName(), true);
        ITView internalITView = new ITView();
        internalITView.setHostGroup(internalHG);
        internalITView.setTargetGroup(internalTarget.getTargetGroup());

        // Adds the view only when an equal one is not already on the volume, so repeated calls do
        // not duplicate it.
        if (!vol.getViewList().contains(internalITView)) {
            volumeService.addView(vol.getLuName(), internalITView.getLunNbr(),
                internalITView.getHostGroup().getHostGroupName(), internalITView.getTargetGroup().getTargetGroupName(),
                internalITView.getReadOnly(), vol.getZfsDataSetName());
        }
    }

    /**
     * Makes the pool's default internal target listen on "<floatingIP>:<discovery port>" for every
     * logical hostname of the pool's resource group.
     */
    public void updateInternalTarget(String poolName) {
        List<String> floatingIps = new ArrayList<>();
        List<String> tpgs = new ArrayList<>();
        // Get values for all floating IP for Resource Group on this pool
        floatingIps = clusterService.getLogicalHostnameListByPool(poolName);

        //Get the current  defaultInternaliscsi instance 
        IscsiTarget internalTarget = poolService.getDefaultIscsiTarget(poolName, true);

        for (String floatIP : floatingIps) {
            String tpg = floatIP + ":" + IscsiService.ISCSI_DISCOVERY_PORT;
            tpgs.add(tpg);
        }
        // Saves only if at least one expected TPG is missing, and then replaces the whole list;
        // e.g. current [A, B] with floating IPs [A] is left unchanged.
        if (internalTarget != null && !internalTarget.getTpgTagList().containsAll(tpgs)) {
            internalTarget.setTpgTagList(tpgs);
            iscsiService.saveIscsiTarget(internalTarget, false, false);
        } else if (internalTarget != null) {
            logger.debug("All TPGs are already bind to internal default target {}.", internalTarget.getTargetName());
        }
    }

    @Override
    @AutoForward
    public void addExternalMappingsOnDstProject(Project project) {
        //Clear Default Views Cache from ZFS
        InitiatorTargetViewHelper.clearViewZfsProperty(project.getZfsDataSetName(), "com.selsario.zebi:default_iscsiviews:");
        //SetDefaultIscsiViews
        for (ITView view : project.getDefaultIscsiViews()) {
            // The views of the passed project are changed in place to -1, the auto-assignment LUN,
            // before being stored.
            view.setLunNbr((short) -1);
            InitiatorTargetViewHelper.appendViewInformationToZFSProperty(view, project.getZfsDataSetName(), "com.selsario.zebi:default_iscsiviews:");
        }

        //Clear Default Views Cache from ZFS
        InitiatorTargetViewHelper.clearViewZfsProperty(project.getZfsDataSetName(), "com.selsario.zebi:default_fcviews:");

        //Set default FC Views
        for (ITView view : project.getDefaultFcViews()) {
            // FC defaults are stored the same way after their own property is cleared.
            view.setLunNbr((short) -1);
            InitiatorTargetViewHelper.appendViewInformationToZFSProperty(view, project.getZfsDataSetName(), "com.selsario.zebi:default_fcviews:");
        }
    }

    @Override
    public void setTarget(List<String> cmdListForCbce) {
        // Replays the peer-side commands from setTarget in order; the first non-zero exit throws
        // and later commands are not run.
        for (String command : cmdListForCbce) {
            int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_INT_ISCSI);
            if (exitStatus != 0) {
                throw new ZebiException("Failed to set target. ");
            }
        }
    }

    @Override
    @AutoForward
    public String getLunMigrationState(Volume dstVolume) {
        // The state string is compared case-insensitively with "Presync" in cleanUpAtPartnerNode.
        StmfLu lu = new StmfLu(dstVolume.getLuName());
        return lu.getMigrationState();
    }

    @Override
    @AutoForward
    public String getRemoteSyncMode(Volume dstVolume) {
        // Compared case-insensitively with "SOURCE" in cleanUpAtPartnerNode.
        StmfLu lu = new StmfLu(dstVolume.getLuName());
        return lu.getRemoteSyncMode();
    }

    @Override
    public void saveMigrationPartner(MigrationPartner entity) {
        try {
            // Partners are keyed by host name: absent rows are inserted, changed rows updated, and
            // an identical row returns early without a peer sync.
            MigrationPartner partner = migrationPartnerDao.findByPeer(entity.getHostname());
            if (partner == null) {
                logger.debug("Adding migration partner {}", entity.getHostname());
                migrationPartnerDao.addMigrationPartner(entity);
            } else {
                if (partner.equals(entity)) {
                    return;
                } else {
                    logger.debug("Updating migration partner {}", entity.getHostname());
                    migrationPartnerDao.updateMigrationPartner(entity);
                }
            }
            // sync new partner details to peer
            logger.info("Sync migration partner entry to peer node");
            // Pushes the migration_partner table to the peer so both nodes hold the same partner
            // list.
            ccrService.sync("migration_partner");
        } catch (Exception e) {
            throw new ZebiException("Unable to save migration partner", e);
        }
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public synchronized MigrationConfig saveConfiguration(String poolName, MigrationConfig config, boolean restart, boolean isSource) {
        // synchronized serializes the duplicate check and insert on this node; every failure,
        // including the duplicate rejection, is rethrown as a ZebiException carrying the cause
        // message.
        MigrationConfig dbConfig = null;
        List<MigrationConfig> configList = null;
        try {
            // Stored config in the project specific pool
            PoolResource poolResource = poolResourceService.getPoolResource(poolName);
            JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
          
            // The source flag is set on the passed config before it is stored.
            config.setSourceConfig(isSource);
            if (isSource) {
                if (!restart) {
                    //Check if there is any existing config already for same project
                    logger.debug("Validating config {} ...", config);

                    // A new source config is refused if any existing config of the same source
                    // project shares even one dataset.
                    configList = dao.findBySrcProjectName(config.getSrcProjectName());
                    boolean configExists = false;
                    for (MigrationConfig migConfig : configList) {

                        // Overlap test by intersection: existing [v1, v2] and new [v2, v3] share
                        // v2, so the save fails.
                        List<String> temp = new ArrayList<>(config.getSrcDatasetList());
                        temp.retainAll(migConfig.getSrcDatasetList());
                        if (!temp.isEmpty()) {
                            configExists = true;
                            break;
                        }
                    }
                    if (configExists) {
                        logger.error(
                            "Another migration with same dataset is already configured.Please delete the same to proceed. ");
                        throw new ZebiException(
                            "Another migration with same dataset is already configured.Please delete the same to proceed. ");
                    }
                    // no config already exists for given project
                    //Insert the configuration
                    dbConfig = dao.insert(config);
                } else {
                    // A source restart only refreshes job ID and schedule time of the stored row.
                    dbConfig = dao.updateJobIdAndScheduleTime(config);
                }
            } else {
                // On the destination, a restart inserts the config when its GUID is not yet stored
                // and otherwise refreshes job ID and schedule time; a first start always inserts.
                if (restart) {
                    dbConfig = dao.findByGuid(config.getGuid());
                    if (dbConfig == null) {
                        logger.info("Inserting new migration config {} at destination.", config);
                        dbConfig = dao.insert(config);
                    } else {
                        logger.info("Updating migrtion config {} at destination.", config);
                        dbConfig = dao.updateJobIdAndScheduleTime(config);
                    }
                } else {// migration start
                    dbConfig = dao.insert(config);
                }
            }

            return dbConfig;
        } catch (Exception e) {
            logger.error("Error while saving migration configuration.", e);
            throw new ZebiException("Error while saving migration configuration. " + e.getMessage(), e);
        }
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public MigrationStatus getMigrationStatus(String poolName, String guid) {
        // Asks migrationService first and falls back to the pool's status table by GUID when it
        // returns null.
        MigrationStatus migrationStatus = new MigrationStatus();
        try {
            PoolResource poolResource = poolResourceService.getPoolResource(poolName);
            JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
            migrationStatus = migrationService.getMigrationStatusById(guid);
            if (migrationStatus == null) {
                migrationStatus = statusDao.findByGuid(guid);
            }
            return migrationStatus;
        } catch (Exception e) {
            throw new ZebiException("Unable to fetch migration status for config guid: " + guid, e);
        }
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public MigrationConfig getMigrationConfig(String poolName, String guid) {
        MigrationConfig migrationConfig = null;
        try {
            // Any lookup failure is wrapped with the GUID in the message.
            migrationConfig = migrationService.getMigrationConfigByGuid(poolName, guid);
            return migrationConfig;
        } catch (Exception e) {
            throw new ZebiException("Unable to fetch migration config for guid : " + guid, e);
        }
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void saveMappingsDataHelper(String poolName, MigrationConfig config) {
        // poolName picks which pool's database receives the mappings.
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        dao.saveMappingsData(config);
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void saveSettingsDataHelper(String poolName, MigrationConfig config) {
        // poolName picks which pool's database receives the settings.
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        dao.saveSettingsData(config);
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void saveSnapshotDataHelper(String poolName, MigrationConfig config) {
        // poolName picks which pool's database receives the snapshot data.
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        dao.saveSnapshotData(config);
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void updateCompleted(String poolName, MigrationConfig config) {
        // Persists the completed flag already set on config.
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        dao.updateCompletedStatus(config);
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void updateDstCleanupFlag(String poolName, MigrationConfig config) {
        // Persists the cleanup-pending flag already set on config.
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        dao.updateDstCleanupPendingFlag(config);

    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void deleteMigrationConfigHelper(String poolName, MigrationConfig config) {
        // Removes the config row from the named pool's database.
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcMigrationConfigDao dao = poolResource.getDao(JdbcMigrationConfigDao.class);
        dao.delete(config);
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void updateConnectivityStatus(String poolName, MigrationConfig migrationConfig, MigrationStatus status) {
        // While a migration is active the stored connectivity is left untouched.
        if (this.migrationService.isMigrationActive(migrationConfig)) {
            return;
        }

        Map<String, String> migrationConnectedMap = status.getMigrationConnected();
        // The status DAO comes from the config's source pool.
        PoolResource poolResource1 = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
        JdbcMigrationStatusDao statusDao = poolResource1.getDao(JdbcMigrationStatusDao.class);
        // Readiness maps volume name to unconnected initiators; false suppresses its per-host
        // logging.
        Map<String, List<String>> lunCutOverRedinessStatus = this.migrationService.getLunCutOverReadinessStatus(migrationConfig,false);
        logger.trace("Checking connectivity status for project and all LUNs and update status in DB");
        // Unconnected initiators mark the migration NOT_CONNECTED unless the marker file
        // "/<srcProject>-cutover" exists, in which case the migration is treated as connected.
        if (lunCutOverRedinessStatus.size() !=0 && !new File("/" + migrationConfig.getSrcProjectName() + "-cutover").exists()) {
            // Zero clears the connection time so a later reconnect records a new one.
            status.setConnectionEstablishedTime(0L);
            status.setCurrentStatus(MigrationStatus.State.NOT_CONNECTED);
          //Update connectivity of each LUN for project level migration.
            if (migrationConfig.isProjectLevelMigration()) {

                MigrationStatus.State currentState = MigrationStatus.State.UNKNOWN;
                MigrationStatus.State newState = MigrationStatus.State.UNKNOWN;
                // Each LUN row is NOT_CONNECTED when the last path part of its base dataset name
                // is a key of the readiness map, else CONNECTED, and is written only when its
                // state changes.
                List<MigrationStatus> lunLevelMigrationStatusList = statusDao.findAllLunLevelStatusByParentId(status.getId());
                Set<String>lunNameSet = lunCutOverRedinessStatus.keySet();
                for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
                    currentState = lunLevelstatus.getCurrentStatus();
                    if(lunNameSet.contains(lunLevelstatus.getBaseDataSetName().substring(lunLevelstatus.getBaseDataSetName().lastIndexOf("/")+1))){
                    newState = MigrationStatus.State.NOT_CONNECTED; 
                    } else{
                    newState = MigrationStatus.State.CONNECTED;
                    }
                    if(currentState!=newState){
                    lunLevelstatus.setCurrentStatus(newState);
                    statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                    }                
                }
            }
        } else if (status.getCurrentStatus() == MigrationStatus.State.CONNECTED) {

            // Already connected with nothing missing: returns before the write, so the stored
            // notConnectedInitiators value stays as it was.
            return;
        } else {
            // First time connected: record the time and mark every LUN row connected.
            status.setConnectionEstablishedTime(new Date().getTime());
            status.setCurrentStatus(MigrationStatus.State.CONNECTED);
            if (migrationConfig.isProjectLevelMigration()) {

                List<MigrationStatus> lunLevelMigrationStatusList = statusDao
                    .findAllLunLevelStatusByParentId(status.getId());
                for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
                    lunLevelstatus.setCurrentStatus(MigrationStatus.State.CONNECTED);
                    statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
                }
            }
        }

        String lunCutOverRedinessStatusAsJSONString = "";
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Example: {"v1":["hostA"]} is stored as the JSON text {"v1":["hostA"]}; a
            // serialization error leaves "".
            lunCutOverRedinessStatusAsJSONString = mapper.writeValueAsString(lunCutOverRedinessStatus);
        } catch (JsonProcessingException e) {
            logger.error("Unable to process map to JSON.", e);
        }
        // An empty readiness map stores "" rather than "{}".
        migrationConnectedMap.put("notConnectedInitiators",
            (lunCutOverRedinessStatus.size() == 0 ? "" : lunCutOverRedinessStatusAsJSONString));
        status.setMigrationConnected(migrationConnectedMap);
        statusDao.update(status);
    }

    @Override
    @AutoForward
    public void cleanUpDstAtAbortState(MigrationConfig config) {
        // The flag is written to the config table of the source pool.
        PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
        JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);
        boolean dstCleanupPending;
        // true from cleanUpDstDatasets means cleanup did not finish, so it stays pending for the
        // next resource group; false marks it done.
        dstCleanupPending = migrationService.cleanUpDstDatasets(config);
        if (dstCleanupPending) {
            config.setDstCleanupPending(MigrationConfig.CleanupPending.FAILURE_CLEANUP_PENDING); // dst cleanup pending on next resource group
        } else {
            config.setDstCleanupPending(MigrationConfig.CleanupPending.NONE); // cleanup done successfully
        }
        configDao.updateDstCleanupPendingFlag(config);
    }

    public void deleteMigrationPartnerDBEntries(String hostName, String arrayGuid) {
        // The peer sync follows the delete so both nodes drop the partner.
        migrationPartnerDao.deleteMigrationPartner(hostName, arrayGuid);
        ccrService.sync("migration_partner");
    }

    @Override
    @AutoForward
    public List<String> rescanHbaForVolume(Volume volume) {
        // Delegates to the VMware access service and returns its result.
        return vmwareAccessService.rescanHba(volume);
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void refreshExternalServerStorage(String poolName) {
        // Triggers a storage refresh of the Windows servers known to the Windows access service.
        windowsAccessService.refreshWindowsServers();

    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public void rescanHbaForVolumes(String poolName, List<Volume> volumeList) {
        // Case-insensitive sets collapse names like "IQN.A" and "iqn.a" into one entry.
        Set<String> fcInitiators = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Set<String> iscsiInitiators = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        for (Volume vol : volumeList) {
            List<ITView> views = vol.getViewList();
            // Protocol is matched exactly against "iSCSI" and "FC"; volumes with other values add
            // nothing.
            if (vol.getProtocol().contentEquals("iSCSI")) {
                for (IscsiInitiator initiator : iscsiService.getIscsiInitiatorList(views)) {
                    iscsiInitiators.add(initiator.getInitiatorName());
                }
                // A view on the "All" host group adds "" to mark that every host of that protocol
                // is affected.
                if (DoViewsContainAllGroup(views)) {
                    iscsiInitiators.add("");
                }

            }
            if (vol.getProtocol().contentEquals("FC")) {
                for (FcRemoteHbaPort fcPort : fcService.getFCRemoteHbaPortList(vol.getViewList())) {
                    fcInitiators.add(fcPort.getInitiatorName());
                }

                if (DoViewsContainAllGroup(views)) {
                    fcInitiators.add("");
                }
            }
        }

        // Both sets and the volumes go to a single Windows rescan.
        windowsAccessService.rescanHbaWindows(volumeList, iscsiInitiators, fcInitiators);
    }

    private boolean DoViewsContainAllGroup(List<ITView> views) {
        for (ITView view : views) {
            // Exact, case-sensitive match on "All".
            if (view.getHostGroup().getHostGroupName().equals("All")) {
                return true;
            }
        }
        return false;
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public List<SnapshotSchedule> listSnapshotSchedulesHelper(String dstZfsDatasetPath) {
        // Resolves the destination project and returns its snapshot schedules.
        Project dstProject = projectService.getProject(dstZfsDatasetPath);
        return snapshotService.fetchSnapshotSchedulesForProject(dstProject);
    }

    @Override
    public String getLuDatasetName(String luGuid) {
        StmfLu stmflu = null;
        String datasetName = "";

        // Returns "" when the LU does not exist on this node.
        if (LibStmf.existsLu(luGuid)) {
            stmflu = new StmfLu(luGuid);
            datasetName = stmflu.getDatasetName();
        }
        return datasetName;
    }

    @Override
    @AutoForward(paramType = ForwardType.DATA_PATH)
    public boolean checkCPUUtilisatonForMigration(String poolName) {


        // Negative threshold means CPU load never blocks migration.
        if (this.migrationCPUUsageThreshold < 0) {
            return true;
        }

        boolean flag = false;
        MultiTimestampResultSet multiTimestampResultSet = null;
        AnalyticsQuerySet analyticsQuerySet = new AnalyticsQuerySet();

        ArrayList<SystemAnalyticsQuery> systemQueries = new ArrayList<SystemAnalyticsQuery>();
        ArrayList<UserDataAnalyticsQueryForGraph> userDataAnalyticsQueries = new ArrayList<UserDataAnalyticsQueryForGraph>();
        SystemAnalyticsQuery systemAnalyticsQuery = new SystemAnalyticsQuery();

        // Query CPU usage of the last five minutes
        systemAnalyticsQuery.setEndTimeInMillis(System.currentTimeMillis());
        // The query covers the last 300000 ms, i.e. five minutes, of historical CPU data.
        systemAnalyticsQuery.setStartTimeInMillis(System.currentTimeMillis() - 300000L);
        systemAnalyticsQuery.setSystemAnalyticsType(SystemAnalyticsType.CPU);
        systemAnalyticsQuery.setTimeRangeType(TimeRangeType.HISTORICAL_DATA);

        systemQueries.add(systemAnalyticsQuery);
        analyticsQuerySet.setUserDataQueries(userDataAnalyticsQueries);
        analyticsQuerySet.setSystemQueries(systemQueries);

        // Series are keyed "<controller name>/<total used metric>", so the name of this controller
        // selects its data.
        String contollerName = isControllerA() ? "Controller-A" : "Controller-B";
        multiTimestampResultSet = zebiAnalyticService.getStaticAnalyticsFromQuerySet(analyticsQuerySet);
        // Only the first system result pair is read, matching the single query added above.
        double cpuUsageDataOnController[] = (multiTimestampResultSet.getSystemPairs().get(0)).getResult().getData().get(contollerName + "/" + CPUMonitorCollector.TOTAL_USED);

        double avgCPUUseOnController = 0;
        for (int i = 0; i < cpuUsageDataOnController.length; i++) {
            avgCPUUseOnController += cpuUsageDataOnController[i];
        }

        // With no samples the sum 0 is divided by 0, giving NaN, which Math.round turns into 0, so
        // the check passes.
        avgCPUUseOnController = avgCPUUseOnController / cpuUsageDataOnController.length;
        // Rounds to two decimals: 72.456 becomes 7245.6, rounds to 7246, and gives 72.46.
        double avgCPUUseRoundOff = (double) Math.round(avgCPUUseOnController * 100) / 100;

        logger.debug("average CPU usage on " + contollerName + " : " + avgCPUUseRoundOff + "%");

        // Equal to the threshold still passes: threshold 80 with 80.00 gives true, 80.01 gives
        // false.
        if (avgCPUUseRoundOff > this.migrationCPUUsageThreshold) {
            flag = false;
        } else {
            flag = true;
        }
        return flag;

    }

    /**
     * Hands out at most migrationMaxConnectionSetTarget connections round-robin over remote IPs,
     * preferring local IPs no remote has used yet so connections spread over all local interfaces.
     */
    private Map<String, List<String>> getTargetMap(Map<String, List<String>> refMap) {
        // two maps for sorting , tempFrequencyMap is for updating the frequency of localIp.
        // sortedConnectionMap holds the remote IPs in ascending order of their number of local IPs.
        Map<String, Map<String, Integer>> tempFrequencyMap = new LinkedHashMap<String, Map<String, Integer>>();

        // prepare tempFrequencyMap
        for (Map.Entry<String, List<String>> refEntry : refMap.entrySet()) {

            // Every local IP starts with a use count of 0 for this remote; counts are per remote,
            // not global.
            Map<String, Integer> tempMap = new LinkedHashMap<String, Integer>();

            for (String localIp : refEntry.getValue()) {

                tempMap.put(localIp, 0);
            }

            tempFrequencyMap.put(refEntry.getKey(), tempMap);
        }

        // bucket is for fetching sorted localip
        Set<String> bucket = new HashSet<String>();
        // Union of all local IPs; once bucket holds them all, already used local IPs may be picked
        // again.
        Set<String> allUniqueValuesSet = new HashSet<String>();
        Map<String, List<String>> finalUniqueMap = new TreeMap<String, List<String>>();
        for (Entry<String, Map<String, Integer>> tempFrequencyMapEntry : tempFrequencyMap.entrySet()) {
            allUniqueValuesSet.addAll(tempFrequencyMapEntry.getValue().keySet());

        }

        // Remote IPs with fewer local IPs go first so they are not starved; the stable sort keeps
        // ties in refMap order, and the merge function never runs because keys come from a map.
        Map<String, Map<String, Integer>> sortedConnectionMap =
            tempFrequencyMap.entrySet().stream().sorted(Comparator.comparingInt(e -> (e.getValue().size()))).collect(
                Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> {
                    throw new AssertionError();
                }, LinkedHashMap::new));
        // Example with max 2 and {R1:[L1, L2], R2:[L1]}: R2 goes first and takes L1, then R1 skips
        // L1 (already used, L2 still free) and takes L2, giving {R1:[L2], R2:[L1]}.
        int counter = 0;
        while (counter < migrationMaxConnectionSetTarget) {
            for (Entry<String, Map<String, Integer>> sortedConnectionMapEntry : sortedConnectionMap.entrySet()) {

                final Map<String, Integer> localIpVsFrequencyMap = sortedConnectionMapEntry.getValue();
                List<String> localIpList = new ArrayList<String>();
                // This remote's local IPs are ordered by its own use count, least used first, with
                // ties in original list order.
                Map<String, Integer> sortedLocalIpVsFrequencyMap =
                    localIpVsFrequencyMap.entrySet().stream().sorted(
                        Comparator.comparingInt(e -> (e.getValue()))).collect(
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> {
                            throw new AssertionError();
                        }, LinkedHashMap::new));

                for (Entry<String, Integer> sortedLocalIpVsFrequencyMapEntry : sortedLocalIpVsFrequencyMap
                    .entrySet()) {
                    boolean flag = false;
                    // An IP already used by any remote is skipped until every local IP has been
                    // used at least once.
                    if (bucket.contains(sortedLocalIpVsFrequencyMapEntry.getKey())) {
                        if (!bucket.containsAll(allUniqueValuesSet)) {
                            continue;
                        }
                        flag = true;
                    } else {
                        flag = true;
                    }

                    if (flag) {

                        // The chosen IP is recorded globally in bucket and appended to this
                        // remote's list.
                        bucket.add(sortedLocalIpVsFrequencyMapEntry.getKey());
                        localIpList.add(sortedLocalIpVsFrequencyMapEntry.getKey());

                        if (!finalUniqueMap.containsKey(sortedConnectionMapEntry.getKey())) {
                            finalUniqueMap.put(sortedConnectionMapEntry.getKey(), localIpList);
                        } else {
                            finalUniqueMap.get(sortedConnectionMapEntry.getKey()).add(sortedLocalIpVsFrequencyMapEntry.getKey());
                        }
                        // Writing to the map from sortedConnectionMap updates the same inner map
                        // the count sort reads next round.
                        sortedConnectionMap.get(sortedConnectionMapEntry.getKey()).put(sortedLocalIpVsFrequencyMapEntry
                            .getKey(), sortedLocalIpVsFrequencyMapEntry.getValue() + 1);
                        // One connection per remote per pass: after a pick the loop moves on to
                        // the next remote.
                        counter++;
                        break;
                    }
                }
                // Stops in the middle of a pass once the cap is reached.
                if (counter == migrationMaxConnectionSetTarget) {
                    break;
                }
            }
        }
        return finalUniqueMap;
    }

    @Override
    @AutoForward
    public void setLuJobProps(Volume volume, MigrationConfig config) {
        // Tags the LU with job type "LLM" and, below, with the config GUID as job ID.
        LibStmf.modifyLu(volume.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_TYPE, "LLM");
        LibStmf.modifyLu(volume.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_ID, config.getGuid());
        
    }

}
