/*
 * Manages iSCSI targets, target portal groups and initiators by turning the service's DTOs into
 * the STMF/iSCSI library objects and back, and wiring them into target groups and host groups
 * through inherited helpers. Most writing methods follow one shape: check current state in the
 * library, create or modify, adjust group membership, then call updateCCR in a finally block and,
 * on success, send a notification event. The class also builds and removes a default internal and
 * external target per pool and stores their names as pool user properties. It listens for cluster
 * LogicalHostname resources coming and going and adds or removes the matching portal on
 * autobind-enabled targets.
 */
package com.selsario.skywalk.iscsi.service;

import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.dto.IscsiTpg;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.dto.NetworkConfiguration;
import com.selsario.skywalk.network.service.INetworkService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventData;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSIInitiatorData;
import com.selsario.skywalk.notificationSystem.events.san.iscsi.ISCSITargetData;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.event.ResourceEvent;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfGroup;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfView;
import com.selsario.solaris.lib.stmf.zbit.ItInitiator;
import com.selsario.solaris.lib.stmf.zbit.ItTarget;
import com.selsario.solaris.lib.stmf.zbit.ItTargetPortalGroup;
import com.selsario.solaris.lib.stmf.zbit.ItTargetPortalGroupTag;
import com.selsario.solaris.lib.stmf.zbit.LibZebiIt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Spring service exposed as a Flex remoting destination. Shared state lives in the iSCSI library
 * and STMF, not in this class; the synchronized methods only serialise calls that go through this
 * one instance.
 */
@Service("iscsiService")
@RemotingDestination
public class IscsiService extends BaseStmfService implements IIscsiService {
    @Autowired
    private ClusterService clusterService;
    
    @Autowired
    private EventCreatorIF eventCreatorIF;
    
    @Autowired
    private NetworkService networkService;
    
    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    private PoolResourceService poolResourceService;
    
    /**
     * Collector name put into the EventGeneralData of every notification this class sends.
     */
    public static final String COLLECTOR_NAME = "ISCSI-Service";
    
    public static final int ISCSI_DISCOVERY_PORT = 3260;
    /**
     * Default target names start with this prefix, and configureDefaultIscsiTarget builds the
     * alias by cutting off exactly this many characters.
     */
    public static final String ISCSI_TARGET_PREFIX = "iqn.2012-02.com.selsario:";
    
    /**
     * Runs after Spring initialisation so that clusterService is injected before the listener is
     * registered with it.
     */
    @PostInitialize
    public void init(){
    	clusterService.addListener(ResourceEvent.class, new ResourceEventListener());
    }
    
    /**
     * Reacts only to resources whose type string contains "LogicalHostname"; ADDED binds that
     * hostname's portal to eligible targets and DELETED unbinds it, while all other event types
     * are ignored.
     */
    protected class ResourceEventListener implements ServiceEventListener<ResourceEvent> {

