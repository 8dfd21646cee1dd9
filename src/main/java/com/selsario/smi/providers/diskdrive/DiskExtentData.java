/*
 * Holds the property values of one disk extent, filled in through setters and read back through
 * matching getters; the property list given at construction goes straight to BaseData. Block
 * counts arrive as decimal strings, and status codes and health state arrive as plain ints; all of
 * these are turned into CIM unsigned types when set. The other setters store the value they are
 * given as is.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class DiskExtentData extends BaseData{
    private String mSystemCreationClassName;
    private String mCreationClassName;
    private String mSystemName;
    private String mDeviceID;
    private UnsignedInteger64 mBlockSize;
    private UnsignedInteger64 mNumberOfBlocks;
    private UnsignedInteger64 mConsumableBlocks;
    /**
     * Starts as true, so an extent whose setPrimordial is never called reports primordial; being a
     * Boolean it can also be set to null.
     */
    private Boolean mPrimordial = true;
    private UnsignedInteger16[] mExtentStatus;
    private UnsignedInteger16[] mOperationalStatus;
    private String[] mExtentDiscriminator;
    private UnsignedInteger16 mHealthState;
    private UnsignedInteger16 mAccess;
    private UnsignedInteger16 mDataRedundancy;
    private String mElementName;
    private UnsignedInteger64 mExtentStripeLength;
    /**
     * Primitive field, so it reads false until setIsBasedOnUnderlyingRedundancy is called.
     */
    private boolean mIsBasedOnUnderlyingRedundancy;
    private String mName;
    private UnsignedInteger16 mNameFormat;
    private UnsignedInteger16 mNameNamespace;
    private UnsignedInteger16 mPackageRedundancy;
    private UnsignedInteger16 mUsage;
    
    /**
     * The property list is passed to BaseData unchanged and is not kept by this class.
     */
    public DiskExtentData(String[] pPropertyList){
        super(pPropertyList);
    }

    public void setCreationClassName(String creationClassName) {
        this.mCreationClassName = creationClassName;
    }

    public void setDeviceID(String deviceID) {
        this.mDeviceID = deviceID;
    }

    /**
     * The text is parsed as a decimal unsigned 64-bit value, so "512" gives 512; text outside that
     * range makes the UnsignedInteger64 constructor throw NumberFormatException. The same holds
     * for the two block count setters below.
     */
    public void setBlockSize(String blockSize) {
        this.mBlockSize = new UnsignedInteger64(blockSize);
    }

    public void setNumberOfBlocks(String number) {
        this.mNumberOfBlocks = new UnsignedInteger64(number);
    }

    public void setConsumableBlocks(String blocks) {
        this.mConsumableBlocks = new UnsignedInteger64(blocks);
    }

    /**
     * Builds a new array with one UnsignedInteger16 per int, so {2, 3} is stored as two values, 2
     * and 3. A null argument is ignored and any earlier status is kept. Each int must lie in 0 to
     * 65535, or the UnsignedInteger16 constructor throws.
     */
    public void setExtentStatus(int[] extentStatus) {
        if (extentStatus != null) {
            this.mExtentStatus = new UnsignedInteger16[extentStatus.length];
            for (int i = 0; i < extentStatus.length; i++) {
                this.mExtentStatus[i] = new UnsignedInteger16(extentStatus[i]);
            }
        }
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * getExtentStatus. A null argument leaves the earlier value in place.
     */
    public void setExtentStatus(UnsignedInteger16[] extentStatus) {
        if (extentStatus != null) {
            this.mExtentStatus = extentStatus;
        }
    }

    /**
     * Converts the same way as the int form of setExtentStatus: one UnsignedInteger16 per element,
     * and a null argument keeps the previous value.
     */
    public void setOperationalStatus(int[] operationalStatus) {
        if (operationalStatus != null) {
            this.mOperationalStatus = new UnsignedInteger16[operationalStatus.length];
            for (int i = 0; i < operationalStatus.length; i++) {
                this.mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
            }
        }
    }

    /**
     * Keeps the caller's array by reference and ignores null, like the matching setExtentStatus
     * overload.
     */
    public void setOperationalStatus(UnsignedInteger16[] operationalStatus) {
        if (operationalStatus != null) {
            this.mOperationalStatus = operationalStatus;
        }
    }

    /**
     * Unlike the status setters, null is stored here and clears any earlier value.
     */
    public void setExtentDiscriminator(String[] extentDiscriminator) {
        this.mExtentDiscriminator = extentDiscriminator;
    }

    /**
     * The int is wrapped as an UnsignedInteger16, so it must be in 0 to 65535; a value such as -1
     * or 70000 throws.
     */
    public void setHealthState(int healthState) {
        this.mHealthState = new UnsignedInteger16(healthState);
    }

    public void setAccess(UnsignedInteger16 access) {
        this.mAccess = access;
    }

    public void setDataRedundancy(UnsignedInteger16 dataRedundancy) {
        this.mDataRedundancy = dataRedundancy;
    }

    public void setElementName(String elementName) {
        this.mElementName = elementName;
    }

    public void setExtentStripeLength(UnsignedInteger64 extentStripeLength) {
        this.mExtentStripeLength = extentStripeLength;
    }

    public void setIsBasedOnUnderlyingRedundancy(boolean isBasedOnUnderlyingRedundancy) {
        this.mIsBasedOnUnderlyingRedundancy = isBasedOnUnderlyingRedundancy;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setNameFormat(UnsignedInteger16 nameFormat) {
        this.mNameFormat = nameFormat;
    }

    public void setNameNamespace(UnsignedInteger16 nameNamespace) {
        this.mNameNamespace = nameNamespace;
    }

    public void setPackageRedundancy(UnsignedInteger16 packageRedundancy) {
        this.mPackageRedundancy = packageRedundancy;
    }

    /**
     * Passing null replaces the default of true, and getPrimordial then returns null.
     */
    public void setPrimordial(Boolean primordial) {
        this.mPrimordial = primordial;
    }

    public void setSystemCreationClassName(String systemCreationClassName) {
        this.mSystemCreationClassName = systemCreationClassName;
    }

    public void setSystemName(String systemName) {
        this.mSystemName = systemName; 
    }

    public void setUsage(UnsignedInteger16 usage) {
        this.mUsage = usage;
    }

    public String getSystemCreationClassName() {
        return mSystemCreationClassName;
    }

    public String getCreationClassName() {
        return mCreationClassName;
    }
    
    public String getSystemName() {
        return mSystemName;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public UnsignedInteger64 getBlockSize() {
        return mBlockSize;
    }

    public UnsignedInteger64 getNumberOfBlocks() {
        return mNumberOfBlocks;
    }
    
    public UnsignedInteger64 getConsumableBlocks() {
        return mConsumableBlocks;
    }

    public Boolean getPrimordial() {
        return mPrimordial;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this object's
     * state. The result is null until either setExtentStatus overload receives a non-null array.
     */
    public UnsignedInteger16[] getExtentStatus() {
        return mExtentStatus;
    }

    /**
     * Returns the stored array itself, as getExtentStatus does; it stays null until a non-null
     * array has been set.
     */
    public UnsignedInteger16[] getOperationalStatus() {
        return mOperationalStatus;
    }

    public String[] getExtentDiscriminator() {
        return mExtentDiscriminator;
    }

    public UnsignedInteger16 getHealthState() {
        return mHealthState;
    }

    public UnsignedInteger16 getAccess() {
        return mAccess;
    }

    public UnsignedInteger16 getDataRedundancy() {
        return mDataRedundancy;
    }

    public String getElementName() {
        return mElementName;
    }

    public UnsignedInteger64 getExtentStripeLength() {
        return mExtentStripeLength;
    }

    /**
     * Returns false for an extent on which setIsBasedOnUnderlyingRedundancy was never called.
     */
    public boolean getIsBasedOnUnderlyingRedundancy() {
        return mIsBasedOnUnderlyingRedundancy;
    }

    public String getName() {
        return mName;
    }

    public UnsignedInteger16 getNameFormat() {
        return mNameFormat;
    }

    public UnsignedInteger16 getNameNamespace() {
        return mNameNamespace;
    }

    public UnsignedInteger16 getPackageRedundancy() {
        return mPackageRedundancy;
    }

    public UnsignedInteger16 getUsage() {
        return mUsage;
    }
}
