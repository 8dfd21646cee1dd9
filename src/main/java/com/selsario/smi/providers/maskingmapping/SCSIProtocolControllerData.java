/*
 * Holds the values for one SCSI protocol controller instance: four strings that form its key and
 * two descriptive strings. Each is filled through a setter and read back through a getter, and
 * each stays null until it is set.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

public class SCSIProtocolControllerData extends BaseData {
    private String systemCreationClassName;
    private String systemName;
    private String creationClassName;
    private String deviceID;
    private String name;
    private String elementName;

    /**
     * The property list goes straight to BaseData; the provider's indication path passes null
     * here, so null must be accepted.
     */
    public SCSIProtocolControllerData(final String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getSystemCreationClassName() {
        return systemCreationClassName;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getCreationClassName() {
        return creationClassName;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getName() {
        return name;
    }

    public String getElementName() {
        return elementName;
    }

    public void setSystemCreationClassName(String systemCreationClassName) {
        this.systemCreationClassName = systemCreationClassName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public void setCreationClassName(String creationClassName) {
        this.creationClassName = creationClassName;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }
}
