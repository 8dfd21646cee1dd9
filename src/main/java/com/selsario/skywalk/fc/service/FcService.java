/*
 * Exposes the host's Fibre Channel target ports and their logged-in initiators as FcHbaPort and
 * FcRemoteHbaPort objects, and keeps STMF host and target groups and NPIV resources in step with
 * those ports. Local ports come from libhbaapi and are joined with STMF host-group, target-group
 * and target listings. Cluster-wide views come from clusterService, and peer-node calls go through
 * serviceManager or haService. Membership changes use the NoSync helpers and then a single
 * updateCCR call. At start-up the physical target group is synced first, then NPIV resources are
 * configured.
 */
package com.selsario.skywalk.fc.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventData;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCInitiatorData;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiupgrade.service.HAUpgrade;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfGroup;
import com.selsario.solaris.lib.stmf.StmfStatus;
import com.selsario.solaris.lib.stmf.StmfTarget;
import com.selsario.solaris.lib.stmf.hbaapi.HbaPort;
import com.selsario.solaris.lib.stmf.hbaapi.HbaPortType;
import com.selsario.solaris.lib.stmf.hbaapi.RemotePort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("fcService")
@RemotingDestination
public class FcService extends BaseStmfService {
    /**
     * Supplies cluster-wide port lists, pool lists and NPIV resources, covering both nodes rather
     * than only the local libhbaapi view.
     */
    @Autowired
    protected ClusterService clusterService;

    /**
     * Sends the completed and failed events, which are the only way reset and initiator creation
     * report their outcome.
     */
    @Autowired
    private EventCreatorIF eventCreatorIF;
    /**
     * Gives a proxy to the peer node's IFcService, used for remote port resets and for reading
     * peer ports during NPIV setup.
     */
    @Autowired
    private ServiceManager serviceManager;
    /**
     * Its local and peer version strings must match before any NPIV configuration happens.
     */
    @Autowired
    private HAUpgrade haUpgrade;
    /**
     * Reads the peer node's physical FC ports when building default and physical target groups.
     */
    @Autowired
    private HAService haService;

    /**
     * Provides the array OS name used as the event source for the NPIV-not-enabled event.
     */
    @Autowired
    private SystemInfoService systemInfoService;

    /**
     * Read with Boolean.parseBoolean, so only "true" in any letter case turns NPIV on; any other
     * value, or null, leaves it off.
     */
    @Value("${npiv.enabled}")
    private String npivEnabled;
    
    /**
     * Collector name stamped on every event this service sends.
     */
    public static final String COLLECTOR_NAME = "FC-Service";
    /**
     * Name of the physical FC target group created when no FC target group exists yet.
     */
    public static final String DEFAULT_FC_TARGET_GROUP="default-fc-target-group";
    
    /**
     * Runs the physical target-group sync before NPIV setup. The sync catches and logs its own
     * errors, so a failure there does not stop the NPIV step.
     */
    @PostInitialize
    public void initialize() {
        updatePhysicalTargetGroupMembers();
        configureNPIVResources(false);
    }

    /**
     * Builds the DTO for one local port. The hex FC id, the "wwn." target name and the online flag
     * are derived here, and both group lists are passed in so one STMF listing serves every port
     * in a loop.
     */
    private FcHbaPort copyHbaPort(HbaPort port, List<StmfGroup> hgList, List<StmfGroup> tgList) {
        FcHbaPort fcPort = new FcHbaPort();
        // The numeric FC id becomes lowercase hex without a prefix; for example, 66048 becomes
        // "10200".
        fcPort.setPortFcId(Integer.toHexString(port.getPortFcId()));
        fcPort.setPortMode(port.getPortMode());
        fcPort.setPortWWN(port.getPortWWN());
        fcPort.setNodeWWN(port.getNodeWWN());
        fcPort.setCurrentSpeed(port.getCurrentSpeed());
        fcPort.setSupportedSpeeds(port.getSupportedSpeeds());
        fcPort.setType(port.getPortType());
        fcPort.setState(port.getPortState());
        // STMF names FC targets as "wwn." plus the upper-cased WWN, so "21000024ff3a" becomes
        // "wwn.21000024FF3A". Group lookups and linkId matching depend on this exact form.
        fcPort.setTargetName("wwn." + port.getPortWWN().toUpperCase());
        // Case-sensitive comparison: only the state string "online" sets status true, and a null
        // state gives false.
        fcPort.setStatus(fcPort.getState() != null &&
                fcPort.getState().equals("online"));
        // Must be set before the remote ports are copied, because copyRemoteHbaPort copies this
        // port's target group into each remote port.
        TargetGroup targetGroup=getTargetGroupLinkedToTarget(fcPort.getTargetName(), tgList);
        fcPort.setTargetGroup(targetGroup);

        List<FcRemoteHbaPort> fcRemotePorts = new ArrayList<FcRemoteHbaPort>();
        for (RemotePort rport : port.getRemotePorts()) {
            FcRemoteHbaPort fcrport = copyRemoteHbaPort(rport, fcPort, hgList);
            fcRemotePorts.add(fcrport);
        }
        fcPort.setRemotePorts(fcRemotePorts);

        fcPort.setManufacturer(port.getManufacturer());
        fcPort.setModel(port.getModel());
        fcPort.setFirmwareVersion(port.getFirmwareVersion());
        fcPort.setDriverName(port.getDriverName());
        fcPort.setDriverVersion(port.getDriverVersion());
        fcPort.setNpiv(port.isNpiv());
        fcPort.setNpivSupported(port.isNpivSupported());
        fcPort.setFabricPortNPIVSupport(port.getFabricPortNPIVSupport());
        return fcPort;
    }

