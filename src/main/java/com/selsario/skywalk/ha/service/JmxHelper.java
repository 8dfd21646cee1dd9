package com.selsario.skywalk.ha.service;

import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.PeerServiceHelper;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.jmx.service.IJmxTrustService;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServer;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.jmx.service.TrustService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.replication.dao.ReplicationPartnerDao;
import com.selsario.skywalk.replication.dto.ReplicationPartnerHost;
import com.selsario.skywalk.replication.service.ITargetHostHelper;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.replication.service.TargetHostHelper;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.system.dao.SystemPropertyDao;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("jmxHelper")
public class JmxHelper {
	/**
	 * Supplies peer JMX servers, opened either with a username and password or with
	 * machine-account authentication.
	 */
	@Autowired protected PeerZebiJmxServerManager manager;
	/**
	 * Trust service of this array; it stores accounts and keys on the local side of each trust
	 * pair.
	 */
	@Autowired protected TrustService localTrustService;
	@Autowired private InetAddressService inetAddressService;
	@Autowired private PeerServiceHelper peerServiceHelper;
	@Autowired private SystemPropertyDao systemPropertyDao;
	@Autowired private SystemInfoService systemInfoService;
	@Autowired private ClusterService clusterService;
	@Autowired protected NetworkService networkService;
	@Autowired private HAService haService;
	@Autowired private MachineAccountDao machineAccountDao;
	@Autowired private ReplicationPartnerDao replicationPartnerDao;
	@Autowired private TargetHostHelper localTargetHostHelper;
	@Autowired public CCRService ccrService;
	
	/**
	 * Number of the local controller, "0" or "1", which decides which clmgmt0 address counts as
	 * local.
	 */
	@Value("${appliance.controller.no}")
	private String haLocalControllerNo;

	/**
	 * Address of controller 0's clmgmt0 interface.
	 */
	@Value("${appliance.ha.c0.clmgmt0}")
	private String haC0Clmgmt0;
	
	/**
	 * Address of controller 1's clmgmt0 interface.
	 */
	@Value("${appliance.ha.c1.clmgmt0}")
	private String haC1Clmgmt0;
	
	@Logging
    protected Logger logger;

	/**
	 * Get the correct hostname/ip address to be used in the JMX call. Each controller
	 * has a unique hostname/ip address for the clmgmt0 interface.
	 * @param local do we need to return the host address for local controller or remote controller.
	 * @return HA - Local/Remote hostname/ip address.
	 */
	public String getHAJmxHostAddress(boolean local) {
		String hostname = null;
		// On controller "0", local gives c0 and remote gives c1; on controller "1", local gives c1
		// and remote gives c0. Any other controller number falls through to c0 whether or not
		// local is set.
		if((haLocalControllerNo.equals("0")  && !local) || (haLocalControllerNo.equals("1") && local)) {
			hostname = haC1Clmgmt0;
		} else {
			hostname = haC0Clmgmt0;
		}
		return hostname;
	}

	public SystemHost getTargetSystemHost(String username, String password, String targetHostAddress) {
		// Opens the target's JMX server with the given credentials, so this works before any
		// machine trust exists.
		PeerZebiJmxServer server = manager.getOpenZebiJmxServer(targetHostAddress);
		IJmxTrustService jmxTrustService = server.getJmxTrustService();
		return jmxTrustService.getTargetSystemHost(username, password, targetHostAddress);
	}
	
	public ZebiInfo getTargetSystemInfo(String username, String password, String targetHostAddress) {
		// Same credential-based path as getTargetSystemHost, but returns the target's system info.
		PeerZebiJmxServer server = manager.getOpenZebiJmxServer(targetHostAddress);
		IJmxTrustService jmxTrustService = server.getJmxTrustService();
		return jmxTrustService.getTargetSystemInfo(username, password, targetHostAddress);
	}
	
