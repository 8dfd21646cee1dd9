/*
 * Holds the name, element name and physical position of one location record, passing the requested
 * property list to the base data; LocationProvider fills it and reads it back to build instances.
 */
package com.selsario.smi.providers.location;

import com.selsario.smi.providers.common.BaseData;

public class LocationData extends BaseData {
	
	private String mName;
	private String mPhysicalPosition;
	private String mElementName;
	
	public LocationData(String[] pPropertyList) 
	{
		super(pPropertyList);
	}

	public String getElementName() {
		return mElementName;
	}

	public String getName() {
		return mName;
	}

	public String getPhysicalPosition() {
		return mPhysicalPosition;
	}

	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setPhysicalPosition(String physicalPosition) {
		this.mPhysicalPosition = physicalPosition;
	}
}
