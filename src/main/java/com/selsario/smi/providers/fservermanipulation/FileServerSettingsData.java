/*
 * Holds the values of one file-server settings instance and converts Java ints and int arrays into
 * the unsigned 16-bit CIM types the provider publishes. The lookup-order and account-mapping
 * setters convert once, so the getters return ready CIM values.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class FileServerSettingsData extends BaseData {

	protected String mInstanceID;
//	-Key
	
	protected String mElementName;
//	-Generic user friendly name for this instance of CIM_FileServerSettings
	
	protected UnsignedInteger16[] mHostLookupOrder;
	
	protected UnsignedInteger16[] mUserLoginLookupOrder;
	
	protected UnsignedInteger16 mNFSCIFSAccountMapping;
	
	protected String mAccountMappingDomain;
	
	public FileServerSettingsData(String[] pPropertyList){
		super(pPropertyList);
	}

	public String getInstanceID() {
		return mInstanceID;
	}

	public String getElementName() {
		return mElementName;
	}

	public UnsignedInteger16[] getHostLookupOrder() {
		return mHostLookupOrder;
	}

	public UnsignedInteger16[] getUserLoginLookupOrder() {
		return mUserLoginLookupOrder;
	}

	public UnsignedInteger16 getNFSCIFSAccountMapping() {
		return mNFSCIFSAccountMapping;
	}

	public String getAccountMappingDomain() {
		return mAccountMappingDomain;
	}

	public void setInstanceID(String instanceID) {
		mInstanceID = instanceID;
	}

	public void setElementName(String elementName) {
		mElementName = elementName;
	}

	/**
	 * A null argument leaves the field as it was, which is null if it was never set. Otherwise
	 * each int becomes an UnsignedInteger16, e.g. {1} gives a one-element array holding 1. Values
	 * outside 0 to 65535 are rejected by the UnsignedInteger16 constructor.
	 */
	public void setHostLookupOrder(int[] hostLookupOrder) {
		if(null != hostLookupOrder) {
			mHostLookupOrder = new UnsignedInteger16[hostLookupOrder.length];
			for(int i=0; i<hostLookupOrder.length; i++) {
				mHostLookupOrder[i] = new UnsignedInteger16(hostLookupOrder[i]);
			}
		}
	}

	/**
	 * Uses the same conversion and null rule as setHostLookupOrder.
	 */
	public void setUserLoginLookupOrder(int[] userLoginLookupOrder) {
		if(null != userLoginLookupOrder) {
			mUserLoginLookupOrder = new UnsignedInteger16[userLoginLookupOrder.length];
			for(int i=0; i<userLoginLookupOrder.length; i++) {
				mUserLoginLookupOrder[i] = new UnsignedInteger16(userLoginLookupOrder[i]);
			}
		}
	}

	/**
	 * Unlike the array setters this has no null case: the int is always wrapped.
	 */
	public void setNFSCIFSAccountMapping(int nFSCIFSAccountMapping) {
		mNFSCIFSAccountMapping = new UnsignedInteger16(nFSCIFSAccountMapping);
	}

	public void setAccountMappingDomain(String accountMappingDomain) {
		mAccountMappingDomain = accountMappingDomain;
	}
}
