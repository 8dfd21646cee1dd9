/*
 * Holds the InstanceID and ElementName strings that the local access setting provider fills in and
 * later reads to build its CIM instance; the property list is passed unchanged to BaseData.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.common.BaseData;

public class FSConfigServiceLocalAccessSettingData extends BaseData 
{
	protected String mInstanceID;
	protected String mElementName;

	public FSConfigServiceLocalAccessSettingData(String[] pPropertyList) 
	{
		super(pPropertyList);
	}

	public String getInstanceID() 
	{
		return mInstanceID;
	}

	public String getElementName()
	{
		return mElementName;
	}

	public void setInstanceID(String instanceID) 
	{
		this.mInstanceID = instanceID;
	}

	public void setElementName(String elementName) 
	{
		this.mElementName = elementName;
	}
}
