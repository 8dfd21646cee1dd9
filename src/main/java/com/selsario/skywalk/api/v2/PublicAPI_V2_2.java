/*
 * Implements version 2.2 of the public API on top of the 2.1 implementation. It reports its own
 * version strings and adds or overrides calls for floating IPs, target groups, moving initiators
 * between initiator groups, SMB settings and LUN status lookup by id. Each call delegates to
 * injected storage, cluster, network and protocol services and converts their DTOs into the API's
 * nested result types. Floating IP listing first builds a map from each resource group to its pool
 * resources, then rewrites each IP's pool name from that map before filtering. The two move
 * operations are synchronized on this bean instance, so concurrent moves through it run one at a
 * time.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dto.HAStatus;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.dto.ResourceStatus;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.BaseInitiator;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.StmfLunStatus;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.cifs.dto.CIFSServer;
import com.selsario.skywalk.service.smb.service.SMBService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Registered as a Spring bean under a fixed name, with method validation enabled; calls not
 * overridden here are inherited from PublicAPI_V2_1.
 */
@Service(value = "publicAPI_V2_2")
@Validated
public class PublicAPI_V2_2 extends PublicAPI_V2_1 implements IPublicAPI_V2_2 {

    /**
     * Used to check HA support and to read the HA status, including the local and peer resource
     * groups.
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * Looks up target and host groups and performs the synchronous assignment of an initiator to a
     * host group.
     */
    @Autowired
    private BaseStmfService baseSTMFService;

    /**
     * Its initiator list is searched by name before the Fibre Channel list.
     */
    @Autowired
    private IscsiService iscsiService;

    @Autowired
    private FcService fcService;

    /**
     * Used only to check that a non-blank pool filter names an existing pool.
     */
    @Autowired
    private PoolService poolService;

    @Autowired
    private SMBService smbService;

    @Autowired
    private ZebiAnalyticService zebiAnalyticService;

    /**
     * On a standalone box, supplies the IP interfaces that are turned into synthetic floating IP
     * resources.
     */
    @Autowired
    private NetworkService networkService;

    @Autowired
    private VolumeService volumeService;

    /**
     * Full and minor version strings returned by the two overridden hooks below.
     */
    private static final String ZEBI_API_VERSION_VALUE  = "2.2";
    private static final String ZEBI_API_MINOR_VERSION_VALUE  = "2";

    @Override
    protected String getZebiAPIMinorVersionValue() {
        return ZEBI_API_MINOR_VERSION_VALUE;
    }
    
    @Override
    protected String getZebiAPIVersionValue() {
        return ZEBI_API_VERSION_VALUE;
    }



