/*
 * Manages which network ports replication uses on the sending and the receiving side. A port
 * setting is a comma-separated string of single ports and "a:b" ranges; populatePortList turns it
 * into a sorted set, and the save paths check that set against a fixed band. Source settings are
 * stored, synced through CCRService and handed to ReplicationService as the allowed outgoing
 * ports. Target settings are stamped with this node's guid and stored on the target host after
 * runs to it are aborted, then repeated on the HA peer when haSupported() returns true. The
 * receiving node merges every stored target config to choose its listener ports.
 */
package com.selsario.skywalk.replication.portconfig.service;

import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.PeerServiceHelper;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.replication.portconfig.dao.JdbcReplicationTargetPortConfigDao;
import com.selsario.skywalk.replication.portconfig.dao.ReplicationSrcPortConfigDao;
import com.selsario.skywalk.replication.portconfig.dto.ReplicationSrcPortConfig;
import com.selsario.skywalk.replication.portconfig.dto.ReplicationTargetPortConfig;
import com.selsario.skywalk.replication.service.IReplicationTargetService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.replication.service.ReplicationTargetService;
import com.selsario.skywalk.system.dao.SystemPropertyDao;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("replicationPortConfigService")
@Deprecated
@RemotingDestination
public class ReplicationPortConfigService extends BaseService {

    @Autowired
    private ReplicationSrcPortConfigDao srcPortConfigDao;

    @Autowired
    private JdbcReplicationTargetPortConfigDao targetPortConfigDao;

    @Autowired
    private CCRService ccrService;

    @Autowired
    private ReplicationService replicationService;

    @Autowired
    private ReplicationTargetService replicationTargetService;

    @Autowired
    private PeerServiceHelper peerServiceHelper;

    @Autowired
    private SystemPropertyDao systemPropertyDao;

    /**
     * Guid of this node; it becomes the machine id on outgoing target configs and the key for
     * looking up this node's config on a target.
     */
    @Value("${zebi.guid}")
    private String zebiGuid;
    
    /**
     * System property key that caches the HA peer's guid after the first lookup in getPeerZebiId.
     */
    private final String PEER_ZEBI_GUID = "peer.zebi.guid";

    /**
     * Allowed band for outgoing source ports; it does not overlap the target band below, so a port
     * cannot be valid on both sides.
     */
    private final int replicationSrcPortMin = 60000;
    private final int replicationSrcPortMax = 65000;
    
    /**
     * Allowed band for target listener ports, checked only in validateTargetPortConfig.
     */
    private final int replicationTrgtPortMin = 1300;
    private final int replicationTrgtPortMax = 59999;

    /**
     * Highest valid TCP/UDP port number; populatePortList rejects anything above it before the
     * band checks run.
     */
    private static final int MAX_PORT_NUMBER = 65535;

    public int getSourceMinPortValue() {
        return replicationSrcPortMin;
    }
    
    public int getSourceMaxPortValue() {
        return replicationSrcPortMax;
    }
    
    public int getTargetMinPortValue() {
        return replicationTrgtPortMin;
    }
    
    public int getTargetMaxPortValue() {
        return replicationTrgtPortMax;
    }

    public int getActiveReplicationCount() {
        // Sums the runs active on this node and those the HA peer reports, so the count covers
        // both nodes of a pair.
        return replicationService.getActiveReplicationCount() + peerServiceHelper.getActiveReplicationCount(com.selsario.skywalk.common.service.PeerServiceHelper.PEER_NODE);
    }

    public ReplicationSrcPortConfig getSourcePortConfig() {
        ReplicationSrcPortConfig rspc = srcPortConfigDao.getSrcPortConfig();
        // Only an enabled config gets its string parsed; a disabled one is returned with its port
        // list left as the DAO set it.
        if (rspc.isEnabled()) {
            rspc.setPortList(populatePortList(rspc.getPorts()));
        }
        return rspc;
    }

