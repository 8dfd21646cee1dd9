/*
 * Holds the IPMI settings of both controllers for one read or save: getArrayIpmiConfig fills it
 * and saveArrayIpmiConfig applies it. Each controller's IpmiConfiguration carries its own local
 * flag, which the save uses to tell the two apart.
 */
package com.selsario.skywalk.ipmi.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * IPMI settings of the array: controller A and B, the netmask, gateway and VLAN they share, and an
 * optional new KVM admin password.
 */
public class ArrayIpmiConfig extends BaseDomain {

    private static final long serialVersionUID = 1L;

    /**
     * Controller A. Without HA, B stays null; with HA, either slot may be null when fetching the
     * peer's config failed.
     */
    private IpmiConfiguration ipmiConfigA;

    private IpmiConfiguration ipmiConfigB;

    /**
     * Shared values: they are read from the local controller and copied into both controllers on
     * save.
     */
    private String netmask;

    private String gateway;

    private String vlan;

    /**
     * Null or empty means the save leaves the BMC password unchanged.
     */
    private String kvmAdminPassword;

    public IpmiConfiguration getIpmiConfigA() {
        return ipmiConfigA;
    }

    public void setIpmiConfigA(IpmiConfiguration ipmiConfigA) {
        this.ipmiConfigA = ipmiConfigA;
    }

    public IpmiConfiguration getIpmiConfigB() {
        return ipmiConfigB;
    }

    public void setIpmiConfigB(IpmiConfiguration ipmiConfigB) {
        this.ipmiConfigB = ipmiConfigB;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getVlan() {
        return vlan;
    }

    public void setVlan(String vlan) {
        this.vlan = vlan;
    }

    public String getKvmAdminPassword() {
        return kvmAdminPassword;
    }

    public void setKvmAdminPassword(String kvmAdminPassword) {
        this.kvmAdminPassword = kvmAdminPassword;
    }

}
