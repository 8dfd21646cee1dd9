/*
 * Carries the values of one SAS target port as CIM-typed fields, which SASTargetPortProvider reads
 * when building the instance. Strings, string arrays and UnsignedInteger64 values are stored as
 * passed. The int setters wrap their argument in UnsignedInteger16, and setOperationalStatus
 * converts a whole int array one element at a time. Every getter returns null until its setter has
 * stored a value.
 */
package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class SASTargetPortData extends BaseData {

    /**
     * systemCreationClassName, creationClassName, systemName and deviceID hold the four key values
     * of the instance.
     */
    private String systemCreationClassName;
    private String creationClassName;
    private String systemName;
    private String deviceID;
    private UnsignedInteger16[] operationalStatus;
    private String permanentAddress;
    private UnsignedInteger16 portType;
    private UnsignedInteger16 usageRestriction;
    private UnsignedInteger16 healthState;
    private String elementName;
    private UnsignedInteger16 linkTechnology;
    /**
     * maxSpeed and speed arrive as ready-made UnsignedInteger64 objects, so no conversion or range
     * check happens in this class.
     */
    private UnsignedInteger64 maxSpeed;
    private String name;
    private String[] networkAddresses;
    private UnsignedInteger16 portNumber;
    private UnsignedInteger64 speed;

    public SASTargetPortData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public UnsignedInteger16 getLinkTechnology() {
        return linkTechnology;
    }

    public void setLinkTechnology(int linkTechnology) {
        // Ints below 0 or above 65535 make the UnsignedInteger16 constructor throw
        // NumberFormatException, here and in the other int setters.
        this.linkTechnology = new UnsignedInteger16(linkTechnology);
    }

    public UnsignedInteger64 getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(UnsignedInteger64 maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getNetworkAddresses() {
        return networkAddresses;
    }

    public void setNetworkAddresses(String[] networkAddresses) {
        // The caller's array is stored by reference, without a copy, and the getter returns that
        // same array.
        this.networkAddresses = networkAddresses;
    }

    public UnsignedInteger16 getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = new UnsignedInteger16(portNumber);
    }

    public UnsignedInteger64 getSpeed() {
        return speed;
    }

    public void setSpeed(UnsignedInteger64 speed) {
        this.speed = speed;
    }

    public String getSystemCreationClassName() {
        return systemCreationClassName;
    }

    public void setSystemCreationClassName(String systemCreationClassName) {
        this.systemCreationClassName = systemCreationClassName;
    }


    public String getCreationClassName() {
        return creationClassName;
    }

    public void setCreationClassName(String creationClassName) {
        this.creationClassName = creationClassName;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getPermanentAddress() {
        return permanentAddress;
    }

    public void setPermanentAddress(String permanentAddress) {
        this.permanentAddress = permanentAddress;
    }

    public UnsignedInteger16 getPortType() {
        return portType;
    }

    public void setPortType(int portType) {
        this.portType = new UnsignedInteger16(portType);
    }

    public UnsignedInteger16 getUsageRestriction() {
        return usageRestriction;
    }

    public void setUsageRestriction(int usageRestriction) {
        this.usageRestriction = new UnsignedInteger16(usageRestriction);
    }

    public UnsignedInteger16 getHealthState() {
        return healthState;
    }

    public void setHealthState(int healthState) {
        this.healthState = new UnsignedInteger16(healthState);
    }

    public UnsignedInteger16[] getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(int[] operationalStatus) {
        // A null argument leaves the field as it was, keeping any earlier value, or null if it was
        // never set.
        if(null != operationalStatus) {
            // A new array of the same length is built, so later edits to the int array do not
            // reach it. An empty input gives an empty status array.
            this.operationalStatus = new UnsignedInteger16[operationalStatus.length];
            for (int i = 0; i < operationalStatus.length; i++) {
                // Example: {2} becomes a one-element array holding UnsignedInteger16 2. The field
                // is assigned before the loop, so an out-of-range element throws and leaves that
                // slot and the later ones null.
                this.operationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
            }
        }
    }
}
