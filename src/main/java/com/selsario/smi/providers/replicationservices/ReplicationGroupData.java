/*
 * Holds the InstanceID and four flags of one SELSARIO_ReplicationGroup instance. The setters box
 * primitive booleans into the Boolean fields, so a flag that was never set reads as null rather
 * than false.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseData;

public class ReplicationGroupData extends BaseData {

    private String mInstanceID;
    /**
     * These wrappers stay null until set, and ReplicationGroupProvider passes that null on
     * unchanged as the property value.
     */
    private Boolean mPersistent;
    private Boolean mDeleteOnEmptyElement;
    private Boolean mDeleteOnUnassociated;
    private Boolean mConsistentPointInTime;

    public ReplicationGroupData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getInstanceID() {
        return mInstanceID;
    }

    public Boolean getPersistent() {
        return mPersistent;
    }

    public Boolean getDeleteOnEmptyElement() {
        return mDeleteOnEmptyElement;
    }

    public Boolean getDeleteOnUnassociated() {
        return mDeleteOnUnassociated;
    }

    public Boolean getConsistentPointInTime() {
        return mConsistentPointInTime;
    }

    public void setInstanceID(String instanceID) {
        this.mInstanceID = instanceID;
    }

    /**
     * Each boolean setter autoboxes, so once it has run, the getter for that flag no longer
     * returns null.
     */
    public void setPersistent(boolean persistent) {
        this.mPersistent = persistent;
    }

    public void setDeleteOnEmptyElement(boolean deleteOnEmptyElement) {
        this.mDeleteOnEmptyElement = deleteOnEmptyElement;
    }

    public void setDeleteOnUnassociated(boolean deleteOnUnassociated) {
        this.mDeleteOnUnassociated = deleteOnUnassociated;
    }

    public void setConsistentPointInTime(boolean consistentPointInTime) {
        this.mConsistentPointInTime = consistentPointInTime;
    }
}
