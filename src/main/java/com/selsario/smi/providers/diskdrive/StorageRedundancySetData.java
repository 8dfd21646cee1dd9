/*
 * Holds one redundancy set's InstanceID, RedundancyStatus and TypeOfSet values. The int overload
 * of setRedundancyStatus wraps its argument in an UnsignedInteger16, which rejects values outside
 * 0 to 65535.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/* StorageRedundancySet */
public class StorageRedundancySetData extends BaseData
{
	String							mInstanceID;
	UnsignedInteger16				mRedundancyStatus;
	UnsignedInteger16[]				mTypeOfSet;

	public StorageRedundancySetData(String[] pPropertyList)
	{
		super(pPropertyList);
	}

	public String getInstanceID()
	{
		return mInstanceID;
	}

	public UnsignedInteger16 getRedundancyStatus()
	{
		return mRedundancyStatus;
	}

	public UnsignedInteger16[] getTypeOfSet()
	{
		return mTypeOfSet;
	}

	public void setInstanceID( String instanceID )
	{
		mInstanceID = instanceID;
	}

	public void setRedundancyStatus( int redundancyStatus )
	{
		mRedundancyStatus = new UnsignedInteger16( redundancyStatus );
	}

	public void setRedundancyStatus( UnsignedInteger16 redundancyStatus )
	{
		mRedundancyStatus = redundancyStatus;
	}

	public void setTypeOfSet( UnsignedInteger16[] typeOfSet )
	{
		// The array reference is stored as given, so later changes to the caller's array show
		// through getTypeOfSet.
		mTypeOfSet = typeOfSet;
	}
}