	// This can be used only to communicate between the two controllers in 
	// an HA even when the Machine Trust is not establised. Note this should
	// only be used in HA
	public void requestMachineTrustBetweenHA(String username, String password, String targetHost) {
		PeerZebiJmxServer server = manager.getOpenZebiJmxServer(targetHost);
		IJmxTrustService jmxTrustService = server.getJmxTrustService();
		// Host name, GUID and credential name all use the same reserved value, so both controllers
		// end up holding one matching account.
		String sharedPeerHostName = "account_reserved_for_zebi_ha";
		String sharedPeerHostGuid = "account_reserved_for_zebi_ha";
		String sharedCredentialName = "account_reserved_for_zebi_ha";
		String sharedCredentialPassword = localTrustService.generateSharedKey("");

		// The remote side is told about the new key first. The key is then added and trusted
		// locally, and finally the remote side grants trust under the same name, key and host
		// identity.
		jmxTrustService.requestMachineTrust(username, password, sharedCredentialPassword, sharedCredentialName, targetHost);
		localTrustService.addMachine(sharedCredentialName, sharedCredentialPassword, sharedPeerHostName, sharedPeerHostGuid);
		localTrustService.trustMachine(sharedCredentialName, sharedCredentialPassword, false);
		jmxTrustService.grantMachineTrust(username, password, sharedCredentialName, sharedCredentialPassword, sharedPeerHostName, sharedPeerHostGuid);
	}
	
	/**
	 * Request machine trust.
	 * 
	 * In the UI initiate machine trust, the target's info is from UI.
	 */
	public void requestMachineTrust(String username, String password, String targetHost, ZebiInfo zebiInfo) {
		PeerZebiJmxServer server = manager.getOpenZebiJmxServer(targetHost);
		IJmxTrustService jmxTrustService = server.getJmxTrustService();
		String myHostId = clusterService.getManagementGuid();
		// The id joins the local management GUID with the target host. A target reached by two
		// different addresses therefore gets two different machine ids.
		String myMachineId = myHostId + "-" + targetHost.replace(".", "_");
		logger.debug("Using machine id='{}' to request machine trust.", myMachineId);
		Map<String, String> map = jmxTrustService.requestMachineTruest(username, password, myMachineId, targetHost);
		
		// Registration runs only when the caller passes target info. Any failure stops the method
		// before an account is saved locally.
		if( zebiInfo != null ) {
			try {
				jmxTrustService.registerSource(zebiInfo, username);
			} catch(Exception e ) {
				// ZebiExceptions pass through unchanged. Every other failure is logged and
				// replaced by a ZebiException that says the versions are incompatible.
				if( e instanceof ZebiException) {
					throw (ZebiException)e;
				}
				String msg = "Target "+systemInfoService.getArrayOSName()+" version is not compatible to replicate.";
				logger.error(msg, e);
				throw new ZebiException(msg);
			}
		}
		// Saved last, so the local account only exists once the remote request and any
		// registration have succeeded.
		saveMachineAccount(map, myMachineId, targetHost);
	}
	
	/**
	 * update machine trust on the target but if already exists on the target ie...guid is same then dont recreate just update partner info
	 * @param peerArrayGuid guid of the peer array
	 * @param targetHost This is the hostname or IP address.
	 */
	public void updateMachineTrust(String peerArrayGuid, String targetHost) {
			MachineAccount dbMachineAccount = machineAccountDao.findByPeer(targetHost);
			// A new account is made when none is stored for this host, when the stored one has an
			// empty peer GUID, or when its GUID differs from peerArrayGuid. A matching account is
			// kept and only partner info is refreshed.
			if( dbMachineAccount == null || StringUtil.isEmpty(dbMachineAccount.getPeerHostId()) || !dbMachineAccount.getPeerHostId().equals(peerArrayGuid)){
				String myguid = clusterService.getManagementGuid();
				String myMachineId = myguid + "-" + targetHost.replace(".", "_");
				logger.debug("Using machine id='{}' to request machine trust.", myMachineId);
				// The helper resolves the host through any account already stored for this GUID,
				// which may reach the array by another address.
				ITargetHostHelper targetHostHelper = getTargetMachineHelper(peerArrayGuid, targetHost);
				Map<String, String> map = targetHostHelper.createSourceUserAccount(myMachineId);				
				
				saveMachineAccount(map, myMachineId, targetHost);
			}
			
			//update partner host info
			logger.debug("update partner host table  for peer array:{}  guid:{}.", targetHost, peerArrayGuid );
			// Looked up again after the possible save, so a freshly stored account for this GUID
			// now decides which host is used.
			ITargetHostHelper targetHostHelper = getTargetMachineHelper(peerArrayGuid, targetHost);
			ReplicationPartnerHost partnerHost = targetHostHelper.getPartnerHostInfo();
			// The stored partner entry is forced to the address the caller used, whatever host the
			// target reports.
			partnerHost.setPeerHost(targetHost);
			replicationPartnerDao.update(partnerHost);
			// Runs after the DAO update so the partner-host table sent through CCR holds the new
			// row.
			syncReplicationPartnerToCCR();
			//update source info in target table
			logger.debug("update source info in target's partner host table for target array:{}  guid:{}.", targetHost, peerArrayGuid );
			// Completes the two-way exchange: the target's partner table gets this array's partner
			// info.
			targetHostHelper.updateSourceInfo(localTargetHostHelper.getPartnerHostInfo());
	}
	
	
    /**
     * Create machine trust if one does not already exist.
     * 
     * @param targetHost hostname or IP address of the target
     */
    public void createMachineTrustForTarget(String targetHost) {
        logger.info("createMachineTrustForTarget targetHost={}.", targetHost);
        ITargetHostHelper targetHostHelper = getTargetMachineHelper(targetHost);
        String targetPeerGuid = targetHostHelper.getZebiUUID();
        String myHostIp = clusterService.getArrayManagementAddress();
        String machineId = targetPeerGuid+"-"+myHostIp.replace(".", "_");
        logger.info("Using my machine id='{}' to request machine trust.", machineId);
        
        // If a machine trust already exists, just return.
        UserAccount account = localTrustService.findUserAccountForMachineId(machineId);
        // An existing local user account for this id means trust was already set up, so nothing is
        // sent to the target.
        if (account != null) {
            logger.info("user account already exist for the machine {}", targetHost);
            return;
        }
        // Creates the local side and returns its key under "shared_key". That key is then sent to
        // the target inside an account that describes this array.
        Map<String, String> map = localTrustService.trustMachine(machineId, true);
        String mySecret = map.get("shared_key");
        MachineAccount myMachineAccount = buildMachineAccount(mySecret, machineId);
        //update my infor to nextTargetHost using target machine account
        targetHostHelper.updateMachineAccount(myMachineAccount);
    }
	
