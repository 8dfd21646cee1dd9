package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.common.BaseData;

/**
 * Plain holder for one SELSARIO_LogicalFile instance. The CS fields identify the system, the FS
 * fields the file system, and CreationClassName and Name the file itself. Every field stays null
 * until its setter runs. Setters store their argument as given, without any checks.
 */
public class LogicalFileData extends BaseData {

    protected String mCSCreationClassName;
    protected String mCSName;
    protected String mFSCreationClassName;
    protected String mFSName;
    protected String mCreationClassName;
    protected String mName;

    protected String mElementName;

    public LogicalFileData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getCSCreationClassName() {
        return mCSCreationClassName;
    }

    public String getCSName() {
        return mCSName;
    }

    public String getFSCreationClassName() {
        return mFSCreationClassName;
    }

    public String getFSName() {
        return mFSName;
    }

    public String getCreationClassName() {
        return mCreationClassName;
    }

    public String getName() {
        return mName;
    }

    public String getElementName() {
        return mElementName;
    }

    public void setCSCreationClassName(String cSCreationClassName) {
        this.mCSCreationClassName = cSCreationClassName;
    }

    public void setCSName(String cSName) {
        this.mCSName = cSName;
    }

    public void setFSCreationClassName(String fSCreationClassName) {
        this.mFSCreationClassName = fSCreationClassName;
    }

    public void setFSName(String fSName) {
        this.mFSName = fSName;
    }

    public void setCreationClassName(String creationClassName) {
        this.mCreationClassName = creationClassName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setElementName(String elementName) {
        this.mElementName = elementName;
    }

}
