/*
 * Holds the identifying strings, a sharing flag and the status codes of one record, to be filled
 * by a provider and read back when it builds an instance. Strings are stored by reference, while
 * status codes passed as ints are copied into a new UnsignedInteger16 array.
 */
package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class FileShareData extends BaseData {
	
	protected String mInstanceID;
	protected String mElementName;
	/**
	 * A primitive boolean, so it reads false until set, never null.
	 */
	protected boolean mSharingDirectory;
	protected String mName;
	protected UnsignedInteger16[] mOperationalStatus;

	public FileShareData(String[] pPropertyList) {
		super(pPropertyList);
	}
	
	public String getInstanceID() {
		return mInstanceID;
	}
	public String getElementName() {
		return mElementName;
	}
	public boolean getSharingDirectory() {
		return mSharingDirectory;
	}
	public String getName() {
		return mName;
	}
	public UnsignedInteger16[] getOperationalStatus() {
		return mOperationalStatus;
	}
	
	
	public void setInstanceID(String instanceID) {
		this.mInstanceID = instanceID;
	}
	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}
	public void setSharingDirectory(boolean sharingDirectory) {
		this.mSharingDirectory = sharingDirectory;
	}
	public void setName(String name) {
		this.mName = name;
	}
	/**
	 * A null argument leaves the field unchanged. Any code outside 0 to 65535 makes the
	 * UnsignedInteger16 constructor throw partway through, after the new array has already
	 * replaced the old one.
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
	
}
