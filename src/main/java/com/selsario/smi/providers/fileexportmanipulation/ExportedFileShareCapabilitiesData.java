/*
 * Holds the property values of one exported file share capabilities instance. The provider sets
 * InstanceID, ElementName, the sharing protocol and the list of supported properties, then reads
 * them back to build the CIM instance. Both the protocol and the supported properties are stored
 * as CIM uint16 values converted from plain ints.
 */
package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class ExportedFileShareCapabilitiesData extends BaseData {
	protected String mInstanceID;
	protected String mElementName;
	protected UnsignedInteger16 mFileSharingProtocol;
	protected UnsignedInteger16[] mSupportedProperties;
	
	public ExportedFileShareCapabilitiesData(String[] pPropertyList)
    {
        super(pPropertyList);
    }

	public String getInstanceID() {
		return mInstanceID;
	}

	public String getElementName() {
		return mElementName;
	}

	public UnsignedInteger16 getFileSharingProtocol() {
		return mFileSharingProtocol;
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

	public void setFileSharingProtocol(int fileSharingProtocol) {
		this.mFileSharingProtocol = new UnsignedInteger16(fileSharingProtocol);
	}

	/**
	 * A null argument leaves the field as it was, which is null unless set before. An empty array
	 * gives an empty result. Each int is converted in order; for example {a, b} becomes two
	 * UnsignedInteger16 entries, and any value outside 0 to 65535 makes the constructor throw.
	 */
	public void setSupportedProperties(int[] supportedProperties) {
		if(null != supportedProperties)
		{
			this.mSupportedProperties = new UnsignedInteger16[supportedProperties.length];
			for(int i = 0; i < supportedProperties.length; i++)
			{
				this.mSupportedProperties[i] = new UnsignedInteger16(supportedProperties[i]);
			}
			
		}
	}
}
