/*
 * Holds the four values that one SELSARIO_ArraySoftware instance needs: InstanceID, version
 * string, manufacturer and name. ArraySoftwareProvider reads each of them back when it builds CIM
 * properties, and the property list is passed on to BaseData.
 */
package com.selsario.smi.providers.software;

import com.selsario.smi.providers.common.BaseData;

/**
 * Holds the values for one SELSARIO_ArraySoftware instance. Every field stays null until it is set.
 */
public class ArraySoftwareData extends BaseData {

    private String mInstanceID;
    private String mVersionString;
    private String mManufacturer;
    private String mName;

    public ArraySoftwareData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getInstanceID() {
        return mInstanceID;
    }

    public String getVersionString() {
        return mVersionString;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getName() {
        return mName;
    }

    public void setInstanceID(String instanceID) {
        this.mInstanceID = instanceID;
    }

    public void setVersionString(String versionString) {
        this.mVersionString = versionString;
    }

    public void setManufacturer(String manufacturer) {
        this.mManufacturer = manufacturer;
    }

    /**
     * Unlike the other setters, returns the value it stored, which is the argument unchanged.
     */
    public String setName(String name) {
        this.mName = name;
        return name;
    }
}
