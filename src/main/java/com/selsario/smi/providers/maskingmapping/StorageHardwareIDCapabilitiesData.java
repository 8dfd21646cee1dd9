package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Holds the values of one StorageHardwareIDCapabilities instance. The provider fills one for iSCSI
 * names and one for FC port WWNs. Every field stays null until it is set.
 */
public class StorageHardwareIDCapabilitiesData extends BaseData {
    /**
     * The instanceID is an opaque string that uniquely defines a specific instantiation of the capabilities element.
     */
    private String instanceID;

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    /**
     * A descriptive name suitable for the StorageHardwareID type.
     */
    private String elementName;

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    /**
     * A boolean value that indicates that modifying the ElementName of this kind of StorageHardwareID is supported.
     */
    private Boolean elementNameEditSupported;

    public Boolean getElementNameEditSupported() {
        return elementNameEditSupported;
    }

    public void setElementNameEditSupported(Boolean elementNameEditSupported) {
        this.elementNameEditSupported = elementNameEditSupported;
    }

    /**
     * A numeric value representing the maximum length for storage of modifiable and persistable names of the element.
     */
    private UnsignedInteger16 maxElementNameLen;

    /**
     * This is a CIM uint16, so any limit set here must lie in the range 0 to 65535.
     */
    public UnsignedInteger16 getMaxElementNameLen() {
        return maxElementNameLen;
    }

    public void setMaxElementNameLen(UnsignedInteger16 maxElementNameLen) {
        this.maxElementNameLen = maxElementNameLen;
    }

    /**
     * An untagged regular expression to be matched by the property ElementName of instances of CIM_StorageHardwareIDManagementService or any element derived from CIM_StorageHardwareID.
     */
    private String elementNameMask;

    public String getElementNameMask() {
        return elementNameMask;
    }

    public void setElementNameMask(String elementNameMask) {
        this.elementNameMask = elementNameMask;
    }



    /**
     * The requested property list is passed to BaseData as is. The provider passes the list it was
     * enumerated with.
     */
    public StorageHardwareIDCapabilitiesData(String[] pPropertyList) {
        super(pPropertyList);
    }
}
