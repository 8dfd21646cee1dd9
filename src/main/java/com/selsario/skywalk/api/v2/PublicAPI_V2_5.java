/*
 * Adds a version 2.5 public API on top of the 2.4 implementation it extends, covering synchronous
 * replication setup, pool pairing, starting and stopping replication and its status, user and
 * group quotas on shares, and the SMB offline cache mode of a share. Each public method first
 * checks its input and the current configuration, then maps between the _V2_5 request and response
 * objects and the internal DTOs, and hands the work to the injected services. The replication
 * calls build on each other: a peer and quorum must exist before a pool pair can be set, and a
 * pool pair must exist before a project can start replicating. Most of them use only the first
 * entry of the partner and quorum lists. Failures surface as SyncRepException or ZebiException
 * carrying a user-facing message.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.nas.audit.service.AuditConfigHelper;
import com.selsario.skywalk.nas.audit.service.AuditConfigService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.localUserAccounts.service.LocalUserService;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.share.dto.SMBOfflineCacheMode;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.share.dto.UserGroupQuota;
import com.selsario.skywalk.syncreplication.dto.SyncRepPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.service.SyncRepException;
import com.selsario.skywalk.syncreplication.service.SyncReplicationHelperService;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * PublicAPI_V2_5 Implementation class
 * 
 *
 */
@Service("publicAPI_V2_5")
@Validated
public class PublicAPI_V2_5 extends PublicAPI_V2_4 implements IPublicAPI_V2_5 {

	
	/**
	 * Version strings reported through the overridden version getters below; the minor value is
	 * the last component of the full version.
	 */
	private static final String ZEBI_API_VERSION_VALUE = "2.5";
	private static final String ZEBI_API_MINOR_VERSION_VALUE = "5"; 
	
	/**
	 * Spring injects these services by field; no constructor sets them, so they are usable only on
	 * the container-managed bean, not on an instance created with new.
	 */
	@Autowired
	private SyncReplicationService syncRepService; 
	@Autowired
	private SyncReplicationHelperService syncReplicationHelperService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private SubProjectService subProjectService;
	@Autowired
	private LocalUserService localUserService;
	@Autowired
	private SMBService smbService;
	@Autowired
	private PoolService poolService;
	
	@Autowired
	private AuditConfigService auditConfigService;
	
	@Autowired
	private AuditConfigHelper auditConfigHelper;
	

	/*
	 * Zebi API version Methods 
	 * PublicAPI_v2_5
	 * 
	 */
	
	
	@Override 
	protected String getZebiAPIMinorVersionValue() {
		// Returns the literal "5", which equals ZEBI_API_MINOR_VERSION_VALUE, so both version
		// getters agree on 2.5.
		return "5"; 
	}

	@Override
	protected String getZebiAPIVersionValue() {
		return ZEBI_API_VERSION_VALUE;
	}
	
	
	/*
	 * Public APIs for Sync Replication
	 * PublicAPI_v2_5
	 * 
	 */
	
	
	@Override
	public void configureSyncReplicationSetUp(SyncReplicationPeerConfig_V2_5 peerConfig, SyncReplicationQuorumConfig_V2_5 quorumConfig) {
		// All five inputs are validated before any service is queried, so a bad request never
		// touches the stored replication configuration.
		if(StringUtil.isWhite(peerConfig.peerHostName)) {
			throw new SyncRepException("Peer hostname is not valid, null or empty name detected. Please enter a valid hostname for peer.");
		}
		if(StringUtil.isWhite(quorumConfig.quorumHostName)) {
			throw new SyncRepException("Quorum hostname is not valid, null or empty name detected. Please enter a valid hostname for quorum.");
		}
		if(StringUtil.isWhite(peerConfig.peerUserName)) {
			throw new SyncRepException("Peer username is not valid, null or empty name detected. Please enter a valid username for peer.");
		}
		if(StringUtil.isWhite(quorumConfig.passPhrase)) {
			throw new SyncRepException("Quorum passphrase is not valid, null or empty name detected. Please enter a valid passphrase for quorum.");
		}
		// Uses the password rule in StringUtil instead of a blank check, so the peer password may
		// be refused even when it is not empty.
		if(StringUtil.isInValidPassword(peerConfig.peerPassword)) {
			throw new SyncRepException("Enter a valid password for peer.");
		}
		List<SyncRepPartnerConfig> syncrepPartnerList = syncRepService.listSyncRepPartner();
		List<SyncRepQuorumConfig> syncrepQuorumList = syncRepService.listSyncRepQuorum();
		// Registration goes ahead only when neither a partner nor a quorum exists; setup is
		// all-or-nothing, and adding a second peer requires unconfiguring first.
		if(syncrepPartnerList.isEmpty() && syncrepQuorumList.isEmpty()){
			SyncRepPartnerConfig peer_Config = new SyncRepPartnerConfig(peerConfig.peerHostName, peerConfig.peerUserName, peerConfig.peerPassword);
			SyncRepQuorumConfig quorum_Config = new SyncRepQuorumConfig(quorumConfig.quorumHostName, quorumConfig.passPhrase, "");
			syncRepService.syncrepRegistration(peer_Config, quorum_Config);
		} else {
			// When both lists are non-empty, the partner error is reported, because it is tested
			// before the quorum.
			if(!syncrepPartnerList.isEmpty()) {
				throw new SyncRepException("The host '"+syncrepPartnerList.get(0).getPartnerHostName()+"' is already configured as synchronous replication peer. Please unconfigure to add new peer.");
			} else 	if(!syncrepQuorumList.isEmpty()) {
				throw new SyncRepException("The host '"+syncrepQuorumList.get(0).getHostName()+"' is already configured as quorum. Please unconfigure to add new quorum.");
			}
		}
	}

