/*
 * Mutable holder that every iSCSI provider fills for one element.
 * iSCSIBaseProvider.generateInstance keys the element by instanceID when that field is non-null
 * and by the four system fields otherwise. elementName and description become extra properties
 * only when they are non-null.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseData;

/**
 * Data holder for the iSCSI providers (node, portal group, protocol endpoint, configuration
 * service and the capabilities). Each provider fills the fields its class has; the others stay
 * null.
 */
public class iSCSIElementData extends BaseData {

    /**
     * When non-null, this field alone is the key, and the four system fields are ignored.
     */
    private String instanceID;
    private String elementName;
    /**
     * The portal group provider stores the local controller name here.
     */
    private String description;
    /**
     * These four fields form the key only when instanceID is null, and each of them becomes a key
     * property even if it is null.
     */
    private String systemCreationClassName;
    private String systemName;
    private String creationClassName;
    private String name;

    /**
     * The requested property list is handed to BaseData unchanged.
     */
    public iSCSIElementData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSystemCreationClassName() {
        return systemCreationClassName;
    }

    public void setSystemCreationClassName(String systemCreationClassName) {
        this.systemCreationClassName = systemCreationClassName;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getCreationClassName() {
        return creationClassName;
    }

    public void setCreationClassName(String creationClassName) {
        this.creationClassName = creationClassName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
