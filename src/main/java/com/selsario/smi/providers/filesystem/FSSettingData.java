/*
 * Value object that FSSettingProvider fills during enumeration and reads back when it builds the
 * CIM instance. The int setters wrap their values in UnsignedInteger16, so a value outside 0 to
 * 65535 fails at set time instead of later.
 */
package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Holds the property values of one SELSARIO_FSSetting instance. Numeric values are stored as
 * UnsignedInteger16.
 */
public class FSSettingData extends BaseData {
	protected String mInstanceID;
	protected String mElementName;
	protected UnsignedInteger16 mActualFileSystemType;
	protected UnsignedInteger16 mFilenameCaseAttributes;
	protected UnsignedInteger16[] mObjectTypes;

	/**
	 * The property list goes to BaseData unchanged.
	 */
	public FSSettingData(String[] pPropertyList) {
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
	public UnsignedInteger16 getFilenameCaseAttributes() {
		return mFilenameCaseAttributes;
	}
	public UnsignedInteger16[] getObjectTypes() {
		return mObjectTypes;
	}
	
	public void setInstanceID(String instanceID) {
		this.mInstanceID = instanceID;
	}
	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}
	
	/**
	 * Remains null until called; both int setters throw for values outside the uint16 range.
	 */
	public void setActualFileSystemType(int actualFileSystemType) {
		this.mActualFileSystemType = new UnsignedInteger16(actualFileSystemType);
	}
	public void setFilenameCaseAttributes(int filenameCaseAttributes) {
		this.mFilenameCaseAttributes = new UnsignedInteger16(filenameCaseAttributes);
	}
	/**
	 * A null argument leaves the field unchanged. Otherwise a new array is built, so later changes
	 * to the caller's int array do not show here.
	 */
	public void setObjectTypes(int[] objectTypes) {
		if (null != objectTypes) {
			this.mObjectTypes = new UnsignedInteger16[objectTypes.length];
			for(int i=0; i<objectTypes.length; i++) {
				this.mObjectTypes[i] = new UnsignedInteger16(objectTypes[i]);
			}
		}
	}
		
}
