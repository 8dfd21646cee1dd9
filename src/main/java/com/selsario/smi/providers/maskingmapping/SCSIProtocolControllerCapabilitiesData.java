/*
 * Holds the property values of one SCSI protocol controller capabilities instance. Its provider
 * sets them and reads them back when building the CIM instance, and the property list is passed to
 * BaseData.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class SCSIProtocolControllerCapabilitiesData extends BaseData
{
	private String instanceID;
	private String elementName;
	private Boolean elementNameEditSupported;
	/**
	 * Defaults to 256 if no length is ever set.
	 */
	private UnsignedInteger16 maxElementNameLen = new UnsignedInteger16(256);
	private String elementNameMask;
	
	public SCSIProtocolControllerCapabilitiesData(String[] pPropertyList) {
		super(pPropertyList);
	}
		
	public String getInstanceID()
	{
		return instanceID;
	}

	public String getElementName()
	{
		return elementName;
	}

	public Boolean getElementNameEditSupported()
	{
		return elementNameEditSupported;
	}

	public UnsignedInteger16 getMaxElementNameLen()
	{
		return maxElementNameLen;
	}

	public String getElementNameMask()
	{
		return elementNameMask;
	}

	public void setInstanceID(String instanceID)
	{
		this.instanceID = instanceID;
	}

	public void setElementName(String elementName)
	{
		this.elementName = elementName;
	}

	public void setElementNameEditSupported(boolean elementNameEditSupported)
	{
		this.elementNameEditSupported = elementNameEditSupported;
	}

	/**
	 * Wraps the int as an unsigned 16-bit value, which must lie between 0 and 65535.
	 */
	public void setMaxElementNameLen(int maxElementNameLen)
	{
		this.maxElementNameLen = new UnsignedInteger16(maxElementNameLen);
	}

	public void setElementNameMask(String elementNameMask)
	{
		this.elementNameMask = elementNameMask;
	}	

}
