/*
 * Holds DNS server addresses, a host list, the local and peer SystemHost entries and a private
 * network address and netmask. It has getters and setters only, with no parsing or validation.
 * Lists are stored by reference, and every field starts null.
 */
package com.selsario.skywalk.network.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

public class DNS extends BaseDomain {
    private static final long serialVersionUID = -8326679040256497822L;

    /**
     * Kept as plain strings in caller order, with no format check.
     */
    private List<String> dnsServers;
    private List<Host> hostList;
    private SystemHost systemHost;
    private SystemHost peerSystemHost;
    /**
     * Address and netmask are separate strings that are set independently; nothing here checks
     * that they agree.
     */
    private String privateNetaddr;
    private String privateNetmask;

    public void setDnsServers(List<String> dnsServers) {
        this.dnsServers = dnsServers;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    public void setSystemHost(SystemHost systemHost) {
        this.systemHost = systemHost;
    }

    public SystemHost getSystemHost() {
        return systemHost;
    }

    public void setHostList(List<Host> hostList) {
        this.hostList = hostList;
    }

    public List<Host> getHostList() {
        return hostList;
    }

    public void setPrivateNetaddr(String privateNetaddr) {
        this.privateNetaddr = privateNetaddr;
    }

    public String getPrivateNetaddr() {
        return privateNetaddr;
    }

    public void setPrivateNetmask(String privateNetmask) {
        this.privateNetmask = privateNetmask;
    }

    public String getPrivateNetmask() {
        return privateNetmask;
    }

    public void setPeerSystemHost(SystemHost peerSystemHost) {
        this.peerSystemHost = peerSystemHost;
    }

    public SystemHost getPeerSystemHost() {
        return peerSystemHost;
    }
}
