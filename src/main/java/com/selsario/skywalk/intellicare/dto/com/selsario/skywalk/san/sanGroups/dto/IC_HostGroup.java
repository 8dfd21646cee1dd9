/*
 * Holds a host group's name and intended protocol as a plain bean, filled one field at a time
 * through its setters or all at once by copyContents from a HostGroup.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.san.sanGroups.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;

public class IC_HostGroup implements IntellicareDataObject<HostGroup>
{

	private String hostGroupName;
    private String intendedProtocol;
	public String getHostGroupName() {
		return hostGroupName;
	}
	public void setHostGroupName(String hostGroupName) {
		this.hostGroupName = hostGroupName;
	}
	public String getIntendedProtocol() {
		return intendedProtocol;
	}
	public void setIntendedProtocol(String intendedProtocol) {
		this.intendedProtocol = intendedProtocol;
	}
    
	/**
	 * Overwrites both fields with whatever obj's getters return; a null obj throws
	 * NullPointerException before either field changes.
	 */
	@Override
    public void copyContents(HostGroup obj)
	{
		this.hostGroupName = obj.getHostGroupName();
		this.intendedProtocol = obj.getIntendedProtocol();
	}
}
