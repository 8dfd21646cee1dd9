/*
 * Carries one disk's firmware values (InstanceID, VersionString, Manufacturer and HealthState)
 * from the provider's enumeration to its instance builder. The fields are public as well as
 * wrapped by accessors, so the provider can read mInstanceID directly when it builds keys.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Holds the firmware properties of one disk for SELSARIO_DiskFirmware. InstanceID is the only key,
 * and getKeys in the provider reads mInstanceID directly.
 */
public class DiskFirmwareData extends BaseData
{
    public DiskFirmwareData ( final String[] pPropertyList )
    {
        super ( pPropertyList );
    }

    public String getInstanceID()
    {
        return mInstanceID;
    }

    public String getVersionString()
    {
        return mVersionString;
    }

    public String getManufacturer()
    {
        return mManufacturer;
    }

    public UnsignedInteger16 getHealthState()
    {
        return mHealthState;
    }

    public void setInstanceID ( final String instanceID )
    {
        mInstanceID = instanceID;
    }

    public void setVersionString ( final String versionString )
    {
        mVersionString = versionString;
    }

    public void setManufacturer ( final String manufacturer )
    {
        mManufacturer = manufacturer;
    }

    public void setHealthState ( final UnsignedInteger16 healthState )
    {
        mHealthState = healthState;
    }

    /**
     * Overload that wraps a plain int. The UnsignedInteger16 constructor rejects values outside 0
     * to 65535, so an out-of-range code fails when it is set.
     */
    public void setHealthState ( final int healthState )
    {
        mHealthState = new UnsignedInteger16 ( healthState );
    }

    public String mInstanceID;
    public String mVersionString;
    public String mManufacturer;
    public UnsignedInteger16 mHealthState;
}
