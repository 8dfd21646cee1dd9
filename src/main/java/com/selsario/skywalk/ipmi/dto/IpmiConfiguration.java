/*
 * Holds one controller's IPMI network settings in the order the ipmiInfo.sh get_all output lists
 * them, plus the local flag that marks the controller running this code.
 */
package com.selsario.skywalk.ipmi.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * IPMI (BMC) network settings of one controller, and whether that controller is the local one.
 */
public class IpmiConfiguration extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private String ipAddress;

    private String subnetMask;

    private String gateway;

    /**
     * Set when the fourth output line starts with "DHCP"; when it is true, setIpmiConfig runs no
     * script and returns 0.
     */
    private boolean dhcp;

    private String vlan;

    /**
     * getArrayIpmiConfig sets this to true on this node's config; saveArrayIpmiConfig reads it on
     * config A to choose which config to apply locally.
     */
    private boolean local;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public String getVlan() {
        return vlan;
    }

    public void setVlan(String vlan) {
        this.vlan = vlan;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

}
