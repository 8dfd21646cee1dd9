/*
 * Mutable holder for one SELSARIO_SASPHY instance. SASPHYProvider.getInstrumentationData fills it
 * and adds it to the iterator, and SASPHYProvider's generateInstance reads it back through the
 * getters. Values are stored in the wrapper types the provider declares for them, so the getters
 * hand over ready values with no conversion.
 */
package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

/**
 * Holds the values for one SELSARIO_SASPHY instance. The first four fields are the key properties,
 * and the rest are published as UINT64 and UINT16 values.
 */
public class SASPHYData extends BaseData {

    private String systemCreationClassName;
    private String creationClassName;
    private String systemName;
    private String deviceID;
    /**
     * The link-rate setters take an UnsignedInteger64 rather than a long, so callers wrap values
     * themselves. The provider passes these fields straight into UINT64_T properties.
     */
    private UnsignedInteger64 hardwareMinimumPhysicalLinkRate;
    private UnsignedInteger64 hardwareMaximumPhysicalLinkRate;
    private UnsignedInteger64 programmedMinimumPhysicalLinkRate;
    private UnsignedInteger64 programmedMaximumPhysicalLinkRate;
    private UnsignedInteger64 negotiatedPhysicalLinkRate;
    /**
     * healthState is the only field whose setter converts its argument. Like the others, it stays
     * null until that setter is called.
     */
    private UnsignedInteger16 healthState;
    /**
     *
     * @param pPropertyList List of requested properties.
     */
    public SASPHYData(final String[] pPropertyList)
    {
        // Only the requested property list is passed on, so all ten fields start null.
        super(pPropertyList);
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

    public UnsignedInteger64 getHardwareMinimumPhysicalLinkRate() {
        return hardwareMinimumPhysicalLinkRate;
    }

    public void setHardwareMinimumPhysicalLinkRate(final UnsignedInteger64 hardwareMinimumPhysicalLinkRate) {
        this.hardwareMinimumPhysicalLinkRate = hardwareMinimumPhysicalLinkRate;
    }

    public UnsignedInteger64 getHardwareMaximumPhysicalLinkRate() {
        return hardwareMaximumPhysicalLinkRate;
    }

    public void setHardwareMaximumPhysicalLinkRate(final UnsignedInteger64 hardwareMaximumPhysicalLinkRate) {
        this.hardwareMaximumPhysicalLinkRate = hardwareMaximumPhysicalLinkRate;
    }

    public UnsignedInteger64 getProgrammedMinimumPhysicalLinkRate() {
        return programmedMinimumPhysicalLinkRate;
    }

    public void setProgrammedMinimumPhysicalLinkRate(
        final UnsignedInteger64 programmedMinimumPhysicalLinkRate) {
        this.programmedMinimumPhysicalLinkRate = programmedMinimumPhysicalLinkRate;
    }

    public UnsignedInteger64 getProgrammedMaximumPhysicalLinkRate() {
        return programmedMaximumPhysicalLinkRate;
    }

    public void setProgrammedMaximumPhysicalLinkRate(
        final UnsignedInteger64 programmedMaximumPhysicalLinkRate) {
        this.programmedMaximumPhysicalLinkRate = programmedMaximumPhysicalLinkRate;
    }

    public UnsignedInteger64 getNegotiatedPhysicalLinkRate() {
        return negotiatedPhysicalLinkRate;
    }

    public void setNegotiatedPhysicalLinkRate(final UnsignedInteger64 negotiatedPhysicalLinkRate) {
        this.negotiatedPhysicalLinkRate = negotiatedPhysicalLinkRate;
    }

    /**
     * Returns the wrapper built by setHealthState, or null if that setter has not run.
     */
    public UnsignedInteger16 getHealthState() {
        return healthState;
    }

    /**
     * The int is wrapped in a new UnsignedInteger16, whose range is 0 to 65535. Callers such as
     * the provider pass an enum's getValue() result that must fit that range.
     */
    public void setHealthState(int healthState) {
        this.healthState = new UnsignedInteger16(healthState);
    }
}
