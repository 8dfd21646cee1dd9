/*
 * Holds one controller's key and property values after ControllerProvider fills them and before
 * they become a CIM instance. The int-array setters convert each element into a new
 * UnsignedInteger16 array. A null array passed to those setters leaves the field unchanged rather
 * than clearing it.
 */
package com.selsario.smi.providers.mcs;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class ControllerData extends BaseData {
    // Keys
    private String mCreationClassName;
    private String mName;


    // Properties
    private String mElementName;
    /**
     * Stays null until setOperationalStatus receives a non-null array.
     */
    private UnsignedInteger16[] mOperationalStatus;
    private String mNameFormat;
    private UnsignedInteger16 mHealthState;
    private String[] mOtherIdentifyingInfo;
    private String mIdentifyingDescription;
    private UnsignedInteger16[] mDedicated;

    /**
     * constructor
     */
    public ControllerData(String[] pPropertyList) {
        super(pPropertyList);
    }

    // accessors
    public String getCreationClassName() {
        return mCreationClassName;
    }

    public String getName() {
        return mName;
    }

    public String getElementName() {
        return mElementName;
    }

    public UnsignedInteger16[] getOperationalStatus() {
        return mOperationalStatus;
    }

    public String getNameFormat() {
        return mNameFormat;
    }

    public UnsignedInteger16 getHealthState() {
        return mHealthState;
    }

    public String[] getOtherIdentifyingInfo() {
        return mOtherIdentifyingInfo;
    }

    public String getIdentifyingDescription() {
        return mIdentifyingDescription;
    }

    public UnsignedInteger16[] getDedicated() {
        return mDedicated;
    }

    // mutators
    public void setCreationClassName(String creationClassName) {
        mCreationClassName = creationClassName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setElementName(String elementName) {
        mElementName = elementName;
    }

    /**
     * Each int becomes an UnsignedInteger16, whose constructor throws for values outside 0 to
     * 65535.
     */
    public void setOperationalStatus(int[] operationalStatus) {
        if (null != operationalStatus) {
            this.mOperationalStatus = new UnsignedInteger16[operationalStatus.length];

            for (int i = 0; i < operationalStatus.length; i++) {
                this.mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
            }
        }
    }

    public void setNameFormat(String nameFormat) {
        mNameFormat = nameFormat;
    }

    /**
     * The same 0 to 65535 range applies here; a value outside it throws instead of being stored.
     */
    public void setHealthState(int healthState) {
        mHealthState = new UnsignedInteger16(healthState);
    }

    public void setOtherIdentifyingInfo(String[] otherIdentifyingInfo) {
        mOtherIdentifyingInfo = otherIdentifyingInfo;
    }

    public void setIdentifyingDescription(String identifyingDescription) {
        mIdentifyingDescription = identifyingDescription;
    }

    /**
     * This overload stores the array as given, including null. The int[] overload below copies
     * into a fresh array and ignores null.
     */
    public void setDedicated(UnsignedInteger16[] dedicated) {
        mDedicated = dedicated;
    }

    public void setDedicated(int[] dedicated) {
        if (null != dedicated) {
            this.mDedicated = new UnsignedInteger16[dedicated.length];

            for (int i = 0; i < dedicated.length; i++) {
                this.mDedicated[i] = new UnsignedInteger16(dedicated[i]);
            }
        }
    }
}
