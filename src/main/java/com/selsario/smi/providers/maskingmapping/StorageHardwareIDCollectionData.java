package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

/**
 * Holds one StorageHardwareIDCollection instance: one per host group. Every field stays null until
 * it is set.
 */
public class StorageHardwareIDCollectionData extends BaseData {
    /**
     * The instanceID is an opaque string that uniquely identifies the collection.
     */
    private String instanceID;

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    /**
     * A descriptive name of the collection, built from the host group.
     */
    private String elementName;

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public StorageHardwareIDCollectionData(String[] pPropertyList) {
        super(pPropertyList);
    }
}