        @Override
        public void onEvent(ResourceEvent event) {
            // The event source is cast to Resource; a null source ends handling before any
            // logging.
            Resource resource = (Resource) event.getSource();
            if(null == resource){
                return;
            }
            logger.debug("Received ResourceEvent: {}.", event);
            if(resource.getResourceType().indexOf("LogicalHostname")>-1){
                switch(event.eventType){
                case ADDED:
                    autobindTarget(resource, true);
                    break;
                case DELETED:
                    autobindTarget(resource, false);
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Builds the client DTO from a library target. The CHAP secret is always cleared, so it never
     * leaves through this copy. Portal group tags keep their library order, and their relative
     * port ids go into a map keyed by tag name; if two tags shared a name, the later rtpid would
     * win. The target group is looked up only when attachTargetGroup is true, so list callers can
     * pass false and attach groups for the whole list at once.
     */
    protected IscsiTarget copyItTarget (ItTarget target, List<StmfGroup> tgList,
            boolean attachTargetGroup) {
        String targetName = target.getName();
        IscsiTarget tgt = new IscsiTarget();
        tgt.setTargetName(targetName);
        tgt.setTargetAlias(target.getAlias());
        tgt.setAuthMechanism(target.getAuth());
        tgt.setChapUserName(target.getTargetChapUser());
        tgt.setAutobindOption(IscsiTarget.AutobindOption.fromCode(target.getAutobind()));
        tgt.setInternalTarget(target.isInternalTarget());
        tgt.setRemoteTarget(target.isRemoteTarget());
        tgt.setSecret(null);
        List<String> tpgtList = new ArrayList<String>();
        Map<String, Integer> rtpidMap = new HashMap<>();
        for(ItTargetPortalGroupTag tpg : target.getTpgtList()){
            tpgtList.add(tpg.getName());
            rtpidMap.put(tpg.getName(), tpg.getRtpid());
        }
        tgt.setTpgTagList(tpgtList);
        tgt.setRtpidMap(rtpidMap);
        
        if (attachTargetGroup) {
            TargetGroup targetGroup = getTargetGroupLinkedToTarget(targetName, tgList);
            tgt.setTargetGroup(targetGroup);
        }
        return tgt;
    }
    
    /**
     * Reverse of copyItTarget, and it carries the secret through. The DTO's tag list and rtpid map
     * are dereferenced directly, so both must be non-null or a NullPointerException follows.
     */
    protected ItTarget copyIscsiTarget(IscsiTarget target) {
        ItTarget tgt = new ItTarget();
        tgt.setName(target.getTargetName());
        tgt.setAlias(target.getTargetAlias());
        tgt.setAuth(target.getAuthMechanism());
        tgt.setTargetChapUser(target.getChapUserName());
        tgt.setTargetChapSecret(target.getSecret());
        tgt.setInternalTarget(target.isInternalTarget());
        tgt.setRemoteTarget(target.isRemoteTarget());
        // A missing autobind option is stored as DISABLE; any other option is stored by its code,
        // narrowed to a byte.
        if (target.getAutobindOption() == null) {
            tgt.setAutobind((byte)IscsiTarget.AutobindOption.DISABLE.getCode());
        } else {
            tgt.setAutobind((byte)target.getAutobindOption().getCode());
        }
        List<ItTargetPortalGroupTag> tpgtList = new ArrayList<ItTargetPortalGroupTag>();
        Map<String, Integer> rtpidMap = target.getRtpidMap();
        for(String tpg : target.getTpgTagList()){
            ItTargetPortalGroupTag tag = new ItTargetPortalGroupTag();
            tag.setName(tpg);
            // An rtpid is set only for tags found in the map, so new tags are passed to the
            // library without one.
            if(rtpidMap.get(tpg) != null){
                tag.setRtpid(rtpidMap.get(tpg));
            }
            tpgtList.add(tag);
        }
        tgt.setTpgtList(tpgtList);
        return tgt;
    }

    /**
     * Remote-facing listing that hides internal and remote targets.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#read")
    public List<IscsiTarget> getIscsiTargetList() {
    	return getIscsiTargetList(false);
    }
    
    @Override
    public List<IscsiTarget> getIscsiTargetList(boolean includeInternalAndRemote) {
    	List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
    
        // Read once and passed to copyItTarget, although the false flag below means copyItTarget
        // never uses it here.
        List<StmfGroup> tgList = LibStmf.listTargetGroup();
        List<IscsiTarget> targetList = new ArrayList<IscsiTarget>();
        for (ItTarget target : LibZebiIt.listTarget()) {
        	IscsiTarget iTar = copyItTarget(target, tgList, false);
        	// Internal and remote targets are dropped before the locality check unless the caller
        	// asked for them.
        	if(!includeInternalAndRemote){//when not requested internal or remote targets
	        	if(iTar.isInternalTarget()||iTar.isRemoteTarget())continue;
        	}
        	boolean found = false;
        	// The nested loops stop at the first portal IP that matches any interface; found stays
        	// false if no IP matches.
        	if(!IscsiTarget.AutobindOption.DEFAULT.equals(iTar.getAutobindOption())){
        	    for(String ip : LibZebiIt.getPortalIpListOfTarget(target)){
        	        for(IPInterface ipi : ipInterfaceList){
        	            if(ipi.getIpAddress().equals(ip)){
        	                found = true;
        	                break;
        	            }
        	        }
        	        if(found){
        	            break;
        	        }
        	    }
        	} else {
        	    found = true;
        	}
        	iTar.setLocal(found);
            iTar.setNodeName(found?clusterService.getLocalHostName() : clusterService.getPeerHostName());
            targetList.add(iTar);
        }
        // Target groups are attached in one pass over the finished list and not per target.
        attachTargetGroupLinkedToTarget(targetList);
        return targetList;
    }

    /**
     * Returns null for a null or empty name, or when no library target has that exact name.
     * Matching is case-sensitive, and saves store names in lowercase. The loop has no break, so if
     * several matched, the last one would be kept. Unlike the list methods, it attaches the target
     * group here and does not set locality or node name.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#read")
    public IscsiTarget getIscsiTarget(String targetName) {
        IscsiTarget target = null;
        if (targetName == null || targetName.isEmpty()) {
            return target;
        }
        List<StmfGroup> tgList = LibStmf.listTargetGroup();
        for (ItTarget tgt : LibZebiIt.listTarget()){
            if(tgt.getName().equals(targetName)) {
                target = copyItTarget(tgt, tgList, true);
            }
        }
        return target;
    }

    /**
     * Pushes the DTO's auth, CHAP and other fields to an existing target through modifyTarget. It
     * sends no event and does not call updateCCR. A null argument does nothing.
     */
    @Override
    public void editTargetChap(IscsiTarget iscsiTarget) {
        if(iscsiTarget == null){
            return;
        }
        ItTarget tgt = copyIscsiTarget(iscsiTarget);
        LibZebiIt.modifyTarget(tgt, null);
    }

    /**
     * Passes createTargetOnly as true, so portal groups are not created and the target is not put
     * into its target group.
     */
    @Override
    public void createTargetNoSync(IscsiTarget iscsiTarget, boolean notify) {
        saveIscsiTarget(iscsiTarget, true, notify);
    }
    
    /**
     * Default overload that always notifies.
     */
    @Override
    public void saveIscsiTarget(IscsiTarget target, boolean createTargetOnly){
    	saveIscsiTarget(target, createTargetOnly, true);
    }
    
    /**
     * Create-or-update for one target. The name is lowercased first, so the existence check
     * compares against lowercase library names. Any exception is logged and rethrown as a
     * ZebiException that carries only the message. updateCCR runs in finally on success and on
     * failure, but the event is sent only when every step succeeded and notify is true. A null
     * target returns at once, so no updateCCR runs for it.
     */
    @Override
    public void saveIscsiTarget(IscsiTarget target, boolean createTargetOnly, boolean notify) {
        if(target == null){
            return;
        }
        // Starts as true so that a failure before the lookup is logged as "create".
        boolean createNew = true;
        boolean result = true;
        try{
        	// Target names are persisted in lowercase.
            if (!StringUtil.isWhite(target.getTargetName())) {
                target.setTargetName(target.getTargetName().toLowerCase());
            }

            // Portal groups named by the tags must exist before the target refers to them, which
            // is why this runs before createTarget or modifyTarget.
            if (!createTargetOnly) {
                createTargetPortalGroupsIfNotExists(target.getTpgTagList());
            }
            
            // Existence is decided by an exact name match against the library's current targets.
            for(ItTarget tgt : LibZebiIt.listTarget()){
                if(tgt.getName().equals(target.getTargetName())){
                    createNew  = false;
                    break;
                }
            }
            // The copy is made after lowercasing, so the library receives the lowercased name.
            ItTarget tgt = copyIscsiTarget(target);
            if(createNew) {
                LibZebiIt.createTarget(tgt);
            } else {
                LibZebiIt.modifyTarget(tgt, null);
            }

            // Group membership runs only after the target exists in the library.
            if (!createTargetOnly) {
                addTargetToTargetGroupNoSync(target);
            }
            // Runs on every successful save, including createTargetOnly, and covers tags the
            // target just dropped.
            clearUnusedTargetPortalGroups();
    	} catch (Exception ex) {
    		// The exception is passed as the last placeholder argument.
    		logger.error("Failed to {}  iSCSI target : {}", createNew ? "create" : "modify", ex);
            result = false;
            throw new ZebiException(ex.getMessage());
        } finally {
            // Placed in finally, so a partial change made before a failure is still handed to
            // updateCCR.
            updateCCR();
            // The event type depends on whether the target existed before this call. Group name
            // and protocol are null when the DTO has no target group.
            if(result && notify){
                String uuid = UUID.randomUUID().toString();
                TargetGroup targetGroup = target.getTargetGroup();
                ISCSIEventTypeIF iscsiEventTypeIF;
                if(createNew) {
                    iscsiEventTypeIF = ISCSIEventTypeIF.ISCSI_TARGET_CREATE_COMPLETED;
                } else {
                    iscsiEventTypeIF = ISCSIEventTypeIF.ISCSI_TARGET_MODIFY_COMPLETED;
                }
                ISCSIEventData iscsiEventData = 
                            new ISCSIEventData(new ISCSITargetData(target.getTargetName(), 
                                    target.getTargetAlias(),
                                    targetGroup!=null?targetGroup.getTargetGroupName():null,
                                    targetGroup!=null?targetGroup.getIntendedProtocol():null,
                                    target.getChapUserName()
                                    ));
                Map<String, String> eventDescriptionParameters = new HashMap<>();
                eventDescriptionParameters.put("<target_name>", target.getTargetName());
                EventGeneralData eventGeneralData = 
                        new EventGeneralData(uuid, target.getTargetName(), COLLECTOR_NAME, eventDescriptionParameters);

                eventCreatorIF.createAndSendEvent(ISCSIEventIF.class, iscsiEventTypeIF,
                                                  eventGeneralData, iscsiEventData);

            }
        }
    }

    /**
     * Full save that creates portal groups, sets group membership and sends an event.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#create")
    public void saveIscsiTarget(IscsiTarget target) {
    	saveIscsiTarget(target, false);  	
    }
    
    /**
     * Saves each target with notify off, so no events are sent. updateCCR runs once per target.
     * The first failure throws and leaves the remaining targets unsaved.
     */
    @Override
    public void saveIscsiTargets(List<IscsiTarget> targets) {
        for(IscsiTarget target : targets){
            saveIscsiTarget(target, false, false);
        }
    }

    public void createTargetPortalGroupsIfNotExists(List<String> tpgTagList) {
        List<IscsiTpg> existingList = getTargetPortalGroupList();
        for(String tpgTag : tpgTagList){
            boolean found = false;
            for(IscsiTpg iscsiTpg : existingList){
                if(tpgTag.equals(iscsiTpg.getName())){
                    found = true;
                    break;
                }
            }
            if(!found){
                IscsiTpg iscsiTpg = new IscsiTpg();
                iscsiTpg.setName(tpgTag);
                iscsiTpg.setPortalList(new String[]{tpgTag});
                createTpgNoSync(iscsiTpg);
            }
        }
    }

    /**
     * Remote-facing delete that always notifies.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#delete")
    public void deleteIscsiTarget(IscsiTarget target) {
    	deleteIscsiTarget(target, true);
    }
    
    /**
     * A null target throws a NullPointerException at the first getter. When the target has a
     * group, checkIfTargetInUse runs before anything is removed, so an exception there leaves the
     * target and group untouched. The target is then taken out of its group and deleted. The event
     * is sent before unused portal groups are cleared. updateCCR runs in finally whatever happens.
     */
    @Override
    @Secured("method#data_service/iscsi/target#delete")
    public void deleteIscsiTarget(IscsiTarget target, boolean notify){
        String uuid = UUID.randomUUID().toString();
        try {
            TargetGroup targetGroup = target.getTargetGroup();
            String targetName = target.getTargetName();
            if (targetGroup != null) {
                checkIfTargetInUse(targetGroup.getTargetGroupName(), false);
                removeTargetGroupMember(targetGroup, targetName, notify);
            }
        	// The second argument, true, is passed to the library's delete call unchanged.
        	LibZebiIt.deleteTarget(targetName, true);
            if(notify){
                ISCSIEventData iscsiEventData = 
                        new ISCSIEventData(new ISCSITargetData(target.getTargetName(), 
                                target.getTargetAlias(), 
                                targetGroup!=null?target.getTargetGroup().getTargetGroupName():null,
                                targetGroup!=null?target.getTargetGroup().getIntendedProtocol():null,
                                target.getChapUserName()
                                ));
                Map<String, String> eventDescriptionParameters = new HashMap<>();
                eventDescriptionParameters.put("<target_name>", target.getTargetName());
                
                EventGeneralData eventGeneralData = 
                        new EventGeneralData(uuid, target.getTargetName(), COLLECTOR_NAME, eventDescriptionParameters);
                ISCSIEventTypeIF iscsiEventTypeIF = ISCSIEventTypeIF.ISCSI_TARGET_DELETE_COMPLETED;
                eventCreatorIF.createAndSendEvent(ISCSIEventIF.class, iscsiEventTypeIF, eventGeneralData, iscsiEventData);
            }
            clearUnusedTargetPortalGroups();
        } finally{
            updateCCR();
        }
    }
    
    /**
     * Names of targets that are not in any target group, as reported by the inherited helper.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#read")
    public List<String> getUnusedTargetNameList() {
        return listUnusedTargetGroupMember(false);
    }
    
    /**
     * Returns the targets that are either in targetGroupName or in no group at all, and that have
     * a portal IP among the floating IPs of resourceGroupName. A target is added at most once per
     * appearance in the combined member list. An unknown resource group gives a null IP list and
     * so an empty result.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#read")
    public List<String > getApplicableTargetNameList(String targetGroupName, String resourceGroupName) {
        List<String> applicableTargetNameList = new ArrayList<String>();
        Map<String, List<String>> resourceGroupToLogicalHostNameMap = clusterService.getResourceGroupToLogicalHostNameMap();
        // May be null when the resource group has no logical hostnames in the map; the check below
        // treats that as no match.
        List<String> serviceIpList = resourceGroupToLogicalHostNameMap.get(resourceGroupName);
        List<String> targetMembers = listTargetGroupMember(targetGroupName);
        // Appends to the list returned by listTargetGroupMember, so that list is changed in place.
        targetMembers.addAll(listUnusedTargetGroupMember(false));
        for(String targetName : targetMembers){
            for (ItTarget tgt : LibZebiIt.listTarget()){
                if(tgt.getName().equals(targetName)){
                    for(ItTargetPortalGroupTag tpg : tgt.getTpgtList()){
                        String tpgIp = tpg.getName().split(":")[0];
                        if(serviceIpList!=null&&serviceIpList.contains(tpgIp)){
                            applicableTargetNameList.add(targetName);
                            break;
                        }
                    }
                    // Stops searching the library once the named target is found, whether or not
                    // it qualified.
                    break;
                }
            }
        }
        return applicableTargetNameList;
    }
    
    /**
     * Creates one portal group from the DTO's name and portal list, then calls updateCCR even if
     * creation failed.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#create")
    public void createTargetPortalGroup(IscsiTpg tpg){
        try{
            createTpgNoSync(tpg);
        } finally{
            updateCCR();
        }
    }
    
    /**
     * Library failures are rethrown as ZebiException with the original message only.
     */
    private void createTpgNoSync(IscsiTpg tpg) {
        ItTargetPortalGroup targetPortalGroup = new ItTargetPortalGroup();
        targetPortalGroup.setName(tpg.getName());
        targetPortalGroup.setPortalList(tpg.getPortalList());
        try {
            LibZebiIt.createTargetPortalGroup(targetPortalGroup);
        } catch (Exception e) {
            throw new ZebiException(e.getMessage());
        }
    }
    
    /**
     * Deletes the named portal group, then calls updateCCR in finally.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#delete")
    public void deleteTargetPortalGroup(IscsiTpg tpg){
        try{
            deleteTpgNoSync(tpg);
        } finally{
            updateCCR();
        }
    }
    
    /**
     * Attempts deletion of every portal group the library lists, passing false as the library's
     * second argument each time. It runs after target saves, target deletes and default-target
     * removal.
     */
    public void clearUnusedTargetPortalGroups(){
        for(IscsiTpg tpg : getTargetPortalGroupList()){
            deleteTpgNoSync(tpg);
        }
    }

    /**
     * The name is the only field passed to the library.
     */
    private void deleteTpgNoSync(IscsiTpg tpg) {
        LibZebiIt.deleteTargetPortalGroup(tpg.getName(), false);
    }

    /**
     * Direct mapping of the library's portal groups to DTOs, in library order.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#read")
    public List<IscsiTpg> getTargetPortalGroupList() {
        List<IscsiTpg> tpgList = new ArrayList<IscsiTpg>();
        for (ItTargetPortalGroup itTpg : LibZebiIt.listTargetPortalGroup()) {
            IscsiTpg tpg = new IscsiTpg();
            tpg.setName(itTpg.getName());
            tpg.setPortalList(itTpg.getPortalList());
            tpgList.add(tpg);
        }
        return tpgList;
    }

    /**
     * Client copy of an initiator without its CHAP secret; the host group is resolved from the
     * supplied list.
     */
    protected IscsiInitiator copyItInitiator(ItInitiator ini, List<StmfGroup> hgList) {
        IscsiInitiator initiator = new IscsiInitiator();
        initiator.setInitiatorName(ini.getName());
        initiator.setChapUserName(ini.getChapUser());
        initiator.setChapSecret(null);
        HostGroup hostGroup = getHostGroupLinkedToInitiator(ini.getName(), hgList);
        initiator.setHostGroup(hostGroup);
        return initiator;
    }

    /**
     * Same as copyItInitiator except that the CHAP secret is copied across. Only
     * getIscsiInitiatorListWithChapForProject uses it.
     */
    protected IscsiInitiator copyItInitiatorWithChap(ItInitiator ini, List<StmfGroup> hgList) {
        IscsiInitiator initiator = new IscsiInitiator();
        initiator.setInitiatorName(ini.getName());
        initiator.setChapUserName(ini.getChapUser());
        initiator.setChapSecret(ini.getChapSecret());

        HostGroup hostGroup = getHostGroupLinkedToInitiator(ini.getName(), hgList);
        initiator.setHostGroup(hostGroup);
        return initiator;
    }
    
    /**
     * Copies name, CHAP user and secret. Host group membership is handled separately by
     * addInitiatorToHostGroupNoSync.
     */
    protected ItInitiator copyIscsiInitiator(IscsiInitiator ini) {
        ItInitiator initiator = new ItInitiator();
        initiator.setName(ini.getInitiatorName());
        initiator.setChapUser(ini.getChapUserName());
        initiator.setChapSecret(ini.getChapSecret());
        return initiator;
    }
    
    /**
     * All library initiators with host groups and no secrets. Host groups are listed once for the
     * whole loop.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/initiator#read")
    public synchronized List<IscsiInitiator> getIscsiInitiatorList() {
        List<IscsiInitiator> iniList = new ArrayList<IscsiInitiator>();
        List<StmfGroup> hgList = LibStmf.listHostGroup();
        for (ItInitiator ini : LibZebiIt.listInitiator()) {
            iniList.add(copyItInitiator(ini, hgList));
        }
        return iniList;
    }

    /**
     * Targets whose target group appears in the volume's views.
     */
    @Override
    public synchronized List<IscsiTarget> getIscsiTargetListForVolume(Volume v) {
    	return getIscsiTargetList(v.getViewList());
    }
    
    /**
     * Includes a library target when its linked target group has the same name as the target group
     * of any view. Targets with no group are never included. Each target is added at most once
     * because of the break.
     */
    private List<IscsiTarget> getIscsiTargetList(List<ITView> viewList) {
    	List<IscsiTarget> iscsiTargetList = new ArrayList<IscsiTarget>();
    	List<StmfGroup> tgList = LibStmf.listTargetGroup();
        for (ItTarget tgt : LibZebiIt.listTarget()) {
        	// The lookup uses the list read above, so each target costs no extra STMF call.
        	TargetGroup tg = getTargetGroupLinkedToTarget(tgt.getName(), tgList);
            for (ITView iscsiView : viewList) {
            	if(tg != null && iscsiView.getTargetGroup().getTargetGroupName().equals(tg.getTargetGroupName())) {
                    iscsiTargetList.add(copyItTarget(tgt, tgList, true));
                    break;
            	}
            }
        }
        return iscsiTargetList;
	}

    /**
     * Initiators reachable through the project's default iSCSI views, without secrets.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/initiator#read")
    public synchronized List<IscsiInitiator> getIscsiInitiatorListForProject(Project project) {
        return getIscsiInitiatorList(project.getDefaultIscsiViews());
    }

    /**
     * Initiators reachable through the volume's views, without secrets.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/initiator#read")
    public synchronized List<IscsiInitiator> getIscsiInitiatorListForVolume(Volume v) {
    	return getIscsiInitiatorList(v.getViewList());
    }

    /**
     * An initiator is included if any view uses the host group named "All", or a view's host group
     * has the same name as the initiator's own group. A single "All" view therefore returns every
     * initiator, including those in no group. Each initiator is added at most once.
     */
    public List<IscsiInitiator> getIscsiInitiatorList(List<ITView> viewList) {
        List<IscsiInitiator> iniList = new ArrayList<IscsiInitiator>();
        List<StmfGroup> hgList = LibStmf.listHostGroup();
        for (ItInitiator ini : LibZebiIt.listInitiator()) {
            HostGroup hg = getHostGroupLinkedToInitiator(ini.getName(), hgList);
            for (ITView iscsiView : viewList) {
                // The view's host group is dereferenced with no null check, so every view must
                // carry one.
                if(iscsiView.getHostGroup().getHostGroupName().equals("All")){
                    iniList.add(copyItInitiator(ini, hgList));
                    break;
                } else {
                	if(hg != null && iscsiView.getHostGroup().getHostGroupName().equals(hg.getHostGroupName())) {
                		iniList.add(copyItInitiator(ini, hgList));
                		break;
                    }
                }
            }
        }
        return iniList;
	}

    /**
     * Same selection as getIscsiInitiatorList over the project's default views, but the copies
     * include the CHAP secret.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/initiator#read")
    public synchronized List<IscsiInitiator> getIscsiInitiatorListWithChapForProject(Project project) {
        List<IscsiInitiator> iniList = new ArrayList<IscsiInitiator>();
        List<StmfGroup> hgList = LibStmf.listHostGroup();
        for (ItInitiator ini : LibZebiIt.listInitiator()) {
            HostGroup hg = getHostGroupLinkedToInitiator(ini.getName(), hgList);
            for (ITView iscsiView : project.getDefaultIscsiViews()) {
            	if(iscsiView.getHostGroup().getHostGroupName().equals("All")
            			|| (hg != null && iscsiView.getHostGroup().getHostGroupName().equals(hg.getHostGroupName()))) {
            		iniList.add(copyItInitiatorWithChap(ini, hgList));
            		break;
            	}
            }
        }
        return iniList;
    }

    /**
     * Targets reachable through the project's default iSCSI views.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/initiator#read")
	public synchronized List<IscsiTarget> getIscsiTargetListForProject(Project project) {
		return getIscsiTargetList(project.getDefaultIscsiViews());
	}
    
    /**
     * First initiator whose name matches exactly, without a secret; null for a null or empty name
     * or when none matches.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#read")
    public IscsiInitiator getIscsiInitiator(String hostName) {
        IscsiInitiator initiator = null;
        if (hostName == null || hostName.isEmpty()) {
            return initiator;
        }
        List<StmfGroup> hgList = LibStmf.listHostGroup();
        for (ItInitiator ini : LibZebiIt.listInitiator()){
            if(ini.getName().equals(hostName)) {
                initiator = copyItInitiator(ini, hgList);
                break;
            }
        }
        return initiator;
    }

    /**
     * Updates CHAP settings of an existing initiator. Empty strings become null before the copy,
     * so the library receives null instead of "". No event and no updateCCR.
     */
    @Override
    public void editInitiatorChap(IscsiInitiator iscsiInitiator) {
        if (iscsiInitiator == null) {
            return;
        }
        if ("".equals(iscsiInitiator.getChapUserName()))
            iscsiInitiator.setChapUserName(null);

        if ("".equals(iscsiInitiator.getChapSecret()))
            iscsiInitiator.setChapSecret(null);
        
        ItInitiator ini = copyIscsiInitiator(iscsiInitiator);
        LibZebiIt.createModifyInitiator(ini, false);
    }


    /**
     * Creates an initiator only and sends an event.
     */
    @Override
    public void createInitiatorNoSync(IscsiInitiator iscsiInitiator) {
        createInitiatorNoSync(iscsiInitiator, true);
    }

    /**
     * Passes breakIfNotNew as true, so an existing name fails. Host group membership and updateCCR
     * are skipped.
     */
    @Override
    public void createInitiatorNoSync(IscsiInitiator iscsiInitiator, boolean notify) {
        saveIscsiInitiator(iscsiInitiator, true, true, notify);
    }
    
    /**
     * Default overload that notifies.
     */
    @Override
    public void saveIscsiInitiator(IscsiInitiator initiator, boolean breakIfNotNew, boolean createInitiatorOnly) {
       saveIscsiInitiator(initiator, breakIfNotNew, createInitiatorOnly, true); 
    }
    
    /**
     * Create-or-modify for one initiator. The ZebiException with EZEBI_RESOURCE_EXIST is thrown
     * inside the try, so the catch rewraps it and only its message reaches the caller. updateCCR
     * runs only when host group membership was also handled. The event is sent only after full
     * success with notify set. Its type is create or modify according to whether the name existed.
     */
    @Override
    public void saveIscsiInitiator(IscsiInitiator initiator, boolean breakIfNotNew, boolean createInitiatorOnly, boolean notify) {
        if(initiator == null){
            return;
        }

        boolean createNew = true;
        boolean result = true;
        try{
            // Existence is an exact, case-sensitive match on the initiator name.
            for(ItInitiator ini : LibZebiIt.listInitiator()){
                if(ini.getName().equals(initiator.getInitiatorName())){
                    createNew = false;
                    break;
                }
            }
            if(breakIfNotNew && !createNew) {
                throw new ZebiException("Creation of new Initiator failed. Initiator " + initiator.getInitiatorName() + " already exists",
                                        ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }
            
            // Empty CHAP fields are normalised to null before the copy, as in editInitiatorChap;
            // the caller's DTO is changed as well.
            if ("".equals(initiator.getChapUserName()))
                initiator.setChapUserName(null);

            if ("".equals(initiator.getChapSecret()))
                initiator.setChapSecret(null);
            
            ItInitiator ini = copyIscsiInitiator(initiator);
            // The existence flag tells the library whether to create or modify.
            LibZebiIt.createModifyInitiator(ini, createNew);

            if (!createInitiatorOnly) {
                addInitiatorToHostGroupNoSync(initiator);
            }
        } catch (Exception ex) {
            // Logs only the exception message, not the stack trace.
            logger.error("Failed to {} : {}", createNew?"create new initiator":"modify properties of initiator", ex.getMessage());
            result = false;
            throw new ZebiException(ex.getMessage());
        } finally {
            if (!createInitiatorOnly) {
                updateCCR();
            }
            // Group name and protocol fall back to "" when the initiator has no host group.
            if(result && notify) {
                String uuid = UUID.randomUUID().toString();
                ISCSIEventTypeIF iscsiEventTypeIF;
                if (createNew) {
                    iscsiEventTypeIF = ISCSIEventTypeIF.ISCSI_INITIATOR_CREATE_COMPLETED;
                } else {
                    iscsiEventTypeIF = ISCSIEventTypeIF.ISCSI_INITIATOR_MODIFIED;
                }
                if(notify){
                    ISCSIEventData iscsiEventData = new ISCSIEventData(new ISCSIInitiatorData(initiator.getInitiatorName(), 
                    								initiator.getHostGroup()!=null?initiator.getHostGroup().getHostGroupName():"",
                                                    initiator.getHostGroup()!=null?initiator.getHostGroup().getIntendedProtocol():"",
                                                    initiator.getChapUserName()
                                                    ));
                    Map<String, String> eventDescriptionParameters = new HashMap<>();
                    eventDescriptionParameters.put("<initiator_name>", initiator.getInitiatorName());
                    EventGeneralData eventGeneralData = 
                                    new EventGeneralData(uuid, initiator.getInitiatorName(), COLLECTOR_NAME, eventDescriptionParameters);

                    eventCreatorIF.createAndSendEvent(ISCSIEventIF.class, iscsiEventTypeIF, eventGeneralData, iscsiEventData);
                    
                }
            }
        }
    }

    /**
     * Remote-facing save that also puts the initiator into its host group and calls updateCCR.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/initiator#create")
    public void saveIscsiInitiator(IscsiInitiator initiator, boolean breakIfNotNew) {
    	saveIscsiInitiator(initiator, breakIfNotNew, false);    	  	
    }

    /**
     * Deletes an initiator and always sends a delete event, with no notify switch. When the
     * initiator has a host group, checkIfHostInUse runs first, so an exception there stops the
     * delete. The initiator is then removed from the group and from the library. updateCCR runs in
     * finally.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/initiator#delete")
    public void deleteIscsiInitiator(IscsiInitiator initiator)  {
        String uuid = UUID.randomUUID().toString();
        try {
            HostGroup hostGroup = initiator.getHostGroup();
            String initiatorName = initiator.getInitiatorName();
            if (hostGroup != null) {
                checkIfHostInUse(hostGroup.getHostGroupName(), false);
                removeHostGroupMember(hostGroup.getHostGroupName(), initiatorName);        	
            }
    		// The event is built only after this call returns, so a failed delete sends no event.
    		LibZebiIt.deleteInitiator(initiatorName);
            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put("<initiator_name>", initiator.getInitiatorName());
            ISCSIEventData iscsiEventData = new ISCSIEventData(new ISCSIInitiatorData(initiator.getInitiatorName(),
            								initiator.getHostGroup()!=null?initiator.getHostGroup().getHostGroupName():"",
                                            initiator.getHostGroup()!=null?initiator.getHostGroup().getIntendedProtocol():"",
                                            initiator.getChapUserName()
                                            ));
            EventGeneralData eventGeneralData = 
                       new EventGeneralData(uuid, initiatorName, COLLECTOR_NAME, eventDescriptionParameters);
            ISCSIEventTypeIF iscsiEventTypeIF = ISCSIEventTypeIF.ISCSI_INITIATOR_DELETE_COMPLETED;
            eventCreatorIF.createAndSendEvent(ISCSIEventIF.class, iscsiEventTypeIF, eventGeneralData, iscsiEventData);
        } finally {
            updateCCR();
        }
    }

	/**
	 * Initiator names that are members of no host group. A set difference is used: all library
	 * initiators minus every member of every host group. The order of the result is unspecified
	 * because it comes from a HashSet.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data_service/iscsi/initiator#read")
	public List<String> getUnusedInitiatorNameList() {
		List<String> unused = new ArrayList<String>();
		// A set makes each removal constant-time and collapses duplicate names.
		HashSet<String> allHosts = new HashSet<String>();
		for (ItInitiator ini : LibZebiIt.listInitiator()){ 
            String iname = ini.getName();
		    allHosts.add(iname);
		}
		//remove all hosts in groups
	    for(HostGroup group : listHostGroup()){
	        String gname = group.getHostGroupName();
	        for(String member : listHostGroupMember(gname)){
	            allHosts.remove(member);
	        }
	    }
	    // Copied into a list for the remote-facing return type.
	    unused.addAll(allHosts);
		return unused;
	}

    /**
     * Adds or removes the portal tag "<hostname>:3260" for a logical hostname on every target,
     * internal and remote included. Adding is skipped for resources whose local or peer IPMP group
     * is ipmp0 or mgmt0 or has a 1G interface. Removal has no such filter. Each target that is not
     * skipped has its autobind option recomputed and is saved through the full, notifying save.
     */
    private void autobindTarget(Resource resource, boolean add) {
        List<String> excludedIpmpGroupList = Arrays.asList("ipmp0", "mgmt0");
        // The peer check goes through ServiceManager's peer network service, so it needs the peer
        // to answer.
        if(add && (excludedIpmpGroupList.contains(resource.getLocalIpmpGroup()) || excludedIpmpGroupList.contains(resource.getPeerIpmpGroup()) ||
                   networkService.checkIfIpmpGroupHas1GInterface(resource.getLocalIpmpGroup()) ||
                   serviceManager.getPeerService(INetworkService.class).checkIfIpmpGroupHas1GInterface(resource.getPeerIpmpGroup())))
        {
            return;
        }
        // For example, hostname "lh1" gives the tag "lh1:3260", the same shape
        // configureDefaultIscsiTarget builds.
        String tpgTag = resource.getHostname()+":"+ISCSI_DISCOVERY_PORT;
        // Includes internal and remote targets, and their target groups come attached, which the
        // checks below rely on.
        List<IscsiTarget> iscsiTargetList = getIscsiTargetList(true);
        for(IscsiTarget it : iscsiTargetList){
            // A target is left alone when autobind is DISABLE, it has no target group, its group
            // is not tied to the resource's group, or it already holds the tag.
            if(add){
                if(IscsiTarget.AutobindOption.DISABLE.equals(it.getAutobindOption())
                        || it.getTargetGroup() == null
                        || !it.getTargetGroup().getResourceGroupNameList().contains(resource.getGroupName())
                        || it.getTpgTagList().contains(tpgTag)){
                    continue;
                }
                it.getTpgTagList().add(tpgTag);
            } else if(it.getTpgTagList().contains(tpgTag)){
                // On removal, targets without the tag still go on to the recompute and save below,
                // so every target is saved again.
                it.getTpgTagList().remove(tpgTag);
            }
            // DISABLE is kept as is; otherwise an empty tag list means DEFAULT and a non-empty one
            // means ENABLE.
            if(!IscsiTarget.AutobindOption.DISABLE.equals(it.getAutobindOption())){
                if (it.getTpgTagList().isEmpty()){
                    it.setAutobindOption(IscsiTarget.AutobindOption.DEFAULT);
                } else {
                    it.setAutobindOption(IscsiTarget.AutobindOption.ENABLE);
                }
            }
            // The full save creates any missing portal group for the new tag and clears portal
            // groups nobody uses any more.
            saveIscsiTarget(it);
        }
    }

    /**
     * Candidate portal bindings for a pool, built from the pool's service IPs.
     */
    @RemotingInclude
    @Override
    @Secured("method#data_service/iscsi/target#read")
    public List<String> getIscsiTargetNetworkBindingsByPool(String poolName){
        List<String> ipList = networkService.getServiceIPListByPool(poolName);
        return getNetworkBindings(ipList);
    }
    
    /**
     * Candidate portal bindings for a target group, built from its IP list.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#read")
    public List<String> getIscsiTargetNetworkBindingsByTargetGroup(TargetGroup tg){
        List<String> ipList = getIpListForTargetGroup(tg);
        return getNetworkBindings(ipList);
    }

    private List<String> getNetworkBindings(List<String> ipList) {
        List<String> nbList = new ArrayList<String>();
        for(String ip : ipList){
            nbList.add(ip+":"+ISCSI_DISCOVERY_PORT);
        }
        for(IscsiTpg tpg : getTargetPortalGroupList()){
            String tpgIp = tpg.getName().split(":")[0];
            if(ipList.contains(tpgIp) && !nbList.contains(tpg.getName())){
                nbList.add(tpg.getName());
            }
        }
        return nbList;
    }

    /**
     * Ties the pool's default target group, and the target groups of all views on the pool's LUs,
     * to rgName. The rest runs only when the default group was not already tied to it. The default
     * name is read from the pool's user property and matched case-insensitively.
     * getIscsiTargetList hides internal targets, so only the external default can match. A missing
     * property matches nothing. The matched target's group is dereferenced, so it must have one.
     */
    @Override
    public void correctTargetGroupToResourceGroupAssociationIfNeeded(String poolName, String rgName) {
        //check if default target group for pool needs to be associated to resource group
        boolean correctionNeeded = false;
        IscsiTarget defaultTarget = null;
        String defaultTargetName = null;
        ZFSObject zfsObject = null;
        try {
            // The handle is disposed in finally even if reading the property fails.
            zfsObject = libzfs.open(poolName);
            defaultTargetName = zfsObject.getUserProperty("com.selsario.zebi:default_iscsi_target_name");
        } finally {
        	if(zfsObject != null) {
        		zfsObject.dispose();
        	}
        }
       	
        for(IscsiTarget tgt : getIscsiTargetList()) {
            if(tgt.getTargetName().equalsIgnoreCase(defaultTargetName)) {
                defaultTarget = tgt;
                break;
            }
        }
        
        if(defaultTarget != null) {
            String defaultTargetGroupName = defaultTarget.getTargetGroup().getTargetGroupName();
            String oldRgName = LibStmf.getResourceGroupNameOfTargetGroup(defaultTargetGroupName);
            // rgName is dereferenced, so it must not be null; a null old name counts as different.
            if(!rgName.equals(oldRgName)) {
                LibStmf.addResourceGroupToTargetGroup(defaultTargetGroupName, rgName);
                logger.info("Target Group '{}' is associated to Resource Group '{}'.", defaultTargetGroupName, rgName);
                correctionNeeded = true;
            }
        }
        
        if(correctionNeeded) {
            //check if target groups which are associated to LUs in respective pool needs to be associated to resource group
            List<String> processedTgList = new ArrayList<String>();
            // processedTgList ensures each target group is checked and re-associated once, even
            // when many views share it.
            for(StmfLu lu : LibStmf.listLuByPool(poolName)) {
                List<StmfView> stmfViewList = LibStmf.listView(lu.getLuName());
                for(StmfView sView : stmfViewList) {
                    String tgName = sView.getTargetGroup();
                    if(!processedTgList.contains(tgName)) {
                        String oldRgName = LibStmf.getResourceGroupNameOfTargetGroup(tgName);
                        if(!rgName.equals(oldRgName)) {
                            LibStmf.addResourceGroupToTargetGroup(tgName, rgName);
                            logger.info("Target Group '{}' is associated to Resource Group '{}'.", tgName, rgName);
                        }
                        processedTgList.add(tgName);
                    }
                }
            }
            // updateCCR runs only when a correction was made.
            updateCCR();
        }
    }

    /**
     * With no resource group for the pool, every non-internal, non-remote target is returned.
     * Otherwise only targets whose group lists that resource group are kept, and targets with no
     * group are dropped.
     */
    @Override
    @RemotingInclude
    @Secured("method#data_service/iscsi/target#read")
    public List<IscsiTarget> listIscsiTargetByPool(String poolName) {
        String rgName = clusterService.getResourceGroupNameByPool(poolName);
        if(StringUtil.isEmpty(rgName))
            return getIscsiTargetList();
        
        List<IscsiTarget> targetList = new ArrayList<IscsiTarget>();
        for(IscsiTarget target : getIscsiTargetList()) {
            TargetGroup tg = target.getTargetGroup();
            if(tg != null && tg.getResourceGroupNameList().contains(rgName))
                targetList.add(target);
        }
        return targetList;
    }

    /**
     * Runs the active-only LUN migration once per pool and records completion in a pool user
     * property. The pool named "ZebiSystem" and pools in their cooling-off period are skipped. An
     * unset property parses as false, so pools never marked are migrated. Only volumes directly
     * under each project inside "<pool>/Local" with protocol "iSCSI" contribute their LU names.
     */
    @Override
    public void migrateToActiveOnlyLuns() {
    	for(ZFSPool pool : libzfs.pools()) {
    		String poolName = pool.getName();
        	// Every path through the loop disposes the pool handle before moving on.
        	if (poolName.equals("ZebiSystem")){
                pool.dispose();
        		continue;
        	}
            PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        	// A null PoolResource would throw here, so each pool other than "ZebiSystem" must have
        	// one.
        	if(poolResource.isCoolingOffPeriod()){
                pool.dispose();
        		continue;
        	}
        	ZFSObject zfsObject = libzfs.open(poolName);
            String migrationFinished = zfsObject.getUserProperty("com.selsario.zebi:iscsi_activeonly_migration_finished");
            if (!Boolean.parseBoolean(migrationFinished)) {
                List<String> luList = new ArrayList<String>();
                ZFSObject localContainer = libzfs.open(poolName + "/" + "Local");
                for(ZFSFileSystem project : localContainer.children(ZFSFileSystem.class)){

                    for(ZFSVolume volume : project.children(ZFSVolume.class)) {
                        String protocol = volume.getUserProperty("com.selsario.zebi:protocol");
                        if("iSCSI".equals(protocol)){
                            String lu = volume.getUserProperty("com.selsario.zebi:iscsi:volume");
                            luList.add(lu);
                        }
                        volume.dispose();
                    }
                    project.dispose();
                }
                localContainer.dispose();
                volumeService.migrateToActiveOnlyLuns(luList);
                // Set after the migration call returns, so a failure there leaves the pool to be
                // tried again next time.
                zfsObject.setProperty("com.selsario.zebi:iscsi_activeonly_migration_finished", String.valueOf(true));
            }
            zfsObject.dispose();
            pool.dispose();
    	}
    }

    /**
     * Builds and saves the default target and target group for a pool, then records the target
     * name on the pool. Any exception is logged and swallowed, so callers do not learn of a
     * failure. Under HA it stops early if the pool has no resource group. Without HA the resource
     * group name stays "", and "" is added to the group's list.
     */
    @Override
    public synchronized void configureDefaultIscsiTarget(String poolName, boolean internal) {
    	try{
	        String resourceGroupName = "";
       		if(haSupported()){
	    	    resourceGroupName = clusterService.getResourceGroupNameByPool(poolName);
	            if(StringUtil.isEmpty(resourceGroupName)){
	                logger.error("Not creating default iscsi target and target group for pool '{}'. "
	                        + "Reason: Unable to get the associated resource group name.", poolName);
	                return;
	            }
	        }
	        // Both names are computed before the objects are built. The target name may come from
	        // the pool property written on an earlier run, so repeated calls reuse the same
	        // target.
	        String defaultTargetGroupName = getDefaultIscsiTargetGroupName(poolName, internal);
	        String defaultTargetName = getDefaultIscsiTargetName(poolName, internal);
	        
	        //Create default target group
	        TargetGroup targetGroup = new TargetGroup();
	        targetGroup.setTargetGroupName(defaultTargetGroupName);
	        targetGroup.setIntendedProtocol("iSCSI");
	        // The group is tied to one resource group, which is how autobindTarget and
	        // listIscsiTargetByPool find it later.
	        targetGroup.getResourceGroupNameList().add(resourceGroupName);
	        targetGroup.setDefaultGroup(true);
	        
	        //Create default target
	        IscsiTarget target = new IscsiTarget();
	        target.setTargetName(defaultTargetName);
	        // Cuts off the length of the prefix, for example
	        // "iqn.2012-02.com.selsario:node-a-tank" gives "node-a-tank".
	        target.setTargetAlias(defaultTargetName.substring(ISCSI_TARGET_PREFIX.length()));
	        target.setTargetGroup(targetGroup);
	        target.setAuthMechanism("none");
	        target.setChapUserName("");
	        target.setSecret("");
	        
	        if(internal)
	            target.setInternalTarget(true);
	        else
	            target.setInternalTarget(false);

	        // Portal tags come from the resource group's floating IPs, excluding ipmp0, mgmt0 and
	        // any IPMP group found to have a 1G interface.
	        List<String> tpgTagList = new ArrayList<String>();
	        List<String> excludedIpmpGroupList = new ArrayList<String>(Arrays.asList("ipmp0", "mgmt0"));
	        NetworkConfiguration config = null;
	        for(Resource resource : clusterService.getFloatingIpList()) {
	            if(resourceGroupName.equals(resource.getGroupName()) && !excludedIpmpGroupList.contains(resource.getLocalIpmpGroup())) {
	                // The network configuration is loaded once, at the first candidate resource,
	                // and reused for every 1G check.
	                if(config ==null){
	                     config = networkService.getNetworkConfiguration();
	                }
	                if(networkService.checkIfIpmpGroupHas1GInterface(resource.getLocalIpmpGroup(), config)){
	                    // Adding the group to the exclusions skips the 1G check for later
	                    // resources in the same IPMP group.
	                    excludedIpmpGroupList.add(resource.getLocalIpmpGroup());
	                } else {
	                    String tpgName = resource.getHostname()+":"+ISCSI_DISCOVERY_PORT;
	                    tpgTagList.add(tpgName);
	                }
	            }
	        }
	        target.setTpgTagList(tpgTagList);
	        // With no tags the target is DEFAULT, which getIscsiTargetList treats as local;
	        // otherwise it is ENABLE.
	        if (tpgTagList.isEmpty()){
	            target.setAutobindOption(IscsiTarget.AutobindOption.DEFAULT);
	        } else {
	            target.setAutobindOption(IscsiTarget.AutobindOption.ENABLE);
	        }
	        // Full save: creates the portal groups, creates the target group membership, calls
	        // updateCCR and notifies.
	        saveIscsiTarget(target);
	        
	        ZFSObject zfsObject = null;
	        try {
	            // Written after the save, so a failed save leaves the property unset and the name
	            // is rebuilt next time.
	            zfsObject = libzfs.open(poolName);
	            if(internal)
	                zfsObject.setProperty("com.selsario.zebi:default_internal_iscsi_target_name", defaultTargetName);
	            else
	                zfsObject.setProperty("com.selsario.zebi:default_iscsi_target_name", defaultTargetName);
	        } finally {
	            if(zfsObject != null) {
	                zfsObject.dispose();
	            }
	        }
    	} catch(Exception e){
    		// The exception is passed as the last argument after the pool name.
    		logger.error("Error while creating default iscsi target and iscsi target group for pool {}",
    				poolName, e);
    	}
    }
    
    /**
     * Internal default first, then external. Each call catches its own errors, so a failure in the
     * first does not stop the second.
     */
    @Override
    public void configureDefaultIscsiTargets(String poolName) {
    	configureDefaultIscsiTarget(poolName, true);
    	configureDefaultIscsiTarget(poolName, false);
    }
    
    /**
     * Names longer than 20 characters are cut to their first 20 and joined with "-" and the pool
     * GUID. For example, a 26-character pool name "abcdefghijklmnopqrstuvwxyz" becomes
     * "default-abcdefghijklmnopqrst-<guid>-iscsi-target-group", with "-internal" added for the
     * internal variant. Shorter names are used as is.
     */
    @Override
    public String getDefaultIscsiTargetGroupName(String poolName, boolean internal){
    	if(poolName.length()>20){
    		ZFSPool zPool = libzfs.getPool(poolName);
    		String poolGuid;
    		try {
    			poolGuid = zPool.getProperty(zpool_prop_t.ZPOOL_PROP_GUID);
    		} finally {
    			if (zPool != null) {
    				zPool.dispose();
    			}
    		}
    		poolName = poolName.substring(0, 20)+"-"+poolGuid;
    	}
    	String defaultTargetGroupName;
    	if(internal)
    	    defaultTargetGroupName = "default-" + poolName + "-iscsi-target-group-internal";
    	else
    	    defaultTargetGroupName = "default-" + poolName + "-iscsi-target-group";
    	return defaultTargetGroupName;
	}
    
    /**
     * Returns the name stored on the pool if one exists. Otherwise it builds prefix + host + "-" +
     * pool, with "-internal" for the internal one. A host or pool name longer than 20 characters
     * is cut to 20, and the pool GUID is then appended to the pool part. The result is lowercased,
     * and any character outside a-z, 0-9 and the range '.' to ':' becomes '-'. For example, host
     * "Node_A" and pool "tank" give "iqn.2012-02.com.selsario:node-a-tank".
     */
    private String getDefaultIscsiTargetName(String poolName, boolean internal) {
    	ZFSObject zfsObject = libzfs.open(poolName);
    	String defaultTargetName;
        if(internal)
            defaultTargetName = zfsObject.getUserProperty("com.selsario.zebi:default_internal_iscsi_target_name");
        else
            defaultTargetName = zfsObject.getUserProperty("com.selsario.zebi:default_iscsi_target_name");
    	zfsObject.dispose();
    	// A stored name is returned unchanged, without lowercasing or character replacement.
    	if(defaultTargetName != null)
    		return defaultTargetName;
    	
    	boolean appendPoolGuid = false;
    	String hostName = clusterService.getArrayManagementHostName();
    	// Cutting either name sets the flag, so a long host name alone is enough to append the
    	// pool GUID.
    	if(hostName.length() > 20){
    		hostName = hostName.substring(0, 20);
    		appendPoolGuid = true;
    	}
		String poolNameForTarget = poolName;
		if(poolName.length() > 20) {
			poolNameForTarget = poolNameForTarget.substring(0, 20);
			appendPoolGuid = true;
		}
		
		if(appendPoolGuid){
    		ZFSPool zPool = libzfs.getPool(poolName);
    		String poolGuid = zPool.getProperty(zpool_prop_t.ZPOOL_PROP_GUID);
    		zPool.dispose();
		    poolNameForTarget = poolNameForTarget + "-"+poolGuid;
		}
		if(internal)
		    defaultTargetName = ISCSI_TARGET_PREFIX+hostName+"-"+poolNameForTarget + "-internal";
		else
		    defaultTargetName = ISCSI_TARGET_PREFIX+hostName+"-"+poolNameForTarget;
		// Lowercasing runs first, so uppercase letters survive as lowercase instead of becoming
		// '-'.
		defaultTargetName = defaultTargetName.toLowerCase().replaceAll("[^a-z0-9.-:]", "-");
        return defaultTargetName;
    }
    
    /**
     * Deletes the pool's default target, clears portal groups, then deletes its target group if it
     * has a name. Errors are logged and not rethrown. When the pool service finds no default
     * target, nothing happens.
     */
    @Override
    public void unconfigureDefaultIscsiTarget(String poolName, boolean internal){
    	IscsiTarget defaultIscsiTarget = poolService.getDefaultIscsiTarget(poolName, internal);
    	if(defaultIscsiTarget != null ){
    		try{
    			LibZebiIt.deleteTarget(defaultIscsiTarget.getTargetName(), true);
    			clearUnusedTargetPortalGroups();
    			// The target group is dereferenced, so the default target returned by the pool
    			// service must carry one.
    			String defaultIscsiTargetGroupName = defaultIscsiTarget.getTargetGroup().getTargetGroupName();
    			if(!StringUtil.isEmpty(defaultIscsiTargetGroupName))
    				LibStmf.deleteTargetGroup(defaultIscsiTargetGroupName);
    		} catch (Exception e){
    			logger.error("Unable to delete default iscsi target or target group for pool '{}'", poolName, e);
    		}
    	}
    }
    
    /**
     * Internal default first, then external, each with its own error handling.
     */
    @Override
    public void unconfigureDefaultIscsiTargets(String poolName) {
    	unconfigureDefaultIscsiTarget(poolName, true);
    	unconfigureDefaultIscsiTarget(poolName, false);
    }
}
