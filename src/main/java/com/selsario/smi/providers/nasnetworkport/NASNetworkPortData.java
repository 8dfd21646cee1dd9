/*
 * Holds the values of one SELSARIO_NASNetworkPort instance. Four key fields name the system, the
 * creation class and the device, and the rest carry status, addresses, health and element name.
 * Values enter through setters and leave through getters. Integer setters wrap into
 * UnsignedInteger16, which throws for values outside 0 to 65535, while strings and arrays are
 * stored as given.
 */
package com.selsario.smi.providers.nasnetworkport;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Instrumentation data class for SELSARIO_NASNetworkPort
 */
public class NASNetworkPortData extends BaseData {
	protected String mSystemCreationClassName;
	protected String mSystemName;
	protected String mCreationClassName;
	protected String mDeviceID;
	protected UnsignedInteger16[] mOperationalStatus;
	protected String mPermanentAddress;
	protected UnsignedInteger16 mHealthState;
	protected String mElementName;
	protected String[] mNetworkAddresses;
	public NASNetworkPortData(String[] pPropertyList) {
		super(pPropertyList);
	}
	public String getSystemCreationClassName() {
		return mSystemCreationClassName;
	}
	public String getSystemName() {
		return mSystemName;
	}
	public String getCreationClassName() {
		return mCreationClassName;
	}
	public String getDeviceID() {
		return mDeviceID;
	}
	public UnsignedInteger16[] getOperationalStatus() {
		return mOperationalStatus;
	}
	public String getPermanentAddress() {
		return mPermanentAddress;
	}
	public UnsignedInteger16 getHealthState() {
		return mHealthState;
	}
	public String getElementName() {
		return mElementName;
	}
	public String[] getNetworkAddresses() {
		return mNetworkAddresses;
	}
	public void setSystemCreationClassName(String systemCreationClassName) {
		this.mSystemCreationClassName=systemCreationClassName;
	}
	
	public void setSystemName(String systemName) {
		this.mSystemName=systemName;
	}
	
	public void setCreationClassName(String creationClassName) {
		this.mCreationClassName=creationClassName;
	}
	
	public void setDeviceID(String deviceID) {
		this.mDeviceID=deviceID;
	}
	
	/**
	 * Builds a fresh UnsignedInteger16 array of the same length, so {2, 5} gives two entries. A
	 * null argument leaves the previous value in place, which is initially null.
	 */
	public void setOperationalStatus(int[] operationalStatus) {
		if (null !=operationalStatus) {
			this.mOperationalStatus= new UnsignedInteger16[operationalStatus.length];
			for (int i=0; i<operationalStatus.length; i++) {
				this.mOperationalStatus[i]= new UnsignedInteger16(operationalStatus[i]);
			}
		}
	}

	public void setPermanentAddress(String permanentAddress) {
		this.mPermanentAddress=permanentAddress;
	}

	/**
	 * Converting here means an out-of-range health value fails at this setter rather than later.
	 */
	public void setHealthState(int healthState) {
		this.mHealthState=new UnsignedInteger16(healthState);
	}

	public void setElementName(String elementName) {
		this.mElementName=elementName;
	}
	
	/**
	 * Stores the caller's array itself, not a copy, and getNetworkAddresses returns that same
	 * array. Changes the caller makes to it later show through this object.
	 */
	public void setNetworkAddresses(String[] networkAddresses) {
		this.mNetworkAddresses=networkAddresses;
	}

}