    /**
     * Returns basic Floating IPinformation such as IP address, netmask, Pool to Floating IP binding and IP status
     *
     * @return all available floating IPs and their details
     */
    @Override
    public IPublicAPI_V2_2.FloatingIP_V2_2[] getFloatingIPList(String poolName) {

        // The pool name is optional and a blank value means no filtering. A non-blank name must
        // match an existing pool, or the call fails with resource-not-found before any cluster
        // data is read.
        if (!StringUtil.isWhite(poolName)) {
            Pool poolFound = poolService.findPoolByName(poolName);
            if (null == poolFound) {
                throw new ZebiException("Pool not found. pool:" + poolName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
        }

        List<IPublicAPI_V2_2.FloatingIP_V2_2> res = new ArrayList<>();
        // Maps each resource group name to the pool resources in that group, so every IP can later
        // be given the pools of its group.
        Map<String, List<Resource>> groupToPool = new HashMap<>();
        List<Resource> allResources = new ArrayList<>();
        // In HA mode, resources from both the local and the peer group are collected, so IPs held
        // by either node are listed.
        if (clusterService.haSupported()) {
            // grab resources from HA
            HAStatus hastatus = clusterService.getHAMode();
            ResourceGroup resourceGroup = hastatus.getLocalResourceGroup();
            ResourceGroup resourceGroupPeer = hastatus.getPeerResourceGroup();
            allResources = new ArrayList<>(resourceGroup.getResourceList());
            
            allResources.addAll(resourceGroupPeer.getResourceList());
            for (Resource resource : allResources) {
                // The type is matched as a substring; these pool resources go into the map and are
                // skipped when pool names are rewritten below.
                if (resource.getResourceType().indexOf("HAStoragePlus") > -1) {
                    // Zpool entries are separate resources
                    List<Resource> tmp = groupToPool.getOrDefault(resource.getGroupName(), new ArrayList<>());
                    tmp.add(resource);
                    groupToPool.put(resource.getGroupName(), tmp);
                }
            }
        } else {
            // the box is standalone, get pools and IPs to construct something
            for (Pair <IPInterface, String> ipPair:  networkService.getAllIPsHA()) {
                // construct a logical IP resource
                Resource resource = new Resource();
                // Only the interface half of each pair is used; the second value is ignored.
                IPInterface ip = ipPair.getFirst();
                // Every synthetic resource gets the group name "standalone", so they all fall into
                // one map entry, and each carries the requested pool name, which may be blank.
                resource.setDescription(String.format("Standalone %s", poolName));
                resource.setHostname(ip.getIpAddress());
                resource.setNetmask(ip.getSubnetMask());
                resource.setResourceName("standalone");
                resource.setGroupName("standalone");
                ResourceStatus resStatus = new ResourceStatus();
                resStatus.setState("Online");
                resStatus.setStatus("Online");
                // A single Online status entry is stored under the key "unknown".
                resource.addStatus("unknown", resStatus);
                resource.setPoolName(poolName);
                resource.setResourceType("LogicalHostname");
                // LOG_ONLY is shown to callers as "Never" by setFailoverModeString.
                resource.setFailoverMode("LOG_ONLY");
                allResources.add(resource);

                // add pool entries for the resources to be serialized later
                List<Resource> groupResList = groupToPool.getOrDefault(resource.getGroupName(), new ArrayList<>());
                groupResList.add(resource);
                groupToPool.put(resource.getGroupName(), groupResList);
            }
        }

        // Second pass: each resource that is not a pool resource has its pool name replaced by the
        // distinct pool names of its group. For example, a group holding pool resources for tank,
        // tank and data yields "tank,data". A group with no pool resources yields "".
        for (Resource resource : allResources) {
            if (resource.getResourceType().indexOf("HAStoragePlus") > -1) {
                // HA storage plus pool resources, we need to skip these
                continue;
            }
            String serializedPoolList = serializePoolName(groupToPool.get(resource.getGroupName()));
            resource.setPoolName(serializedPoolList);
        }

        // filter by pool name
        res.addAll(    allResources.stream()
                .filter( (Resource resource ) -> Arrays.asList(resource.getPoolName().split(",")).contains(poolName) || StringUtil.isWhite(poolName))
                .filter( (Resource resource) -> resource.getResourceType().indexOf("LogicalHostname") > -1)
                .map(IPublicAPI_V2_2.FloatingIP_V2_2::new)
                .map(this::setFailoverModeString)
                .collect(Collectors.toList())
            );

        return res.toArray(new IPublicAPI_V2_2.FloatingIP_V2_2[0]);
    }


    /**
     * Returns "" for a null or empty list; otherwise it joins the distinct pool names with commas,
     * in first-seen order.
     */
    private String serializePoolName(  List<Resource> poolList) {
        if (poolList == null || poolList.isEmpty()) {
            return "";
        }
        return poolList.stream().map(Resource::getPoolName).distinct().collect(Collectors.joining(","));
    }

    /**
     * Rewrites the internal failover code in place: HARD becomes Immediately, LOG_ONLY becomes
     * Never and AUTO becomes "Wait until all IPs fail", case-insensitively. A blank value is left
     * as is and any other value becomes "Default". It returns the same object so it can be used
     * inside map().
     */
    private IPublicAPI_V2_2.FloatingIP_V2_2 setFailoverModeString(IPublicAPI_V2_2.FloatingIP_V2_2 ip) {
        if (!StringUtil.isWhite(ip.failoverMode)) {
            if (ip.failoverMode.equalsIgnoreCase("HARD")) {
                ip.failoverMode = "Immediately";
            } else if (ip.failoverMode.equalsIgnoreCase("LOG_ONLY")) {
                ip.failoverMode = "Never";
            } else if (ip.failoverMode.equalsIgnoreCase("AUTO")) {
                ip.failoverMode = "Wait until all IPs fail";
            } else {
                ip.failoverMode = "Default";
            }
        }
        return ip;
    }

    /**
     * Get all the DG/Target groups available in the system
     *
     * @return Array of TargetGroup object representing available DG/Target groups
     */
    @Override
    public IPublicAPI_V2_2.TargetGroup_V2_2[] listTargetGroups() {
        // Only the name and intended protocol of each target group are copied into the API type.
        List<TargetGroup> targetGroupList = baseSTMFService.listTargetGroup();
        List<IPublicAPI_V2_2.TargetGroup_V2_2> tgList = new ArrayList<>();
        for (TargetGroup tg : targetGroupList)
        {
            IPublicAPI_V2_2.TargetGroup_V2_2 v2Tg = new IPublicAPI_V2_2.TargetGroup_V2_2();
            v2Tg.targetGroupName = tg.getTargetGroupName();
            v2Tg.intendedProtocol = tg.getIntendedProtocol();
            tgList.add(v2Tg);
        }

        return tgList.toArray(new IPublicAPI_V2_2.TargetGroup_V2_2[0]);
    }



    /**
     * Validates the destination group, finds the initiator among iSCSI and then FC initiators,
     * returns early if it is already in the group, checks protocol compatibility, then assigns it.
     * Any failure other than the early return raises a ZebiException.
     */
    @Override
    synchronized public int moveInitiatorToInitiatorGroup(String initiatorName, String newInitiatorGroup, boolean force) {

        // local variables
        String newInitiatorGroupProtocol = "";
        String currentInitiatorGroup = "";
        String initiatorProtocol = "";
        BaseInitiator initiatorToMove = null;

        // The destination must exist and have a non-blank intended protocol, which is later
        // compared with the initiator's protocol.
        HostGroup newhostGroup = baseSTMFService.getHostGroup(newInitiatorGroup);
        if (null == newhostGroup) {
            throw new ZebiException(String.format("Initiator group [%s] to move the initiator into was not found.", newInitiatorGroup),
                    ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND, "Please specify an existing iSCSI or Fibre Channel initiator group.");
        }
        newInitiatorGroupProtocol = newhostGroup.getIntendedProtocol();
        if (StringUtil.isWhite(newInitiatorGroupProtocol)) {
            throw new ZebiException("Unable to get protocol for the destination initiator group.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }

        // let's check if the initiator is iSCSI or Fibre Channel
        for (IscsiInitiator iscsiInitiator : iscsiService.getIscsiInitiatorList()) {
            if (!iscsiInitiator.getInitiatorName().equals(initiatorName)) {
                continue;
            }
            initiatorToMove = iscsiInitiator;
            initiatorProtocol = "iSCSI";
            if (null != iscsiInitiator.getHostGroup()) {
                currentInitiatorGroup = iscsiInitiator.getHostGroup().getHostGroupName();
            }
            break;
        }
        if (StringUtil.isWhite(initiatorProtocol)) {
            // This loop does not break, so if several FC ports share the name, the last match is
            // used.
            for (FcRemoteHbaPort fcPort: fcService.getFcInitiatorList()) {
                if (fcPort.getInitiatorName().equals(initiatorName)) {
                    initiatorToMove = fcPort;
                    initiatorProtocol = "FC";
                    if (null != fcPort.getHostGroup()) {
                        currentInitiatorGroup = fcPort.getHostGroup().getHostGroupName();
                    }
                }
            }
        }
        // Checked before the existence check, but the current group is only set when an initiator
        // was found; a move into the group it is already in succeeds without any change.
        if (!StringUtil.isWhite(currentInitiatorGroup) && currentInitiatorGroup.equals(newInitiatorGroup)) {
            // already exists, return successfully
            return COMMAND_STATUS.COMMAND_SUCCEED.value();
        }
        if (StringUtil.isWhite(initiatorProtocol) || null == initiatorToMove) {
            throw new ZebiException(String.format("Initiator %s does not exist.", initiatorName), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND,
                    "Please make sure the initiator exists and then retry the operation.");
        }
        // Protocols are compared case-insensitively, and a destination whose protocol is "Unknown"
        // accepts either kind. For example, an FC initiator may move into a group with protocol
        // "fc" or "Unknown", but not into one with protocol "iSCSI".
        if (!initiatorProtocol.equalsIgnoreCase(newInitiatorGroupProtocol) && !"Unknown".equalsIgnoreCase(newInitiatorGroupProtocol)) {
            throw new ZebiException(String.format("Initiator's protocol [%s] is not same as the move destination's initiator group protocol [%s].", initiatorProtocol, newInitiatorGroupProtocol), ZebiErrorCode.EZEBI_INVALID_ARGUMENT,  String.format("Please specify a %s or empty initiator group for the move destination.", initiatorProtocol));
        }

        // The host group is set on the initiator object before the synchronous call, and force is
        // passed negated. Any exception is logged and rethrown wrapped, with both names in the
        // message.
        try {
            // we have all the good stuff that we need. Let's do the move
            initiatorToMove.setHostGroup(newhostGroup);
            baseSTMFService.addInitiatorToHostGroupSync(initiatorToMove, !force);
        } catch (Exception ex) {
            logger.error("Error adding initiator to new host group", ex);
            throw new ZebiException(String.format("Failed to move initiator [%s] to the initiator group [%s]", initiatorName, newInitiatorGroup), ex);
        }
        return COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    @Override
    public synchronized int moveTargetToTargetGroup(String targetName, String newTargetGroupName, boolean force) {
        // Delegates to the inherited implementation; being synchronized, it shares the instance
        // lock with the initiator move.
        return moveTargetToTargetGroupImpl(targetName, newTargetGroupName, force);
    }

    @Override
    public IPublicAPI_V2_2.SMBConfig_V2_2 getSMBConfig() {
        // Each setting is read from smbService by a separate call at request time.
        IPublicAPI_V2_2.SMBConfig_V2_2 config = new IPublicAPI_V2_2.SMBConfig_V2_2();
        config.pdc = smbService.getCIFSConfig().getPdc();
        config.subsharesFeatureEnabled = smbService.isSubsharesFeatureEnabled();
        config.smbProtocolMode = smbService.getSMBProtocolMode();
        config.restrictAnonymous = smbService.isRestrictAnonymousEnabled();
        config.restrictGuest = smbService.isRestrictGuestEnabled();
        return config;
    }

    /**
     * A null field means leave that setting unchanged. Steps run in order, so a PDC saved here
     * stays saved even if the SMB3 switch below is refused.
     */
    @Override
    public int setSMBConfig(IPublicAPI_V2_2.SMBConfig_V2_2 config) {
        if (null != config.pdc) {
            // The saved CIFS config object carries only the PDC value.
            CIFSServer cifsServer = new CIFSServer();
            cifsServer.setPdc(config.pdc);
            smbService.saveCIFSConfig(cifsServer);
        }
        String smbProtocolMode = config.smbProtocolMode;
        // switching to SMB3 is refused while any share has both NFS and SMB enabled
        if (!StringUtil.isEmpty(smbProtocolMode) && !smbService.getSMBProtocolMode().equals(smbProtocolMode)) {
            if (smbProtocolMode.equals("CIFS")) {
                smbService.setSMBProtocolMode(smbProtocolMode);
            } else if (smbProtocolMode.equals("SMB3")) {
                // The call returns the names of shares that block the switch; any entry aborts
                // with a message listing them, such as "a,b" for shares a and b.
                List<String> shares = smbService.shouldSwitchModeHA();
                if (shares.size() > 0) {
                    String strShares = String.join(",", shares);
                    throw new ZebiException(String.format("Following shares have NFS and SMB enabled hence cannot move to SMB3: %s", strShares));
                }
                smbService.setSMBProtocolMode(smbProtocolMode);
            }
        }

        // Subshares and both restrict flags use Boolean wrappers so that null can mean no change.
        if (null != config.subsharesFeatureEnabled) {
            smbService.setSubshareFeatureState( config.subsharesFeatureEnabled);
        }
        if (null !=config.restrictAnonymous) {
            boolean restrictAnonymous = config.restrictAnonymous;
            if (restrictAnonymous) {
                smbService.enableRestrictAnonymous();
            } else {
                smbService.disableRestrictAnonymous();
            }
        }
        if (null !=config.restrictGuest) {
            boolean restrictGuest = config.restrictGuest;
            if (restrictGuest) {
                smbService.enableRestrictGuest();
            } else {
                smbService.disableRestrictGuest();
            }
        }

        return COMMAND_STATUS.COMMAND_SUCCEED.value();
    }

    /**
     * Requires the auth# role. A null or empty id array is rejected. Otherwise, each id produces
     * one entry at the same index, and a failing id does not stop the rest.
     */
    @Override
    @Secured("auth#")
    public IPublicAPI_V1_0.LunStatus[] listLunsById(String[] lunIds) {
        if ((null == lunIds) || (0 == lunIds.length)) {
            throw new ZebiException("Lun list cannot be empty or null.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        IPublicAPI_V1_0.LunStatus[] statusList = new IPublicAPI_V1_0.LunStatus[lunIds.length];
        for (int i = 0; i < lunIds.length; i++) {
            String id = lunIds[i];
            IPublicAPI_V1_0.LunStatus lu = new IPublicAPI_V1_0.LunStatus();
            statusList[i] = lu;

            try {
                StmfLunStatus lunStatus = volumeService.getHAStmfLunStatusByLunId(id);
                // The entry is marked succeeded before copying; an exception from the lookup or
                // the copy marks it failed and attaches the exception.
                lu.commandStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_SUCCEED;
                lunStatus.copyToLunStatus(lu);
            } catch (Exception e) {
                lu.commandStatus = IPublicAPI_V1_0.COMMAND_STATUS.COMMAND_FAILED;
                lu.setCommandException(e);
            }
        }
        return statusList;
    }
}
