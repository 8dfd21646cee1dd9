/*
 * Holds the values of one protocol-controller masking capabilities instance, starting from fixed
 * defaults that callers may override through the setters. Integer and int-array setters convert
 * their input to UnsignedInteger16 values. The getters hand back the stored objects and arrays as
 * they are, and the constructor passes its property list to BaseData.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class ProtocolControllerMaskingCapabilitiesData extends BaseData {

    private String instanceID;
    private String elementName;
    /**
     * Array properties start as empty arrays rather than null, so a caller that reads one before
     * any setter runs gets zero elements.
     */
    private UnsignedInteger16[] validHardwareIdTypes = new UnsignedInteger16[0];
    /**
     * Unless changed by the setters, ports per view defaults to three and the maximum map count to
     * zero.
     */
    private UnsignedInteger16 portsPerView = new UnsignedInteger16(3);
    /**
     * The Boolean defaults are true for client-selectable device numbers and for default views,
     * and false for the other flags in this group.
     */
    private Boolean clientSelectableDeviceNumbers = true;
    private Boolean oneHardwareIDPerView = false;
    private Boolean privilegeDeniedSupported = false;
    private Boolean uniqueUnitNumbersPerPort = false;
    private UnsignedInteger16 maximumMapCount = new UnsignedInteger16(0);
    private Boolean spcAllowsNoLUs = false;
    private Boolean spcAllowsNoTargets = false;
    private Boolean spcAllowsNoInitiators = false;
    private Boolean spcSupportsDefaultViews = true;
    private Boolean protocolControllerSupportsCollections = false;
    private String[] otherValidHardwareIDTypes = new String[]{};
    private UnsignedInteger16[] supportedSynchronousActions = new UnsignedInteger16[0];
    private UnsignedInteger16[] supportedAsynchronousActions = new UnsignedInteger16[0];
    /**
     * These two have no default and stay null until their setters run; their setters also accept
     * null.
     */
    private Boolean createProtocolControllerSupported;
    private Boolean exposePathsSupported;

    /**
     * The property list goes to BaseData unchanged.
     */
    public ProtocolControllerMaskingCapabilitiesData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getInstanceID() {
        return instanceID;
    }

    public String getElementName() {
        return elementName;
    }

    /**
     * Array getters return the stored array itself, so changes a caller makes to it show up in
     * this object.
     */
    public UnsignedInteger16[] getValidHardwareIdTypes() {
        return validHardwareIdTypes;
    }

    public UnsignedInteger16 getPortsPerView() {
        return portsPerView;
    }

    public Boolean getClientSelectableDeviceNumbers() {
        return clientSelectableDeviceNumbers;
    }

    public Boolean getOneHardwareIDPerView() {
        return oneHardwareIDPerView;
    }

    public Boolean getPrivilegeDeniedSupported() {
        return privilegeDeniedSupported;
    }

    public Boolean getUniqueUnitNumbersPerPort() {
        return uniqueUnitNumbersPerPort;
    }

    public UnsignedInteger16 getMaximumMapCount() {
        return maximumMapCount;
    }

    public Boolean getSpcAllowsNoLUs() {
        return spcAllowsNoLUs;
    }

    public Boolean getSpcAllowsNoTargets() {
        return spcAllowsNoTargets;
    }

    public Boolean getSpcAllowsNoInitiators() {
        return spcAllowsNoInitiators;
    }

    public Boolean getSpcSupportsDefaultViews() {
        return spcSupportsDefaultViews;
    }

    public Boolean getProtocolControllerSupportsCollections() {
        return protocolControllerSupportsCollections;
    }

    public String[] getOtherValidHardwareIDTypes() {
        return otherValidHardwareIDTypes;
    }

    public UnsignedInteger16[] getSupportedSynchronousActions() {
        return supportedSynchronousActions;
    }

    public UnsignedInteger16[] getSupportedAsynchronousActions() {
        return supportedAsynchronousActions;
    }

    public Boolean getCreateProtocolControllerSupported() {
        return createProtocolControllerSupported;
    }

    public Boolean getExposePathsSupported() {
        return exposePathsSupported;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    /**
     * The int is wrapped in an UnsignedInteger16, which accepts only 0 to 65535; for example,
     * setPortsPerView(4) stores 4.
     */
    public void setPortsPerView(int portsPerView) {
        this.portsPerView = new UnsignedInteger16(portsPerView);
    }

    public void setClientSelectableDeviceNumbers(boolean clientSelectableDeviceNumbers) {
        this.clientSelectableDeviceNumbers = clientSelectableDeviceNumbers;
    }

    public void setOneHardwareIDPerView(boolean oneHardwareIDPerView) {
        this.oneHardwareIDPerView = oneHardwareIDPerView;
    }

    public void setPrivilegeDeniedSupported(boolean privilegeDeniedSupported) {
        this.privilegeDeniedSupported = privilegeDeniedSupported;
    }

    public void setUniqueUnitNumbersPerPort(boolean uniqueUnitNumbersPerPort) {
        this.uniqueUnitNumbersPerPort = uniqueUnitNumbersPerPort;
    }

    public void setMaximumMapCount(int maximumMapCount) {
        this.maximumMapCount = new UnsignedInteger16(maximumMapCount);
    }

    public void setSpcAllowsNoLUs(boolean spcAllowsNoLUs) {
        this.spcAllowsNoLUs = spcAllowsNoLUs;
    }

    public void setSpcAllowsNoTargets(boolean spcAllowsNoTargets) {
        this.spcAllowsNoTargets = spcAllowsNoTargets;
    }

    public void setSpcAllowsNoInitiators(boolean spcAllowsNoInitiators) {
        this.spcAllowsNoInitiators = spcAllowsNoInitiators;
    }

    public void setSpcSupportsDefaultViews(boolean spcSupportsDefaultViews) {
        this.spcSupportsDefaultViews = spcSupportsDefaultViews;
    }

    public void setProtocolControllerSupportsCollections(boolean protocolControllerSupportsCollections) {
        this.protocolControllerSupportsCollections = protocolControllerSupportsCollections;
    }

    /**
     * Stores the given array reference, including null, unlike the int-array setters below, which
     * ignore null.
     */
    public void setOtherValidHardwareIDTypes(String[] otherValidHardwareIDTypes) {
        this.otherValidHardwareIDTypes = otherValidHardwareIDTypes;
    }

    /**
     * A null array leaves the current value in place. Otherwise a new array of the same length
     * replaces it: {2, 3} becomes UnsignedInteger16 values 2 and 3, and an empty array clears the
     * list. Each element must fit in 0 to 65535.
     */
    public void setValidHardwareIdTypes(int[] hardware) {
        if (hardware != null) {
            this.validHardwareIdTypes = new UnsignedInteger16[hardware.length];
            for (int i = 0; i < hardware.length; i++) {
                this.validHardwareIdTypes[i] = new UnsignedInteger16(hardware[i]);
            }
        }
    }

    /**
     * Follows the same null and conversion rules as setValidHardwareIdTypes.
     */
    public void setSupportedSynchronousActions(int[] actions) {
        if (actions != null) {
            this.supportedSynchronousActions = new UnsignedInteger16[actions.length];
            for (int i = 0; i < actions.length; i++) {
                this.supportedSynchronousActions[i] = new UnsignedInteger16(actions[i]);
            }
        }
    }

    /**
     * Follows the same null and conversion rules as setValidHardwareIdTypes, for asynchronous
     * actions.
     */
    public void setSupportedAsynchronousActions(int[] actions) {
        if (actions != null) {
            this.supportedAsynchronousActions = new UnsignedInteger16[actions.length];
            for (int i = 0; i < actions.length; i++) {
                this.supportedAsynchronousActions[i] = new UnsignedInteger16(actions[i]);
            }
        }
    }

    public void setCreateProtocolControllerSupported(Boolean createProtocolControllerSupported) {
        this.createProtocolControllerSupported = createProtocolControllerSupported;
    }

    public void setExposePathsSupported(Boolean exposePathsSupported) {
        this.exposePathsSupported = exposePathsSupported;
    }
}