	@Override
	public void unconfigureSyncReplicationSetUp() {
		List<SyncRepPartnerConfig> syncrepPartnerList = syncRepService.listSyncRepPartner();
		if(syncrepPartnerList.isEmpty()){
			throw new SyncRepException("There is no host configured as synchronous replication peer to unconfigure.");
		}
		try {
			// Removal is keyed by the partner host name alone; any checked or unchecked failure is
			// wrapped so the caller gets one uniform message with the cause attached.
			syncRepService.deletePairConfiguration(syncrepPartnerList.get(0).getPartnerHostName());
		} catch (Exception e) {
			throw new ZebiException("Unable to unconfigure synchronous replication setup.", e);
		}
	}

	@Override
	public void setSyncReplicationPoolPairObjects(SyncReplicationPoolPairConfig_V2_5 poolPairConfig) {
		// Filled in step by step (quorum, partner, local host, pool pair) and saved in a single
		// savePoolPair call at the end, so a failed check leaves nothing half-saved.
		SyncRepPairConfig pairConfig = new SyncRepPairConfig();
		
		List<SyncRepQuorumConfig> syncrepQuorumList = syncRepService.listSyncRepQuorum();
		if(syncrepQuorumList.isEmpty()){
			throw new SyncRepException("Please configure quorum to set pool pair objects.");
		}
		SyncRepQuorumConfig quorum=syncrepQuorumList.get(0);
		pairConfig.setQuorumConfig(quorum);
		
		
		List<SyncRepPartnerConfig> syncrepPartnerList = syncRepService.listSyncRepPartner();
		if(syncrepPartnerList.isEmpty()){
			throw new SyncRepException("Please configure synchronous replication peer to set pool pair objects.");
		}
		SyncRepPartnerConfig partner = syncrepPartnerList.get(0);
		pairConfig.setSyncRepPartnerConfig(partner);
		
		// Both pool lists are fetched before the null checks, so an unreachable partner fails here
		// even when the local pool name is wrong.
		List<Pool> localPoolList = clusterService.getClusterPoolList(false, false);
		Pool localPool = getPoolByName(localPoolList, poolPairConfig.localPoolName);
		
		List<Pool> partnerPoolList = syncRepService.getPartnerLightPoolsList(syncrepPartnerList.get(0).getPartnerHostName());
		Pool peerPool = getPoolByName(partnerPoolList, poolPairConfig.peerPoolName);
		
		if(localPool == null) {
			throw new SyncRepException("Unable to set pool pair objects as the pool '"+poolPairConfig.localPoolName+"' does not exist.");
		}
		if(peerPool == null) {
			throw new SyncRepException("Unable to set pool pair objects as the pool '"+poolPairConfig.peerPoolName+"' does not exist.");
		}
		// The paired pools must carry identical flag values; a mismatch is treated as a difference
		// in pool type.
		if(localPool.getFlags() != peerPool.getFlags()){
			throw new SyncRepException("Unable to set pool pair objects as the local and peer pool types are not similar.");
		}
		// Checked on both sides: a pool may belong to only one pair, whether the existing pair was
		// recorded locally or on the partner.
		SyncRepPoolPairConfig config = syncReplicationHelperService.getSyncRepPoolPairByPoolName(poolPairConfig.localPoolName);
		if(config != null){
			throw new SyncRepException("Unable to set pool pair objects for '"+ poolPairConfig.localPoolName +"' as it has pool pair already configured.");
		}
		SyncRepPoolPairConfig configInPartner = syncRepService.getSyncRepPoolPairByPoolNameInPartner(poolPairConfig.peerPoolName, syncrepPartnerList.get(0).getPartnerHostName());
		if(configInPartner != null){
			throw new SyncRepException("Unable to set pool pair objects for '"+ poolPairConfig.peerPoolName +"' as it has pool pair already configured.");
		}
		
		List<String> localFloatingIPList = clusterService.getLogicalHostnameListByPool(poolPairConfig.localPoolName);
		// Every local address must be a floating IP already assigned to the local pool. The peer's
		// floating IPs are fetched only once the local addresses pass, which avoids a remote call
		// for a request that would fail anyway.
		if(!poolPairConfig.localNetworkAddresses.isEmpty()){
			for(String address : poolPairConfig.localNetworkAddresses){
				if(StringUtil.isEmpty(address)) {
					throw new SyncRepException("The given local network addresses is not valid, null or empty name detected. Please provide valid network addresses.");
				}
				if(! localFloatingIPList.contains(address)) {
					throw new SyncRepException("Unable to set pool pair objects as the given '"+address+"' is not configured as floating IP for '"+poolPairConfig.localPoolName+"'.");
				}
			}
			
			List<String> peerFloatingIPList = syncRepService.getLogicalHostnameListByPoolInPartner(poolPairConfig.peerPoolName, syncrepPartnerList.get(0).getPartnerHostName());
			
			if(!poolPairConfig.peerNetworkAddresses.isEmpty()){
				for(String address : poolPairConfig.peerNetworkAddresses){
					if(StringUtil.isEmpty(address)) {
						throw new SyncRepException("The given peer network addresses is not valid, null or empty name detected. Please provide valid network addresses.");
					}
					if(! peerFloatingIPList.contains(address)) {
						throw new SyncRepException("Unable to set pool pair objects as the given '"+address+"' is not configured as floating IP for '"+poolPairConfig.peerPoolName+"'.");
					}
				}
			} else {
				throw new SyncRepException("At least one peer network address is required to configure pool pair.");
			}
		} else {
			throw new SyncRepException("At least one local network address is required to configure pool pair.");
		}
		
		// The local side of the pair is identified by the array management address, not by a pool
		// floating IP.
		pairConfig.setLocalHostName(clusterService.getArrayManagementAddress());
		
		// Exactly one pool pair goes into each save; the list form only matches what
		// SyncRepPairConfig expects.
		List<SyncRepPoolPairConfig> poolPairList = new ArrayList<SyncRepPoolPairConfig>();
		SyncRepPoolPairConfig poolPair= new SyncRepPoolPairConfig();
		poolPair.setLocalPoolName(poolPairConfig.localPoolName);
		poolPair.setPartnerPoolName(poolPairConfig.peerPoolName);
		poolPair.setLocalPoolFloatingIPList(poolPairConfig.localNetworkAddresses);
		poolPair.setPartnerPoolFloatingIPList(poolPairConfig.peerNetworkAddresses);
		poolPair.setPartnerHostName(syncrepPartnerList.get(0).getPartnerHostName());
		
		poolPairList.add(poolPair);
		pairConfig.setSyncRepPoolPairConfig(poolPairList);
		
		syncRepService.savePoolPair(pairConfig);
	}
	