    /**
     * Each remote port gets the parent's target group and the host group whose members include its
     * "wwn."-prefixed, upper-cased initiator name. The host group is null when no group contains
     * it.
     */
    private FcRemoteHbaPort copyRemoteHbaPort(RemotePort remotePort, FcHbaPort hbaPort, List<StmfGroup> hgList) {
        FcRemoteHbaPort fcRemoteHbaPort = new FcRemoteHbaPort();
        fcRemoteHbaPort.setPortWWN(remotePort.getPortWWN());
        fcRemoteHbaPort.setIndex(remotePort.getPortIndex());
        fcRemoteHbaPort.setInitiatorName("wwn." + remotePort.getPortWWN().toUpperCase());
        fcRemoteHbaPort.setTargetGroup(hbaPort.getTargetGroup());
        HostGroup hostGroup=getHostGroupLinkedToInitiator(fcRemoteHbaPort.getInitiatorName(), hgList);
        fcRemoteHbaPort.setHostGroup(hostGroup);
        
        return fcRemoteHbaPort;
    }

    /**
     * Remote entry point, which always includes NPIV ports.
     */
    @RemotingInclude
    @Secured({"method#data_service/fc#read", "method#replication#read",
        "method#ha#update","method#network#read"})
    public List<FcHbaPort> getFcHbaPortList() {
        return getFcHbaPortList(true);
    }

    /**
     * Local ports only. When includeNpivPorts is false, only physical ports are returned, which is
     * how the NPIV checks and setup read them. Each port's linkId is then filled from the matching
     * qlt STMF target alias, and the list is sorted by that id.
     */
    public List<FcHbaPort> getFcHbaPortList(boolean includeNpivPorts) {
        logger.debug("Inside getFcHbaPortList()");
        List<FcHbaPort> ports = new ArrayList<FcHbaPort>();
        List<StmfGroup> hgList=LibStmf.listHostGroup();
        List<StmfGroup> tgList=LibStmf.listTargetGroup();
        for (HbaPort port : libhbaapi.getHbaTargetPorts(includeNpivPorts)) {
            FcHbaPort fcPort = copyHbaPort(port, hgList, tgList);
                ports.add(fcPort);
        }
        
        Map<String,StmfTarget> fcTargetMap = new HashMap<String,StmfTarget>();
        for (StmfTarget tgt : LibStmf.listTarget()) {
            String providerName = tgt.getProvider();
            // Only targets from the qlt provider are indexed, so ports whose target comes from
            // another provider get no linkId from this loop.
            if ("qlt".equals(providerName)) {
                fcTargetMap.put(tgt.getIdent(),tgt);
            }
        }
        for (FcHbaPort port : ports) {
            StmfTarget tgt = fcTargetMap.get(port.getTargetName());
            if (tgt != null) {
                String alias = tgt.getAlias();
                // The alias's first comma field is taken as the link name, and the text after
                // "qlt" is taken as the id; for example, alias "qlt2,..." gives link "qlt2" and
                // linkId "2".
                String linkName = alias.split(",")[0];
                String linkId = linkName.split("qlt")[1];
                port.setLinkId(linkId);
            }
        }

        // String comparison, so ids sort lexicographically: "10" comes before "2".
        ports.sort(new Comparator<FcHbaPort>() {
            @Override
            public int compare(FcHbaPort p1, FcHbaPort p2) {
                return p1.getLinkId().compareTo(p2.getLinkId());
            }
        });
        return ports;

    }

    /**
     * Filters by the project's default FC views.
     */
    @RemotingInclude
    @Secured({"method#data_service/fc#read", "method#replication#read"})
    @AutoForward
    public List<FcRemoteHbaPort> getFcRemoteHbaPortListForProject(Project project) {
        return getFCRemoteHbaPortList(project.getDefaultFcViews());
    }

