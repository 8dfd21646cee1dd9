package com.selsario.skywalk.syncreplication.service;

import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationConfigDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepPairPartnerDao;
import com.selsario.skywalk.syncreplication.dao.SyncRepPoolPairDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepWizardPartnerPoolData;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service(value = "syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements
		InitializingBean, ISyncReplicationService {

	@Autowired
	private ReplicationConfigService replicationConfigService;
	@Autowired
	private ClusterService clusterService;
	@Autowired
	private PoolResourceService poolResourceService;
	@Autowired
	private JmxHelper jmxHelper;
	@Autowired
	private MachineAccountDao machineAccountDao;
	@Autowired
	private PoolService poolService;
	@Autowired
	private SyncReplicationHelperService syncReplicationHelperService;
	@Autowired
	private ZebiInfoService zebiInfoService;
	@Autowired
	private NetworkService networkService;
	@Autowired
	private InetAddressService inetAddressService;	
	@Autowired
	private SyncRepPairPartnerDao syncRepPairPartnerDao;
	@Autowired
	private SyncRepPoolPairDao syncRepPoolPairDao;
	@Autowired
	private QuorumService quorumService;

	/**
	 * List all sync replication configuration
	 * <p>
	 * This method is enabled for only remoting/web access.
	 * </p>
	 * @return list of sync replication configurations
	 */
	@RemotingInclude
	@Secured("auth#")
	public List<SyncReplicationConfig> loadAllSyncRepConfig() {
		List<SyncReplicationConfig> syncrepConfigList = new ArrayList<SyncReplicationConfig>();
		List<Pool> lightPoolList = poolService.getLightPoolListHA(false);

		// Configurations from every pool in the light pool list are concatenated, pool by pool.
		for (Pool p : lightPoolList) {
			syncrepConfigList.addAll(syncReplicationHelperService
					.loadAllSyncrepConfig(p.getPoolName()));
		}
		return syncrepConfigList;
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SyncReplicationConfig loadSyncReplicationConfigByGuid(
			final String poolName, final String guid) {
		SyncReplicationConfig config = null;

		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		JdbcSyncReplicationConfigDao dao = (JdbcSyncReplicationConfigDao) poolResource.getDao(JdbcSyncReplicationConfigDao.class);
		List<SyncReplicationConfig> configList = dao.loadAll();
		for (SyncReplicationConfig conf : configList) {
			// GUIDs are compared case-insensitively. The first match is returned, or null if none
			// matches.
			if (conf.getGuid().equalsIgnoreCase(guid)) {
				return conf;
			}
		}
		return config;
	}

	public void addInternalMappingOnLocalVolume(String localVolPath,
			SyncReplicationConfig config) {
		// The local volume is mapped to the partner's management GUID.
		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService(
				config.getPartnerHostGuid(), config.getPartnerHostName());

		String partnerArrayGuid = partnerService.getManagementGuid();
		syncReplicationHelperService.addInternalMappingOnVolume(localVolPath,
				partnerArrayGuid);
	}

	public void addInternalMappingOnRemoteVolume(String remoteVolPath,
			SyncReplicationConfig config) {
		// The remote volume is mapped at the partner to this array's management GUID.
		String arrayGuid = clusterService.getManagementGuid();
		ISyncReplicationPartnerService partnerService = getSyncReplicationPartnerService(
				config.getPartnerHostGuid(), config.getPartnerHostName());

		partnerService
				.addInternalMappingOnVolumeAtPartner(remoteVolPath, arrayGuid);
	}

	public void updateInternalTargets(String localPoolName,
			String remotePoolName, List<String> localFloatingIps,
			List<String> remoteFloatingIps, String targetHost) {
		logger.debug("Updating internal targets...");
		// The local target is updated first. If the partner call fails, the local change stays in
		// place and the failure is wrapped in SyncRepException.
		syncReplicationHelperService.updateInternalTarget(localPoolName,
				localFloatingIps);

		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(
				"", targetHost);
		try {
			service.updateInternalTargetAtPartner(remotePoolName,
					remoteFloatingIps);
		} catch (Exception e) {
			throw new SyncRepException("Unable to update internal targets", e);
		}

	}

	public void setTargets(String localPoolName, String remotePoolName,
			String targetHost) {
		logger.debug("Setting internal target for local and partner array...");
		ISyncReplicationPartnerService service = getSyncReplicationPartnerService(
				"", targetHost);

		IscsiTarget localInternalTarget = poolService.getDefaultIscsiTarget(
				localPoolName, true);

		try {
			// Both arrays receive the same combined list of local and partner IPs.
			List<Pair<IPInterface, String>> allIPs = new ArrayList<Pair<IPInterface, String>>();
			List<Pair<IPInterface, String>> localIPsPair = networkService
					.getAllIPsHA();
			List<Pair<IPInterface, String>> remoteIPsPair = service
					.getAllIPs();
			allIPs.addAll(localIPsPair);
			allIPs.addAll(remoteIPsPair);

			IscsiTarget remoteInternalTarget = service
					.getIscsiInternalTarget(remotePoolName);

			// The partner is configured before the local array, with the two targets passed in
			// opposite order to each side.
			service.setTargetHAatPartner(remotePoolName, localInternalTarget,
					remoteInternalTarget, allIPs);

			syncReplicationHelperService.setTargetHA(localPoolName,
					remoteInternalTarget, localInternalTarget, allIPs);

		} catch (Exception e) {
			logger.debug("Unable to reach sync replication partner. Please check network connectivity.\n", e);
			throw new SyncRepException(
					"Unable to reach sync replication partner : " + targetHost
							+ " . Please check network connectivity.");
		}
	}

	public ISyncReplicationPartnerService getSyncReplicationPartnerService(
			String arrayGuid, String remoteHost) {
		if (!StringUtils.isEmpty(remoteHost) && StringUtils.isEmpty(arrayGuid)) {
			arrayGuid = getPartnerArrayGuid(remoteHost);
		}
		return replicationConfigService.getTargetService(arrayGuid, remoteHost,
				ISyncReplicationPartnerService.class);
	}

	@RemotingInclude
	@Secured("auth#")
	public SyncRepPairConfig getSyncRepPairConfiguration() {
		SyncRepPairConfig syncRepPair = null;

		List<SyncRepPartnerConfig> syncRepPartnerList = listSyncRepPartner();

		// Only the first partner and the first quorum witness are used. The result is null when no
		// partner is configured, and the quorum stays null when none is saved.
		if (null != syncRepPartnerList && !syncRepPartnerList.isEmpty()) {
			List<SyncRepPoolPairConfig> syncRepPoolPairConfigs = syncRepPoolPairDao
					.listSyncRepPoolPair(syncRepPartnerList.get(0)
							.getPartnerHostName());
			SyncRepQuorumConfig quorumWitnessConfig = null;
			List<SyncRepQuorumConfig> quorumWitnessConfigList = listSyncRepQuorum();
			if (null != quorumWitnessConfigList
					&& !quorumWitnessConfigList.isEmpty()) {
				quorumWitnessConfig = quorumWitnessConfigList.get(0);
			}

			syncRepPair = new SyncRepPairConfig();
			syncRepPair.setSyncRepPartnerConfig(syncRepPartnerList.get(0));
			syncRepPair.setSyncRepPoolPairConfig(syncRepPoolPairConfigs);
			syncRepPair.setQuorumConfig(quorumWitnessConfig);
			syncRepPair.setLocalHostName(clusterService
					.getArrayManagementAddress());
		}
		return syncRepPair;
	}

	public List<SyncRepPoolPairConfig> getSyncRepPoolPairList(
			String partnerHostName) {
		return syncRepPoolPairDao.listSyncRepPoolPair(partnerHostName);
	}

	public SyncRepPoolPairConfig getSyncRepPoolPairByPoolNameInPartner(
			String peerPoolName, String targetHost) {
		ISyncReplicationPartnerService service = getSyncRepPartnerService("",
				targetHost);
		return service.getSyncRepPoolPairByPoolNameInPartner(peerPoolName);
	}

	public void addSyncRepPartner(String hostName, String userName,
			String password) {
		ZebiInfo localZebiInfo = zebiInfoService.getZebiInfo();
		// The local management IP is required because it is sent to the partner as its partner
		// host name.
		if (StringUtil.isWhite(localZebiInfo.getArrayMgmtIp())) {
			throw new SyncRepException(
					"Array management IP is not configured for local array. Please add the same to proceed with the configuration..");
		}

		InetAddress inet = null;
		try {
			inet = inetAddressService.getByName(hostName);
		} catch (UnknownHostException uhe) {
			throw new SyncRepException(
					"Cannot add syncRep partner using '"
							+ hostName
							+ "'. Unable to resolve hostname to configure syncRep partner.");
		}

		ZebiInfo tgtzebiInfo = jmxHelper.getTargetSystemInfo(userName,
				password, hostName);

		String arrMgmtIP = tgtzebiInfo.getArrayMgmtIp();

		// The hostname must resolve to exactly the address the partner reports as its array
		// management IP. Data or floating IPs of the same array are rejected.
		if (inet != null && !inet.getHostAddress().equals(arrMgmtIP)) {
			throw new SyncRepException(
					"Cannot add syncRep partner using '"
							+ hostName
							+ "'. Please use array management hostname or address to configure syncRep partner.");
		}
		// A missing HA id means the target's type could not be determined.
		if (tgtzebiInfo != null && !StringUtils.isEmpty(tgtzebiInfo.getHaId())) {

			// An HA id equal to this array's GUID means the host refers to this array itself.
			if (tgtzebiInfo.getHaId().equals(
					clusterService.getManagementGuid())) {
				throw new ZebiException(
						"Host '"
								+ hostName
								+ "' can not be a target as the IP/Hostname is configured to this host. ",
						ZebiErrorCode.EZEBI_RESOURCE_EXIST);
			}

			SyncRepPartnerConfig sp = syncRepPairPartnerDao
					.findByPeerHostId(tgtzebiInfo.getHaId());

			if (sp != null) {
				throw new ZebiException(
						"Host '" + hostName
								+ "' is already configured as a syncRep target (Host: '"
								+ sp.getPartnerHostName() + "'). ",
						ZebiErrorCode.EZEBI_RESOURCE_EXIST);
			}

			// Set only after this call has created the replication trust itself, so rollback on
			// failure removes only a target that this call added. A machine account that already
			// existed for the same host is never deleted here.
			boolean deleteReplicationTargetOnError = false;
			try {
				MachineAccount ma = machineAccountDao
						.findByPeerHostId(tgtzebiInfo.getHaId());
				if (ma == null) {
					replicationConfigService.requestReplicationTrust(userName,
							password, hostName);
					deleteReplicationTargetOnError = true;
				} else if (!ma.getPeerHostName().equals(hostName)) {
					throw new ZebiException(
							"Host '"
									+ hostName
									+ "' is already configured as a replication target (Host: '"
									+ ma.getPeerHostName()
									+ "'). Please update replication host: '"
									+ ma.getPeerHostName() + "' with '"
									+ hostName + "' to register syncRep partner.",
							ZebiErrorCode.EZEBI_RESOURCE_EXIST);
				}

				// The partner's HA id is passed directly because the partner record is not saved
				// yet, so a hostname lookup in syncRepPairPartnerDao would find no GUID.
				checkIfSyncRepPartnerReady(hostName, tgtzebiInfo.getHaId());

				SyncRepPartnerConfig entity = new SyncRepPartnerConfig(
						hostName, tgtzebiInfo.getHaId());

				// Order: save the local partner record, create machine trust, then store this
				// array's management IP and HA id on the partner. A failure at any step after the
				// trust request rolls back only the replication target, not the saved partner
				// record.
				syncReplicationHelperService.saveSyncRepPartner(entity);
				jmxHelper.createMachineTrustForTarget(hostName);

				ISyncReplicationPartnerService service = getSyncRepPartnerService(
						"", hostName);

				SyncRepPartnerConfig targetEntity = new SyncRepPartnerConfig(
						localZebiInfo.getArrayMgmtIp(),
						localZebiInfo.getHaId());

				service.saveSyncRepPairPartnerAtPartner(targetEntity);

			} catch (ZebiException ze) {
				if (deleteReplicationTargetOnError) {
					logger.error("Exception while adding syncRep partner. Deleting replication target.",ze);
					try {
						replicationConfigService.deleteReplicationTarget(
								hostName, false);
					}catch(Exception e){
						logger.error("Error deleting replication target "+hostName,e);
					}
				}
				throw ze;
			} catch (Exception e) {
				if (deleteReplicationTargetOnError) {
					logger.error("Exception while adding syncRep partner. Deleting replication target.",e);
					try {
						replicationConfigService.deleteReplicationTarget(
								hostName, false);
					}catch(Exception ex){
						logger.error("Error deleting replication target "+hostName,ex);
					}
				}
				throw new SyncRepException(
						"Unable to add syncRep partner.", e);
			}

		} else {
			throw new ZebiException(
					"Error in getting the target host '" + hostName + "' type.",
					ZebiErrorCode.EZEBI_HOST_UNKNOWN);
		}
	}

	/**
	 * Checks if the partner located at Host Name is ready to add as syncRep partner
	 * @param targetHost : partner hostName/mgmt Ip 
	 * @throws Exception : if partner version is less than local version
	 */
	@RemotingInclude
	@Secured("auth#")
	public void checkIfSyncRepPartnerReady(String targetHost) throws Exception {
		checkIfSyncRepPartnerReady(targetHost, "");
	}
	
	/**
	 * An empty partnerArrayGuid means the GUID is looked up from the stored partner record by
	 * targetHost.
	 */
	private void checkIfSyncRepPartnerReady(String targetHost, String partnerArrayGuid) throws Exception {
		ISyncReplicationPartnerService service = getSyncRepPartnerService(partnerArrayGuid,
				targetHost);

		long version;
		try {
			version = service.getSyncRepVersion();
		} catch (Exception e) {
			throw new SyncRepException("Partner " + targetHost
					+ " does not support syncRep.");
		}
		// A partner whose syncRep version is below this side's OBJ_ID is refused. Any failure to
		// read the version is reported as no syncRep support.
		if (version < ISyncReplicationPartnerService.OBJ_ID) {
			throw new SyncRepException("Partner " + targetHost
					+ " sync replication version is less than the local version.");
		}

		logger.info("SyncRep partner {} is Ready.", targetHost);
	}
	
	protected ISyncReplicationPartnerService getSyncRepPartnerService(
			String arrayGuid, String remoteHost) {
		if (!StringUtils.isEmpty(remoteHost) && StringUtils.isEmpty(arrayGuid)) {
			arrayGuid = getPartnerArrayGuid(remoteHost);
		}
		return replicationConfigService.getTargetService(arrayGuid, remoteHost,
				ISyncReplicationPartnerService.class);
	}

	/**
	 * Returns "" for an empty hostname or for a host that has no saved syncRep partner record.
	 */
	private String getPartnerArrayGuid(String targetHostname) {
		String targetGuid = "";
		if (!targetHostname.isEmpty()) {
			SyncRepPartnerConfig sp = syncRepPairPartnerDao
					.findByPeer(targetHostname);
			if (null != sp) {
				targetGuid = sp.getPartnerArrayGUID();
			}
		}
		return targetGuid;
	}

	@RemotingInclude
	@Secured("auth#")
	public List<SyncRepWizardPartnerPoolData> getSyncRepWizardDestinationPoolData(
			Pool localPool, String targetHost) {

		List<SyncRepWizardPartnerPoolData> syncRepWizardDestinationPoolDataList = new ArrayList<SyncRepWizardPartnerPoolData>();
		HashMap<String, PoolSpaceUsageWidgetStat> poolSpaceUsageWidgetMap = new HashMap<>();
		List<Pool> poolList = getPartnerLightPoolsList(targetHost);
		List<Pool> poolToRemove = new ArrayList<Pool>();

		ISyncReplicationPartnerService service = getSyncRepPartnerService("",
				targetHost);

		poolSpaceUsageWidgetMap = service.getPoolSpaceUsage();
		List<SyncRepPoolPairConfig> poolPairConfigList = getSyncRepPoolPairList(targetHost);
		// Drops partner pools that already appear as a partner pool in an existing pool pair,
		// matching names case-insensitively.
		Iterator<SyncRepPoolPairConfig> itr = poolPairConfigList.iterator();
		while (itr.hasNext()) {
			SyncRepPoolPairConfig spp = itr.next();
			Iterator<Pool> itrator = poolList.iterator();
			while (itrator.hasNext()) {
				Pool poolConfig = itrator.next();
				if (poolConfig.getPoolName().equalsIgnoreCase(
						spp.getPartnerPoolName())) {
					poolToRemove.add(poolConfig);
				}
			}
		}
		if (!poolToRemove.isEmpty()) {
			poolList.removeAll(poolToRemove);
		}

		// flag stays true only when no unpaired partner pool has the same flags as the local pool.
		boolean flag = true;
		Iterator<Pool> itrator = poolList.iterator();
		while (itrator.hasNext()) {
			Pool partnerPool = itrator.next();
			if (localPool.getFlags() == partnerPool.getFlags()) {
				flag = false;
				break;
			}

		}
		// With no compatible pool, tear down the quorum witness and the replication target on both
		// sides: partner quorum, local quorum record, the partner's target for this array, then
		// the local target. Cleanup errors are only logged, and the ZebiException is always
		// thrown.
		if (flag) {

			try {

				String arrayHostname = clusterService.getManagementAddress();
				service.deleteSyncRepQuorumWitnessAtPartner();
				syncReplicationHelperService.deleteQuorumWitnessFromDB();
				service.deleteReplicationTargetAtPartner(arrayHostname);
				replicationConfigService.deleteReplicationTarget(targetHost, false);
			} catch (Exception ex) {
				logger.error(
						"Error while deleting syncrep quorum and target.", ex);
			}
			throw new ZebiException(
					"Unable to fetch pool pair with similar pool type. Please register array with similar pool type.");
		}

		itrator = poolList.iterator();
		while (itrator.hasNext()) {
			Pool partnerPool = itrator.next();
			// Only partner pools whose flags equal the local pool's flags are offered.
			if (localPool.getFlags() != partnerPool.getFlags()) {
				continue;
			}
			SyncRepWizardPartnerPoolData m = new SyncRepWizardPartnerPoolData();

			m.setLocalPool(localPool);
			m.setPartnerPool(partnerPool);
			m.setPartnerPoolSpaceUsageWidgetStat(poolSpaceUsageWidgetMap
					.get(partnerPool.getPoolName()));
			Map<String, List<String>> remoteToLocalMap = getHighSpeedConnectingIpInterface(
					localPool.getPoolName(), partnerPool.getPoolName(),
					targetHost);
			// A pool pair with no connecting interfaces is skipped instead of failing, so one
			// unreachable pool does not hide the others.
			if (remoteToLocalMap.isEmpty()) {
				continue;
			}

			Set<String> defaultlocalIpSet = new HashSet<String>();
			Set<String> defaultpartnerIpSet = new HashSet<String>();
			Map<String, List<String>> uniqueConnectionMap = syncReplicationHelperService
					.getTargetMap(remoteToLocalMap);
			for (Map.Entry<String, List<String>> entry : uniqueConnectionMap
					.entrySet()) {
				String remoteIp = entry.getKey();
				List<String> localIpList = entry.getValue();
				// Entries with a null remote IP or no local IPs are ignored. The sets remove IPs
				// that are shared by several entries.
				if (null != remoteIp && !localIpList.isEmpty()) {
					defaultlocalIpSet.addAll(localIpList);
					defaultpartnerIpSet.add(remoteIp);
				}
			}
			m.setDefaultlocalIpInterfaceList(new ArrayList<String>(
					defaultlocalIpSet));
			m.setDefaultpartnerIpInterfaceList(new ArrayList<String>(
					defaultpartnerIpSet));
			m.setRemoteToLocalMap(remoteToLocalMap);

			syncRepWizardDestinationPoolDataList.add(m);
		}
		// Reached when every compatible pool was skipped for lack of connecting IPs.
		if (syncRepWizardDestinationPoolDataList.isEmpty()) {
			throw new ZebiException(
					"Unable to fetch connecting data IPs. Please check network connectivity.");
		}
		return syncRepWizardDestinationPoolDataList;
	}

	public List<Pool> getPartnerLightPoolsList(String targetHost) {
		logger.trace("Getting pool list from target {}.", targetHost);
		List<Pool> poolList = new ArrayList<Pool>();
		ISyncReplicationPartnerService service = getSyncRepPartnerService("",
				targetHost);
		poolList = service.listLightPools();
		// Callers never receive an empty list. A partner with no pools fails here.
		if (poolList.size() == 0) {
			throw new SyncRepException(
					"No pools present on the partner array " + targetHost);
		}
		return poolList;
	}

	@RemotingInclude
	@Secured("auth#")
	public void saveSyncRepQuorumWitness(String hostName, String passPhrase,
			String quorumDesc, String targetHost) {
		try {
			ISyncReplicationPartnerService service = getSyncRepPartnerService(
					"", targetHost);
			SyncRepQuorumConfig config = new SyncRepQuorumConfig(hostName,
					passPhrase, quorumDesc);
			saveSyncRepQuorumWitnessInPartner(config, targetHost);
			syncReplicationHelperService.saveQuorumWitness(config);
			// If partner registration fails, the quorum witness just saved on both sides is
			// removed before rethrowing. The outer catch then wraps this exception again.
			try {
				registerArrayToQuorumInPartner(targetHost);
			} catch (Exception ex) {
				// cleanup partner and local quorum data.
				service.deleteSyncRepQuorumWitnessAtPartner();
				syncReplicationHelperService.deleteQuorumWitnessFromDB();
				throw new ZebiException("Unable to register syncrep quorum.", ex);
			}

			// Locally register the local array to quorum.
			quorumService.registerArray(clusterService.getManagementGuid());

		} catch (Exception e) {
			logger.error("Unable to add syncrep quorum.", e);
			throw new ZebiException("Unable to add syncrep quorum.", e);
		}
	}

	public void saveSyncRepQuorumWitnessInPartner(SyncRepQuorumConfig config,
			String targetHost) {
		try {
			ISyncReplicationPartnerService service = getSyncRepPartnerService(
					"", targetHost);
			service.saveSyncRepQuorumWitnessAtPartner(config);

		} catch (Exception e) {
			logger.error("Unable to add syncrep quorum in partner.", e);
			throw new ZebiException("Unable to add syncrep quorum in partner.",
					e);
		}
	}

	public void registerArrayToQuorumInPartner(String targetHost) {
		ISyncReplicationPartnerService service = getSyncRepPartnerService("",
				targetHost);
		try {
			String partnerArrGuid = service.getManagementGuid();
			service.registerPartnerToQuorum(partnerArrGuid);
		} catch (SyncRepException ex) {
			throw new ZebiException("Unable to register syncrep quorum.", ex);
		}
	}

}
