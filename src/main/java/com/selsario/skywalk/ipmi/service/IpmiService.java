/*
 * Reads and writes this controller's BMC (IPMI) network settings and password by running
 * ipmiInfo.sh through CommandExecutor, then reading the exit status after each run. On an HA array
 * it also reaches the peer controller through ServiceManager: the array-wide read and save combine
 * both nodes, and each node caches the peer's BMC address in the system property ha_peer_kvmip.
 * Script failures on the local node throw ZebiException, while failures to reach the peer for the
 * cached address are only logged.
 */
package com.selsario.skywalk.ipmi.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ipmi.dto.ArrayIpmiConfig;
import com.selsario.skywalk.ipmi.dto.IpmiConfiguration;
import com.selsario.skywalk.system.dao.SystemPropertyDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("ipmiService")
@RemotingDestination
public class IpmiService extends BaseService implements IIpmiService {

    @Autowired
    private CommandExecutor commandExecutor;

    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    private SystemPropertyDao systemDao;

    @Logging
    private Logger logger;

    /**
     * Appliance revision from configuration; saveArrayIpmiConfig picks the BMC user from its first
     * letter.
     */
    @Value("${appliance.revision}")
    public String applianceRevision;
    private static final String SCRIPT_IPMI_INFO = "ipmiInfo.sh";
    private static final String STATIC = "static";

    @PostInitialize
    public void startService() {
        // At startup on an HA array, refreshes the cached peer BMC address; the returned value is
        // discarded.
        if (haSupported()) {
            getIpmiIp(false);
        }
    }

    @Override
    public void storePeerKvmIp(boolean local, String kvmIp) {
        // With local true, the address is written to this node's property. With local false, it is
        // sent to the peer as a local store, so the peer records it as its own peer address. A
        // peer failure is logged and not rethrown.
        if (local) {
            systemDao.setSystemProperty("ha_peer_kvmip", kvmIp);
        } else {
            try {
                serviceManager.getPeerService(IIpmiService.class).storePeerKvmIp(true, kvmIp);
            } catch (Exception ex) {
                logger.error("Failed to store local node BMC IP on peer node." + ex.getMessage());
            }
        }
    }

    @Override
    @RemotingInclude
    public String getIpmiIp(boolean local) {
        String ipmiIp = "";
        if (local) {
            String arguments = "getip";
            String response = commandExecutor.executeCBCommandString(arguments, SCRIPT_IPMI_INFO);
            // getExitStatus takes no argument and is read right after the command it reports on,
            // so no other command runs in between.
            int code = commandExecutor.getExitStatus();
            if (code == 0) {
                // Trims the output and drops embedded newlines so the address is a single token; a
                // failed run leaves the empty string.
                ipmiIp = response.trim().replaceAll("\n", "");
            } else {
                logger.error("Unable to get ipmi ip : \"" + SCRIPT_IPMI_INFO + " " + arguments
                        + "\" returned status \"" + code + "\".");
            }
        } else { // fetch the peer kvmIp from local databases and update from the peer node if possible
            // Starts from the cached peer address and then asks the peer for its live one; if the
            // peer cannot be reached, liveIpmiIp stays null and the cached value is returned.
            ipmiIp = systemDao.getSystemProperty("ha_peer_kvmip");
            String liveIpmiIp = null;
            try {
                liveIpmiIp = serviceManager.getPeerService(IIpmiService.class).getIpmiIp(true);
            } catch (Exception ex) {
                logger.error("Failed to get the latest peer node BMC IP." + ex);
            }
            // The live address replaces the cache when the cache is empty or differs. For example,
            // cached A and live B stores and returns B.
            if (liveIpmiIp != null && (ipmiIp.equals("") || !ipmiIp.equals(liveIpmiIp))) {
                storePeerKvmIp(true, liveIpmiIp);
                ipmiIp = liveIpmiIp;
            }

        }
        return ipmiIp;
    }

