package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Holds one StorageHardwareIDCollectionCapabilities instance. The provider fills one per ID type,
 * iSCSI first and then FC. Every field stays null until it is set.
 */
public class StorageHardwareIDCollectionCapabilitiesData extends BaseData {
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
     * A descriptive name suitable for the collection of StorageHardwareIDs.
     */
    private String elementName;

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    /**
     * ElementNameEditSupported set to TRUE indicates that the ElementName can be modified.
     */
    private Boolean elementNameEditSupported;

    public Boolean getElementNameEditSupported() {
        return elementNameEditSupported;
    }

    public void setElementNameEditSupported(Boolean elementNameEditSupported) {
        this.elementNameEditSupported = elementNameEditSupported;
    }

    /**
     * The maximum length of the ElementName.
     */
    private UnsignedInteger16 maxElementNameLen;

    /**
     * This is a CIM uint16, so any limit set here must fit in the range 0 to 65535.
     */
    public UnsignedInteger16 getMaxElementNameLen() {
        return maxElementNameLen;
    }

    public void setMaxElementNameLen(UnsignedInteger16 maxElementNameLen) {
        this.maxElementNameLen = maxElementNameLen;
    }

    /**
     * A regular expression to be matched by the ElementName.
     */
    private String elementNameMask;

    public String getElementNameMask() {
        return elementNameMask;
    }

    public void setElementNameMask(String elementNameMask) {
        this.elementNameMask = elementNameMask;
    }


    /**
     * The property list is passed to BaseData as is, using the list the provider was enumerated
     * with.
     */
    public StorageHardwareIDCollectionCapabilitiesData(String[] pPropertyList) {
        super(pPropertyList);
    }
}
