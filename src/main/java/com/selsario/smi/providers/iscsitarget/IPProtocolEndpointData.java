/*
 * Holds the property values of one IP protocol endpoint. The provider fills it through the setters
 * and reads it back when it builds CIM keys and properties. Integer inputs are wrapped into
 * UnsignedInteger16 when they are set, so the getters return values ready for CIM properties. The
 * requested property list is handed to the base class.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class IPProtocolEndpointData extends BaseData
{
    private String mSystemCreationClassName;
    private String mCreationClassName;
    private String mSystemName;
    private String mName;
    private String mIPv6Address;
    private String mIPv4Address;
    private UnsignedInteger16 mProtocolIFType;
    private UnsignedInteger16 mHealthState;
    /**
     * Stays null until setOperationalStatus receives a non-null array.
     */
    private UnsignedInteger16 mOperationalStatus[];
    private String mSubnetMask;

    public IPProtocolEndpointData(String[] pPropertyList)
    {
        super(pPropertyList);
    }

    public void setSystemCreationClassName(String systemCreationClassName)
    {
        mSystemCreationClassName=systemCreationClassName;
    }

    public void setCreationClassName(String creationClassName)
    {
        mCreationClassName=creationClassName;
    }

    public void setSystemName(String systemName)
    {
        mSystemName=systemName;
    }

    public void setName(String name)
    {
        mName=name;
    }
    
    public void setIPv4Address(String ipv4){
        mIPv4Address = ipv4;
    }
    
    public void setIPv6Address(String ipv6){
        mIPv6Address = ipv6;
    }
    
    /**
     * UnsignedInteger16 rejects values outside 0 to 65535 with an exception, so a bad code fails
     * here rather than when the instance is built.
     */
    public void setProtocolIFType(int protocol){
        mProtocolIFType = new UnsignedInteger16(protocol);
    }
    
    public void setHealthState(int health){
        mHealthState = new UnsignedInteger16(health);
    }

    public String getSystemCreationClassName()
    {
        return mSystemCreationClassName;
    }

    public String getCreationClassName()
    {
        return mCreationClassName;
    }

    public String getSystemName()
    {
        return mSystemName;
    }

    public String getName()
    {
        return mName;
    }

    public String getIPv4Address()
    {
        return mIPv4Address;
    }

    public String getIPv6Address()
    {
        return mIPv6Address;
    }

    public UnsignedInteger16 getProtocolIFType()
    {
        return mProtocolIFType;
    }

    public UnsignedInteger16 getHealthState()
    {
        return mHealthState;
    }
    
    /**
     * Returns the stored array itself, not a copy, so a caller that changes it changes this
     * object.
     */
    public UnsignedInteger16[] getOperationalStatus()
    {
        return mOperationalStatus;
    }

    /**
     * A null argument leaves the previous value in place, which on a new object is null. Otherwise
     * each int is wrapped in order, for example {2} becomes a one-element array holding 2.
     */
    public void setOperationalStatus(int[] operationalStatus)
    {
        if(null != operationalStatus)
        {
            mOperationalStatus=new UnsignedInteger16[operationalStatus.length];
            for(int i=0 ; i<operationalStatus.length ; ++i)
            {
                mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
            }
        }
    }

    public void setSubnetMask(String subnetMask)
    {
        mSubnetMask=subnetMask;
    }
    
    public String getSubnetMask()
    {
        return mSubnetMask;
    }
}
