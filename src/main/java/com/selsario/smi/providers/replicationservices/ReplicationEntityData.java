/*
 * Holds the values of one SELSARIO_ReplicationEntity instance. Setters take primitives and box
 * them, int into UnsignedInteger16 and boolean into Boolean, so a getter returns null for any
 * value that was never set.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class ReplicationEntityData extends BaseData {
    private String mInstanceID;
    private UnsignedInteger16 mType;
    private String mEntityID;
    private String mOtherTypeDescription;
    /**
     * Boxed, so an unset flag reads as null rather than false.
     */
    private Boolean mPersistent;
    
    public ReplicationEntityData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getInstanceID() {
        return mInstanceID;
    }

    public UnsignedInteger16 getType() {
        return mType;
    }

    public String getEntityID() {
        return mEntityID;
    }

    public String getOtherTypeDescription() {
        return mOtherTypeDescription;
    }

    public Boolean getPersistent() {
        return mPersistent;
    }

    public void setInstanceID(String instanceID) {
        this.mInstanceID = instanceID;
    }

    /**
     * UnsignedInteger16 throws for values outside 0 to 65535, so an out-of-range type fails here
     * rather than later, when the instance is built.
     */
    public void setType(int type) {
        this.mType = new UnsignedInteger16(type);
    }

    public void setEntityID(String entityID) {
        this.mEntityID = entityID;
    }

    public void setOtherTypeDescription(String otherTypeDescription) {
        this.mOtherTypeDescription = otherTypeDescription;
    }

    public void setPersistent(boolean persistent) {
        this.mPersistent = persistent;
    }    
    
}
