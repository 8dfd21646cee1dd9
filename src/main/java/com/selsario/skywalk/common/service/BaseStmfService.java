/*
 * Manages STMF target groups and initiator (host) groups through LibStmf, turning raw StmfGroup
 * records into TargetGroup and HostGroup objects whose protocol and flags are derived from member
 * names. Many changes come in pairs: a public method makes the change and then calls updateCCR,
 * while a NoSync variant only changes STMF and returns whether a sync is needed, so a batch can
 * end with a single updateCCR. Deleting a group, or moving a member out of it with the in-use
 * check on, first confirms that no project default view or volume view references the group, on
 * this node and on the peer through PeerServiceHelper. Creates, deletes and membership changes
 * send notification events through eventCreatorIF, each under a fresh random UUID.
 */
package com.selsario.skywalk.common.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiCommandExecutorBridge;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventData;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventIF;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.target_group.TargetGroupEventData;
import com.selsario.skywalk.notificationSystem.events.san.target_group.TargetGroupEventIF;
import com.selsario.skywalk.notificationSystem.events.san.target_group.TargetGroupEventTypeIF;
import com.selsario.skywalk.project.dto.BaseInitiator;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.IVolumeService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfGroup;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfSession;
import com.selsario.solaris.lib.stmf.StmfTarget;
import com.selsario.solaris.lib.stmf.StmfView;
import com.selsario.solaris.lib.stmf.hbaapi.LibHbaApi;
import com.selsario.solaris.lib.stmf.zbit.ItTarget;
import com.selsario.solaris.lib.stmf.zbit.LibZebiIt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jvnet.solaris.libzfs.ZFSObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service ("baseSTMFService")
@RemotingDestination
public class BaseStmfService extends BaseZFSService {

	// Every updateCCR call in this class goes through this bridge.
	@Autowired
	protected IscsiCommandExecutorBridge iscsiCommandExecutorBridge;
	
	@Autowired
	protected NetworkService networkService;
	
	@Autowired
	protected PoolService poolService;

	@Autowired
	protected ProjectService projectService;
	
	@Autowired
	protected SubProjectService subProjectService;
	
	@Autowired
	protected VolumeService volumeService;
		
	@Autowired
	protected PeerZebiJmxServerManager manager; 
	
    // Repeats the in-use checks on the peer node (PeerServiceHelper.PEER_NODE), so a group
    // referenced only on the other node is also protected.
    @Autowired
    PeerServiceHelper peerServiceHelper;

    @Autowired
	private ClusterService clusterService;
    
    // Checked before every target group membership change; a group tied to a migration blocks both
    // adds and removes.
    @Autowired
    private MigrationService migrationService;
    
    // Sends the create, delete and member events that are built throughout this class.
    @Autowired
	private EventCreatorIF eventCreatorIF;

    // Supplies the stored property resource_group_<pool>, which scopes target groups to a pool.
    @Autowired
    private CommonInfoService commonInfoService;
    
    // Resolves the peer node's IVolumeService for the volume-path lookups near the end of the
    // class.
    @Autowired
    private ServiceManager serviceManager;
    
    // Used as the collector name in every EventGeneralData sent from here.
    public final static String COLLECTOR_NAME = "Base-STMF-Service";

    protected LibHbaApi libhbaapi = LibHbaApi.getInstance();


    // iqn and eui name prefixes classify a member as iSCSI when intent protocols are derived.
    public static final String STMF_ID_IQN = "iqn";
    public static final String STMF_ID_EUI = "eui";

    // wwn marks FC. An rwwn name does not start with wwn, so it needs its own check; it counts as
    // FC only for target groups, where it also marks the group remote.
    public static final String STMF_ID_WWN = "wwn";
    public static final String STMF_ID_RWWN = "rwwn";

    // Either NPIV prefix on a member of an FC target group marks that group as NPIV and default.
    // Both also begin with wwn, so such members classify as FC.
    public static final String STMF_NPIV_TARGET_PREFIX_OLD = "wwn.31C5A0B";

    public static final String STMF_NPIV_TARGET_PREFIX = "wwn.51C5A0B";
    
    @RemotingInclude
    @Secured({"auth#"})
    public void updateCCR() {
        // Takes no LU or group argument, so one call covers every change made before it; the
        // NoSync methods skip it so their callers can batch.
        iscsiCommandExecutorBridge.updateCCR();
    }
    
    // Syncs only when the LU is not active-only; a null name never syncs.
    public void updateCCRByLu(String luName) {
        if (checkIfUpdateCCRNeededForLu(luName)) {
            updateCCR();
        }
    }
    
    // Stops at the first LU that needs a sync, because a second updateCCR call would be the same
    // call again. An empty list never syncs.
    public void updateCCRByLu(List<String> luList) {
        for (String luName : luList) {
            if (checkIfUpdateCCRNeededForLu(luName)) {
                updateCCR();
                return;
            }
        }
    }
    
    // Static, with no bean state involved; a null luName returns false without asking LibStmf.
    public static boolean checkIfUpdateCCRNeededForLu(String luName) {
        boolean updateNeeded = false;
        if (luName != null) {
            /* Only sync stmf entries to CCR when the LU is not marked active-only */
            updateNeeded = !LibStmf.isLuActiveOnly(luName);            
        }
        return updateNeeded;
    }

    // Lists every STMF target group and returns the one whose name matches exactly, case included.
    // A null or empty name is logged and returns null, as does no match. Callers use a non-null
    // result both as an existence test and for its raw member list.
    public StmfGroup checkTargetGroup(String groupName) {
        if (groupName == null || groupName.isEmpty()) {
            logger.error("Invalid target group name specified.");
            return null;
        }
        List<StmfGroup> groups = LibStmf.listTargetGroup();
        for (StmfGroup group : groups) {
            if (groupName.equals(group.getName())) {
                return group;
            }
        }
        return null;
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#create", "method#data_service/fc/target#create"})
    public void createTargetGroupWithMembers(TargetGroup tg, BaseTarget[] members) {
        // Throws if the group already exists, before any member is touched.
        createTargetGroupNoSync(tg);

        if (members != null && members.length > 0) {
            // Each member is moved into the group its own getTargetGroup names. A member that
            // fails is logged and skipped so the rest still proceed, and the single updateCCR
            // below runs whatever the failures.
            for (BaseTarget member : members) {
                try {
                    addTargetToTargetGroupNoSync(member);
                } 
                catch (Exception e) {
                    logger.error("Failed to add target {" + member + "} to target group {" + tg.getTargetGroupName() +  "}");
                }
            }
        }
        updateCCR();
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#create", "method#data_service/fc/target#create", 
              "method#ha#update"})
    public void createTargetGroup(TargetGroup tg) {
        // If the group already exists the create throws, so updateCCR is skipped.
        createTargetGroupNoSync(tg);
        updateCCR();
    }
    
    
    public void createTargetGroupNoSync(TargetGroup tg) {
        // Defaults to sending the TARGET_GROUP_CREATE_COMPLETED event.
        createTargetGroupNoSync(tg, true);
    }
    
