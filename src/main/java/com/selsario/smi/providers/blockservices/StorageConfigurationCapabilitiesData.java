/*
 * Holds the capability values of one storage configuration record as CIM-typed fields, filled
 * through setters and read back through getters when an instance is built. The array setters take
 * plain int arrays and convert each element into a newly allocated UnsignedInteger16 array, so
 * callers can pass enum-derived ints directly. The property list given at construction is handed
 * to BaseData, and no setter or getter here reads it.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class StorageConfigurationCapabilitiesData  extends BaseData {

	private String                      mInstanceID;
	private String                      mElementName;
	/**
	 * The seven UnsignedInteger16 array fields stay null until their setter receives a non-null
	 * array. Getters return the stored array itself, so a caller that changes an element changes
	 * this object.
	 */
	private UnsignedInteger16[]         mSupportedStoragePoolFeatures;
	private UnsignedInteger16[]         mSupportedSynchronousActions;
	private UnsignedInteger16[]         mSupportedStorageElementTypes;
	private UnsignedInteger16[]         mSupportedAsynchronousActions;
	private UnsignedInteger16[]         mSupportedStorageElementFeatures;
	private UnsignedInteger16[]         mSupportedCopyTypes;
	private UnsignedInteger16[]         mInitialReplicationState;
	/**
	 * False when the setter is never called.
	 */
	private boolean 					mThinProvisionedClientSettableReserve;
	/**
	 * Null until set; getProperties in the provider passes this value straight through as the
	 * UINT64 property.
	 */
	private UnsignedInteger64 			mThinProvisionedDefaultReserve;
	
	/**
	 * Constructor.
	 * 
	 * @param pPropertyList
	 *            List of properties which the caller wants.
	 */
	public StorageConfigurationCapabilitiesData(String[] pPropertyList) {
		super(pPropertyList);
	}

	public String getInstanceID() {
		return mInstanceID;
	}

	public String getElementName() {
		return mElementName;
	}

	public UnsignedInteger16[] getSupportedStoragePoolFeatures() {
		return mSupportedStoragePoolFeatures;
	}

	public UnsignedInteger16[] getSupportedSynchronousActions() {
		return mSupportedSynchronousActions;
	}

	public UnsignedInteger16[] getSupportedStorageElementTypes() {
		return mSupportedStorageElementTypes;
	}

	public UnsignedInteger16[] getSupportedAsynchronousActions() {
		return mSupportedAsynchronousActions;
	}

	public UnsignedInteger16[] getSupportedStorageElementFeatures() {
		return mSupportedStorageElementFeatures;
	}

	/**
	 * Returns mSupportedCopyTypes; the provider reads the copy types through this getter.
	 */
	public UnsignedInteger16[] getSupportedSupportedCopyTypes() {
		return mSupportedCopyTypes;
	}

	public UnsignedInteger16[] getInitialReplicationState() {
		return mInitialReplicationState;
	}

	public boolean getThinProvisionedClientSettableReserve() {
		return mThinProvisionedClientSettableReserve;
	}

	public UnsignedInteger64 getThinProvisionedDefaultReserve() {
		return mThinProvisionedDefaultReserve;
	}
	
	public void setInstanceID(String instanceID) {
		mInstanceID = instanceID;
	}

	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}

	/**
	 * A null argument is ignored and the previous array, or null, is kept; an empty array stores
	 * an empty array. Each int goes through the UnsignedInteger16 constructor, which accepts only
	 * 0 to 65535, so {5, 7} becomes a two-element array while {-1} throws a NumberFormatException.
	 */
	public void setSupportedAsynchronousActions(int[] asyncActionsIn) {
		if (null != asyncActionsIn) {
			mSupportedAsynchronousActions = new UnsignedInteger16[asyncActionsIn.length];
			for (int i = 0; i < asyncActionsIn.length; i++)
				mSupportedAsynchronousActions[i] = new UnsignedInteger16(asyncActionsIn[i]);
		}
	}

	/**
	 * Follows the same null rule and per-element conversion as setSupportedAsynchronousActions.
	 */
	public void setSupportedStorageElementFeatures(int[] elFeaturesIn) {
		if (null != elFeaturesIn) {
			mSupportedStorageElementFeatures = new UnsignedInteger16[elFeaturesIn.length];
			for (int i = 0; i < elFeaturesIn.length; i++)
				mSupportedStorageElementFeatures[i] = new UnsignedInteger16(elFeaturesIn[i]);
		}
	}

	/**
	 * Follows the same null rule and conversion; the provider passes five element-type codes here.
	 */
	public void setSupportedStorageElementTypes(int[] elementsIn) {
		if (null != elementsIn) {
			mSupportedStorageElementTypes = new UnsignedInteger16[elementsIn.length];
			for (int i = 0; i < elementsIn.length; i++)
				mSupportedStorageElementTypes[i] = new UnsignedInteger16(elementsIn[i]);
		}
	}

	/**
	 * Follows the same null rule and conversion; the provider passes two pool-feature codes here.
	 */
	public void setSupportedStoragePoolFeatures(int[] featuresIn) {
		if (null != featuresIn) {
			mSupportedStoragePoolFeatures = new UnsignedInteger16[featuresIn.length];
			for (int i = 0; i < featuresIn.length; i++)
				mSupportedStoragePoolFeatures[i] = new UnsignedInteger16(featuresIn[i]);
		}
	}

	/**
	 * Follows the same null rule and conversion; the provider passes twelve action codes here.
	 */
	public void setSupportedSynchronousActions(int[] actionsIn) {
		if (null != actionsIn) {
			mSupportedSynchronousActions = new UnsignedInteger16[actionsIn.length];
			for (int i = 0; i < actionsIn.length; i++)
				mSupportedSynchronousActions[i] = new UnsignedInteger16(actionsIn[i]);
		}
	}
	
	/**
	 * Copy-type codes are converted like the other arrays, and a null argument leaves the field
	 * unchanged.
	 */
	public void setSupportedCopyTypes(int[] actionsIn) {
		if (null != actionsIn) {
			mSupportedCopyTypes = new UnsignedInteger16[actionsIn.length];
			for (int i = 0; i < actionsIn.length; i++)
				mSupportedCopyTypes[i] = new UnsignedInteger16(actionsIn[i]);
		}
	}

	/**
	 * Replication-state codes are converted like the other arrays, and a null argument leaves the
	 * field unchanged.
	 */
	public void setInitialReplicationState(int[] actionsIn) {
		if (null != actionsIn) {
			mInitialReplicationState = new UnsignedInteger16[actionsIn.length];
			for (int i = 0; i < actionsIn.length; i++)
				mInitialReplicationState[i] = new UnsignedInteger16(actionsIn[i]);
		}
	}

	public void setThinProvisionedClientSettableReserve(
			boolean thinProvisionedClientSettableReserve) {
		this.mThinProvisionedClientSettableReserve = thinProvisionedClientSettableReserve;
	}
	
	public void setThinProvisionedDefaultReserve(
			UnsignedInteger64 thinProvisionedDefaultReserve) {
		this.mThinProvisionedDefaultReserve = thinProvisionedDefaultReserve;
	}

}
