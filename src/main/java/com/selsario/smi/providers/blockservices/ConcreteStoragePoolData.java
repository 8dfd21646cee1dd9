/*
 * Holds the values reported for one concrete storage pool: identity, primordial flag, managed
 * space, health and operational status, usage and space limit. Setters taking an int or a String
 * wrap the value into the matching CIM unsigned type. The remaining setters store the value they
 * are given unchanged.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class ConcreteStoragePoolData extends BaseData {
    private String mInstanceID;
    private String mElementName;
    private Boolean mPrimordial;
    private String mPoolID;
    private UnsignedInteger64 mTotalManagedSpace;
    private UnsignedInteger64 mRemainingManagedSpace;
    private UnsignedInteger16 mHealthState;
    private UnsignedInteger16 []mOperationalStatus;
    private String mName;
    private UnsignedInteger16 mUsage;
    private UnsignedInteger64 mSpaceLimit;
    private UnsignedInteger16 mSpaceLimitDetermination;
    
    /**
     * Unlike the other fields it is protected, so subclasses can assign it without going through
     * the setter.
     */
    protected String mRedundancyType;

    public ConcreteStoragePoolData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getElementName() {
        return mElementName;
    }
    
    public String getInstanceID() {
        return mInstanceID;
    }

    public UnsignedInteger16 getHealthState() {
        return mHealthState;
    }

    public UnsignedInteger16[] getOperationalStatus() {
        return mOperationalStatus;
    }

    public Boolean getPrimordial() {
        return mPrimordial;
    }

    public String getPoolID() {
        return mPoolID;
    }

    public UnsignedInteger64 getRemainingManagedSpace() {
        return mRemainingManagedSpace;
    }

    public UnsignedInteger64 getTotalManagedSpace() {
        return mTotalManagedSpace;
    }
    
    /**
     * Unboxes mPrimordial, so it throws NullPointerException until setPrimordial has run.
     * getPrimordial returns the raw Boolean, null included.
     */
    public boolean isPrimordial() {
        return mPrimordial;
    }
    
    public String getName() {
        return mName;
    }
    
    public UnsignedInteger16 getUsage() {
        return mUsage;
    }
    
    public String getRedundancyType() {
        return mRedundancyType;
    }
    
    public UnsignedInteger64 getSpaceLimit() {
        return mSpaceLimit;
    }
    
    public UnsignedInteger16 getSpaceLimitDetermination() {
        return mSpaceLimitDetermination;
    }
    
    public void setElementName(String elementName) {
        this.mElementName = elementName;
    }

    public void setHealthState(int healthState) {
        // UnsignedInteger16 accepts only 0 to 65535, and a value outside that range makes the
        // constructor throw.
        this.mHealthState = new UnsignedInteger16(healthState);
    }

    public void setInstanceID(String instanceID) {
        this.mInstanceID = instanceID;
    }

    public void setOperationalStatus(int[] opStatus) {
        // A null array leaves any earlier status untouched. Otherwise a new array replaces it,
        // with each int wrapped as for the health state; for example, {2, 5} becomes two
        // UnsignedInteger16 entries.
        if (null != opStatus) {
            this.mOperationalStatus = new UnsignedInteger16[opStatus.length];
            for (int x = 0;x<opStatus.length;x++) {
                this.mOperationalStatus[x] = new UnsignedInteger16(opStatus[x]);
            }
        }
    }

    public void setPoolID(String poolID) {
        this.mPoolID = poolID;
    }

    public void setPrimordial(boolean primordial) {
        this.mPrimordial = primordial;
    }

    public void setRemainingManagedSpace(String remainingManagedSpace) {
        // The space arrives as a decimal string, such as "1073741824", and is parsed into an
        // unsigned 64-bit value. A non-numeric or negative string makes the constructor throw.
        this.mRemainingManagedSpace = new UnsignedInteger64(remainingManagedSpace);
    }

    public void setTotalManagedSpace(String totalManagedSpace) {
        this.mTotalManagedSpace = new UnsignedInteger64(totalManagedSpace);
    }
    
    public void setName(String name) {
        this.mName = name;
    }
    
    /**
     * Usage, space limit and its determination arrive as already-converted CIM values and are
     * stored with no range check here.
     */
    public void setUsage(UnsignedInteger16 usage) {
        this.mUsage = usage;
    }

    public void setRedundancyType(String redundancyType) {
        this.mRedundancyType = redundancyType;
    }
    
    public void setSpaceLimit(UnsignedInteger64 spaceLimit) {
        this.mSpaceLimit = spaceLimit;
    }
    
    public void setSpaceLimitDetermination(UnsignedInteger16 spaceLimitDetermination) {
        this.mSpaceLimitDetermination = spaceLimitDetermination;
    }
}
