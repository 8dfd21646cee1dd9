/*
 * Describes this system's own host identity and addressing, with helpers that format its names.
 * toHost and toHostNames give the fully qualified name followed by the short name, or just the
 * short name when either part is empty. toString gives only the fully qualified or the short name.
 * All three call isEmpty on hostName and domainName, so both must be set to non-null values first.
 */
package com.selsario.skywalk.network.dto;

import java.io.Serializable;

public class SystemHost implements Serializable {
    private static final long serialVersionUID = 7484100110327656132L;
    private String hostName;
    private String domainName;
    private String ipAddress;
    private String netmask;
    private String ipLink;
    private String gateway;
    private boolean local;
    private boolean dhcp;
    
    public SystemHost() {
    }	
    
    public SystemHost(String host, String domain) {
        this.setHostName(host);
        this.setDomainName(domain);        
    }

    public Host toHost() {
        Host host = new Host();
        host.setIpAddress(this.ipAddress);
        // For host "db1" and domain "corp" this sets the names "db1.corp db1", the same string
        // toHostNames returns. The address is copied, but the netmask, link and gateway are not.
        if (domainName.isEmpty() || hostName.isEmpty())
            host.setHostNames(hostName);
        else
            host.setHostNames(hostName + "." + domainName + " " + hostName);
        return host;
    }
    public  void setHostName(String hostName) {
	this.hostName = hostName;	
    }
	
    public String getHostName() {
	 return this.hostName;
    }
	
    public  void setDomainName(String domainName) {
	this.domainName = domainName;	
    }
	
    public String getDomainName( ) {
	return this.domainName;
    }
    
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
	return this.ipAddress;
    }

    public String toHostNames() {
        if (domainName.isEmpty() || hostName.isEmpty())
            return hostName;
        else
            return hostName + "." + domainName + " " + hostName;
    }
    
    @Override
    public String toString() {
        // An empty host name yields "" even when a domain is set.
        if (!domainName.isEmpty() && !hostName.isEmpty())
            return hostName + "." + domainName;
        if (!hostName.isEmpty())
            return hostName;
        return "";
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setIpLink(String ipLink) {
        this.ipLink = ipLink;
    }

    public String getIpLink() {
        return ipLink;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getGateway() {
        return gateway;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhclient) {
        this.dhcp = dhclient;
    }
}
