/*
 * Keeps the asynchronous replication configurations of projects on this array and moves projects
 * between source and target roles. Configs are stored per pool through JdbcReplicationConfigDao,
 * their schedules are registered with TaskScheduler2, and partner arrays are reached through
 * IReplicationTargetService proxies fetched over machine-authenticated JMX. Partner trust lives in
 * MachineAccount rows; changes to those rows are synced with ccrService and, where HA is
 * supported, repeated on the peer node with callPeer false so the peer does not call back. Configs
 * sent to a partner first pass through one of the changeRolesForReplication overloads, which swap
 * local and remote names for the receiving host. Role changes rename the project dataset between
 * its Local and Replica containers, mount or unmount file systems, create or delete STMF logical
 * units, and move snapshot schedule paths to match.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.PolledMethod;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServer;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventIF;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.event.ReplicationConfigEvent;
import com.selsario.skywalk.project.service.InitiatorTargetViewHelper;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.PoolStoppableChecker;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationHistoryDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dao.MigrationPartnerDao;
import com.selsario.skywalk.replication.dao.ReplicationPartnerDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.ReplicaRetention;
import com.selsario.skywalk.replication.dto.ReplicationActiveSource;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationHistory;
import com.selsario.skywalk.replication.dto.ReplicationPartnerHost;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationStatus.State;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.dto.ReplicationTaskStatus;
import com.selsario.skywalk.replication.service.ReplicationException.ReplicationErrorCode;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.scheduler.TaskScheduler2;
import com.selsario.skywalk.service.scheduler.dto.Schedule;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import com.selsario.solaris.lib.stmf.StmfStatus;

import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.jmx.access.InvalidInvocationException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service("replicationConfigService")
@RemotingDestination
public class ReplicationConfigService extends BaseZFSService implements IReplicationConfigService {

    /**
     * Injected from the replication.rename.retries property; the initializer is only the plain
     * Java default that injection replaces. renameProject makes this many attempts when a rename
     * fails with EZFS_BUSY.
     */
    @Value("${replication.rename.retries}")
    private int RENAME_RETRIES = 3;

    /**
     * One LibZFS handle used by all the role-change methods below; every dataset opened through it
     * is disposed by the method that opened it.
     */
    LibZFS libzfs = new LibZFS();

    @Autowired
    private TaskScheduler2 scheduler;

    @Autowired
    private ReplicationService replicationService;

    @Autowired
    private HAService haService;

    @Autowired
    private MachineAccountDao machineAccountDao;
    
    @Autowired
    private ReplicationPartnerDao replicationPartnerDao;

    @Autowired
    private PoolResourceService poolResourceService;
    
    @Autowired
    private PoolService poolService;

    /**
     * Supplies the PeerZebiJmxServer connections that getRemoteService and getTargetMachineHelper
     * use to reach partner arrays.
     */
    @Autowired
    private PeerZebiJmxServerManager manager;

    @Autowired
    private CustomerInfoService customerInfoService;

    @Autowired
    private ZebiInfoService zebiInfoService;
    
    @Autowired
    private JmxHelper jmxHelper;

    /**
     * sync is called with a table name ("machine_account", "replication_partner_host") after those
     * rows change here.
     */
    @Autowired
    public CCRService ccrService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private InetAddressService inetAddressService;
    
    @Autowired 
    private ClusterService clusterService;
    
    @Autowired
    private SnapshotService snapshotService;
    
    @Autowired
    private SubProjectService subProjectService;
    
    @Autowired
    private ProjectService projectService;
    
    @Autowired
    private ReplicationPopulateService replicationPopulateService;
    
    /**
     * The local target-side service. Here it reads inbound task status and this array's own
     * snapshot schedules; partners are reached through getTargetService instead.
     */
    @Autowired
    public  ReplicationTargetService replicationTargetService;
    
    @Autowired
    public ReplicationSnapshotHelper snapshotHelper;
    
    @Autowired
    private ReplicationHistoryService replicationHistoryService;

    @Autowired
    private ActiveReplicationHelperService activeReplicationHelperService;
    @Autowired 
    private ReplicationSourceService replicationSourceService;
    
    @Autowired
    private BaseStmfService baseSTMFService;
    
    @Autowired
    private VolumeService volumeService;

    @Autowired
    MigrationPartnerDao migrationPartnerDao;

    @Autowired
    MigrationService migrationService;

    @Autowired
    SyncReplicationService syncReplicationService;

    /**
     * Worker type set on every schedule that insertConfig and updateConfig save, marking it as a
     * replication schedule.
     */
    public final static String WORKER_TYPE = "Replication";
    
    /**
     * Returns the pool names on the target host. The MachineAccount is found by host name and the
     * target service fetched. A target whose replication version is below
     * IReplicationService.OBJ_ID gets an empty list. When the host resolves, listAllPools is used;
     * if resolving or that call throws, listPool is used instead. poolName is only logged; the
     * AutoForward annotation marks it as the data-path parameter.
     */
    @Override
    @RemotingInclude
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
    @Secured({"path#data#update_replication","method#replication#update"})
    public List<String> listPool(String poolName, String targetHost) {
        logger.trace("get target:{} pool list for local pool:{}", targetHost, poolName);
        List<String> poolNameList = new ArrayList<String>();
        // Precondition: targetHost must already have a MachineAccount, since ma is used on the
        // next line without a null check.
        MachineAccount ma = machineAccountDao.findByPeer(targetHost);
        IReplicationTargetService service = getTargetService(ma.getPeerHostId(), targetHost);
        long version = service.getReplicationVersion();
        // An empty list, not an exception, is how this method reports a partner too old to pick
        // pools on.
        if(version < IReplicationService.OBJ_ID) return poolNameList;

        try {
					// Only a resolution check whose result is discarded. An UnknownHostException,
					// or any failure of listAllPools, sends control to the catch and so to the
					// older listPool call.
					inetAddressService.getByName(targetHost); //just checks to resolve the host 
					poolNameList = service.listAllPools();
        } catch(Exception e) {
            poolNameList = service.listPool();
        }
        return poolNameList;
    }


    /**
     * Lists the projects in poolName on the target host. Any exception from the remote call yields
     * Collections.emptyList(), which is immutable, so callers must not add to the result.
     */
    @Override
    @RemotingInclude
    @Secured({"path#data#update_replication","method#replication#update"})
    public List<String> listProjectByPool(String poolName, String targetHost){
        logger.trace("get target:{} project list for pool:{}", targetHost, poolName);
        MachineAccount ma = machineAccountDao.findByPeer(targetHost);
        IReplicationTargetService service = getTargetService(ma.getPeerHostId(), targetHost);
        List<String> projectNameList ;
        try {
            projectNameList = service.listAllProjects(poolName);
        } catch (Exception e) {
            projectNameList = Collections.emptyList();
        }
        return projectNameList;
    }

    /**
     * Same flow as listPool, but the MachineAccount is found by the partner's array GUID and the
     * account's stored host name is used, so the lookup keeps working after the partner's host
     * name changes.
     */
    @Override
    @RemotingInclude
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
    @Secured({"path#data#update_replication","method#replication#update"})
    public List<String> listPoolByGuid(String poolName, String targetArrayGuid) {
    	logger.trace("get pool list for target array GUID:{} for local pool:{}", targetArrayGuid, poolName);
	List<String> poolNameList = new ArrayList<String>();
	MachineAccount ma = machineAccountDao.findByPeerHostId(targetArrayGuid);
	IReplicationTargetService service = getTargetService(ma.getPeerHostId(), ma.getPeerHostName());
	long version = service.getReplicationVersion();
	if (version < IReplicationService.OBJ_ID) return poolNameList;
	try {
	    inetAddressService.getByName(ma.getPeerHostName()); //just checks to resolve the host 
	    poolNameList = service.listAllPools();
	} catch(Exception e) {
	    poolNameList = service.listPool();
	}
	return poolNameList;
    }
    
    /**
     * Host names of all MachineAccounts except reserved ones, in DAO order; two accounts with the
     * same name give two entries.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public List<String> getTargetHostList() {
        List<MachineAccount> accounts = machineAccountDao.loadAll();
        List<String> hosts = new ArrayList<String>();
        for (MachineAccount account : accounts) {
            if(account.isReservedAccount()) continue;
            hosts.add(account.getPeerHostName());
        }
        return hosts;
    }
    
    /**
     * Builds one ReplicationPartnerHost per non-reserved account. The stored partner row for the
     * account's peer host id is used when it exists; otherwise a transient object is filled from
     * the account's GUID, name and version. Either way the peer host name is overwritten from the
     * account.
     */
    @Override
    @RemotingInclude
    @Secured({"method#replication#read","method#data#read"})
    public List<ReplicationPartnerHost> getPartnerHosts() {
        List<ReplicationPartnerHost> hosts = new ArrayList<ReplicationPartnerHost>();
        List<MachineAccount> accounts = machineAccountDao.loadAll();
        for(MachineAccount account : accounts) {
            if(account.isReservedAccount()) continue;
            ReplicationPartnerHost host = replicationPartnerDao.findByPeerArrayGuid(account.getPeerHostId());
            if(host == null) {
                host = new ReplicationPartnerHost();
                host.setPeerHostArrayGuid(account.getPeerHostId());
                host.setArrayMgmtHostName(account.getPeerZebiName());
                host.setPeerArrayVersion(account.getZebiVersion());
            }
            host.setPeerHost(account.getPeerHostName()); //ALways return current MachineAccount peerHostName
            // A peer host id longer than 36 characters, the length of a canonical UUID string,
            // marks the partner as not upgraded; changePartnerHostname refuses such partners.
            if(account.getPeerHostId().length() > 36) host.setUpgraded(false);
            hosts.add(host);
        }
        return hosts;
    }

    /**
     * Renames a partner array. Order: refuse partners not upgraded, require that the new name
     * resolves, rename the matching MachineAccount, delete every other account with the same peer
     * host id, sync machine_account, update and sync the partner row if one exists, then rewrite
     * remoteHost on every replication config for that peer here and on the HA peer.
     */
    @Override
    @RemotingInclude
    @Secured({"method#replication#update","method#data#update_replication"})
    public void changePartnerHostname(ReplicationPartnerHost partnertHost, String newhostname) {
        if(!partnertHost.isUpgraded()) {
            throw new ReplicationException(ReplicationErrorCode.REPLICATION_VERSION_NOT_COMPATIBLE, 
                    "Can not change the hostname, as target is not yet upgraded to compatible version. hostname:"
                    + partnertHost.getPeerHost());
        }
        
        try {//Check if hostname is resolvable
            inetAddressService.getByName(newhostname);
        } catch (UnknownHostException uhe) {
            logger.error("target hostname '{}' is not resolvable. Please check your dns server or local host table.", newhostname);
            throw new ReplicationException(ReplicationErrorCode.TARGET_NOT_EXIST,
                                           "Target host is not resolvable. Please check your dns server or local host table for the host " + newhostname);
        }

        // The account must match both the partner's array GUID and the host name the caller passed
        // as its current one.
        MachineAccount ma = 
                machineAccountDao.findByPeerIdandName(partnertHost.getPeerHostArrayGuid(), partnertHost.getPeerHost());
        ma.setPeerHostName(newhostname);
        machineAccountDao.update(ma);
        List<MachineAccount> peerIdAccounts =  machineAccountDao.loadByPeerId(partnertHost.getPeerHostArrayGuid());
        
        //remove any other account with the same peer_host_id
        for(MachineAccount ac : peerIdAccounts) {
            // Leaves only the renamed account for this GUID, so afterwards one array GUID maps to
            // one host name.
            if(ac.getId() == ma.getId()) continue;
            else machineAccountDao.delete(ac);
        }
        // Synced after the deletes so the other node receives the final set of accounts.
        ccrService.sync("machine_account");

        // The partner row is optional; without one only the accounts and configs change.
        ReplicationPartnerHost host = replicationPartnerDao.findByPeerArrayGuid(partnertHost.getPeerHostArrayGuid());
        if (host != null) {
            host.setPeerHost(newhostname);
            replicationPartnerDao.update(host);
            ccrService.sync("replication_partner_host");
        }

        //update all existing replication configurations target host
        updateReplicationConfigsTargetHostForPeerId(partnertHost, newhostname);
    }
    
    /**
     * Given one host name, returns the names of every account sharing its peer host id, the given
     * host included, so the caller sees all names for that partner array.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public List<String> getRelatedTargetHostList(String host) { 
        MachineAccount acc = machineAccountDao.findByPeer(host);
        List<MachineAccount> accounts = machineAccountDao.loadByPeerId(acc.getPeerHostId()) ;
        List<String> hosts = new ArrayList<String>();
        for (MachineAccount account : accounts) {
            hosts.add(account.getPeerHostName());
        }
        return hosts;
    }

    /**
     * Local entry point; callPeer true makes the HA peer repeat the update.
     */
    private void updateReplicationConfigsTargetHostForPeerId(ReplicationPartnerHost partnertHost, String newhostname) {
        updateReplicationConfigsTargetHostForPeerId(partnertHost, newhostname, true); 
    }
    /**
     * Rewrites remoteHost on every config whose peer GUID equals the partner's, saving each
     * through the DAO of its own pool. Configs come from getReplicationConfigList(), so schedules
     * and status are attached to them first. Each config must carry a non-null peer GUID, as it is
     * dereferenced.
     */
    @Override
    public void updateReplicationConfigsTargetHostForPeerId(ReplicationPartnerHost partnertHost, String newhostname, boolean callPeer) {
        List<ReplicationConfig> configs = getReplicationConfigList();
        for (ReplicationConfig config : configs) {
            if (config.getPeerGuid().equals(partnertHost.getPeerHostArrayGuid())) {
                config.setRemoteHost(newhostname);
                JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(config.getPoolName());
                dao.update(config);
            }
        }
                
        // The peer runs the same method with callPeer false, so the update stops after one hop
        // instead of bouncing between nodes.
        if(callPeer && haSupported()) {
            haService.getPeerService(IReplicationConfigService.class).updateReplicationConfigsTargetHostForPeerId(partnertHost, newhostname, false);
        }
    }
    

    
    /**
     * Local entry point; callPeer true makes the HA peer repeat the update.
     */
    protected void updateReplicationConfigsTargetHostForIp(String targethost, MachineAccount ma) {
        updateReplicationConfigsTargetHostForIp(targethost, ma, true);
    }
    /**
     * Moves every config whose remoteHost equals targethost exactly to the account's host name and
     * sets its peer GUID to the account's peer host id, so later lookups by GUID find the account.
     * Peer propagation follows the callPeer pattern of the GUID variant.
     */
    @Override
    public void updateReplicationConfigsTargetHostForIp(String targethost, MachineAccount ma, boolean callPeer) {
        String newhostname = ma.getPeerHostName();
        String arrayGuid = ma.getPeerHostId();
        List<ReplicationConfig> configs = getReplicationConfigList();
        for (ReplicationConfig config : configs) {
            if (config.getRemoteHost().equals(targethost)) {
                config.setRemoteHost(newhostname);
                config.setPeerGuid(arrayGuid);
                JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(config.getPoolName());
                dao.update(config);
            }
        }
        
        if(callPeer && haSupported()) {
            haService.getPeerService(IReplicationConfigService.class).updateReplicationConfigsTargetHostForIp(targethost, ma, false);
        }

    }
    
    /**
     * Only builds the data set name on the config and returns true; nothing is rejected here.
     */
    private boolean validateConfig(ReplicationConfig config) {
        config.buildDataSetName();        
        return true;
    }


    /**
     * check for existing target config for this Project
     * 
     * @param config
     * @param peerGuid 
     */
    private void checkForExistingTargetConfig(ReplicationConfig config,
                                              String peerGuid) {
        // First upgrades older configs of the same project, which may throw
        // REPLICATION_VERSION_NOT_COMPATIBLE, then rejects the config if a stored config of that
        // pool and project already targets peerGuid: a project replicates to each partner array at
        // most once. Configs are read after the upgrade, so peer GUIDs it filled in are compared
        // too.
        String poolName = config.getPoolName();
        String projectName = config.getProjectName();
        logger.trace("Check for existing target config for poolName={}, projectName={}",poolName, projectName);
        
        checkToUpgradeConfigurations(config);
        
        //check DB
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> configs = dao.findByName(config.getPoolName(), config.getProjectName());
        for(ReplicationConfig rc: configs) {
            if(rc.getPeerGuid().equals(peerGuid)){
                throw new ReplicationException(ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER, 
                                               "There are more than one replications to same target peer for the project. target host:"
                                               + rc.getRemoteHost());  
                
            }
        }       
    }

    /**
     * Keeps an SRM partner config exclusive among the project's configs. The config's own GUID is
     * skipped so saveReplicationConfig can recheck an existing config. Any other SRM partner
     * config blocks the call; a new SRM partner config is also blocked by any other reversible
     * config. Example: a project with reversible config A; adding SRM partner config B finds A
     * with source permission and throws INVALID_SOURCE_ROLE_MEMBER.
     */
    private void checkForSRMexclusiveness(ReplicationConfig config) {
        String poolName = config.getPoolName();
        String projectName = config.getProjectName();
        logger.trace("Check for SRM exclusiveness for poolName={}, projectName={}", poolName, projectName);

        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> configs = dao.findByName(config.getPoolName(), config.getProjectName());
        for (ReplicationConfig rc : configs) {
            if(rc.getConfigGuid().equals(config.getConfigGuid())) continue;
            if (rc.isSrmPartner()) {
                logger.error("SRM Partner exclusive configuration exist, no more reversible permissions are allowed. SRM Partner host:{}", 
                        rc.getRemoteHost());
                throw new ReplicationException(ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER,
                        "SRM Partner exclusive configuration exist, no more reversible permission are allowed. SRM Partner host:"
                                + rc.getRemoteHost());
            } else if (config.isSrmPartner() && rc.isSourcePermission()) {
                logger.error("There is already reversible permission configuration(s) exist. SRM partner configuration can not be created.");
                throw new ReplicationException(ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER,
                        "There is already reversible permission configuration(s) exist. SRM partner configuration can not be created. Please remove or modify existing configurations to set 'Not reversible'.");
            }
        }
    }

    /**
     * For each stored config of the project with an empty peer GUID, asks the target for its GUID,
     * gives the config a random config GUID when it has none, refreshes machine trust for that
     * GUID and host, and saves it. Failures are collected rather than thrown at once so every
     * config is tried; one REPLICATION_VERSION_NOT_COMPATIBLE then names all failing hosts.
     */
    private void checkToUpgradeConfigurations(ReplicationConfig config) {
        String poolName = config.getPoolName();
        String projectName = config.getProjectName();
        logger.trace("check To upgrade configurations poolName={}, projectName={}", poolName, projectName);
        
        //check DB
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> configs = dao.findByName(config.getPoolName(), config.getProjectName());
        List<String> upgradableTargets = new ArrayList<String>();
        for(ReplicationConfig rc: configs) {
            if (StringUtil.isEmpty(rc.getPeerGuid())) {
                try {
                    // The peer GUID passed is empty here, so getTargetMachineHelper finds the
                    // account by host name alone.
                    String targetArrayGuid = getTargetMachineGuid(rc.getPeerGuid(), rc.getRemoteHost());
                    rc.setPeerGuid(targetArrayGuid);
                    if(StringUtil.isEmpty(rc.getConfigGuid())) {
                        rc.setConfigGuid(UUID.randomUUID().toString());
                    }
                    jmxHelper.updateMachineTrust(targetArrayGuid, rc.getRemoteHost()); 
                    dao.update(rc);
                } catch(Exception e) {
                    logger.error("Target replication version does not match for peer:{}", rc.getRemoteHost(), e);
                    upgradableTargets.add(rc.getRemoteHost());
                }
            }
        }
        // Configs upgraded before a failure stay saved; only the hosts that failed are reported.
        if(upgradableTargets.size() > 0) {
            throw new ReplicationException(ReplicationErrorCode.REPLICATION_VERSION_NOT_COMPATIBLE, 
                    "Project has replications with targets version not matching. Please upgrade Intellifash version for targets:"+ upgradableTargets);
 
        }
    }

    /**
     * Prepares an edited config. A missing peer GUID or config GUID is taken from the stored row,
     * because later steps compare and push them. When source permission is on, no other config of
     * the project may target the same peer GUID. Example: configs 7 and 9 both target peer G;
     * making 7 reversible finds 9 with G and throws CONFIG_ERROR.
     */
    private void validateModifyConfig(ReplicationConfig modifiedConfig) {
        String poolName = modifiedConfig.getPoolName();
        String projectName = modifiedConfig.getProjectName();
        //upgrade configurations if not so far, make sure that rest of the configurations has updated 
        checkToUpgradeConfigurations(modifiedConfig);       

        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        ReplicationConfig dbconfig =  dao.findById(modifiedConfig.getId());
        // dbconfig is read by id; saveReplicationConfig checks that the row exists before calling
        // this.
        if(StringUtil.isEmpty(modifiedConfig.getPeerGuid())) {
            //need for changing sourcePermission 
            modifiedConfig.setPeerGuid(dbconfig.getPeerGuid());
        }
        if(StringUtil.isEmpty(modifiedConfig.getConfigGuid())) {
            //need for changing sourcePermission 
            modifiedConfig.setConfigGuid(dbconfig.getConfigGuid());
        }

        if(modifiedConfig.isSourcePermission()) {
            List<ReplicationConfig> configs = dao.findByName(poolName, projectName);
            for(ReplicationConfig rc: configs) {
                if(modifiedConfig.getId().equals(rc.getId())) continue; //ignore this config
                if( rc.getPeerGuid().equals(modifiedConfig.getPeerGuid())) {
                    String errmsg = "Reversible is not allowed. There are more than one replications for the project to target host:"
                            + rc.getRemoteHost();
                    logger.error(errmsg);
                    throw new ReplicationException( ReplicationErrorCode.CONFIG_ERROR, errmsg);
                }
            }
        }
    }

    /**
     * Each pool keeps its own replication config tables, so the DAO comes from that pool's
     * PoolResource and every lookup must name the pool the config belongs to.
     */
    private JdbcReplicationConfigDao getJdbcReplicationConfigDaoInstance(String poolName) {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcReplicationConfigDao dao = 
            poolResource.getDao(JdbcReplicationConfigDao.class);
        return dao;
    }
    
    /**
     * Creates an outbound replication config. Steps: build the dataset name, assign a random
     * config GUID, record this array's management GUID as active source, ask the target for its
     * GUID, refuse duplicates and SRM conflicts, create the mirrored config on the target, then
     * store the config locally with source role and apply reversible or non-reversible handling,
     * and fire ADDED. The target is written before the local insert, so a failure on the target
     * leaves nothing stored here.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication#all","method#replication#update#all"})
    public void addReplicationConfig(ReplicationConfig config){
        config.buildDataSetName();
        config.setConfigGuid(UUID.randomUUID().toString());
        
        //setup active source
        String myGuid = clusterService.getManagementGuid();
        config.setActiveSourceGuid(myGuid); 
        
        // check for host existence in DB
        String remoteHost = config.getRemoteHost();
        // Reaching the target here also checks that machine trust works before anything is
        // written.
        ITargetHostHelper targetJmxTrustService = getTargetMachineHelper(config.getPeerGuid(), remoteHost); 
        String targetHostGUID = targetJmxTrustService.getZebiUUID();
        
 
        // The duplicate check uses the GUID the target reports, not the peer GUID in the request,
        // which may be empty.
        checkForExistingTargetConfig(config, targetHostGUID); 
        if (config.isSourcePermission()) {
            checkForSRMexclusiveness(config);
        }
        // getTargetService returns the local machine service when the remote host and GUID both
        // refer to this array.
        IReplicationTargetService targetService = getTargetService(config.getPeerGuid(), remoteHost);
        try {
            // changeRolesForReplication builds a new object, so the local config keeps its own
            // pool, project and dataset names.
            ReplicationConfig targetConfig = changeRolesForReplication(config);
            // add replication on the target
            targetService.addReplication(targetConfig);
        } catch(ReplicationException re) {
            logger.error("Failed to add replication to project '{}', config {}", config.getProjectName(), config, re);
            throw re;
        } catch(Exception e) {
            logger.error("Failed to add replication to project '{}', config {}", config.getProjectName(), config, e);
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN, e);
        }
        // Stored only after the target accepted the config, and taken from the target's own
        // answer.
        config.setPeerGuid(targetHostGUID);
        config.setSourceRole(true);
        // insertConfig gives the row its id; grantSourcePermission and processSourcePermissionNone
        // read the row back by that id.
        insertConfig(config);
        
        //save the source permissions entry in DB
        if (config.isSourcePermission()) {
            // Reversible: trust is set up with the new target and between it and the project's
            // other targets, then the project's configs and snapshot schedules are pushed to it.
            grantSourcePermission(config);
        } else {
            // Not reversible: trust is still set up with the new target and the project's
            // reversible hosts, and snapshot schedules are pushed to the new target.
            processSourcePermissionNone(config);
        }

        fireEvent(new ReplicationConfigEvent(config, ServiceEventType.ADDED));
    }
    
    /**
     * Saves an optional schedule and then the config. The schedule is added first with an empty
     * token because the config id is not known yet; after the insert the token is set to the new
     * id and the schedule updated, linking schedule and config both ways. Without a schedule the
     * schedule id is 0, which the rest of this class reads as no schedule.
     */
    @Transactional
    protected void insertConfig(ReplicationConfig config) {
        Schedule s = config.getSchedule();
        String poolName = config.getPoolName();
        
        if(null != s) {
            s.setToken("");
            s.setWorkerType(WORKER_TYPE);
            s.setPoolName(poolName);
            s.setActive(true);
            s = scheduler.addSchedule(s);
            config.setScheduleId(s.getId());
        } else {
            config.setScheduleId(0L);
        }
        
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        // The token below is taken from the object insert returns, which carries the generated id.
        config = dao.insert(config);
        
        if(null != s) {
            s.setToken(""+config.getId());
            s.setActive(true);
            s = scheduler.updateSchedule(s);
        }
        config.setSchedule(s);
    }
    
    /**
     * Copies the user-editable fields onto the stored row and reconciles the schedule. Pool,
     * project, dataset names, source role and bandwidth are not copied, so an edit cannot move a
     * config or flip its role. A null schedule deletes an existing one and sets id 0. A schedule
     * is created when the id is null, not positive, or unknown to the scheduler; otherwise the
     * existing one is rewritten under the same id. The final schedule id is copied back onto
     * usrConfig.
     */
    @Transactional
    protected void updateConfig(ReplicationConfig svrConfig, ReplicationConfig usrConfig) {
        svrConfig.setChannelOption(usrConfig.getChannelOption());
        svrConfig.setCompressionOption(usrConfig.getCompressionOption());
        svrConfig.setDedup(usrConfig.isDedup());
        svrConfig.setSnapshotOption(usrConfig.getSnapshotOption());
        svrConfig.setQuiesce(usrConfig.getQuiesce());
        svrConfig.setRemoteHost(usrConfig.getRemoteHost());
        svrConfig.setScopeOption(usrConfig.getScopeOption());
        svrConfig.setIncludedDataSetList(usrConfig.getIncludedDataSetList());
        svrConfig.setExcludedDataSetList(usrConfig.getExcludedDataSetList());
        svrConfig.setActiveSourceGuid(usrConfig.getActiveSourceGuid());
        svrConfig.setConfigGuid(usrConfig.getConfigGuid());
        svrConfig.setPeerGuid(usrConfig.getPeerGuid());
        svrConfig.setSourcePermission(usrConfig.isSourcePermission());
        svrConfig.setSrmPartner(usrConfig.isSrmPartner());
        svrConfig.setSparse(usrConfig.isSparse());
        svrConfig.setDisable(usrConfig.isDisable());
        svrConfig.setConcurrent(usrConfig.getConcurrent());
        svrConfig.setPaused(usrConfig.isPaused());
        svrConfig.setIgnoreQuota(usrConfig.getIgnoreQuota());
        
        //update replication schedule
        svrConfig.setSchedule(usrConfig.getSchedule());
        Schedule s = usrConfig.getSchedule();
        if(null == s) {
            //remove schedule
            if(null != svrConfig.getScheduleId() && svrConfig.getScheduleId() > 0) {
                scheduler.deleteSchedule(svrConfig.getScheduleId(), svrConfig.getPoolName());
                svrConfig.setScheduleId(0L);
            }
        }
        else {
            //new schedule?
            boolean createSchedule = (null == svrConfig.getScheduleId() || svrConfig.getScheduleId() <=0 ||
                    null == scheduler.getSchedule(svrConfig.getScheduleId(), svrConfig.getPoolName()));
            s.setToken(""+svrConfig.getId());
            s.setWorkerType(WORKER_TYPE);
            s.setPoolName(svrConfig.getPoolName());
            s.setActive(true);
            
            if(createSchedule) {
                s = scheduler.addSchedule(s);
                svrConfig.setScheduleId(s.getId());
            }
            else {
                //fixup an existing schedule
                s.setId(svrConfig.getScheduleId());
                // Start is reset to midnight today in the default time zone and next time cleared
                // to 0 before the existing schedule is updated.
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                // set start time to midnight
                s.setStartDate(new Timestamp(today.getTimeInMillis()));
                s.setNextTime(0L);
                s = scheduler.updateSchedule(s);
            }
        }
        // Lets the caller's object report the same schedule id as the stored row.
        usrConfig.setScheduleId(svrConfig.getScheduleId());
        
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(svrConfig.getPoolName());
        dao.update(svrConfig);
    }
    
    /**
     * Deletes the schedule when its id is positive, then the config row and every task row with
     * this config id, all in the config's pool. Only database rows and the schedule are touched;
     * removeReplicationConfig asks ReplicationService for the rest.
     */
    @Transactional
    public void deleteConfig(ReplicationConfig config) {
        boolean deleteSchedule = null != config.getScheduleId() && config.getScheduleId() > 0;
        
        if(deleteSchedule) {
            scheduler.deleteSchedule(config.getScheduleId(), config.getPoolName());
        }
        
        // remove replication config
        // remove all tasks for this dataset
        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
        JdbcReplicationConfigDao rcdao = 
                poolResource.getDao(JdbcReplicationConfigDao.class);
        rcdao.deleteById(config.getId());
        
        JdbcReplicationTaskDao taskdao = 
                poolResource.getDao(JdbcReplicationTaskDao.class);
        taskdao.deleteByConfigId(config.getId());
    }

    /**
     * Shortcut for the replication target interface.
     */
    protected IReplicationTargetService getTargetService(String arrayGuid, String remoteHost) {
        return getTargetService(arrayGuid, remoteHost, IReplicationTargetService.class);
    }
    /**
     * Returns the local machine service when the remote host is empty or equals this array's
     * management address and the GUID is empty or equals this array's management GUID, so configs
     * that point at this array need no JMX hop. Otherwise a remote proxy is returned. Example:
     * empty host and this array's GUID gives the local service; any other host name goes remote.
     */
    public <T> T getTargetService(String arrayGuid, String remoteHost, Class<T> interfaceClass) {
        if((StringUtil.isEmpty(remoteHost) || StringUtil.equals(remoteHost, clusterService.getArrayManagementAddress()))
                && (StringUtil.isEmpty(arrayGuid) || StringUtil.equals(arrayGuid, clusterService.getManagementGuid())))  {
            return haService.getMachineService(interfaceClass, false);
        }
        return getRemoteService(arrayGuid, remoteHost, interfaceClass);
    }
    
    /**
     * Finds the account by host name first and, when that fails and a GUID is given, by GUID; a
     * GUID match switches to the account's current host name, so configs still reach a partner
     * whose name changed. Any exception while connecting is wrapped as NETWORK_ERROR.
     */
    protected <T> T getRemoteService(String arrayGuid, String remoteHost, Class<T> interfaceClass) {
        T   remoteService = null;
        try {
            MachineAccount ma = machineAccountDao.findByPeer(remoteHost);
           if(ma == null && !StringUtil.isEmpty(arrayGuid)) {
               ma = machineAccountDao.findByPeerHostId(arrayGuid);
               if(ma != null) {
                    logger.debug("found machine account for peerguid:{} host:{}", arrayGuid, ma.getPeerHostName());
                    remoteHost = ma.getPeerHostName();
               }
            } 
            PeerZebiJmxServer server = manager.getMachineAuthJmxServer(remoteHost, false);           
            remoteService = server.getMachineService(interfaceClass);
        } catch(Exception e) {
            logger.error("Failed to get {} service interface from {}", interfaceClass, remoteHost, e);
            throw new ReplicationException(ReplicationErrorCode.NETWORK_ERROR, e);
        }
        logger.trace("Got {} interface from {}", interfaceClass, remoteHost);
        return remoteService;
    }
    
    /**
     * Loads the schedule of each config with a positive schedule id and adds its display string;
     * configs without one keep whatever schedule they already hold.
     */
    protected void attachSchedule(List<ReplicationConfig> list) {
        for(ReplicationConfig config: list) {
            Long sid = config.getScheduleId();
            if(null != sid && sid > 0) {
                config.setSchedule(scheduler.getSchedule(sid, config.getPoolName()));
                config.setScheduleDisplay(SchedulerUtils.getRuleDisplayString(config.getSchedule()));
            }
        }
    }
    
    /**
     * Sets this array's management host name as source host on each config, then gives source-role
     * configs outbound status from ReplicationService and all others inbound status from the local
     * target service.
     */
    protected void attachStatus(List<ReplicationConfig> list) {
        String sourceHostname = clusterService.getArrayManagementHostName(); 
        for(ReplicationConfig config : list) {
            config.setSourceHost(sourceHostname);
            if(config.isSourceRole()) {
                attachOutboundStatus(config);
            } else {
                attachInboundStatus(config);
            }
        }
    }
    
    /**
     * Asks ReplicationService for the task currently running for each config.
     */
    protected void attachRunningTask(List<ReplicationConfig> list) {
        for(ReplicationConfig config : list) {
            config.setCurrentTask(replicationService.getCurrentRunningTask(config));
        }
    }
    
    /**
     * Takes status from ReplicationService and changes a copy, so the returned object stays as it
     * was. A config that is not running and whose base dataset contains /Replica/ is shown as
     * SUSPENDED. When status is UNKNOWN, the last history entry supplies state, data sent, speed
     * and start and end times, and an ERROR state gets a generic message.
     */
    protected  void attachOutboundStatus(ReplicationConfig config) {
        ReplicationStatus status = replicationService._getReplicationStatus(config);
        config.setStatus(status);
        if(!status.isRunningState() && config.getBaseDataSetName().contains("/Replica/")) {
            ReplicationStatus statuscopy = new ReplicationStatus();
            BeanUtils.copyProperties(status, statuscopy);
            statuscopy.setCurrentStatus(State.SUSPENDED);
            config.setStatus(statuscopy);
        } else if(status.getCurrentStatus() == State.UNKNOWN) {
        	ReplicationStatus statuscopy = new ReplicationStatus();
        	BeanUtils.copyProperties(status, statuscopy);
        	List<ReplicationHistory> historyList = replicationHistoryService.getReplicationHistoryForGivenConfigId(
                config.getPoolName(), config.getId());
            if(historyList != null && !historyList.isEmpty()) {
        		ReplicationHistory history = historyList.get(historyList.size() - 1); //Last history
        		try {
        			// A stored status string that is not a State name leaves the copied UNKNOWN
        			// state; the other fields are still filled from history.
        			statuscopy.setCurrentStatus(State.valueOf(history.getStatus()));
        		} catch(Exception e) {
        			//ignore
        		}
        		statuscopy.setDataSent(history.getReplicatedData());
        		statuscopy.setSendSpeed(history.getBandWidth());
        		statuscopy.setCompleteTimestamp(new Date(history.getEndTime()));
        		statuscopy.setStartTimestamp(new Date(history.getStartTime()));
        		// History keeps no error detail here, so users get a generic UNKNOWN message
        		// pointing at the logs.
        		if(statuscopy.getCurrentStatus() == State.ERROR) {
        			String errorMessage = 
                        "Unknown error, please check replication logs and/or try restarting the replication.";
        			statuscopy.setErrCode(ReplicationErrorCode.UNKNOWN);
        			statuscopy.setErrMsg(errorMessage);
        			statuscopy.setErrMessageForUser(errorMessage);
        		}
        		config.setStatus(statuscopy);
        	}
        }
	// Logs the status from ReplicationService, not the adjusted copy.
	logger.trace("attachOutboundStatus ReplicationStatus:{}.", status);
    }
    
    
    
    protected  void attachOutboundStatus(List<ReplicationConfig> list) {
        for(ReplicationConfig config : list) {
            attachOutboundStatus(config);
        }
    }
    
    protected  void attachInboundStatus(List<ReplicationConfig> list) {
        for(ReplicationConfig config : list) {
            attachInboundStatus(config);
        }
    }
    
    /**
     * Builds status from the local target service's task status for the project. No task status
     * gives an empty ReplicationStatus. Tests run in order: running wins over aborted, aborted
     * over error, error over completed; if none holds, the current status stays unset.
     */
    protected  void attachInboundStatus(ReplicationConfig config) {
        ReplicationTaskStatus targetTaskStatus = replicationTargetService.getInboundReplicationStatus(config.getPoolName(), config.getProjectName());
        logger.trace("attachInboundStatus project:{}, targetStatus:{}.", config.getProjectName(), targetTaskStatus);
        ReplicationStatus status = new ReplicationStatus();
        if(targetTaskStatus != null) {
            status.setTaskSize(targetTaskStatus.getProjectTaskSize());
            status.setCompletedTask(targetTaskStatus.getProjectCompletedTasks());
            status.setSendSpeed(targetTaskStatus.getReceiveSpeed());
            status.setTimeRemain(targetTaskStatus.getTimeRemain());
            status.setDataSent(targetTaskStatus.getTotalDataReceived());
            status.setPercentComplete(targetTaskStatus.getPercentComplete());
            if(targetTaskStatus.isRunningState()) {
                status.setCurrentStatus(State.START);
                // A running inbound task also clears the paused flag on the config shown.
                config.setPaused(false);
            } else if (targetTaskStatus.isAborted()) {
                status.setCurrentStatus(State.ABORTED);
            } else if (targetTaskStatus.isError()) {
                status.setCurrentStatus(State.ERROR);
            } else if (targetTaskStatus.isCompleted()) {
                status.setCurrentStatus(State.COMPLETED);
            }            
		    logger.trace("attachInboundStatus ReplicationStatus:{}.", status);

        }
        config.setStatus(status);
    }
    
    /**
     * Replaces the remote side of an inbound config with the array actually sending to it; null
     * leaves the config as it is.
     */
    protected void attachActiveSourceDetails(ReplicationConfig config, ReplicationActiveSource as) {
        if(as != null) {
            config.setRemoteHost(as.getRemoteHost());
            config.setRemoteHostName(as.getRemoteHostName());
            config.setRemotePoolName(as.getRemotePoolName());
            config.setRemoteProjectName(as.getRemoteProjectName());
        }
        
    }
    
    /**
     * Copies the config's schedule for a partner: id 0 so the partner stores a new schedule, and
     * inactive so the copy does not run there. Returns null without a positive schedule id or when
     * the scheduler no longer has it. The schedule is read fresh from the scheduler, so the local
     * one is not changed.
     */
    protected Schedule buildReplicaSchedule(ReplicationConfig config) {
        Schedule s = null;
        Long sid = config.getScheduleId();
        if(null != sid && sid > 0) {
            s = scheduler.getSchedule(sid, config.getPoolName());
	    if(s != null) {
		s.setId(0L);
		s.setActive(false);
	    }
        }
        return s;
    }
    
    /**
     * All configs of every pool from getLightPoolList(false), with schedules and status attached.
     * Status is fetched per config, so the cost grows with the number of configs.
     */
    @Override
    @RemotingInclude
    @Secured({"method#replication#read","method#data#read"})
    public List<ReplicationConfig> getReplicationConfigList(){
        List<Pool> poolList = poolService.getLightPoolList(false);
        List<ReplicationConfig> list = new ArrayList<ReplicationConfig>();
        for(Pool p: poolList) {
            String poolName = p.getPoolName();
            JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
            list.addAll(dao.loadAll());
        }
        attachSchedule(list);
        attachStatus(list);
        return list;
    }

    /**
     * Polled listing over the pools from getLightPoolListHA, delegating each pool to
     * ReplicationPopulateService; attaching schedule or status, if any, is left to that service.
     */
    @Override
    @PolledMethod
    @RemotingInclude
    @Secured({"method#replication#read","method#data#read"})
    public List<ReplicationConfig> getOutboundReplicationConfigList(){
	    List<ReplicationConfig> outBoundList = new ArrayList<ReplicationConfig>();
        List<Pool> poolList = poolService.getLightPoolListHA(false);
        for(Pool pool: poolList) {
            List<ReplicationConfig> perPoolRepList = replicationPopulateService.getOutboundReplicationConfigList(pool);
            outBoundList.addAll(perPoolRepList);
        }
	    logger.debug("getOutboundReplicationConfigList return size:{}.", outBoundList.size());
	    return outBoundList;
    }



    /**
     * Polled inbound listing, built per pool by ReplicationPopulateService like the outbound one.
     */
    @Override
    @PolledMethod
    @RemotingInclude
    @Secured({"method#replication#read","method#data#read"})
    public List<ReplicationConfig> getInboundReplicationConfigList(){
	    List<ReplicationConfig> inBoundList = new ArrayList<ReplicationConfig>();
        List<Pool> poolList = poolService.getLightPoolListHA(false);
        for(Pool pool: poolList) {
            List<ReplicationConfig> perPoolRepList = replicationPopulateService.getInboundReplicationConfigList(pool);
            inBoundList.addAll(perPoolRepList);
        }
	    logger.debug("getInboundReplicationConfigList return size:{}.", inBoundList.size());
	    return inBoundList;
    }
    
    /**
     * Returns the configs with the project's GUID, with schedule and status. Source-role configs
     * are all returned; an inbound config is returned only when it is the active source's config,
     * with remote details taken from the active source, so inbound configs of other partners are
     * hidden.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#read","method#replication#read"})
    public List<ReplicationConfig> getReplicationConfigList(Project project){
        String poolName = project.getPoolName();
        String projectName = project.getProjectName();
        logger.trace("getReplicationConfigList poolName={}, projectName={}",poolName, projectName);
        
        //clean up datset pool names
        String[] poolNameTokens = poolName.split("/");
        // Keeps the part before the first slash, so a dataset path such as pool1/Local/projA still
        // selects pool1's DAO.
        poolName = poolNameTokens[0];
        logger.trace(" after clean up poolName={}, projectName={}",poolName, projectName);
        
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> configs = new ArrayList<ReplicationConfig>();
        List<ReplicationConfig> dbconfigs = dao.findByProjectGuid(project.getGuid());
        for (ReplicationConfig dbconfig : dbconfigs) {
        	if(!dbconfig.isSourceRole()) {
        	    ReplicationActiveSource as = replicationPopulateService.getActiveReplicationSource(dbconfig);
                if(as != null && as.getConfigGuid().equals(dbconfig.getConfigGuid())) {
                    attachActiveSourceDetails(dbconfig, as);
                    configs.add(dbconfig);
                } 
            } else {
        		configs.add(dbconfig);
        	}
        }
        
        attachSchedule(configs);
        attachStatus(configs);
        return configs;
    }

    
    /**
     * Scans every pool's configs for a matching config GUID and returns the first match with its
     * schedule but without status. Throws CONFIG_ERROR when no pool has it.
     */
    @Override
    @RemotingInclude
    @Secured({"method#data#read","method#replication#read"})
    public ReplicationConfig getReplicationConfigByConfigId(String configId) {
        logger.trace("getReplicationConfigByConfigId configId={}",configId);
        boolean found = false;
        List<Pool> poolList = poolService.getLightPoolList(false);
        for(Pool p: poolList) {
            String poolName = p.getPoolName();
            JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
            List<ReplicationConfig> configs = dao.loadAll();
            for(ReplicationConfig r: configs) {
                if(r.getConfigGuid().equals(configId)){
                    logger.trace("Found matching Config by configId={}", configId);
                    Long sid = r.getScheduleId();
                    if(null != sid && sid > 0) {
                        r.setSchedule(scheduler.getSchedule(sid, r.getPoolName()));
                    }
                    found = true;
                    return r;
                }
            }
        }
        if(!found) {
            logger.error("Replication Configuration not exist for the configuration id={}",configId);
            throw new ReplicationException(ReplicationErrorCode.CONFIG_ERROR, 
                                           "Replication Configuration not exist for the configuration id "+ configId);
        }
        return null;
    }

    /**
     * Configs of every pool whose peer GUID equals peerHostId and whose SRM partner flag equals
     * srmPartnerOnly exactly, so false returns only non-SRM configs, not all configs. Schedules
     * are attached, status is not.
     */
    @Override
    public List<ReplicationConfig> getReplicationConfigListForPeer(String peerHostId, boolean srmPartnerOnly) {
        logger.trace("getReplicationConfigListForPeer peerHostId={} and srmPartnerOnly={}",peerHostId, srmPartnerOnly);
        List<Pool> poolList = poolService.getLightPoolList(false);
        List<ReplicationConfig> list = new ArrayList<ReplicationConfig>();
        for (Pool p : poolList) {
            String poolName = p.getPoolName();
            JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
            List<ReplicationConfig> configs = dao.loadAll();
            for (ReplicationConfig r : configs) {
                if (r.getPeerGuid().equals(peerHostId) && r.isSrmPartner() == srmPartnerOnly) {
                    logger.trace("Found matching Config by configId={}", peerHostId);
                    Long sid = r.getScheduleId();
                    if (null != sid && sid > 0) {
                        r.setSchedule(scheduler.getSchedule(sid, r.getPoolName()));
                    }
                    list.add(r);
                }
            }
        }
        return list;
    }

    /**
     * Refuses while a replication is running. The stored row is read before deletion so the
     * DELETED event carries database values rather than the caller's. The schedule, row and tasks
     * go first; a failure there stops before ReplicationService is called with clean.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication","method#replication#delete"})
    public void removeReplicationConfig(ReplicationConfig config, boolean clean){
        logger.debug("Removing replication config {} with clean={}.", config, clean);
        
        //is replication running? then not allow to delete
        ReplicationStatus status = replicationService._getReplicationStatus(config);
        if (null != status && status.isRunningState()) {
            throw new ReplicationException(ReplicationErrorCode.REPLICATION_RUNNING, 
                                           "Replication is currently running, it can not be deleted.");
        }
        
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(config.getPoolName());
        ReplicationConfig dbconfig =  dao.findById(config.getId());
        try {
            deleteConfig(config);
        } catch(RuntimeException e) {
            logger.error("Failed to remove replication config '" + config + "' from database.", e);
            throw new ReplicationException(ReplicationErrorCode.CONFIG_ERROR, "Failed to remove replication from the system.");
        }
        // Further cleanup with the clean flag is left to ReplicationService.
        replicationService.removeReplicationConfig(config, clean); 
        fireEvent(new ReplicationConfigEvent(dbconfig, ServiceEventType.DELETED));
    }


    /**
     * Same running check and database removal as removeReplicationConfig, but no
     * ReplicationService cleanup and no event.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication","method#replication#delete"})
    public void deleteReplicaReplicationConfig(ReplicationConfig config) {
        logger.debug("delete replication config {}.", config);
        
        //is replication running? then not allow to delete
        ReplicationStatus status = replicationService._getReplicationStatus(config);
        if (null != status && status.isRunningState()) {
            throw new ReplicationException(ReplicationErrorCode.REPLICATION_RUNNING, 
                                           "Replication is currently running, it can not be deleted.");
        }
        
        try {
            deleteConfig(config);
        } catch(RuntimeException e) {
            logger.error("Failed to remove replication config '" + config + "' from database.", e);
            throw new ReplicationException(ReplicationErrorCode.CONFIG_ERROR, "Failed to remove replication from the system.");
        }
    }

    /**
     * Applies an edit. The row must exist; GUIDs are filled and reversibility validated; the
     * partner must be reachable. A revoke of source permission runs before the database update; a
     * grant runs after it because grantSourcePermission reads the saved row. When the stored
     * config is reversible and its SRM flag changes, exclusivity is checked again. CHANGED is
     * fired at the end.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication","method#replication#update"})
    public void saveReplicationConfig(ReplicationConfig config) {
        logger.debug("save replication config {}.", config);
        
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(config.getPoolName());
        ReplicationConfig svrConfig =  dao.findById(config.getId());
        if(null == svrConfig) {
            throw new ReplicationException(ReplicationErrorCode.CONFIG_ERROR, "Replication configuration doesn't exist.");
        }
        
        validateModifyConfig(config);
        
        boolean grantednow = false;
        // Result unused; for a remote partner this throws NETWORK_ERROR before any change when it
        // cannot be reached.
        getTargetService(svrConfig.getPeerGuid(), svrConfig.getRemoteHost());
        if(config.isSourcePermission() != svrConfig.isSourcePermission()) {
            if(!config.isSourcePermission()) {
                logger.debug("modified replication config has revoked source permission, config:{}.", config);
                revokeSourceRole(config); //call it before updating db
            } else {
                checkForSRMexclusiveness(config);
                grantednow = true;
            }
        }
        if (svrConfig.isSourcePermission() && svrConfig.isSrmPartner() != config.isSrmPartner()) {
            //Only in case 'Reversible' checked, this could happen
            checkForSRMexclusiveness(config);
        }
        updateConfig(svrConfig, config);
        if(grantednow) {
            logger.debug("modified replication config has granted source permission, config:{}.", config);
            // grantSourcePermission reads the row updateConfig just saved, so the new remote host
            // is used.
            grantSourcePermission(config);
        }
        
        fireEvent(new ReplicationConfigEvent(config, ServiceEventType.CHANGED));
    }
        
    /**
     * Saves the config as given and fires CHANGED with the row read back from the DAO, so
     * listeners see stored values.
     */
    public void updateReplicationConfig(ReplicationConfig config) {
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(config.getPoolName());
        dao.update(config);
        ReplicationConfig updatedConfig =  dao.findById(config.getId());
        fireEvent(new ReplicationConfigEvent(updatedConfig, ServiceEventType.CHANGED));
    }

    /**
     * Database removal plus a DELETED event; a database failure becomes CONFIG_ERROR and no event
     * is fired.
     */
    public void deleteReplicationConfig(ReplicationConfig config) {
        try {
            deleteConfig(config);
        } catch(RuntimeException e) {
            logger.error("Failed to remove replication config '" + config + "' from database.", e);
            throw new ReplicationException(ReplicationErrorCode.CONFIG_ERROR, "Failed to remove replication from the system.");
        }
        fireEvent(new ReplicationConfigEvent(config, ServiceEventType.DELETED));
    }

    /**
     * Same lookup as getReplicationConfig, exposed on the interface; AutoForward marks poolName,
     * the second parameter, as the data path.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 1)
    public ReplicationConfig getReplicationConfigHA(long id,String poolName) {
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        return dao.findById(id);
    }
    
    public ReplicationConfig getReplicationConfig(long id,String poolName) {
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        return dao.findById(id);
    }

    public ReplicationStatus getReplicationStatus(ReplicationConfig config) {
        return replicationService._getReplicationStatus(config);
    }
    /**
     * All configs of one pool, inbound and outbound, with schedule and status.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#read","method#replication#read"})
    public List<ReplicationConfig> getReplicationConfigList(Pool pool){
        String poolName = pool.getPoolName();
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> configs = dao.findByPoolName(poolName);
        attachSchedule(configs);
        attachStatus(configs);
        return configs;
    }

    /**
     * Inbound configs of the pool, filtered as in getReplicationConfigList(Project): only those
     * whose config GUID matches the active source's, with its remote details.
     */
    @Override
    @PolledMethod
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#read","method#replication#read"})
    public List<ReplicationConfig> getInBoundReplicationConfigList(Pool pool){
        List<ReplicationConfig> inBoundConfigs = new ArrayList<ReplicationConfig>();;
        String poolName = pool.getPoolName();
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> configs = dao.findByPoolName(poolName);
        for(ReplicationConfig config : configs) {
            if(!config.isSourceRole()) {
                ReplicationActiveSource as = replicationPopulateService.getActiveReplicationSource(config);
                if(as != null && as.getConfigGuid().equals(config.getConfigGuid())) {
                    attachActiveSourceDetails(config, as);
                    inBoundConfigs.add(config);
                }
            }
        }
        attachSchedule(inBoundConfigs);
        attachStatus(inBoundConfigs);
        return inBoundConfigs;
    }

    /**
     * Source-role configs of the pool with schedule and status.
     */
    @Override
    @PolledMethod
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#read","method#replication#read"})
    public List<ReplicationConfig> getOutBoundReplicationConfigList(Pool pool){
        List<ReplicationConfig> outBoundConfigs = new ArrayList<ReplicationConfig>();;
        String poolName = pool.getPoolName();
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> configs = dao.findByPoolName(poolName);
        for(ReplicationConfig config : configs) {
            if(config.isSourceRole()) {
                outBoundConfigs.add(config);
            }
        }
        attachSchedule(outBoundConfigs);
        attachStatus(outBoundConfigs);
        return outBoundConfigs;
    }

    /**
     * Adds a partner array. Customer information must be filled in. The target's system info is
     * read with the given credentials, and the target is refused when it returns no info or HA id,
     * when its HA id equals this array's management GUID, or when an account already has that HA
     * id. Only then is machine trust requested with this array's info.
     */
    @Override
    @RemotingInclude
    @Secured("method#replication#update#all")
    public void requestReplicationTrust(String username, String password, String targetHost){
        if(!customerInfoService.custInfoPopulated()) 
            throw new ZebiException("Customer Information is not populated, Please enter customer information to proceed further.");
        try {              
             //Check the target system type.
            ZebiInfo zebiInfo = jmxHelper.getTargetSystemInfo(username, password, targetHost);
            if(zebiInfo == null || StringUtils.isEmpty(zebiInfo.getHaId())) {
                throw new ZebiException("Error in getting the target host '" + targetHost + "' type. it can not be added.",
                                        ZebiErrorCode.EZEBI_HOST_UNKNOWN);
            }

            //check for same target host
            if(zebiInfo.getHaId().equals(clusterService.getManagementGuid())) {
                throw new ZebiException("Host '" + targetHost + "' can not be a target as IP/Hostname is configured to this host. ",
                        ZebiErrorCode.EZEBI_HOST_UNKNOWN);
            }

            //check for duplication entry
            MachineAccount ma = machineAccountDao.findByPeerHostId(zebiInfo.getHaId());
            // Duplicates are found by array id, not host name, so the same partner cannot be added
            // under a second name.
            if(ma != null) {
                throw new ZebiException("Host '" + targetHost + "' is already configured as a replication target (Host: '"+ma.getPeerHostName()+"'). ", 
                                        ZebiErrorCode.EZEBI_RESOURCE_EXIST);
            }

            // establish machine account trust
            jmxHelper.requestMachineTrust(username, password, targetHost, zebiInfoService.getZebiInfo());
        } catch (ZebiException ze) {
            logger.error("Failed to add target host {} ", targetHost, ze);
            throw ze;
        } catch (InvalidInvocationException iie) {
            // An InvalidInvocationException from the JMX proxy is reported as a version mismatch;
            // other non-Zebi exceptions become general errors carrying their message.
            logger.error("Failed to add target host:{}", targetHost, iie);
            String errMsg = "Failed to add host '" + targetHost + "' due to target host version is not compatible. Please check the user guide.";
            throw new ZebiException(errMsg, ZebiErrorCode.EZEBI_GENERAL);
        } catch (Exception e) {
            String errMsg = "Failed to add host '" + targetHost + "' error:" + e.getMessage();
            throw new ZebiException(errMsg, ZebiErrorCode.EZEBI_GENERAL);
        }
    }


    /**
     * Remote entry point; notify true sends a REPLICATION_TARGET_DELETED event after the account
     * is removed.
     */
    @RemotingInclude
    @Secured({"object#data#update_replication#all","method#replication#delete#all"})
    public void deleteReplicationTarget(String targetHost){
        deleteReplicationTarget(targetHost, true);
    }

    /**
     * Deletes a partner only when nothing uses it. Replication configs on this node and, with HA,
     * on the peer node, active migrations, and active synchronous replication to the host each
     * block the delete. Cleanup on the partner and of migration and syncrep partner records is
     * best effort: failures are logged and the account is still deleted and synced.
     */
    public void deleteReplicationTarget(String targetHost, boolean notify){
        ZebiInfo zebiInfo = zebiInfoService.getZebiInfo();
        String peerHostName = zebiInfo.getPeerHostName();
        // The HA peer's address cannot be removed as a target.
        if(targetHost.equals(zebiInfo.getPeerHostIp())){
            throw new ZebiException("HA host '" + peerHostName  + "' can not be deleted." );
        }
        
        Set<String> local_node_projects = haService.findProjectsWithReplicationTarget(HAService.LOCAL_NODE, targetHost);
        // Example: local projects {p1} on node nodea give "nodea:[p1]"; with peer projects {p2} on
        // nodeb the text becomes "nodea:[p1] and nodeb:[p2]".
        String projects = local_node_projects.isEmpty() ? "":zebiInfo.getLocalHostName().toLowerCase()+":"+local_node_projects;
        if (haSupported()) {
            Set<String> peer_node_projects = haService.findProjectsWithReplicationTarget(HAService.PEER_NODE, targetHost);
            // A null answer means the peer node could not be asked, and the delete is refused
            // rather than assumed safe.
            if (peer_node_projects == null) {
                String errorMessage = "Unable to check replications configured to '" +targetHost+ "' in HA host '" + 
                        clusterService.getPeerHostName() + "'.";
                throw new ZebiException(errorMessage);
            }
            if(!peer_node_projects.isEmpty()){
                projects += (local_node_projects.isEmpty() ? "": " and ")+peerHostName.toLowerCase()+":"+peer_node_projects;
            }
        }
        if(projects.length() > 0 ) {
            throw new ZebiException("Projects "+ projects + " has replication configured to '"+ targetHost + "'. "+ 
                    "Please delete respective replication configs from the projects before deleting target.");
        }
       //check for migration and sync rep partners
        Set<String> projectList = findProjectsWithActiveMigration(targetHost);
        if(!projectList.isEmpty()) {
            throw new ZebiException("Projects "+ projectList + " has migration configured to '"+ targetHost + "'. "+ 
                    "Please delete respective migration configs from the projects before deleting target.");
        }
        
        Set<String> srgList = findSRGWithActiveSyncRep(targetHost);
        if(!srgList.isEmpty()){
            throw new ZebiException("Projects "+ srgList + " has synchronous replication configured to '"+ targetHost + "'. "
                    + "Please delete respective synchronous replication configs from the projects before deleting target.");
        }
        
        //remove machine trust
        MachineAccount account = machineAccountDao.findByPeer(targetHost);
        // With no account for targetHost nothing is removed and no event is sent.
        if(null != account) {
        	try {
                // An empty GUID makes the lookup go by host name only.
                IReplicationTargetService replicationTargetService = getTargetService("", targetHost);

                replicationTargetService.cleanUpReplicationTarget(targetHost, zebiInfo);
            }catch (Exception e){
                logger.info("Failed to clean up replication target in '" + targetHost + "'. Reason: " + e.getMessage());
            }
            try {
                migrationService.cleanUpMigrationPartner(account.getPeerHostName(), account.getPeerHostId());
            } catch (Exception e) {
                logger.error("Unable to cleanup migration partner", e);
            }

            try {
                syncReplicationService.cleanUpSyncrepPartner(account.getPeerHostName(), account.getPeerHostId());
            } catch (Exception e) {
                logger.error("Unable to cleanup syncrep partner", e);
            }

            // The account is deleted even when the partner or partner-record cleanups above
            // failed.
            machineAccountDao.delete(account);
            ccrService.sync("machine_account");
            String description = "Replication target '" + targetHost + "' has been deleted.";
            logger.info(description);
            if(notify) {
                ReplicationEventTypeIF replicationEventTypeIF = ReplicationEventTypeIF.REPLICATION_TARGET_DELETED;
                ReplicationEventData replicationEventData = new ReplicationEventData();

                EventGeneralData eventGeneralData = new EventGeneralData(
                        UUID.randomUUID().toString(), targetHost, "replication-config-service",
                        description, description);

                eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, replicationEventTypeIF, eventGeneralData,
                        replicationEventData);
            }
        }
    }

    /**
     * Names of projects with any config whose remoteHost equals targetHost exactly; other names of
     * the same array are not matched.
     */
    @Secured("method#data#read")
    public Set<String> findProjectsWithReplicationTarget(String targetHost) {
        Set<String> projects = new HashSet<String>();
        List<ReplicationConfig> configList = getReplicationConfigList();
        for(ReplicationConfig r: configList) {
            if(targetHost.equals(r.getRemoteHost())){
                projects.add(r.getProjectName());
            }
        }
        return projects;
    }

    /**
     * Projects with a migration to or from targetHost that has a status other than COMPLETED; a
     * migration without status does not count. The source or destination project name is reported
     * depending on which side this config is.
     */
    @Secured("method#data#read")
    public Set<String> findProjectsWithActiveMigration(String targetHost) {
        Set<String> projects = new HashSet<String>();
        List<MigrationConfig> configList = migrationService.loadAllMigrationConfig();
        for(MigrationConfig m: configList) {
            if((targetHost.equals(m.getDstHostName())|| targetHost.equals(m.getSrcHostName())) && null!=m.getStatus() 
                    && !m.getStatus().getCurrentStatus().equals(MigrationStatus.State.COMPLETED)){
                projects.add(m.isSourceConfig() ? m.getSrcProjectName() : m.getDstProjectName());
            }
        }
        return projects;
    }
    
    
    /**
     * Same host-then-GUID account lookup as getRemoteService, returning the partner's
     * ITargetHostHelper, which reports its GUID; failures become NETWORK_ERROR.
     */
    protected ITargetHostHelper getTargetMachineHelper(String arrayGuid, String remoteHost) {
        ITargetHostHelper targetHostHelper = null;
        try {
            MachineAccount ma = machineAccountDao.findByPeer(remoteHost);
           if(ma == null && !StringUtil.isEmpty(arrayGuid)) {
               ma = machineAccountDao.findByPeerHostId(arrayGuid);
               if(ma != null) {
                    logger.debug("found machine account for peerguid:{} host:{}", arrayGuid, ma.getPeerHostName());
                    remoteHost = ma.getPeerHostName();
               }
            } 
            PeerZebiJmxServer server = manager.getMachineAuthJmxServer(remoteHost, false);
            targetHostHelper = server.getTargetHostHelper();
            return targetHostHelper;
        } catch(Exception e) {
            logger.error("Failed to get replication service interface from " + remoteHost, e);
            throw new ReplicationException(ReplicationErrorCode.NETWORK_ERROR, e);
        }
    }

    /**
     * Insert or update by id: with no row for the id the config is inserted with a new schedule,
     * otherwise updateConfig's field copy and schedule handling apply.
     */
    public void createUpdateConfig(ReplicationConfig config) {
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(config.getPoolName());
        ReplicationConfig svrConfig =  dao.findById(config.getId());
        if(null == svrConfig) {
            insertConfig(config);
        } else {
            updateConfig(svrConfig, config);
        }
    }

    /**
     * Makes the config's remote host a source-permission host. Trust is created with that host,
     * then set up in both directions between it and every other target of the project, each pair
     * failing on its own with only a log. Then the project's configs with an active source and its
     * snapshot schedules are pushed to it. The config is read back by id, so it must be saved
     * first.
     */
    @Override
    @AutoForward
    @RemotingInclude
    @Secured({"object#data#update_replication#all","method#replication#update#all"})
    public void grantSourcePermission(ReplicationConfig spConfig) {
        String poolName = spConfig.getPoolName();//poolName
        String projectName = spConfig.getProjectName();
        logger.info("grantsourcePersmission poolName={}, projectName={}",poolName, projectName);
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        ReplicationConfig currentSPConfig =  dao.findById(spConfig.getId());
        List<ReplicationConfig> configs = dao.findByName(poolName, projectName);
        try {
            String sourcePermissionHost = currentSPConfig.getRemoteHost();
            //setup machine account with sourcePermission Host
            jmxHelper.createMachineTrustForTarget(currentSPConfig.getRemoteHost());
            //setup machine account between target hosts
            Iterator<ReplicationConfig> configsIT = configs.iterator();
            while(configsIT.hasNext()) {
                ReplicationConfig config = configsIT.next();
                // The source-permission host needs no trust with itself.
                if(config.getRemoteHost().equals(sourcePermissionHost)) continue;
                try {
                    jmxHelper.setupMachineTrustBetweenSourceTarget(config.getRemoteHost(), sourcePermissionHost);
                    jmxHelper.setupMachineTrustBetweenSourceTarget(sourcePermissionHost, config.getRemoteHost());
                } catch(Exception e) {
                    logger.error("failed to setup trust between sourcePermissionHost:{} and targethost:{}", sourcePermissionHost, config.getRemoteHost(), e);
                }
            }

            // Runs after trust is in place, since the pushed configs name the other targets.
            populateConfigurationsTarget(currentSPConfig);

        }catch(ReplicationException re) {
            logger.error("Failed to grant source permission for target host '{}'", currentSPConfig.getRemoteHost(), re);
            throw re;

        } catch(Exception e) {
            logger.error("Failed to grant source permission for target host '{}'", currentSPConfig.getRemoteHost(), e);
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN, e);
        }
    }
   

    /**
     * Reads the config back, clears its source permission in memory and updates every host of the
     * project: its own host gets an updated mirrored copy, and every other config is removed from
     * that host. INVALID_SOURCE_ROLE_MEMBER from a host marks the stored config as in conflict
     * before the error is rethrown; makeUniqueSource later resolves such conflicts.
     */
    @Override
    @AutoForward
    @RemotingInclude
    @Secured({"object#data#update_replication#all","method#replication#update#all"})
    public void revokeSourceRole(ReplicationConfig config) {
    	String poolName = config.getPoolName();
        String projectName = config.getProjectName();
        logger.info("revokeSourceRole poolName={}, projectName={}",poolName, projectName);
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        ReplicationConfig revokeConfig = getReplicationConfig(config.getId(),config.getPoolName()); 
        List<ReplicationConfig> dbconfigs = dao.findByName(poolName, projectName);

        try {
            // Only the in-memory copy changes here; saveReplicationConfig stores the new flag
            // afterwards through updateConfig.
            revokeConfig.setSourcePermission(false);

            /*
             * Update configuration on all hosts for which cofiguration exist.
             */
            for(ReplicationConfig dbconfig: dbconfigs){
            	 if(dbconfig.getConfigGuid().equalsIgnoreCase(revokeConfig.getConfigGuid())){
                     updateConfigurationOnTarget(revokeConfig);
                 } else {
                     // Argument order: revokeConfig names the host losing permission, dbconfig the
                     // config removed from that host.
                     deleteConfigFromSourcePermissionHost(revokeConfig, dbconfig);
                 }
            }
        }catch(ReplicationException re) {
            logger.error("Failed to revoke source permission for target host '{}'", revokeConfig.getRemoteHost(), re);

            if(re.getErrorCode() == ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER) {
                // mark the source role conflict on this config before rethrowing
                revokeConfig.setSourceRoleConflict(true);
                dao.update(revokeConfig);
            }
            throw re;
        } catch(Exception e) {
            logger.error("Failed to revoke source permission for target host '{}'", revokeConfig.getRemoteHost(), e);
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN, e);
        }
    }


    /**
     * Handles a new non-reversible config. Trust is created with its remote host and paired in
     * both directions with the remote host of each config returned by findBySourcePermission for
     * the project name. Pair failures are only logged; other failures abort with UNKNOWN. The
     * project's snapshot schedules are then pushed to the new target.
     */
    public void processSourcePermissionNone(ReplicationConfig configin) {
        String poolName = configin.getPoolName();
        String projectName = configin.getProjectName();
        logger.info("processSourcePermissionNone poolName={}, projectName={}",poolName, projectName);
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        ReplicationConfig dbConfig = getReplicationConfig(configin.getId(),configin.getPoolName());
        List<ReplicationConfig> configs = dao.findBySourcePermission(dbConfig.getProjectName());

        try {

            String sourcePermissionHost = dbConfig.getRemoteHost();
            //setup machine account with sourcePermission Host
            jmxHelper.createMachineTrustForTarget(dbConfig.getRemoteHost());
            //setup machine account between target hosts
            Iterator<ReplicationConfig> configsIT = configs.iterator();
            while(configsIT.hasNext()) {
                ReplicationConfig config = configsIT.next();
                if(config.getRemoteHost().equals(sourcePermissionHost)) continue;

                try {
                    jmxHelper.setupMachineTrustBetweenSourceTarget(config.getRemoteHost(), sourcePermissionHost);
                    jmxHelper.setupMachineTrustBetweenSourceTarget(sourcePermissionHost, config.getRemoteHost());
                } catch(Exception e) {
                    logger.error("failed to setup trust between sourcePermissionHost:{} and targethost:{}", sourcePermissionHost, config.getRemoteHost());
                    logger.error("Error:", e);                    
                } 
            }
        } catch(Exception e) {
            logger.error("failed to setup machine account to '{}'", dbConfig.getRemoteHost(), e);
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN, e);
        }

        Project project = projectService.findProject(poolName, projectName);
        IReplicationTargetService targetService = getTargetService(configin.getPeerGuid(),configin.getRemoteHost());
        populateAllSnapshotSchedulesForProject(targetService, project, configin);
    }
    
    /**
     * Sends one config, mirrored for its own remote host, through populateReplicationConfig under
     * the remote pool and project, so the partner's copy reflects the current settings, such as
     * source permission turned off.
     */
    public void updateConfigurationOnTarget(ReplicationConfig replicationConfig) {
    	String sourcePermissionHost = replicationConfig.getRemoteHost();
        String projectName = replicationConfig.getProjectName();
        logger.debug("updateConfigurationOnTarget Host={} and projectName={}.",sourcePermissionHost, projectName);
        IReplicationTargetService targetService = getTargetService(replicationConfig.getPeerGuid(),sourcePermissionHost);
        try{
        	 //make a new Remote Project from Existing RemoteProject
	        Project remoteProject = new Project();
	        remoteProject.setPoolName(replicationConfig.getRemotePoolName());//poolName
	        remoteProject.setProjectName(replicationConfig.getRemoteProjectName());

	        ReplicationConfig targetConfig = changeRolesForReplication(replicationConfig);
	        List<ReplicationConfig> targetConfigs = new ArrayList<ReplicationConfig>();
			targetConfigs.add(targetConfig);
	        targetService.populateReplicationConfig(remoteProject, targetConfigs);
        } catch(ReplicationException re) {
            logger.error("updateConfigurationOnTarget project '{}'", projectName, re);
            throw re;

        } catch(Exception e) {
            logger.error("updateConfigurationOnTarget replication project '{}'", projectName, e);
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN, e);
        }
    }
    

	/**
	 * Pushes the project's configs to the source-permission host. Configs without an active source
	 * GUID are skipped. The list version of changeRolesForReplication rewrites them in place: the
	 * config for that host becomes its mirrored view, the others keep their remote hosts but take
	 * that host's pool, project and dataset names. Snapshot schedules are pushed afterwards.
	 */
	public void populateConfigurationsTarget(ReplicationConfig replicationConfig) {
		String sourcePermissionHost = replicationConfig.getRemoteHost();
		String poolName = replicationConfig.getPoolName();
    	String projectName = replicationConfig.getProjectName(); 
        logger.debug("populateConfigurationsTarget sourcePermissionHost={} and projectName={}.",sourcePermissionHost, projectName);		
		
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> allconfigs = dao.findByName(poolName, projectName);
        List<ReplicationConfig> configs = new ArrayList<ReplicationConfig>();
        for (ReplicationConfig rc : allconfigs) {
            // skip configurations without an active source
            if (!StringUtil.isEmpty(rc.getActiveSourceGuid())) {
                // Only configs with an active source are pushed; the others wait until one is set.
                configs.add(rc); 
            } else {
                logger.trace("Skip populating config:{} to target: {} because active source hasn't been set on target. ", 
                        replicationConfig, rc.getRemoteHost());
            }
        }
        
        Project project = projectService.findProject(poolName, projectName);
        logger.trace("Populate all the Replication configurations for the projectName={}.", projectName);
        IReplicationTargetService targetService = getTargetService(replicationConfig.getPeerGuid(),sourcePermissionHost);
        
        try {
        	//make a new Remote Project from Existing RemoteProject
            Project remoteProject = new Project();
            remoteProject.setPoolName(replicationConfig.getRemotePoolName());//poolName
            remoteProject.setProjectName(replicationConfig.getRemoteProjectName());
            // The rewritten objects are the DAO's results and are not saved back, so the database
            // keeps the local names.
            changeRolesForReplication(configs, replicationConfig); 
            targetService.populateReplicationConfig(remoteProject,configs);
        } catch(ReplicationException re) {
        	logger.error("Error populating configurations to target with source permission for this project '{}', error:{}", 
        			project.getProjectName(), re);
        	throw re;
        } catch(Exception e) {
        	logger.error("Error populating configurations to target with source permission for this project '{}', error:{}", 
        			project.getProjectName(), e);
        	throw new ReplicationException(ReplicationErrorCode.UNKNOWN, e);
    }
    	// Reached only when the config push succeeded; schedule failures inside are logged, not
    	// thrown.
    	populateAllSnapshotSchedulesForProject(targetService,project, replicationConfig);
    }
	
	/**
	 * Copies local snapshot schedules of the project and of each share or volume to the partner,
	 * under the remote pool and project marked not local, then marks schedules as synced locally,
	 * once, and on the partner. Any exception is logged and swallowed, so callers never fail
	 * because of schedules.
	 */
	public void populateAllSnapshotSchedulesForProject(IReplicationTargetService targetService,Project project, 
	        ReplicationConfig replicationConfig) {
	    logger.trace("Populate the snapshot schedules associated with the projectName={}.", project.getProjectName());
	    try{
    	    // The local target service reads this array's schedules; the remote targetService only
    	    // receives them.
    	    List<SnapshotSchedule> projectSchedules = replicationTargetService.fetchSnapshotSchedulesForProject(project);
    
    	    if(!projectSchedules.isEmpty()){
        	    Project remoteProject = new Project();
        	    remoteProject.setPoolName(replicationConfig.getRemotePoolName());
        	    remoteProject.setProjectName(replicationConfig.getRemoteProjectName());
        	    remoteProject.setLocalDataset(false);
        	    targetService.populateProjectSnapshotSchedule(remoteProject, projectSchedules);
    	    }

    	    List<SubProject> subprojects = subProjectService.getShareAndVolumeList(project);
    	    logger.trace("populate the snapshot schedules associated with the subprojects for projectName={}.", project.getProjectName());
        	for(SubProject subproject : subprojects){
                List<SnapshotSchedule> subProjectSchedules = replicationTargetService.fetchSnapshotSchedulesForShare(subproject);
                if(!subProjectSchedules.isEmpty()){
                    SubProject remoteSubProject = new SubProject();
                    remoteSubProject.setPoolName(replicationConfig.getRemotePoolName());
                    remoteSubProject.setProjectName(replicationConfig.getRemoteProjectName());
                    remoteSubProject.setName(subproject.getName());
                    remoteSubProject.setLocalDataset(false);
                    targetService.populateSubProjectSnapshotSchedule(remoteSubProject, subProjectSchedules);
                }
            }

            // The local flag is written by config GUID only when it is not already set.
            if(!replicationConfig.isSnapshotSchedulesSynced()) {
                PoolResource poolResource = poolResourceService.getPoolResource(project.getPoolName());
                JdbcReplicationConfigDao dao = poolResource.getDao(JdbcReplicationConfigDao.class);
                dao.setSnapshotSchedulesSyncedByConfigGuid(replicationConfig.getConfigGuid());
                replicationConfig.setSnapshotSchedulesSynced(true);
            }

            // The partner receives a mirrored config so it can find its own copy by config GUID.
            ReplicationConfig targetConfig = changeRolesForReplication(replicationConfig);
            targetService.setSnapshotSchedulesSynced(targetConfig);
    	} catch(Exception e){
            logger.error("Could not populat snapshot schedules to target  for project {}", project.getProjectName(),e);
    	}
	}
	        
    /**
     * Pushes one changed config to a source-permission host, rewritten with that host's names;
     * updatedConfig itself is changed in place by the role swap.
     */
    public void updateConfigOnSourcePermissionHost(ReplicationConfig sourcePermissionConfig, ReplicationConfig updatedConfig) {
        String sourcePermissionHost = sourcePermissionConfig.getRemoteHost();
        String projectName = sourcePermissionConfig.getProjectName();
        logger.debug("updateConfig config={}, on host={}", updatedConfig, sourcePermissionHost);
       
        try {
            IReplicationTargetService targetService = getTargetService(sourcePermissionConfig.getPeerGuid(),sourcePermissionHost);
            //make a new Remote Project from Existing RemoteProject
            Project remoteProject = new Project();
            remoteProject.setPoolName(sourcePermissionConfig.getRemotePoolName());//poolName
            remoteProject.setProjectName(sourcePermissionConfig.getRemoteProjectName());
            List<ReplicationConfig> configs = new ArrayList<ReplicationConfig>();
            configs.add(updatedConfig);
            changeRolesForReplication(configs, sourcePermissionConfig); //swap target role and source role
            targetService.populateReplicationConfig(remoteProject,configs);

        } catch(ReplicationException re) {
        	logger.error("Failed to populate the configuration for replication project '{}'", projectName, re);
            throw re;

        } catch(Exception e) {
        	logger.error("Failed to populate the configuration for replication project '{}'", projectName, e);
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN, e);
        }
    }


    /**
     * For each config of the project, pushes the project's snapshot schedules to that config's
     * remote host; the project is looked up again for every config.
     */
    public void populateSnapSchedulesToReplicationHost(String poolName, String projectName, boolean isProject){
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> configs = dao.findByName(poolName, projectName);
        for(ReplicationConfig nextSourceConfig : configs){
            String sourcePermissionHost = nextSourceConfig.getRemoteHost();
            Project project = projectService.findProject(poolName, projectName);
            IReplicationTargetService targetService = getTargetService(nextSourceConfig.getPeerGuid(),sourcePermissionHost);
            populateAllSnapshotSchedulesForProject(targetService,project, nextSourceConfig);
        }
    }

    
    /**
     * Removes deleteConfig from the source-permission host with the same name rewriting as the
     * push; deleteConfig is changed in place. Errors use the same log text as the push.
     */
    public void deleteConfigFromSourcePermissionHost(ReplicationConfig sourcePermissionConfig, ReplicationConfig deleteConfig) {
        String sourcePermissionHost = sourcePermissionConfig.getRemoteHost();
        String projectName = sourcePermissionConfig.getProjectName();
        logger.debug("deleteConfigFromsourcePersmission sourcePersmissionHost={}, configguid={}",sourcePermissionConfig.getRemoteHost(), deleteConfig.getConfigGuid());
       
        try {
            IReplicationTargetService targetService = getTargetService(sourcePermissionConfig.getPeerGuid(),sourcePermissionHost);
            //make a new Remote Project from Existing RemoteProject
            Project remoteProject = new Project();
            remoteProject.setPoolName(sourcePermissionConfig.getRemotePoolName());//poolName
            remoteProject.setProjectName(sourcePermissionConfig.getRemoteProjectName());
            List<ReplicationConfig> configs = new ArrayList<ReplicationConfig>();
            configs.add(deleteConfig);
            changeRolesForReplication(configs, sourcePermissionConfig); //swap target role and source role
            targetService.unPopulateReplicationConfig(remoteProject,configs);

        } catch(ReplicationException re) {
        	logger.error("Failed to populate the configuration for replication project '{}'", projectName, re);
            throw re;

        } catch(Exception e) {
        	logger.error("Failed to populate the configuration for replication project '{}'", projectName, e);
            throw new ReplicationException(ReplicationErrorCode.UNKNOWN, e);
        }
    }
    
    /**
     * Rewrites each config in place for the host named by spConfig's remote host. All lose id and
     * schedule id, clear sync-failed and conflict flags, and get an inactive schedule copy. The
     * config for that host is fully mirrored: pool, dataset and project swapped, peer GUID and
     * remote host set to this array, reversible set. Others take the host's pool, project and
     * dataset names and keep their remote host. Example: local p1/projA sent to host H as p2/projB
     * becomes, for H, pool p2, project projB, remote p1/projA on this array.
     */
    private void changeRolesForReplication(List<ReplicationConfig> configs, ReplicationConfig spConfig) {
        for(ReplicationConfig config: configs) {
            config.setSourceRole(false);
            config.setId(0L);
            config.setSyncFailed(false);
            config.setSourceRoleConflict(false);
            // Must come before the schedule id is set to 0, because buildReplicaSchedule reads the
            // config's own schedule id.
            config.setSchedule(buildReplicaSchedule(config));
            config.setScheduleId(0L);
            if(spConfig.getRemoteHost().equals(config.getRemoteHost())) {
                config.setPeerGuid(clusterService.getManagementGuid());
                String myManagementIP = clusterService.getArrayManagementAddress();

                String poolName = config.getPoolName();
                config.setPoolName(config.getRemotePoolName());
                config.setRemotePoolName(poolName);

                String baseDataSetName = config.getBaseDataSetName();
                config.setBaseDataSetName(config.getRemoteBaseDataSetName());
                config.setRemoteBaseDataSetName(baseDataSetName);


                String projectName = config.getProjectName();
                config.setProjectName(config.getRemoteProjectName());
                config.setRemoteProjectName(projectName);

                config.setRemoteHost(myManagementIP);                
                config.setRemoteHostName(clusterService.getArrayManagementHostName());
                config.setSourcePermission(true);
		config.setPreferredIp("");
            } else {
                config.setPoolName(spConfig.getRemotePoolName());
                config.setProjectName(spConfig.getRemoteProjectName());
                config.setBaseDataSetName(spConfig.getRemoteBaseDataSetName());

            }

        }

    }

    /**
     * Builds a new config as the partner should store it. Config, active source and project GUIDs,
     * options and copy naming fields are copied; pool, project and dataset names are swapped; peer
     * GUID and remote host point to this array; id and schedule id are 0 and the schedule is an
     * inactive copy. The input is not changed, and fields not set here, such as source role, keep
     * ReplicationConfig defaults.
     */
    protected ReplicationConfig changeRolesForReplication(ReplicationConfig config) {
        ReplicationConfig targetConfig= new ReplicationConfig();
        targetConfig.setActiveSourceGuid(config.getActiveSourceGuid());
        targetConfig.setConfigGuid(config.getConfigGuid());
        targetConfig.setPeerGuid(clusterService.getManagementGuid());
        targetConfig.setSourcePermission(config.isSourcePermission());
        targetConfig.setSrmPartner(config.isSrmPartner());
        targetConfig.setProjectGuid(config.getProjectGuid());
        targetConfig.setBandwidth(config.getBandwidth());
        targetConfig.setChannelOption(config.getChannelOption());
        targetConfig.setCompressionOption(config.getCompressionOption());
        targetConfig.setConcurrent(config.getConcurrent());
        targetConfig.setSnapshotOption(config.getSnapshotOption());
        targetConfig.setDedup(config.isDedup());
        targetConfig.setDisable(config.isDisable());
        targetConfig.setExcludedDataSetList(config.getExcludedDataSetList());
        targetConfig.setIncludedDataSetList(config.getIncludedDataSetList());
        targetConfig.setId(0L);
        targetConfig.setLastSnapshotName(config.getLastSnapshotName());
        targetConfig.setQuiesce(config.getQuiesce());
        targetConfig.setSchedule(buildReplicaSchedule(config));
        targetConfig.setScheduleId(0L);
        targetConfig.setScopeOption(config.getScopeOption());
        targetConfig.setStatus(config.getStatus());
        targetConfig.setSyncFailed(false);
        targetConfig.setSourceRoleConflict(false);
        targetConfig.setSparse(config.isSparse());
        targetConfig.setPaused(config.isPaused());
        targetConfig.setIgnoreQuota(config.getIgnoreQuota());

        // The partner stores this array's management address and host name as its remote side.
        String myManagementIP = clusterService.getArrayManagementAddress();

        targetConfig.setPoolName(config.getRemotePoolName());
        targetConfig.setRemotePoolName(config.getPoolName());

        targetConfig.setBaseDataSetName(config.getRemoteBaseDataSetName());
        targetConfig.setRemoteBaseDataSetName(config.getBaseDataSetName());

        targetConfig.setProjectName(config.getRemoteProjectName());
        targetConfig.setRemoteProjectName(config.getProjectName());

        targetConfig.setRemoteHost(myManagementIP);
        targetConfig.setRemoteHostName(clusterService.getArrayManagementHostName());
        targetConfig.setPreferredIp("");
        targetConfig.setCopySubProjectNamePrefix(config.getCopySubProjectNamePrefix());
        targetConfig.setCopysubProjectNameSuffixStart(config.getCopysubProjectNameSuffixStart());
        targetConfig.setCopysubProjectNameSuffixEnd(config.getCopysubProjectNameSuffixEnd());
        targetConfig.setCopysubProjectNameExpansionString(config.getCopysubProjectNameExpansionString());
        return targetConfig;
    }

    /**
     * Resolves source role conflicts so this array stays source. Active operation checks run, a
     * conflict snapshot with one generated name is taken locally, then for each conflicted config
     * the partner takes matching snapshots and reverses to target, and the conflict and active
     * source are cleared locally. Failing targets are collected, the active operation is released
     * in finally, and failures are reported together as CONFIG_ERROR.
     */
    @Override
    @AutoForward
    @RemotingInclude
    @Secured({"object#data#update_replication","method#replication#update"})
    public void makeUniqueSource(Project project) {
        String poolName = project.getPoolName();
        String projectName = project.getProjectName();
        logger.info("makeUniqueSource poolName={}, projectName={}",project, projectName);
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        // Uses the project listing, which hides inbound configs that are not the active source's.
        List<ReplicationConfig> configs = getReplicationConfigList(project);

        replicationService.validateAddToActiveOperation(project);
        String conflictSnapshotName = snapshotHelper.generateSnapshotName("Auto-conflict-replica-");
        snapshotHelper.createResolveConflictSnapshots(project.getZfsDataSetName(),conflictSnapshotName);

        StringBuffer errTargets = new StringBuffer();
        try {
            for (ReplicationConfig config : configs) {
                // Only configs marked by revokeSourceRole, or elsewhere, as in conflict are
                // handled.
                if(config.isSourceRoleConflict()) {
                    try {
                        logger.debug(" Conflict : reverse role for target host:{}", config.getRemoteHost());
                        IReplicationTargetService targetService = getTargetService(config.getPeerGuid(),config.getRemoteHost());
                        ReplicationConfig targetConfig = changeRolesForReplication(config);
                        targetConfig.setActiveSourceGuid("");
                        targetService.createResolveConflictSnapshots(targetConfig);
                        targetService.reverseRole(targetConfig);
                        config.setSourceRoleConflict(false);
                        config.setActiveSourceGuid("");
                        dao.update(config);
                    } catch (Exception e) {
                        logger.error("Failed to resolve source role conflict for config '{}'", config, e);
                        if (errTargets.length() > 0) {
                            errTargets.append(",");
                        }
                        errTargets.append(config.getRemoteHost());
                    }
                }
            }
        } finally {
            // Released in finally so a failure for one target does not leave the project locked.
            replicationService.removeFromActiveOperation(project);
        }
        if (errTargets.length() > 0) {
            String msg = "Failed to resolve source role conflict for the nodes: "+errTargets.toString();
            logger.error(msg);
            throw new ReplicationException(ReplicationErrorCode.CONFIG_ERROR, msg);
        }
    }
    
	/**
	 * Makes this array source of a replica project through a reversible config. The first one is
	 * picked unless one matches the active source, whose remote names replace the stored ones on a
	 * working copy. Step 1 asks that source to reverse to target; REPLICATION_RUNNING aborts,
	 * other errors are logged and the takeover goes on, a non-replication error also marking sync
	 * failed. Step 2 renames the dataset to Local and stores the picked config as source. Step 3
	 * turns every project config into a source config with a retention record, then schedule paths
	 * move and a SWITCHED history row is written.
	 */
	@Override
    @AutoForward
	@RemotingInclude
    @Secured({"object#data#update_replication","method#replication#update"})
    public void takeOverSourceRole(Project project){
        String poolName = project.getPoolName();
        String projectName = project.getProjectName();
        logger.info("takeOverSourceRole poolName={}, projectName={}",poolName, projectName);
        
        projectService.validateDatasetConflict(project);
        
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> configs = dao.findBySourcePermission(projectName);
        ReplicationConfig pickedSPconfig = null;
        ReplicationConfig pickedDBConfig = null;
        // With no reversible config nothing changes and only an error is logged.
        if(!configs.isEmpty() && configs.size() > 0) {
           //Always pick first config for source permission
            pickedSPconfig = configs.get(0);
            // The copy keeps stored values, so the active source's remote names written into
            // pickedSPconfig are not saved through pickedDBConfig.
            pickedDBConfig = new ReplicationConfig(pickedSPconfig);
            
            //check active source
            ReplicationActiveSource as = activeReplicationHelperService.getActiveReplicationSourceByProject(poolName, projectName);
            if(as != null) {
                for (ReplicationConfig config : configs) {
                    if (as.getConfigGuid().equals(config.getConfigGuid())) {
                        pickedSPconfig = config;
                        pickedDBConfig = new ReplicationConfig(pickedSPconfig);
                        pickedSPconfig.setRemoteHost(as.getRemoteHost());
                        pickedSPconfig.setRemotePoolName(as.getRemotePoolName());
                        pickedSPconfig.setRemoteProjectName(as.getRemoteProjectName());
                        pickedSPconfig.setRemoteBaseDataSetName(as.getRemoteBaseDataSetName());
                        break;
                    }
                }
            } 
            
            logger.debug("Takeover source config:{}", pickedSPconfig);
            // Registers the project as under an active operation; both finally blocks and the
            // early abort release it.
            replicationService.validateAddToActiveOperation(project);
            try {
                //step1: set mode Replica from Local Pool 
                logger.debug(" reverse role for target host:{}", pickedSPconfig.getRemoteHost());
                IReplicationTargetService targetService = getTargetService(pickedSPconfig.getPeerGuid(),pickedSPconfig.getRemoteHost());
                ReplicationConfig targetConfig = changeRolesForReplication(pickedSPconfig);
                targetConfig.setActiveSourceGuid("");
                targetService.reverseRole(targetConfig);
            } catch(ReplicationException re) {
                logger.error("Failed to take over source role for project '{}'", projectName, re);
                // Any other ReplicationException is only logged and the takeover continues on this
                // side.
                if(re.getErrorCode() == ReplicationErrorCode.REPLICATION_RUNNING) {
                    replicationService.removeFromActiveOperation(project);
                    String msg = "Can not takeover as Replication is currently running on the source, try again at later time.";
                    throw new ReplicationException(ReplicationErrorCode.REPLICATION_RUNNING, msg);
                }
            } catch (Exception e) {
                logger.error("Failed to take over source role for project '{}'", projectName, e);
                pickedDBConfig.setSyncFailed(true);
            }

            try {
                //step2:set mode Local from Replica Pool 
                logger.trace("Bring the Project from Replica to Local for projectName={}",projectName);
                // Renames the replica dataset to Local and brings shares and volumes online before
                // the configs are changed.
                reverseToLocalRole(project);
                
                
                String baseDataSetName = DatasetPath.buildProjectPath(pickedDBConfig.getBaseDataSetName(),"Local");
                pickedDBConfig.setBaseDataSetName(baseDataSetName); 
                
                String remoteDataSetName = DatasetPath.buildProjectPath(pickedDBConfig.getRemoteBaseDataSetName(),"Replica");
                pickedDBConfig.setRemoteBaseDataSetName(remoteDataSetName);

                // The picked config becomes source with Local base and Replica remote paths and
                // its schedule enabled.
                pickedDBConfig.setSourceRole(true);
                dao.update(pickedDBConfig);
                replicationPopulateService.enableReplicationSchedule(pickedDBConfig, true);

                //step3: update my guid as other target configuration
                logger.trace("Update my guid as other target config for projectName={}",projectName);
                // Read after the update, so the picked config is included and rewritten here
                // together with the others.
                List<ReplicationConfig> allconfigs = dao.findByName(poolName, projectName);
                for (ReplicationConfig config : allconfigs) {
                    logger.debug("set source true and activesource to empty for config:{}", config);
                    config.setBaseDataSetName(pickedDBConfig.getBaseDataSetName());//Update base dataset name though config.
                    config.setPoolName(pickedDBConfig.getPoolName());
                    config.setProjectName(pickedDBConfig.getProjectName());
                    config.setActiveSourceGuid("");
                    config.setSourceRole(true);
                    
                    remoteDataSetName = DatasetPath.buildProjectPath(config.getRemoteBaseDataSetName(),"Replica");
                    config.setRemoteBaseDataSetName(remoteDataSetName); 
                    
                    dao.update(config);
                    replicationPopulateService.enableReplicationSchedule(config, true);

                    // Each config gets a retention record in SWITCHED_LOCAL state for
                    // ReplicationSourceService.
                    ReplicaRetention retention = new ReplicaRetention(config.getPoolName(), config.getProjectName(), config.getProjectGuid(), config.getConfigGuid());
                    retention.setCleanState(ReplicaRetention.CleanupState.SWITCHED_LOCAL);
                    replicationSourceService.createReplicaRetention(retention);
                }
                project.setLocalDataset(true);
                updateSnapshotSchedulePath(project, false);
                // No SWITCHED history row is written when the picked config was in source role
                // conflict.
                if(!pickedSPconfig.isSourceRoleConflict()){
                    //insert a history indicating role changed
                    JdbcReplicationHistoryDao rhd = null;
                    try {
                        rhd = getJdbcReplicationHistoryDaoInstance(pickedSPconfig.getPoolName());
                        ReplicationHistory rhe = new ReplicationHistory();
                        rhe.setConfid(pickedSPconfig.getId());
                        rhe.setPoolName(pickedSPconfig.getPoolName());
                        rhe.setProjectname(pickedSPconfig.getProjectName());
                        rhe.setStatus(ReplicationStatus.State.SWITCHED.name());
                        rhe.setNoOfsubProjects(1);
                        rhe.setStartTime(new Date().getTime());
                        rhe.setEndTime(new Date().getTime());
                        rhe.setReplicatedData(0L);
                        rhe.setBandWidth(0L);
                        // A history failure is logged only; the takeover still completes.
                        rhe = rhd.insert(rhe);
                    } catch (Exception e) {
                        logger.error("Exception in saving replication history: ", e);
                    }
                }
                logger.info("takeOverSourceRole Completed for poolName={}, projectName={}", poolName, projectName);
            } finally {
                replicationService.removeFromActiveOperation(project);
            }
        } else {
            logger.error("No source permission defined replication found.");
        }
    }

	/**
	 * Turns a replica project into an independent local project. The first stored config of the
	 * project, reversible or not, sends depart to its partner; PAUSED or RUNNING there aborts,
	 * other errors are logged and promotion continues. Then the dataset is renamed to Local with
	 * fresh guids, snapshot schedules are optionally deleted and their paths moved, all project
	 * configs are deleted, replication snapshots renamed, and shares matching the SMB3 rule lose
	 * NFS sharing.
	 */
	@Override
    @AutoForward
	@RemotingInclude
    @Secured({"object#data#update_replication","method#replication#update"})
	public void promoteToLocal(Project project, boolean keepSnapshotSchedules){
        String poolName = project.getPoolName();
        String projectName = project.getProjectName();
        logger.info("Promote To Local poolName={}, projectName={}",poolName, projectName);
        
		projectService.validateDatasetConflict(project);
		
		JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
		List<ReplicationConfig> configs = dao.findByName(poolName, projectName);
		ReplicationConfig sourceRoleConfig = null;
		if(!configs.isEmpty() && configs.size() > 0) {
            sourceRoleConfig = configs.get(0);
		}
        
        // Registered before the depart call, so each early throw must release it, as both error
        // branches do.
        replicationService.validateAddToActiveOperation(project);
        //send depart request to target
        if(sourceRoleConfig != null) {
            try {
                logger.debug("Depart from replication host:{}", sourceRoleConfig.getRemoteHost());
                IReplicationTargetService targetService = getTargetService(sourceRoleConfig.getPeerGuid(),sourceRoleConfig.getRemoteHost());
                ReplicationConfig targetConfig = changeRolesForReplication(sourceRoleConfig);
                targetService.depart(targetConfig);
            } catch (ReplicationException re) {
                logger.error("Failed to depart for project '{}', error:{}", projectName, re);
                if (re.getErrorCode() == ReplicationErrorCode.REPLICATION_PAUSED) {
                    replicationService.removeFromActiveOperation(project);
                    String msg = "Failed to promote as replication is currently in paused state on the source. "
                        + "Please try the operation when the project does not have on-going or paused replication.";
                    throw new ReplicationException(ReplicationErrorCode.REPLICATION_PAUSED,msg);
                } else if (re.getErrorCode() == ReplicationErrorCode.REPLICATION_RUNNING) {
                    replicationService.removeFromActiveOperation(project);
                    String msg = "Failed to promote as replication is currently running on the source. "
                        + "Please try the operation later once replication is completed.";
                    throw new ReplicationException(ReplicationErrorCode.REPLICATION_RUNNING,msg);
                }
            } catch(Exception e){
                logger.error("Failed to depart for project '{}', error:{}", projectName, e);
            }
        }
          try {
    		//set mode Local from Replica Pool 
    		logger.trace("Bring the Project from Replica to Local for projectName={}",projectName);
            // The true flag gives the project and every direct child a new guid property.
            reverseToLocalRole(project, true);
            if (!keepSnapshotSchedules) {
                deleteActiveSnapshotSchedulesForProject(project);
            }
            project.setLocalDataset(true);
            updateSnapshotSchedulePath(project, false);

            logger.debug("Delete all the assoicated replication configurations for project:{}",projectName);
            // Each deleteConfig removes the schedule, row and tasks of one config; promotion
            // leaves no replication config for the project.
            for(ReplicationConfig config: configs){
                deleteConfig(config);
            }
    		
            // rename the replication snaps on promote
            try {
                // Set again so getZfsDataSetName yields the Local path for the snapshot rename.
                project.setLocalDataset(true);
                String localProjectName = project.getZfsDataSetName();
                snapshotHelper.renameReplicationSnapshots(localProjectName, true);
            } catch (Exception e) {
                logger.error(" Error cleaning up replica snapshot after promote:{}", project);
            }
             
            // Collects shares whose NFS properties were saved with sharing off because of the SMB3
            // rule.
            StringBuilder datasetNames = new StringBuilder();
            List<SubProject> subProjectList = subProjectService.getShareAndVolumeList(project);
            for (SubProject subProject : subProjectList) {
                if (subProject instanceof Share) {
                    Share share = (Share) subProject;
                    if (true == snapshotService.applyShareSMB3Rule(share)) {
                        subProjectService.saveNFSPropertiesOfShare(share, false);
                        datasetNames.append(share.getZfsDataSetName());
                        datasetNames.append(", ");
                    }
                }
            }
            project.setEdit(true);

            // Example: datasets a and b give "a, b, "; the substring drops the last ", " to leave
            // "a, b". This is thrown after promotion finished, so the project is already local
            // when the caller sees the error.
            if (0 != datasetNames.length()) {
                String message =
                        "Clone operation succeeded, however SMB3 server does not allow NFS co-sharing. "
                                + "NFS sharing was disabled for the following datasets : "
                                + datasetNames.substring(0, datasetNames.length() - 2);
                throw new ZebiException(message, ZebiErrorCode.EZEBI_SMB3_NFS_SHARE_NOT_ALLOWED);
            }
            logger.debug("Promote To Local for poolName={}, projectName={} completed", poolName, projectName);
    	} finally {
            replicationService.removeFromActiveOperation(project);
          }
    }

    /**
     * Moves a local project into the replica container without contacting partners: unmounts,
     * deletes online LUs, renames, stores a Replica base dataset in the config and moves snapshot
     * schedule paths to Replica with schedules disabled.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication","method#replication#update"})
    public void bringDownProject(ReplicationConfig config) {
        String poolName = config.getPoolName();
        String projectName = config.getProjectName();
        logger.info("bringDownProject poolName={}, projectName={}",poolName, projectName);
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        ReplicationConfig sourceConfig = getReplicationConfig(config.getId(),config.getPoolName());
        // The project is looked up as local first and as replica second; project must be found,
        // since it is used below without a check.
        Project project = projectService.findProject(sourceConfig.getPoolName(), sourceConfig.getProjectName(), true);
        if (project == null) {
            project = projectService.findProject(config.getPoolName(), config.getProjectName(), false);
        }
        logger.trace("bringDownProject: bring Project from Local to Replica for projectName={}",projectName);

    	// Uses the config's base dataset to open the project; it must still name the dataset's
    	// current path.
    	reverseToReplicaRole(sourceConfig);

        String baseDataSetName = DatasetPath.buildProjectPath(sourceConfig.getBaseDataSetName(),"Replica");
        sourceConfig.setBaseDataSetName(baseDataSetName);
        dao.update(sourceConfig);

        project.setLocalDataset(false);
        updateSnapshotSchedulePath(project, true);
        logger.info("bringDownProject poolName={}, projectName={} completed", poolName, projectName);
    }

    /**
     * Inverse of bringDownProject: checks for dataset conflicts when a replica project exists,
     * renames to Local, mounts and brings LUs online, stores a Local base dataset and moves
     * schedules back; schedule errors are logged only.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication","method#replication#update"})
    public void bringUpProject(ReplicationConfig config) {
        String poolName = config.getPoolName();
        String projectName = config.getProjectName();
        logger.info("bringUpProject poolName={}, projectName={}",poolName, projectName);
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        ReplicationConfig sourceConfig = getReplicationConfig(config.getId(),config.getPoolName());

        logger.trace("bringUpProject: bring Project from Replica to Local for projectName={}",projectName);
        Project project = projectService.findProject(sourceConfig.getPoolName(), sourceConfig.getProjectName(), false);
        if(project != null){
            projectService.validateDatasetConflict(project);
        }
        if (project == null) {
            project = projectService.findProject(sourceConfig.getPoolName(), sourceConfig.getProjectName(), true);
        }
        // project may come from the second lookup, as a local project; reverseToLocalRole then
        // skips the rename and only brings contents online.
        reverseToLocalRole(project);

        String baseDataSetName = DatasetPath.buildProjectPath(sourceConfig.getBaseDataSetName(),"Local");
        sourceConfig.setBaseDataSetName(baseDataSetName);
        dao.update(sourceConfig);
        project.setLocalDataset(true);
        try {
            updateSnapshotSchedulePath(project, false);
        } catch(Exception e) {
            logger.error("Error in updating snapsh.t schedules " + e.getMessage());
        }
        logger.info("bringUpProject poolName={}, projectName={} completed", poolName, projectName);
    }







    /**
     * Turns this source into a target for the project. Refuses while running, moves the dataset to
     * Replica, sets base to Replica and remote base to Local, clears active source and source
     * role, disables the schedule, then does the same for every other config of the project with
     * the source's names.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication","method#replication#update"})
    public void makeTarget(ReplicationConfig config) {
        logger.info("makeTarget: make target from local to replica for config={}",config);
        String poolName = config.getPoolName();
        String projectName = config.getProjectName();
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        ReplicationConfig sourceConfig = getReplicationConfig(config.getId(),config.getPoolName());

        ReplicationStatus status = getReplicationStatus(sourceConfig);
        if(null != status && status.isRunningState()) {
            throw new ReplicationException(ReplicationErrorCode.REPLICATION_RUNNING, 
                    "Replication is currently running, can not be made a target.");
        }

        // 1. unmount dataset
        reverseToReplicaRole(sourceConfig);

        //2. modify local host replication configuration
        String baseDataSetName = DatasetPath.buildProjectPath(sourceConfig.getBaseDataSetName(),"Replica");
        sourceConfig.setBaseDataSetName(baseDataSetName);

        String remoteDataSetName = DatasetPath.buildProjectPath(sourceConfig.getRemoteBaseDataSetName(),"Local");
        sourceConfig.setRemoteBaseDataSetName(remoteDataSetName);

        // An empty active source GUID is stored for every config changed here.
        sourceConfig.setActiveSourceGuid("");
        sourceConfig.setSourceRole(false);
        dao.update(sourceConfig);
        replicationPopulateService.enableReplicationSchedule(sourceConfig, false);

        //3. modify remote host replication configuration
        PoolResource poolResource = poolResourceService.getPoolResource(sourceConfig.getPoolName());
        dao = poolResource.getDao(JdbcReplicationConfigDao.class);
        List<ReplicationConfig> configs = dao.findByName(config.getPoolName(), config.getProjectName());
        for(ReplicationConfig dbconfig: configs){
            // The source config was saved above and is skipped here.
            if(!sourceConfig.getConfigGuid().equals(dbconfig.getConfigGuid())) {
                logger.debug("makeTarget: set source false and activesource to empty to other config:{}", dbconfig);
                dbconfig.setActiveSourceGuid("");
                dbconfig.setSourceRole(false);
                dbconfig.setPoolName(sourceConfig.getPoolName());
                dbconfig.setProjectName(sourceConfig.getProjectName());
                dbconfig.setBaseDataSetName(sourceConfig.getBaseDataSetName());
                remoteDataSetName = DatasetPath.buildProjectPath(dbconfig.getRemoteBaseDataSetName(),"Local");

                dbconfig.setRemoteBaseDataSetName(remoteDataSetName);
                dao.update(dbconfig);
                replicationPopulateService.enableReplicationSchedule(dbconfig, false);
                }
            }
        logger.info("makeTarget poolName={}, projectName={} completed", poolName, projectName);
    }

    /**
     * Makes this array source for every config of the project. A replica project is renamed to
     * Local; otherwise only the configs change. The chosen config and then every config of the
     * project, the chosen one included, get source role, an empty active source, Local base and
     * Replica remote paths, an enabled schedule and a SWITCHED_LOCAL retention record.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication","method#replication#update"})
    public void makeSource(ReplicationConfig config) {
        String poolName = config.getPoolName();
        String projectName = config.getProjectName();
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        logger.info("makeSource: make source from replica to Local for config={}",config);
        ReplicationConfig sourceConfig = getReplicationConfig(config.getId(),config.getPoolName());

        // Looked up as replica; null means the project is not in the replica container and no
        // rename happens.
        Project project = projectService.findProject(sourceConfig.getPoolName(), sourceConfig.getProjectName(), false);
        if(project != null) {
            //reverseToRole 
            reverseToLocalRole(project);
        } else {
            logger.warn("makeSource Project is already local, so update source role");
        }
 
        String baseDataSetName = DatasetPath.buildProjectPath(sourceConfig.getBaseDataSetName(),"Local");
        sourceConfig.setBaseDataSetName(baseDataSetName);
        
        String remoteDataSetName = DatasetPath.buildProjectPath(sourceConfig.getRemoteBaseDataSetName(),"Replica");
        sourceConfig.setRemoteBaseDataSetName(remoteDataSetName);

        sourceConfig.setSourceRole(true);
        sourceConfig.setActiveSourceGuid("");
        dao.update(sourceConfig);

        PoolResource poolResource = poolResourceService.getPoolResource(sourceConfig.getPoolName());
        dao = poolResource.getDao(JdbcReplicationConfigDao.class);

        List<ReplicationConfig> configs = dao.findByName(config.getPoolName(), config.getProjectName());
        for(ReplicationConfig dbconfig: configs){
            logger.debug("makeSource: set source true and activesource to empty to other config:{}", dbconfig);
            dbconfig.setActiveSourceGuid("");
            dbconfig.setSourceRole(true);
            dbconfig.setPoolName(sourceConfig.getPoolName());
            dbconfig.setProjectName(sourceConfig.getProjectName());
            dbconfig.setBaseDataSetName(sourceConfig.getBaseDataSetName());
            remoteDataSetName = DatasetPath.buildProjectPath(dbconfig.getRemoteBaseDataSetName(),"Replica");
            dbconfig.setRemoteBaseDataSetName(remoteDataSetName); 
            dao.update(dbconfig);
            replicationPopulateService.enableReplicationSchedule(dbconfig, true);


            ReplicaRetention retention = new ReplicaRetention(dbconfig.getPoolName(), dbconfig.getProjectName(), dbconfig.getProjectGuid(), dbconfig.getConfigGuid());
            retention.setCleanState(ReplicaRetention.CleanupState.SWITCHED_LOCAL);
            replicationSourceService.createReplicaRetention(retention);
         }
        // Applied to the object read first; the loop above enabled schedules on its own copies.
        replicationPopulateService.enableReplicationSchedule(sourceConfig, true);

        logger.info("makeSource poolName={}, projectName={} completed", poolName, projectName);
    }


    /**
     * Gives up source role. The first reversible config is used to move the dataset to Replica and
     * is made a target with Replica base, Local remote and its schedule disabled. Every other
     * config with a different remote host takes the new names and is made a target too, then
     * schedule paths move to Replica. With no reversible config only an error is logged.
     */
    @Override
    @AutoForward
    @RemotingInclude
    @Secured({"object#data#update_replication","method#replication#update"})
    public void relinquishSourceRole(Project project){
        String poolName = project.getPoolName();
        String projectName = project.getProjectName();
        logger.info("Relinquish Source Role poolName={}, projectName={}",poolName, projectName);
      
        JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
        List<ReplicationConfig> configs = dao.findBySourcePermission(projectName);
        ReplicationConfig pickedSPconfig = null;
        if(!configs.isEmpty() && configs.size() > 0) {
           //Always pick first config for source permission
            pickedSPconfig = configs.get(0);

            //step1: set mode Replica from Local Pool 
            logger.trace("Bring the Project from Local to Replica for projectName={}",projectName);
	    	// Opens the dataset by the config's current base dataset name, which must still be the
	    	// Local path.
	    	reverseToReplicaRole(pickedSPconfig);
	    	pickedSPconfig.setActiveSourceGuid("");
	    	String baseDataSetName = DatasetPath.buildProjectPath(pickedSPconfig.getBaseDataSetName(),"Replica");
            pickedSPconfig.setBaseDataSetName(baseDataSetName);

            String remoteDataSetName = DatasetPath.buildProjectPath(pickedSPconfig.getRemoteBaseDataSetName(),"Local");
            pickedSPconfig.setRemoteBaseDataSetName(remoteDataSetName);
            pickedSPconfig.setSourceRoleConflict(false);
            pickedSPconfig.setSourceRole(false);
            dao.update(pickedSPconfig);
            replicationPopulateService.enableReplicationSchedule(pickedSPconfig, false);

            //step2: update my guid as other target configuration
            logger.trace("Update my guid as other target config for projectName={}",projectName);
            List<ReplicationConfig> allconfigs = dao.findByName(poolName, projectName);
            for (ReplicationConfig config : allconfigs) {
	    		// Configs to the same remote host as the picked one are left as they are.
	    		if(!config.getRemoteHost().equals(pickedSPconfig.getRemoteHost())){
	    			config.setBaseDataSetName(pickedSPconfig.getBaseDataSetName());//Update base dataset name though config.
	    			config.setPoolName(pickedSPconfig.getPoolName());
	    			config.setProjectName(pickedSPconfig.getProjectName());
	                config.setActiveSourceGuid("");
                    config.setSourceRoleConflict(false);
	                config.setSourceRole(false);
	                dao.update(config);
	                replicationPopulateService.enableReplicationSchedule(config, false);
	    		}
	    	}
            project.setLocalDataset(false);
            updateSnapshotSchedulePath(project, true);
            logger.info("Relinquish Source Role Completed for poolName={}, projectName={}", poolName, projectName);

        } else {
            logger.error("No source permission defined replication found.");
        }
    }


	/**
	 * Plain role change: no new guids and no copy handling.
	 */
	private void reverseToLocalRole(Project replicaProject) {
		reverseToLocalRole(replicaProject, false);
	}
	private void reverseToLocalRole(Project replicaProject, boolean isPromote) {
	    reverseToLocalRole(replicaProject, isPromote, false);
	}
	/**
	 * Moves a project dataset from the replica container to Local and brings its contents online.
	 * The rename runs only when the project is currently replica, with temporary snapshots for LUN
	 * clones made before and removed after. From the Local dataset, sync and source quota
	 * properties are restored or removed, guids renewed when promoting, file systems mounted and
	 * shared, and volumes whose LU is not online get a new LU with APTPL forced and views
	 * re-added. Handles are disposed and LU changes passed to updateCCRByLu in finally.
	 */
	private void reverseToLocalRole(Project replicaProject, boolean isPromote, boolean isCopy) {
		logger.debug("Reverse role for the projectName={}.", replicaProject.getProjectName());

        // Looked up as replica first, then local, so the method also works on a project that is
        // already local.
        Project project = projectService.findProject(replicaProject.getPoolName(), replicaProject.getProjectName(), false);
        if (project == null) {
            project = projectService.findProject(
                replicaProject.getPoolName(),
                replicaProject.getProjectName(), true);
        }

        // getZfsDataSetName depends on the local flag, so reading it before and after the flag
        // change yields the old and new paths.
        if (project != null && !project.isLocalDataset()) {
    		String replicaProjectName = project.getZfsDataSetName();
            project.setLocalDataset(true);
    		String localProjectName = project.getZfsDataSetName();

            // Must run before the rename, on the replica path that still exists.
            List<String> tempSnapshots = checkForLunClones(replicaProjectName);
            
    		renameProject(replicaProjectName, localProjectName);
    		cleanupCloneTempSnapshots(tempSnapshots);

        } else {
    		logger.info("Reverse role projectName={} already in Local Pool.", replicaProject.getProjectName());
        }
		
		//mount shares and online volumes
		logger.trace("mount shares and online volumes for the project={}.", replicaProject.getProjectName());
		// project must not be null here; it is reopened by its current name, which is the Local
		// path after the rename.
		ZFSObject zfsObject = libzfs.open(project.getZfsDataSetName());
		snapshotHelper.restoreSyncProperty(zfsObject); //restore sync property, in case if selsario:sync is present
		snapshotHelper.deleteSourceQuotaProperty(zfsObject); //delete source quota property, in case if selsario:source_quota is present for project
		if(isPromote) {
		    logger.trace("promote: assign new guid for ={}.", zfsObject.getName());
		    zfsObject.setProperty("com.selsario.zebi:guid", UUID.randomUUID().toString());
		}
		// Uses the dataset name from the opened handle.
		projectService.setNpivStatus(zfsObject.getName());
        // Only direct children are walked here; mount descends further for file systems.
        List<ZFSObject> list = zfsObject.filesystems(false);
        List<String> luList = new ArrayList<String>();
        try {
            for(ZFSObject z : list){
                String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                logger.trace("ZFSobject name={}, type={}.", z.getName(), type);
                if (type != null && "filesystem".equals(type)) {
                    mount(z);
                } else if(type != null && "volume".equals(type)) {
                    snapshotHelper.restoreSyncProperty(z); //restore sync property, in case if selsario:sync is present
                    ZFSVolume zvolume = (ZFSVolume) z;
                    logger.debug("createLu Volume LuName={} datafileName={}.", zvolume.getLuName(),zvolume.getDataFileName());
                    // the lu may not be found, hence check the status of the lun first.
                    StmfLu lu = LibStmf.getLuByName(zvolume.getLuName());;
                    StmfStatus luStatus;
                    // An LU object with an empty name is treated as no LU, so the status is taken
                    // as offline and one is created.
                    if(!StringUtils.isEmpty(lu.getLuName())) {
                        luStatus = lu.getStatus();
                    } else {
                        luStatus = StmfStatus.STMF_LOGICAL_UNIT_OFFLINE;
                    }
                    if(luStatus != StmfStatus.STMF_LOGICAL_UNIT_ONLINE) {
                        boolean activeOnly = zvolume.isActiveOnlySupported();
                        // The LU is created under the volume's stored LU name; for a copy the name
                        // returned is written back to the volume.
                        lu = LibStmf.createLu(zvolume.getDataFileName(), zvolume.getLuName(),false,activeOnly);
                        if(isCopy) {
                            // record the lu id on the volume in case of copy
                            zvolume.setProperty("com.selsario.zebi:iscsi:volume", lu.getLuName());
                        }
                        String forceAptpl = "true";
                        //update APTPL property on LU
                        LibStmf.modifyLu( zvolume.getLuName(), StmfLuProp.STMF_LU_PROP_FORCE_APTPL, forceAptpl);
                        // Views are read from the volume's stored "com.selsario.zebi:stmfviews:"
                        // properties before its current views are deleted, then re-added one by
                        // one.
                        List<ITView> views = InitiatorTargetViewHelper.listViewsFromZFSProperty(zvolume, baseSTMFService, "com.selsario.zebi:stmfviews:");
                        volumeService.deleteAllViewsFromVolume(zvolume);
                        for(ITView view : views) {
                            try {
                                volumeService.addViewMappingToLun(view, zvolume.getLuName(), zvolume.getName(), true);
                            } catch (Exception e) {
                                // not able to map view. Never good to abort the operation and panic, just log it and leave it as it is.
                                logger.error("Unable to add view {} for volume: {}", view, zvolume.getName(),e);
                            }
                        }
                        // Only LUs created here are passed to updateCCRByLu.
                        luList.add(lu.getLuName());
                    }
                }
                // Renewing guids on every direct child as well as the project separates the
                // promoted datasets from their former source.
                if(isPromote) {
                    logger.trace("promote: assign new guid for ={}.", z.getName());
                    z.setProperty("com.selsario.zebi:guid", UUID.randomUUID().toString());
                }
            }
        } finally {
            // Child handles and the parent handle are disposed here, after the loop.
            for(ZFSObject z : list){
                z.dispose();
            }
            zfsObject.dispose();
            baseSTMFService.updateCCRByLu(luList);
            // Checks the NFS resource of the project's pool after the role change.
            clusterService.checkAndEnableNFSResource(replicaProject.getPoolName());// where there is nfs fo-ha was disabled, enable it.
        }
	}

    /**
     * Recursively prepares and mounts a file system tree: restores sync, removes source quota,
     * sets canmount on, mounts if not mounted, shares when NFS or SMB sharing is not off, then
     * does the same for each child, disposing each child. The caller disposes zfsObject.
     */
    private void mount(ZFSObject zfsObject) {
        snapshotHelper.restoreSyncProperty(zfsObject); //restore sync property, in case if selsario:sync is present
        snapshotHelper.deleteSourceQuotaProperty(zfsObject); //delete source quota property, in case if selsario:source_quota is present for project
        ZFSFileSystem fs = (ZFSFileSystem) zfsObject;
        String mountpoint = fs.getMountPoint().toString();
        logger.debug("Mount share name={} and mountpoint={}.", fs.getName(), mountpoint);

        fs.setProperty("canmount", "on");
        if (!fs.isMounted()) {
            fs.mount();
        }
        if (isDatasetSharedOverNFSOrCIFS(zfsObject)) {
            fs.share();
        }

        List<ZFSObject> list = zfsObject.filesystems(false);
        for(ZFSObject z : list){
            mount(z);
            z.dispose();
        }

    }
	

	/**
	 * Inverse of reverseToLocalRole. Opens the config's base dataset, stores sync properties,
	 * unmounts file systems and deletes online LUs, recording them for updateCCRByLu, then renames
	 * the project into the replica container if it is currently local. Throws TARGET_PROJECT_EXIST
	 * when the dataset cannot be opened.
	 */
	public void reverseToReplicaRole(ReplicationConfig targetConfig) {
		logger.debug("Reverse role for target projectName={} baseDS={}", targetConfig.getProjectName(), targetConfig.getBaseDataSetName());
        //local Pool is source for this case
        Project project = projectService.findProject(
            targetConfig.getPoolName(),
            targetConfig.getProjectName(), true);
        if(project == null) {
            project = projectService.findProject(
                    targetConfig.getPoolName(),
                    targetConfig.getProjectName(), false);
        }
		 
		//unmount share and offline volumes
		logger.debug("unmount shares and offline volumes for the project={}.", targetConfig.getBaseDataSetName());
        ZFSObject zfsObject = libzfs.open(targetConfig.getBaseDataSetName());
        if (zfsObject == null) {
            logger.error("specified project not found project={}",targetConfig.getBaseDataSetName() );
            throw new ReplicationException(ReplicationErrorCode.TARGET_PROJECT_EXIST, "specified project not found project");
        }
        // Stored before the contents go offline so reverseToLocalRole can restore it later.
        snapshotHelper.storeSyncProperty(zfsObject);
        List<ZFSObject> list = zfsObject.filesystems(false);
        logger.trace("project list size={}.", list.size());
        List<String> luList = new ArrayList<String>();
        try {
            for(ZFSObject z : list){
                String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                logger.trace("ZFSobject name={}, type={}.", z.getName(), type);
                if (type != null && "filesystem".equals(type)) {
                    unmount(z);
                } else if(type != null && "volume".equals(type)) {
                    snapshotHelper.storeSyncProperty(z);
                    ZFSVolume zvolume = (ZFSVolume)z;
                    logger.debug("deleteLu Volume LuName={} datafileName={}.", zvolume.getLuName(),zvolume.getDataFileName());
                    // delete the lu only when it is online
                    StmfLu lu = LibStmf.getLuByName(zvolume.getLuName());;
                    StmfStatus luStatus = lu.getStatus();
                    // LUs that are not online are left alone and not reported to updateCCRByLu.
                    if(luStatus == StmfStatus.STMF_LOGICAL_UNIT_ONLINE) {
                        LibStmf.deleteLu( zvolume.getLuName(),false);
                        luList.add( zvolume.getLuName());
                    }

                }
            }
        } finally {
            for(ZFSObject z : list){
                z.dispose();
            }
            zfsObject.dispose();
            baseSTMFService.updateCCRByLu(luList);
        }

        // The rename runs only after file systems are unmounted and LUs deleted.
        if (project != null && project.isLocalDataset()) {
    		String localProjectName = project.getZfsDataSetName();
    		project.setLocalDataset(false);
    		String replicaProjectName = project.getZfsDataSetName();
    		
    	    List<String> tempSnapshots = checkForLunClones(localProjectName);
    		
            renameProject(localProjectName, replicaProjectName);

            cleanupCloneTempSnapshots(tempSnapshots);
            
        } else {
    		logger.info("Reverse role poolName={} and projectName={} is already Replica.",targetConfig.getPoolName(), targetConfig.getProjectName());
        }
	}

    /**
     * Depth first: children are unmounted before the parent, then sync is stored, the parent
     * unmounted if mounted, and canmount set to off so it is not mounted again automatically.
     */
    private void unmount(ZFSObject zfsObject) {
        List<ZFSObject> list = zfsObject.filesystems(false);
        for(ZFSObject z : list){
            unmount(z);
            z.dispose();
        }
        snapshotHelper.storeSyncProperty(zfsObject); //store sync property,important in case there is a child filesystem 

        ZFSFileSystem fs = (ZFSFileSystem) zfsObject;
        String mountpoint = fs.getMountPoint().toString();
        if (fs.isMounted()) {
            fs.unmount(1024);
            logger.debug("Unmount share name={} and mountpoint={}.", fs.getName(), mountpoint);
        }
        fs.setProperty("canmount", "off");
    }

	/**
	 * Renames a dataset with up to RENAME_RETRIES attempts. Only EZFS_BUSY before the last attempt
	 * is retried, after a one second sleep; any other ZFS error, or busy on the last attempt,
	 * becomes a ZebiException saying the project is busy or has clones. Example with 3 retries:
	 * busy three times gives two sleeps, then the error on the third try. Non-ZFS runtime
	 * exceptions propagate at once.
	 */
	private void renameProject(String oldName, String newName) {
        logger.debug("renameProject oldName={} newName={}.", oldName, newName);
        ZFSObject zfsObject = null;
        RuntimeException rex = null;
       
        int retries = RENAME_RETRIES;
        // With retries at 0 or below the loop body never runs and the method returns without
        // renaming or throwing.
        for (int i = 1; i <= retries; ++i) {
            rex = null;
            try {
                zfsObject = libzfs.open(oldName);
                zfsObject.rename(newName, false);
                //success, break out
                break;
            } catch (ZFSException ze) {
                logger.error("rename project failed for project='{}', try count:{}", oldName, i);
                rex = ze;

                /*
                 * When there are clones present for volumes, project is ZFS_ERR_BUSY
                 * We identify such cases and throw appropriate error message
                 */
                if(ze.getCode() == ErrorCode.EZFS_BUSY && i < retries) {
                    logger.error("rename project failed due to dataset busy for project='{}', will retry.", oldName);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    continue;
                } else {
                    // The message wraps the original ZFSException as its cause.
                    String errorMessage = "Operation failed: project '" + oldName + "'"+ " is busy or has clones.";
                    rex = new ZebiException(errorMessage, ze);
                    break;
                }
            } finally {
                // Disposes the handle after each attempt, successful or not.
                if(zfsObject != null) zfsObject.dispose();
            }
        }
        if(rex != null)
            throw rex;
    }
    
    
    
    /**
     * Finds clones of snapshots of the project's volumes that have no snapshots of their own, and
     * gives each a temporary snapshot; their names are returned for cleanupCloneTempSnapshots
     * after the rename. ZFS errors are logged, not thrown, so the rename proceeds with whatever
     * was created. Every handle opened here is disposed.
     */
    private List<String> checkForLunClones(String projectName){
        logger.debug("check for lun clones for {}", projectName);
        ZFSObject zfsObject = null;
        List<String> tempSnapshots = new ArrayList<String>();
        try {
            zfsObject = libzfs.open(projectName);
            List<ZFSObject> subprojects = zfsObject.filesystems(false);
            logger.trace("subprojects list size={}.", subprojects.size());
            for (ZFSObject subproject : subprojects) {
                String type = subproject.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                if (type != null && "volume".equals(type)) {
                    PoolResource poolResource = poolResourceService.getPoolResourceByDataset(subproject.getName());
                    List<ZFSSnapshot> snapshots = subproject.snapshotList(new PoolStoppableChecker(poolResource));
                    try {
                        for (ZFSSnapshot snapshot : snapshots) {
                            List<ZFSObject> clones = snapshot.clones();
                            if(clones.size() > 0) {
                                logger.trace("snapshot {} and its clone size={}.", snapshot.getName(), clones.size());
                                for (ZFSObject clone : clones) {
                                    List<ZFSSnapshot> clonesnapshots = clone.snapshotList(new PoolStoppableChecker(poolResource));
                                    logger.trace("clone {} has snapshots={}.", clone.getName(), clonesnapshots.size());
                                    // Clones that already have snapshots get no temporary one.
                                    if(clonesnapshots.size() <= 0) {
                                        String tempSnapshotName = snapshotHelper.generateSnapshotName("switchover-temp-");
                                        ZFSSnapshot tempsnapshot = clone.createSnapshot(tempSnapshotName);
                                        logger.debug("created temp snapshot {}.", tempsnapshot.getName());
                                        tempSnapshots.add(tempsnapshot.getName());
                                        tempsnapshot.dispose();
                                    }
                                    for(ZFSSnapshot clonesnap : clonesnapshots) {
                                        clonesnap.dispose();
                                    }
                                }
                                for(ZFSObject clone : clones) {
                                    clone.dispose();
                                }
                            }
                        }
                    } catch(ZFSException ze) {
                        logger.error("Error in check clones for:{}, error:{}", subproject.getName(), ze.getMessage());
                    } finally {
                        for (ZFSSnapshot snapshot : snapshots) {
                            snapshot.dispose();
                        }
                    }
                }
                // Each direct child is disposed whether or not it was a volume.
                subproject.dispose();
            }
        } catch(ZFSException ze){
            logger.error("Error in check clones for:{}, error:{}", projectName, ze.getMessage());
        } finally {
            if(zfsObject != null) {
                zfsObject.dispose();
            }
        }
        return tempSnapshots;
    }
    
    /**
     * Destroys each temporary snapshot by name; a failure on one is logged and the rest are still
     * tried.
     */
    private void  cleanupCloneTempSnapshots(List<String> tempSnapshots){
        logger.trace("cleanup temp clones snapshots");
        for(String snap : tempSnapshots){
            try {
                logger.trace("destroy temp snapshot {}", snap);
                ZFSObject snapshot = libzfs.open(snap);
                try {
                    snapshot.destroy();
                } finally {
                    snapshot.dispose();
                }
            } catch(ZFSException ze) {
                logger.error("error cleaning up snapshot {}, error:{}", snap, ze.getMessage());
            }
        }
    }
    
    /**
     * True unless both sharenfs and sharesmb read exactly "off"; a null value counts as shared.
     */
    private boolean isDatasetSharedOverNFSOrCIFS(ZFSObject zfsObject) {
        String sharedOverNFS = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS);
        String sharedOverCIFS = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);
        logger.trace("isDatasetSharedOverNFSOrCIFS sharenfs:{}, sharesmb:{}", sharedOverNFS, sharedOverCIFS);
        return (!("off".equals(sharedOverNFS) && "off".equals(sharedOverCIFS)));
    }
    /**
     * newProjectName is only logged; the project keeps its name and goes through
     * reverseToLocalRole as a promoted copy, getting new guids and recording the new LU names on
     * its volumes.
     */
    protected void promoteCopyToLocal(Project replicaProject, String newProjectName) {
        logger.debug("Copy Reverse role for the projectName={}. Reversing to {}", 
                replicaProject.getProjectName(), newProjectName);
        reverseToLocalRole(replicaProject, true, true);
    }
    /**
     * Moves one dataset into the Local container under newProjectName. Checksum, compression and
     * dedup values read before the rename are compared with those after, and any that changed are
     * set as local values, so the moved dataset keeps its original settings. A file system is
     * mounted; a volume gets a new LU with APTPL forced and a new guid, then updateCCR runs.
     * datasetPath is changed in place.
     */
    protected void promoteCopyToLocal(DatasetPath datasetPath, String newProjectName) {
        ZFSObject zfsObject = libzfs.open(datasetPath.getDatasetPath());
        // Changing the container and project name makes getDatasetPath yield the new location; the
        // old path was used to open the dataset first.
        datasetPath.setContainerName("Local");
        datasetPath.setProjectName(newProjectName);
        String newDatasetPath = datasetPath.getDatasetPath();
        try{
            // Children are only listed and disposed; nothing is done with them.
            for (ZFSObject child : zfsObject.filesystems(false)) {
                child.dispose();
            }
            String type = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
            logger.trace("ZFSobject name={}, type={}.", zfsObject.getName(), type);
            // Only these three properties are compared across the rename.
            Collection<zfs_prop_t> zpl = new ArrayList<zfs_prop_t>()
                {
                    {
                        add(zfs_prop_t.ZFS_PROP_CHECKSUM);
                        add(zfs_prop_t.ZFS_PROP_COMPRESSION);
                        add(zfs_prop_t.ZFS_PROP_DEDUP);
                    }
                };
            Map<String, ZFSProperty> originalProperties = 
                    snapshotHelper.gatherAllGeneralProjectProperties(zfsObject.getName(), zpl, new ArrayList<String>());
            // After each rename the old handle is disposed and the dataset reopened under the new
            // name.
            if (type != null && "filesystem".equals(type)) {
                zfsObject.rename(newDatasetPath, false);
                zfsObject.dispose();
                zfsObject =  libzfs.open(newDatasetPath);
                mount(zfsObject);
            } else if(type != null && "volume".equals(type)) {
                snapshotHelper.restoreSyncProperty(zfsObject); //restore sync property, in case if selsario:sync is present
                // Cleared before the rename; createLu is given no LU name below and the LU name it
                // returns is stored afterwards.
                zfsObject.setProperty("com.selsario.zebi:iscsi:volume", ""); //reset
                zfsObject.rename(newDatasetPath, false); 
                zfsObject.dispose();
                zfsObject =  libzfs.open(newDatasetPath);
                ZFSVolume zvolume = (ZFSVolume) zfsObject;
                logger.debug("createLu Volume LuName={} datafileName={}.", zvolume.getLuName(),zvolume.getDataFileName());
                boolean activeOnly = zvolume.isActiveOnlySupported();
                StmfLu lu = LibStmf.createLu(zvolume.getDataFileName(), null,false, activeOnly);
                zvolume.setProperty("com.selsario.zebi:iscsi:volume", lu.getLuName());
                zvolume.setProperty("com.selsario.zebi:guid", UUID.randomUUID().toString());
                String forceAptpl = "true";
                //update APTPL property on LU
                LibStmf.modifyLu( zvolume.getLuName(), StmfLuProp.STMF_LU_PROP_FORCE_APTPL, forceAptpl);
                baseSTMFService.updateCCR();
            }
            logger.trace("copy: assign new guid for ={}.", zfsObject.getName());
            zfsObject.setProperty("com.selsario.zebi:guid", UUID.randomUUID().toString());

            Map<String, ZFSProperty> newProperties = snapshotHelper.gatherAllGeneralProjectProperties(
                    zfsObject.getName(), zpl, new ArrayList<String>());
            for (Map.Entry<String, ZFSProperty> propertyEntry : originalProperties.entrySet()) {
                ZFSProperty sourceZFSValue = propertyEntry.getValue();
                ZFSProperty targetZFSValue = newProperties.get(propertyEntry.getKey());
                // Only values that differ are forced to a local source, so values that still match
                // keep their original source.
                if (!StringUtil.equals(sourceZFSValue.getValue(), targetZFSValue.getValue())) {
                    targetZFSValue.setSource(zprop_source_t.ZPROP_SRC_LOCAL);
                    targetZFSValue.setValue(sourceZFSValue.getValue());
                }
            }
            snapshotHelper.applyZfsProperties(zfsObject.getName(), newProperties, false);
        } catch(Exception e) {
            logger.error("Promoting dataset {} failed", datasetPath, e);
            throw e;
        } finally {
            zfsObject.dispose();
        }
    }

    /**
     * Collects local snapshot schedules of the project and of each share or volume, rewriting
     * their dataset paths to the remote project's path or the remote non-local share path, ready
     * to send. The fetched schedule objects are changed in place.
     */
    protected List<SnapshotSchedule> getSnapshotSchedulesForRemote(Project sourceProject, Project remoteProject){
        logger.trace("get the snapshot schedules associated with the projectName={}.", sourceProject);
        List<SnapshotSchedule> snapSchedules = new ArrayList();
        List<SnapshotSchedule> projectSchedules = replicationTargetService.fetchSnapshotSchedulesForProject(sourceProject);
        if (!projectSchedules.isEmpty()) {
            for(SnapshotSchedule schedule : projectSchedules) {
                schedule.setDatasetPath(remoteProject.getZfsDataSetName());
            }
            snapSchedules.addAll(projectSchedules);
        }

        List<SubProject> subprojects = subProjectService.getShareAndVolumeList(sourceProject);
        logger.trace("snapshot schedules associated with the subprojects for projectName={}.", sourceProject);
        for (SubProject subproject : subprojects) {
            List<SnapshotSchedule> subProjectSchedules = replicationTargetService.fetchSnapshotSchedulesForShare(subproject);
            if (!subProjectSchedules.isEmpty()) {
                logger.trace("found snapshot schedules associated subproject={}.", subproject.getZfsDataSetName());
                SubProject remoteSubProject = new SubProject();
                remoteSubProject.setPoolName(remoteProject.getPoolName());
                remoteSubProject.setProjectName(remoteProject.getProjectName());
                remoteSubProject.setName(subproject.getName());
                remoteSubProject.setLocalDataset(false);
                for(SnapshotSchedule subschedule : subProjectSchedules) {
                    subschedule.setDatasetPath(remoteSubProject.getZfsDataSetName());
                }
                snapSchedules.addAll(subProjectSchedules);
            }
        }
        return snapSchedules;
    }
    
    /**
     * Moves snapshot schedule paths between containers: isReplica false means Replica to Local
     * with schedules enabled, true means Local to Replica with them disabled. Example: pool1
     * project projA with isReplica false changes pool1/Replica/projA to pool1/Local/projA.
     * Settings are saved for every schedule, but deleted ones are not re-enabled when moving to
     * Local. Errors in the share part are only logged; project-level errors propagate.
     */
    private void updateSnapshotSchedulePath(Project project, boolean isReplica){
        String fromContainer = "Replica";
        String toContainer = "Local";
        boolean enable=true;
        if(isReplica) {
            fromContainer="Local";
            toContainer="Replica";
            enable=false;
        }

        
        logger.trace("updateSnapshotSchedulePath for projectName={}.",project.getProjectName());
        PoolResource poolResource = poolResourceService.getPoolResource(project.getPoolName());
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = poolResource.getDao(JdbcSnapshotScheduleDao.class);
        String projectPath = project.getPoolName() + '/' + fromContainer + '/' + project.getProjectName();
        
        List<SnapshotSchedule> projectSchedules = jdbcSnapshotScheduleDao.getAllSchedulesForProject(projectPath);
        if(!projectSchedules.isEmpty()){
            String localPath = project.getPoolName() + '/' + toContainer + '/' + project.getProjectName();
            for(SnapshotSchedule projectSchedule : projectSchedules){
                projectSchedule.setDatasetPath(localPath);
                jdbcSnapshotScheduleDao.updateScheduleSettings(projectSchedule);
                if(!isReplica && projectSchedule.isDeleted()){
                    continue;
                }
                jdbcSnapshotScheduleDao.updateSnapshotSchedule(projectSchedule, enable);
            }
        }
        
        try{
            List<SubProject> subprojects = subProjectService.getShareAndVolumeList(project);
            logger.trace("update snapshot subproject schedules for projectName={}.",project.getProjectName());
            for(SubProject subproject : subprojects){
                logger.trace("updateSnapshotSchedulePath for subprojectName={}.",subproject.getProjectName());
                // Example: share1 of projA in pool1 moves from pool1/Replica/projA/share1 to
                // pool1/Local/projA/share1.
                String sharePath = subproject.getPoolName() + '/' + fromContainer + '/' + subproject.getProjectName() + '/'+ subproject.getName();
                List<SnapshotSchedule> subProjectSchedules = jdbcSnapshotScheduleDao.getAllSchedulesForShare(sharePath);
                if(!subProjectSchedules.isEmpty()){
                    String localPath = subproject.getPoolName() + '/' + toContainer + '/' + subproject.getProjectName() + '/'+ subproject.getName();
                    for(SnapshotSchedule subProjectSchedule : subProjectSchedules){
                        subProjectSchedule.setDatasetPath(localPath);
                        jdbcSnapshotScheduleDao.updateScheduleSettings(subProjectSchedule);
                        if(!isReplica && subProjectSchedule.isDeleted()){
                            continue;
                        }
                        jdbcSnapshotScheduleDao.updateSnapshotSchedule(subProjectSchedule, enable);
                    }
                }
            }
        } catch(Exception e){
            logger.error("Error updating snapshot subproject schedules for projectName={} error={}.",project.getProjectName(), e.getMessage());
        }
    }

    /**
     * Deletes every schedule stored under the project's current dataset path in its pool.
     */
    private void deleteActiveSnapshotSchedulesForProject(Project project) {
        PoolResource poolResource = poolResourceService.getPoolResource(project.getPoolName());
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = poolResource.getDao(JdbcSnapshotScheduleDao.class);
        jdbcSnapshotScheduleDao.deleteByPath(project.getZfsDataSetName());
    }

    /**
     * End snapshot names of in-progress tasks for baseDS; an unknown pool gives an empty list.
     */
    public List<String> getReplicaSnapshotsInProgress(String poolName,String baseDS){
		List<String> inProgressReplicas = new ArrayList<String>();
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		if(poolResource != null) {
		    JdbcReplicationTaskDao dao = 
		            poolResource.getDao(JdbcReplicationTaskDao.class);
		    List<ReplicationTask> tasks = dao.findInProgressReplicaSnapshots(baseDS);
		    for(ReplicationTask t : tasks) {
		        inProgressReplicas.add(t.getEndSnapshot());
		    }

		}
		return inProgressReplicas;
	}
	
    /**
     * Per-pool history DAO, taken from the PoolResource like the config DAO.
     */
    private JdbcReplicationHistoryDao getJdbcReplicationHistoryDaoInstance(String poolName) {
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        JdbcReplicationHistoryDao dao =
            poolResource.getDao(JdbcReplicationHistoryDao.class);
        return dao;
    }
    
    /**
     * Asks the partner for its own GUID over JMX; NETWORK_ERROR when it cannot be reached.
     */
    public String getTargetMachineGuid(String arrayGuid, String remoteHost){
        ITargetHostHelper targetJmxTrustService = getTargetMachineHelper(arrayGuid, remoteHost);
        return targetJmxTrustService.getZebiUUID();
    }
    
    /**
     * These three fire events without touching storage, for callers that changed configs
     * themselves.
     */
    public void notifyConfigRemoved(ReplicationConfig config) {
        ReplicationConfigEvent event = new ReplicationConfigEvent(config, ServiceEventType.DELETED); 
        fireEvent(event);
    }
    
    public void notifyConfigUpdated(ReplicationConfig config) {
        ReplicationConfigEvent event = new ReplicationConfigEvent(config, ServiceEventType.CHANGED); 
        fireEvent(event);
    }
    
    public void notifyConfigAdded(ReplicationConfig config) {
        ReplicationConfigEvent event = new ReplicationConfigEvent(config, ServiceEventType.ADDED); 
        fireEvent(event);
    }

    /**
     * Syncrep configs that name targetHost as partner or as local host of the pair and have a
     * non-empty current state. The active side reports its own project name, the other side its
     * partner's.
     */
    private Set<String> findSRGWithActiveSyncRep(String targetHost) {
        Set<String> projects = new HashSet<String>();
        List<SyncReplicationConfig> configList = syncReplicationService.loadAllSyncRepConfig();
        for(SyncReplicationConfig  config: configList) {
            if((targetHost.equals(config.getPartnerHostName()) ||
                    targetHost.equals(config.getSyncRepPairConfig().getLocalHostName())) &&
                    null!= config.getStatus() && !config.getStatus().getCurrentState().equals("") ) {
                projects.add(config.isActive()?config.getProjectName(): config.getPartnerProjectName());
            }
        }
        return projects;
    }


    /**
     * - determine if retention is overridden for replica
     * @param poolName
     * @param projectName
     * @param srcSnapSchedules
     */
    protected List<SnapshotSchedule> getSnapshotSchedulesForReplica(String poolName, String projectName, List<SnapshotSchedule> srcSnapSchedules){
        // Groups the source schedules by dataset path, then, for the replica project and each of
        // its shares or volumes, replaces that path's group with the replica's own schedules when
        // snapshotService reports its retention overridden. Groups without an override pass
        // through. Any error returns the original list unchanged. The flattened result follows the
        // HashMap order of groupingBy, not the input order.
        List<SnapshotSchedule> snapSchedules = srcSnapSchedules;

        String datasetPathKey = null;
        List<SnapshotSchedule> replicaSchedules;
        int overrides = 0;
        try {
            // transform list to map by dataset path
            Map<String, List<SnapshotSchedule>> snapSchedulesMap = srcSnapSchedules.stream()
                    .collect(Collectors.groupingBy(SnapshotSchedule ::getDatasetPath));

            /* 1. fetch target schedules
             */
            //fetchSnapshotSchedulesForProject
            Project replicaProject = new Project();
            replicaProject.setPoolName(poolName);
            replicaProject.setProjectName(projectName);
            replicaProject.setLocalDataset(false);
            // Keys must equal the dataset paths carried by srcSnapSchedules for a replica group to
            // replace a source group.
            datasetPathKey = replicaProject.getZfsDataSetName();
            replicaSchedules = replicationTargetService.fetchSnapshotSchedulesForProject(replicaProject);
            overrides += checkOverrideOfReplicaSnapshotSchedules(snapSchedulesMap, datasetPathKey, replicaSchedules); 

            //fetchSnapshotSchedulesForShare
            List<SubProject>  subProjects = subProjectService.getShareAndVolumeList(replicaProject);
            for(SubProject subproject : subProjects){
                datasetPathKey = subproject.getZfsDataSetName();
                replicaSchedules = replicationTargetService.fetchSnapshotSchedulesForShare(subproject);
                overrides += checkOverrideOfReplicaSnapshotSchedules(snapSchedulesMap, datasetPathKey, replicaSchedules); 
            }

            List<SnapshotSchedule> snapSchedulesTmp = new ArrayList<SnapshotSchedule>();
            for( List<SnapshotSchedule> valueSchedules : snapSchedulesMap.values()) {
                snapSchedulesTmp.addAll(valueSchedules);
            } 
            snapSchedules = snapSchedulesTmp;
        } catch(Exception ex){
            logger.error("Failed getting-overriding snap-schedules on replication target, pool:{} project:{}", 
                    poolName, projectName, ex);
        }

        logger.trace("getSnapshotSchedulesForReplica {} {} detected {} overrides", 
                poolName, projectName, overrides);

        return snapSchedules;
    }

    /**
     * @param snapSchedulesMap
     * @param datasetPathKey
     * @param replicaSchedules
     */
    private int checkOverrideOfReplicaSnapshotSchedules(Map<String, List<SnapshotSchedule>> snapSchedulesMap, 
            String datasetPathKey, List<SnapshotSchedule> replicaSchedules) {
        // Puts replicaSchedules in place of the entry for datasetPathKey when retention is
        // overridden, even if no source schedules had that key. Returns 1 only when
        // maxSnapCountTotal is positive, and that total is computed only with trace logging on, so
        // without trace the result is 0 although the replacement still happens.
        String overrideState = "NO override of";
        
        int maxSnapCountTotal =  -1;            
        int maxSnapCountTotalOrig =  0;

        if(null != replicaSchedules && !replicaSchedules.isEmpty()){
            if (snapshotService.isTargetSnapshotRetentionOverridden(replicaSchedules)) {       
                if(logger.isTraceEnabled()){
                    maxSnapCountTotalOrig = traceSnapshotSchedules(snapSchedulesMap.get(datasetPathKey),
                            "found override, finishReplication(original)");
                }
                overrideState = "Target OVERRIDING";
                snapSchedulesMap.put(datasetPathKey, replicaSchedules);

                if(logger.isTraceEnabled()){
                    maxSnapCountTotal = traceSnapshotSchedules(replicaSchedules, 
                            "found override, finishReplication(new)");
                }
            }

            if(logger.isTraceEnabled()){
                logger.trace("{} source snapshot schedules, size:{} maxSnapCount.new{} old{} path:{}", 
                        overrideState, replicaSchedules.size(), maxSnapCountTotal, maxSnapCountTotalOrig, datasetPathKey);
            }
        }
        return (maxSnapCountTotal > 0 )? 1 : 0;
    }
    
    
    /**
     * @param snapSchedules
     */
    public int traceSnapshotSchedules(List<SnapshotSchedule> snapSchedules, String caller){
        // Logs each schedule at info level, but only when trace is enabled, and returns the sum of
        // their maximum snapshot counts. Trace off or an empty list gives 0; an exception returns
        // the sum reached so far. Example: schedules with maxima 10 and 24 return 34.
        int maxSnapCountTotal = 0;
        try {
            if(null == logger || !logger.isTraceEnabled()){
                return maxSnapCountTotal;
            }
            if(null == snapSchedules || snapSchedules.isEmpty()){
                logger.info("{} schedules are null or empty.", caller);
                return maxSnapCountTotal;
            }

            String path = "Unknown Path";
            if(snapSchedules.size() > 0 ){
                path = snapSchedules.get(0).getDatasetPath();
            }
            logger.info("{} schedules.count:{} defaultPath:{}", 
                        caller, snapSchedules.size(), path);

            for(SnapshotSchedule snpSched : snapSchedules){
                path = snpSched.getDatasetPath();
                logger.info(" schedule maxSnapshots:{} interval:{}-{}-{} localRet:{} path:{}@Auto-{}", 
                        snpSched.getMaxNumberOfSnapshots(), 
                        snpSched.getIntervalType(), snpSched.getNextTime(), snpSched.getRepeatInterval(),
                        snpSched.isLocalRetention(),
                        path, snpSched.getFullSnapshotSuffix());

                boolean isSnapRetentionOverrideOnProject = snapshotService.isTargetSnapshotRetentionOverriddenOnProject(path);        
                logger.info("  active:{} deleted:{} snapRetenOverride:{} isProjectSnapSched:{} ",
                            snpSched.isActive(), snpSched.isDeleted(), isSnapRetentionOverrideOnProject, snpSched.isProjectSnapshot());

                maxSnapCountTotal += snpSched.getMaxNumberOfSnapshots();
            }
            logger.info(" totalMaxSnapshotCount:{} ", maxSnapCountTotal);
        } catch (Exception e) {
            //ignore
        }

        return  maxSnapCountTotal;
    }


}