	/**
	 * Setup the machine trust between the next source and the target, so no UI operation
	 *   is needed to create machine trust for the next cascading "hop".
	 * @param targetHost hostname or IP address of the target
	 * @param nextSourceHost hostname or IP address of the next source
	 */
	public void setupMachineTrustBetweenSourceTarget(String targetHost, String nextSourceHost) {
		logger.info("createMachineTrustForTarget targetHost={} and nextSourceHost={}.", targetHost, nextSourceHost);
		ITargetHostHelper sourceHostHelper = getTargetMachineHelper(nextSourceHost);
		ITargetHostHelper targetHostHelper = getTargetMachineHelper(targetHost);
		targetHostHelper.getZebiUUID(); 
		String nextSourceHostUUID = sourceHostHelper.getZebiUUID(); 
		
		// The id is the next source's UUID plus the target host, and is created on the target for
		// the next source to use.
		String nextSourceMachineId = nextSourceHostUUID+"-"+targetHost.replace(".", "_");
		logger.info("Using target machine id='{}' to request machine trust.", nextSourceMachineId);		
		// If a machine trust already exists, just return.
		if (targetHostHelper.findUserAccountForMachineId(nextSourceMachineId) != null) {
		    logger.info("user account already exist for the machineId:{} on target:{}", nextSourceMachineId, targetHost);
		    return;
		}
		
		// Returns the key and the target's identity fields. The same map keys are read in
		// saveMachineAccount.
		Map<String, String> map = targetHostHelper.createSourceUserAccount(nextSourceMachineId);				
		
		String sharedKey = map.get("shared_key");				
		String targetGuid = map.get("target_id");
		String zebiHostname = map.get("zebi_hostname");
		String zebiMgmtKey = map.get("zebi_serialkey");
		String zebiVersion = map.get("zebi_version");
		String zebiModel = map.get("zebi_model");
		
		MachineAccount machineAccount = new MachineAccount();
		machineAccount.setEnabled(true);
		machineAccount.setMyHostName(nextSourceMachineId);
		machineAccount.setPeerHostName(targetHost);
		machineAccount.setPeerHostId(targetGuid);
		machineAccount.setSharedKey(sharedKey);
		machineAccount.setPeerZebiName(zebiHostname);
		machineAccount.setPeerZebiSerialKey(zebiMgmtKey);
		machineAccount.setZebiVersion(zebiVersion);
		machineAccount.setModelNumber(zebiModel);
		machineAccount.setSharedKey(sharedKey);
		// Stored on the next source, so that array can log in to the target with
		// nextSourceMachineId and the shared key without any UI step.
		sourceHostHelper.updateMachineAccount(machineAccount);
	}
	
