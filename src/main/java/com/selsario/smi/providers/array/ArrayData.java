/*
 * Carries one array's identity, status and role values from the provider's data-gathering step to
 * the step that builds the CIM instance. The provider fills it through the setters and reads it
 * back through the getters. The property list given to the constructor is handed to BaseData.
 */
package com.selsario.smi.providers.array;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Holds SELSARIO_Array property values. The int-array and int setters convert to UnsignedInteger16
 * for the CIM layer.
 */
public class ArrayData extends BaseData {
    private String mCreationClassName;
    private  String mName;
    private  String mElementName;      
    private  String[] mOtherIdentifyingInfo;
    private  String mIdentifyingDescription;    
    private  UnsignedInteger16[] mOperationalStatus;
    private String mNameFormat;
    private  UnsignedInteger16[] mDedicated;
    private UnsignedInteger16 mHealthState;
    
	public ArrayData(String[] pPropertyList) {
		super(pPropertyList);
	}
	public String getCreationClassName() {
		return mCreationClassName;
	}
	public UnsignedInteger16[] getDedicated() {
		return mDedicated;
	}
	public String getElementName() {
		return mElementName;
	}
	public UnsignedInteger16 getHealthState() {
		return mHealthState;
	}
	public String getIdentifyingDescription() {
		return mIdentifyingDescription;
	}
	public String getName() {
		return mName;
	}
	public String getNameFormat() {
		return mNameFormat;
	}
	public UnsignedInteger16[] getOperationalStatus() {
		return mOperationalStatus;
	}
	public String[] getOtherIdentifyingInfo() {
		return mOtherIdentifyingInfo;
	}
	public void setCreationClassName(String creationClassName) {
		this.mCreationClassName = creationClassName;
	}
	/**
	 * A null argument leaves mDedicated as it was, which is null on a fresh object, so the
	 * Dedicated property is then built with a null value. Otherwise each int becomes one
	 * UnsignedInteger16 in the same order, and the UnsignedInteger16 constructor rejects values
	 * outside 0 to 65535.
	 */
	public void setDedicated(int[] dedicated) {
		if(null != dedicated){
			this.mDedicated = new UnsignedInteger16[dedicated.length];
			for(int i=0; i<dedicated.length;i++)
				mDedicated[i] = new UnsignedInteger16(dedicated[i]);
		}
	}
	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}
	/**
	 * Builds a new wrapper on every call, with the same 0 to 65535 range as the array setters.
	 */
	public void setHealthState(int healthState) {
		this.mHealthState = new UnsignedInteger16(healthState);
	}
	public void setIdentifyingDescription(String identifyingDescription) {
		this.mIdentifyingDescription = identifyingDescription;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public void setNameFormat(String nameFormat) {
		this.mNameFormat = nameFormat;
	}
	/**
	 * Same null handling and element-by-element conversion as setDedicated.
	 */
	public void setOperationalStatus(int[] operationalStatus) {
		if(null != operationalStatus){
			this.mOperationalStatus = new UnsignedInteger16[operationalStatus.length];
			for(int i=0; i<operationalStatus.length;i++)
				mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
		}
	}
	/**
	 * Stores the caller's array reference itself, so later changes to that array show through
	 * getOtherIdentifyingInfo.
	 */
	public void setOtherIdentifyingInfo(String[] otherIdentifyingInfo) {
		this.mOtherIdentifyingInfo = otherIdentifyingInfo;
	}	
}
