/*
 * Holds the values of one SAS protocol endpoint as CIM-typed fields. Setters fill them and
 * SASProtocolEndpointProvider reads them back with getters to build a CIMInstance. String fields
 * are stored as given. The integer fields take an int and wrap it in UnsignedInteger16 when set,
 * so their getters return null until the setter has run.
 */
package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class SASProtocolEndpointData extends BaseData
{
    /**
     * These four strings supply the four key properties: SystemCreationClassName,
     * CreationClassName, SystemName and Name.
     */
    private String mSystemCreationClassName;
    private String mCreationClassName;
    private String mSystemName;
    private String mName;
    private UnsignedInteger16 mConnectionType;
    private UnsignedInteger16 mProtocolIFType;
    private String mOtherTypeDescription;
    private UnsignedInteger16 mRole;
    private UnsignedInteger16 mHealthState;

    /**
     * The property list is passed unchanged to BaseData.
     */
    public SASProtocolEndpointData(String[] pPropertyList)
    {
        super(pPropertyList);
    }

    public void setSystemCreationClassName(String systemCreationClassName)
    {
        this.mSystemCreationClassName = systemCreationClassName;
    }

    public String getSystemCreationClassName()
    {
        return  mSystemCreationClassName;
    }

    public void setCreationClassName(String creationClassName)
    {
        this.mCreationClassName = creationClassName;
    }

    public String getCreationClassName()
    {
        return  mCreationClassName;
    }

    public void setSystemName(String systemName)
    {
        this.mSystemName = systemName;
    }

    public String getSystemName()
    {
        return  mSystemName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    public String getName()
    {
        return  mName;
    }

    public void setOtherTypeDescription(String otherTypeDescription)
    {
        this.mOtherTypeDescription = otherTypeDescription;
    }

    public String getOtherTypeDescription()
    {
        return  mOtherTypeDescription;
    }

    public void setHealthState(int health)
    {
        // The UnsignedInteger16 constructor rejects values outside 0 to 65535 with a
        // NumberFormatException. An out-of-range int therefore fails here, in this and the other
        // int setters, not later when the instance is built.
        mHealthState = new UnsignedInteger16(health);
    }

    public UnsignedInteger16 getHealthState()
    {
        return  mHealthState;
    }

    public void setRole(int role)
    {
        mRole = new UnsignedInteger16(role);
    }

    public UnsignedInteger16 getRole()
    {
        return  mRole;
    }

    public void setConnectionType(int connectionType)
    {
        // The int is wrapped as given, so the reported ConnectionType is whatever number the
        // caller derived, such as an enum ordinal.
        mConnectionType = new UnsignedInteger16(connectionType);
    }

    public UnsignedInteger16 getConnectionType()
    {
        return  mConnectionType;
    }

    public void setProtocolIFType(int protocolIFType)
    {
        mProtocolIFType = new UnsignedInteger16(protocolIFType);
    }

    public UnsignedInteger16 getProtocolIFType()
    {
        return  mProtocolIFType;
    }
}