	/**
	 * Returns the first pool whose name matches exactly and case-sensitively, or null. A null
	 * poolName matches nothing, so the caller reports it as a missing pool.
	 */
	private Pool getPoolByName(List<Pool> poolList, String poolName){
		Pool pool = null ;
		for(Pool p : poolList){
			if(p.getPoolName().equals(poolName)){
				pool = p;
				break;
			}
		}
		return pool;
	}
 
	/**
	 * Returns an empty array, not null, when the partner exists but no pool pairs are stored.
	 */
	@Override
	public SyncReplicationPoolPairConfig_V2_5[] getSyncReplicationPoolPairObjects() {
		List<SyncReplicationPoolPairConfig_V2_5> poolPairList = new ArrayList<SyncReplicationPoolPairConfig_V2_5>();
		List<SyncRepPartnerConfig> syncrepPartnerList = syncRepService.listSyncRepPartner();
		if(syncrepPartnerList.isEmpty()){
			throw new SyncRepException("Please configure synchronous replication setup to get pool pair objects.");
		}
		List<SyncRepPoolPairConfig> confList = syncRepService.getSyncRepPoolPairList(syncrepPartnerList.get(0).getPartnerHostName());
		for(SyncRepPoolPairConfig conf : confList){
			SyncReplicationPoolPairConfig_V2_5 s = new SyncReplicationPoolPairConfig_V2_5();
			s.localPoolName = conf.getLocalPoolName();
			s.peerPoolName = conf.getPartnerPoolName();
			s.localNetworkAddresses = conf.getLocalPoolFloatingIPList();
			s.peerNetworkAddresses = conf.getPartnerPoolFloatingIPList();
			
			poolPairList.add(s);
		}
		// Passing a zero-length array lets toArray allocate a result of exactly the right size.
		return poolPairList.toArray(new SyncReplicationPoolPairConfig_V2_5[0]);
	}

