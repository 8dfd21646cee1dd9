/*
 * Declares the operations for reading and changing IPMI settings, setting a KVM password and
 * reading or storing KVM addresses. Each operation carries Spring Security @Secured attributes,
 * which are checked before the call when method security is enabled.
 */
package com.selsario.skywalk.ipmi.service;

import com.selsario.skywalk.ipmi.dto.IpmiConfiguration;

import org.springframework.security.access.annotation.Secured;

public interface IIpmiService {
    @Secured("method#network/interface#update")
    public int setIpmiConfig(IpmiConfiguration ipmiConfiguration);

    @Secured("method#network/interface#read")
    public IpmiConfiguration getIpmiConfig();

    @Secured({"method#admin#update_property", "method#admin#create"})
    public void setKvmPassword(String userName, String newPassword);

    @Secured({"method#network/interface#read", "method#main#read"})
    public String getIpmiIp(boolean local);

    /**
     * Shares its update attribute with setIpmiConfig, so a caller allowed to change the IPMI
     * configuration may also store the peer KVM address.
     */
    @Secured("method#network/interface#update")
    public void storePeerKvmIp(boolean local, String kvmIp);

}
