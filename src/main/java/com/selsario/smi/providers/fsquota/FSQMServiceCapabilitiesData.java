/*
 * Holds the values of one filesystem-quota service capabilities record before they become CIM
 * properties. Setters take ints or int arrays and store them as javax.cim UnsignedInteger16
 * values, the type that the provider's UINT16 and UINT16_ARRAY properties carry; the three boolean
 * flags are stored as given. Getters return the stored fields, which stay null until set, or false
 * for the flags.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class FSQMServiceCapabilitiesData extends BaseData {

    /**
     * Instance identifier
     */
    protected String mInstanceID;

    /**
     * Element name
     */
    protected String mElementName;

    /**
     * Supported target types
     */
    protected UnsignedInteger16[] mSupportedTargetTypes;

    /**
     * Supported Principal types
     */
    protected UnsignedInteger16[] mSupportedPrincipalTypes;

    /**
     * Conflicting entries usage
     */
    protected UnsignedInteger16 mConflictingEntriesUsage;

    /**
     * Supported resource types
     */
    protected UnsignedInteger16[] mSupportedResourceTypes;

    /**
     * Default supported
     */
    protected UnsignedInteger16[] mDefaultSupported;

    /**
     * Is active setting per entry supported
     */
    protected boolean mIsActiveSettingPerEntrySupported;

    /**
     * Is monitored setting per entry supported
     */
    protected boolean mIsMonitoredSettingPerEntrySupported;

    /**
     * Is Grace period supported
     */
    protected boolean mIsGracePeriodSupported;

    /**
     * Constructs a new instance of the data holding object using the parameter array
     * 
     * @param pPropertyList
     *            The array of properties to populate into the corresponding data object
     */
    public FSQMServiceCapabilitiesData(String[] pPropertyList) {
        // Passes the requested property list to BaseData; no capability field is set here, so
        // every array and the conflict-usage value stay null until their setters run.
        super(pPropertyList);
    }

    public String getInstanceID() {
        return mInstanceID;
    }

    public String getElementName() {
        return mElementName;
    }

    public UnsignedInteger16[] getSupportedTargetTypes() {
        return mSupportedTargetTypes;
    }

    public UnsignedInteger16[] getSupportedPrincipalTypes() {
        return mSupportedPrincipalTypes;
    }

    public UnsignedInteger16 getConflictingEntriesUsage() {
        return mConflictingEntriesUsage;
    }

    public UnsignedInteger16[] getSupportedResourceTypes() {
        return mSupportedResourceTypes;
    }

    public UnsignedInteger16[] getDefaultSupported() {
        return mDefaultSupported;
    }

    public boolean getIsActiveSettingPerEntrySupported() {
        return mIsActiveSettingPerEntrySupported;
    }

    public boolean getIsMonitoredSettingPerEntrySupported() {
        return mIsMonitoredSettingPerEntrySupported;
    }

    public boolean getIsGracePeriodSupported() {
        return mIsGracePeriodSupported;
    }

    public void setInstanceID(String instanceID) {
        mInstanceID = instanceID;
    }

    public void setElementName(String elementName) {
        mElementName = elementName;
    }

    /**
     * Converts each int to an UnsignedInteger16 at the same index, so the stored array keeps the
     * input's length; for example, {1, 2} becomes unsigned 1 and 2, and an empty array stays
     * empty.
     */
    public void setSupportedTargetTypes(int[] supportedTargetTypes) {

        // A null argument is ignored and leaves any earlier value in place rather than clearing
        // it.
        if (null != supportedTargetTypes) {

            mSupportedTargetTypes = new UnsignedInteger16[supportedTargetTypes.length];
            for (int supportedTypeCount = 0; supportedTypeCount < supportedTargetTypes.length; supportedTypeCount++) {

                // UnsignedInteger16 accepts only 0 to 65535, so a negative or larger element makes
                // the constructor throw and the setter fails.
                mSupportedTargetTypes[supportedTypeCount] = new UnsignedInteger16(supportedTargetTypes[supportedTypeCount]);
            }
        }
    }

    /**
     * Uses the same element-wise conversion, length preservation and null handling as
     * setSupportedTargetTypes.
     */
    public void setSupportedPrincipalTypes(int[] supportedPrincipalTypes) {
        if (null != supportedPrincipalTypes) {

            mSupportedPrincipalTypes = new UnsignedInteger16[supportedPrincipalTypes.length];
            for (int supportedTypeCount = 0; supportedTypeCount < supportedPrincipalTypes.length; supportedTypeCount++) {

                mSupportedPrincipalTypes[supportedTypeCount] =
                        new UnsignedInteger16(supportedPrincipalTypes[supportedTypeCount]);
            }
        }
    }

    /**
     * Wraps the single value as UnsignedInteger16; unlike the array setters there is no null case,
     * and values outside 0 to 65535 throw.
     */
    public void setConflictingEntriesUsage(int conflictingEntriesUsage) {
        mConflictingEntriesUsage = new UnsignedInteger16(conflictingEntriesUsage);
    }

    /**
     * Follows the same pattern: null keeps the current array, and otherwise each element becomes
     * an UnsignedInteger16 at its index.
     */
    public void setSupportedResourceTypes(int[] supportedResourceTypes) {
        if (null != supportedResourceTypes) {

            mSupportedResourceTypes = new UnsignedInteger16[supportedResourceTypes.length];
            for (int supportedTypeCount = 0; supportedTypeCount < supportedResourceTypes.length; supportedTypeCount++) {

                mSupportedResourceTypes[supportedTypeCount] =
                        new UnsignedInteger16(supportedResourceTypes[supportedTypeCount]);
            }
        }
    }

    /**
     * Uses the same conversion as the other array setters; the provider passes a one-element array
     * here, which becomes a one-element UnsignedInteger16 array.
     */
    public void setDefaultSupported(int[] defaultSupported) {
        if (null != defaultSupported) {

            mDefaultSupported = new UnsignedInteger16[defaultSupported.length];
            for (int supportedTypeCount = 0; supportedTypeCount < defaultSupported.length; supportedTypeCount++) {

                mDefaultSupported[supportedTypeCount] =
                        new UnsignedInteger16(defaultSupported[supportedTypeCount]);
            }
        }
    }

    /**
     * The boolean flags need no conversion and stay false when never set.
     */
    public void setIsActiveSettingPerEntrySupported(boolean isActiveSettingPerEntrySupported) {
        mIsActiveSettingPerEntrySupported = isActiveSettingPerEntrySupported;
    }

    public void setIsMonitoredSettingPerEntrySupported(boolean isMonitoredSettingPerEntrySupported) {
        mIsMonitoredSettingPerEntrySupported = isMonitoredSettingPerEntrySupported;
    }

    public void setIsGracePeriodSupported(boolean isGracePeriodSupported) {
        mIsGracePeriodSupported = isGracePeriodSupported;
    }

}