    @Override
    @RemotingInclude
    public IpmiConfiguration getIpmiConfig() {
        IpmiConfiguration ipmiconfig = new IpmiConfiguration();
        String ipmiResponse = null;
        String arguments = "get_all";
        String response = commandExecutor.executeCBCommandString(arguments, SCRIPT_IPMI_INFO);
        int code = commandExecutor.getExitStatus();
        if (code == 0) {
            ipmiResponse = response.trim();
            // The output is read by line: address, subnet mask, gateway, mode and VLAN. Fewer than
            // five lines make the indexing throw ArrayIndexOutOfBoundsException.
            String[] ipmiParams = ipmiResponse.split("\\n");
            ipmiconfig.setIpAddress(ipmiParams[0].trim());
            ipmiconfig.setSubnetMask(ipmiParams[1].trim());
            ipmiconfig.setGateway(ipmiParams[2].trim());
            // Only a mode line beginning with "DHCP" counts as DHCP; any other text gives false.
            if (ipmiParams[3].trim().startsWith("DHCP")) {
                ipmiconfig.setDhcp(true);
            } else {
                ipmiconfig.setDhcp(false);
            }
            ipmiconfig.setVlan(ipmiParams[4].trim());
        } else {
            logger.error("Unable to get IPMI configuration : \"" + SCRIPT_IPMI_INFO + " " + arguments
                    + "\" returned status \"" + code + "\".");
            // Unlike getIpmiIp, a failed read throws instead of returning an empty result.
            throw new ZebiException("Unable to fetch IPMI parameters.");
        }
        return ipmiconfig;
    }

    @Override
    @RemotingInclude
    public int setIpmiConfig(IpmiConfiguration ipmiConfiguration) {
        int code = 0;
        if (!ipmiConfiguration.isDhcp()) {
            String arguments = "set_all " + STATIC + " " + ipmiConfiguration.getIpAddress() + " "
                    + ipmiConfiguration.getSubnetMask() + " " + ipmiConfiguration.getGateway() + " "
                    + ipmiConfiguration.getVlan();
            commandExecutor.executeCBCommandString(arguments, SCRIPT_IPMI_INFO);
            code = commandExecutor.getExitStatus();
            if (code != 0) {
                logger.error("Unable to set IPMI configuration : \"" + SCRIPT_IPMI_INFO + " " + arguments
                        + "\" returned status \"" + code + "\".");
                throw new ZebiException("Unable to save IPMI parameters.");
            }
            // After a successful save on an HA array, pushes the new address into the peer's
            // cache, so the peer's getIpmiIp(false) returns it.
            if (haSupported()) {
                storePeerKvmIp(false, ipmiConfiguration.getIpAddress()); // update peer node with this IPMI IP.
            }
        }
        return code;

    }

    @Override
    public void setKvmPassword(String userName, String newPassword) {
        String command = "set_password " + userName + " " + newPassword;
        String commandLog = "set_password " + userName + " ********";
        String response = commandExecutor.executeCBCommandString(command, SCRIPT_IPMI_INFO, commandLog);
        int exitStatus = commandExecutor.getExitStatus();
        // A non-zero status throws, with the script's output as the reason.
        if (exitStatus != 0) {
            String msg = "Unable to set BMC password. Reason: " + response;
            logger.error(msg);
            throw new ZebiException(msg);
        }
    }

