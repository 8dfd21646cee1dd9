/*
 * Holds the values for one SELSARIO_Software instance; SoftwareProvider fills them from the system
 * service and reads them back when it builds CIM properties. Unlike the array variant, it also
 * carries classification codes, stored as CIM UnsignedInteger16 values, along with their
 * descriptions. Every field is null until set.
 */
package com.selsario.smi.providers.software;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class SoftwareData extends BaseData {

    private String mInstanceID;
    private String mVersionString;
    private String mManufacturer;
    private UnsignedInteger16[] mClassifications;
    private String[] mClassificationDescriptions;
    private String mName;

    public SoftwareData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getInstanceID() {
        return mInstanceID;
    }

    public String getVersionString() {
        return mVersionString;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public UnsignedInteger16[] getClassifications() {
        return mClassifications;
    }

    public String[] getClassificationDescriptions() {
        return mClassificationDescriptions;
    }

    public String getName() {
        return mName;
    }

    /**
     * Converts each int into an UnsignedInteger16 in a fresh array, so {4} becomes a one-element
     * array holding 4. A null argument leaves the previous value in place rather than clearing it,
     * and the UnsignedInteger16 constructor rejects values outside 0 to 65535.
     */
    public void setClassifications(int[] classifications) {
        if(null != classifications) {
            this.mClassifications = new UnsignedInteger16[classifications.length];
            for(int i=0; i < classifications.length; i++) {
                this.mClassifications[i] = new UnsignedInteger16(classifications[i]);
            }
        }
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through.
     */
    public void setClassificationDescriptions(String[] classificationDescriptions) {
        this.mClassificationDescriptions = classificationDescriptions;
    }

    public void setInstanceID(String instanceID) {
        this.mInstanceID = instanceID;
    }

    public void setVersionString(String versionString) {
        this.mVersionString = versionString;
    }

    public void setManufacturer(String manufacturer) {
        this.mManufacturer = manufacturer;
    }

    public void setName(String name) {
        this.mName = name;
    }
}
