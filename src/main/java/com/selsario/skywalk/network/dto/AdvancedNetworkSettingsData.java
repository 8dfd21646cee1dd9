/*
 * Plain serializable holder that groups a proxy configuration, a network configuration and a DNS
 * configuration into one object, with getters and setters and no logic. Each field starts null
 * until its setter is called.
 */
package com.selsario.skywalk.network.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.network.proxyconfig.dto.ProxyConfig;

public class AdvancedNetworkSettingsData extends BaseDomain {
    private static final long serialVersionUID = 1L;

    private ProxyConfig proxyConfig;
    private NetworkConfiguration networkConfig;
    private DNS dns;

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public NetworkConfiguration getNetworkConfig() {
        return networkConfig;
    }

    public void setNetworkConfig(NetworkConfiguration networkConfig) {
        this.networkConfig = networkConfig;
    }

    public DNS getDns() {
        return dns;
    }

    public void setDns(DNS dns) {
        this.dns = dns;
    }
}
