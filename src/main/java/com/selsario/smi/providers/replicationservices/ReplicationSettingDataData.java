/*
 * Holds the property values of one replication setting data instance, passing the requested
 * property list on to BaseData. Numeric settings are kept as CIM unsigned types: setters take
 * plain ints, or a string for the 64-bit block count, and wrap them, while getters return the
 * stored objects as they are. Nothing here fills the fields, so every value comes from whoever
 * calls the setters.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.CIMDateTime;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class ReplicationSettingDataData extends BaseData
{
	/**
	 * Each wrapper field stays null until its setter runs, so callers reading a getter must allow
	 * for null. The two boolean flags default to false when never set.
	 */
	protected String mInstanceID;
	protected String mElementName;
	protected UnsignedInteger16 mPairing;
	protected UnsignedInteger16 mUnequalGroupsAction;
	protected UnsignedInteger16 mDesiredCopyMethodology;
	protected UnsignedInteger16 mTargetElementSupplier;
	protected UnsignedInteger16 mThinProvisioningPolicy;
	protected boolean mConsistentPointInTime;
	protected CIMDateTime mDeltaUpdateInterval;
	protected UnsignedInteger16 mMultihop;
	protected UnsignedInteger16 mOnGroupOrListError;
	protected UnsignedInteger16 mCopyPriority;
	protected boolean mFailedCopyStopsHostIO;
	protected UnsignedInteger16 mCopyRecoveryMode;
	protected UnsignedInteger16 mUnequalListsAction;
	protected UnsignedInteger64 mDeltaUpdateBlocks;
	protected UnsignedInteger16 mReadOnly;

	/**
	 * The property list is only handed to BaseData; no field is set here.
	 */
	public ReplicationSettingDataData(String[] pPropertyList)
	{
		super(pPropertyList);
	}

	public String getInstanceID()
	{
		return (mInstanceID);
	}

	public String getElementName()
	{
		return (mElementName);
	}

	public UnsignedInteger16 getPairing()
	{
		return (mPairing);
	}

	public UnsignedInteger16 getUnequalGroupsAction()
	{
		return (mUnequalGroupsAction);
	}

	public UnsignedInteger16 getDesiredCopyMethodology()
	{
		return (mDesiredCopyMethodology);
	}

	public UnsignedInteger16 getTargetElementSupplier()
	{
		return (mTargetElementSupplier);
	}

	public UnsignedInteger16 getThinProvisioningPolicy()
	{
		return (mThinProvisioningPolicy);
	}

	/**
	 * Returns false when the flag was never set, which cannot be told apart from an explicit
	 * false.
	 */
	public boolean getConsistentPointInTime()
	{
		return (mConsistentPointInTime);
	}

	public CIMDateTime getDeltaUpdateInterval()
	{
		return (mDeltaUpdateInterval);
	}

	public UnsignedInteger16 getMultihop()
	{
		return (mMultihop);
	}

	public UnsignedInteger16 getOnGroupOrListError()
	{
		return (mOnGroupOrListError);
	}

	public UnsignedInteger16 getCopyPriority()
	{
		return (mCopyPriority);
	}

	public boolean getFailedCopyStopsHostIO()
	{
		return (mFailedCopyStopsHostIO);
	}

	public UnsignedInteger16 getCopyRecoveryMode()
	{
		return (mCopyRecoveryMode);
	}

	public UnsignedInteger16 getUnequalListsAction()
	{
		return (mUnequalListsAction);
	}

	public UnsignedInteger64 getDeltaUpdateBlocks()
	{
		return (mDeltaUpdateBlocks);
	}

	public UnsignedInteger16 getReadOnly()
	{
		return (mReadOnly);
	}

	public void setInstanceID(String instanceID)
	{
		this.mInstanceID = instanceID;
	}

	public void setElementName(String elementName)
	{
		this.mElementName = elementName;
	}

	/**
	 * Each int setter wraps its value in a new UnsignedInteger16, so values must lie in the
	 * unsigned 16-bit range of 0 to 65535.
	 */
	public void setPairing(int pairing)
	{
		this.mPairing = new UnsignedInteger16(pairing);
	}

	public void setUnequalGroupsAction(int unequalGroupsAction)
	{
		this.mUnequalGroupsAction = new UnsignedInteger16(unequalGroupsAction);
	}

	public void setDesiredCopyMethodology(int desiredCopyMethodology)
	{
		this.mDesiredCopyMethodology = new UnsignedInteger16(desiredCopyMethodology);
	}

	public void setTargetElementSupplier(int targetElementSupplier)
	{
		this.mTargetElementSupplier = new UnsignedInteger16(targetElementSupplier);
	}

	public void setThinProvisioningPolicy(int thinProvisioningPolicy)
	{
		this.mThinProvisioningPolicy = new UnsignedInteger16(thinProvisioningPolicy);
	}

	public void setConsistentPointInTime(boolean consistentPointInTime)
	{
		this.mConsistentPointInTime = consistentPointInTime;
	}

	/**
	 * Stores the given object itself, so passing null clears the interval.
	 */
	public void setDeltaUpdateInterval(CIMDateTime deltaUpdateInterval)
	{
		this.mDeltaUpdateInterval = deltaUpdateInterval;
	}

	public void setMultihop(int multihop)
	{
		this.mMultihop = new UnsignedInteger16(multihop);
	}

	public void setOnGroupOrListError(int onGroupOrListError)
	{
		this.mOnGroupOrListError = new UnsignedInteger16(onGroupOrListError);
	}

	public void setCopyPriority(int copyPriority)
	{
		this.mCopyPriority = new UnsignedInteger16(copyPriority);
	}

	public void setFailedCopyStopsHostIO(boolean failedCopyStopsHostIO)
	{
		this.mFailedCopyStopsHostIO = failedCopyStopsHostIO;
	}

	public void setCopyRecoveryMode(int copyRecoveryMode)
	{
		this.mCopyRecoveryMode = new UnsignedInteger16(copyRecoveryMode);
	}

	public void setUnequalListsAction(int unequalListsAction)
	{
		this.mUnequalListsAction = new UnsignedInteger16(unequalListsAction);
	}

	/**
	 * Takes a decimal string so that counts above Long.MAX_VALUE, up to the unsigned 64-bit
	 * maximum, can be stored; the string is parsed when the setter runs.
	 */
	public void setDeltaUpdateBlocks(String deltaUpdateBlocks)
	{
		this.mDeltaUpdateBlocks = new UnsignedInteger64(deltaUpdateBlocks);
	}

	public void setReadOnly(int readOnly)
	{
		this.mReadOnly = new UnsignedInteger16(readOnly);
	}
}
