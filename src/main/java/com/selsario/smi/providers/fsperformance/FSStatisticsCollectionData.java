package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.CIMDateTime;

/**
 * The data class for the statistics collection
 * of the file system. This data is SELSARIO_FSStatisticsCollection.
 *
 */
public class FSStatisticsCollectionData extends BaseData
{
    /**
     * Holds one SELSARIO_FSStatisticsCollection row; the requested property list is passed to
     * BaseData.
     */
    public FSStatisticsCollectionData(String[] pPropertyList) {
        super(pPropertyList);
    }

    protected String mInstanceID;
    protected String mElementName;
    /**
     * SampleInterval holds a CIM interval and TimeLastSampled an absolute CIM time, as the
     * provider sets them.
     */
    protected CIMDateTime mSampleInterval;
    protected CIMDateTime mTimeLastSampled;

    public String getInstanceID() {
        return mInstanceID;
    }

    public String getElementName() {
        return mElementName;
    }

    public CIMDateTime getSampleInterval() {
        return mSampleInterval;
    }

    public CIMDateTime getTimeLastSampled() {
        return mTimeLastSampled;
    }

    public void setInstanceID(String instanceID) {
        mInstanceID = instanceID;
    }

    public void setElementName(String elementName) {
        mElementName = elementName;
    }

    public void setSampleInterval(CIMDateTime sampleInterval) {
        mSampleInterval = sampleInterval;
    }

    public void setTimeLastSampled(CIMDateTime timeLastSampled) {
        mTimeLastSampled = timeLastSampled;
    }
}
