/*
 * Pairs an object name with an int index; equality compares both.
 */
package com.selsario.skywalk.snmp.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.StringUtil;

public class SnmpObjectMap extends BaseDomain
{

	private static final long serialVersionUID = -8349535755397026100L;
	
	private String objectName;
	private int objectIndex;
	
	public SnmpObjectMap()
	{
		super();
	}

	public SnmpObjectMap(String objName, int objIndex)
	{
		objectName = objName;
		objectIndex = objIndex;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public int getObjectIndex() {
		return objectIndex;
	}

	public void setObjectIndex(int objectIndex) {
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
		if (!(obj instanceof SnmpObjectMap))
		{
			return false;
		}

		SnmpObjectMap objMap = (SnmpObjectMap) obj;
		// A blank name on the other object means unequal, unless it was the same reference caught
		// above.
		if (StringUtil.isWhite(objMap.objectName))
		{
			return false;
		}
		
		// Calling equals on the other's name means a null name on this side yields false rather
		// than throwing; for example ("lun1", 4) equals ("lun1", 4) but not ("lun1", 5).
		return (objMap.objectName.equals(objectName) && objMap.objectIndex == objectIndex);

	}

	@Override
	public String toString()
	{
		return "SNMPObjectMap [objectName=" + objectName + ", objectIndex=" + objectIndex + "]";
	}
	

}
