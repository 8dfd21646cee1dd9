/*
 * Holds an InstanceID, an ElementName and a list of supported property codes for one capabilities
 * record, converting the codes from ints to CIM unsigned 16-bit values when they are set.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class FSConfigServiceLocalAccessCapabilitiesData extends BaseData {

	protected String mInstanceID;
	protected String mElementName;
	protected UnsignedInteger16[] mSupportedProperties;
	
	public FSConfigServiceLocalAccessCapabilitiesData(String[] pPropertyList) {
		super(pPropertyList);
	}
	
	public String getInstanceID() {
		return mInstanceID;
	}
	public String getElementName() {
		return mElementName;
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
	/**
	 * A null array is skipped and leaves the field as it was. Otherwise each int is wrapped in
	 * order, and UnsignedInteger16 rejects values outside 0 to 65535.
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
