package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;

/**
 * Holds the CIM properties of one storage volume. Every field starts null except
 * mThinlyProvisioned (true) and mReservedSpaceSize (zero).
 */
public class StorageVolumeData extends BaseData {
	private String mSystemCreationClassName;
	private String mSystemName;
	private String mCreationClassName;
	private String mDeviceID;
	private String mElementName;
	private String mName;
	private String[] mOtherIdentifyingInfo;
	private String[] mIdentifyingDescriptions;
	private UnsignedInteger16 mNameFormat;
	private UnsignedInteger16 mNameNamespace;
	private UnsignedInteger16[] mExtentStatus;
	private UnsignedInteger16[] mOperationalStatus;
	private UnsignedInteger64 mBlockSize;
	private UnsignedInteger64 mNumberOfBlocks;
	private UnsignedInteger64 mConsumableBlocks;
	private Boolean mIsBasedOnUnderlyingRedundancy;
	private Boolean mNoSinglePointOfFailure;
	private UnsignedInteger16 mDataRedundancy;
	private UnsignedInteger16 mPackageRedundancy;
	private UnsignedInteger8 mDeltaReservation;
	private Boolean mPrimordial;
	private String[] mExtentDiscriminator;
	private Boolean mCanDelete;
	private UnsignedInteger16 mHealthState;
	private UnsignedInteger16 mAccess;
	private UnsignedInteger64 mExtentStripeLength;
	/**
	 * A volume counts as thinly provisioned unless setThinlyProvisioned(false) is called.
	 */
	private boolean mThinlyProvisioned = true;
	private UnsignedInteger16 mUsage;

	private String mPoolID;
	/**
	 * Starts at zero so getReservedSpaceSize returns a value even if never set. It returns null
	 * only after setReservedSpaceSize(null).
	 */
	private UnsignedInteger64 mReservedSpaceSize = new UnsignedInteger64("0");

	/**
	 * @param propertyList
	 */
	public StorageVolumeData(String[] propertyList) {
		super(propertyList);
	}

	/**
	 * @return the blockSize
	 */
	public UnsignedInteger64 getBlockSize() {
		return mBlockSize;
	}

	/**
	 * @return the canDelete
	 */
	public Boolean getCanDelete() {
		return mCanDelete;
	}

	/**
	 * @return the consumableBlocks
	 */
	public UnsignedInteger64 getConsumableBlocks() {
		return mConsumableBlocks;
	}

	/**
	 * @return the creationClassName
	 */
	public String getCreationClassName() {
		return mCreationClassName;
	}

	/**
	 * @return the dataRedundancy
	 */
	public UnsignedInteger16 getDataRedundancy() {
		return mDataRedundancy;
	}

	/**
	 * @return the deltaReservation
	 */
	public UnsignedInteger8 getDeltaReservation() {
		return mDeltaReservation;
	}

	/**
	 * @return the deviceID
	 */
	public String getDeviceID() {
		return mDeviceID;
	}

	/**
	 * @return the elementName
	 */
	public String getElementName() {
		return mElementName;
	}

	/**
	 * @return the extentDiscriminator
	 */
	public String[] getExtentDiscriminator() {
		return mExtentDiscriminator;
	}

	/**
	 * @return the extentStatus
	 */
	public UnsignedInteger16[] getExtentStatus() {
		return mExtentStatus;
	}

	/**
	 * @return the healthState
	 */
	public UnsignedInteger16 getHealthState() {
		return mHealthState;
	}

	/**
	 * @return the identifyingDescriptions
	 */
	public String[] getIdentifyingDescriptions() {
		return mIdentifyingDescriptions;
	}

