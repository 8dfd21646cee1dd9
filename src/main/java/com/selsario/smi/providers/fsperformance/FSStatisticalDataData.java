/*
 * Holds one set of file system I/O statistics as CIM-typed values: identity and timing fields,
 * counts of total, read, write and other I/Os, byte totals, per-second rates and average response
 * times. Setters take plain values, mostly decimal strings, and convert them to the unsigned CIM
 * types when called. A bad string therefore fails in the setter rather than at read time, and
 * getters return the stored objects as they are. Counters and rates start at zero, while the
 * identity, time and element type fields start null until set.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.CIMDateTime;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class FSStatisticalDataData extends BaseData
{
    /**
     * Identity and descriptive fields have no default, so their getters return null until the
     * matching setter runs.
     */
    protected String mInstanceID;
    protected String mElementName;
    protected CIMDateTime mStatisticTime;
    protected UnsignedInteger16 mElementType;
    protected String mOtherElementTypeDescription;
    /**
     * Each numeric field starts at zero, so an instance whose source supplies no figure for it
     * still reports 0 rather than null.
     */
    protected UnsignedInteger64 mTotalIOs = new UnsignedInteger64("0");
    protected UnsignedInteger64 mTotalBytesTransferred = new UnsignedInteger64("0");
    protected UnsignedInteger64 mReadIOs = new UnsignedInteger64("0");
    protected UnsignedInteger64 mWriteIOs = new UnsignedInteger64("0");
    protected UnsignedInteger64 mOtherIOs = new UnsignedInteger64("0");
    /**
     * Response times are 16-bit, so they hold only 0 to 65535, unlike the 64-bit counters.
     */
    protected UnsignedInteger16 mAverageReadResponseTime = new UnsignedInteger16(0);
    protected UnsignedInteger16 mAverageWriteResponseTime = new UnsignedInteger16(0);
    protected UnsignedInteger64 mBytesReadPerSec = new UnsignedInteger64("0");
    protected UnsignedInteger64 mBytesWrittenPerSec = new UnsignedInteger64("0");
    protected UnsignedInteger64 mBytesRead = new UnsignedInteger64("0");
    protected UnsignedInteger64 mBytesWritten = new UnsignedInteger64("0");
    protected UnsignedInteger64 mReadRequestsProcessedPerSec = new UnsignedInteger64("0");
    protected UnsignedInteger64 mWriteRequestsProcessedPerSec = new UnsignedInteger64("0");

    /**
     * The property list is handed to BaseData unchanged; this class does not read it.
     */
    public FSStatisticalDataData(String[] pPropertyList)
    {
        super(pPropertyList);
    }

    public String getInstanceID()
    {
        return this.mInstanceID;
    }

    public String getElementName()
    {
        return this.mElementName;
    }

    public CIMDateTime getStatisticTime()
    {
        return this.mStatisticTime;
    }

    public UnsignedInteger16 getElementType()
    {
        return this.mElementType;
    }

    public String getOtherElementTypeDescription()
    {
        return this.mOtherElementTypeDescription;
    }

    /**
     * Getters return the stored object directly, never a copy or a computed value; nothing here
     * checks that the total matches the read, write and other parts.
     */
    public UnsignedInteger64 getTotalIOs()
    {
        return this.mTotalIOs;
    }

    public UnsignedInteger64 getTotalBytesTransferred()
    {
        return this.mTotalBytesTransferred;
    }

    public UnsignedInteger64 getReadIOs()
    {
        return this.mReadIOs;
    }

    public UnsignedInteger64 getWriteIOs()
    {
        return this.mWriteIOs;
    }

    public UnsignedInteger64 getOtherIOs()
    {
        return this.mOtherIOs;
    }

    public UnsignedInteger16 getAverageReadResponseTime()
    {
        return this.mAverageReadResponseTime;
    }

    public UnsignedInteger16 getAverageWriteResponseTime()
    {
        return this.mAverageWriteResponseTime;
    }

    public UnsignedInteger64 getBytesReadPerSec()
    {
        return this.mBytesReadPerSec;
    }

    public UnsignedInteger64 getBytesWrittenPerSec()
    {
        return this.mBytesWrittenPerSec;
    }

    public UnsignedInteger64 getBytesRead()
    {
        return this.mBytesRead;
    }

    public UnsignedInteger64 getBytesWritten()
    {
        return this.mBytesWritten;
    }

    public UnsignedInteger64 getReadRequestsProcessedPerSec()
    {
        return this.mReadRequestsProcessedPerSec;
    }

    public UnsignedInteger64 getWriteRequestsProcessedPerSec()
    {
        return this.mWriteRequestsProcessedPerSec;
    }

    /**
     * Stores the reference as given; null is accepted and later returned by the getter.
     */
    public void setInstanceID(String instanceID)
    {
        this.mInstanceID = instanceID;
    }

    public void setElementName(String elementName)
    {
        this.mElementName = elementName;
    }

    public void setStatisticTime(CIMDateTime statisticTime)
    {
        this.mStatisticTime = statisticTime;
    }

    /**
     * Takes an int rather than a string; UnsignedInteger16 throws NumberFormatException for values
     * outside 0 to 65535, for example -1 or 70000.
     */
    public void setElementType(int elementType)
    {
        this.mElementType = new UnsignedInteger16(elementType);
    }

    public void setOtherElementTypeDescription(String otherElementTypeDescription)
    {
        this.mOtherElementTypeDescription = otherElementTypeDescription;
    }

    /**
     * Parses a decimal string; text such as 12a or a value above 2^64 - 1 makes UnsignedInteger64
     * throw NumberFormatException before the assignment, leaving the old value in place.
     */
    public void setTotalIOs(String totalIOs)
    {
        this.mTotalIOs = new UnsignedInteger64(totalIOs);
    }

    public void setTotalBytesTransferred(String totalBytesTransferred)
    {
        this.mTotalBytesTransferred = new UnsignedInteger64(totalBytesTransferred);
    }

    public void setReadIOs(String readIOs)
    {
        this.mReadIOs = new UnsignedInteger64(readIOs);
    }

    public void setWriteIOs(String writeIOs)
    {
        this.mWriteIOs = new UnsignedInteger64(writeIOs);
    }

    public void setOtherIOs(String otherIOs)
    {
        this.mOtherIOs = new UnsignedInteger64(otherIOs);
    }

    /**
     * Parses into 16 bits, so a string such as 70000 fails here even though the same text would be
     * accepted by the 64-bit setters.
     */
    public void setAverageReadResponseTime(String averageReadResponseTime)
    {
        this.mAverageReadResponseTime = new UnsignedInteger16(averageReadResponseTime);
    }

    public void setAverageWriteResponseTime(String averageWriteResponseTime)
    {
        this.mAverageWriteResponseTime = new UnsignedInteger16(averageWriteResponseTime);
    }

    public void setBytesReadPerSec(String bytesReadPerSec)
    {
        this.mBytesReadPerSec = new UnsignedInteger64(bytesReadPerSec);
    }

    public void setBytesWrittenPerSec(String bytesWrittenPerSec)
    {
        this.mBytesWrittenPerSec = new UnsignedInteger64(bytesWrittenPerSec);
    }

    public void setBytesRead(String bytesRead)
    {
        this.mBytesRead = new UnsignedInteger64(bytesRead);
    }

    public void setBytesWritten(String bytesWritten)
    {
        this.mBytesWritten = new UnsignedInteger64(bytesWritten);
    }

    public void setReadRequestsProcessedPerSec(String readRequestsProcessedPerSec)
    {
        this.mReadRequestsProcessedPerSec = new UnsignedInteger64(readRequestsProcessedPerSec);
    }

    public void setWriteRequestsProcessedPerSec(String writeRequestsProcessedPerSec)
    {
        this.mWriteRequestsProcessedPerSec = new UnsignedInteger64(writeRequestsProcessedPerSec);
    }
}