	/**
	 * Turns the target's reply into a local machine account. A key missing from the map leaves
	 * that field null.
	 */
	private void saveMachineAccount(Map<String, String> map, String myMachineId, String targetHost) {
		String mySecret = map.get("shared_key");				
		String targetGuid = map.get("target_id");
		String zebiHostname = map.get("zebi_hostname");
		String zebiMgmtKey = map.get("zebi_serialkey");
		String zebiVersion = map.get("zebi_version");
		String zebiModel = map.get("zebi_model");
		
		MachineAccount machineAccount = new MachineAccount();
		machineAccount.setEnabled(true);
		machineAccount.setMyHostName(myMachineId);
		machineAccount.setPeerHostName(targetHost);
		machineAccount.setPeerHostId(targetGuid);
		machineAccount.setSharedKey(mySecret);
		machineAccount.setPeerZebiName(zebiHostname);
		machineAccount.setPeerZebiSerialKey(zebiMgmtKey);
		machineAccount.setZebiVersion(zebiVersion);
		machineAccount.setModelNumber(zebiModel);
		
		// Stored through the local trust service, keyed by myMachineId, with the target as peer.
		localTrustService.addMachine(machineAccount);
	}
	
	/**
	 * Builds an account whose peer fields describe this array. It is sent to a remote array, where
	 * this array is the peer.
	 */
	private MachineAccount buildMachineAccount(String sharedKey, String machineId) {
        String myGUID = clusterService.getManagementGuid();
        String myHostIp = clusterService.getArrayManagementAddress();
        String myHostname = clusterService.getArrayManagementHostName();        
        try {	            
        	// A reverse lookup of the management IP replaces the configured host name. If the
        	// lookup throws UnknownHostException, the configured name from clusterService is kept.
        	InetAddress addr = InetAddress.getByName(myHostIp);           	
            myHostname = addr.getHostName();
        } catch(UnknownHostException e) {
        }
		MachineAccount machineAccount = new MachineAccount();
		machineAccount.setEnabled(true);
		machineAccount.setMyHostName(machineId);
		machineAccount.setPeerHostName(myHostIp);
		machineAccount.setPeerHostId(myGUID);
		machineAccount.setSharedKey(sharedKey);
		machineAccount.setPeerZebiName(myHostname);
		machineAccount.setPeerZebiSerialKey(clusterService.getManagementKey());
		machineAccount.setZebiVersion(ZebiVersion.getZebiVersion());
		
		// The model number comes from the local node's chassis in the HA appliance info.
		Appliance applianceInfo = haService.getApplianceInfo(HAService.LOCAL_NODE);
		machineAccount.setModelNumber(applianceInfo.getChassisModel());
		
		return machineAccount;
	}

	protected void syncReplicationPartnerToCCR(){
	     // Pushes the replication partner host table through CCR.
	     ccrService.sync("replication_partner_host");
	}
	
	/**
	 * Parse a comma-separated list.
	 */
	private List<String> parseList(String text) {
		// Only blank items are dropped, and each kept item keeps its own spaces: "a, b" gives "a"
		// and " b". Null text gives an empty list.
		List<String> list = new ArrayList<String>();
		if (null != text) {
			text = text.trim();
			String[] strings = text.split(",");
			for (String s : strings) {
				if (s.trim().length() > 0) {
					list.add(s);
				}
			}
		}
		return list;
	}

	protected ITargetHostHelper getTargetMachineHelper(String remoteHost) {
		ITargetHostHelper targetHostHelper = null;
		try {
			// Uses machine-account authentication, so a machine account with this host as peer
			// must already exist.
			PeerZebiJmxServer server = manager.getMachineAuthJmxServer(remoteHost, false);
			targetHostHelper = server.getTargetHostHelper();

			return targetHostHelper;
		} catch (Exception e) {
			logger.error("Failed to get replication service interface from " + remoteHost, e);
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.NETWORK_ERROR, e);
		}
	}
	
	
	/**
	 * use the peer array id to see if the machine trust already exists, the arrays maybe reachable by different IPs
	 * @param arrayGuid guid of the peer array
	 * @param remoteHost - ip/hostname
	 * @return helper for the remote host
	 */
	protected ITargetHostHelper getTargetMachineHelper(String arrayGuid, String remoteHost) {
		// An empty GUID skips the lookup. A stored account for the GUID replaces remoteHost with
		// its peer host name; with no account, the given host is used.
		if( !StringUtil.isEmpty(arrayGuid)) {
			MachineAccount ma = machineAccountDao.findByPeerHostId(arrayGuid);
			if( ma != null ){
				logger.debug("found machine account for peerguid:{} host:{}", arrayGuid, ma.getPeerHostName());
				remoteHost = ma.getPeerHostName();
			}
		}
		return getTargetMachineHelper(remoteHost);
	}
}
