/*
 * Holds one file-system quota configuration entry as typed CIM values. String setters store text
 * as given, and the limit setters parse decimal strings into UnsignedInteger64 arrays. The
 * resource-type and quota-type setters wrap ints as UnsignedInteger16, and the two flags are plain
 * booleans. Getters return the stored fields, which stay null until set, or false for the flags.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class FSQuotaConfigEntryData extends BaseData {

    /**
     * Instance identifier
     */
    protected String mInstanceID;

    /**
     * Element name
     */
    protected String mElementName;

    /**
     * Hard limit
     */
    protected UnsignedInteger64[] mHardLimit;

    /**
     * Soft limit
     */
    protected UnsignedInteger64[] mSoftLimit;

    /**
     * Monitor flag
     */
    protected boolean mMonitor;

    /**
     * Resource types
     */
    protected UnsignedInteger16[] mResourceType;

    /**
     * Quota type
     */
    protected UnsignedInteger16 mQuotaType;

    /**
     * Tree name
     */
    protected String mTreeName;

    /**
     * Principal identifier
     */
    protected String mPrincipalID;

    /**
     * File system
     */
    protected String mFileSystem;

    /**
     * Default quota flag
     */
    protected boolean mDefault;

    /**
     * Constructs a new instance of the data holding object using the parameter array
     * 
     * @param pPropertyList
     *            The array of properties to populate into the corresponding data object
     */
    public FSQuotaConfigEntryData(String[] pPropertyList) {
        // Only the property list goes to BaseData; every entry field starts unset.
        super(pPropertyList);
    }

    public String getInstanceID() {
        return mInstanceID;
    }

    public String getElementName() {
        return mElementName;
    }

    public UnsignedInteger64[] getHardLimit() {
        return mHardLimit;
    }

    public UnsignedInteger64[] getSoftLimit() {
        return mSoftLimit;
    }

    public boolean getMonitor() {
        return mMonitor;
    }

    public UnsignedInteger16[] getResourceType() {
        return mResourceType;
    }

    public UnsignedInteger16 getQuotaType() {
        return mQuotaType;
    }

    public String getTreeName() {
        return mTreeName;
    }

    public String getPrincipalID() {
        return mPrincipalID;
    }

    public String getFileSystem() {
        return mFileSystem;
    }

    public boolean getDefault() {
        return mDefault;
    }

    public void setInstanceID(String instanceID) {
        mInstanceID = instanceID;
    }

    public void setElementName(String elementName) {
        mElementName = elementName;
    }

    /**
     * Each string is parsed into an UnsignedInteger64 at the same index, so {"1024", "0"} becomes
     * the values 1024 and 0, and an empty array stays empty.
     */
    public void setHardLimit(String[] hardLimit) {

        // Null input is skipped, leaving the current limits unchanged instead of clearing them.
        if (null != hardLimit) {

        	mHardLimit = new UnsignedInteger64[hardLimit.length];
            for (int supportedTypeCount = 0; supportedTypeCount < hardLimit.length; supportedTypeCount++) {

            	// UnsignedInteger64 accepts only whole decimal numbers from 0 to 2^64 - 1, so a
            	// negative, fractional or non-numeric string throws out of the setter.
            	mHardLimit[supportedTypeCount] = new UnsignedInteger64(hardLimit[supportedTypeCount]);
            }
        }
    }

    /**
     * Uses the same parsing and null handling as setHardLimit.
     */
    public void setSoftLimit(String[] softLimit) {
        if (null != softLimit) {

        	mSoftLimit = new UnsignedInteger64[softLimit.length];
            for (int supportedTypeCount = 0; supportedTypeCount < softLimit.length; supportedTypeCount++) {

            	mSoftLimit[supportedTypeCount] = new UnsignedInteger64(softLimit[supportedTypeCount]);
            }
        }
    }

    public void setMonitor(boolean monitor) {
        mMonitor = monitor;
    }

    /**
     * Ints become UnsignedInteger16 element by element; null is ignored, and values outside 0 to
     * 65535 throw.
     */
    public void setResourceType(int[] resourceType) {
        if (null != resourceType) {

        	mResourceType = new UnsignedInteger16[resourceType.length];
            for (int supportedTypeCount = 0; supportedTypeCount < resourceType.length; supportedTypeCount++) {

            	mResourceType[supportedTypeCount] = new UnsignedInteger16(resourceType[supportedTypeCount]);
            }
        }
    }

    /**
     * A single quota type is wrapped the same way, with no null case since the parameter is a
     * primitive.
     */
    public void setQuotaType(int quotaType) {
    	mQuotaType = new UnsignedInteger16(quotaType);
        
    }

    public void setTreeName(String treeName) {
    	mTreeName = treeName;
    }

    public void setPrincipalID(String principalID) {
    	mPrincipalID = principalID;
    }

    public void setFileSystem(String fileSystem) {
    	mFileSystem = fileSystem;
    }

    public void setDefault(boolean defaultQuota) {
    	mDefault = defaultQuota;
    }

}
