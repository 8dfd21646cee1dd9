package com.selsario.skywalk.san.sanGroups.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * Plain data holder for a host group. No setter checks or normalizes its value, and fields stay
 * null or false until set.
 */
public class HostGroup extends BaseDomain{

    private static final long serialVersionUID = 1L;
    private String hostGroupName;
    private String intendedProtocol;
    private boolean internalHostGroup;

    /**
     * @return the hostGroupName
     */
    public String getHostGroupName() {
        return hostGroupName;
    }

    /**
     * @param hostGroupName the hostGroupName to set
     */
    public void setHostGroupName(String hostGroupName) {
        this.hostGroupName = hostGroupName;
    }

    /**
     * @return the intendedProtocol
     */
    public String getIntendedProtocol() {
        return intendedProtocol;
    }

    /**
     * @param intendedProtocol the intendedProtocol to set
     */
    public void setIntendedProtocol(String intendedProtocol) {
        this.intendedProtocol = intendedProtocol;
    }

    /**
     * @return the internalHostGroup
     */
    public boolean isInternalHostGroup() {
        return internalHostGroup;
    }

    /**
     * @param internalHostGroup the internalHostGroup to set
     */
    public void setInternalHostGroup(boolean internalHostGroup) {
        this.internalHostGroup = internalHostGroup;
    }
}