	/**
	 * @return the isBasedOnUnderlyingRedundancy
	 */
	public Boolean getIsBasedOnUnderlyingRedundancy() {
		return mIsBasedOnUnderlyingRedundancy;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the nameFormat
	 */
	public UnsignedInteger16 getNameFormat() {
		return mNameFormat;
	}

	/**
	 * @return the nameNamespace
	 */
	public UnsignedInteger16 getNameNamespace() {
		return mNameNamespace;
	}

	/**
	 * @return the noSinglePointOfFailure
	 */
	public Boolean getNoSinglePointOfFailure() {
		return mNoSinglePointOfFailure;
	}

	/**
	 * @return the numberOfBlocks
	 */
	public UnsignedInteger64 getNumberOfBlocks() {
		return mNumberOfBlocks;
	}

	/**
	 * @return the operationalStatus
	 */
	public UnsignedInteger16[] getOperationalStatus() {
		return mOperationalStatus;
	}

	/**
	 * @return the otherIdentifyingInfo
	 */
	public String[] getOtherIdentifyingInfo() {
		return mOtherIdentifyingInfo;
	}

	/**
	 * @return the packageRedundancy
	 */
	public UnsignedInteger16 getPackageRedundancy() {
		return mPackageRedundancy;
	}

	/**
	 * @return the mReservedSpaceSize
	 */
	public UnsignedInteger64 getReservedSpaceSize() {
		return mReservedSpaceSize;
	}

	/**
	 * @return the mThinlyProvisioned
	 */
	public boolean getThinlyProvisioned() {
		return mThinlyProvisioned;
    }
	
	/**
	 * @return the poolID
	 */
	public String getPoolID() {
		return mPoolID;
	}

	/**
	 * @return the primordial
	 */
	public Boolean getPrimordial() {
		return mPrimordial;
	}

	/**
	 * @return the systemCreationClassName
	 */
	public String getSystemCreationClassName() {
		return mSystemCreationClassName;
	}

	/**
	 * @return the mAccess
	 */
	public UnsignedInteger16 getAccess() {
		return mAccess;
	}

	/**
	 * @return the mExtentStripeLength
	 */
	public UnsignedInteger64 getExtentStripeLength() {
		return mExtentStripeLength;
	}

	/**
	 * @return the mUsage
	 */
	public UnsignedInteger16 getUsage() {
		return mUsage;
	}
	
	/**
	 * @return the systemName
	 */
	public String getSystemName() {
		return mSystemName;
	}

	/**
	 * @param blockSize
	 *            the blockSize to set
	 */
	public void setBlockSize(String blockSize) {
		// The String setters parse their argument. Non-numeric text or a value outside 0..2^64-1
		// makes the UnsignedInteger64 constructor throw.
		this.mBlockSize = new UnsignedInteger64(blockSize);
	}

	/**
	 * @param canDelete
	 *            the canDelete to set
	 */
	public void setCanDelete(Boolean canDelete) {
		this.mCanDelete = canDelete;
	}

	/**
	 * @param consumableBlocks
	 *            the consumableBlocks to set
	 */
	public void setConsumableBlocks(String consumableBlocks) {
		this.mConsumableBlocks = new UnsignedInteger64(consumableBlocks);
	}

	/**
	 * @param creationClassName
	 *            the creationClassName to set
	 */
	public void setCreationClassName(String creationClassName) {
		this.mCreationClassName = creationClassName;
	}

	/**
	 * @param dataRedundancy
	 *            the dataRedundancy to set
	 */
	public void setDataRedundancy(int dataRedundancy) {
		// The int setters accept only 0..65535. Anything else makes the UnsignedInteger16
		// constructor throw.
		this.mDataRedundancy = new UnsignedInteger16(dataRedundancy);
	}

	/**
	 * @param deltaReservation
	 *            the deltaReservation to set
	 */
	public void setDeltaReservation(String deltaReservation) {
		// The text must parse to 0..255, the UnsignedInteger8 range.
		this.mDeltaReservation = new UnsignedInteger8(deltaReservation);
	}

	/**
	 * @param deviceID
	 *            the deviceID to set
	 */
	public void setDeviceID(String deviceID) {
		this.mDeviceID = deviceID;
	}

	/**
	 * @param elementName
	 *            the elementName to set
	 */
	public void setElementName(String elementName) {
		this.mElementName = elementName;
	}

	/**
	 * @param extentDiscriminator
	 *            the extentDiscriminator to set
	 */
	public void setExtentDiscriminator(String[] extentDiscriminator) {
		// The array is kept by reference, so later changes by the caller show through here.
		this.mExtentDiscriminator = extentDiscriminator;
	}

	/**
	 * @param extentStatusIn
	 *            the extentStatus to set
	 */
	public void setExtentStatus(int[] extentStatusIn) {
		{
			// A null argument leaves the previous status in place. The Integer[] overload clears
			// it instead. Each element must be within 0..65535.
			if (null != extentStatusIn) {
				mExtentStatus = new UnsignedInteger16[extentStatusIn.length];
				for (int i = 0; i < extentStatusIn.length; ++i) {
					mExtentStatus[i] = new UnsignedInteger16(extentStatusIn[i]);
				}
			}
		}
	}

	/**
	 * @param extentStatusIn
	 *            the extentStatus to set
	 */
	public void setExtentStatus(Integer[] extentStatusIn) {
		{
			if (null != extentStatusIn) {
				mExtentStatus = new UnsignedInteger16[extentStatusIn.length];
				for (int i = 0; i < extentStatusIn.length; ++i) {
					// A null element makes intValue() throw NullPointerException, leaving the
					// status half built.
					mExtentStatus[i] = new UnsignedInteger16(extentStatusIn[i].intValue());
				}
			} else {
				// Unlike the int[] overload, null clears the status.
				mExtentStatus = null;
			}
		}
	}

	/**
	 * @param healthState
	 *            the healthState to set
	 */
	public void setHealthState(int healthState) {
		this.mHealthState = new UnsignedInteger16(healthState);
	}

	/**
	 * @param identifyingDescriptions
	 *            the identifyingDescriptions to set
	 */
	public void setIdentifyingDescriptions(String[] identifyingDescriptions) {
		this.mIdentifyingDescriptions = identifyingDescriptions;
	}

	/**
	 * @param isBasedOnUnderlyingRedundancy
	 *            the isBasedOnUnderlyingRedundancy to set
	 */
	public void setIsBasedOnUnderlyingRedundancy(Boolean isBasedOnUnderlyingRedundancy) {
		this.mIsBasedOnUnderlyingRedundancy = isBasedOnUnderlyingRedundancy;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * @param nameFormat
	 *            the nameFormat to set
	 */
	public void setNameFormat(int nameFormat) {
		this.mNameFormat = new UnsignedInteger16(nameFormat);
	}

	/**
	 * @param nameNamespace
	 *            the nameNamespace to set
	 */
	public void setNameNamespace(int nameNamespace) {
		this.mNameNamespace = new UnsignedInteger16(nameNamespace);
	}

	/**
	 * @param noSinglePointOfFailure
	 *            the noSinglePointOfFailure to set
	 */
	public void setNoSinglePointOfFailure(Boolean noSinglePointOfFailure) {
		this.mNoSinglePointOfFailure = noSinglePointOfFailure;
	}

	/**
	 * @param numberOfBlocks
	 *            the numberOfBlocks to set
	 */
	public void setNumberOfBlocks(String numberOfBlocks) {
		this.mNumberOfBlocks = new UnsignedInteger64(numberOfBlocks);
	}

	/**
	 * @param operationalStatus
	 *            the operationalStatus to set
	 */
	public void setOperationalStatus(int[] operationalStatus) {
		// A null argument keeps the previous status; it is not cleared.
		if (null != operationalStatus) {
			mOperationalStatus = new UnsignedInteger16[operationalStatus.length];
			for (int i = 0; i < operationalStatus.length; ++i) {
				mOperationalStatus[i] = new UnsignedInteger16(operationalStatus[i]);
			}
		}
	}

	/**
	 * @param otherIdentifyingInfo
	 *            the otherIdentifyingInfo to set
	 */
	public void SetOtherIdentifyingInfo(String[] otherIdentifyingInfo) {
		// This setter starts with a capital S. Callers must use that exact name.
		this.mOtherIdentifyingInfo = otherIdentifyingInfo;
	}

	/**
	 * @param packageRedundancy
	 *            the packageRedundancy to set
	 */
	public void setPackageRedundancy(int packageRedundancy) {
		this.mPackageRedundancy = new UnsignedInteger16(packageRedundancy);
	}

	/**
	 * @param poolID
	 *            the poolID to set
	 */
	public void setPoolID(String poolID) {

		this.mPoolID = poolID;
	}

	/**
	 * @param primordial
	 *            the primordial to set
	 */
	public void setPrimordial(Boolean primordial) {
		this.mPrimordial = primordial;
	}

	/**
	 * @param systemCreationClassName
	 *            the systemCreationClassName to set
	 */
	public void setSystemCreationClassName(String systemCreationClassName) {
		this.mSystemCreationClassName = systemCreationClassName;
	}

	/**
	 * @param systemName
	 *            the systemName to set
	 */
	public void setSystemName(String systemName) {
		mSystemName = systemName;
	}
	
	/**
	 * @param access
	 *            the access to set
	 */
	public void setAccess(UnsignedInteger16 access) {
		mAccess = access;
	}

	/**
	 * @param extentStripeLength
	 *            the extentStripeLength to set
	 */
	public void setExtentStripeLength(UnsignedInteger64 extentStripeLength) {
		mExtentStripeLength = extentStripeLength;
	}

	/**
	 * Stores the array as given, null included, with no conversion or copy.
	 */
	public void setExtentStatus(UnsignedInteger16[] extentStatus) {
		mExtentStatus = extentStatus;
	}
	
	public void setOperationalStatus(UnsignedInteger16[] operationalStatus) {
		mOperationalStatus = operationalStatus;
	}
	
	public void setConsumableBlocks(UnsignedInteger64 consumableBlocks) {
		mConsumableBlocks = consumableBlocks;
	}
	
	public void setDeltaReservation(UnsignedInteger8 deltaReservation) {
		mDeltaReservation = deltaReservation;
	}
	
	public void setNumberOfBlocks(UnsignedInteger64 numberOfBlocks) {
		mNumberOfBlocks = numberOfBlocks;
	}
	
	public void setBlockSize(UnsignedInteger64 blockSize) {
		mBlockSize = blockSize;
	}

	/**
	 * @param reservedSpaceSize
	 *            the reservedSpaceSize to set
	 */
	public void setReservedSpaceSize(UnsignedInteger64 reservedSpaceSize) {
		mReservedSpaceSize = reservedSpaceSize;
	}

	/**
	 * @param isThinlyProvisioned
	 *            the thinlyProvisioned flag to set
	 */
	public void setThinlyProvisioned(boolean isThinlyProvisioned) {
		mThinlyProvisioned = isThinlyProvisioned;
    }
	/**
	 * The usage can be set either as a ready UnsignedInteger16 or as an int checked against
	 * 0..65535.
	 */
	public void setUsage(UnsignedInteger16 usage) {
		mUsage = usage;
	}
	
	public void setUsage(int usage) {
		this.mUsage = new UnsignedInteger16(usage);
	}
	
	/**
	 * The answer comes only from parsing the DeviceID with DatasetPath. Set the DeviceID before
	 * calling this.
	 */
	public boolean isSnapshot() {
		DatasetPath datasetPath = new DatasetPath(getDeviceID());
		return datasetPath.isSnapshot();
	}
}