    /**
     * Returns null for a null string, so callers that iterate the result must not pass null. The
     * TreeSet sorts the ports and drops duplicates.
     */
    public static Set<Integer> populatePortList(String ports) {
        if (ports == null) {
            return null;
        }
        Set<Integer> port_list = new TreeSet<Integer>();
        // Example: "60001, 60005:60003,,60001" splits into four entries and yields {60001, 60003,
        // 60004, 60005}; the blank entry is skipped by the isEmpty check further down.
        String[] list = ports.split("\\,");
        for (String port: list) {
            if (port.contains(":")) {
                // Only the first two parts around ':' are read; a non-numeric part makes the
                // Integer constructor throw NumberFormatException.
                String[] portrng = port.split(":");
                Integer port1 = new Integer(portrng[0].trim());
                Integer port2 = new Integer(portrng[1].trim());
                if (port1 > MAX_PORT_NUMBER || port2 > MAX_PORT_NUMBER) {
                    throw new ZebiException("Can't save port configuration because port range mentioned exceeds " + MAX_PORT_NUMBER + " " + port);
                }
                // Zero and negative bounds both end in the exception below, so port 0 is never
                // accepted.
                if (port1 > 0 && port2 > 0) {
                    // A reversed range such as "60005:60003" is still accepted; the loop always
                    // runs from the smaller bound to the larger.
                    if (port1 < port2) {
                        for (int n = port1; n <= port2; n++) {
                            port_list.add(n);
                        }
                    } else {
                        for (int n = port2; n <= port1; n++) {
                            port_list.add(n);
                        }                        
                    }
                } else {
                    throw new ZebiException("Can't save port configuration because port range mentioned has negative values " + port);
                }
            } else if (!port.trim().isEmpty()) {
                Integer pi = new Integer(port.trim());
                if (pi > MAX_PORT_NUMBER) {
                    throw new ZebiException("Can't save port configuration because port mentioned exceeds " + MAX_PORT_NUMBER + " " + port);
                }
                if (pi > 0) {
                    port_list.add(pi);
                } else {
                    throw new ZebiException("Can't save port configuration because port mentioned is negative " + port);
                }
            }
        }
        return port_list;
    }

    public void saveSourcePortConfig(ReplicationSrcPortConfig srcPortConfig) {
        // Validation runs first so that an invalid string throws before anything is compared,
        // stored or synced.
        Set<Integer> plist = validateSrcPortConfig(srcPortConfig);
        srcPortConfig.setPortList(plist);
        // Equality against the stored config, including the parsed list, skips the database write
        // and the sync when nothing changed.
        if (!srcPortConfig.equals(getSourcePortConfig())) {
            srcPortConfigDao.update(srcPortConfig);
            logger.debug(srcPortConfig + " saved. ");
            // A failed sync is only logged; the local update stays in place and the method goes
            // on.
            try {
                ccrService.sync("replication_srcport_config");
                logger.debug("Syncing of replication_srcport_config done successfully.");
            } catch (Exception e) {
                logger.error("Sycing of replication_srcport_config failed.", e);
            }
        }
        // Runs even when nothing was stored, so ReplicationService is always set from the config
        // just passed in.
        reconfigureSourceReplicatonPorts(srcPortConfig);
    }

    private void reconfigureSourceReplicatonPorts(
            ReplicationSrcPortConfig replicationSrcPortConfig) {
        // Runs leave from a free port of an enabled list, else from any port.
        replicationService.setSourcePorts(replicationSrcPortConfig.isEnabled() ? replicationSrcPortConfig.getPortList() : null);
    }

    /**
     * At startup, applies the stored source config to ReplicationService so outgoing runs honour
     * it before any save happens.
     */
    @PostInitialize
    public void reconfigureSourceReplicatonPorts() {
        ReplicationSrcPortConfig rspc = getSourcePortConfig();
        reconfigureSourceReplicatonPorts(rspc);
    }