    /**
     * Filters by the volume's own view list.
     */
    @RemotingInclude
    @Secured({"method#data_service/fc#read", "method#replication#read"})
    @AutoForward
    public List<FcRemoteHbaPort> getFcRemoteHbaPortListForVolume(Volume v) {
        return getFCRemoteHbaPortList(v.getViewList());
    }

    /**
     * Keeps local remote ports, including NPIV ones, visible through any of the views. A view
     * whose host group is named "All" admits every initiator, and any other view admits only
     * initiators in a host group of the same name. The HashSet merges entries that
     * FcRemoteHbaPort's equals treats as the same, so the result order is not defined. An empty
     * view list returns an empty list.
     */
    public List<FcRemoteHbaPort> getFCRemoteHbaPortList(List<ITView> viewList) {
        Set<FcRemoteHbaPort> rPorts = new HashSet<FcRemoteHbaPort>();
        for (FcHbaPort port : getFcHbaPortList()) {
            for (FcRemoteHbaPort fcRemoteHbaPort : port.getRemotePorts()) {
                HostGroup hg = fcRemoteHbaPort.getHostGroup();
                for (ITView fcView : viewList) {
                    if (fcView.getHostGroup().getHostGroupName().equals("All")) {
                        rPorts.add(fcRemoteHbaPort);
                        break;
                    } else if (hg != null && fcView.getHostGroup().getHostGroupName().equals(hg.getHostGroupName())) {
                        rPorts.add(fcRemoteHbaPort);
                        break;
                    }
                }
            }
        }
        return new ArrayList<FcRemoteHbaPort>(rPorts);
    }
    
    /**
     * Project variant; it matches on target groups, not host groups.
     */
    @RemotingInclude
    public List<FcHbaPort> getNpivHbaPortListForProject(Project project) {
        return getNpivHbaPortList(project.getDefaultFcViews());
    }
    
    @RemotingInclude
    public List<FcHbaPort> getNpivHbaPortListForVolume(Volume v) {
        return getNpivHbaPortList(v.getViewList());
    }
    
    /**
     * Uses cluster-wide ports and keeps only NPIV ports whose target group name matches some
     * view's target group. The break adds each port at most once, and ports with no target group
     * are skipped.
     */
    private List<FcHbaPort> getNpivHbaPortList(List<ITView> viewList) {
        List<FcHbaPort> ports = new ArrayList<FcHbaPort>();
        for (FcHbaPort port : clusterService.getClusterFcHbaPortList()) {
            if (port.isNpiv()) {
                TargetGroup tg = port.getTargetGroup();
                for (ITView fcView : viewList) {
                    if (tg != null && fcView.getTargetGroup().getTargetGroupName().equals(tg.getTargetGroupName())) {
                        ports.add(port);
                        break;
                    }
                }
            }
        }
        return ports;
    }
    
    
    /**
     * Dispatches by where the port lives. The peer is called with true because from the peer's
     * side the port is local.
     */
    @RemotingInclude
    @Secured("method#data_service/fc#update_property")
    public void resetHbaPort(FcHbaPort port){
        if(port.isLocal()){
            resetHbaPort(port, true);
        }else{
            serviceManager.getPeerService(IFcService.class).resetHbaPort(port, true);
                    
        }
    }

    /**
     * The event id, source and data are built before the attempt, so the completed and failed
     * events carry the same uuid, target name and target group name (null when the port has none).
     * The reset is keyed by port WWN. Any exception is swallowed and reported only through the
     * failure event.
     */
    public void resetHbaPort(FcHbaPort port, boolean local) {
        String uuid = UUID.randomUUID().toString();
        String hostName = port.getTargetName();
        TargetGroup targetGroup = port.getTargetGroup();
        String targetGroupName = null;
        if (targetGroup != null) {
            targetGroupName = targetGroup.getTargetGroupName();
        }
        FCEventData fcEventData = new FCEventData(new FCInitiatorData(hostName, targetGroupName));
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        eventDescriptionParameters.put("<target_name>", hostName);
        EventGeneralData eventGeneralData = new EventGeneralData(uuid, hostName, COLLECTOR_NAME, eventDescriptionParameters);

        try {
            iscsiCommandExecutorBridge.resetHbaPort(port.getPortWWN());

            FCEventTypeIF fcEventTypeIF = FCEventTypeIF.FC_TARGET_RESET_HBA_PORT_COMPLETED;
            eventCreatorIF.createAndSendEvent(FCEventIF.class, fcEventTypeIF, eventGeneralData, fcEventData);
        } catch (Exception ex) {
            FCEventTypeIF fcEventTypeIF = FCEventTypeIF.FC_TARGET_RESET_HBA_PORT_FAILED;
            eventCreatorIF.createAndSendEvent(FCEventIF.class, fcEventTypeIF, eventGeneralData, fcEventData);
        }
    }

