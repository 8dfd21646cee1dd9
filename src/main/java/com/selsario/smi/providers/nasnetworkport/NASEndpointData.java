/*
 * Holds the values of one SELSARIO_NASEndpoint instance between gathering and instance building.
 * NASEndpointProvider fills it through the setters, and its getKeys and getProperties read it back
 * through the getters. The first four fields form the instance key and the rest are ordinary
 * properties. Integer setters wrap their input in UnsignedInteger16, which throws for values
 * outside 0 to 65535.
 */
package com.selsario.smi.providers.nasnetworkport;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Instrumentation data class for SELSARIO_NASEndpoint
 */
public class NASEndpointData extends BaseData {
	protected String mSystemCreationClassName;
	protected String mSystemName;
	protected String mCreationClassName;
	protected String mName;
	protected UnsignedInteger16[] mOperationalStatus;
	protected String mNameFormat;
	protected UnsignedInteger16 mProtocolIFType;
	protected String mDescription;
	public NASEndpointData(String[] pPropertyList) {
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
	public String getName() {
		return mName;
	}
	public UnsignedInteger16[] getOperationalStatus() {
		return mOperationalStatus;
	}
	public String getNameFormat() {
		return mNameFormat;
	}
	public UnsignedInteger16 getProtocolIFType() {
		return mProtocolIFType;
	}
	public String getDescription() {
		return mDescription;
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
	
	public void setName(String name) {
		this.mName=name;
	}
	
	/**
	 * Copies each int into a new UnsignedInteger16 array of the same length, so {2} becomes a
	 * one-element array and an empty array gives an empty status. A null argument leaves the field
	 * as it was, which is null until first set.
	 */
	public void setOperationalStatus(int[] operationalStatus) {
		if (null != operationalStatus) {
			this.mOperationalStatus= new UnsignedInteger16[operationalStatus.length];
			for (int i=0; i< operationalStatus.length;i++) {
				this.mOperationalStatus[i]= new UnsignedInteger16(operationalStatus[i]);
			}
		}
	}
	
	public void setNameFormat(String nameFormat) {
		this.mNameFormat=nameFormat;
	}
	
	/**
	 * Wrapping here means an out-of-range value fails at this call rather than when the instance
	 * is built.
	 */
	public void setProtocolIFType(int protocolIFType) {
		this.mProtocolIFType=new UnsignedInteger16(protocolIFType);
	}
	
	public void setDescription(String description) {
		this.mDescription=description;
	}
	
}
