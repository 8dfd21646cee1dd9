/*
 * Holds the property values of one exported file share setting instance: the provider fills it
 * through the setters, and reads it back through the getters when it builds the CIM instance. The
 * property list is handed unchanged to the base data class.
 */
package com.selsario.smi.providers.fileexport;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class ExportedFileShareSettingData extends BaseData {
	protected String mInstanceID;
	protected String mElementName;
	protected UnsignedInteger16 mFileSharingProtocol;
	protected String[] mProtocolVersions;
	
	/** Constructor. */
    public ExportedFileShareSettingData(String[] pPropertyList)
    {
        super(pPropertyList);
    }
    
    public String getInstanceID()
	{
		return mInstanceID;
	}

	public String getElementName() {
		return mElementName;
	}

	public UnsignedInteger16 getFileSharingProtocol() {
		return mFileSharingProtocol;
	}
	
	public String[] getProtocolVersions()
	{
		return mProtocolVersions;
	}

	public void setInstanceID(String instanceID) {
		this.mInstanceID = instanceID;
	}

	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}
	
	/**
	 * The int is wrapped as a CIM uint16, so a value outside 0 to 65535 is rejected by the
	 * UnsignedInteger16 constructor and nothing is stored.
	 */
	public void setFileSharingProtocol(int fileSharingProtocol) {
		this.mFileSharingProtocol = new UnsignedInteger16(fileSharingProtocol);
	}
	
	/**
	 * Stores the caller's array itself, so later changes to that array show up in the published
	 * ProtocolVersions.
	 */
	public void setProtocolVersions(String[] protocolVersions)
	{
		this.mProtocolVersions = protocolVersions;
	}
}
