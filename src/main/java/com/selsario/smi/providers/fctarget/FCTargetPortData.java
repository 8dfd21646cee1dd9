/*
 * Carries one Fibre Channel target port's property values from the code that gathers them to the
 * code that builds the CIM instance. Setters that take an int wrap it in UnsignedInteger16, so
 * every getter already returns the CIM type that a CIMProperty needs. Speeds arrive as
 * UnsignedInteger64 and are stored as given. Any field whose setter is never called stays null.
 */
package com.selsario.smi.providers.fctarget;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class FCTargetPortData extends BaseData {
	private String mSystemCreationClassName;
	private String mCreationClassName;
	private String mSystemName;
	private String mDeviceID;
	private UnsignedInteger16[] mOperationalStatus;
	private String mPermanentAddress;
	private UnsignedInteger16 mPortType;
	private UnsignedInteger16 mUsageRestriction;
	private UnsignedInteger64 mSpeed;
	private UnsignedInteger64 mMaxSpeed;
	private String[] mNetworkAddresses;
	private UnsignedInteger16 mHealthState;
	private String mElementName;
    private UnsignedInteger16 mLinkTechnology;
    private String mName;
    private UnsignedInteger16 mPortNumber;

	public String getElementName() {
        return mElementName;
    }

    public void setElementName(String elementName) {
        this.mElementName = elementName;
    }
	

    public UnsignedInteger16 getLinkTechnology() {
        return mLinkTechnology;
    }

    /**
     * The UnsignedInteger16 constructor rejects values outside 0 to 65535, so an out-of-range code
     * fails here rather than when the instance is built. The other int setters behave the same
     * way.
     */
    public void setLinkTechnology(int linkTechnology) {
        mLinkTechnology = new UnsignedInteger16(linkTechnology);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public UnsignedInteger16 getPortNumber() {
        return mPortNumber;
    }

    public void setPortNumber(int portNumber) {
        mPortNumber = new UnsignedInteger16(portNumber);
    }

    /**
     * The requested property list goes straight to BaseData; this class keeps no reference to it
     * itself.
     */
    public FCTargetPortData(String[] pPropertyList)
	{
		super(pPropertyList);
	}
	
	public String getCreationClassName() {
		return mCreationClassName;
	}
	public String getDeviceID() {
		return mDeviceID;
	}

	public UnsignedInteger16 getHealthState() {
		return mHealthState;
	}

	public UnsignedInteger64 getMaxSpeed() {
		return mMaxSpeed;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller that changes it changes this
	 * object's value.
	 */
	public String[] getNetworkAddresses() {
		return mNetworkAddresses;
	}

	public UnsignedInteger16[] getOperationalStatus() {
		return mOperationalStatus;
	}

	public String getPermanentAddress() {
		return mPermanentAddress;
	}

	public UnsignedInteger16 getPortType() {
		return mPortType;
	}

	public UnsignedInteger64 getSpeed() {
		return mSpeed;
	}

	public String getSystemCreationClassName() {
		return mSystemCreationClassName;
	}

	public String getSystemName() {
		return mSystemName;
	}

	public UnsignedInteger16 getUsageRestriction() {
		return mUsageRestriction;
	}
	
	public void setCreationClassName(String creationClassName) {
		mCreationClassName = creationClassName;
	}

	public void setDeviceID(String deviceID) {
		mDeviceID = deviceID;
	}

	public void setHealthState(int healthState) {
		this.mHealthState = new UnsignedInteger16(healthState);
	}

	public void setMaxSpeed(UnsignedInteger64 maxSpeed) {
		this.mMaxSpeed = maxSpeed;
	}

	/**
	 * Keeps the caller's array reference; later changes to that array show through
	 * getNetworkAddresses.
	 */
	public void setNetworkAddresses(String[] networkAddresses) {
		mNetworkAddresses = networkAddresses;
	}

	/**
	 * Converts each int to an UnsignedInteger16 in a new array of the same length and order, so
	 * {2} becomes a one-element array holding 2. A null argument leaves any earlier value in place
	 * rather than clearing it.
	 */
	public void setOperationalStatus(int[] operationalStatus) {
		if (operationalStatus != null) 
		{
			mOperationalStatus = new UnsignedInteger16[operationalStatus.length];

			for(int i = 0; i < operationalStatus.length; i++)
			{
				mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
			}
		}
	}

	public void setPermanentAddress(String permanentAddress) {
		mPermanentAddress = permanentAddress;
	}

	public void setPortType(int portType) {
		mPortType = new UnsignedInteger16(portType);
	}

	public void setSpeed(UnsignedInteger64 speed) {
		mSpeed = speed;
	}

	public void setSystemCreationClassName(String systemCreationClassName) {
		mSystemCreationClassName = systemCreationClassName;
	}

	public void setSystemName(String systemName) {
		mSystemName = systemName;
	}

	public void setUsageRestriction(int usageRestriction) {
		mUsageRestriction = new UnsignedInteger16(usageRestriction);
	}



}
