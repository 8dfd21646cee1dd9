/*
 * Holds the values of one remote replication collection: its identifier, display name, a
 * connectivity status code and two flags, with the status converted from int on the way in.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class RemoteReplicationCollectionData extends BaseData {
    
	protected String mInstanceID;
	protected String mElementName;
	/**
	 * Null until setConnectivityStatus is called.
	 */
	protected UnsignedInteger16 mConnectivityStatus;
	/**
	 * This flag and the next are primitives, so they read false until set.
	 */
	protected boolean mActive;
	protected boolean mDeleteOnUnassociated;
	
	public RemoteReplicationCollectionData(String[] pPropertyList) {
		super(pPropertyList);
	}
	
	public String getInstanceID() { return mInstanceID; }
	public String getElementName() { return mElementName; }
	public UnsignedInteger16 getConnectivityStatus() { return mConnectivityStatus; }
	public boolean getActive() { return mActive; }
	public boolean getDeleteOnUnassociated() { return mDeleteOnUnassociated; }
	
	public void setInstanceID(String instanceID) { mInstanceID = instanceID; }
	public void setElementName(String elementName) { mElementName = elementName; }
	/**
	 * The code must fit in 0 to 65535, the range UnsignedInteger16 accepts.
	 */
	public void setConnectivityStatus(int connectivityStatus) { mConnectivityStatus = new UnsignedInteger16(connectivityStatus); }
	public void setActive(boolean active) { mActive = active; }
	public void setDeleteOnUnassociated(boolean deleteOnUnassociated) { mDeleteOnUnassociated = deleteOnUnassociated; }

}
