package com.selsario.skywalk.san.sanGroups.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data holder for a target group. Only resourceGroupNameList starts non-null. The other
 * references stay null and the flags stay false until set.
 */
public class TargetGroup extends BaseDomain{

    private static final long serialVersionUID = 1L;
    private String targetGroupName;
    private String intendedProtocol;
    /**
     * Starts as an empty, modifiable list, so callers may add names directly through the getter
     * without setting a list first.
     */
    private List<String> resourceGroupNameList= new ArrayList<String>();
    private boolean defaultGroup;
    private boolean npiv;
    private boolean internalTargetGroup;
    private boolean remoteTargetGroup;

    /**
     * @return the targetGroupName
     */
    public String getTargetGroupName() {
        return targetGroupName;
    }

    /**
     * @param targetGroupName the targetGroupName to set
     */
    public void setTargetGroupName(String targetGroupName) {
        this.targetGroupName = targetGroupName;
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
     * @return the resourceGroupNameList
     */
    public List<String> getResourceGroupNameList() {
        // Returns the live list, not a copy, so changes made by the caller change this object.
        return resourceGroupNameList;
    }

    /**
     * @param resourceGroupNameList the resourceGroupNameList to set
     */
    public void setResourceGroupNameList(List<String> resourceGroupNameList) {
        // Stores the given reference as is. Passing null is accepted, and the getter will then
        // return null.
        this.resourceGroupNameList = resourceGroupNameList;
    }

    /**
     * @return the defaultGroup
     */
    public boolean isDefaultGroup() {
        return defaultGroup;
    }

    /**
     * @param defaultGroup the defaultGroup to set
     */
    public void setDefaultGroup(boolean defaultGroup) {
        this.defaultGroup = defaultGroup;
    }

    /**
     * @return the npiv
     */
    public boolean isNpiv() {
        return npiv;
    }

    /**
     * @param npiv the npiv to set
     */
    public void setNpiv(boolean npiv) {
        this.npiv = npiv;
    }

    /**
     * @return the internalTargetGroup
     */
    public boolean isInternalTargetGroup() {
        return internalTargetGroup;
    }

    /**
     * @param internaltarget the internalTargetGroup to set
     */
    public void setInternalTargetGroup(boolean internaltarget) {
        this.internalTargetGroup = internaltarget;
    }
    
    /**
     * @return the remoteTargetGroup
     */
    public boolean isRemoteTargetGroup() {
        return remoteTargetGroup;
    }

    /**
     * @param remoteTarget the remoteTargetGroup to set
     */
    public void setRemoteTargetGroup(boolean remoteTarget) {
        this.remoteTargetGroup = remoteTarget;
    }
}
