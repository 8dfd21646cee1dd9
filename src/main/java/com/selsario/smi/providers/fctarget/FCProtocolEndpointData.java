/*
 * Carries one FC protocol endpoint's values from enumeration or event handling to the code that
 * builds CIM properties. The numeric setters take an int and wrap it in UnsignedInteger16, so the
 * getters return values already typed for uint16 properties. Any field that is never set stays
 * null.
 */
package com.selsario.smi.providers.fctarget;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class FCProtocolEndpointData extends BaseData
{
    private String mSystemCreationClassName;
    private String mCreationClassName;
    private String mSystemName;
    private String mName;
    /**
     * These four hold CIM uint16 values; they are filled only through the int setters below.
     */
    private UnsignedInteger16 mConnectionType;
    private UnsignedInteger16 mProtocolIFType;
    private String mOtherTypeDescription;
    private UnsignedInteger16 mRole;
    private UnsignedInteger16 mHealthState;

    /**
     * The property list is passed to BaseData unchanged; the indication path passes null here.
     */
    public FCProtocolEndpointData(String[] pPropertyList)
    {
        super(pPropertyList);
    }

    public UnsignedInteger16 getConnectionType()
    {
        return mConnectionType;
    }

    public String getCreationClassName()
    {
        return mCreationClassName;
    }

    public UnsignedInteger16 getHealthState()
    {
        return mHealthState;
    }

    public String getName()
    {
        return mName;
    }

    public String getOtherTypeDescription()
    {
        return mOtherTypeDescription;
    }

    public UnsignedInteger16 getProtocolIFType()
    {
        return mProtocolIFType;
    }

    public UnsignedInteger16 getRole()
    {
        return mRole;
    }

    public String getSystemCreationClassName()
    {
        return mSystemCreationClassName;
    }

    public String getSystemName()
    {
        return mSystemName;
    }

    /**
     * The UnsignedInteger16 constructor accepts only 0 to 65535 and throws for values outside that
     * range, so an out-of-range int fails here rather than when the property is built.
     */
    public void setConnectionType(int connectionType)
    {
        mConnectionType = new UnsignedInteger16(connectionType);
    }

    public void setCreationClassName(String creationClassName)
    {
        mCreationClassName = creationClassName;
    }

    public void setHealthState(int health)
    {
        mHealthState = new UnsignedInteger16(health);
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setOtherTypeDescription(String other)
    {
        mOtherTypeDescription = other;
    }

    public void setProtocolIFType(int protocol)
    {
        mProtocolIFType = new UnsignedInteger16(protocol);
    }

    public void setRole(int role)
    {
        mRole = new UnsignedInteger16(role);
    }

    public void setSystemCreationClassName(String systemCreationClassName)
    {
        mSystemCreationClassName = systemCreationClassName;
    }

    public void setSystemName(String systemName)
    {
        mSystemName = systemName;
    }
}
