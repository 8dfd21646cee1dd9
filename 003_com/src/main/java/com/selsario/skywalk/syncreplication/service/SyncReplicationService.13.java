package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventData;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.syncreplication.dao.SyncRepPairPartnerDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepQuorumDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Sets up and maintains sync replication between this array and a partner: targets on either side,
 * partner hostname changes and quorum witness changes. Every call to the partner goes through a
 * partner service looked up by host name.
 */
@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService 
				   implements InitializingBean,ISyncReplicationService{
	@Autowired
	private ClusterService clusterService;
		
	@Autowired
	private ProjectService projectService;

	@Autowired
	private IscsiService iscsiService;
	@Autowired
	private MachineAccountDao machineAccountDao;
	
	@Autowired
	private SyncReplicationHelperService syncReplicationHelperService;
	
	@Autowired
	private CCRService ccrService; 
	
	@Autowired
	private EventCreatorIF eventCreatorIF;
	
	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private InetAddressService inetAddressService;

	@Autowired
	private SyncRepPairPartnerDao syncRepPairPartnerDao;

	@Autowired
	private QuorumService quorumService;
	
	@Autowired
	private SyncRepQuorumDao syncRepQuorumDao;

	private Map<String,SyncReplicationProcess> activeSyncReplicationGroup;

	/*
	 * This creates iscsi targets and target group at either the local or remote system
	 ** @param iscsiTargetList ; its list of ISCSI target and corresponding Target Group	
	 ** @param local ; true if creating targets on local system ,else false
	 ** @param targetHost ; system at which remote targets have to be created 
	 */	
	private void createIscsiTargets(List<IscsiTarget> iscsiTargetList, boolean local, String targetHost) {
		logger.debug("Creating ISCSI target group and targets...");
		List<IscsiTarget> finalIscsiTargetList = new ArrayList<>();
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
		String arrayGuid = "";
		// The suffix is the GUID of the other array, not the one where the targets are saved: for
		// local=true it is the partner's GUID, otherwise this cluster's GUID. For example, "tgt1"
		// saved on the partner becomes "tgt1-remote-" followed by the local GUID.
		if(local) {
			arrayGuid = service.getManagementGuid();
		} else {
			arrayGuid = clusterService.getManagementGuid();
		}
		for(IscsiTarget tgt : iscsiTargetList) {
			//Don't calculate target if it is itself remote or internal
			if(!tgt.isRemoteTarget() && !tgt.isInternalTarget()) {
				tgt.setRemoteTarget(true);//SET AS REMOTE
				tgt.setTargetName(tgt.getTargetName()+"-remote-"+arrayGuid);
				TargetGroup tgp = tgt.getTargetGroup();
				// Only targets whose group is neither internal nor remote are saved. Other targets
				// are still marked remote and renamed, but they are left out of the save.
				if(!tgp.isInternalTargetGroup()&& !tgp.isRemoteTargetGroup()) {
					tgp.setTargetGroupName(tgp.getTargetGroupName()+"-remote-"+arrayGuid);
					tgt.setTargetGroup(tgp);
					logger.debug("Remote ISCSI target: '{}' and target group '{}' will be created",tgt.getTargetName(),tgp.getTargetGroupName());
					finalIscsiTargetList.add(tgt);
				}
			}
		}
		//Save the targets either on the local system or on the target host.
		if(local) {
			iscsiService.saveIscsiTargets(finalIscsiTargetList);
		} else {
			try {
				service.saveIscsiTargets(finalIscsiTargetList);
			} catch (Exception e) {
				throw new ZebiException("Unable to save the iSCSI target list in target host.", e);
			}
		}
	}


	/**
	 * This creates fc targets and target group at either local or remote
	 * @param fcTargetList all remote fc hba port objects (available in the local pool)
	 * @param local if true then the new fc targets should be created in the local pool
	 * @param targetHost The remote host
	 */
	private void createFcTargets(List<FcHbaPort> fcTargetList, boolean local, String targetHost) {
		logger.debug("Creating FC target group and targets.");
		Map<TargetGroup, List<BaseTarget>> fcMap = new HashMap<TargetGroup, List<BaseTarget>>();
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
		String arrayGuid = "";
		if(local) {
			arrayGuid = service.getManagementGuid();
		} else {
			arrayGuid = clusterService.getManagementGuid();
		}
		// Iterate over fc port and construct fcMap
		for(FcHbaPort fcPort : fcTargetList) {
			TargetGroup tg = fcPort.getTargetGroup();
			// This must run before the rename below, because getMembers matches ports by their
			// current, unrenamed target group name.
			List<BaseTarget> members = getMembers(tg, fcTargetList);
			tg.setTargetGroupName(tg.getTargetGroupName()+"-remote-"+arrayGuid);
			fcMap.put(tg, members);
		}
		//This creates fc rwwn(s) and target group(s) in appropriate host-ports.
		if(local) {
			syncReplicationHelperService.createFcTargets(fcMap);
		} else {
			try {
				service.createFcTargets(fcMap);
			} catch (Exception e) {
				throw new ZebiException("Unable to save the FC target list in target host.", e);
			}
		}
	}


	/**
	 * Builds the remote target members of the given target group from the fc ports that belong to it.
	 */
	private List<BaseTarget> getMembers(TargetGroup tg, List<FcHbaPort> fcTargetList) {
		List<BaseTarget> members = new ArrayList<BaseTarget>();
		for(FcHbaPort fcPort : fcTargetList) {
			if(fcPort.getTargetGroup().getTargetGroupName().equals(tg.getTargetGroupName())) {
				BaseTarget target = new BaseTarget();
				// Change wwn with rwwn for remote fc targets
				target.setTargetName(fcPort.getTargetName().replaceAll("wwn","rwwn"));
				target.setTargetGroup(tg);
				target.setOfflineNeeded(false);
				members.add(target);
			}
		}
		return members;
	}

	
	/**
	 * This function returns rwwns vs corresponding {@link Integer tpgIds} from the local 
	 * or remote array.
	 * @param local boolean value represents local or not 
	 * @param targetHost IP address 
	 * @param fcTargetList list of rwwns (like rwwn0001, rwwn0002 etc.)
	 * @return fcMap  Map which contians rwwn => tpgId (like rwwn0001 => 1, rwwn0002 => 2)
	 */
	private Map<String,Integer> getTpgIds(boolean local, String targetHost, List<FcHbaPort> fcTargetList) {
		Map<String, Integer> fcMap = new HashMap<String, Integer>();
		// Local failures propagate unchanged. Only partner failures are wrapped in a
		// ZebiException.
		if(local) {
			fcMap = syncReplicationHelperService.getNpivTpgIds(fcTargetList);
		} else {
			try {
				ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
				fcMap = service.getTpgIds(fcTargetList);
			} catch (Exception e) {
				throw new ZebiException("Unable to get Tpg Ids from target host.", e);
			}
		}
		return fcMap;
	}

	
	/**
	 * This function assigns {@link Integer tpgIds} to the array on the basis of targetMap
	 * @param targetMap map which contain fcTargets names as {@link String key} and {@link Integer tpgIds} as {@link Integer value}
	 * @param local boolean value represents local or not 
	 * @param targetHost IP address
	 */
	private void assignTpgIds(Map<String, Integer> targetMap, boolean local, String targetHost) {
		if(local) {
			syncReplicationHelperService.assignRemoteTpgIds(targetMap);
		} else {
			try {
				ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
				service.assignTpgId(targetMap);
			} catch (Exception e) {
				throw new ZebiException ("Unable to assign tpgids in target host.", e);
			}
		}
	}


	/**
	 * Finds the data IPs connecting the local and the remote pool; returns an empty map on failure.
	 */
	private Map<String, List<String>> getHighSpeedConnectingIpInterface(String localPoolName, String remotePoolName, String targetHost) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", targetHost);
		try {
			List<Pair<IPInterface, String>> allIPs = new ArrayList <Pair<IPInterface, String>>(); 
			List<Pair<IPInterface, String>> localIPsPair = networkService.getAllIPsHA();
			List<Pair<IPInterface,String>> remoteIPsPair = service.getAllIPs();
			allIPs.addAll(localIPsPair);
			allIPs.addAll(remoteIPsPair);
			// Get floating IPs of remote and local Pools
			List<String> localFloatingIPList = clusterService.getLogicalHostnameListByPool(localPoolName);
			List<String> remoteFloatingIPList = service.getLogicalHostnameListByPool(remotePoolName);

			map = syncReplicationHelperService.getHighSpeedConnectingIps(localPoolName, localFloatingIPList, remoteFloatingIPList, allIPs);
		} catch (Exception e) {
			logger.error("Unable to fetch connecting data IPs b/w local pool : {} and remote pool : {}. Please check network connectivity.\n", localPoolName, remotePoolName, e);
		}
		return map;
	}


	public Map<String, SyncReplicationProcess> getActiveSyncReplicationMap() {
		// Returns the field itself, not a copy.
		return activeSyncReplicationGroup;
	}

        public List<SyncRepPartnerConfig> listSyncRepPartner() {
		List<SyncRepPartnerConfig> syncRepPartnerList = new ArrayList<SyncRepPartnerConfig>();
		try{
			syncRepPartnerList = syncRepPairPartnerDao.listSyncRepPartner();
		} catch(Exception e) {
			// Any DAO failure is wrapped, so callers never receive a partial list.
			throw new SyncRepException("Unable to get the list of sync replication partners.",e);
		}

		return syncRepPartnerList;
        }
	
	public List<SyncRepQuorumConfig> listSyncRepQuorum() {
		List<SyncRepQuorumConfig> syncRepQuorumList = new ArrayList<SyncRepQuorumConfig>();
		try{
			syncRepQuorumList = syncRepQuorumDao.getQuorumList();
		} catch(Exception e) {
			throw new SyncRepException("Unable to get the list of sync replication quorums.",e);
		}

		return syncRepQuorumList;
        }


	@RemotingInclude 
	@Secured("auth#")
	public void checkIfSyncReplicationConfigExists(String zfsDatasetName) {
		DatasetPath dp = new DatasetPath(zfsDatasetName);
		// A path starting with "/" is a share folder and skips every check. The DatasetPath above
		// is still built for it.
		if(zfsDatasetName.startsWith("/")){
			logger.debug("Dataset {} is a share folder. Ignoring sync replication checks for this dataset.", zfsDatasetName);
			return;
		}
		
		Project p = projectService.getProject(dp.getProjectPath());
		if(p==null) {
			throw new SyncRepException("The given project does not exists");
		}
		SyncReplicationConfig config = getSyncReplicationConfigByGuid(dp.getPoolName(), p.getGuid());
		// Having no config or no statuses means nothing blocks the delete.
		if(config == null ||  config.getStatusList() == null || config.getStatusList().isEmpty()) {
			logger.debug("Sync replicaiton not configured for datatset {}. ",zfsDatasetName);
			return ;
		}
		// A project with any sync replication status can never be deleted. A dataset is blocked
		// only when it exactly matches a status's base dataset name.
		if(dp.isProject()) {
			throw new SyncRepException("Unable to delete project "+dp.getProjectName()+" as sync replication is configured on it.");
		} 
		if(dp.isDataset()) {
			for(SyncReplicationStatus status:config.getStatusList()) {
				if( status != null && zfsDatasetName.equals(status.getBaseDataSetName())) {
					throw new SyncRepException("Unable to delete dataset "+dp.getDatasetName()+" as sync replication is configured on it.");
				}
			}
		}
	}

	public void deleteSnapshot(SyncReplicationConfig conf,boolean recursive, String path) {
		// The local delete runs first and its errors propagate. A failure at the partner is only
		// logged.
		syncReplicationHelperService.deleteZebiSnapshot(path, recursive);
		try {			
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("",conf.getPartnerHostName());
			// The first path component is replaced by the partner pool: "pool1/proj/snap" becomes
			// "partnerPool/proj/snap". A path without "/" is appended whole.
			String destPath = conf.getPartnerPoolName()+"/"+path.substring(path.indexOf("/")+1);
			service.deleteZebiSnapshotInPartner(destPath, recursive);
		} catch (Exception e) {
			logger.error("Unable to delete snapshot at partner.",e); 
		}
	}
		
	@Override
	@RemotingInclude
	@Secured("auth#")
	public void editPartnerData(SyncRepPartnerConfig partnerConfig, String newHostName) {
		logger.debug("editing partner data...");

		//check new newhost is resolvable or not.
		InetAddress  inetAddress = null;
		try {
			inetAddress = inetAddressService.getByName(newHostName);
		} 
		catch (UnknownHostException uhe) {
			logger.error("target hostname '{}' is not resolvable.Please check your dns server or local host table.", newHostName);
			throw new SyncRepException("Target host is not resolvable. Please check your dns server or local host table for the host " + newHostName);
		}
		
		// The stored account is moved to the new hostname before the partner is contacted. The
		// catch block below restores the old hostname on any failure, including the GUID and
		// address mismatches thrown inside the try.
		MachineAccount ma=machineAccountDao.findByPeerIdandName(partnerConfig.getPartnerArrayGUID(), partnerConfig.getPartnerHostName());
		if( null != ma) {
			ma.setPeerHostName(newHostName);
			machineAccountDao.update(ma);
		}

		//check newhost points to correct partner
		try {
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("",newHostName);
			logger.info("guid for new partner : " + service.getManagementGuid());
			if(!partnerConfig.getPartnerArrayGUID().equalsIgnoreCase(service.getManagementGuid()) ) {
				throw new SyncRepException("Unable to add hostname '"+newHostName +"', as it is not associated with existing partner.");
			}
			// The new name must resolve to exactly the partner's management address, so a name
			// that resolves to another of the partner's addresses is rejected even if the GUID
			// matches.
			if(inetAddress != null && ! (inetAddress.getHostAddress().equals(service.getManagementAddress()))) {
				throw new SyncRepException("Cannot add syncRep partner using '"+newHostName+"'. Please use array management hostname or address to configure syncRep partner.");
			}

		} catch (Exception e) {
			MachineAccount ma1 = machineAccountDao.findByPeerIdandName(partnerConfig.getPartnerArrayGUID(),newHostName);
			if( null != ma1) {
				ma1.setPeerHostName(partnerConfig.getPartnerHostName());
				machineAccountDao.update(ma1);
			}
			throw new SyncRepException(e.getMessage());
		}

		//re-fetch the accounts after user verification
		List<MachineAccount> peerIdAccounts = machineAccountDao.loadByPeerId(partnerConfig.getPartnerArrayGUID());

		// Only the account updated above is kept. Every other machine account for this peer GUID
		// is deleted before the change is synced through CCR.
		for (MachineAccount ac : peerIdAccounts) {
			if (ac.getId() == ma.getId()) {
				continue;
			} else {
				machineAccountDao.delete(ac);
			}
		}
		ccrService.sync("machine_account");
		
		SyncRepPartnerConfig host = syncRepPairPartnerDao.findByPeerHostId(partnerConfig.getPartnerArrayGUID());
		if(host != null ) {
			host.setPartnerHostName(newHostName);
			syncRepPairPartnerDao.updatePartnerData(host);
			ccrService.sync("syncrep_partner");
		}
		updateSyncrepPoolPairDB(partnerConfig.getPartnerHostName(),newHostName);
		updateTargetHostForSRGConfigs(partnerConfig, newHostName);

		//create event 
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_PARTNER_UPDATED;

		SyncRepEventData syncRepEventData = new SyncRepEventData();
		// The event carries the old partner hostname.
		EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
				partnerConfig.getPartnerHostName(), "syncReplication-service", eventDescriptionParameters);
		eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF, eventGeneralData,
				syncRepEventData);
	}

	private void updateSyncrepPoolPairDB(String oldHostName, String newHostName) {
		logger.debug("updating pool pair details as partner hostname is changed.");
		List<SyncRepPoolPairConfig> poolPairConfigList = getSyncRepPoolPairList(oldHostName);
		updateSyncrepPoolPair(poolPairConfigList, newHostName );
		
	}
	
	private void updateTargetHostForSRGConfigs(SyncRepPartnerConfig partnerConfig, String newhostName) {
		List<SyncReplicationConfig> configs = loadAllSyncRepConfig();
		for(SyncReplicationConfig config: configs) {
			if(config.getPartnerHostGuid().equals(partnerConfig.getPartnerArrayGUID())) {
				config.setPartnerHostName(newhostName);
				syncReplicationHelperService.updateSyncrepConfig(config.getPoolName(),config.getGuid());
			}
		}
		
	}

	private void updateSyncrepPoolPair( List<SyncRepPoolPairConfig> poolPairConfigList,String newHostname ){
		
		List<SyncRepPoolPairConfig> sppList = new ArrayList<SyncRepPoolPairConfig>();
		for(SyncRepPoolPairConfig syncRepPoolPairConfig:poolPairConfigList) {
			syncRepPoolPairConfig.setPartnerHostName(newHostname);
			sppList.add(syncRepPoolPairConfig);
			// The list grows with each pass, and the helper is called inside the loop. With three
			// pool pairs it receives lists of one, two and then three entries.
			syncReplicationHelperService.updateSyncrepPoolPair(sppList);
		}
	}

	private void rollbackQuorum(ISyncReplicationPartnerService service, SyncRepQuorumConfig quorum) {
		// A null quorum means there is nothing to restore.
		if (null == quorum) return;
		logger.debug("rollback quorum settings");
		service.editQuorumWitnessAtPartner(quorum);
		syncReplicationHelperService.editQuorumWitness(quorum);
	}

	@RemotingInclude
	@Secured("auth#")
	public void editQuorumWitnessData(SyncRepQuorumConfig config, String targetHost) {
		try {
			logger.debug("editing quorum witness data...");
			ISyncReplicationPartnerService service = getSyncRepPartnerService("", targetHost);
			SyncRepQuorumConfig quorum = null;

			List<SyncRepQuorumConfig> quorumConfigList = syncRepQuorumDao.getQuorumList();

			if (null == quorumConfigList) {
				throw new SyncRepException("No quorum configured to edit.");
			}
			// Only the first stored quorum is treated as the previous setting. An empty list
			// throws here, and the outer catch wraps that into a SyncRepException.
			quorum = quorumConfigList.get(0);
			String arrGuid = clusterService.getManagementGuid();
			String partnerArrGuid = service.getManagementGuid();

			// The partner is updated before the local array. rollbackQuorum restores the two sides
			// in the same order.
			service.editQuorumWitnessAtPartner(config);
			syncReplicationHelperService.editQuorumWitness(config);

			if (Objects.equals(config.getHostName(), quorum.getHostName())
					&& Objects.equals(config.getPassPhrase(), quorum.getPassPhrase())) {
				// quorum data not changed so no need to rollback/register
				// quorum.
				return;
			}

			// Registration runs on the partner first and then locally. If the local step fails,
			// the partner is unregistered before both sides get the old settings back.
			try {
				registerArrayToQuorumInPartner(targetHost);
			} catch (Exception exc) {
				logger.error("unable to register quorum to partner.", exc);
				rollbackQuorum(service, quorum);
				throw new ZebiException("Unable to register syncrep quorum to partner.", exc);
			}
			try {
				quorumService.registerArray(arrGuid);
			} catch (Exception ex) {
				logger.error("unable to register quorum to local.", ex);
				service.UnRegisterPartnerToQuorum(partnerArrGuid);
				rollbackQuorum(service, quorum);
				throw new ZebiException("Unable to register syncrep quorum to local.", ex);
			}

			List<SyncReplicationConfig> configList = loadAllSyncRepConfig();
			List<String> failedSrgRegisterationList = new ArrayList<String>();
			for (SyncReplicationConfig confg : configList) {
				if (confg.isActive() && confg.isQuorumEnabled()) {
					try {
						// If the quorum already knows this group, its status is pushed with the
						// existing genID. Any failure falls through to registering the group
						// again.
						Map<String, String> statusMap = quorumService.getSyncrepGroupStatus(confg.getGuid());
						quorumService.updateSyncrepGroupStatus(arrGuid, confg.getStatus().getCurrentState().getMessage(),
								confg.getGuid(), statusMap.get("genID"));
					} catch (Exception e) {
						try {
							//arrGuid first because it will become primary
							String[] arrayGuidArray = new String[] { arrGuid, partnerArrGuid };
							quorumService.registerSyncrepGroup(confg.getGuid(), arrayGuidArray);
							String state = null;
							if (confg.getStatus().getCurrentState() == SyncReplicationStatus.State.INSYNC) {
								state = SyncReplicationStatus.State.INSYNC.getMessage();
							} else {
								state = SyncReplicationStatus.State.OUT_OF_SYNC.getMessage();
							}
							quorumService.updateSyncrepGroupStatus(arrGuid, state, confg.getGuid(), "1");
						} catch (Exception ex) {
							logger.error("Error while registering syncrep group.", ex);
							failedSrgRegisterationList.add(confg.getProjectName());
						}
					}
				}
			}

			// Group registration failures do not stop the loop. All affected projects are reported
			// together after every group has been tried, and the new quorum settings are kept.
			if (!failedSrgRegisterationList.isEmpty()) {
				throw new SyncRepException("Registration with quorum for project: "
						+ failedSrgRegisterationList.toString() + " is failed. please contact to customer support.");
			}

			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_QUORUM_UPDATED;

			SyncRepEventData syncRepEventData = new SyncRepEventData();
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetHost,
					"syncReplication-service", eventDescriptionParameters);
			eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF, eventGeneralData,
					syncRepEventData);

		} catch (Exception e) {
			logger.error("Unable to edit quorum : {} ",config,e);
			throw new SyncRepException("Unable to edit quorum. " + e.getMessage(),e);
		}
	}

}