	@Override
	public SyncReplicationSetUp_V2_5 getSyncReplicationSetUp() {
		// The peer is checked before the quorum, so with neither configured the peer message wins.
		List<SyncRepPartnerConfig> syncrepPartnerList = syncRepService.listSyncRepPartner();
		if(syncrepPartnerList.isEmpty()){
			throw new SyncRepException("Synchronous replication peer is not configured.");
		}
		
		List<SyncRepQuorumConfig> syncrepQuorumList = syncRepService.listSyncRepQuorum();
		if(syncrepQuorumList.isEmpty()){
			throw new SyncRepException("Synchronous replication quorum is not configured.");
		}
		
		SyncReplicationSetUp_V2_5 pairConf_V2_5 =  new SyncReplicationSetUp_V2_5();
		// The local host name is read live from the cluster rather than from the stored pair, so
		// it follows changes to the management address.
		pairConf_V2_5.localHostName = clusterService.getArrayManagementAddress();
		pairConf_V2_5.peerHostName = syncrepPartnerList.get(0).getPartnerHostName();
		pairConf_V2_5.quorumHostName = syncrepQuorumList.get(0).getHostName();
		return pairConf_V2_5;
		
	}

	@Override
	public void startSyncReplication(String projectPath) {
		DatasetPath dp = new DatasetPath(projectPath);
		// Only a project-level path is accepted here; a share or sub-project path is rejected
		// before any lookup.
		if(!dp.isProject()) {
			throw new SyncRepException("Unable to start synchronous replication as the given path is invalid. Please provide valid project path to start synchronous replication.");
		}
		Project p = projectService.getProject(dp.getProjectPath());
		if(p == null) {
			throw new SyncRepException("Unable to start synchronous replication as the project does not exist.");
		}
		List<SyncRepPartnerConfig> syncrepPartnerList = syncRepService.listSyncRepPartner();
		if(syncrepPartnerList.isEmpty()){
			throw new SyncRepException("Unable to start synchronous replication as synchronous replication peer is not configured. Please configure synchronous replication setup to start sync replication.");
		}
		
		List<SyncRepQuorumConfig> syncrepQuorumList = syncRepService.listSyncRepQuorum();
		if(syncrepQuorumList.isEmpty() ){
			throw new SyncRepException("Unable to start synchronous replication as the quorum is not configured. Please configure synchronous replication setup to start synchronous replication.");
		}
		
		// Guard order: project exists, peer, quorum, at least one pool pair, no existing
		// replication for this project's GUID, and finally the stored pair configuration. Each
		// failure names the missing step.
		List<SyncRepPoolPairConfig> poolPairList = syncRepService.getSyncRepPoolPairList(syncrepPartnerList.get(0).getPartnerHostName());
		if(poolPairList.isEmpty()) {
			throw new SyncRepException("Unable to start synchronous replication as the pool pair is not configured. Please configure pool pair to start synchronous replication.");
		}
		
		// Existing replication is found by pool name plus project GUID, so a project that was
		// renamed is still detected.
		SyncReplicationConfig conf = syncRepService.getSyncReplicationConfigByGuid(dp.getPoolName(), p.getGuid());
		if(conf != null) {
			throw new SyncRepException("Unable to start synchronous replication as the project has synchronous replication already configured.");
		}
		
		SyncRepPairConfig pairConf = syncRepService.getSyncRepPairConfiguration();
		if(pairConf == null) {
			throw new SyncRepException("Unable to start synchronous replication as the pair configuration does not exists. Please configure synchronous replication setup and pool pair to start synchronous replication.");
		}
		
		SyncReplicationConfig config = new SyncReplicationConfig();
		config.setSyncRepPairConfig(pairConf);
		config.setPoolName(dp.getPoolName());
		config.setProjectName(dp.getProjectName());
		config.setPartnerHostName(pairConf.getSyncRepPartnerConfig().getPartnerHostName());
		
		String peerPoolName =  null; 
		// There is no break, so if several pairs share this local pool the last one wins; a pool
		// with no pair leaves peerPoolName null and is rejected below.
		for(SyncRepPoolPairConfig poolPair: pairConf.getSyncRepPoolPairConfig()){
    		if(poolPair.getLocalPoolName().equals(dp.getPoolName())){
    			peerPoolName = poolPair.getPartnerPoolName();
    		}
    	}
		if(peerPoolName == null) {
			throw new SyncRepException("Unable to start synchronous replication as the pool pair is not configured for the pool '"+dp.getPoolName()+"'. Please configure pool pair to start synchronous replication.");
		}
		config.setGuid(p.getGuid());
		config.setPartnerPoolName(peerPoolName);
		// The peer project takes the same name as the local project; only the pool name is
		// translated through the pair.
		config.setPartnerProjectName(dp.getProjectName());
		try {
			syncRepService.startSyncReplication(config);
		} catch (Exception e) {
			throw new SyncRepException("Unable to start synchronous replication on project : "+dp.getProjectPath(), e);
		}
	}