    private Set<Integer> validateSrcPortConfig(ReplicationSrcPortConfig config) {
        Set<Integer> ports = null;
        if (null == config) {
            throw new ZebiException("Null passed for replication source config.");
        }
        if (config.isEnabled()) {
            try {
                // Any parse failure, including NumberFormatException, is rethrown as a
                // ZebiException whose message carries the original text.
                ports = populatePortList(config.getPorts());
            } catch (Exception e) {
                throw new ZebiException("Unable to save the configuration. "
                        + e.getMessage());
            }

            // Every port, not just the range ends, must fall within 60000–65000; for example
            // "59999:60002" fails on 59999.
            Iterator<Integer> iter = ports.iterator();
            while (iter.hasNext()) {
                Integer i = iter.next();
                if (!(i >= replicationSrcPortMin && i <= replicationSrcPortMax))
                    throw new ZebiException("Invalid ports(range) specified, ports(range) should be "
                            + replicationSrcPortMin + " - "
                            + replicationSrcPortMax);
            }
        }
        // Stays null for a disabled config, which then reaches ReplicationService as "no
        // restriction".
        return ports;
    }

    public ReplicationTargetPortConfig getReplicationTargetPortConfig(
            String targetHost) {
        // The returned service talks to the target host; it answers with the config that host
        // keeps for this node's guid.
        IReplicationTargetService replicationTargetService = replicationService.getReplicationTargetService("", targetHost);
        ReplicationTargetPortConfig rtpc = null;
        
        try {
            // Any failure talking to the target is swallowed, so an unreachable host and a host
            // without a config both end as null.
            rtpc = replicationTargetService.getReplicationTargetPortConfig(zebiGuid);
        } catch (Exception e) {
            // suppress the exception
        }
        
        if (rtpc == null) {
            // Port configuration could not be retrieved from the target.
            return null;
        }

        // The port list is derived only from a non-empty string, so a config with no ports keeps
        // whatever list the target sent.
        if (rtpc.getPorts() != null && !rtpc.getPorts().isEmpty()) {
            rtpc.setPortList(populatePortList(rtpc.getPorts()));
        }
        return rtpc;
    }

    public ReplicationTargetPortConfig getLocalReplicationTargetPortConfig(
            String zebiId) {
        return targetPortConfigDao.getTargetPortConfig(zebiId);
    }
    
    public String getZebiId() {
        return zebiGuid;
    }
    
    public String checkIfPortsInUse(String targetHost,
            ReplicationTargetPortConfig replicationTargetPortConfig) {
        // A disabled config has no ports to clash, so an empty string means "no conflicts" here.
        if (!replicationTargetPortConfig.isEnabled()) {
            return "";
        }

        Set<Integer> l = populatePortList(replicationTargetPortConfig.getPorts());
        // The config is stamped with this node's guid so the target can tell this node's own saved
        // ports apart from those of other machines.
        replicationTargetPortConfig.setMachineId(zebiGuid);
        replicationTargetPortConfig.setPortList(l);

        List<String> mIds = new LinkedList<String>();
        // On an HA pair the peer's guid is added too, so ports held by either node of the pair are
        // sent along with the request.
        mIds.add(zebiGuid);

        IReplicationTargetService replicationTargetService = replicationService.getReplicationTargetService("", targetHost);
        List<Integer> plist = null;
        // This block also covers the peer lookup and the sort; a failure in any of them leaves
        // plist null and ends in a null result.
        try {
            if (haSupported()) {
                String pzid = getPeerZebiId();
                if (!pzid.isEmpty()) {
                    mIds.add(pzid);
                }
            }
        	plist = replicationTargetService.checkIfPortsInUse(mIds, replicationTargetPortConfig);
            Collections.sort(plist);
        } catch (Exception e) {
        }

        if (plist == null) {
            // Port conflict information could not be retrieved from the target.
            return null;
        }

        StringBuffer conflictPorts = new StringBuffer();
        if (plist.isEmpty()) {
            return conflictPorts.toString();
        }
        
        // Collapse consecutive ports into "start:end" ranges.
        Integer prev = 0;
        boolean range = false;
        Iterator<Integer> iter = plist.iterator();
        while(iter.hasNext()) {
            Integer i = iter.next();
            if ( i == (prev + 1)) {
                range = true;
                prev = i;
                continue;
            }
            if (prev != i) {
                if (range) {
                    conflictPorts.append(":" + prev + ", " + i);
                    range = false;
                } else {
                    if (conflictPorts.length() > 0) {
                        conflictPorts.append(", " + i);
                    } else {
                        conflictPorts.append(i);
                    }
                }
                prev = i;
            }
        }
        // Closes a run that reaches the last port, e.g. [1301, 1302] ends as "1301:1302".
        if (range) {
            conflictPorts.append(":" + prev);
        }

        return conflictPorts.toString();
    }
    
