/*
 * Carries four string values for one replication service instance; each setter stores its argument
 * and the matching getter returns it unchanged.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseData;

public class ReplicationServiceData extends BaseData {

    private String mSystemCreationClassName;
    private String mSystemName;
    private String mCreationClassName;
    private String mName;

    /**
     * The property list goes straight to BaseData; no field is set here, so every getter returns
     * null until its setter runs.
     */
    public ReplicationServiceData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getSystemCreationClassName() {
        return mSystemCreationClassName;
    }

    public String getSystemName() {
        return mSystemName;
    }

    public String getCreationClassName() {
        return mCreationClassName;
    }

    public String getName() {
        return mName;
    }


    /**
     * Overwrites any earlier value without checks, so null or empty input is kept as given.
     */
    public void SetSystemCreationClassName(String systemCreationName) {
        this.mSystemCreationClassName = systemCreationName;
    }

    public void SetSystemName(String systemName) {
        this.mSystemName = systemName;
    }

    public void SetCreationClassName(String creationClassName) {
        this.mCreationClassName = creationClassName;
    }

    public void SetName(String name) {
        this.mName = name;
    }


}
