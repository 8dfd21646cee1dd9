/*
 * Holds the property values of one SELSARIO_EthernetPort instance between enumeration and instance
 * building. String fields are stored exactly as given. The numeric setters take plain ints and
 * wrap them in UnsignedInteger16, the CIM uint16 type, so the getters return values ready to go
 * straight into CIMProperty objects. The property list passed to the constructor is handed to
 * BaseData.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class EthernetPortData extends BaseData
{
	private String mSystemCreationClassName;
	private String mCreationClassName;
	private String mSystemName;
	private String mDeviceID;
	private String mName;
	/**
	 * Stays null until setOperationalStatus receives a non-null array. It then holds one
	 * UnsignedInteger16 per status code, in input order.
	 */
	private UnsignedInteger16[] mOperationalStatus;
	private String mPermanentAddress;
	private UnsignedInteger16 mHealthState;
	private UnsignedInteger16 mLinkTechnology;
	private UnsignedInteger16 mPortNumber;
	private UnsignedInteger16 mPortType;
	private UnsignedInteger16 mUsageRestriction;

	public EthernetPortData(String[] pPropertyList)
	{
		super(pPropertyList);
	}


	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setSystemCreationClassName(String systemCreationClassName)
	{
		this.mSystemCreationClassName = systemCreationClassName;
	}

	public String getSystemCreationClassName()
	{
		return mSystemCreationClassName;
	}

	public void setCreationClassName(String creationClassName)
	{
		this.mCreationClassName = creationClassName;
	}

	public String getCreationClassName()
	{
		return mCreationClassName;
	}

	public void setSystemName(String systemName)
	{
		this.mSystemName = systemName;
	}

	public String getSystemName()
	{
		return mSystemName;
	}

	public void setDeviceID(String deviceID)
	{
		this.mDeviceID = deviceID;
	}

	public String getDeviceID()
	{
		return mDeviceID;
	}

	/**
	 * Copies each code into a fresh array; for example, {2} becomes [UnsignedInteger16(2)]. A null
	 * argument leaves any earlier array in place rather than clearing it. Each code must fit
	 * uint16 (0 to 65535), or the UnsignedInteger16 constructor throws.
	 */
	public void setOperationalStatus(int[] operationalStatus)
	{
		if (operationalStatus != null) {
			mOperationalStatus = new UnsignedInteger16[operationalStatus.length];
			for (int i = 0 ; i < operationalStatus.length; i++){
				mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
			}

		}
	}

	public UnsignedInteger16[] getOperationalStatus()
	{
		return mOperationalStatus;
	}

	public void setPermanentAddress(String permanentAddress)
	{
		this.mPermanentAddress = permanentAddress;
	}

	public String getPermanentAddress()
	{
		return mPermanentAddress;
	}

	/**
	 * The same uint16 range rule applies to this setter and to the other int setters below. Any of
	 * these fields that is never set stays null.
	 */
	public void setHealthState(int healthState)
	{
		this.mHealthState = new UnsignedInteger16(healthState);
	}

	public UnsignedInteger16 getHealthState()
	{
		return mHealthState;
	}

	public void setLinkTechnology(int linkTechnology)
	{
		this.mLinkTechnology = new UnsignedInteger16(linkTechnology);
	}

	public UnsignedInteger16 getLinkTechnology()
	{
		return mLinkTechnology;
	}

	public void setPortNumber(int portNumber)
	{
		this.mPortNumber = new UnsignedInteger16(portNumber);
	}

	public UnsignedInteger16 getPortNumber()
	{
		return mPortNumber;
	}

	public void setPortType(int portType)
	{
		this.mPortType = new UnsignedInteger16(portType);
	}

	public UnsignedInteger16 getPortType()
	{
		return mPortType;
	}

	public void setUsageRestriction(int usageRestriction)
	{
		this.mUsageRestriction = new UnsignedInteger16(usageRestriction);
	}

	public UnsignedInteger16 getUsageRestriction()
	{
		return mUsageRestriction;
	}
}
