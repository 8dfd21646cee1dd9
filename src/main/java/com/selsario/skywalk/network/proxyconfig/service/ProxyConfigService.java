package com.selsario.skywalk.network.proxyconfig.service;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.network.proxyconfig.dto.ProxyConfig;
import com.selsario.skywalk.system.service.CommonInfoService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.stereotype.Service;

/**
 * Handles proxy configuration 
 * 
 */
@RemotingDestination
@Service(value = "proxyConfigService")
public class ProxyConfigService {
    public static final String PROXY_HOST = "proxy_host";
    public static final String PROXY_PORT = "proxy_port";
    public static final String PROXY_USER = "proxy_user";
    public static final String PROXY_PASSWORD = "proxy_password";
    public static final String SOCKS_PROXY_VERSION = "socks_proxy_version";
    public static final String SOCKS_PROXY_HOST = "socks_proxy_host";
    public static final String SOCKS_PROXY_PORT = "socks_proxy_port";
    public static final String SOCKS_PROXY_USER = "socks_proxy_user";
    public static final String SOCKS_PROXY_PASSWORD = "socks_proxy_password";

    private static final String AUTO_SUPPORT_PROXY_FILE = "/etc/zebi/conf/autosupport.conf";
    private static final String SOCKS_PROXY_FILE = "/etc/zebi/conf/socks.conf";

    @Autowired
    CommonInfoService commonInfoService;
    
	@Autowired
	public CCRService ccrService;
	
    @Logging
    private Logger logger;
    
    /**
     * @return isProxyEnabled boolean  
     */
    @RemotingInclude
    public boolean isProxyEnabled() {
        // Re-reads the whole configuration, including socks.conf, on every call. Only the HTTP
        // proxy flag is returned.
        ProxyConfig proxyConfig = getProxyConfig();
        return proxyConfig.isProxyEnabled();
    }
    
