/*
 * Holds the InstanceID, the ElementName and four UnsignedInteger16 arrays of one capabilities
 * record. Each array has two setters: one stores a given UnsignedInteger16 array as it is, and the
 * other converts an int array element by element. Getters return the stored array itself, so any
 * change made through it shows up in later reads.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class ReplicationServiceCapabilitiesData extends BaseData {
    private String mInstanceID;
    private String mElementName;
    /**
     * Each of these four arrays is null until a setter runs, and a null array stays distinct from
     * an empty one.
     */
    private UnsignedInteger16[] mSupportedReplicationTypes;
    private UnsignedInteger16[] mSupportedStorageObjects;
    private UnsignedInteger16[] mSupportedAsynchronousActions;
    private UnsignedInteger16[] mSupportedSynchronousActions;

    public ReplicationServiceCapabilitiesData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getInstanceID() {
        return mInstanceID;
    }

    public String getElementName() {
        return mElementName;
    }

    public UnsignedInteger16[] getSupportedReplicationTypes() {
        return mSupportedReplicationTypes;
    }

    public UnsignedInteger16[] getSupportedStorageObjects() {
        return mSupportedStorageObjects;
    }

    public UnsignedInteger16[] getSupportedAsynchronousActions() {
        return mSupportedAsynchronousActions;
    }

    public UnsignedInteger16[] getSupportedSynchronousActions() {
        return mSupportedSynchronousActions;
    }

    public void setInstanceID(String mInstanceID) {
        this.mInstanceID = mInstanceID;
    }

    public void setElementName(String mElementName) {
        this.mElementName = mElementName;
    }

    /**
     * Stores the caller's array reference without copying it, so a later write by the caller to
     * that array changes what the getter returns.
     */
    public void setSupportedReplicationTypes(UnsignedInteger16[] supportedReplicationTypes) {
        this.mSupportedReplicationTypes = supportedReplicationTypes;
    }
    
    /**
     * Null input sets the field to null, and an empty array yields an empty UnsignedInteger16
     * array. For {2, 70000}, the field is replaced by a new two-slot array and slot 0 gets 2.
     * UnsignedInteger16 then throws on 70000, and slot 1 stays null.
     */
    public void setSupportedReplicationTypes(int[] supportedReplicationTypes) {
        
        if(supportedReplicationTypes != null) {
            // The field points at the new array before the loop fills it, which is why a throw
            // partway through leaves a partly filled array stored.
            this.mSupportedReplicationTypes = new UnsignedInteger16[supportedReplicationTypes.length];
            for(int i=0; i<supportedReplicationTypes.length; i++) {
                this.mSupportedReplicationTypes[i] = new UnsignedInteger16(supportedReplicationTypes[i]);
            }
        } else {
            this.mSupportedReplicationTypes = null;
        }
    }

    public void setSupportedStorageObjects(UnsignedInteger16[] supportedStorageObjects) {
        this.mSupportedStorageObjects = supportedStorageObjects;
    }
    
     /**
      * Uses the same conversion as the replication types overload, with the same outcomes for
      * null, empty and out-of-range input.
      */
     public void setSupportedStorageObjects(int[] supportedStorageObjects) {
        
        if(supportedStorageObjects != null) {
            this.mSupportedStorageObjects = new UnsignedInteger16[supportedStorageObjects.length];
            for(int i=0; i<supportedStorageObjects.length; i++) {
                this.mSupportedStorageObjects[i] = new UnsignedInteger16(supportedStorageObjects[i]);
            }
        } else {
            this.mSupportedStorageObjects = null;
        }
    }

    public void setSupportedAsynchronousActions(UnsignedInteger16[] supportedAsynchronousActions) {
        this.mSupportedAsynchronousActions = supportedAsynchronousActions;
    }
    
    /**
     * Uses the same conversion and failure behavior as the other int overloads.
     */
    public void setSupportedAsynchronousActions(int[] supportedAsynchronousActions) {
        
        if(supportedAsynchronousActions != null) {
            this.mSupportedAsynchronousActions = new UnsignedInteger16[supportedAsynchronousActions.length];
            for(int i=0; i<supportedAsynchronousActions.length; i++) {
                this.mSupportedAsynchronousActions[i] = new UnsignedInteger16(supportedAsynchronousActions[i]);
            }
        } else {
            this.mSupportedAsynchronousActions = null;
        }
    }

    public void setSupportedSynchronousActions(UnsignedInteger16[] supportedSynchronousActions) {
        this.mSupportedSynchronousActions = supportedSynchronousActions;
    }   
    
    /**
     * Like the other int overloads, stores the new array before filling it, so a throw leaves
     * earlier elements converted and later ones null.
     */
    public void setSupportedSynchronousActions(int[] supportedSynchronousActions) {
        
        if(supportedSynchronousActions != null) {
            this.mSupportedSynchronousActions = new UnsignedInteger16[supportedSynchronousActions.length];
            for(int i=0; i<supportedSynchronousActions.length; i++) {
                this.mSupportedSynchronousActions[i] = new UnsignedInteger16(supportedSynchronousActions[i]);
            }
        } else {
            this.mSupportedSynchronousActions = null;
        }
    } 
    
}
