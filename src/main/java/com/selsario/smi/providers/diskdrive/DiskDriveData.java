/*
 * Carries one disk's property values between enumeration and instance building: the provider fills
 * it through setters, and generateInstance reads it back through getters. Setters either take CIM
 * unsigned types as they are or take plain ints and convert them, and the property list given to
 * the constructor goes to BaseData.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;

/**
 * Holds the values for one SELSARIO_DiskDrive instance, already converted to the CIM unsigned types
 * that the provider copies straight into properties.
 */
public class DiskDriveData extends BaseData
{

    /**
     * These four together identify one drive and become the instance's key properties.
     */
    private String mSystemCreationClassName;
    private String mSystemName;
    private String mCreationClassName;
    private String mDeviceID;
    private String mName;
    /**
     * Null until set, and it stays null when setOperationalStatus(int[]) is given null.
     */
    private UnsignedInteger16[] mOperationalStatus;
    private UnsignedInteger16 mEnabledState;
    private UnsignedInteger16 mDiskType;    
    private UnsignedInteger16 mFormFactor;
    private UnsignedInteger16 mEncryption;
    private UnsignedInteger16 mHealthState;
    private UnsignedInteger16 mAvailability;
    private UnsignedInteger16[] mCapabilities;
	private UnsignedInteger64 mDefaultBlockSize;
    private UnsignedInteger16 mInterconnectType;
    /**
     * RPM is the only 32-bit unsigned field.
     */
    private UnsignedInteger32 mRPM;
 
	public DiskDriveData(String[] pPropertyList)
	{
		super(pPropertyList);
	}

	public String getCreationClassName()
	{
		return mCreationClassName;
	}

	public String getDeviceID()
	{
		return mDeviceID;
	}

    public UnsignedInteger16 getDiskType()
	{
		return mDiskType;
	}

	public UnsignedInteger16 getEnabledState()
	{
		return mEnabledState;
	}

	public UnsignedInteger16 getEncryption()
	{
		return mEncryption;
	}

	public UnsignedInteger16 getFormFactor()
	{
		return mFormFactor;
	}

	public UnsignedInteger16 getHealthState()
	{
		return mHealthState;
	}

	public String getName()
	{
		return mName;
	}

	public UnsignedInteger16[] getOperationalStatus()
	{
		return mOperationalStatus;
	}
	
	public String getSystemCreationClassName()
	{
		return mSystemCreationClassName;
	}

	public String getSystemName()
	{
		return mSystemName;
	}
		
	public UnsignedInteger16 getAvailability()
	{
		return mAvailability;
	}

	public UnsignedInteger16[] getCapabilities()
	{
		return mCapabilities;
	}
	
	public UnsignedInteger64 getDefaultBlockSize()
	{
		return mDefaultBlockSize;
	}
	
	public UnsignedInteger16 getInterconnectType()
	{
		return mInterconnectType;
	}
	
	public UnsignedInteger32 getRPM()
	{
		return mRPM;
	}
	
	/**
	 * Converts each int to a UInt16 element in the same order, so {2} becomes one element holding
	 * 2. A value outside 0 to 65535 makes the UnsignedInteger16 constructor throw, and a null
	 * argument leaves any earlier value in place.
	 */
	public void setOperationalStatus(int[] operationalStatus)
	{
		if(null != operationalStatus)
		{
			mOperationalStatus = new UnsignedInteger16[operationalStatus.length];
			for(int i=0;i<operationalStatus.length;i++)
			{
				mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
			}
		}
	}
	
	public void setCapabilities(int[] capabilities)
	{
		if(null != capabilities)
		{
			mCapabilities = new UnsignedInteger16[capabilities.length];
			for(int i=0;i<capabilities.length;i++)
			{
				mCapabilities[i] = new UnsignedInteger16(capabilities[i]);
			}
		}
	}
	
	/**
	 * Stores the given array itself rather than a copy, so later changes to that array show in
	 * this object. Null is ignored here, unlike setmCapabilities, which stores null.
	 */
	public void setCapabilities(UnsignedInteger16[] capabilities)
	{
		if(null != capabilities)
		{
			mCapabilities = capabilities;
		}
	}
	
	public void setSystemCreationClassName(String systemCreationClassName)
	{
		mSystemCreationClassName = systemCreationClassName;
	}
	
	public void setSystemName(String systemName)
	{
		mSystemName = systemName;
	}
	
	public void setCreationClassName(String creationClassName)
	{
		mCreationClassName = creationClassName;
	}
	
	public void setDeviceID(String deviceID)
	{
		mDeviceID = deviceID;
	}
	
	public void setName(String name)
	{
		mName = name;
	}
	
	/**
	 * Unlike the int[] overload, this one also stores null, which clears the value.
	 */
	public void setOperationalStatus(UnsignedInteger16[] operationalStatus)
	{
		mOperationalStatus = operationalStatus;
	}
	
	public void setEnabledState(UnsignedInteger16 enabledState)
	{
		mEnabledState = enabledState;
	}
	
	public void setDiskType(UnsignedInteger16 diskType)
	{
		mDiskType = diskType;
	}	
	
	public void setFormFactor(UnsignedInteger16 formFactor)
	{
		mFormFactor = formFactor;
	}
	
	public void setEncryption(UnsignedInteger16 encryption)
	{
		mEncryption = encryption;
	}
	
	public void setHealthState(UnsignedInteger16 healthState)
	{
		mHealthState = healthState;
	}
	
	public void setAvailability(UnsignedInteger16 availability)
	{
		mAvailability = availability;
	}
	
	public void setmCapabilities(UnsignedInteger16[] capabilities)
	{
		mCapabilities = capabilities;
	}
	
	public void setDefaultBlockSize(UnsignedInteger64 defaultBlockSize)
	{
		mDefaultBlockSize = defaultBlockSize;
	}
	
	/**
	 * Goes through the decimal string form, so 512 becomes a UInt64 holding 512. A negative int is
	 * rejected by the UnsignedInteger64 constructor because the type has no negative values.
	 */
	public void setDefaultBlockSize(int defaultBlockSize)
	{
		mDefaultBlockSize = new UnsignedInteger64(Integer.toString(defaultBlockSize));
	}
	
	public void setInterconnectType(UnsignedInteger16 interconnectType)
	{
		mInterconnectType = interconnectType;
	}
	
	public void setRPM(UnsignedInteger32 rpm)
	{
		mRPM = rpm;
	}
}
