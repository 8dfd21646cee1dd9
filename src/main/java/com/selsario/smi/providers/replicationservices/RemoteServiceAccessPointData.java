/*
 * Carries the values of one SELSARIO_RemoteServiceAccessPoint instance: four strings that the
 * provider uses as keys, an access string and a 16-bit unsigned format code. Every setter and
 * getter is plain field access except setInfoFormat, which converts from int.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Holds the values one SELSARIO_RemoteServiceAccessPoint instance is built from. The fields are
 * protected, so subclasses can assign them directly and skip the setters' conversion.
 */
public class RemoteServiceAccessPointData extends BaseData {

    protected String mSystemCreationClassName;
    protected String mCreationClassName;
    protected String mSystemName;
    protected String mName;
    protected String mAccessInfo;
    /**
     * Stays null until setInfoFormat runs or a subclass assigns it, and that null is passed on
     * unchanged as the InfoFormat property value.
     */
    protected UnsignedInteger16 mInfoFormat;

    
    public RemoteServiceAccessPointData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getSystemCreationClassName() {
        return mSystemCreationClassName;
    }

    public String getCreationClassName() {
        return mCreationClassName;
    }

    public String getSystemName() {
        return mSystemName;
    }

    public String getName() {
        return mName;
    }

    public String getAccessInfo() {
        return mAccessInfo;
    }

    public UnsignedInteger16 getInfoFormat() {
        return mInfoFormat;
    }

    public void setSystemCreationClassName(String systemCreationClassName) {
        this.mSystemCreationClassName = systemCreationClassName;
    }

    public void setCreationClassName(String creationClassName) {
        this.mCreationClassName = creationClassName;
    }

    public void setSystemName(String systemName) {
        this.mSystemName = systemName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setAccessInfo(String accessInfo) {
        this.mAccessInfo = accessInfo;
    }

    /**
     * UnsignedInteger16 throws for values outside 0 to 65535, so 65536 or -1 fails here instead of
     * being stored.
     */
    public void setInfoFormat(int infoFormat) {
        this.mInfoFormat = new UnsignedInteger16(infoFormat);
    }
}
