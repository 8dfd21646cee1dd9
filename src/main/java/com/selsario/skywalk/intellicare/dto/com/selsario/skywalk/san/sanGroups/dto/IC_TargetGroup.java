/*
 * Mirrors a TargetGroup as a bean of name, intended protocol, resource group names and two flags.
 * copyContents replaces all five fields at once, while the setters change them one at a time.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.san.sanGroups.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

import java.util.ArrayList;
import java.util.List;

public class IC_TargetGroup implements IntellicareDataObject<TargetGroup>
{

	private String targetGroupName;
	private String intendedProtocol;
	/**
	 * Starts as an empty ArrayList so the getter returns a list rather than null on an instance
	 * that was never filled.
	 */
	private List<String> resourceGroupNameList = new ArrayList<>();
	private boolean defaultGroup;
	private boolean npiv;
	
	public String getTargetGroupName() {
		return targetGroupName;
	}
	public void setTargetGroupName(String targetGroupName) {
		this.targetGroupName = targetGroupName;
	}
	public String getIntendedProtocol() {
		return intendedProtocol;
	}
	public void setIntendedProtocol(String intendedProtocol) {
		this.intendedProtocol = intendedProtocol;
	}
	public List<String> getResourceGroupNameList() {
		return resourceGroupNameList;
	}
	public void setResourceGroupNameList(List<String> resourceGroupNameList) {
		this.resourceGroupNameList = resourceGroupNameList;
	}
	public boolean isDefaultGroup() {
		return defaultGroup;
	}
	public void setDefaultGroup(boolean defaultGroup) {
		this.defaultGroup = defaultGroup;
	}
	public boolean isNpiv() {
		return npiv;
	}
	public void setNpiv(boolean npiv) {
		this.npiv = npiv;
	}

	/**
	 * Copies all five fields from obj. The resource group list is not rebuilt: the field takes the
	 * reference the source getter returns, so the starting empty list is dropped, and whether this
	 * object shares a list with obj depends on that getter.
	 */
	@Override
    public void copyContents(TargetGroup obj)
	{
		this.targetGroupName = obj.getTargetGroupName();
		this.intendedProtocol = obj.getIntendedProtocol();
		this.resourceGroupNameList = obj.getResourceGroupNameList();
		this.defaultGroup = obj.isDefaultGroup();
		this.npiv = obj.isNpiv();
	}
}