    /**
     * @return proxyConfig ProxyConfig info object
     */
    @RemotingInclude
    public ProxyConfig getProxyConfig() {
        // Builds the view fresh each time: the HTTP proxy comes from common info properties and
        // SOCKS from socks.conf, so nothing is cached between calls.
        ProxyConfig proxyConfig = new ProxyConfig();
        
        // From common info properties get IntelliFlash HTTP proxy config 
        proxyConfig.setProxyHost(commonInfoService.getProperty(PROXY_HOST));
        proxyConfig.setProxyPort(commonInfoService.getProperty(PROXY_PORT));
        // HTTP proxy counts as enabled only when both host and port are non-null and non-empty.
        // The empty strings written by saveProxyConfig therefore read back as disabled.
        proxyConfig.setProxyEnabled(proxyConfig.getProxyHost() != null && 
                !proxyConfig.getProxyHost().isEmpty() && 
                proxyConfig.getProxyPort() != null && 
                !proxyConfig.getProxyPort().isEmpty());
        
        // From socks config file get IntelliFlash SOCKS proxy config
        Properties socksProps = new Properties();
        File socksFile = new File(SOCKS_PROXY_FILE);
        // A missing or unreadable socks.conf leaves socksProps empty. That gives host "", port "",
        // version 0, so SOCKS reads as disabled.
        if (socksFile.exists()) {
            FileReader fr = null;
            try {
                fr = new FileReader(socksFile);
                socksProps.load(fr);
            } catch (Exception e) {
                logger.error("Reading socks.conf file failed: ", e);
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception e) {}
                }
            }
        }
        proxyConfig.setSocksProxyHost(socksProps.getProperty(SOCKS_PROXY_HOST, ""));
        proxyConfig.setSocksProxyPort(socksProps.getProperty(SOCKS_PROXY_PORT, ""));
        try {
            // A missing version defaults to "0". A non-numeric one, such as the empty string
            // written when SOCKS is disabled, also becomes 0.
            proxyConfig.setSocksProxyVersion(new Integer(socksProps.getProperty(SOCKS_PROXY_VERSION, "0")));
        } catch (NumberFormatException e) {
            proxyConfig.setSocksProxyVersion(0);
        }
        proxyConfig.setSocksProxyEnabled(proxyConfig.getSocksProxyHost() != null && 
                !proxyConfig.getSocksProxyHost().isEmpty() &&
                proxyConfig.getSocksProxyPort() != null && 
                !proxyConfig.getSocksProxyPort().isEmpty() &&
                proxyConfig.getSocksProxyVersion() >= 4 &&
                proxyConfig.getSocksProxyVersion() <= 5);

        return proxyConfig;
    }
    
    
    /**
     * Check if the host is reachable within 5 seconds. Can be used for any host and port.
     * A different message will be returned based on the reachability.
     * Two error messages use different strings to allow end-user to identify the one that
     * matters, that being the one about unknown host.
     * @param hostIp String
     * @param hostPort String
     * @return msg String reachability message
     */
    private String checkHostAndPort(String hostIp, String hostPort) {
        // Messages are checked in order: host lookup, then reachability, then port. A port that
        // does not parse replaces any earlier host message.
        String msg = "OK";
        boolean reachable = false;
        try {
            InetAddress inetAdd = InetAddress.getByName(hostIp);
            // Probes the host itself within 5000 ms, not hostPort. A host that answers while the
            // proxy port is closed still yields "OK".
            reachable = inetAdd.isReachable(5000);
        } catch (UnknownHostException e1) {
            msg = "Unknown Proxy Host, Invalid host will break IntelliCare and upgrade downloads."
                    + " Do you still want to save the proxy configuration?";
        } catch (IOException e) {
            msg = "Host looks unreachable, may break IntelliCare and upgrade downloads."
                    + " Do you still want to save the proxy configuration?";
        }

        // No exception but no answer (for example a blackhole address) gets the same unreachable
        // message as an I/O failure.
        if (reachable == false && msg.equals("OK")) {
            // This message will be reported for blackhole ip address
            msg = "Host looks unreachable, may break IntelliCare and upgrade downloads."
                    + " Do you still want to save the proxy configuration?";
        }

        try {
            // can only check if port is convertible to integer number
            Integer portNumber = new Integer(hostPort);
        } catch (NumberFormatException e) {
            msg = "Please check, Invalid port number entered.";
        }
        return msg;
    }

    /**
     * @param proxyConfig ProxyConfig info object
     * @return message if there is an error with the IP or port
     */
    @RemotingInclude
    public String checkProxyHost(ProxyConfig proxyConfig) {
        // Host and port must be non-null, since trim is called on them directly.
        return checkHostAndPort(proxyConfig.getProxyHost().trim(), 
                                proxyConfig.getProxyPort().trim());
    }

    /**
     * @param proxyConfig ProxyConfig info object
     * @return message if there is an error with the IP or port
     */
    @RemotingInclude
    public String checkSocksProxyHost(ProxyConfig proxyConfig) {
        return checkHostAndPort(proxyConfig.getSocksProxyHost().trim(),
                                proxyConfig.getSocksProxyPort().trim());
    }

    /**
     * Check if the enabled HTTP proxy and SOCKS proxy are reachable
     * (enabling unreachable ones would break functionality)
     */
    @RemotingInclude
    public String checkAllProxyHosts(ProxyConfig proxyConfig) {
        // Disabled proxies are skipped. HTTP is checked first, and the first failure is returned
        // without checking SOCKS.
        if (proxyConfig.isProxyEnabled()) {
            String proxyMsg = checkHostAndPort(proxyConfig.getProxyHost().trim(),
                                               proxyConfig.getProxyPort().trim());
            if (!proxyMsg.equalsIgnoreCase("OK")) {
                return "HTTP Proxy Invalid: " + proxyMsg;
            }
        }
        if (proxyConfig.isSocksProxyEnabled()) {
            String socksMsg = checkHostAndPort(proxyConfig.getSocksProxyHost().trim(),
                                              proxyConfig.getSocksProxyPort().trim());
            if (!socksMsg.equalsIgnoreCase("OK")) {
                return "SOCKS Proxy Invalid: " + socksMsg;
            }
        }
        return "OK";
    }

    /**
     * @param proxyConfig ProxyConfig info object
     */
    @RemotingInclude
    public void saveProxyConfig(ProxyConfig proxyConfig) {

        // Disabling stores empty host and port, which getProxyConfig reads back as disabled.
        if (proxyConfig.isProxyEnabled()) {  
            commonInfoService.setProperty(PROXY_HOST, proxyConfig.getProxyHost().trim(),true);
            commonInfoService.setProperty(PROXY_PORT, proxyConfig.getProxyPort().trim(),true);
        } else {
            commonInfoService.setProperty(PROXY_HOST, "",true);
            commonInfoService.setProperty(PROXY_PORT, "",true);
        }
        // remove the autosupport proxy file if present
        File autoSupportProxyFile = new File(AUTO_SUPPORT_PROXY_FILE);
        // autosupport.conf is deleted on every save, whether the proxy is enabled or not.
        if (autoSupportProxyFile != null) {
            if (autoSupportProxyFile.exists()) {
                autoSupportProxyFile.delete();
            }
        }  
    }

    /**
     * @param proxyConfig ProxyConfig info object
     */
    @RemotingInclude
    public void saveSocksProxyConfig(ProxyConfig proxyConfig) {
        Properties socksProps = new Properties();
        // When enabled, the SOCKS version must be non-null because toString is called on it.
        if (proxyConfig.isSocksProxyEnabled()) {
            socksProps.setProperty(SOCKS_PROXY_HOST, proxyConfig.getSocksProxyHost().trim());
            socksProps.setProperty(SOCKS_PROXY_PORT, proxyConfig.getSocksProxyPort().trim());
            socksProps.setProperty(SOCKS_PROXY_VERSION, proxyConfig.getSocksProxyVersion().toString());
        } else {
            socksProps.setProperty(SOCKS_PROXY_HOST, "");
            socksProps.setProperty(SOCKS_PROXY_PORT, "");
            // An empty version makes getProxyConfig fall back to 0, so the saved state reads back
            // as disabled.
            socksProps.setProperty(SOCKS_PROXY_VERSION, "");
        }
        FileWriter fw = null;
        try {
                // FileWriter replaces the whole file, so only the three SOCKS keys survive a save.
                fw = new FileWriter(SOCKS_PROXY_FILE);
                socksProps.store(fw, "Created by IntelliFlash UI");
        } catch (Exception e) {
            logger.error("Failed to save SOCKS proxy config: ", e);
            throw new RuntimeException("Failed to save SOCKS proxy config", e);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e) {}
            }
        }
        
        // once saved, sync the SOCKS proxy resource
    	ccrService.syncSystemResource(CCRService.SYSTEM_RESOURCE.SOCKS_PROXY);
    }

    /**
     * @param proxyConfig ProxyConfig info object
     */
    @RemotingInclude
    public void saveAllProxyConfig(ProxyConfig proxyConfig) {
        // HTTP is saved first. An exception there skips the SOCKS save and its sync.
        saveProxyConfig(proxyConfig);
        saveSocksProxyConfig(proxyConfig);
    }

}
