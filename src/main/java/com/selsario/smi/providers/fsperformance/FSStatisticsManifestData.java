/*
 * Holds the values of one manifest record: an identifier and name, an element type kept as an
 * unsigned 16-bit CIM value, an optional description, and one flag per statistic that says whether
 * that statistic is included. The provider fills an instance through the setters and then reads it
 * back through the getters to build each CIM property, so each getter pairs with one setter over
 * the same field. Nothing checks how the fields relate to each other; the class only stores what
 * it is given, apart from the range check made when the element type is converted.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class FSStatisticsManifestData extends BaseData {
    /**
     * Serves as the key of the generated instance; it stays null until setInstanceID is called,
     * and a null here is passed into the key property unchanged.
     */
    protected String mInstanceID;
    protected String mElementName;
    /**
     * Stored already converted, so the int passed to setElementType is range-checked once when it
     * is set rather than when the instance is built.
     */
    protected UnsignedInteger16 mElementType;
    /**
     * May be null; the provider sets it to null and that null becomes the property value.
     */
    protected String mOtherElementTypeDescription;
    /**
     * Each include flag defaults to false, so a flag that no setter call touches is reported as
     * false rather than causing a failure.
     */
    protected boolean mIncludeStatisticTime;
    protected boolean mIncludeTotalIOs;
    protected boolean mIncludeTotalBytesTransferred;
    protected boolean mIncludeReadIOs;
    protected boolean mIncludeWriteIOs;
    protected boolean mIncludeOtherIOs;
    protected boolean mIncludeMetadataReadIOs;
    protected boolean mIncludeMetadataWriteIOs;
    protected boolean mIncludeTotalIOTimeCounter;
    protected boolean mIncludeTotalIdleTimeCounter;
    protected boolean mIncludeReadIOTimeCounter;
    protected boolean mIncludeBytesRead;
    protected boolean mIncludeWriteIOTimeCounter;
    protected boolean mIncludeBytesWritten;
    protected boolean mIncludeMetadataBytesRead;
    protected boolean mIncludeMetadataBytesWritten;

    /**
     * Passes the requested property list to BaseData unchanged; every field declared here starts
     * as null or false.
     */
    public FSStatisticsManifestData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getInstanceID() {
        return mInstanceID;
    }

    public String getElementName() {
        return mElementName;
    }

    public UnsignedInteger16 getElementType() {
        return mElementType;
    }

    public String getOtherElementTypeDescription() {
        return mOtherElementTypeDescription;
    }

    public boolean getIncludeStatisticTime() {
        return mIncludeStatisticTime;
    }

    public boolean getIncludeTotalIOs() {
        return mIncludeTotalIOs;
    }

    public boolean getIncludeTotalBytesTransferred() {
        return mIncludeTotalBytesTransferred;
    }

    public boolean getIncludeReadIOs() {
        return mIncludeReadIOs;
    }

    public boolean getIncludeWriteIOs() {
        return mIncludeWriteIOs;
    }

    public boolean getIncludeOtherIOs() {
        return mIncludeOtherIOs;
    }

    public boolean getIncludeMetadataReadIOs() {
        return mIncludeMetadataReadIOs;
    }

    public boolean getIncludeMetadataWriteIOs() {
        return mIncludeMetadataWriteIOs;
    }

    public boolean getIncludeTotalIOTimeCounter() {
        return mIncludeTotalIOTimeCounter;
    }

    public boolean getIncludeTotalIdleTimeCounter() {
        return mIncludeTotalIdleTimeCounter;
    }

    public boolean getIncludeReadIOTimeCounter() {
        return mIncludeReadIOTimeCounter;
    }

    public boolean getIncludeBytesRead() {
        return mIncludeBytesRead;
    }

    public boolean getIncludeWriteIOTimeCounter() {
        return mIncludeWriteIOTimeCounter;
    }

    public boolean getIncludeBytesWritten() {
        return mIncludeBytesWritten;
    }

    public boolean getIncludeMetadataBytesRead() {
        return mIncludeMetadataBytesRead;
    }

    public boolean getIncludeMetadataBytesWritten() {
        return mIncludeMetadataBytesWritten;
    }

    public void setInstanceID(String instanceID) {
        this.mInstanceID = instanceID;
    }

    public void setElementName(String elementName) {
        this.mElementName = elementName;
    }

    /**
     * Wraps the int in UnsignedInteger16, which throws NumberFormatException outside 0 to 65535;
     * 103, for example, is stored as is, while -1 or 65536 fails the call before the assignment
     * and leaves the previous value in place.
     */
    public void setElementType(int elementType) {
        this.mElementType = new UnsignedInteger16(elementType);
    }

    public void setOtherElementTypeDescription(String otherElementTypeDescription) {
        this.mOtherElementTypeDescription = otherElementTypeDescription;
    }

    /**
     * The include setters only store the flag, so the order in which they are called does not
     * matter, because each writes its own field.
     */
    public void setIncludeStatisticTime(boolean includeStatisticTime) {
        this.mIncludeStatisticTime = includeStatisticTime;
    }

    public void setIncludeTotalIOs(boolean includeTotalIOs) {
        this.mIncludeTotalIOs = includeTotalIOs;
    }

    public void setIncludeTotalBytesTransferred(boolean includeTotalBytesTransferred) {
        this.mIncludeTotalBytesTransferred = includeTotalBytesTransferred;
    }

    public void setIncludeReadIOs(boolean includeReadIOs) {
        this.mIncludeReadIOs = includeReadIOs;
    }

    public void setIncludeWriteIOs(boolean includeWriteIOs) {
        this.mIncludeWriteIOs = includeWriteIOs;
    }

    public void setIncludeOtherIOs(boolean includeOtherIOs) {
        this.mIncludeOtherIOs = includeOtherIOs;
    }

    public void setIncludeMetadataReadIOs(boolean includeMetadataReadIOs) {
        this.mIncludeMetadataReadIOs = includeMetadataReadIOs;
    }

    public void setIncludeMetadataWriteIOs(boolean includeMetadataWriteIOs) {
        this.mIncludeMetadataWriteIOs = includeMetadataWriteIOs;
    }

    public void setIncludeTotalIOTimeCounter(boolean includeTotalIOTimeCounter) {
        this.mIncludeTotalIOTimeCounter = includeTotalIOTimeCounter;
    }

    public void setIncludeTotalIdleTimeCounter(boolean includeTotalIdleTimeCounter) {
        this.mIncludeTotalIdleTimeCounter = includeTotalIdleTimeCounter;
    }

    public void setIncludeReadIOTimeCounter(boolean includeReadIOTimeCounter) {
        this.mIncludeReadIOTimeCounter = includeReadIOTimeCounter;
    }

    public void setIncludeBytesRead(boolean includeBytesRead) {
        this.mIncludeBytesRead = includeBytesRead;
    }

    public void setIncludeWriteIOTimeCounter(boolean includeWriteIOTimeCounter) {
        this.mIncludeWriteIOTimeCounter = includeWriteIOTimeCounter;
    }

    public void setIncludeBytesWritten(boolean includeBytesWritten) {
        this.mIncludeBytesWritten = includeBytesWritten;
    }

    public void setIncludeMetadataBytesRead(boolean includeMetadataBytesRead) {
        this.mIncludeMetadataBytesRead = includeMetadataBytesRead;
    }

    public void setIncludeMetadataBytesWritten(boolean includeMetadataBytesWritten) {
        this.mIncludeMetadataBytesWritten = includeMetadataBytesWritten;
    }

}