    public void createTargetGroupNoSync(TargetGroup tg, boolean notify) {
        String targetGroupName = tg.getTargetGroupName();
        // Generated up front but used only as the event id.
        String uuid = UUID.randomUUID().toString();
        String intent = tg.getIntendedProtocol();
        // Existing name: fails with EZEBI_RESOURCE_EXIST and STMF is left unchanged.
        if (null != checkTargetGroup(targetGroupName)) {
            logger.info("Target group {} already exists.", targetGroupName);
            throw new ZebiException(new StringBuilder().append("Target group ").append(targetGroupName).append(" already exists").toString(), ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }
        // Joins resource group names with commas: [rgA, rgB] becomes "rgA,rgB", [rgA] stays "rgA",
        // and an empty list gives "".
        String resourceGroupName = "";
        for(String rgName : tg.getResourceGroupNameList()) {
            if(resourceGroupName.equals("")) {
                resourceGroupName = rgName;
            }
            else {
                resourceGroupName += "," + rgName;
            }
        }
        // copyStmfGroupToTargetGroup later reads this joined string back and splits it on commas.
        LibStmf.createTargetGroup(targetGroupName, resourceGroupName);
        logger.info("Created target group {}", targetGroupName);

        // The event data carry a null target name because the event concerns the whole group. The
        // intent comes from the passed TargetGroup, not from STMF.
        if(notify) {
            //create target group event data
            TargetGroupEventData targetGroupEventData = new TargetGroupEventData(null, targetGroupName, intent);

            //create event general data for tag
            Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
            eventDescriptionParameters.put("<target_group_name>", targetGroupName);
            EventGeneralData eventGeneralData = new EventGeneralData(uuid, targetGroupName, COLLECTOR_NAME, eventDescriptionParameters);

            //create and send the create tag completed event
            TargetGroupEventTypeIF targetGroupEventTypeIF = TargetGroupEventTypeIF.TARGET_GROUP_CREATE_COMPLETED;
            eventCreatorIF.createAndSendEvent(TargetGroupEventIF.class, targetGroupEventTypeIF, eventGeneralData, targetGroupEventData);
        }
    }

    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#create", "method#data_service/fc/target#create",
              "method#ha#update"})
    public void addTargetToTargetGroup(BaseTarget target) {
        // Passes false, so a target may leave a group that is still referenced by views.
        addTargetToTargetGroupSync(target, false);
    }
    
    public void addTargetToTargetGroupSync(BaseTarget target, boolean checkIfInuse) {
        
        // CCR is synced only when the move actually changed STMF.
        if (addTargetToTargetGroupNoSync(target, checkIfInuse))
        {
            updateCCR();
        }
    }
    
    protected boolean addTargetToTargetGroupNoSync(BaseTarget target) {
        return addTargetToTargetGroupNoSync(target, false);
    }
    
    // Moves the target into target.getTargetGroup(). If it already sits in that group nothing
    // changes and false is returned. If it sits in another group it is removed from there first
    // and then added. When the desired group is null, neither removal nor add happens. If the add
    // throws after a removal, the target is re-added to its old group on a best-effort basis and
    // the original exception is rethrown.
    protected boolean addTargetToTargetGroupNoSync(BaseTarget target, boolean checkIfInuse) {
        boolean syncRequired = false, removedTargetFromGroup = false;
        String targetName = target.getTargetName();

        // Found by scanning all STMF target groups; null when the target is in none.
        TargetGroup currentTargetGroup = getTargetGroupLinkedToTarget(targetName);
        
        if ((currentTargetGroup != null) && (currentTargetGroup.getTargetGroupName() != null) && (target.getTargetGroup() != null))
        {
            if (currentTargetGroup.getTargetGroupName().equals(target.getTargetGroup().getTargetGroupName())) {
                return syncRequired;
            }
            else if (checkIfInuse) {
                try {
                    checkIfTargetInUse(currentTargetGroup.getTargetGroupName(), false);
                }
                catch (Exception ex) {
                    String msg = String.format("Unable to remove the Target safely from it's current active Target Group. Please " +
                            "remove '%s' from its existing project and LUN mapping(s) and try again. %s",
                            currentTargetGroup.getTargetGroupName(), ex.getMessage());
                    throw new ZebiException(msg, ZebiErrorCode.EZEBI_RESOURCE_BUSY, ex);
                }
            }
            
            // The removal offlines and onlines the target if it exists and returns true when
            // membership changed. removedTargetFromGroup lets the catch below know a rollback is
            // needed.
            syncRequired = removeTargetGroupMemberNoSync(currentTargetGroup, targetName);
            removedTargetFromGroup = true;
        }

        try
        {
            if (target.getTargetGroup() != null) {
                // Passes the target's own offline flag, so the add can take the target offline
                // around the change.
                syncRequired = addTargetGroupMemberNoSync(target.getTargetGroup(), targetName, target.isOfflineNeeded());
                logger.info("Added target {} to target group {}", targetName, target.getTargetGroup().getTargetGroupName());
            }
        }
        catch (Exception ex)
        {
            // Rollback happens only if the target was taken out of another group above; otherwise
            // there is nothing to restore.
            if (removedTargetFromGroup) {
                try
                {
                    syncRequired = addTargetGroupMemberNoSync(currentTargetGroup, targetName, target.isOfflineNeeded());
                }
                catch (Exception exRecov)
                {
                    // A failed rollback is only logged, so the original add failure below is still
                    // the one the caller sees.
                    logger.error("Error recovering from add target[{}] to target group[{}] (re-add failed):",
                    		targetName, currentTargetGroup, exRecov);
                }
            }
            
            // Rethrowing means no value is returned, so the caller's updateCCR is skipped even if
            // the removal or rollback changed STMF.
            throw ex;
        }
        return syncRequired;
    }
    
    public List<ITView> listViews(String luName) {
        // A null LU name gives an empty list without calling LibStmf.
        List<ITView> viewList = new ArrayList<ITView>();
        if (luName != null) {
            List<StmfView> stmfViewList = LibStmf.listView(luName);            
            for (StmfView sView : stmfViewList) {
                // Each conversion re-lists STMF groups to resolve the target group, so the cost
                // grows with views times groups.
                ITView iView = getITView(sView);
                viewList.add(iView);
            }
        }
        return viewList;
    }
    
    public ITView getITView(StmfView sView){
        // Index, LUN, group names and read-only flag are copied from the STMF view.
        return getITView(sView.getIndex(), sView.getLun(), sView.getHostGroup(), sView.getTargetGroup(), sView.getReadOnly());
    }
    
    public ITView getITView(String hostGroupName, String targetGroupName) {
        // Index and LUN are set to -1 and readOnly to false, for an ITView that names only the two
        // groups.
        return getITView(-1, (short) -1, hostGroupName, targetGroupName, false);
    }

    public ITView getITView(short lunNbr, String hostGroupName, String targetGroupName, boolean readOnly) {
        // Index -1, with the given LUN and read-only flag.
        return getITView(-1, lunNbr, hostGroupName, targetGroupName, readOnly);
    }
        
    public ITView getITView(int index, short lunNum, String hostGroupName, String targetGroupName, boolean readOnly) {
        
        // A HostGroup is always built, even for a null name. For null, getHostGroupIntentProtocol
        // finds no group (checkHostGroup logs and returns null), sees no members and gives
        // "Unknown".
        HostGroup hostGroup = new HostGroup();
        hostGroup.setHostGroupName(hostGroupName);
        hostGroup.setIntendedProtocol(getHostGroupIntentProtocol(hostGroupName));
        
        // Full lookup including internal and remote groups; an unknown or empty name leaves the
        // view with a null target group.
        TargetGroup targetGroup = getTargetGroup(targetGroupName);
        
        return new ITView(index, lunNum, hostGroup, targetGroup, readOnly);
    }
	
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#delete", "method#data_service/fc/target#delete"})
    public void deleteTargetGroup(String targetGroupName) {
    	// Remote entry point, which always sends the delete event.
    	deleteTargetGroup(targetGroupName, true);
    }

    @Secured({"method#data_service/iscsi/target#delete", "method#data_service/fc/target#delete"})
    public void deleteTargetGroup(String targetGroupName, boolean notify) {
        // An invalid name is logged and returns quietly rather than throwing.
        if (targetGroupName == null || targetGroupName.isEmpty()) {
            logger.error("target group name {} is invalid", targetGroupName);
            return;
        }
        // Throws if any local or peer project or volume view references the group, so only an
        // unreferenced group reaches the delete.
        checkIfTargetInUse(targetGroupName, true);
        // Read before deleting because it is derived from the group's current members; after the
        // delete the lookup would find no group and return "Unknown".
        String intent = getTargetGroupIntentProtocol(targetGroupName);
        LibStmf.deleteTargetGroup(targetGroupName);
        // CCR is synced before the event is built, so the deletion is synced even if sending the
        // event throws.
        updateCCR();
        
        if(notify) {
            String uuid = UUID.randomUUID().toString();
            //create target group event data
            TargetGroupEventData targetGroupEventData = new TargetGroupEventData(null, targetGroupName, intent);

            //create event general data for tag
            Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
            eventDescriptionParameters.put("<target_group_name>", targetGroupName);
            EventGeneralData eventGeneralData = new EventGeneralData(uuid, targetGroupName, COLLECTOR_NAME, eventDescriptionParameters);

            //create and send the delete tag completed event
            TargetGroupEventTypeIF targetGroupEventTypeIF = TargetGroupEventTypeIF.TARGET_GROUP_DELETE_COMPLETED;
            eventCreatorIF.createAndSendEvent(TargetGroupEventIF.class, targetGroupEventTypeIF, eventGeneralData, targetGroupEventData);
        }
    }

    // The local check throws on its own findings, so the peer is queried only when this node is
    // clear.
    @Secured({"auth#"})
    public void checkIfTargetInUse(String targetGroupName, boolean isGroup) {
    	/* Check on target group(single node) from local node */
    	checkIfTargetInUseLocally(targetGroupName, isGroup);

    	/* In HA solution, Check on target group from peer nodes */
    	peerServiceHelper.checkIfTargetInUse(targetGroupName, isGroup, PeerServiceHelper.PEER_NODE);
    }

    // Walks every pool, every local project in it, and each project's default iSCSI and FC views,
    // then each Volume subproject's views, counting references to the group. A project is counted
    // once per matching view, so a project with two matching default views adds 2 and its dataset
    // name appears twice in the log list.
    public void checkIfTargetInUseLocally(String targetGroupName, boolean isGroup) {
    	
        int projectCount = 0;
    	StringBuffer projects = new StringBuffer();
    	StringBuffer luns = new StringBuffer();
    	
    	int lunCount = 0;
    	TargetGroup tg = null;
    	String premsg = "";
    	List<Pool> poolList = poolService.getLightPoolList();
    	List<Project> projectList = null;
    	List<SubProject> subProjectList = null;
    	for(Pool pool : poolList) {
    		projectList = projectService.getLocalProjectList(pool);

    		for(Project project : projectList) {
    			List<ITView> itViews = project.getDefaultIscsiViews();
                itViews.addAll(project.getDefaultFcViews());
            	 for (ITView itView: itViews) {
            		 // Project default views compare names ignoring case, while volume views below
            		 // use exact equals, so a name that differs only in case matches projects
            		 // only.
            		 if (itView.getTargetGroup() != null
            			 && itView.getTargetGroup().getTargetGroupName().equalsIgnoreCase(targetGroupName)) {
            			 projectCount++;
            			 
            			 if (projects.length() > 0)
            				 projects.append(",");
            			 projects.append(project.getZfsDataSetName());
            		 }
            	 }
            	 
            	 subProjectList = subProjectService.getShareAndVolumeList(project);
            	 for (SubProject subProject : subProjectList) {
            		// Only subprojects whose type is Volume (any case) carry LUN views; shares are
            		// skipped.
            		if(subProject.getType().equalsIgnoreCase("Volume")) {
            	    	itViews = ((Volume) subProject).getViewList();
 	                	for (ITView itView: itViews) {
  	            			tg = itView.getTargetGroup();
  	            			// A view with no target group is skipped.
  	            			if (tg != null && tg.getTargetGroupName().equals(targetGroupName)) {
  	            	    		 lunCount++;
 
        	            		 if (luns.length() > 0)
        	            			 luns.append(",");
            	            	 
        	            		 luns.append(subProject.getZfsDataSetName());
        		        	 }
            	 	   }
            		}
            	 }
    		}
        }
    	// Example: two matching project views and one matching volume view give the message "...
    	// being used by 2 project(s) 1 lun(s)". The log line lists the dataset names instead of
    	// the counts.
    	if(projectCount > 0 || lunCount > 0) {
	    	// isGroup only changes the wording: deleting the group itself versus removing a member
	    	// from a group that is in use.
	    	if (isGroup) {
	    		premsg = String.format("Can't remove the Target Group [%s] because it is being used by", targetGroupName);
	    	}
	    	else {
	    		premsg = String.format("Can't remove the Target because the group [%s] which contains the target is being used by", targetGroupName);
	    	}

	    	logger.error(premsg + (projects.length() > 0 ? " project(s) " + projects.toString() : "") +
	    			(luns.length() > 0 ? " lun(s) " + luns.toString() : ""));
	    	
	        throw new ZebiException(premsg + (projectCount > 0 ? " " + projectCount + " project(s)" : "") +
	                (lunCount > 0 ? " " + lunCount + " lun(s)" : ""));
    	}
    }

    @Secured({"auth#"})
    public void checkIfHostInUse(String initiatorGroupName, boolean isGroup) {
    	// Unlike the target check, local and peer results are both gathered before deciding. They
    	// are merged into sets, so a dataset reported by both nodes is counted once.
    	Map<String, Set<String>> localInUseDatasetsMap = checkIfHostInUseLocally(initiatorGroupName);
    	/* In HA solution, check on peer node as well */
    	Map<String, Set<String>> peerInUseDatasetsMap = peerServiceHelper.checkIfHostInUse(initiatorGroupName, PeerServiceHelper.PEER_NODE);

		Set<String> allProjects = new HashSet<String>();
		Set<String> allLuns = new HashSet<String>();
    	// A null or empty map from either side adds nothing; since keys exist only for non-empty
    	// sets, Optional covers a missing projectSet or lunSet.
    	if (localInUseDatasetsMap != null && localInUseDatasetsMap.size() > 0) {
			Optional.ofNullable(localInUseDatasetsMap.get("projectSet"))
					.ifPresent(allProjects::addAll);
			Optional.ofNullable(localInUseDatasetsMap.get("lunSet"))
					.ifPresent(allLuns::addAll);

	    }
		if (peerInUseDatasetsMap != null && peerInUseDatasetsMap.size() > 0) {
			Optional.ofNullable(peerInUseDatasetsMap.get("projectSet"))
					.ifPresent(allProjects::addAll);
			Optional.ofNullable(peerInUseDatasetsMap.get("lunSet"))
					.ifPresent(allLuns::addAll);
		}

		// Example: projects {p1} and LUNs {v1, v2} give "... being used by 1 Project(s) 2 Lun(s)".
		if (allProjects.size() > 0 || allLuns.size() > 0) {
			String premsg = "";
			if (isGroup) {
				premsg = String.format("Can't remove the Initiator Group [%s] because it is being used by", initiatorGroupName);
			}
			else {
				premsg = String.format("Can't remove the Initiator because the group [%s] which contains the initiator is being used by", initiatorGroupName);
			}

			logger.error(premsg + (allProjects.size() > 0 ? " Projects " + allProjects : "") +
					(allLuns.size() > 0 ? " Luns " + allLuns : ""));

			throw new ZebiException(premsg + (allProjects.size() > 0 ? " " + allProjects.size() + " Project(s)" : "") +
					(allLuns.size() > 0 ? " " + allLuns.size() + " Lun(s)" : ""));

		}
    }

	// Returns dataset names under the keys projectSet and lunSet. A key is present only when its
	// set is non-empty, so an unused group yields an empty map. Project and volume views both
	// match the group name ignoring case, and the sets hold each dataset once however many views
	// match.
	public Map<String, Set<String>> checkIfHostInUseLocally(String initiatorGroupName) {
		Map<String, Set<String>> inUseDatasetsMap = new HashMap<String, Set<String>>();
   		Set<String> projects = new HashSet<String>();
   		Set<String> luns = new HashSet<String>();
   		HostGroup hostGroup = null;
	   	for(Pool pool : poolService.getLightPoolList()) {
	   		for(Project project : projectService.getLocalProjectList(pool)) {
	   			List<ITView> itViews = project.getDefaultIscsiViews();
	   			itViews.addAll(project.getDefaultFcViews());
	           	for (ITView itView: itViews) {
	           		hostGroup = itView.getHostGroup();
	           		// A view with no host group is skipped.
	           		if (hostGroup != null && hostGroup.getHostGroupName().equalsIgnoreCase(initiatorGroupName)) {
	           			projects.add(project.getZfsDataSetName());
		           	}
	           	}

   				for (SubProject subProject : subProjectService.getShareAndVolumeList(project)) {
		   			// Only subprojects of type Volume are inspected for LUN views.
		   			if(subProject.getType().equalsIgnoreCase("Volume")) {
		   				itViews = ((Volume) subProject).getViewList();
		               	for (ITView itView: itViews) {
			           		hostGroup = itView.getHostGroup();
			           		if (hostGroup != null && hostGroup.getHostGroupName().equalsIgnoreCase(initiatorGroupName)) {
		        	           luns.add(subProject.getZfsDataSetName());
		        	        }
			           	}
	            	}
	            }
	    	}
	   	}
	   	if (projects.size() > 0) {
	   		inUseDatasetsMap.put("projectSet", projects);
	   	}
	   	if (luns.size() > 0) {
	   		inUseDatasetsMap.put("lunSet", luns);
	   	}
   		return inUseDatasetsMap;
	}
    	
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#read", "method#data_service/fc/target#read" , "method#ha#update"})
    public List<TargetGroup> listTargetGroup(){
    	// The remote listing hides internal and remote target groups.
    	return listTargetGroup(false);
    }
    
    // Each group goes through copyStmfGroupToTargetGroup, which asks STMF for resource groups and,
    // for iSCSI groups, lists all IT targets, so each group costs several library calls. Order
    // follows LibStmf.listTargetGroup.
    public List<TargetGroup> listTargetGroup(boolean includeInternalAndRemote){
        List<TargetGroup> groups = new ArrayList<TargetGroup>();
        List<StmfGroup> stmfTgGroups = LibStmf.listTargetGroup();
        for (StmfGroup group : stmfTgGroups) {
            TargetGroup tg = copyStmfGroupToTargetGroup(group, group.getMembers());
            
            // The flags come from copyStmfGroupToTargetGroup, so they are known only after
            // conversion, and filtering has to happen here.
            if (!includeInternalAndRemote && (tg.isInternalTargetGroup() || tg.isRemoteTargetGroup())) {
                continue;
            }
            
            groups.add(tg);
        }       
        return groups;
    }
    
    @Secured({"method#data_service/iscsi/target#read", "method#data_service/fc/target#read", "method#ha#update", "method#replication#operate"})
    public TargetGroup getTargetGroup(String targetGroupName) {
    	// A null or empty name returns null without listing anything.
    	if(StringUtils.isEmpty(targetGroupName)) {
    		return null;
    	}
    	// Searches the full list, internal and remote included, so those groups can still be found
    	// by exact name.
    	List<TargetGroup> targetGroups = listTargetGroup(true);
    	for(TargetGroup targetGroup: targetGroups) {
    		if(targetGroupName.equals(targetGroup.getTargetGroupName())) {
    			return targetGroup;
    		}
    	}
    	return null;
    }
    
    public HostGroup getHostGroup(String hostGroupName) {
    	if(StringUtils.isEmpty(hostGroupName)) {
    		return null;
    	}
    	// Uses listHostGroup(), which drops internal groups, so an internal group's name returns
    	// null here.
    	List<HostGroup> hostGroups = listHostGroup();
    	for(HostGroup hostGroup: hostGroups) {
    		if(hostGroupName.equals(hostGroup.getHostGroupName())) {
    			return hostGroup;
    		}
    	}
    	return null;
    }

	@RemotingInclude
	@Secured({"method#data_service/iscsi/target#read", "method#data_service/fc/target#read", "method#ha#update"})
	public TargetGroup getDefaultTargetGroupByPool(String poolName) {
		String rgName = "";
		// Reads the property named resource_group_<pool>, e.g. resource_group_tank for pool tank.
		rgName = commonInfoService.getProperty("resource_group_" + poolName);

		String defaultTargetGroup = null;
		// With HA, a missing property falls back to the cluster's pool-to-resource-group mapping.
		if (haSupported() && StringUtils.isEmpty(rgName)) {
			rgName = clusterService.getResourceGroupNameByPool(poolName);
		}

		IscsiTarget defaultTarget = poolService.getDefaultIscsiTarget(poolName);
		// A pool without a default iSCSI target has no default target group.
		if (defaultTarget == null) {
			return null;
		}

		// Taken as-is from the default target; the loop below only confirms that the group is
		// visible, iSCSI and in the right resource group.
		defaultTargetGroup = defaultTarget.getTargetGroup().getTargetGroupName();

		for (TargetGroup tg : listTargetGroup()) {
			// An empty rgName turns off resource-group filtering.
			if ("iSCSI".equals(tg.getIntendedProtocol())
					&& (rgName.isEmpty() || tg.getResourceGroupNameList().contains(rgName))
					&& defaultTargetGroup.equals(tg.getTargetGroupName())) {
				return tg;
			}
		}
		return null;
	}

	@RemotingInclude
	@Secured({"method#data_service/iscsi/target#read", "method#data_service/fc/target#read", "method#ha#update"})
	public List<TargetGroup> listIscsiTargetGroupByPool(String poolName) {
		String rgName = "";
		// The same resource-group resolution as getDefaultTargetGroupByPool, except that the
		// cluster fallback and the default-group hiding apply only with HA.
		rgName = commonInfoService.getProperty("resource_group_" + poolName);
		
		// filter the default target group only in HA case, when its target has no TPG tag
		boolean filterDefaultTargetGroup = false;
		String defaultTargetGroup = null;
		if (haSupported()) {
			if (StringUtils.isEmpty(rgName)) {
				rgName = clusterService.getResourceGroupNameByPool(poolName);
			}
			IscsiTarget defaultTarget = poolService.getDefaultIscsiTarget(poolName);
			// Only a default target with an empty TPG tag list causes its group to be hidden; if
			// it has tags, its group stays listed.
			if (defaultTarget != null && defaultTarget.getTpgTagList().isEmpty()) {
				filterDefaultTargetGroup = true;
				defaultTargetGroup = defaultTarget.getTargetGroup().getTargetGroupName();
			}
		}

		List<TargetGroup> targetGroups = new ArrayList<TargetGroup>();
		// Uses the public listing, so internal and remote target groups never appear.
		for (TargetGroup tg : listTargetGroup()) {
			if ("iSCSI".equals(tg.getIntendedProtocol())
					&& (rgName.isEmpty() || tg.getResourceGroupNameList().contains(rgName))
					&& !(filterDefaultTargetGroup && defaultTargetGroup.equals(tg.getTargetGroupName()))) {
				targetGroups.add(tg);
			}
		}
		return targetGroups;
	}

	@Secured({"method#data_service/iscsi/target#read", "method#data_service/fc/target#read"})
    public Set<String> listSession(String target) {
        // A set, so each initiator appears once even with several sessions to the target.
        HashSet<String> set = new HashSet<String>();
        // A null or empty target name gives an empty set. A library failure is logged and also
        // gives an empty set, so an empty result does not by itself mean no sessions.
        if (!StringUtil.isEmpty(target)) {
            try {
                for (StmfSession session : LibStmf.listSession(target)) {
                    set.add(session.getInitiator());
                }
            }
            catch (Exception e) {
                logger.error("Failed to get list of seesion on target '{}'.", target, e);
            }
        }
        return set;
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#read", "method#data_service/fc/target#read"})
    public TargetGroup getTargetGroupLinkedToTarget(String targetName) {
        // Fetches the STMF groups once; callers looking up many targets can pass a prefetched list
        // to the two-argument form instead.
        List<StmfGroup> tgList = LibStmf.listTargetGroup();
        return getTargetGroupLinkedToTarget(targetName, tgList);
    }
    
    // Returns the first group whose members contain the exact name, or null if none. targetName
    // must be non-null because equals is called on it.
    public TargetGroup getTargetGroupLinkedToTarget(String targetName, List<StmfGroup> tgList) {
        for (StmfGroup tg : tgList) {
            List<String> members = tg.getMembers();
            for (String tgt : members) {
                if (targetName.equals(tgt)) {
                    return copyStmfGroupToTargetGroup(tg, members);
                }
            }            
        }
        return null;
    }
    
    // Shared add/remove worker for target groups. The event data are built first, so they describe
    // the requested change, but they are sent only after the library call succeeds and only with
    // notify. Adding to a missing group creates it; adding an existing member, or removing from a
    // missing group or a non-member, changes nothing and returns false. Returns true whenever STMF
    // changed.
    private boolean addRemoveTargetGroupMember(TargetGroup tg, String targetName, boolean funcAdd, boolean offlineRequired, boolean notify) {
        boolean syncRequired = false;
        boolean tgtIsMemberOf = false;
        String groupName = tg.getTargetGroupName();
        String uuid = UUID.randomUUID().toString();
        String intent = tg.getIntendedProtocol();
       
        //create target group event data
        TargetGroupEventData targetGroupEventData = new TargetGroupEventData(targetName, groupName, intent);

        //create event general data for tag
        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
        eventDescriptionParameters.put("<target_name>", targetName);
        eventDescriptionParameters.put("<target_group_name>", groupName);
        EventGeneralData eventGeneralData = new EventGeneralData(uuid, groupName, COLLECTOR_NAME, eventDescriptionParameters);
        
        // Checked before anything else, including group creation, and throws EZEBI_RESOURCE_INUSE
        // for both adds and removes.
        if(migrationService.checkIfTargetGroupInUseForMigration(tg)) {
        	throw new ZebiException("Target group is mapped to a LUN which is configured for migration or is under migration. Please wait for migration to finish and then retry. ", ZebiErrorCode.EZEBI_RESOURCE_INUSE);
        }
        
        StmfGroup group = checkTargetGroup(groupName);
        if (group != null) {
            for (String member : group.getMembers()) {
                if (member.equals(targetName)) {
                    logger.info("Target {} is a member of group {}", targetName, groupName);
                    tgtIsMemberOf = true;
                    break;
                }
            }
        } 
        else if (funcAdd) {
            // createTargetGroupNoSync(tg) sends its own create event here whatever notify says,
            // and throws if the group appeared in the meantime.
            createTargetGroupNoSync(tg);
            logger.info("AddMemberFunc: Target group {} does not exist.", groupName);
            syncRequired = true;
        }
        else {
            logger.warn("RemoveMemberFunc: Target group {} does not exist.", groupName);
        }

        if (funcAdd && !tgtIsMemberOf) {
            // Any target offlined here is brought back online by the finally block below, even
            // when the add throws.
            if (offlineRequired) {
                logger.debug("offlining target {} .....", targetName);
                LibStmf.offlineTarget(targetName);
            }
            try {
                LibStmf.addTargetGroupMember(groupName, targetName);
                logger.info("Added target {} to target group {}", targetName, groupName);
                TargetGroupEventTypeIF targetGroupEventTypeIF = TargetGroupEventTypeIF.TARGET_GROUP_MEMBER_ADDED;
                /* Generate event only on successful target group member addition */
                if(notify) {
                	eventCreatorIF.createAndSendEvent(TargetGroupEventIF.class, targetGroupEventTypeIF, eventGeneralData, targetGroupEventData);
                }
            }
            finally {
                if (offlineRequired) {
                    logger.debug("onlining target {} .....", targetName);
                    LibStmf.onlineTarget(targetName);
                }
            }
            // Reached only when the add did not throw.
            syncRequired = true;
        }
        else if (!funcAdd && tgtIsMemberOf) {
            // Removal does not use offlineRequired. It offlines only if the target is currently
            // listed in STMF, so a member whose target no longer exists is removed with no offline
            // or online calls.
            boolean targetExists = false;
            for (StmfTarget target : LibStmf.listTarget()) {
                if (target.getIdent().equals(targetName)) {
                    targetExists = true;
                    break;
                }
            }
            if (targetExists) {
                logger.debug("offlining target {} .....", targetName);
                LibStmf.offlineTarget(targetName);
            }
            try {
                LibStmf.removeTargetGroupMember(groupName, targetName);
                logger.info("Removed target {} from target group {}", targetName, groupName);
                TargetGroupEventTypeIF targetGroupEventTypeIF = TargetGroupEventTypeIF.TARGET_GROUP_MEMBER_REMOVED;
                /* Generate event only on successful target group member removal */
                if(notify) {
                	eventCreatorIF.createAndSendEvent(TargetGroupEventIF.class, targetGroupEventTypeIF, eventGeneralData, targetGroupEventData);
                }
            }
            finally {
                // Runs even if the removal throws, so the target is never left offline by a failed
                // removal.
                if (targetExists) {
                    logger.debug("onlining target {} .....", targetName);
                    LibStmf.onlineTarget(targetName);
                }
            }
            syncRequired = true;
        }
        return syncRequired;
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#create", "method#data_service/fc/target#create"})
    public void addTargetGroupMember(TargetGroup tg, String targetName) {
        // Passes offlineRequired true, so the target is taken offline around the add. CCR is
        // synced only when something changed.
        if (addTargetGroupMemberNoSync(tg, targetName, true))
        {
            updateCCR();
        }
    }

    public boolean addTargetGroupMemberNoSync(TargetGroup tg, String targetName, boolean offlineRequired) {
        // Sends events by default.
        return addTargetGroupMemberNoSync(tg, targetName, offlineRequired, true);
    }

    public boolean addTargetGroupMemberNoSync(TargetGroup tg, String targetName, boolean offlineRequired, boolean notify) {
        // funcAdd true selects the add path of the shared worker.
        return addRemoveTargetGroupMember(tg, targetName, true, offlineRequired, notify);
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#delete", "method#data_service/fc/target#delete"})
    public void removeTargetGroupMember(TargetGroup tg, String targetName) {
    	// Remote entry point, which always sends the removal event.
    	removeTargetGroupMember(tg, targetName, true);
    }
 
    @Secured({"method#data_service/iscsi/target#delete", "method#data_service/fc/target#delete"})
    public void removeTargetGroupMember(TargetGroup tg, String targetName, boolean notify) {
        // CCR is synced only if the target was actually a member and was removed.
        if (removeTargetGroupMemberNoSync(tg, targetName, notify))
        {
            updateCCR();
        }
    }
    
    public boolean removeTargetGroupMemberNoSync(TargetGroup tg, String targetName) {
        // Sends events by default.
        return removeTargetGroupMemberNoSync(tg, targetName, true);
    }
    
    public boolean removeTargetGroupMemberNoSync(TargetGroup tg, String targetName, boolean notify) {
        // Passes offlineRequired true; the remove path decides offlining by whether the target
        // exists, not by this flag.
        return addRemoveTargetGroupMember(tg, targetName, false, true, notify);
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#read", "method#data_service/fc/target#read"})
    public List<String> listTargetGroupMember(String groupName) {
        // Returns member names of the named target group; a missing or invalid name gives an empty
        // list.
        return listTargetHostGroupMember(groupName, true);
    }
    
    // Copies the raw members into a new list, and isTargetGroup picks which kind of STMF group is
    // looked up.
    private List<String> listTargetHostGroupMember(String groupName, boolean isTargetGroup) {
        List<String> targets = new ArrayList<String>();
        StmfGroup group = isTargetGroup ? checkTargetGroup(groupName) : checkHostGroup(groupName);
        if (group != null) {
            for(String target : group.getMembers()) {
                targets.add(target);
            }
        }
        return targets;        
    }
    
    // The host-group counterpart of checkTargetGroup: an exact name match over all STMF host
    // groups, and null for an invalid name or no match.
    public StmfGroup checkHostGroup(String groupName) {
        if (groupName == null || groupName.isEmpty()) {
            logger.error("Invalid initiator group name specified.");
            return null;
        }
        List<StmfGroup> groups = LibStmf.listHostGroup();
        for (StmfGroup group : groups) {
            if (groupName.equals(group.getName())) {
                return group;
            }
        }
        return null;
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/initiator#create", "method#data_service/fc/initiator#create"})
    public void createHostGroupWithMembers(String groupName, BaseInitiator[] members) {
        // Throws if the group already exists, before any member is added.
        createHostGroupNoSync(groupName);

        if (members != null && members.length > 0) {
            // Each initiator is moved into the group named by its own getHostGroup. A failure is
            // logged and skipped, and one updateCCR runs at the end.
            for (BaseInitiator member : members) {
                try {
                    addInitiatorToHostGroupNoSync(member);
                } 
                catch (Exception e) {
                    logger.error("Failed to add initiator {" + member + "} to initiator group {" + groupName +  "}");
                }
            }
        }
        updateCCR();
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/initiator#create", "method#data_service/fc/initiator#create"})
    public void createHostGroup(String groupName) {
        // If the group already exists the create throws, so updateCCR is skipped.
        createHostGroupNoSync(groupName);
        updateCCR();
    }
    
    // Intent is computed before the existence check. For a new name no STMF group exists yet, so
    // listHostGroupMember returns an empty list and the event reports "Unknown".
    public void createHostGroupNoSync(String groupName, boolean notify) {
        String uuid = UUID.randomUUID().toString();
        String intent = getHostGroupIntentProtocol(groupName);

        // Existing name: fails with EZEBI_RESOURCE_EXIST and nothing is created.
        if (null != checkHostGroup(groupName)) {
            logger.info("Initiator group {} already exists.", groupName);
            throw new ZebiException(new StringBuilder().append("Initiator group ").append(groupName).append(" already exists").toString(), ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }
        
        LibStmf.createHostGroup(groupName);
        logger.info("Created initiator group {}", groupName);

        // Creation has already happened, so a failure while sending the event leaves the group in
        // place.
        if(notify) {
            //create host group event data
            HostGroupEventData hostGroupEventData = new HostGroupEventData(null, groupName, intent);

            //create event general data for the host group
            Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
            eventDescriptionParameters.put("<host_group_name>", groupName);
            EventGeneralData eventGeneralData = new EventGeneralData(uuid, groupName, COLLECTOR_NAME, eventDescriptionParameters);

            //create and send the host group create completed event
            HostGroupEventTypeIF hostGroupEventTypeIF = HostGroupEventTypeIF.HOST_GROUP_CREATE_COMPLETED;
            eventCreatorIF.createAndSendEvent(HostGroupEventIF.class, hostGroupEventTypeIF, eventGeneralData, hostGroupEventData);
        }
    }
    
    public void createHostGroupNoSync(String groupName) {
        // Sends the HOST_GROUP_CREATE_COMPLETED event by default.
        createHostGroupNoSync(groupName, true);
    }

    @RemotingInclude
	@Secured({ "method#data_service/iscsi/initiator#delete", "method#data_service/fc/initiator#delete" })
	public void deleteHostGroup(String hostGroupName) {
		// Remote entry point, which always sends the delete event.
		deleteHostGroup(hostGroupName, true);
	}

	// An invalid name is logged and returns quietly. Otherwise the local and peer in-use check
	// runs, then the delete, a CCR sync and the HOST_GROUP_DELETED event, in that order.
	public void deleteHostGroup(String hostGroupName, boolean notify) {
		if (hostGroupName == null || hostGroupName.isEmpty()) {
			logger.error("Initiator group name {} is invalid", hostGroupName);
			return;
		}

		// Throws with the project and LUN counts if the group is referenced on either node, so
		// nothing is deleted.
		checkIfHostInUse(hostGroupName, true);

		// Read before the delete; afterwards the group would have no members and give "Unknown".
		String intent = getHostGroupIntentProtocol(hostGroupName);
		LibStmf.deleteHostGroup(hostGroupName);
		updateCCR();

		if (notify) {
			String uuid = UUID.randomUUID().toString();
			// create host group event data
			HostGroupEventData hostGroupEventData = new HostGroupEventData(null, hostGroupName, intent);

			// create event general data for the host group
			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<host_group_name>", hostGroupName);
			EventGeneralData eventGeneralData = new EventGeneralData(uuid, hostGroupName, COLLECTOR_NAME,
					eventDescriptionParameters);

			// create and send the host group deleted event
			HostGroupEventTypeIF hostGroupEventTypeIF = HostGroupEventTypeIF.HOST_GROUP_DELETED;
			eventCreatorIF.createAndSendEvent(HostGroupEventIF.class, hostGroupEventTypeIF, eventGeneralData,
					hostGroupEventData);
		}
	}
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/initiator#read", "method#data_service/fc/initiator#read"})
    public List<HostGroup> listHostGroup(){
    	// The remote listing hides internal host groups.
    	return listHostGroup(false);
    }
    
    // Internal groups are recognised only by the iscsi-hg-internal- name prefix set in
    // copyStmfGroupToHostGroup.
    public List<HostGroup> listHostGroup(boolean includeInternal){
        List<HostGroup> groups = new ArrayList<HostGroup>();
        List<StmfGroup> stmfhgGroups = LibStmf.listHostGroup();
        for (StmfGroup group : stmfhgGroups) {
            HostGroup hg = copyStmfGroupToHostGroup(group, group.getMembers());
            
            if (!includeInternal && hg.isInternalHostGroup()) {
                continue;
            }
            
            groups.add(hg);
        }       
        // String.compareTo orders by character code, so uppercase sorts before lowercase: "Zeta"
        // comes before "alpha".
        Collections.sort(groups, new Comparator<HostGroup>() {
            @Override
            public int compare(HostGroup hg1, HostGroup hg2) {
                return hg1.getHostGroupName().compareTo(hg2.getHostGroupName());
            }
        });
        return groups;
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/initiator#read", "method#data_service/fc/initiator#read"})
    public HostGroup getHostGroupLinkedToInitiator(String initiatorName) {
        // Fetches the host groups once and delegates to the two-argument form.
        List<StmfGroup> hgList = LibStmf.listHostGroup();
        return getHostGroupLinkedToInitiator(initiatorName, hgList);
    }
    
    // Returns the first group whose members contain the exact initiator name, or null.
    // initiatorName must be non-null.
    public HostGroup getHostGroupLinkedToInitiator(String initiatorName, List<StmfGroup> hgList) {
        for (StmfGroup hg : hgList) {
            List<String> members = hg.getMembers();
            for (String host : members) {
                if (initiatorName.equals(host)) {
                    return copyStmfGroupToHostGroup(hg, members);
                }
            }            
        }
        return null;
    }
    
    // Maps group name to group for the first non-internal group holding each initiator. Initiators
    // in no group add nothing, and several initiators in one group yield a single entry. Each
    // inner listHostGroupMember call lists STMF host groups again, so the cost is up to initiators
    // times groups library calls.
    protected HashMap<String, HostGroup> getHostGroupMapLinkedToInitiators(List<String> initiators)
    {
        HashMap<String, HostGroup> hostGroupMap = new HashMap<String, HostGroup>();
        List<HostGroup> hostGroupList = listHostGroup();
        for (String initiatorName : initiators) {
            boolean hostGroupFound = false;
            for (HostGroup hostGroup : hostGroupList) {
                String hostGroupName = hostGroup.getHostGroupName();
                for (String hostMember : listHostGroupMember(hostGroupName)) {
                    if (hostMember.equals(initiatorName)) {
                        hostGroupMap.put(hostGroupName, hostGroup);
                        hostGroupFound = true;
                        break;
                    }
                }
                if (hostGroupFound) {
                    break;
                }
            }
        }
        return hostGroupMap;
    }
    
    @Secured({"auth#"})
    public void maskLunByInitiators(String luName, List<String> initiators, boolean ccr) {
        String datasetName = null;
        // check if the lun is from clone or not
        try {
            // Every failure in this block, the VSS check included, becomes "Invalid lun <name>" in
            // the catch below.
            StmfLu lu = LibStmf.getLuByName(luName);
            String dataFile = lu.getDataFileName();
            datasetName = lu.getDatasetName();
            
            // The LU qualifies if its data file name contains -VssClone-; a null data file name
            // also passes this check.
            if ((dataFile != null) && (dataFile.indexOf("-VssClone-") < 0)) {
                throw new ZebiException("Invalid VSS lun " + luName);
            }
        }
        catch (Exception e) {
            throw new ZebiException("Invalid lun " + luName);
        }
        boolean needUpdate = false;
        HashMap<String, HostGroup> hostGroupMap = getHostGroupMapLinkedToInitiators(initiators);
        List<StmfView> viewList = LibStmf.listView(luName);
        try {
            for (StmfView view : viewList) {
                String viewHG = view.getHostGroup();
                boolean removeView = false;
                // An empty host group or the literal "All" marks a view open to every host, and
                // such views are always removed.
                if (StringUtil.isEmpty(viewHG) || "All".equals(viewHG)) {
                    removeView = true;
                }
                else {
                    HostGroup hostGroup = hostGroupMap.get(viewHG);
                    if (hostGroup != null) {
                        removeView = true;
                    }
                }

                if (removeView) {
                    // The STMF view is removed first, then its entry in the dataset property,
                    // using the index taken from the listing above.
                    LibStmf.removeView(luName, view.getIndex());
                    volumeService.deleteViewFromZFSProperty(getITView(view), datasetName);
                    needUpdate = true;
                }
            }
        }
        finally {
            // The finally block syncs even if a later removal throws, as long as one view was
            // removed and ccr is set; updateCCRByLu still skips active-only LUs.
            if (ccr && needUpdate) {
                updateCCRByLu(luName);
            }
        }
    }
    
    private boolean isLunAllowAllHosts(String volumePath)
    {
        // Reads the LU name from a user property of the volume and returns true if any of that
        // LU's views is open to all hosts (empty host group or "All"). A null or missing path
        // returns false at once.
        if ((volumePath == null) || (!libzfs.exists(volumePath))) {
            return false;
        }
        
        ZFSObject volume = null;
        try {
            volume = libzfs.open(volumePath);
            String luName = volume.getUserProperty("com.selsario.zebi:iscsi:volume");
            // A missing property or an LU unknown to STMF falls through to false.
            if (!StringUtil.isEmpty(luName) && LibStmf.existsLu(luName)) {
                List<StmfView> viewList = LibStmf.listView(luName);
                for (StmfView view : viewList) {
                    String viewHG = view.getHostGroup();
                    if (StringUtil.isEmpty(viewHG) || "All".equals(viewHG)) {                       
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            // Errors are logged and turn into false rather than propagating.
            logger.error("Unable to check if " + volumePath + " allows all hosts in its view mapping", e);
        }
        finally {
            if (volume != null) {
                // The opened ZFS object is disposed on every path, including after an early return
                // of true.
                volume.dispose();
            }
        }

        return false;
    }

    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#create", "method#data_service/fc/target#create"})
    public void addInitiatorToHostGroup(BaseInitiator initiator) {
        // Passes false, so the initiator may leave a group that is still referenced by views.
        addInitiatorToHostGroupSync(initiator, false);
    }

	public void addInitiatorToHostGroupSync(BaseInitiator initiator, boolean checkIfInuse) {

		// CCR is synced only when membership changed.
		if (addInitiatorToHostGroupNoSync(initiator, checkIfInuse)) {
			updateCCR();
		}
	}
    
    protected boolean addInitiatorToHostGroupNoSync(BaseInitiator initiator) {
        // No in-use check by default.
        return addInitiatorToHostGroupNoSync(initiator, false);
    }
    
    // Moves the initiator into initiator.getHostGroup(), removing it from its current group first.
    // Returns false with no change if it is already there. Host membership changes take nothing
    // offline, and there is no migration check. On add failure it is re-added to its old group on
    // a best-effort basis and the original exception is rethrown.
    protected boolean addInitiatorToHostGroupNoSync(BaseInitiator initiator, boolean checkIfInuse) {
    	boolean syncRequired = false, removedFromGroup = false;
    	String initiatorName = initiator.getInitiatorName();
    	
    	HostGroup currentHostGroup = getHostGroupLinkedToInitiator(initiatorName);
    	if ((currentHostGroup != null) && (currentHostGroup.getHostGroupName() != null) && (initiator.getHostGroup() != null)) {
    		if (currentHostGroup.getHostGroupName().equals(initiator.getHostGroup().getHostGroupName())) {
       			return syncRequired;
       		}
    		else if (checkIfInuse) {
    			// With checkIfInuse, the current group is checked on both nodes, and any in-use
    			// error is rewrapped as EZEBI_RESOURCE_BUSY before anything changes.
    			String currentInitiatorGroup = currentHostGroup.getHostGroupName();
    			try {
    				checkIfHostInUse(currentInitiatorGroup, false);
    			}
    			catch (Exception ex) {
    				String msg = String.format("Unable to remove initiator safely from its current active initiator group. Please " +
    						"remove %s from its existing project and LUN mapping(s) and try again. %s",
    						currentInitiatorGroup, ex.getMessage());
    				throw new ZebiException(msg, ZebiErrorCode.EZEBI_RESOURCE_BUSY, ex);	
    			}
    		}
    		// removedFromGroup tells the catch below that a rollback is needed.
    		syncRequired = removeHostGroupMemberNoSync(currentHostGroup.getHostGroupName(), initiatorName);
    		removedFromGroup = true;
    	}
    	
    	// When no desired group is given, no add happens, and the removal above was also skipped
    	// by its own null check.
    	if(initiator.getHostGroup() != null) {
    		try {
                syncRequired = addHostGroupMemberNoSync(initiator.getHostGroup().getHostGroupName(), initiatorName);
                logger.info("Added initiator {} to initiator group {}", initiatorName, initiator.getHostGroup().getHostGroupName());

    		}
    		catch (Exception ex) {
                if (removedFromGroup) {
                    try {
                        // Rollback is best effort; its own failure is only logged so the original
                        // exception still reaches the caller.
                        addHostGroupMemberNoSync(currentHostGroup.getHostGroupName(), initiatorName);
                    }
                    catch (Exception exRecov) {
                        logger.error("Error recovering from add initiator[{}] to initiator group[{}] (re-add failed):",
                                initiatorName, currentHostGroup.getHostGroupName(), exRecov);
                    }                
                }
    			throw ex;
    		}
    	}
    	
    	return syncRequired;
    }
    
    // Host-group add/remove worker. Unlike the target worker it runs no migration check and takes
    // nothing offline. A group created during an add receives the caller's notify flag. An event
    // goes out only when STMF changed, so a no-op add or remove sends nothing. Returns true
    // whenever STMF changed.
    private boolean addRemoveHostGroupMember(String groupName, String hostName, boolean funcAdd, boolean notify) {
        boolean syncRequired = false;
        boolean hostIsMemberOf = false;
        StmfGroup group = checkHostGroup(groupName);
        if (group != null) {
            for(String member : group.getMembers()) {
                if (member.equals(hostName)) {
                    logger.info("Initiator {} is a member of group {}", hostName, groupName);
                    hostIsMemberOf = true;
                    break;
                }
            }
        }
        else if (funcAdd) {
            // A newly created group has no members, so the add below always runs afterwards.
            createHostGroupNoSync(groupName, notify);
            logger.info(" AddMemberFunc: Initiator group {} does not exist", groupName);
            syncRequired = true;
        }
        else {
            logger.warn("RemoveMemberFunc: Initiator group {} does not exist", groupName);
        }

        // Starts as MEMBER_ADDED, and only the remove branch switches it to MEMBER_REMOVED.
        HostGroupEventTypeIF hostGroupEventTypeIF = HostGroupEventTypeIF.HOST_GROUP_MEMBER_ADDED;
        if (funcAdd && !hostIsMemberOf) {
            LibStmf.addHostGroupMember(groupName, hostName);
            logger.info("Added initiator {} to initiator group {}", hostName, groupName);
            syncRequired = true;
            hostGroupEventTypeIF = HostGroupEventTypeIF.HOST_GROUP_MEMBER_ADDED;
        }
        else if (!funcAdd && hostIsMemberOf) {
            LibStmf.removeHostGroupMember(groupName, hostName);
            logger.info("Removed initiator {} from initiator group {}", hostName, groupName);
            syncRequired = true;
            hostGroupEventTypeIF = HostGroupEventTypeIF.HOST_GROUP_MEMBER_REMOVED;
        }
        
        if(notify && syncRequired) {
            String uuid = UUID.randomUUID().toString();
            // Computed after the change, so it reflects the new membership: adding iqn.x to an
            // empty group gives members [iqn.x] and therefore "iSCSI".
            String intent = getHostGroupIntentProtocol(groupName);
            //create host group event data
            HostGroupEventData hostGroupEventData = new HostGroupEventData(hostName, groupName, intent);

            //create event general data for the host group
            Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
            eventDescriptionParameters.put("<initiator_name>", hostName);
            eventDescriptionParameters.put("<host_group_name>", groupName);
            EventGeneralData eventGeneralData = new EventGeneralData(uuid, groupName, COLLECTOR_NAME, eventDescriptionParameters);
            
            //create and send the host group member event
            eventCreatorIF.createAndSendEvent(HostGroupEventIF.class, hostGroupEventTypeIF, eventGeneralData, hostGroupEventData);
        }
        
        return syncRequired;
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/initiator#create", "method#data_service/fc/initiator#create"})
    public void addHostGroupMember(String groupName, String hostName) {
        // CCR is synced only when something changed.
        if (addHostGroupMemberNoSync(groupName, hostName))
        {
            updateCCR();
        }
    }
    
    public boolean addHostGroupMemberNoSync(String groupName, String hostName) {
        // Sends events by default.
        return addRemoveHostGroupMember(groupName, hostName, true, true);
    }
    
    public boolean addHostGroupMemberNoSync(String groupName, String hostName, boolean notify) {
        // funcAdd true selects the add path of the shared worker.
        return addRemoveHostGroupMember(groupName, hostName, true, notify);
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/initiator#delete", "method#data_service/fc/initiator#delete"})
    public void removeHostGroupMember(String groupName, String hostName) {
        // CCR is synced only if the initiator was a member and was removed.
        if (removeHostGroupMemberNoSync(groupName, hostName))
        {
            updateCCR();
        }
    }
    
    public boolean removeHostGroupMemberNoSync(String groupName, String hostName) {
        // Sends events by default.
        return addRemoveHostGroupMember(groupName, hostName, false, true);
    }
    
    public boolean removeHostGroupMemberNoSync(String groupName, String hostName, boolean notify) {
        // funcAdd false selects the remove path of the shared worker.
        return addRemoveHostGroupMember(groupName, hostName, false, notify);
    }
    
    @RemotingInclude
    @Secured({"method#data_service/iscsi/initiator#read", "method#data_service/fc/initiator#read"})
    public List<String> listHostGroupMember(String groupName) {
        // Same lookup as for target groups, but against host groups.
        return listTargetHostGroupMember(groupName, false);
    }

    // Returns the STMF targets of the requested kind that belong to none of the groups from
    // listTargetGroup(). With returnFC the kind is idents starting with wwn; otherwise it is
    // idents starting with iqn or eui. Members of internal or remote groups are not subtracted,
    // since that listing hides those groups. The result follows HashSet order.
    protected List<String> listUnusedTargetGroupMember(boolean returnFC) {
        List<String> unused = new ArrayList<String>();
        HashSet<String> allTargets = new HashSet<String>();
        for (StmfTarget tgt : LibStmf.listTarget()) {
            String tname = tgt.getIdent();
            // An rwwn ident does not start with wwn, so it is never collected here.
            if (returnFC && tname.startsWith(STMF_ID_WWN)) {
                allTargets.add(tname);
            }

            if (!returnFC && (tname.startsWith(STMF_ID_IQN) || tname.startsWith(STMF_ID_EUI))) {
                allTargets.add(tname);
            }
        }

        List<TargetGroup> tgs = listTargetGroup();
        for (TargetGroup group : tgs) {
            String gname = group.getTargetGroupName();
            List<String> mems = listTargetGroupMember(gname);
            for (String member : mems) {
                allTargets.remove(member);
            }
        }
        unused.addAll(allTargets);
        return unused;
    }
    
    /**
     * Update the target group membership
     * 1. Get current members (if any) of the group
     * 2. For all members in the list not in current members, add to the group
     * 3. For all members in current not in list, remove from the group
     * @param tg the target group to update
     * @param targets list of target names to be included in the group
     */
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#create", "method#data_service/fc/target#create"})
    public void updateTargetGroupMembers(TargetGroup tg, List<String> targets) {
        // A null list means no members are wanted, so every current member is removed.
        if (targets == null) {
            targets = new ArrayList<String>();
        }        
        if (updateTargetGroupMembersNoSync(tg, targets))
        {
            updateCCR();
        }
    }
    
    /**
     * Update the host group membership
     * 1. Get current members (if any) of the group
     * 2. For all members in the list not in current members, add to the group
     * 3. For all members in current not in list, remove from the group
     * @param groupName name of the host group to update
     * @param hosts list of initiator names to be included in the group
     */
    @RemotingInclude
    @Secured({"method#data_service/iscsi/initiator#create", "method#data_service/fc/initiator#create"})
    public void updateHostGroupMembers(String groupName, List<String> hosts) {
        // Sends member events by default.
        updateHostGroupMembers(groupName, hosts, true);
    }
    public void updateHostGroupMembers(String groupName, List<String> hosts, boolean notify) {
        // A null list means no initiators are wanted, so every current member is removed.
        if (hosts == null) {
            hosts = new ArrayList<String>();
        }        
        if (updateHostGroupMembersNoSync(groupName, hosts, notify))
        {
            updateCCR();
        }
    }
    
    // Example: current [a, b] and wanted [b, c] add c, then remove a. Adds run before removals,
    // each add takes its target offline, and the first add creates a missing group. Returns true
    // when either list is non-empty, even if some individual calls turn out to be no-ops. An empty
    // wanted list with a missing group does nothing and returns false.
    protected boolean updateTargetGroupMembersNoSync(TargetGroup tg, List<String> members) {
        List<String> currentMembers = new ArrayList<String>();
        List<String> addMembers = new ArrayList<String>();
        List<String> delMembers = new ArrayList<String>();
        
        String tgName = tg.getTargetGroupName();
        StmfGroup group = checkTargetGroup(tgName);
        if (group != null) {
            currentMembers.addAll(group.getMembers());
        }
        
        // With no current members the add list is just the wanted list. A duplicate name is added
        // twice, and the second add finds the target already a member and changes nothing.
        if (currentMembers.size() > 0) {
            // targets to add
            addMembers.addAll(members);
            addMembers.removeAll(currentMembers);

            // targets to remove
            delMembers.addAll(currentMembers);
            delMembers.removeAll(members);    
        }
        else {
            addMembers.addAll(members);
        }
        
        for(String member : addMembers) {
            addTargetGroupMemberNoSync(tg, member, true);
        }
        
        for(String member : delMembers) {
            removeTargetGroupMemberNoSync(tg, member);
        }
        
        return ((addMembers.size() > 0) || (delMembers.size() > 0));
    }
    
    // Same diffing as for target groups: current [h1] and wanted [h2] add h2 and remove h1. notify
    // is passed to every member change, and to creating a missing group during the first add.
    protected boolean updateHostGroupMembersNoSync(String groupName, List<String> members, boolean notify) {
        List<String> currentMembers = new ArrayList<String>();
        List<String> addMembers = new ArrayList<String>();
        List<String> delMembers = new ArrayList<String>();
        
        StmfGroup group = checkHostGroup(groupName);
        if (group != null) {
            currentMembers.addAll(group.getMembers());
        }
        
        if (currentMembers.size() > 0) {
            // initiators to add
            addMembers.addAll(members);
            addMembers.removeAll(currentMembers);
    
            // initiators to remove
            delMembers.addAll(currentMembers);
            delMembers.removeAll(members);        
        }
        else {
            addMembers.addAll(members);            
        }
        
        for(String member : addMembers) {
            addHostGroupMemberNoSync(groupName, member, notify);
        }
        
        for(String member : delMembers) {
            removeHostGroupMemberNoSync(groupName, member, notify);
        }
        
        return ((addMembers.size() > 0) || (delMembers.size() > 0));
    }
    
    /**
     * Get volume paths which are mapped to the target group(LUNs)
     * @param groupName name of the target group
     * @return list of volume paths mapped to a target group
     */
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#read", "method#data_service/fc/target#read"})
	public List<String> getVolumePathsMappedToTargetGroup(String groupName) {
		// get the locally mapped volume paths
		List<String> localVolumes = volumeService.getVolumePathsMappedToTargetGroup(groupName);
		// Starts empty, so a peer failure below leaves only the local paths in the result.
		List<String> peerVolumes = new ArrayList<String>();
		Set<String> allVolumes = new HashSet<String>();
		
		//  get the volume paths mapped to the target groups from peer
		try
		{
			// A peer failure is logged and treated as having no peer volumes rather than failing
			// the whole call.
			peerVolumes = serviceManager.getPeerService(IVolumeService.class).getVolumePathsMappedToTargetGroup(groupName);
		}
		
		catch(Exception e)
		{
			logger.error("Unable to get volume paths mapped to target group {}. ", groupName , e);
		}
		
		// The union goes through a HashSet, so a path reported by both nodes appears once and the
		// order is not kept.
		allVolumes.addAll(localVolumes);
		allVolumes.addAll(peerVolumes);
		
		return new ArrayList<String>(allVolumes);
	}
    

    /**
     * Get volume paths which are mapped to the host group(LUNs)
     * @param groupName name of the host group
     * @return list of volume paths mapped to a host group
     */
    @RemotingInclude
    @Secured({"method#data_service/iscsi/target#read", "method#data_service/fc/target#read"})
	public List<String> getVolumePathsMappedToHostGroup(String groupName) {
		// get the locally mapped volume paths
		List<String> localVolumes = volumeService.getVolumePathsMappedToHostGroup(groupName);
		// Starts empty, so a peer failure leaves only the local paths.
		List<String> peerVolumes = new ArrayList<String>();
		Set<String> allVolumes = new HashSet<String>();
		
		//  get the volume paths mapped to the host groups from peer
		try
		{
			// A peer failure is logged and treated as no peer volumes.
			peerVolumes = serviceManager.getPeerService(IVolumeService.class).getVolumePathsMappedToHostGroup(groupName);
		}
		
		catch(Exception e)
		{
			logger.error("Unable to get volume paths mapped to host group {}. ", groupName , e);
		}
		
		// Deduplicated through a HashSet, so a path reported by both nodes appears once and the
		// order is not kept.
		allVolumes.addAll(localVolumes);
		allVolumes.addAll(peerVolumes);
		
		return new ArrayList<String>(allVolumes);
	}
    
    /**
     * Get the intended protocol of a target group from the list of its targets
     * @param groupName name of the target group
     * @return Unknown in case of error, FC/iSCSI based on the intent
     */
    public String getTargetGroupIntentProtocol(String groupName) {
        // Members come from STMF; a missing group has no members and so gives "Unknown".
        List<String> members = listTargetGroupMember(groupName);
        return getTargetGroupIntentProtocol(groupName, members);
    }
    
    // Gives "FC" when the classified members all start with wwn or rwwn, "iSCSI" when they all
    // start with iqn or eui, and "Unknown" for a mix or when none are classified; other names are
    // ignored. Examples: [wwn.1, rwwn.2] gives FC, [iqn.a, wwn.b] gives Unknown, [] gives Unknown.
    public String getTargetGroupIntentProtocol(String groupName, List<String> groupMembers) {
        boolean isFC = false;
        boolean isIscsi = false;
        for(String first : groupMembers) {
            if (first.startsWith(STMF_ID_WWN) || first.startsWith(STMF_ID_RWWN)) {
                isFC = true;
            }
            else if (first.startsWith(STMF_ID_IQN) || first.startsWith(STMF_ID_EUI)) {
                isIscsi = true;
            }
        }
        if (isFC && !isIscsi) {
            return "FC";
        }
        else if (isIscsi && !isFC) {
            return "iSCSI";
        }
        return "Unknown";
    }
    
    /**
     * Get the intended protocol of a initiator group from  the list of its initiators
     * @param groupName name of the initiator group
     * @return Unknown in case of error, FC/iSCSI based on the intent
     */
    public String getHostGroupIntentProtocol(String groupName) {
        // Members come from STMF; a missing group gives "Unknown".
        List<String> members = listHostGroupMember(groupName);
        return getHostGroupIntentProtocol(groupName, members);
    }
    
    // Host variant: any name not starting with wwn counts as iSCSI, rwwn names included. So
    // [wwn.1, foo] gives Unknown, [foo] gives iSCSI and [] gives Unknown; the iqn/eui branch and
    // the final else give the same result.
    public String getHostGroupIntentProtocol(String groupName, List<String> groupMembers) {
        boolean isFC = false;
        boolean isIscsi = false;
        for(String first : groupMembers) {
            if (first.startsWith(STMF_ID_WWN)) { 
                isFC = true;
            }
            else if (first.startsWith(STMF_ID_IQN) || first.startsWith(STMF_ID_EUI)) {
                isIscsi = true;
            }
            else {
                isIscsi = true;
            }
        }
        if (isFC && !isIscsi) {
            return "FC";
        }
        else if (isIscsi && !isFC) {
            return "iSCSI";
        }
        return "Unknown";
    }
    
    // Returns the first known protocol, checking each view's host group before its target group
    // and skipping empty or "Unknown" values. A null list, an empty list or no known value gives
    // "Unknown".
    public String detectIntentProtocol(List<ITView> viewList) {
        if (null == viewList) {
            return "Unknown";
        }
        
        String proto = "Unknown";
        for (ITView view : viewList) {
            HostGroup hg = view.getHostGroup();
            if (hg != null) {
                proto = hg.getIntendedProtocol();
                if (!StringUtil.isEmpty(proto) && !StringUtil.equals(proto, "Unknown")) {
                    return proto;
                }
            }
            TargetGroup tg = view.getTargetGroup();
            if (tg != null) {
                proto = tg.getIntendedProtocol();
                if (!StringUtil.isEmpty(proto) && !StringUtil.equals(proto, "Unknown")) {
                    return proto;
                }
            }
        }
        return "Unknown";
    }
    
    @RemotingInclude
	@Secured({"auth#"})
	public void addResourceGroupToTargetGroup(String targetGroupName, List<String> resourceGroupNameList) {
		// Joins names like createTargetGroupNoSync, so [a, b] becomes "a,b" and an empty list
		// passes "". The joined string is applied to the existing group and CCR is synced.
		String resourceGroupName = "";
		
		for(String rgName : resourceGroupNameList) {
            if(resourceGroupName.equals("")) {
            	resourceGroupName = rgName;
            }
            else {
            	resourceGroupName += "," + rgName;
            }
        }
        
        LibStmf.addResourceGroupToTargetGroup(targetGroupName, resourceGroupName);
        updateCCR();
	}
    
    @RemotingInclude
   	@Secured({"method#network/interface#read"})
    public List<String> getIpListForTargetGroup(TargetGroup tg) {
        List<String> ipList = new ArrayList<String>();
        // With HA, addresses come from the cluster's resource-group to logical-host map for each
        // of the group's resource groups; groups missing from the map are skipped, and duplicates
        // across groups are kept.
        if (haSupported()) {
            List<String> rgNameList = tg.getResourceGroupNameList();
            /* Get ipList for target groups from cluster status */
            Map<String, List<String>> resourceGroupToLogicalHostNameMap = clusterService.getResourceGroupToLogicalHostNameMap();
            for (String rgName: rgNameList) {
                List<String> rgIPs = resourceGroupToLogicalHostNameMap.get(rgName);
                if (rgIPs != null) {
                    ipList.addAll(rgIPs);
                }
            }
        }
        else {
            /* Get ipList for target groups from the local iSCSI target interfaces */
            List<IPInterface> ipInterfaceList = networkService.getIPInterfaceListForIscsiTarget();
            for (IPInterface ip: ipInterfaceList) {
                String ipAddr = ip.getIpAddress();
                if (!StringUtil.isEmpty(ipAddr)) {
                    ipList.add(ipAddr);
                }
            }
        }
        return ipList;
    }
    
    protected void attachTargetGroupLinkedToTarget(List<IscsiTarget> targetList) {
    	// Covers internal and remote groups too. A target in no group keeps its current value, and
    	// if a name appears in several groups the group listed last wins. Each group's member
    	// lookup lists STMF groups again.
    	for(TargetGroup targetGroup: listTargetGroup(true)) {
            String tg = targetGroup.getTargetGroupName();
            for (String tgt : listTargetGroupMember(tg)) {
                for (IscsiTarget target : targetList) {
                    // The break sets only the first list entry with this name, so a duplicate
                    // entry later in the list is left unchanged.
                    if (target.getTargetName().equals(tgt)) {
                        target.setTargetGroup(targetGroup);
                        break;
                    }
                }
            }    		
    	}
    }
    
    // The members are used only to derive intent; they are not stored on the HostGroup.
    public HostGroup copyStmfGroupToHostGroup(StmfGroup sg, List<String> members) {
        HostGroup hg = new HostGroup();
        String groupName = sg.getName();
        hg.setHostGroupName(groupName);
        
        String intent = getHostGroupIntentProtocol(groupName, members);
        hg.setIntendedProtocol(intent);
        
        // Internal status depends only on this name prefix.
        if (hg.getHostGroupName().startsWith("iscsi-hg-internal-")) {
            hg.setInternalHostGroup(true);
        }
        
        return hg;
    }
    
    // Builds a TargetGroup whose intent comes from its members and whose default, NPIV, internal
    // and remote flags are set per protocol; resource groups are read from STMF. A group with
    // Unknown intent gets only its name, intent and resource groups.
    public TargetGroup copyStmfGroupToTargetGroup(StmfGroup sg, List<String> members) {
        TargetGroup tg = new TargetGroup();
        String groupName = sg.getName();
        tg.setTargetGroupName(groupName);
        
        String intent = getTargetGroupIntentProtocol(groupName, members);
        tg.setIntendedProtocol(intent);
                
        // For FC groups other than default-fc-target-group, any rwwn member marks the group
        // remote. The first member with an NPIV prefix or rwwn marks it default and NPIV and ends
        // the scan, so a remote member met first is flagged before the break. The group named
        // default-fc-target-group is default but not NPIV.
        if ("FC".equals(intent)) {
            if (!"default-fc-target-group".equals(groupName)) {
                // check for remote initiators
                for (String mem: members) {
                    if (mem.startsWith(STMF_ID_RWWN)) {
                        tg.setRemoteTargetGroup(true);
                    }

                    if ((mem.startsWith(STMF_NPIV_TARGET_PREFIX)) || (mem.startsWith(STMF_NPIV_TARGET_PREFIX_OLD)) ||
                            mem.startsWith(STMF_ID_RWWN)) {
                        tg.setDefaultGroup(true);
                        tg.setNpiv(true);
                        break;
                    }
                }
            }
            else {
                tg.setDefaultGroup(true);
            }
        }
        else if ("iSCSI".equals(intent)) {
            // For iSCSI, the flags come from the first IT target whose name is a member. Its
            // internal and remote flags are copied, and the group is marked default when its
            // autobind code maps to anything but DISABLE. With no matching IT target, all flags
            // stay false.
            List<ItTarget> ittList = LibZebiIt.listTarget();
            for (ItTarget target : ittList) {
                if (members.contains(target.getName())) {
                    tg.setInternalTargetGroup(target.isInternalTarget());
                    tg.setRemoteTargetGroup(target.isRemoteTarget());
                    IscsiTarget.AutobindOption autobind = IscsiTarget.AutobindOption.fromCode(target.getAutobind());
                    if (!IscsiTarget.AutobindOption.DISABLE.equals(autobind)) {
                        tg.setDefaultGroup(true);
                    }
                    break;
                }
            }
        }
        
		// Stored as one comma-joined string, e.g. "rgA,rgB" becomes [rgA, rgB] in a fixed-size
		// list from Arrays.asList. An empty value leaves the TargetGroup's own list as it was.
		String resourceGroupName = LibStmf.getResourceGroupNameOfTargetGroup(groupName);
		if (!StringUtil.isEmpty(resourceGroupName)) {
			List<String> rgNameList = Arrays.asList(resourceGroupName.split(","));
			tg.setResourceGroupNameList(rgNameList);
		}
		
        return tg;
    }
    
    /**
     * API to clear the LU provider data from Stmf config
     */
    public void clearLUProviderData() {
        // Runs the clearLUProviderData callback of misc.pl. Exit status 0 counts as success and
        // triggers a CCR sync; any other status is only logged, and nothing is thrown.
        int exitStatus = commandExecutor.executeCBCommand("clearLUProviderData", "misc.pl");
        if(exitStatus == 0) {
            // update CCR after removing the lu provider data
            updateCCR();
            logger.info("LU provider data has been cleared from stmf config.");
        }
        else {
            logger.error("Unable to clear LU provider data from stmf config.");
        }
    }
}