    /**
     * Cluster-wide map from each target port's WWN, as reported, to its remote ports. If two ports
     * report the same WWN, the later one replaces the earlier.
     */
    @RemotingInclude
    @Secured({"method#data_service/fc#read", "method#replication#read"})
    public Map<String,List<FcRemoteHbaPort>> getFcRemotePortMap() {
        logger.debug("Inside getFcRemoteHbaPortList()");
        Map<String,List<FcRemoteHbaPort>> remotePortMap = new HashMap<String,List<FcRemoteHbaPort>>();

        for (FcHbaPort fcHbaPort : clusterService.getClusterFcHbaPortList()) {
            logger.debug("Got this hba port: {}",fcHbaPort.getPortWWN());
            remotePortMap.put(fcHbaPort.getPortWWN(), fcHbaPort.getRemotePorts());
        }
        return remotePortMap;
    }

    /**
     * Local lookup by exact, case-sensitive WWN. The remote ports of the first match are returned.
     * A null WWN or no match logs at info level and returns an empty list, never null.
     */
    @RemotingInclude
    @Secured({"method#data_service/fc#read", "method#replication#read"})
    public List<FcRemoteHbaPort> getFcRemotePortList(String wwn) {
        if (wwn == null) {
            logger.info("Invalid Hba port WWN string.");
        } else {
            List<StmfGroup> hgList=LibStmf.listHostGroup();
            List<StmfGroup> tgList=LibStmf.listTargetGroup();

            List<HbaPort> targetHbaPortList = libhbaapi.getHbaTargetPorts();
            for (HbaPort hbaPort : targetHbaPortList) {
                logger.debug("Got this hba port: {}",hbaPort.getPortWWN());
                if (wwn.equals(hbaPort.getPortWWN())) {
                    FcHbaPort fcHbaPort = copyHbaPort(hbaPort, hgList, tgList);
                    return fcHbaPort.getRemotePorts();
                }
            }
            logger.info("Unable to find Hba port WWN string '{}'.", wwn);
        }
        return new ArrayList<FcRemoteHbaPort>();
    }

    /**
     * Flattens the cluster-wide map. Initiators seen through several target ports collapse
     * according to FcRemoteHbaPort equality, and the order is not defined.
     */
    @RemotingInclude
    @Secured({"method#data_service/fc#read", "method#replication#read"})
    public List<FcRemoteHbaPort> getFcRemotePortUniqueList() {
        HashSet<FcRemoteHbaPort> set = new HashSet<FcRemoteHbaPort>();
        for (List<FcRemoteHbaPort> list : getFcRemotePortMap().values()) {
            set.addAll(list);
        }
        return new ArrayList<FcRemoteHbaPort>(set);
    }

    /**
     * Merges initiators discovered on cluster ports with initiators configured in FC host groups,
     * keyed by lower-cased WWN. Discovered entries are stored first and configured ones only fill
     * gaps, so discovered "ABCD" and configured "wwn.abcd" yield one entry, the discovered one.
     * Any failure is rethrown as ZebiException.
     */
    public List<FcRemoteHbaPort> getFcInitiatorList() {
        Map<String, FcRemoteHbaPort> fcInitiators = new HashMap<String, FcRemoteHbaPort>();
        try {
            for (FcHbaPort fcTarget : clusterService.getClusterFcHbaPortList()) {
            for (FcRemoteHbaPort hbaPort : fcTarget.getRemotePorts()) {
                    fcInitiators.put(hbaPort.getPortWWN().toLowerCase(), hbaPort);
                }
            }
            for (FcRemoteHbaPort hbaPort : getAllFcRemotePortList()) {
                if ((null == fcInitiators.get(hbaPort.getPortWWN().toLowerCase()))) {
                    fcInitiators.put(hbaPort.getPortWWN().toLowerCase(), hbaPort);
                }
            }
        } catch (Exception ex) {
            throw new ZebiException("Failure enumerating Fibre Channel initiators.", ex);
        }
        return new ArrayList<FcRemoteHbaPort>(fcInitiators.values());
    }

    /**
     * Delegates to the base class with true; the flag's meaning belongs to
     * listUnusedTargetGroupMember.
     */
    @RemotingInclude
    @Secured("method#data_service/fc/target#read")
    public List<String> getUnusedTargetNameList() {
        return listUnusedTargetGroupMember(true);
    }

    @RemotingInclude
    @Secured("method#data_service/fc/initiator#read")
    public List<String> getUnusedInitiatorNameList(List<String> fcTargets) {
        List<String> unused = new ArrayList<String>();
        Set<String> allHosts = getHostsVisibleToTargets(fcTargets);
        if (allHosts.size() > 0) {
            for (HostGroup group : listHostGroup()) {
                String gname = group.getHostGroupName();
                for (String member : listHostGroupMember(gname)) {
                    allHosts.remove(member);
                }
            }
            unused.addAll(allHosts);
        }
        return unused;
    }
    
