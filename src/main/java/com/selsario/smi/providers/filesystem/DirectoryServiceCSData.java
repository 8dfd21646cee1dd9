/*
 * Value object that DirectoryServiceCSProvider fills during enumeration and reads back when it
 * builds the CIM instance. String fields and string arrays are stored by reference. The numeric
 * setters take plain ints and build new UnsignedInteger16 values, so the provider can pass
 * constants straight in.
 */
package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Holds the property values of one SELSARIO_DirectoryServiceCS instance. Arrays are stored and
 * returned as given, so callers share them.
 */
public class DirectoryServiceCSData extends BaseData {
	
	protected String mCreationClassName;
	protected String mName;
	protected String mElementName;
	protected String[] mOtherIdentifyingInfo;
	protected String[] mIdentifyingDescriptions;
	protected UnsignedInteger16[] mOperationalStatus;
	protected String mNameFormat;
	protected UnsignedInteger16[] mDedicated;
	protected UnsignedInteger16 mHealthState;

	/**
	 * The property list goes to BaseData unchanged.
	 */
	public DirectoryServiceCSData(String[] pPropertyList) {
		super(pPropertyList);
	}
	public String getCreationClassName() {
		return mCreationClassName;
	}
	public String getName() {
		return mName;
	}
	public String getElementName() {
		return mElementName;
	}
	public String[] getOtherIdentifyingInfo() {
		return mOtherIdentifyingInfo;
	}
	public String[] getIdentifyingDescriptions() {
		return mIdentifyingDescriptions;
	}
	public UnsignedInteger16[] getOperationalStatus() {
		return mOperationalStatus;
	}
	public String getNameFormat() {
		return mNameFormat;
	}
	public UnsignedInteger16[] getDedicated() {
		return mDedicated;
	}
	public UnsignedInteger16 getHealthState() {
		return mHealthState;
	}
	
	public void setCreationClassName(String creationClassName) {
		this.mCreationClassName = creationClassName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}
	/**
	 * The caller's array is kept as is, so later writes to it show up in what the getter returns.
	 */
	public void setOtherIdentifyingInfo(String[] otherIdentifyingInfo) {
		this.mOtherIdentifyingInfo = otherIdentifyingInfo;
	}
	public void setIdentifyingDescriptions(String[] identifyingDescriptions) {
		this.mIdentifyingDescriptions = identifyingDescriptions;
	}
	/**
	 * A null argument leaves the field unchanged, which on a fresh object means null. Otherwise a
	 * new array is built, so later changes to the caller's int array do not reach this object.
	 * UnsignedInteger16 rejects any value outside 0 to 65535 with an exception.
	 */
	public void setOperationalStatus(int[] operationalStatus) {
		if (null != operationalStatus)
		{
			this.mOperationalStatus = new UnsignedInteger16[operationalStatus.length];
			
			for(int i=0; i<operationalStatus.length; i++) {
				this.mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
			}
		}
	}
	public void setNameFormat(String nameFormat) {
		this.mNameFormat = nameFormat;
	}
	/**
	 * Follows the same rules as setOperationalStatus: null is ignored, a fresh array is built, and
	 * each value must fit in 0 to 65535.
	 */
	public void setDedicated(int[] dedicated) {
		if (null != dedicated) {
			this.mDedicated = new UnsignedInteger16[dedicated.length];
			for(int i=0; i<dedicated.length; i++) {
				this.mDedicated[i] = new UnsignedInteger16(dedicated[i]);
			}
		}
	}
	/**
	 * The field stays null until this is called; once it is called the value must be within 0 to
	 * 65535.
	 */
	public void setHealthState(int healthState) {
		this.mHealthState = new UnsignedInteger16(healthState);
	}
	
}