    /**
     * This method retrieve the zebi guid for the peer node. peer.zebi.guid is a
     * system property. This system property will get value populated on the
     * first call to this method. For first call, this method will query peer
     * and retrieve the value and set the system property. For subsequent calls,
     * the value will be read from the system property itself and not by querying
     * the peer.
     */
    public String getPeerZebiId() {
        String pzid = systemPropertyDao.getSystemProperty(PEER_ZEBI_GUID);
        // A non-empty cached value is used without contacting the peer; otherwise the peer is
        // asked and its answer is stored, even if that answer is empty.
        if (pzid.length() > 0) {
            return pzid;
        }
        pzid = peerServiceHelper.getZebiGuid(PeerServiceHelper.PEER_NODE);
        systemPropertyDao.setSystemProperty(PEER_ZEBI_GUID, pzid);
        return pzid;
    }

    /**
     * Collects the ports of every stored config for the given machine ids, except the one whose
     * machine id matches the request, then returns the requested ports found among them. The
     * result follows the order of the request's port list.
     */
    public List<Integer> checkIfPortsInUse(List<String> machineIds,
            ReplicationTargetPortConfig replicationTargetPortConfig) {
        List<ReplicationTargetPortConfig> l = targetPortConfigDao.filterPortConfig(machineIds);
        Set<Integer> configuredPorts = new TreeSet<Integer>();
        for (ReplicationTargetPortConfig t : l) {
            // Skipping the requester's own config means re-saving the same ports never reports
            // them as in use.
            if (!(t.getMachineId().equals(replicationTargetPortConfig.getMachineId()))) {
                configuredPorts.addAll(t.getPortList());
            }
        }
        List<Integer> used = new LinkedList<Integer>();
        for (Integer i : replicationTargetPortConfig.getPortList()) {
            if (configuredPorts.contains(i)) {
                used.add(i);
            }
        }
        return used;
    }

    public void saveReplicationTargetPortConfig(String targetHost, ReplicationTargetPortConfig replicationTargetPortConfig) {
    	// The local save runs first; if it throws, the peer is never updated.
    	saveLocalReplicationTargetPortConfig(targetHost, replicationTargetPortConfig);
    	
    	try {
            if (haSupported()) {
                peerServiceHelper.saveReplicationTargetPortConfig(targetHost, replicationTargetPortConfig, PeerServiceHelper.PEER_NODE);
            }
        } catch (Exception e) {
            logger.info("Failed to save replication target port config for HA peer node with target as '{}'.", targetHost);
        }
    }

    public void saveLocalReplicationTargetPortConfig(String targetHost,
            ReplicationTargetPortConfig replicationTargetPortConfig) {
        Set<Integer> plist = validateTargetPortConfig(replicationTargetPortConfig);
        // The machine id is overwritten with this node's guid whatever the caller set, so the
        // lookup and the save below are keyed to this node.
        replicationTargetPortConfig.setMachineId(zebiGuid);
        replicationTargetPortConfig.setPortList(plist);

        IReplicationTargetService replicationTargetService = replicationService.getReplicationTargetService("", targetHost);
        ReplicationTargetPortConfig presentConfig = replicationTargetService.getReplicationTargetPortConfig(replicationTargetPortConfig.getMachineId());
        // An identical config on the target returns early, so runs to that host are not aborted
        // for a no-op save.
        if (replicationTargetPortConfig.equals(presentConfig)) {
            return;
        }
        
        // abort all replication to the target
        replicationService.abortReplicationToTarget(targetHost.trim());
        
        replicationTargetService.saveTargetPortConfig(replicationTargetPortConfig);
    }
    