    @RemotingInclude
    @Secured("auth#")
    public ArrayIpmiConfig getArrayIpmiConfig() {
        ArrayIpmiConfig arrayIpmiConfig = new ArrayIpmiConfig();
        IpmiConfiguration localIpmiConfig = null;
        if (haSupported()) {
            // The peer's config is fetched on a separate single thread so it runs while the local
            // script runs. The caller's Authentication is captured here and set inside the task
            // because SecurityContextHolder keeps the context per thread by default; this way the
            // peer call runs with the caller's authentication.
            ExecutorService threadPool = Executors.newSingleThreadExecutor();
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            Future<IpmiConfiguration> peerIpmiConfigFuture = threadPool.submit(() -> {
                SecurityContextHolder.getContext().setAuthentication(auth);
                return serviceManager.getPeerService(IIpmiService.class).getIpmiConfig();
            });
            try {
                localIpmiConfig = getIpmiConfig();
            } catch (RuntimeException e) {
                threadPool.shutdown();
                throw e;
            }
            IpmiConfiguration peerIpmiConfig = null;
            try {
                // Either get throwing or a null result (which makes setLocal throw) is logged, and
                // peerIpmiConfig ends up null, so that controller's slot is null in the result.
                peerIpmiConfig = peerIpmiConfigFuture.get();
                peerIpmiConfig.setLocal(false);
            } catch (Exception e) {
                logger.error("Unable to get peer ipmi config. Reason: {}", e.getMessage());
            } finally {
                threadPool.shutdown();
            }
            localIpmiConfig.setLocal(true);
            // A and B are placed by controller role: the local config goes in A on controller A
            // and in B otherwise.
            if (isControllerA()) {
                arrayIpmiConfig.setIpmiConfigA(localIpmiConfig);
                arrayIpmiConfig.setIpmiConfigB(peerIpmiConfig);
            } else {
                arrayIpmiConfig.setIpmiConfigA(peerIpmiConfig);
                arrayIpmiConfig.setIpmiConfigB(localIpmiConfig);
            }

        } else {
            localIpmiConfig = getIpmiConfig();
            localIpmiConfig.setLocal(true);
            arrayIpmiConfig.setIpmiConfigA(localIpmiConfig);
        }

        // The shared netmask, gateway and VLAN always come from the local controller.
        arrayIpmiConfig.setNetmask(localIpmiConfig.getSubnetMask());
        arrayIpmiConfig.setGateway(localIpmiConfig.getGateway());
        arrayIpmiConfig.setVlan(localIpmiConfig.getVlan());
        return arrayIpmiConfig;
    }

    @RemotingInclude
    @Secured("auth#")
    public void saveArrayIpmiConfig(ArrayIpmiConfig arrayIpmiConfig) {
        String kvmAdminPassword = arrayIpmiConfig.getKvmAdminPassword();

        // The password is set before the network settings, first on the local node and then on the
        // peer; an exception from either call stops the rest of the save.
        if (!StringUtil.isEmpty(kvmAdminPassword)) {
            String userName = "ADMIN";

            if (applianceRevision.startsWith("E") || applianceRevision.startsWith("F")) {
                userName = "sfabmc"; // E and F appliance revisions use a different BMC user
            }

            serviceManager.getLocalService(IIpmiService.class).setKvmPassword(userName, kvmAdminPassword);

            if (haSupported()) {
                serviceManager.getPeerService(IIpmiService.class).setKvmPassword(userName, kvmAdminPassword);
            }
        }

        IpmiConfiguration localIpmiConfig = null;
        IpmiConfiguration peerIpmiConfig = null;

        // The local flag on config A decides the pairing; if A is not flagged, B is taken as
        // local.
        if (arrayIpmiConfig.getIpmiConfigA().isLocal()) {
            localIpmiConfig = arrayIpmiConfig.getIpmiConfigA();
            peerIpmiConfig = arrayIpmiConfig.getIpmiConfigB();
        } else {
            localIpmiConfig = arrayIpmiConfig.getIpmiConfigB();
            peerIpmiConfig = arrayIpmiConfig.getIpmiConfigA();
        }
        // The shared netmask, gateway and VLAN overwrite whatever each controller config carried.
        // The local node is applied before the peer, so an exception there leaves the peer
        // unchanged.
        localIpmiConfig.setVlan(arrayIpmiConfig.getVlan());
        localIpmiConfig.setSubnetMask(arrayIpmiConfig.getNetmask());
        localIpmiConfig.setGateway(arrayIpmiConfig.getGateway());
        serviceManager.getLocalService(IIpmiService.class).setIpmiConfig(localIpmiConfig);
        if (haSupported()) {
            peerIpmiConfig.setVlan(arrayIpmiConfig.getVlan());
            peerIpmiConfig.setSubnetMask(arrayIpmiConfig.getNetmask());
            peerIpmiConfig.setGateway(arrayIpmiConfig.getGateway());
            serviceManager.getPeerService(IIpmiService.class).setIpmiConfig(peerIpmiConfig);
        }
    }

}
