/*
 * Carries one controller redundancy set's InstanceID key, ElementName, RedundancyStatus and
 * TypeOfSet values for conversion into a CIM instance.
 */
package com.selsario.smi.providers.mcs;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class ControllerRedundancySetData extends BaseData {
    // Keys
    private String mInstanceID;

    // Properties
    private String mElementName;
    private UnsignedInteger16 mRedundancyStatus;
    private UnsignedInteger16[] mTypeOfSet;

    /**
     * constructor
     */
    public ControllerRedundancySetData(String[] pPropertyList) {
        super(pPropertyList);
    }

    // accessors
    public String getInstanceID() {
        return mInstanceID;
    }

    public String getElementName() {
        return mElementName;
    }

    public UnsignedInteger16 getRedundancyStatus() {
        return mRedundancyStatus;
    }

    public UnsignedInteger16[] getTypeOfSet() {
        return mTypeOfSet;
    }

    // mutators
    public void setInstanceID(String instanceID) {
        mInstanceID = instanceID;
    }

    public void setElementName(String elementName) {
        mElementName = elementName;
    }

    /**
     * The int must fit UnsignedInteger16, from 0 to 65535, or the constructor throws.
     */
    public void setRedundancyStatus(int redundancyStatus) {
        mRedundancyStatus = new UnsignedInteger16(redundancyStatus);
    }

    /**
     * Each element is copied into a new UnsignedInteger16 array. A null argument leaves any
     * earlier value in place.
     */
    public void setTypeOfSet(int[] typeOfSet) {
        if (null != typeOfSet) {
            this.mTypeOfSet = new UnsignedInteger16[typeOfSet.length];

            for (int i = 0; i < typeOfSet.length; i++) {
                this.mTypeOfSet[i] = new UnsignedInteger16(typeOfSet[i]);
            }
        }
    }
}
