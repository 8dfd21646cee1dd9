/*
 * Builds a ZebiInfo snapshot of this node: host name and IP, GUID, customer info and management
 * GUID. When HA is supported, it adds the peer's GUID, host name and resolved IP, and the array
 * management address and host name. A failure to resolve the peer host name is logged and leaves
 * the peer IP unset. Any other exception is logged and rethrown as a ZebiException with a generic
 * message.
 */
package com.selsario.skywalk.common.service;

import com.selsario.skywalk.common.dto.ZebiInfo;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.replication.portconfig.service.ReplicationPortConfigService;
import com.selsario.skywalk.system.dao.SystemPropertyDao;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "zebiInfoService")
public class ZebiInfoService extends BaseService {

    @Autowired
    private SystemPropertyDao systemDao;

    @Autowired
    private PeerServiceHelper peerServiceHelper;

    @Autowired
    private HAService haService;

    @Autowired
    private SystemInfoService systemInfoService;

    @Autowired
    private CustomerInfoService customerInfoService;

    @Autowired
    private ReplicationPortConfigService replicationPortConfigService;

    @Autowired
    private InetAddressService inetAddressService;

    @Autowired
    private ClusterService clusterService;

    /**
     * Written only by resetZebiInfo; getZebiInfo does not read it.
     */
    private ZebiInfo zebiInfo;

    public ZebiInfo getZebiInfo() {
        // Builds a fresh snapshot on every call instead of returning the stored one.
        return fetchZebiInfo();
    }

    public void resetZebiInfo() {
        zebiInfo = fetchZebiInfo();
    }

    private ZebiInfo fetchZebiInfo() {
        // Each call starts from an empty ZebiInfo, so fields skipped below stay at their defaults.
        ZebiInfo zi = new ZebiInfo();
        String localIpAddress = "";
        String localHostName = "";
        try {
            localIpAddress = systemInfoService.getLocalHostIp();
            localHostName = systemInfoService.getLocalHostName();

            zi.setLocalHostName(localHostName);
            zi.setLocalHostIp(localIpAddress);
            // Asks the helper for this node's own GUID (LOCAL_NODE), so nothing is forwarded.
            zi.setZebiGuId(peerServiceHelper.getZebiGuid(PeerServiceHelper.LOCAL_NODE));
            zi.setCustomerInfo(customerInfoService.readCustomerInfo());
            zi.setHaId(clusterService.getManagementGuid());

            // haSupported comes from BaseService. When it is false, only the local fields above
            // are filled.
            if (haSupported()) {
                zi.setHa(true);
                zi.setPeerZebiGuId(replicationPortConfigService.getPeerZebiId());
                // The peer host name is read from the system property ha_peer_host.
                final String peerHostName = systemDao.getSystemProperty("ha_peer_host");
                zi.setPeerHostName(peerHostName);
                // This inner try catches only UnknownHostException. Other exceptions from the
                // lookup reach the outer catch and abort the whole fetch.
                try {
                    InetAddress inetAddress = inetAddressService.getByName(peerHostName);
                    // A null address leaves the peer IP unset without logging.
                    if (inetAddress != null) {
                        zi.setPeerHostIp(inetAddress.getHostAddress());
                    }
                } catch (UnknownHostException uhe) {
                    logger.debug("Unable to get peer host ip for ZebiInfo because peer host name '{}' is not resolvable. " +
                                    "Please check your dns server or local host table.",
                            peerHostName);
                }
                zi.setArrayMgmtIp(clusterService.getArrayManagementAddress());
                zi.setArrayMgmtHostName(clusterService.getArrayManagementHostName());
            }
        } catch (Exception e) {
            logger.error("Error while fetching zebi info: ", e);
            throw new ZebiException("Error while fetching Array information.");
        }
        return zi;
    }
}
