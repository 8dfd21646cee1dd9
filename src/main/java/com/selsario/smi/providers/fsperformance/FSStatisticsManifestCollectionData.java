package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseData;

/**
 * The data class for the statistics manifest collection of
 * the file system. This data is for SELSARIO_FSStatisticsManifestCollection.
 *
 */
public class FSStatisticsManifestCollectionData extends BaseData
{
    /**
     * Holds one SELSARIO_FSStatisticsManifestCollection row. mIsDefault is a primitive, so it reads
     * false until it is set; the provider always sets it true.
     */
    public FSStatisticsManifestCollectionData(String[] pPropertyList) {
        super(pPropertyList);
    }

    protected String mInstanceID;
    protected String mElementName;
    protected boolean mIsDefault;

    public String getInstanceID() {
        return mInstanceID;
    }

    public String getElementName() {
        return mElementName;
    }

    public boolean getIsDefault() {
        return mIsDefault;
    }

    public void setInstanceID(String instanceID) {
        mInstanceID = instanceID;
    }

    public void setElementName(String elementName) {
        mElementName = elementName;
    }

    public void setIsDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }
}