	@Override
	public void stopSyncReplication(String projectPath) {
		// Stopping needs only the project and its replication config; it does not check that the
		// peer, quorum or pool pair still exist.
		DatasetPath dp = new DatasetPath(projectPath);
		if(!dp.isProject()) {
			throw new SyncRepException("Unable to stop synchronous replication as the path is invalid. Please provide valid project path to stop synchronous replication.");
		}
		Project p = projectService.getProject(dp.getProjectPath());
		if(p == null) {
			throw new SyncRepException("Unable to stop synchronous replication as the project does not exist.");
		}
				
		SyncReplicationConfig conf = syncRepService.getSyncReplicationConfigByGuid(dp.getPoolName(), p.getGuid());
		if(conf == null) {
			throw new SyncRepException("Unable to stop synchronous replication as the synchronous replication configuration does not exist for the project.");
		}
		
		try {
			// deleteSyncReplication works on an array, so the single config is wrapped in one; the
			// two false flags are passed through unchanged.
			SyncReplicationConfig[] syncRepArray = {conf};
			syncRepService.deleteSyncReplication(syncRepArray, false, false);
		} catch (Exception e) {
			throw new SyncRepException("Unable to stop synchronous replication on project : "+dp.getProjectPath(), e);
		}
		
	}

	@Override
	public SyncReplicationStatus_V2_5 getSyncReplicationStatus(String path) {
		
		
		// Unlike start and stop, any dataset path is accepted: a project path reports the project
		// state, and a deeper path reports the state of that dataset.
		DatasetPath dp = new DatasetPath(path);
		
		Project p = projectService.getProject(dp.getProjectPath());
		if(p == null){
			throw new SyncRepException("Unable to get synchronous replication status as the project does not exist.");
		}		
		
		// The project is looked up before the dataset, so a missing project gives the project
		// message even when the dataset path is also wrong.
		if(!projectService.dataSetPathExists(dp.getDatasetPath())){
			throw new SyncRepException("Unable to get synchronous replication status as the dataset does not exist.");
		}
		
		SyncReplicationConfig conf = syncRepService.getSyncReplicationConfigByGuid(dp.getPoolName(), p.getGuid());
		if(conf == null) {
			throw new SyncRepException("Unable to get synchronous replication as the synchronous replication configuration does not exist for the project.");
		}
		SyncReplicationStatus_V2_5 status_V2_5 =  new SyncReplicationStatus_V2_5();
		
		// Active and standby are swapped when this side is not active; for example, with local A
		// and partner B, an inactive config reports B as active and A as standby.
		if(conf.isActive()){
			status_V2_5.activeHost = conf.getSyncRepPairConfig().getLocalHostName();
			status_V2_5.standbyHost = conf.getPartnerHostName();
		} else {
			status_V2_5.activeHost = conf.getPartnerHostName();
			status_V2_5.standbyHost = conf.getSyncRepPairConfig().getLocalHostName();
		}
		
		if(dp.isProject()){
			status_V2_5.currentState = conf.getStatus().getCurrentState().name();
		} else {
			// The last status whose base dataset equals the path sets the state; if none matches,
			// currentState is left unset and the result still returns the hosts.
			for(SyncReplicationStatus status : conf.getStatusList()){
				if(status.getBaseDataSetName().equals(dp.getDatasetPath())) {
					status_V2_5.currentState = status.getCurrentState().name();
				}
			}
		}
		return status_V2_5;
	}
	
	
	/*
	 * Quota Management APIs
	 * PublicAPI_v2_5
	 * 
	 */
	
