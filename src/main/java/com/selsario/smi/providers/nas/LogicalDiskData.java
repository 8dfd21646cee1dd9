/*
 * Holds the values of one LogicalDisk instance between gathering and instance building. The
 * provider fills it through the setters, then reads it back through the getters to build the key
 * and non-key CIM properties. The status setters take plain int arrays and convert each element to
 * a CIM uint16 wrapper, while the string and boolean fields are stored exactly as given.
 */
package com.selsario.smi.providers.nas;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Data object for the Logical Disk Object.
 */

public class LogicalDiskData extends BaseData
{
    /**
     * These four fields become the instance's key properties, so together they must be unique for
     * each disk; each stays null until its setter is called.
     */
    protected String mSystemCreationClassName;
    protected String mSystemName;
    protected String mCreationClassName;
    protected String mDeviceID;

    // Mutable properties.
    protected UnsignedInteger16[] mOperationalStatus;
    protected UnsignedInteger16 mNameFormat;
    protected String mName;
    protected UnsignedInteger16[] mExtentStatus;
    /**
     * As a plain boolean field this reads false until setPrimordial is called.
     */
    protected boolean mPrimordial;

    /**
     * Constructor.
     *
     * @param pPropertyList
     *          The requested properties.
     */
    public LogicalDiskData(final String[] pPropertyList)
    {
        super(pPropertyList);
    }

    public String getSystemCreationClassName()
    {
        return mSystemCreationClassName;
    }

    public String getSystemName()
    {
        return mSystemName;
    }

    public String getCreationClassName()
    {
        return mCreationClassName;
    }

    public String getDeviceID()
    {
        return mDeviceID;
    }

    public UnsignedInteger16[] getOperationalStatus()
    {
        return mOperationalStatus;
    }

    public UnsignedInteger16 getNameFormat()
    {
        return mNameFormat;
    }

    public String getName()
    {
        return mName;
    }

    public UnsignedInteger16[] getExtentStatus()
    {
        return mExtentStatus;
    }

    public boolean getPrimordial()
    {
        return mPrimordial;
    }

    // ==========================================================================
    // Property setters.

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

    public void setOperationalStatus(int[] operationalStatus)
    {
        // A null array is ignored, which leaves any earlier value (or null) in place rather than
        // clearing it; an empty array yields an empty uint16 array.
        if (null != operationalStatus)
        {
            mOperationalStatus = new UnsignedInteger16[operationalStatus.length];

            for (int i = 0; i < operationalStatus.length; i++)
            {
                // Each element must fit the CIM uint16 range 0 to 65535 for the UnsignedInteger16
                // wrapper to accept it.
                mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
            }
        }
    }

    public void setNameFormat(int nameFormat)
    {
        // A new wrapper is built on every call, so the same 0 to 65535 range applies to the single
        // value.
        mNameFormat = new UnsignedInteger16(nameFormat);
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setExtentStatus(int[] extentStatus)
    {
        if (null != extentStatus)
        {
            mExtentStatus = new UnsignedInteger16[extentStatus.length];

            for (int i = 0; i < extentStatus.length; i++)
            {
                mExtentStatus[i] = new UnsignedInteger16(extentStatus[i]);
            }
        }
    }

    public void setPrimordial(boolean primordial)
    {
        mPrimordial = primordial;
    }
}
