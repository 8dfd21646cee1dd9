/*
 * Holds the values for one file-system instance between enumeration and instance building.
 * LocalFSProvider fills it through the setters, then getKeys and getProperties read it back
 * through the getters. The numeric setters convert plain ints and decimal strings into the
 * unsigned CIM types that the property definitions expect.
 */
package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

/**
 * Values for one SELSARIO_LocalFS instance. Every field is null until its setter runs.
 */
public class LocalFSData extends BaseData {

    /**
     * These four strings are the instance's key, in the order getKeys emits them.
     */
    protected String mCSCreationClassName;
    protected String mCSName;
    protected String mCreationClassName;
    protected String mName;
    /**
     * The numeric fields use javax.cim unsigned types so they can go straight into UINT16 and
     * UINT64 properties.
     */
    protected UnsignedInteger16[] mOperationalStatus;
    protected UnsignedInteger16 mLocalAccessDefinitionRequired;
    protected String mPathNameSeparatorString;
    protected UnsignedInteger64 mNumberOfFiles;
    protected UnsignedInteger64 mFileSystemSize;
    protected UnsignedInteger64 mAvailableSpace;

    public LocalFSData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getCSCreationClassName() {
        return mCSCreationClassName;
    }

    public String getCSName() {
        return mCSName;
    }

    public String getCreationClassName() {
        return mCreationClassName;
    }

    public String getName() {
        return mName;
    }

    public UnsignedInteger16[] getOperationalStatus() {
        return mOperationalStatus;
    }

    public UnsignedInteger16 getLocalAccessDefinitionRequired() {
        return mLocalAccessDefinitionRequired;
    }

    public String getPathNameSeparatorString() {
        return mPathNameSeparatorString;
    }

    public UnsignedInteger64 getNumberOfFiles() {
        return mNumberOfFiles;
    }

    public UnsignedInteger64 getFileSystemSize() {
        return mFileSystemSize;
    }

    public UnsignedInteger64 getAvailableSpace() {
        return mAvailableSpace;
    }

    public void setCSCreationClassName(String cSCreationClassName) {
        this.mCSCreationClassName = cSCreationClassName;
    }

    public void setCSName(String cSName) {
        this.mCSName = cSName;
    }

    public void setCreationClassName(String creationClassName) {
        this.mCreationClassName = creationClassName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * A null argument leaves the field as it was. Otherwise each int is wrapped one by one, so {0}
     * becomes a one-element UnsignedInteger16 array.
     */
    public void setOperationalStatus(int[] operationalStatus) {
        if (null != operationalStatus) {
            this.mOperationalStatus = new UnsignedInteger16[operationalStatus.length];
            for (int i = 0; i < operationalStatus.length; i++) {
                this.mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
            }
        }
    }

    /**
     * Values outside the unsigned 16-bit range are rejected by the UnsignedInteger16 constructor
     * with an exception.
     */
    public void setLocalAccessDefinitionRequired(int localAccessDefinitionRequired) {
        this.mLocalAccessDefinitionRequired = new UnsignedInteger16(localAccessDefinitionRequired);
    }

    public void setPathNameSeparatorString(String pathNameSeparatorString) {
        this.mPathNameSeparatorString = pathNameSeparatorString;
    }

    /**
     * The argument is parsed as a decimal string, for example "0". A non-numeric or negative
     * string makes the UnsignedInteger64 constructor throw.
     */
    public void setNumberOfFiles(String s) {
        this.mNumberOfFiles = new UnsignedInteger64(s);
    }

    /**
     * Same parsing and rejection rules as setNumberOfFiles; LocalFSProvider passes a long rendered
     * with String.valueOf.
     */
    public void setFileSystemSize(String s) {
        this.mFileSystemSize = new UnsignedInteger64(s);
    }

    public void setAvailableSpace(String s) {
        this.mAvailableSpace = new UnsignedInteger64(s);
    }

}