    /**
     * Overrides the base method to reject duplicates and report through events. A duplicate name
     * or a base-class failure produces FC_INITIATOR_CREATE_FAILED instead of an exception, so
     * callers see no error returned.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/fc/initiator#create")
    public void addHostGroupMember(String groupName, String hostName) {
        String uuid = UUID.randomUUID().toString();
        FCEventData fcEventData = new FCEventData(new FCInitiatorData(hostName, groupName));
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        eventDescriptionParameters.put("<initiator_name>", hostName);
        EventGeneralData eventGeneralData = new EventGeneralData(uuid, hostName, COLLECTOR_NAME, eventDescriptionParameters);
        
        try {
            validateHostName(hostName);
            super.addHostGroupMember(groupName, hostName);
            FCEventTypeIF fcEventTypeIF = FCEventTypeIF.FC_INITIATOR_CREATE_COMPLETED;
            eventCreatorIF.createAndSendEvent(FCEventIF.class, fcEventTypeIF, eventGeneralData, fcEventData);
        } catch (Exception ex) {
            FCEventTypeIF fcEventTypeIF = FCEventTypeIF.FC_INITIATOR_CREATE_FAILED;
            eventCreatorIF.createAndSendEvent(FCEventIF.class, fcEventTypeIF, eventGeneralData, fcEventData);
        }
    }

    /**
     * Compares case-insensitively against every member of FC host groups, so "wwn.abcd" is
     * rejected when "wwn.ABCD" is already a member.
     */
    private void validateHostName(String hostName) {
        List<FcRemoteHbaPort> allHosts = getAllFcRemotePortList();
        for(FcRemoteHbaPort in:allHosts){
            if(in.getInitiatorName().equalsIgnoreCase(hostName)){
                throw new ZebiException("Creation of new Initiator failed. Initiator " + hostName + " already exists");
            }
        }
    }

     /**
      * Builds remote-port records from configuration rather than discovery, one per member of each
      * host group whose intended protocol is "FC" in any case. The WWN is the member name minus
      * its first four characters, the length of "wwn."; for example, "wwn.2100ABCD" gives
      * "2100ABCD".
      */
     @RemotingInclude
    @Secured("method#data_service/fc/initiator#read")
    public List<FcRemoteHbaPort> getAllFcRemotePortList() {
        List<FcRemoteHbaPort> allHosts = new ArrayList<FcRemoteHbaPort>();
        for (HostGroup group : listHostGroup()) {
            if ("FC".equalsIgnoreCase(group.getIntendedProtocol())) {
                String gname = group.getHostGroupName();
                for (String member : listHostGroupMember(gname)) {
                    FcRemoteHbaPort fcRemPort = new FcRemoteHbaPort();
                    fcRemPort.setHostGroup(group);
                    fcRemPort.setInitiatorName(member);
                    fcRemPort.setPortWWN(member.substring("wwn.".length()));
                    allHosts.add(fcRemPort);
                }
            }
        }

        return allHosts;
    }


    /**
     * Returns each host group having at least one member visible to the given targets. The break
     * adds a group once even when several of its members match.
     */
    @RemotingInclude
    @Secured("method#data_service/fc/initiator#read")
    public List<HostGroup> listHostGroup(List<String> fcTargets) {
        List<HostGroup> hostGroupsVisible = new ArrayList<HostGroup>();
        Set<String> allHosts = getHostsVisibleToTargets(fcTargets);
        for (HostGroup group : listHostGroup()) {
            String gname = group.getHostGroupName();
            for (String member : listHostGroupMember(gname)) {
                if (allHosts.contains(member)) {
                    hostGroupsVisible.add(group);
                    break;
                }
            }
        }
        return hostGroupsVisible;
    }

    /**
     * Each target name is cut after its first dot and lower-cased before the map lookup.
     * "wwn.21000024FF3A" gives "21000024ff3a". A name with no dot is used whole, because indexOf
     * returns -1 and substring(0) keeps every character. Targets with no map entry add nothing.
     */
    private Set<String> getHostsVisibleToTargets(List<String> fcTargets) {
        Set<String> hosts = new HashSet<String>();
        Map<String, List<FcRemoteHbaPort>> portMap = getFcRemotePortMap();

        for (String fcTarget : fcTargets) {
            int index = fcTarget.indexOf(".");
            String wwn = fcTarget.substring(index + 1).toLowerCase();

            List<FcRemoteHbaPort> remotePorts = portMap.get(wwn);
            if (remotePorts != null) {
                for (FcRemoteHbaPort rport : remotePorts) {
                    hosts.add(rport.getInitiatorName());
                }
            }
        }
        return hosts;
    }
    
