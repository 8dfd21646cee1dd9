/*
 * Answers a replication partner's requests about this array and records what the partner sends
 * back about itself. getZebiUUID and getPartnerHostInfo report this array's management GUID,
 * management address and host name, IP lists and software version. The account methods pass
 * machine accounts and trust requests on to the trust service, and updateSourceInfo merges an
 * incoming partner host record with the stored one before writing it and syncing the table. Every
 * method except updateSourceInfo carries a Spring Security @Secured permission string.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseJmxService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.jmx.service.TrustService;
import com.selsario.skywalk.network.dto.ArraySystemHost;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.replication.dao.ReplicationPartnerDao;
import com.selsario.skywalk.replication.dto.ReplicationPartnerHost;
import com.selsario.skywalk.replication.license.dao.ReplicationLicenseConfigDao;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;

import flex.messaging.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("targetHostHelper")
public class TargetHostHelper extends BaseJmxService implements
        ITargetHostHelper {

    @Logging
    protected Logger                        logger;

    @Autowired
    protected MachineAccountDao             machineAccountDao;

    @Autowired
    protected TrustService                  localTrustService;

    @Autowired
    ReplicationLicenseConfigDao             licenseConfigDao;

    @Autowired
    private UserAccountService              userAccountService;

    @Autowired
    private ClusterService                  clusterService;

    @Autowired
    private NetworkService                  networkService;

    @Autowired
    private CCRService                      ccrService;

    @Autowired
    private ReplicationPartnerDao           replicationPartnerDao;
    
    @Autowired
    private SystemInfoService               systemInfoService;

    @Override
    @Secured("method#replication#update")
    public String getZebiUUID() {
        return clusterService.getManagementGuid();
    }

    @Override
    @Secured("method#replication#update")
    public UserAccount findUserAccountForMachineId(String machineId) {

        // Any exception from the lookup is logged at info level and swallowed, so callers get null
        // and must handle that case themselves.
        UserAccount account = null;

        try {
            account = userAccountService.findByNameType(machineId, UserAccount.Type.MACHINE);
        } catch (Exception e) {
            logger.info("error finding machine account for {}", machineId, e);
        }

        return account;
    }

    @Override
    @Secured("method#replication#update#all")
    public Map<String, String> createSourceUserAccount(String targetMachineId) {
        return localTrustService.trustMachine(targetMachineId, true);
    }

    @Override
    @Secured("method#replication#update#all")
    public void createMachineAccount(MachineAccount myMachineAccount) {
        // The existing-account check is keyed on the peer host name, so a second call for the same
        // peer returns without changing anything; use updateMachineAccount to overwrite.
        MachineAccount dbMachineAccount = machineAccountDao.findByPeer(myMachineAccount.getPeerHostName());

        if (dbMachineAccount != null) {
            return;
        }

        localTrustService.addMachine(myMachineAccount);
    }

    @Override
    @Secured("method#replication#update#all")
    public void updateMachineAccount(MachineAccount machineAccount) {
        // Unlike createMachineAccount there is no existence check here; addMachine is called every
        // time.
        localTrustService.addMachine(machineAccount);
    }

    @Override
    @Secured("method#replication#read")
    public ReplicationPartnerHost getPartnerHostInfo() {
        ReplicationPartnerHost host = new ReplicationPartnerHost();
        // Any failure while gathering the fields below is logged with its stack trace and rethrown
        // as a ZebiException whose message names the array OS, so the original cause is only in
        // the log.
        try {
            host.setPeerHostArrayGuid(clusterService.getManagementGuid());
            host.setArrayMgmtIp(clusterService.getArrayManagementAddress());
            host.setArrayMgmtHostName(clusterService
                    .getArrayManagementHostName());

            // In the HA case the ha flag, both controllers' names and addresses and both resource
            // group IP lists are filled in; otherwise only the A resource group list gets the
            // service IPs and the controller fields stay unset.
            if (haSupported()) {
                // If HA, return SystemHost-A and B IP's, ResourceGroup-A and B
                // functional-IP's.
                host.setHa(true);
                ArraySystemHost arrayHost = networkService.getArraySystemHost();
                host.setControllerAhostname(arrayHost.getSystemHostA()
                        .getHostName());
                host.setControllerAipAddress(arrayHost.getSystemHostA()
                        .getIpAddress());
                host.setControllerBhostname(arrayHost.getSystemHostB()
                        .getHostName());
                host.setControllerBipAddress(arrayHost.getSystemHostB()
                        .getIpAddress());
                Map<String, List<String>> rgHostMap = clusterService
                        .getResourceGroupToLogicalHostNameMap();

                // A missing resource group key gives null from the map, which composeList turns
                // into an empty string rather than failing.
                host.setResourceGroupAipAddresses(composeList(rgHostMap
                        .get("defaultResourceGroup1")));
                host.setResourceGroupBipAddresses(composeList(rgHostMap
                        .get("defaultResourceGroup2")));
            } else {
                // If not HA, return service-IP's
                host.setResourceGroupAipAddresses(composeList(networkService
                        .getServiceIPList()));
            }
            host.setPeerArrayVersion(ZebiVersion.getZebiVersion());
        } catch (Exception e) {
            logger.error("Error while fetching zebi info: ", e);
            throw new ZebiException("Error while fetching " + systemInfoService.getArrayOSName() +" Information.");
        }
        return host;
    }

    /**
     * Compose a single comma-separated String from list of String elements
     */
    private String composeList(List<String> iplist) {
        // For example a list holding "a" and "b" becomes "a,b"; both a null list and an empty list
        // give "".
        return null != iplist ? String.join(",", iplist) : "";
    }

    @Override
    public void updateSourceInfo(ReplicationPartnerHost partnerHostInfo) {
        logger.debug(
                "update source info in target's partner host table for source array:{}  guid:{}.",
                partnerHostInfo.getArrayMgmtIp(),
                partnerHostInfo.getPeerHostArrayGuid());

        ReplicationPartnerHost currentPartnerHostInfo = replicationPartnerDao
                .findByPeerArrayGuid(partnerHostInfo.getPeerHostArrayGuid());
        MachineAccount peerHostMachineAccount = machineAccountDao
                .findByPeerHostId(partnerHostInfo.getPeerHostArrayGuid());

        if (peerHostMachineAccount != null) {
            // For a known partner the stored peer host name wins; only when it is empty does the
            // incoming management IP become the peer host. The incoming peerHost value is
            // overwritten in both cases.
            if (currentPartnerHostInfo != null) {
                String currentPartnerHostName = currentPartnerHostInfo
                        .getPeerHost();
                partnerHostInfo
                        .setPeerHost(StringUtils.isEmpty(currentPartnerHostName) ? partnerHostInfo
                                .getArrayMgmtIp()
                                : currentPartnerHostName);
            } else {
                // For a partner with no stored record, an incoming peer host name is kept and only
                // an empty one is replaced by the machine account's peer host name.
                if (StringUtils.isEmpty(partnerHostInfo.getPeerHost())) {
                    partnerHostInfo.setPeerHost(peerHostMachineAccount
                            .getPeerHostName());
                }
            }
            replicationPartnerDao.update(partnerHostInfo);
            // The sync runs after the update so it works on the table that already holds the
            // merged record.
            ccrService.sync("replication_partner_host");
        }
    }
}
