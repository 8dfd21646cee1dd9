/*
 * Carries one authorized privilege: its instance ID, element name, granted flag and activity
 * codes, which AuthorizedPrivilegeProvider fills for each host group and turns into CIM
 * properties.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class AuthorizedPrivilegeData extends BaseData {
	
	private String instanceID;
	private String elementName;
	/**
	 * The flag defaults to granted and the activity list to an empty array, so a record that never
	 * had these set still yields non-null values for both.
	 */
	private Boolean privilegeGranted = true;
	protected UnsignedInteger16 activities[] = new UnsignedInteger16[0];
	
	public AuthorizedPrivilegeData(String[] pPropertyList) {
		super(pPropertyList);
	}

	public UnsignedInteger16[] getActivities() {
		return activities;
	}

	public String getInstanceID() {
		return instanceID;
	}
	
	public String getElementName() {
		return elementName;
	}
	
	public Boolean getPrivilegeGranted() {
		return privilegeGranted;
	}

	/**
	 * Converts each int into an unsigned 16-bit value, replacing the whole array; a null argument
	 * keeps the previous array.
	 */
	public void setActivities(int activity[]) {
		if (activity != null) {			
			activities = new UnsignedInteger16[activity.length];
			for(int i = 0; i < activity.length; ++i)
			{
				activities[i] = new UnsignedInteger16(activity[i]);
			}		
		}
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public void setPrivilegeGranted(Boolean privilegeGranted) {
		this.privilegeGranted = privilegeGranted;
	}

	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}
}
