package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.solaris.lib.stmf.LibStmf;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSType;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, 
		ISyncReplicationService {

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private SubProjectService subProjectService;

	@Autowired
	private FcService fcService;

	@Autowired
	private IscsiService iscsiService;

	@Autowired
	private PoolService poolService;

	@Autowired
	private SyncReplicationHelperService syncReplicationHelperService;

	@Autowired
	private VolumeService volumeService;

	@Autowired
	SyncrepGroupManagerService syncrepGroupManagerService;

	public void cleanupTargets(String localPoolName, String remotePoolName, String targetHost) {
		try{
			ISyncReplicationPartnerService service = getSyncReplicationPartnerService("",targetHost);
			IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(localPoolName, true);
			IscsiTarget remoteInternalTarget = service.getIscsiInternalTarget(remotePoolName);

			// Each side cleans up the other side's internal target. Any failure is logged and
			// swallowed, so if the first call throws, the second never runs.
			syncReplicationHelperService.cleanupTargetHA(remoteInternalTarget);
			service.cleanupTargetHA(localInternalTarget);
		}catch(Exception e){
			logger.error("Unable to cleanup targets. ",e);
		}
	}

	@Override
	public void cleanupInternalAndRemoteMappingsFromSrc(SyncReplicationConfig config){

		logger.info("Removing internal and remote mappings on each dataset.");

		for( Volume vol : syncReplicationHelperService.getIncludedDatasetList(config) ){
			List<ITView> viewList = vol.getViewList();
			List<ITView> originalViews = new ArrayList<ITView>(); 
			// Remove ONLY the LUN mappings to internal target group and remote target groups
			for(ITView view : viewList){
				// Only user-facing views stay. Views through the internal target group or a remote
				// target group of this pool are dropped before the volume is updated.
				if( !view.getTargetGroup().isInternalTargetGroup() && !syncReplicationHelperService.isRemoteTargetGroup(vol.getPoolName(), view.getTargetGroup())  )
					originalViews.add(view);
			}
			vol.setViewList(originalViews);
			volumeService.updateInternalAndRemoteViewsForSrcVolumeInSyncrep(vol);
		}
	}

	public void invokeCleanupSyncrepAtPartner(SyncReplicationConfig config) {

		logger.trace("Executing invokeCleanupSyncrepAtPartner config {} ",config);
		try {
			// The private cleanupSyncrepAtPartner is called by name through invoke. Renaming it or
			// changing its parameter types breaks this call. Any failure is logged and not
			// rethrown.
			invoke("cleanupSyncrepAtPartner", new Class<?>[] {SyncReplicationConfig.class}, 
					new Object[] { config }, null);

		} catch (Exception e) {
			logger.error("Unable to invoke CleanupSyncrepAtPartner for syncrep config : {}.",config,e);
		}

	}

	private void cleanupSyncrepAtPartner(SyncReplicationConfig config){

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(),config.getPartnerHostName());

		// A failure to create new GUIDs is rethrown and stops the cleanup. The deletion and
		// mapping cleanup below are only attempted after it succeeds, and their own failures are
		// only logged.
		try{
			service.createNewGUIDAtPartner(config);
		}catch (Exception e) {
			logger.error("calling createNewGUIDAtPartner failed - {}",e.getMessage());
			throw e;
		}

		try{
			service.deleteSyncReplicationConfigAtPartner(config.getPartnerPoolName(), 
					config);
		}catch(Exception e){
			logger.error("Unable to delete syncrep config {} in partner.",config);
		}

		try{
			service.cleanupInternalAndRemoteMappingsAtPartner(config.getPartnerPoolName(), config);
		}catch(Exception e){
			logger.error("Unable to cleanupInternalAndRemoteMappings for config {} in partner.",config);
		}

	}

	@Override
	@AutoForward
	public void createNewGUID(SyncReplicationConfig config){

		String poolName = config.getPartnerPoolName();
		// The config arrives from the peer, so its partner pool is the pool on this host. The
		// local copy is found there by the shared guid.
		SyncReplicationConfig localConfig = getSyncReplicationConfigByGuid(poolName, config.getGuid());
		List<Volume> localVolumeList = syncReplicationHelperService.getIncludedDatasetList(localConfig);
		for (Volume vol : localVolumeList){
			String zfsPath = localConfig.getPoolName() + "/Local/" + localConfig.getProjectName() + "/"
					+ vol.getName();
			logger.debug("volume {} delete lun {}" , vol , vol.getLuName());
			// The existing LU is deleted first, and a new one is created below for the same
			// dataset. The new LU name is written back into the dataset property afterwards.
			LibStmf.deleteLu(vol.getLuName(), false);


			Volume dVol = (Volume)subProjectService.getSubProject(zfsPath);
			ZFSObject zfsVol = libzfs.open(zfsPath);

			// Mark the volume to be skipped by import while its LUN is recreated
			zfsVol.setProperty("com.selsario.zebi:skip_import", "true");
			volumeService.createLUN(dVol, zfsVol, false, false);
			if(ZFSType.VOLUME != zfsVol.getType()) logger.trace("zfsVol.getType() is NOT VOLUME but instead is {}",zfsVol.getType());

			// The LU name stored on the dataset must follow the newly created LUN.
			zfsVol.setProperty("com.selsario.zebi:iscsi:volume", dVol.getLuName());

			// Allow the volume to be imported again
			zfsVol.setProperty("com.selsario.zebi:skip_import", "false");
			zfsVol.dispose();

			logger.info("volume {} new lun {}" , vol , dVol.getLuName());
		}
	}

	@Secured( "auth#" )
	@RemotingInclude
	public List<SyncRepPoolPairConfig> getPoolPairConfigForEdit(String targetHost){
		logger.debug("Getting pool pair config for updating network.");
		List<SyncRepPoolPairConfig> poolPairConfigs = new ArrayList<SyncRepPoolPairConfig> ();
		try{
			List<SyncRepPoolPairConfig> poolPairConfigList = getSyncRepPoolPairList(targetHost);
			Iterator<SyncRepPoolPairConfig> itr = poolPairConfigList.iterator();
			while(itr.hasNext()){
				SyncRepPoolPairConfig spp = itr.next();

				Map<String,List<String>> remoteToLocalMap = getHighSpeedConnectingIpInterface(spp.getLocalPoolName(),spp.getPartnerPoolName(),targetHost);

				List<String> remoteIpList = new ArrayList<String>();
				Set<String> localIpSet = new HashSet<String>(); 
				// Remote IPs become the partner list. Local IPs go through a set because several
				// remote IPs can map to the same local IP, so the local list has no duplicates and
				// no fixed order.
				for(String remoteIP : remoteToLocalMap.keySet()){
					remoteIpList.add(remoteIP);
					localIpSet.addAll(remoteToLocalMap.get(remoteIP));
				}


				spp.setAllLocalPoolFloatingIPList(new ArrayList<String>(localIpSet));
				spp.setAllPartnerPoolFloatingIPList(remoteIpList);
				poolPairConfigs.add(spp);
			}
			return poolPairConfigs;
		}catch(Exception e){
			logger.error("Unable to get pool pair config while updating the network settings.",e);
			// Any failure for any pool pair fails the whole call, and no partial list is returned.
			throw new SyncRepException("Unable to get pool pair config while updating the network settings.",e);
		}
	}

	private void updateSrgStatusToError(SyncReplicationConfig syncrepConfig, 
			String errMsg,
			SyncRepException.SyncRepErrorCode errCode){

		// The partner is updated before the local copy at both the dataset and the project level.
		// All datasets and the project get the same error code and messages.
		ISyncReplicationPartnerService service = getSyncRepPartnerService("", syncrepConfig.getPartnerHostName());
		SyncReplicationStatus projectStatus = syncrepConfig.getStatus();
		List<SyncReplicationStatus> lunLevelStatusList = syncrepConfig.getStatusList();

		for(SyncReplicationStatus status : lunLevelStatusList ){
			status.setCurrentState(SyncReplicationStatus.State.ERROR);
			status.setErrMsg(errMsg);

			status.setErrMsgForUser("Sync replication failed, possibly due to sync rep partner not reachable." +
					"Please contact to customer support.");
			status.setErrCode(errCode);
		}
		service.updateAllDatasetLevelStatusAtPartner(syncrepConfig.getPartnerPoolName(),lunLevelStatusList);
		syncReplicationHelperService.updateAllDatasetLevelStatus(syncrepConfig.getPoolName(), lunLevelStatusList);

		projectStatus.setCurrentState(SyncReplicationStatus.State.ERROR);
		projectStatus.setErrMsg(errMsg);
		projectStatus.setErrMsgForUser("Sync replication failed, possibly due to sync rep partner not reachable." +
				"Please contact to customer support.");
		projectStatus.setErrCode(errCode);
		service.updateProjectLevelStatusAtPartner(syncrepConfig.getPartnerPoolName(), projectStatus);
		syncReplicationHelperService.updateProjectLevelStatus(syncrepConfig.getPoolName(), projectStatus);


	}

	

	public void updateSrgStateToGivenState(SyncReplicationConfig syncrepConfig, SyncReplicationStatus.State state){

		SyncReplicationStatus projectStatus = syncrepConfig.getStatus();
		List<SyncReplicationStatus> lunLevelStatusList = syncrepConfig.getStatusList();

		for(SyncReplicationStatus status : lunLevelStatusList){
			status.setCurrentState(state);
		}
		// The local state is always written first.
		syncReplicationHelperService.updateAllDatasetLevelStatus(syncrepConfig.getPoolName(), lunLevelStatusList);

		projectStatus.setCurrentState(state);
		syncReplicationHelperService.updateProjectLevelStatus(syncrepConfig.getPoolName(), projectStatus);

		// The partner is not contacted for DOWN. For other states, a partner failure is only
		// logged, and the local update stands.
		if(state != SyncReplicationStatus.State.DOWN){
			try{
				ISyncReplicationPartnerService service = getSyncRepPartnerService("", syncrepConfig.getPartnerHostName());
				service.updateAllDatasetLevelStatusAtPartner(syncrepConfig.getPartnerPoolName(),lunLevelStatusList);
				service.updateProjectLevelStatusAtPartner(syncrepConfig.getPartnerPoolName(),projectStatus);
			}catch(Exception e){
				logger.error("Unable to update state {} for config {} to partner {}",state.getMessage(),syncrepConfig,syncrepConfig.getPartnerHostName());
			}
		}


	}

		public List<String> getLogicalHostnameListByPoolInPartner(String peerPoolName, String targetHost){

		List<String> peerIps =new ArrayList<String>();

		try{
			ISyncReplicationPartnerService service = getSyncRepPartnerService("", targetHost);
			peerIps = service.getLogicalHostnameListByPool(peerPoolName);
		}catch(Exception e){
			// On failure the empty list is returned, so callers cannot tell an unreachable peer
			// from a pool with no logical hostnames.
			logger.error("Unable to get logical hostnames from peer");
		}

		return peerIps;
	}	

	protected class PoolEventListener implements ServiceEventListener {

		public void onEvent(PoolEvent event) {

			Pool pool = (Pool) event.getSource();

			// Null pools and the "ZebiSystem" pool are ignored, and of the event types only ADDED
			// is acted on.
			if( null == pool 
					|| pool.getPoolName().equals("ZebiSystem")
					){ 
				return;
			}

			logger.debug("SyncReplicaiton Service received PoolEvent for {}.", event);

			switch (event.eventType) {
			case ADDED:
				syncrepGroupManagerService.processPoolAdded(pool.getPoolName());
				break;
			default:
				break;
			}

		}

	}

	public void addRemoteViews(String datasetName, ITView givenItView) {

		logger.info("Adding remote mappings for datasetName : "+datasetName);
		Volume vol = (Volume)subProjectService.getSubProject(datasetName);
		// The given view is added only to the in-memory list of the fetched volume here.
		vol.getViewList().add(givenItView);

		logger.info("All the local views : "+vol.getViewList()+" on vol : "+vol);

		String projectPath = vol.getPoolName() + "/Local/" + vol.getProjectName();
		Project p = projectService.getProject(projectPath);
		Volume partnerVol = null;

		SyncReplicationConfig config = getSyncReplicationConfigByGuid(p.getPoolName(), p.getGuid());
		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());

		String partnerVolPath = config.getPartnerDatasetPath(vol.getName());


		partnerVol = partnerService.getVolumeByPath(partnerVolPath);

		// Targets are copied in both directions before the partner adds the remote mappings that
		// use them.
		copyLocalTargetsOnPartner(config, vol);
		copyPartnerTargetsOnLocal(config, partnerVol);

		partnerService.addRemoteMappingsAtPartner(partnerVol,vol,config.getGuid());

		// The LUN number the partner assigned is copied back into the caller's view through
		// ITView.equals. If no equal view is found, givenItView keeps its number.
		for(ITView itView : partnerVol.getViewList()){

			if(itView.equals(givenItView)){
				givenItView.setLunNbr(itView.getLunNbr());
				break;
			}
		}
	}

	@Override
	@AutoForward
	public void addRemoteMappings(Volume localVol, Volume partnerVol, String configGuid) {

		SyncReplicationConfig config = getSyncReplicationConfigByGuid(localVol.getPoolName(), configGuid);
		// Local remote mappings are added before the partner's. A failure on the local side means
		// the partner side is not attempted.
		addRemoteMappingsOnLocalVolume(localVol, partnerVol, config);
		addRemoteMappingsOnPartnerVolume(localVol, partnerVol, config);

	}



	private void addRemoteMappingsOnLocalVolume(Volume localVol, Volume partnerVol, SyncReplicationConfig config) {

		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
		String arrayGuid = "";

		List<ITView> localViews = localVol.getViewList();
		List<ITView> localExternalViews = new ArrayList<ITView>();
		for(ITView localView: localViews)
			if( !localView.getTargetGroup().isInternalTargetGroup() && !syncReplicationHelperService.isRemoteTargetGroup(config.getPoolName(),localView.getTargetGroup())  )
				localExternalViews.add(localView);


		List<ITView> partnerExternalViews = new ArrayList<ITView>();
		for(ITView partnerView: partnerVol.getViewList()) {
			TargetGroup tg = partnerView.getTargetGroup();
			if( !tg.isInternalTargetGroup() && !partnerService.isRemoteTargetGroup(config.getPartnerPoolName(),tg)  )
				partnerExternalViews.add(partnerView);
		}

		//Fill HG and lun numbers of local volumne in Map
		Map<String, HashSet<Short>> hgLunNbrMap = new HashMap<String, HashSet<Short>>();

		for(ITView localView: localExternalViews) {
			String hgName = localView.getHostGroup().getHostGroupName();
			short lunNumber = localView.getLunNbr();
			if( hgLunNbrMap.containsKey(hgName) )
				hgLunNbrMap.get(hgName).add(lunNumber);
			else {
				HashSet<Short> set = new HashSet<Short>();
				set.add(lunNumber);
				hgLunNbrMap.put(hgName, set);
			}
		}


		Map<String, Boolean> remoteTgMap = new HashMap<String, Boolean>();
		//Get partner volume's external view.
		//Fill each external view's target group, and calculate remote target group by appending "-remote-"+arrayGuid
		//arrayGuid would be the partner's guid
		for(ITView partnerView: partnerExternalViews) {
			arrayGuid = partnerService.getManagementGuid();
			// Remote target group names are built from the partner's external target group plus
			// the partner's management guid. For example, "tg1" with guid "abc" becomes
			// "tg1-remote-abc". Because the map is keyed by this name, if two partner views share
			// a target group, the read-only flag of the last one wins.
			String tgName = partnerView.getTargetGroup().getTargetGroupName() + "-remote-"+arrayGuid;
			remoteTgMap.put(tgName, partnerView.getReadOnly());
		}

		//Doing cross product between HG map and remote TG map
		for(String hgName : hgLunNbrMap.keySet())
			for(Map.Entry<String, Boolean> entry : remoteTgMap.entrySet()){
				String tgName = entry.getKey();
				boolean readonly = entry.getValue().booleanValue();
				ITView remoteView = new ITView();
				HostGroup hg = new HostGroup();
				hg.setHostGroupName(hgName);
				TargetGroup remoteTg = new TargetGroup();
				remoteTg.setTargetGroupName(tgName);				
				remoteView.setHostGroup(hg);
				remoteView.setTargetGroup(remoteTg);
				remoteView.setReadOnly(readonly);

				// For making sure we are not overwriting the mapping that is already existing.
				// If lun nbrs are different, then also will be fine, since 'remoteView' and 'originalView' both will be different.
				if( !localViews.contains(remoteView)){

					// The suffix is cut back off to get the partner's own target group name. For
					// example, "tg1-remote-abc" gives "tg1", which is the name the partner knows.
					String remoteTgName = tgName.split("-remote")[0];

					// The LUN numbers this host group already uses on the local volume go to the
					// partner, which returns the number to use for the new view.
					Short lunNmbr = partnerService.getLunNumberPostValidationFrmPartner(config.getPartnerPoolName(), hgLunNbrMap.get(hgName), hgName, remoteTgName, readonly);
					remoteView.setLunNbr(lunNmbr);

					volumeService.addViewToVolume(remoteView, localVol, false);	
				}	


			}

	}

	private void addRemoteMappingsOnPartnerVolume(Volume localVol, Volume partnerVol, SyncReplicationConfig config) {

		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
		String arrayGuid = "";

		List<ITView> localViews = localVol.getViewList();
		List<ITView> localExternalViews = new ArrayList<ITView>();
		for(ITView localView: localViews)
			if( !localView.getTargetGroup().isInternalTargetGroup() && !syncReplicationHelperService.isRemoteTargetGroup(config.getPoolName(), localView.getTargetGroup())  )
				localExternalViews.add(localView);


		//Fill HG of partner volumne in Map
		List<ITView> partnerViews = partnerVol.getViewList();
		List<ITView> partnerExternalViews = new ArrayList<ITView>();
		for(ITView partnerView: partnerViews)
			if( !partnerView.getTargetGroup().isInternalTargetGroup() && !partnerService.isRemoteTargetGroup(config.getPartnerPoolName(), partnerView.getTargetGroup())  )
				partnerExternalViews.add(partnerView);


		// This mirrors the local side. Host groups come from the partner's external views, and
		// target groups come from local external views tagged with this cluster's management guid.
		Set<String> hgSet = new HashSet<String>();
		for(ITView view: partnerExternalViews) {
			String hgName = view.getHostGroup().getHostGroupName();
			hgSet.add(hgName);
		}

		Map<String, Boolean> remoteTgMap = new HashMap<String, Boolean>();
		//Calculate remote target group using Management guid and put in map		
		for(ITView localView: localExternalViews) {
			arrayGuid = clusterService.getManagementGuid();
			String tgName = localView.getTargetGroup().getTargetGroupName() + "-remote-"+arrayGuid;
			remoteTgMap.put(tgName, localView.getReadOnly());
		}

		//Doing cross product between HG map and remote TG map
		List<ITView> existingPartnerViews = partnerVol.getViewList();

		for(String hgName : hgSet) {
			for(Map.Entry<String, Boolean> entry : remoteTgMap.entrySet()){
				String tgName = entry.getKey();
				boolean readonly = entry.getValue().booleanValue();
				ITView remoteView = new ITView();
				HostGroup hg = new HostGroup();
				hg.setHostGroupName(hgName);
				TargetGroup remoteTg = new TargetGroup();
				remoteTg.setTargetGroupName(tgName);

				remoteView.setHostGroup(hg);
				remoteView.setTargetGroup(remoteTg);
				remoteView.setReadOnly(readonly);

				// For making sure we are not overwriting the mapping that is already existing.
				if( !existingPartnerViews.contains(remoteView)){

					// The LUN number is taken from the local view with the same host group and
					// target group. If no such view exists, remoteView keeps the ITView default.
					String localTgName = tgName.split("-remote")[0];
					for(ITView view : localViews){
						if( view.getHostGroup().getHostGroupName().equals(hgName)
								&& view.getTargetGroup().getTargetGroupName().equals(localTgName)){
							remoteView.setLunNbr(view.getLunNbr());
							break;
						}
					}

					// Add the remote mapping on the partner volume
					partnerService.addViewToVolumeAtPartner(remoteView, partnerVol);
				}
			}
		}

	}

	private void copyLocalTargetsOnPartner(SyncReplicationConfig config,
			Volume vol){
		copyLocalTargetsOnPartnerForVolume(config.getPartnerHostName(),vol);
	}

	private void copyPartnerTargetsOnLocal(SyncReplicationConfig config,
			Volume vol){

		copyPartnerTargetsOnLocalForVolume(config.getPartnerHostName(),vol);

	}

	private void copyLocalTargetsOnPartnerForVolume(String targetHost, Volume localVol) {

		logger.debug("Copying local targets on partner for volume : {}..",localVol);

		// With no target host there is no partner to copy to, so this is a no-op.
		if(StringUtils.isEmpty(targetHost))
			return;
		// Any protocol other than exactly "iSCSI" is handled as FC.
		if( localVol.getProtocol().equals("iSCSI")){

			final List<IscsiTarget> iscsiTargetList = iscsiService.getIscsiTargetListForVolume(localVol);
			createIscsiTargets(iscsiTargetList,false,targetHost);

		}else{

			List<FcHbaPort> fcTargetList = fcService.getNpivHbaPortListForVolume(localVol);
			// For FC, TPG ids are fetched and assigned before the targets are created. The two
			// copy directions pass opposite boolean flags to these helpers.
			Map<String,Integer> targetMap = getTpgIds(true,targetHost,fcTargetList);
			assignTpgIds(targetMap,false,targetHost);
			createFcTargets(fcTargetList,false,targetHost);

		}

	}


	private void copyPartnerTargetsOnLocalForVolume(String targetHost, Volume vol) {

		logger.debug("Copying partner targets on local for volume : {}..",vol);

		if(StringUtils.isEmpty(targetHost))
			return;

		Map<String,Integer> targetMap = new HashMap<String,Integer>();

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService("",targetHost);

		if( vol.getProtocol().equals("iSCSI")){

			List<IscsiTarget> iscsiTargetList = new ArrayList<IscsiTarget>();

			// Failure to read the partner's targets is wrapped and thrown before any local target
			// is created.
			try{
				iscsiTargetList = service.getIscsiTargetListForVolume(vol);
			}catch(Exception e ){
				throw new ZebiException("Unable to get the iSCSI target list from target host.",e);
			}

			createIscsiTargets(iscsiTargetList,true,targetHost);
		}else{

			List<FcHbaPort> fcTargetList = new ArrayList<FcHbaPort>();

			try{
				fcTargetList = service.getNpivHbaPortListForVolume(vol);
			}catch(Exception e){
				throw new ZebiException("Unable to get the FC target list from target host.",e);
			}

			targetMap = getTpgIds(false,targetHost,fcTargetList);
			assignTpgIds(targetMap,true,targetHost);
			createFcTargets(fcTargetList,true,targetHost);

		}

	}

}
