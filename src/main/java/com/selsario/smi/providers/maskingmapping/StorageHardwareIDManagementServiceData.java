/*
 * Carries the four string keys of the hardware ID management service instance
 * (SystemCreationClassName, SystemName, CreationClassName and Name) for a provider to turn into a
 * CIM path. Setters start with a capital Set while getters are lower-case. The fields are
 * protected, so subclasses and classes of this package can reach them directly.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

public class StorageHardwareIDManagementServiceData extends BaseData {
    protected String mSystemCreationClassName;      // Key
    protected String mSystemName;                   // Key
    protected String mCreationClassName;            // Key
    protected String mName;                         // Key

    // Constructor.
    public StorageHardwareIDManagementServiceData(String[] pPropertyList) {
        // The property list is passed straight to BaseData.
        super(pPropertyList);
    }

    public String getSystemCreationClassName() {
        return mSystemCreationClassName;
    }

    public String getSystemName() {
        return mSystemName;
    }

    public String getCreationClassName() {
        return mCreationClassName;
    }

    public String getName() {
        return mName;
    }

    public void SetSystemCreationClassName(String systemCreationName) {
        mSystemCreationClassName = systemCreationName;
    }

    public void SetSystemName(String systemName) {
        mSystemName = systemName;
    }

    public void SetCreationClassName(String creationClassName) {
        mCreationClassName = creationClassName;
    }

    public void SetName(String name) {
        mName = name;
    }
}
