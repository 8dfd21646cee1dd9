/*
 * Holds one mapping row that ties a typed object, given by type and name, to its dotted index
 * string. The pool DB service loads, inserts and deletes these rows, and equality compares all
 * three fields.
 */
package com.selsario.skywalk.snmp.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.StringUtil;

public class SnmpObjectIndexMap extends BaseDomain
{

	private static final long serialVersionUID = -5001517359180218953L;
	
	private String objectType;
	private String objectName;
	private String objectIndex;
	
	public SnmpObjectIndexMap()
	{
		super();
	}

	public SnmpObjectIndexMap(String objType, String objName, String objIndex)
	{
		objectType = objType;
		objectName = objName;
		objectIndex = objIndex;
	}

	public String getObjectType() {
		return objectType;
	}

	
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	
	public String getObjectName() {
		return objectName;
	}

	
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	
	public String getObjectIndex() {
		return objectIndex;
	}

	
	public void setObjectIndex(String objectIndex) {
		this.objectIndex = objectIndex;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof SnmpObjectIndexMap))
		{
			return false;
		}

		SnmpObjectIndexMap objMap = (SnmpObjectIndexMap) obj;
		// A field on the other object that StringUtil.isWhite flags makes it unequal, even to an
		// identical copy; only the identity check above returns true for such an object.
		if (StringUtil.isWhite(objMap.objectIndex) || StringUtil.isWhite(objMap.objectName) || StringUtil.isWhite(objMap.objectType))
		{
			return false;
		}

		return (objectType.equals(objMap.objectType) && objectName.equals(objMap.objectName) && objectIndex.equals(objMap.objectIndex));

	}

	@Override
	public String toString()
	{
		// This text is what the service's debug log lines print for each entry.
		return "SnmpObjectIndexMap [objectType=" + objectType + ", objectName=" + objectName + ", objectIndex=" + objectIndex + "]";
	}
	

}
