/*
 * Holds the values behind one storage hardware ID instance: two key strings, instanceID and
 * storageID, plus an idType number, all filled through plain setters; the requested property list
 * reaches BaseData through the constructor.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class StorageHardwareIDData extends BaseData {

    private String instanceID; // Key
    private String storageID; // Key
    private UnsignedInteger16 idType;

    public String getInstanceID() {
        return this.instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public String getStorageID() {
        return this.storageID;
    }

    public void setStorageID(String storageID) {
        this.storageID = storageID;
    }

    public UnsignedInteger16 getIdType() {
        return this.idType;
    }

    public void setIdType(UnsignedInteger16 idType) {
        this.idType = idType;
    }

    // Constructor.
    public StorageHardwareIDData(String[] pPropertyList) {
        // The property list is passed straight to the BaseData constructor.
        super(pPropertyList);
    }
}