    private Set<Integer> validateTargetPortConfig(
            ReplicationTargetPortConfig replicationTargetPortConfig) {
        Set<Integer> ports = null;
        if (null == replicationTargetPortConfig) {
            throw new ZebiException("Null passed for replication target port configuration.");
        }
        
        if (replicationTargetPortConfig.isEnabled()) {
            try {
                // As on the source side, parse errors become a ZebiException carrying the original
                // message.
                ports = populatePortList(replicationTargetPortConfig.getPorts());
            } catch (Exception e) {
                throw new ZebiException("Unable to save the configuration. "
                        + e.getMessage());
            }            

            Iterator<Integer> iter = ports.iterator();
            while (iter.hasNext()) {
                Integer i = iter.next();
                // Each port must lie in 1300–59999; e.g. "1299:1301" fails on 1299.
                if (!(i >= replicationTrgtPortMin && i <= replicationTrgtPortMax)) {
                    throw new ZebiException("Invalid ports(range) specified, ports(range) should be "
                            + replicationTrgtPortMin
                            + " - "
                            + replicationTrgtPortMax);
                }
            }            
        }
        return ports;
    }
    
    public void saveReplicationTargetPortConfig(
            ReplicationTargetPortConfig replicationTargetPortConfig) {
        // Stores the incoming config only when it differs from the one kept under the same machine
        // id, then syncs the table and recomputes the listener ports.
        ReplicationTargetPortConfig t = getLocalReplicationTargetPortConfig(replicationTargetPortConfig.getMachineId());
        if (!t.equals(replicationTargetPortConfig)) {
            targetPortConfigDao.update(replicationTargetPortConfig);
            syncTable("replication_targetport_config");
            reconfigureTargetReplicatonPorts();
        }
    }

    public void deleteTargetPortConfig(ZebiInfo zebiInfo) {
        // Lookup is by the node's guid; the host IP appears only in the log lines.
        ReplicationTargetPortConfig t = getLocalReplicationTargetPortConfig(zebiInfo.getZebiGuId());
        if (null != t) {
            targetPortConfigDao.delete(t);
            // After the row is removed, the table is synced and the listener is recomputed from
            // the configs that remain.
            syncTable("replication_targetport_config");
            reconfigureTargetReplicatonPorts();
            logger.debug("Replication target port config for '" + zebiInfo.getLocalHostIp() + "' deleted successfully.");
        } else {
            logger.error("Unable to delete target port config for '" + zebiInfo.getLocalHostIp() + "'. No target port config found with machine id '" + zebiInfo.getZebiGuId() + "'.");
        }
    }
    
    public List<ReplicationTargetPortConfig> loadAllTargetPortConfig() {
        return targetPortConfigDao.loadAll();
    }

    /**
     * The target listens on the ports saved for its sources: the plain channel on the lowest, the secured one on
     * the next (or on the one after the lowest); with none saved, on its own ports.
     */
    public void reconfigureTargetReplicatonPorts() {
        TreeSet<Integer> ports = new TreeSet<Integer>();
        // Merges the port lists of all stored configs into one sorted set, so the lowest port of
        // any source is chosen first.
        for (ReplicationTargetPortConfig config : loadAllTargetPortConfig()) {
            ports.addAll(config.getPortList());
        }
        if (ports.isEmpty()) {
            replicationTargetService.listen(0, 0);
        } else {
            // Example: ports {1300, 1305} listen on 1300 and 1305; a lone {1300} gives 1300 and
            // 1301; an empty set passes 0 and 0.
            Integer secured = ports.higher(ports.first());
            replicationTargetService.listen(ports.first(), secured != null ? secured : ports.first() + 1);
        }
    }

    /**
     * Sync failures are logged and not thrown, so a local database change stays in place when
     * syncing to the replica fails.
     */
    private void syncTable(String tableName) {
        try {
            ccrService.sync(tableName);
            logger.info("Syncing of '" + tableName + "' table done successfully.");
        } catch (Exception e) {
            logger.error("Syncing of '" + tableName + "' table failed.", e);
        }
    }

}