	private void checkValidityOfShare(String datasetPath) {
		// A null path is rejected first so the split below cannot fail.
		if (datasetPath == null) {
			throw new ZebiException("Dataset path is not valid for Share: " + datasetPath, ZebiErrorCode.EZEBI_INVALID_ARGUMENT,
					"Dataset path for Share is not correct, make sure the path points to the specific Share");
		}
		// split drops trailing empty strings, so "p1/p2/p3/s1" gives 4 parts and goes on to the
		// lookup, while "p1/p2/p3" and "p1/p2/p3/" give 3 and fall through to the invalid-path
		// error. A leading slash adds an empty first part.
		if ((datasetPath.split("/").length >= 4)) {
			//ok so we are aware that project is atleast 3 componenets, so we have at least one component for sublevel project or share. 
			SubProject subProject = subProjectService.getSubProject(datasetPath);
			// The path must resolve to an existing sub-project, and that sub-project must be a
			// Share; any other sub-project type is an invalid argument.
			if (subProject == null) throw new ZebiException("Cannot find the specified share '" + datasetPath + "'.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
			if (subProject instanceof Share == false) throw new ZebiException(String.format("%s is not a share.", datasetPath), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			return; 
		}
		throw new ZebiException("Dataset path is not valid for Share: " + datasetPath, ZebiErrorCode.EZEBI_INVALID_ARGUMENT,
				"Dataset path for Share is not correct, make sure the path points to the specific Share");
	}
	
	@Override
	public List<UserGroupQuota_V2_5> getUserAndGroupQuotaList(String datasetPath) {
		//basic check valid datasetPath 
		this.checkValidityOfShare(datasetPath);
		
		// Copies each quota field by field into the API type; an empty service list gives an empty
		// result.
		List<UserGroupQuota_V2_5> userGroupQuotaV2List = new ArrayList<>();
		List<UserGroupQuota> userGroupQuotaList =subProjectService.getUserAndGroupQuotaList(datasetPath) ;
		
		for (UserGroupQuota quota : userGroupQuotaList) {
			UserGroupQuota_V2_5 quotaV2 = new UserGroupQuota_V2_5();
			quotaV2.name = quota.getName();
			quotaV2.quota = quota.getQuota(); 
			quotaV2.quotaMetric = quota.getQuotaMetric();
			quotaV2.quotaType = quota.getQuotaType(); 
			quotaV2.usedSize = quota.getUsedSize();
			userGroupQuotaV2List.add(quotaV2);
		}
		return userGroupQuotaV2List;
	}

	
	@Override
	public void removeUserQuota(String datasetPath, String name) {
		
		//basic check valid datasetPath 
		this.checkValidityOfShare(datasetPath);
		
		// The caller's name is first converted to its absolute quota form, and that form is
		// matched against the names returned by the script, so callers may pass the short name.
		// The error message still shows the name as given.
		String quotaName = subProjectService.getAbsoluteQuotaName(UserGroupQuota.Type.user, name);
		List<UserGroupQuota> quotaList = localUserService.getUserQuotaFromScript(datasetPath);
		boolean quotaExists = quotaList.stream().anyMatch(e -> e.getName().equals(quotaName));
		if (quotaExists) {
			// A new quota carrying only the name and type is enough to identify the entry to
			// remove; limit and metric are not needed.
			UserGroupQuota quota = new UserGroupQuota(); 
			quota.setName(quotaName);
			quota.setQuotaType(UserGroupQuota.Type.user); 
			subProjectService.removeUserGroupQuota(datasetPath, quota); 
		} else {
			throw new ZebiException("User quota: '" + name + "' does not exists for given share '" + datasetPath + "'");
		}
	
		return;
	}
	
	@Override
	public void removeGroupQuota(String datasetPath, String name) {

		//basic check valid datasetPath 
		this.checkValidityOfShare(datasetPath);
		
		// Same flow as removeUserQuota, but with the group type and the group quota listing from
		// the script.
		String quotaName = subProjectService.getAbsoluteQuotaName(UserGroupQuota.Type.group, name);
		List<UserGroupQuota> quotaList = localUserService.getGroupQuotaFromScript(datasetPath);
		boolean quotaExists = quotaList.stream().anyMatch(e -> e.getName().equals(quotaName));
		if (quotaExists) {
			UserGroupQuota quota = new UserGroupQuota(); 
			quota.setName(quotaName);
			quota.setQuotaType(UserGroupQuota.Type.group); 
			subProjectService.removeUserGroupQuota(datasetPath, quota); 
		} else {
			throw new ZebiException("Group quota:'" +name+ "' does not exists for given share '" + datasetPath + "'");
		}

		return;
	}


	@Override
	public void setUserGroupQuota(String datasetPath, UserGroupQuota_V2_5 quotaV2) {
		//basic check valid datasetPath 
		this.checkValidityOfShare(datasetPath);
		
		// The path is validated before the quota, so a null quota on a bad path reports the path
		// error.
		if (quotaV2 == null) throw new ZebiException("Quota is not defined", ZebiErrorCode.EZEBI_INVALID_ARGUMENT); 
		
		// Only name, type, quota and metric come from the request; the fifth constructor argument
		// is always 0.0, whatever usedSize the caller sent.
		UserGroupQuota quota = new UserGroupQuota(quotaV2.name, quotaV2.quotaType, quotaV2.quota, quotaV2.quotaMetric, 0.0); 
		
		subProjectService.setUserGroupQuota(datasetPath, quota); 
		return; 
	}


	@Override
	public void setSMBOfflineCacheMode(String datasetPath, com.selsario.skywalk.share.dto.SMBOfflineCacheMode mode) {
		
		// Checks run in this order: the share's SMB flag, then whether SMB3 is enabled
		// service-wide, then the share purpose. The mode is only changed and saved after all three
		// pass.
		Share share = getShareFromDatasetPath(datasetPath); 
		if (share.isSMBEnabled() == false) throw new ZebiException("SMB sharing is not enabled for the specified share '" + datasetPath + "'." , ZebiErrorCode.EZEBI_INVALID_ARGUMENT , "SMB sharing is not enabled on the specified dataset. Please enable SMB sharing on the dataset and then try the operation again.");
		
		if (smbService.isSMB3Enabled() == false) throw new ZebiException("SMB3 is not enabled." , ZebiErrorCode.EZEBI_INVALID_ARGUMENT , "SMB3 is not enabled. Please switch to SMB3 and then try the operation again.");
		
		boolean isOperationAllowedForPurpose = false; 
		
		// The match is exact and case-sensitive: "custom" and "Autohome" are allowed, while
		// "Custom" or any purpose not listed leaves the flag false and is refused.
		switch (share.getPurpose()) {
		case "custom_backup": 
		case "custom_file_sharing" : 
		case "Autohome" : 
		case "custom":  
			isOperationAllowedForPurpose = true; 
			break;
		}
		
		if (!isOperationAllowedForPurpose) throw new ZebiException("Operation is not allowed for given share purpose = " + share.getPurpose(), ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
		//ok, the share is valid! now set the offline mode and save it
		
		share.setSmbOfflineCacheMode(mode);
		
		// Saves the share's CIFS properties, which persists the mode just set on it.
		subProjectService.saveCIFSPropertiesOfShare(share);
		return; 
	}


	@Override
	public com.selsario.skywalk.share.dto.SMBOfflineCacheMode getSMBOfflineCacheMode(String datasetPath) {
		// Reading the mode needs no SMB, SMB3 or purpose check; it returns whatever the share
		// currently holds.
		Share share = getShareFromDatasetPath(datasetPath);
		return share.getSmbOfflineCacheMode();
	}
}