    /**
     * Gives the same name for the same pool every time, so creating, updating, listing and
     * deleting the default virtual group all agree. "tank" gives
     * "default-tank-virtual-fc-target-group". Names over 20 characters are cut to 20 and suffixed
     * with "-" and the ZFS pool GUID, so long pools sharing a prefix still get distinct names.
     */
    public static String getDefaultNpivTargetGroupName(String poolName) {
        if (poolName.length() > 20) {
            LibZFS libzfs = new LibZFS();
            ZFSPool zPool = null;
            String poolGuid;
            try {
                zPool = libzfs.getPool(poolName);
                poolGuid = zPool.getProperty(zpool_prop_t.ZPOOL_PROP_GUID);
            } finally {
                if (zPool != null) {
                    zPool.dispose();
                }
                libzfs.dispose();
            }
            poolName = poolName.substring(0, 20) + "-" + poolGuid;
        }
        return "default-" + poolName + "-virtual-fc-target-group";
    }

    /**
     * Collects local physical F-port ports whose fabric NPIV support value is anything other than
     * 1 and sends one event listing them all. Nothing is sent when the list is empty.
     */
    public void notifyNpivDisabledPorts() {
        List<String> npivDisabledPorts = new ArrayList<String>();
        List<FcHbaPort> physPortList = getFcHbaPortList(false);
        for (FcHbaPort port : physPortList) {
            if (HbaPortType.HBA_PORTTYPE_FPORT.toString().equals(port.getType()) &&
                    port.getFabricPortNPIVSupport() != 1) {
                npivDisabledPorts.add(port.getPortWWN());
            }
        }
        if (!npivDisabledPorts.isEmpty()) {
            FCEventData fcEventData = new FCEventData();
            Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
            eventDescriptionParameters.put("<target_ports>", npivDisabledPorts.toString());
            EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), systemInfoService.getArrayOSName(), COLLECTOR_NAME, eventDescriptionParameters);
            FCEventTypeIF fcEventTypeIF = FCEventTypeIF.FC_TARGET_NPIV_NOT_ENABLED;
            eventCreatorIF.createAndSendEvent(FCEventIF.class, fcEventTypeIF, eventGeneralData, fcEventData);
        }
    }
    
    /**
     * Four gates, checked in order, each returning false: the npiv.enabled property, at least one
     * local physical port, every physical port supporting NPIV with type UNKNOWN or FPORT, and at
     * most one physical (non-NPIV) FC target group.
     */
    public boolean isNpivSupported() {
        if (!Boolean.parseBoolean(npivEnabled)) {
            logger.debug("NPIV is not supported as npiv is disabled.");
            return false;
        }
        
        List<FcHbaPort> physPortList = getFcHbaPortList(false);
        if (physPortList.isEmpty()) {
            logger.debug("NPIV is not supported as no fc hba port is available.");
            return false;
        }
        
        for (FcHbaPort port : physPortList) {
            if (!(port.isNpivSupported() && (HbaPortType.HBA_PORTTYPE_UNKNOWN.toString().equals(port.getType()) || 
                    HbaPortType.HBA_PORTTYPE_FPORT.toString().equals(port.getType())))) {
                logger.warn("NPIV is not supported as at least one fc hba port (ex: {}) either doesn't "
                        + "support npiv or has port type other than {} or {}.", port.getPortWWN(),
                        HbaPortType.HBA_PORTTYPE_UNKNOWN.toString(), HbaPortType.HBA_PORTTYPE_FPORT.toString());
                return false;
            }
        }

        int physTargetGroupCount = 0;
        for (TargetGroup tg : listTargetGroup()) {
            if ("FC".equals(tg.getIntendedProtocol()) && !tg.isNpiv()) {
                // Pre-increment makes the second physical FC group found fail the check. Exactly
                // one such group, or none, is accepted.
                if (++physTargetGroupCount > 1) {
                    logger.warn("NPIV is not supported as more than one physical fc target group found.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Synchronized, so concurrent calls run one at a time. The method returns silently when HA is
     * unsupported, when there are no local physical ports, or when the local and peer version
     * strings differ. A null poolList means all pools from clusterService. Each pool's failure is
     * logged and the loop goes on, and the outer catch logs any other error, so nothing is thrown.
     */
    public synchronized void configureNPIVResources(List<String> poolList, boolean addDefaultVirtualMppings) {
        try {
            if (!haSupported()) {
                return;
            }
            List<FcHbaPort> localPhysPorts = getFcHbaPortList(false);
            if (localPhysPorts.isEmpty()) {
                return;
            }
            
            String localZebiVersion = haUpgrade.getZebiVersion();
            String peerZebiVersion = haUpgrade.getPeerZebiVersion();
            if (!localZebiVersion.equals(peerZebiVersion)) {
                return;
            }
            
            List<FcHbaPort> peerPhysPorts = serviceManager.
                    getPeerService(IFcService.class).getFcHbaPortList(false);
            
            if (poolList == null) {
                poolList = new ArrayList<String>();
                for (Pool pool : clusterService.getPoolListByResource()) {
                    poolList.add(pool.getPoolName());
                }
            }
            for (String poolName : poolList) {
                try {
                    poolService.configureNPIVResources(poolName, localPhysPorts, peerPhysPorts, addDefaultVirtualMppings);
                } catch (Exception e) {
                    logger.error("Error while configuring NPIV resources for pool: {}", poolName, e);
                }
            }
        } catch (Exception e) {
            logger.error("Error while configuring NPIV resources.", e);
        }
    }

    /**
     * Removes the cluster's NPIV resources first, then the pool's default virtual target group if
     * it exists. A delete failure is only logged.
     */
    public void unconfigureNPIVResources(String poolName) {
        clusterService.unconfigureNPIVResources(poolName);
        String defaultNpivTargetGroupName = getDefaultNpivTargetGroupName(poolName);
        if (checkTargetGroup(defaultNpivTargetGroupName) != null) {
            try {
                LibStmf.deleteTargetGroup(defaultNpivTargetGroupName);
            } catch (Exception e) {
                logger.error("Unable to delete default fc virtual target group {} of pool {}", 
                    defaultNpivTargetGroupName, poolName, e);
            }
        }
    }
    
    /**
     * Makes the pool's default virtual target group hold exactly the "wwn."-prefixed, upper-cased
     * WWNs of the pool's cluster NPIV ports. The group must already exist, and each added name
     * must appear in the STMF target listing.
     */
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public void updateNpivTargetGroupMembers(String poolName) {
        List<String> members = new ArrayList();
        for (Resource resource : clusterService.getNpivPortListByPool(poolName)) {
            String targetName = "wwn." + resource.getNpivPortWWN().toUpperCase();
            members.add(targetName);
        }
        
        Map<String,StmfTarget> targetMap = new HashMap<String,StmfTarget>();
        for (StmfTarget target : LibStmf.listTarget()) {
            targetMap.put(target.getIdent(), target);
        }

        String defaultTargetGroupName = getDefaultNpivTargetGroupName(poolName);
        StmfGroup group = checkTargetGroup(defaultTargetGroupName);

        /* Current members are used to compute the changes synced by updateCCR below */
        List<String> currentMembers = group.getMembers();
        List<String> addMembers = new ArrayList();
        List<String> delMembers = new ArrayList();
        // Set difference: current [A, B] and desired [B, C] give add [C] and delete [A]. With no
        // current members, everything desired is added and nothing is deleted, the same result the
        // difference would give.
        if (currentMembers.size() > 0) {
            /* If there are current members, we need */
            /* to only add what is not currently a member */
            addMembers.addAll(members);
            addMembers.removeAll(currentMembers);
        
            /* and remove those members that are no longer members */
            delMembers.addAll(currentMembers);
            delMembers.removeAll(members);
        } else {
            addMembers.addAll(members);
        }

        TargetGroup targetGroup = new TargetGroup();
        targetGroup.setTargetGroupName(defaultTargetGroupName);
        targetGroup.setIntendedProtocol("FC");
        for (String member : addMembers) {
            StmfTarget target = targetMap.get(member);
            // A target that is online at this moment is marked as needing to go offline while it
            // joins the group.
            boolean offlineRequired=target.getStatus() == StmfStatus.STMF_TARGET_PORT_ONLINE;
            addTargetGroupMemberNoSync(targetGroup, member,offlineRequired);
        }
        for (String member : delMembers) {
            removeTargetGroupMemberNoSync(targetGroup, member);
        }

        // The NoSync calls only stage changes. One updateCCR pushes them together, and it is
        // skipped when nothing changed.
        if (addMembers.size() > 0 || delMembers.size() > 0) {
            updateCCR();
        }
    }

    /**
     * Acts only when no FC target group of any kind exists, and does nothing if neither node has a
     * physical port. It creates the default group and puts every local and peer physical port in
     * it. Peer ports are flagged as not needing to go offline, and one updateCCR syncs the result.
     */
    public void createDefaultFCTargetGroup() {
            List<String> fcTargetGroups = new ArrayList();
        for (TargetGroup tg : listTargetGroup()) {
            if ("FC".equals(tg.getIntendedProtocol())) {
                fcTargetGroups.add(tg.getTargetGroupName());
            }
        }
        if (fcTargetGroups.isEmpty()) {
            List<FcHbaPort> localPhysPorts = getFcHbaPortList(false);
            List<FcHbaPort> peerPhysPorts = haService.getFcHbaPortList(HAService.PEER_NODE, false);

            if (localPhysPorts.isEmpty() && peerPhysPorts.isEmpty()) {
                return;
            }
            
            TargetGroup targetGroup = new TargetGroup();
            targetGroup.setTargetGroupName(DEFAULT_FC_TARGET_GROUP);
            createTargetGroup(targetGroup);
            for(FcHbaPort port : localPhysPorts){
                port.setTargetGroup(targetGroup);
                addTargetToTargetGroupNoSync(port);
            }
            for(FcHbaPort port : peerPhysPorts){
                port.setOfflineNeeded(false);
                port.setTargetGroup(targetGroup);
                addTargetToTargetGroupNoSync(port);
            }
            updateCCR();
        }
    }
    
    
    /**
     * The parameter, not the npivEnabled field, picks the branch. When it is true, only the pool's
     * default virtual group is returned, if it exists. When it is false, all FC groups are
     * returned except default groups, though DEFAULT_FC_TARGET_GROUP itself is kept.
     */
    @RemotingInclude
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<TargetGroup> listFcTargetGroupByPool(String poolName, boolean npivEnabled) {
        List<TargetGroup> fcTargetGroups = new ArrayList<TargetGroup>();
        if(npivEnabled){
            String defaultNpivTargetGroupName = FcService.getDefaultNpivTargetGroupName(poolName);
            TargetGroup tg=getTargetGroup(defaultNpivTargetGroupName);
            if(tg!=null){
                fcTargetGroups.add(tg);
            }
        }else{
            for (TargetGroup tg : listTargetGroup()) {
                if ("FC".equals(tg.getIntendedProtocol())
                    && ( tg.getTargetGroupName().equals(DEFAULT_FC_TARGET_GROUP) ||  !tg.isDefaultGroup())) {
                    fcTargetGroups.add(tg);
                }
            }
        }
        return fcTargetGroups;
    }
    
    
     /**
      * Makes the single physical FC target group contain every local and haService-reported
      * physical port. The existing member order is kept and new ports are appended. Any error is
      * logged and not thrown.
      */
     private void updatePhysicalTargetGroupMembers() {
        try {

        List<TargetGroup> physTargetGroupList = new ArrayList<TargetGroup>();
        for (TargetGroup tg : listTargetGroup()) {
            
            if ("FC".equals(tg.getIntendedProtocol())&&!tg.isNpiv()) {
                physTargetGroupList.add(tg);
            }
        }

        // When no physical group exists, an unsaved descriptor for DEFAULT_FC_TARGET_GROUP is
        // used, and updateTargetGroupMembers below receives it like any existing group.
        if(physTargetGroupList.size()==0){
                //create default group     
                TargetGroup targetGroup = new TargetGroup();
                targetGroup.setTargetGroupName(DEFAULT_FC_TARGET_GROUP);
                targetGroup.setIntendedProtocol("FC");
                targetGroup.setDefaultGroup(true);
                targetGroup.setNpiv(false);
                physTargetGroupList.add(targetGroup);
        }
        
        
        
        // Two or more physical groups leave membership untouched, because there is no single group
        // to place new ports in.
        if (physTargetGroupList.size() != 1) {
            return;
        }
        
        TargetGroup physTargetGroup = physTargetGroupList.get(0);

        List<String> members = listTargetGroupMember(physTargetGroup.getTargetGroupName());
        logger.info("Physical target group members : {} ",members);

        List<String> allTargets = new ArrayList<String>();

        for (FcHbaPort port : getFcHbaPortList(false)) 
        {
            String targetName = "wwn." + port.getPortWWN().toUpperCase();
            allTargets.add(targetName);
        }

        try {
            for ( FcHbaPort port : haService.getFcHbaPortList(false, false) ) 
            {
                String targetName = "wwn." + port.getPortWWN().toUpperCase();
                allTargets.add(targetName);
                        }
            // Stale members are pruned only when the haService list was read. If that call fails,
            // retainAll is skipped, so the other node's ports are not dropped when it cannot be
            // reached.
            members.retainAll(allTargets);
        } catch (Exception ex) {
            logger.error("Unable to fetch FC ports from peer node.", ex);
        }

        // Missing ports are appended without reordering. Members [A, X] with local [A, B] and
        // haService ports [C] give [A, B, C]; if the haService read fails, the result is [A, X,
        // B].
        for (String targetName : allTargets) {
            if (!members.contains(targetName)) {
                members.add(targetName);
            }
        }

        updateTargetGroupMembers(physTargetGroup, members);
        
        logger.info("Updated Physical target group members : {} ",members);
            } catch (Exception e) {
            logger.error("Error while automatically updating physical target group members.", e);
    }
    }
    
    /**
     * Runs NPIV setup for every pool only when isNpivSupported passes, passing null so the pool
     * list is read from clusterService.
     */
    public void configureNPIVResources(boolean addDefaultVirtualMppings) {
        if (isNpivSupported()) {
            configureNPIVResources(null, addDefaultVirtualMppings);
        }
    }
}
