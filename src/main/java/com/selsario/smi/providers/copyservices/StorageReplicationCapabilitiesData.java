/*
 * Holds the property values of one replication-capabilities instance as plain fields with getters
 * and setters. Each numeric property has two setters. One stores an UnsignedInteger16, or an array
 * of them, as given. The other takes an int or int[] and wraps each value in a new
 * UnsignedInteger16. The property list given at construction is passed to BaseData.
 */
package com.selsario.smi.providers.copyservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Data holder for the properties of a storage replication capabilities instance.
 */
public class StorageReplicationCapabilitiesData extends BaseData 
{
    private String instanceID;
    
    /**
     * Fields that are never set stay null; nothing here supplies defaults.
     */
    private UnsignedInteger16 supportedSynchronizationType;
    
    /**
     * Arrays passed to the UnsignedInteger16[] setters are stored as the same reference, and the
     * getters return that same array, so later changes by either side show through this object.
     */
    private UnsignedInteger16[] supportedAsynchronousActions;
    
    private UnsignedInteger16[] supportedSynchronousActions;
    
    private UnsignedInteger16 initialReplicationState;
    
    private UnsignedInteger16[] supportedModifyOperations;
    
    private UnsignedInteger16 replicaHostAccessibility;
    
    private UnsignedInteger16[] hostAccessibleState;
    
    private UnsignedInteger16 maximumReplicasPerSource;
    
    private String elementName;


	public String getInstanceID() {
		return this.instanceID;
	}
	public UnsignedInteger16 getSupportedSynchronizationType() {
		return this.supportedSynchronizationType;
	}
	public UnsignedInteger16[] getSupportedAsynchronousActions() {
		return this.supportedAsynchronousActions;
	}
	public UnsignedInteger16[] getSupportedSynchronousActions() {
		return this.supportedSynchronousActions;
	}
	public UnsignedInteger16 getInitialReplicationState() {
		return this.initialReplicationState;
	}
	public UnsignedInteger16[] getSupportedModifyOperations() {
		return this.supportedModifyOperations;
	}
	public UnsignedInteger16 getReplicaHostAccessibility() {
		return this.replicaHostAccessibility;
	}
	public UnsignedInteger16[] getHostAccessibleState() {
		return this.hostAccessibleState;
	}
	public UnsignedInteger16 getMaximumReplicasPerSource() {
		return this.maximumReplicasPerSource;
	}
	public String getElementName() {
		return this.elementName;
	}
	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}
	public void setSupportedSynchronizationType(UnsignedInteger16 supportedSynchronizationType) {
		this.supportedSynchronizationType = supportedSynchronizationType;
	}
	/**
	 * The int overloads depend on the UnsignedInteger16 constructor, which rejects values outside
	 * 0 to 65535 with a NumberFormatException. For example, 7 is stored as UnsignedInteger16 7,
	 * while -1 throws and leaves the field unchanged.
	 */
	public void setSupportedSynchronizationType(int supportedSynchronizationType) {
		this.supportedSynchronizationType = new UnsignedInteger16(supportedSynchronizationType);
	}
	public void setSupportedAsynchronousActions(UnsignedInteger16[] supportedAsynchronousActions) {
		this.supportedAsynchronousActions = supportedAsynchronousActions;
	}
	/**
	 * Builds a new UnsignedInteger16 array of the same length, one element at a time: {2, 3}
	 * becomes [2, 3], and an empty array gives an empty one.
	 */
	public void setSupportedAsynchronousActions(int[] supportedAsynchronousActions) {
		// A null int array leaves the field as it was, whereas passing null to the
		// UnsignedInteger16[] overload sets the field to null.
		if(null != supportedAsynchronousActions) {
			this.supportedAsynchronousActions = new UnsignedInteger16[supportedAsynchronousActions.length];
			// If an element is out of range, the constructor throws partway through. By then the
			// field already points at the new, partly filled array, with null in the slots not yet
			// filled.
			for (int i = 0; i < supportedAsynchronousActions.length; i++) {
				this.supportedAsynchronousActions[i] = new UnsignedInteger16(supportedAsynchronousActions[i]);
			}
		}
	}
	public void setSupportedSynchronousActions(UnsignedInteger16[] supportedSynchronousActions) {
		this.supportedSynchronousActions = supportedSynchronousActions;
	}
	/**
	 * Same conversion, null handling and partial-fill behaviour as the asynchronous-actions int
	 * setter.
	 */
	public void setSupportedSynchronousActions(int[] supportedSynchronousActions) {
		if(null != supportedSynchronousActions) {
			this.supportedSynchronousActions = new UnsignedInteger16[supportedSynchronousActions.length];
			for (int i = 0; i < supportedSynchronousActions.length; i++) {
				this.supportedSynchronousActions[i] = new UnsignedInteger16(supportedSynchronousActions[i]);
			}
		}
	}
	public void setInitialReplicationState(UnsignedInteger16 initialReplicationState) {
		this.initialReplicationState = initialReplicationState;
	}
	public void setInitialReplicationState(int initialReplicationState) {
		this.initialReplicationState = new UnsignedInteger16(initialReplicationState);
	}
	public void setSupportedModifyOperations(UnsignedInteger16[] supportedModifyOperations) {
		this.supportedModifyOperations = supportedModifyOperations;
	}
	public void setSupportedModifyOperations(int[] supportedModifyOperations) {
		if(null != supportedModifyOperations) {
			this.supportedModifyOperations = new UnsignedInteger16[supportedModifyOperations.length];
			for (int i = 0; i < supportedModifyOperations.length; i++) {
				this.supportedModifyOperations[i] = new UnsignedInteger16(supportedModifyOperations[i]);
			}
		}
	}
	public void setReplicaHostAccessibility(UnsignedInteger16 replicaHostAccessibility) {
		this.replicaHostAccessibility = replicaHostAccessibility;
	}
	public void setReplicaHostAccessibility(int replicaHostAccessibility) {
		this.replicaHostAccessibility = new UnsignedInteger16(replicaHostAccessibility);
	}
	public void setHostAccessibleState(UnsignedInteger16[] hostAccessibleState) {
		this.hostAccessibleState = hostAccessibleState;
	}
	/**
	 * As with the other int[] setters, null is ignored and each element is range-checked when it
	 * is wrapped.
	 */
	public void setHostAccessibleState(int[] hostAccessibleState) {
		if(null != hostAccessibleState) {
			this.hostAccessibleState = new UnsignedInteger16[hostAccessibleState.length];
			for (int i = 0; i < hostAccessibleState.length; i++) {
				this.hostAccessibleState[i] = new UnsignedInteger16(hostAccessibleState[i]);
			}
		}
	}
	public void setMaximumReplicasPerSource(UnsignedInteger16 maximumReplicasPerSource) {
		this.maximumReplicasPerSource = maximumReplicasPerSource;
	}
	public void setMaximumReplicasPerSource(int maximumReplicasPerSource) {
		this.maximumReplicasPerSource = new UnsignedInteger16(maximumReplicasPerSource);
	}
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	/**
	 * Only the property list is passed on; every field starts null until it is set.
	 */
	public StorageReplicationCapabilitiesData(String[] pPropertyList) {
		super(pPropertyList);
	}

}
