/*
 * Carries the values FSCapabilitiesProvider sets for one file system type and later reads back to
 * build a CIM instance. The int setters wrap their input as CIM unsigned 16-bit values, so the
 * getters return property values ready to use.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Holds one SELSARIO_FSCapabilities instance's values; the unsigned fields stay null until their
 * setters are called.
 */
public class FSCapabilitiesData extends BaseData {

	protected String mInstanceID;
	protected String mElementName;
	protected UnsignedInteger16 mActualFileSystemType;
	protected UnsignedInteger16[] mSupportedProperties;
	
	public FSCapabilitiesData(String[] pPropertyList) {
		super(pPropertyList);
	}
	
	public String getInstanceID() {
		return mInstanceID;
	}
	public String getElementName() {
		return mElementName;
	}
	public UnsignedInteger16 getActualFileSystemType() {
		return mActualFileSystemType;
	}
	public UnsignedInteger16[] getSupportedProperties() {
		return mSupportedProperties;
	}
	public void setInstanceID(String instanceID) {
		this.mInstanceID = instanceID;
	}
	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}
	public void setActualFileSystemType(int actualFileSystemType) {
		this.mActualFileSystemType = new UnsignedInteger16(actualFileSystemType);
	}
	/**
	 * A null array is ignored and the earlier value is kept, which is null at first. Otherwise
	 * each int becomes one UnsignedInteger16 in the same order, so {a, b, c} gives three elements;
	 * UnsignedInteger16 rejects values outside 0 to 65535.
	 */
	public void setSupportedProperties(int[] supportedProperties) {
		if (null != supportedProperties) {
			this.mSupportedProperties = new UnsignedInteger16[supportedProperties.length];
			for (int i = 0; i < supportedProperties.length; i++) {
				this.mSupportedProperties[i] = new UnsignedInteger16(supportedProperties[i]);
			}
		}
	}
}
