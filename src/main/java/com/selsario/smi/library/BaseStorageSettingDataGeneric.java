package com.selsario.smi.library;

/**
 * The Class BaseStorageSettingDataGeneric.
 */
public class BaseStorageSettingDataGeneric {

	/** The element name */
	public String mElementName;

	/** The no single point of failure. */
	public Boolean mNoSinglePointOfFailure;

	/** The data redundancy minimum */
	public int mDataRedundancyMin;

	/** The data redundancy maximum */
	public int mDataRedundancyMax;

	/** The data redundancy goal. */
	public int mDataRedundancyGoal;

	/** The package redundancy minimum. */
	public int mPackageRedundancyMin;

	/** The package redundancy maximum. */
	public int mPackageRedundancyMax;

	/** The package redundancy goal. */
	public int mPackageRedundancyGoal;

	/** The extent stripe length. */
	public int mExtentStripeLength;

	/** The extent stripe length minimum. */
	public int mExtentStripeLengthMin;

	/** The extent stripe length maximum. */
	public int mExtentStripeLengthMax;

	/** The parity layout. */
	public int mParityLayout;

	/** The user data stripe depth. */
	public long mUserDataStripeDepth;

	/** The user data stripe depth minimum. */
	public long mUserDataStripeDepthMin;

	/** The user data stripe depth maximum. */
	public long mUserDataStripeDepthMax;

	/** The changeable type. */
	public int mChangeableType;

	/** The delta reservation minimum. */
	public int mDeltaReservationMin;

	/** The delta reservation maximum. */
	public int mDeltaReservationMax;

	/** The delta reservation goal. */
	public int mDeltaReservationGoal;

	/** The thin provisioned pool type. */
	public int mThinProvisionedPoolType;

	/** The thin provisioned initial reserve. */
	public long mThinProvisionedInitialReserve;


	/** The elem description */
	public String mDescription;

	/**
	 * Null until setElementName is called. The class sets no defaults, so numeric fields start at
	 * 0 and the Boolean at null.
	 */
	public String getElementName() {
		return mElementName;
	}

	/**
	 * Reads the same field as getElementName, so changing the element name also changes this
	 * value. There is no separate SMI redundancy field.
	 */
	public String getSmiRedundancyType() {
		return getElementName();
	}

	/**
	 * Gets the no single point of failure.
	 *
	 * @return the no single point of failure
	 */
	public Boolean getNoSinglePointOfFailure() {
		// Returns the wrapper type, which is null until set, so a caller unboxing it to boolean
		// gets a NullPointerException.
		return mNoSinglePointOfFailure;
	}

	/**
	 * Gets the data redundancy minimum.
	 *
	 * @return the data redundancy minimum
	 */
	public int getDataRedundancyMin() {
		return mDataRedundancyMin;
	}

	/**
	 * Gets the data redundancy maximum.
	 *
	 * @return the data redundancy maximum
	 */
	public int getDataRedundancyMax() {
		return mDataRedundancyMax;
	}

	/**
	 * Gets the data redundancy goal.
	 *
	 * @return the data redundancy goal
	 */
	public int getDataRedundancyGoal() {
		return mDataRedundancyGoal;
	}

	/**
	 * Gets the delta reservation minimum.
	 *
	 * @return the delta reservation minimum
	 */
	public Integer getDeltaReservationMin() {
		return mDeltaReservationMin;
	}

	/**
	 * Gets the delta reservation maximum.
	 *
	 * @return the delta reservation maximum
	 */
	public Integer getDeltaReservationMax() {
		return mDeltaReservationMax;
	}

	/**
	 * Gets the delta reservation goal.
	 *
	 * @return the delta reservation goal
	 */
	public Integer getDeltaReservationGoal() {
		return mDeltaReservationGoal;
	}

	/**
	 * Gets the package redundancy minimum.
	 *
	 * @return the package redundancy minimum
	 */
	public Integer getPackageRedundancyMin() {
		return mPackageRedundancyMin;
	}

	/**
	 * Gets the package redundancy maximum.
	 *
	 * @return the package redundancy maximum
	 */
	public Integer getPackageRedundancyMax() {
		return mPackageRedundancyMax;
	}

	/**
	 * Gets the package redundancy goal.
	 *
	 * @return the package redundancy goal
	 */
	public Integer getPackageRedundancyGoal() {
		return mPackageRedundancyGoal;
	}

	/**
	 * Gets the extent stripe length.
	 *
	 * @return the extent stripe length
	 */
	public int getExtentStripeLength() {
		return mExtentStripeLength;
	}

	/**
	 * Gets the extent stripe length minimum.
	 *
	 * @return the extent stripe length minimum
	 */
	public int getExtentStripeLengthMin() {
		return mExtentStripeLengthMin;
	}

	/**
	 * Gets the extent stripe length maximum.
	 *
	 * @return the extent stripe length maximum
	 */
	public int getExtentStripeLengthMax() {
		return mExtentStripeLengthMax;
	}

	/**
	 * Gets the parity layout.
	 *
	 * @return the parity layout
	 */
	public int getParityLayout() {
		return mParityLayout;
	}

	/**
	 * Gets the user data stripe depth.
	 *
	 * @return the user data stripe depth
	 */
	public long getUserDataStripeDepth() {
		return mUserDataStripeDepth;
	}

	/**
	 * Gets the user data stripe depth minimum.
	 *
	 * @return the user data stripe depth minimum
	 */
	public long getUserDataStripeDepthMin() {
		return mUserDataStripeDepthMin;
	}

	/**
	 * Gets the user data stripe depth maximum.
	 *
	 * @return the user data stripe depth maximum
	 */
	public long getUserDataStripeDepthMax() {
		return mUserDataStripeDepthMax;
	}

	/**
	 * Gets the changeable type.
	 *
	 * @return the changeable type
	 */
	public int getChangeableType() {
		return mChangeableType;
	}

	/**
	 * Gets the thin provisioned pool type.
	 *
	 * @return the thin provisioned pool type
	 */
	public int getThinProvisionedPoolType() {
		return mThinProvisionedPoolType;
	}

	/**
	 * Gets the thin provisioned initial reserve.
	 *
	 * @return the thin provisioned initial reserve
	 */
	public long getThinProvisionedInitialReserve() {
		return mThinProvisionedInitialReserve;
	}

	/**
	 * Gets the elem description
	 *
	 * @return the elem description
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Sets the element name.
	 *
	 * @param mName the new element name
	 */
	public void setElementName(String mName) {
		// Also sets the value getSmiRedundancyType returns. Null is accepted.
		this.mElementName = mName;
	}

	/**
	 * Sets the no single point of failure.
	 *
	 * @param mNoSinglePointOfFailure the new no single point of failure
	 */
	public void setNoSinglePointOfFailure(Boolean mNoSinglePointOfFailure) {
		this.mNoSinglePointOfFailure = mNoSinglePointOfFailure;
	}

	/**
	 * Sets the data redundancy minimum.
	 *
	 * @param dataRedundancyMin the new data redundancy minimum
	 */
	public void setDataRedundancyMin(int dataRedundancyMin) {
		// Setters store values as given. Nothing checks that min is at most goal and goal at most
		// max, here or for the other ranges.
		this.mDataRedundancyMin = dataRedundancyMin;
	}

	/**
	 * Sets the data redundancy minimum.
	 *
	 * @param dataRedundancyMin the new data redundancy minimum
	 */
	public void setDataRedundancyMin(String dataRedundancyMin) {
		// Integer.valueOf parses decimal text, so "3" stores 3. Unlike the string setters for
		// stripe depth and initial reserve, null is not mapped to 0: it throws
		// NumberFormatException, as non-numeric text does. A literal null argument resolves to
		// this overload, since int cannot be null.
		this.mDataRedundancyMin = Integer.valueOf(dataRedundancyMin);
	}

	/**
	 * Sets the data redundancy maximum.
	 *
	 * @param dataRedundancyMax the new data redundancy maximum
	 */
	public void setDataRedundancyMax(int dataRedundancyMax) {
		this.mDataRedundancyMax = dataRedundancyMax;
	}

	/**
	 * Sets the data redundancy goal.
	 *
	 * @param dataRedundancyGoal the new data redundancy goal
	 */
	public void setDataRedundancyGoal(int dataRedundancyGoal) {
		this.mDataRedundancyGoal = dataRedundancyGoal;
	}

	/**
	 * Sets the delta reservation minimum.
	 *
	 * @param deltaReservationMin the new delta reservation minimum
	 */
	public void setDeltaReservationMin(int deltaReservationMin) {
		this.mDeltaReservationMin = deltaReservationMin;
	}

	/**
	 * Sets the delta reservation maximum.
	 *
	 * @param deltaReservationMax the new delta reservation maximum
	 */
	public void setDeltaReservationMax(int deltaReservationMax) {
		this.mDeltaReservationMax = deltaReservationMax;
	}

	/**
	 * Sets the delta reservation goal.
	 *
	 * @param deltaReservationGoal the new delta reservation goal
	 */
	public void setDeltaReservationGoal(int deltaReservationGoal) {
		this.mDeltaReservationGoal = deltaReservationGoal;
	}

	/**
	 * Sets the package redundancy minimum.
	 *
	 * @param packageRedundancyMin the new package redundancy minimum
	 */
	public void setPackageRedundancyMin(int packageRedundancyMin) {
		this.mPackageRedundancyMin = packageRedundancyMin;
	}

	/**
	 * Sets the package redundancy maximum.
	 *
	 * @param packageRedundancyMax the new package redundancy maximum
	 */
	public void setPackageRedundancyMax(int packageRedundancyMax) {
		this.mPackageRedundancyMax = packageRedundancyMax;
	}

	/**
	 * Sets the package redundancy goal.
	 *
	 * @param packageRedundancyGoal the new package redundancy goal
	 */
	public void setPackageRedundancyGoal(int packageRedundancyGoal) {
		this.mPackageRedundancyGoal = packageRedundancyGoal;
	}

	/**
	 * Sets the extent stripe length.
	 *
	 * @param extentStripeLength the new extent stripe length
	 */
	public void setExtentStripeLength(int extentStripeLength) {
		this.mExtentStripeLength = extentStripeLength;
	}

	/**
	 * Sets the extent stripe length minimum.
	 *
	 * @param extentStripeLengthMin the new extent stripe length minimum
	 */
	public void setExtentStripeLengthMin(int extentStripeLengthMin) {
		this.mExtentStripeLengthMin = extentStripeLengthMin;
	}

	/**
	 * Sets the extent stripe length maximum.
	 *
	 * @param extentStripeLengthMax the new extent stripe length maximum
	 */
	public void setExtentStripeLengthMax(int extentStripeLengthMax) {
		this.mExtentStripeLengthMax = extentStripeLengthMax;
	}

	/**
	 * Sets the parity layout.
	 *
	 * @param parityLayout the new parity layout
	 */
	public void setParityLayout(int parityLayout) {
		this.mParityLayout = parityLayout;
	}

	/**
	 * Sets the user data stripe depth.
	 *
	 * @param userDataStripeDepth the new user data stripe depth
	 */
	public void setUserDataStripeDepth(long userDataStripeDepth) {
		this.mUserDataStripeDepth = userDataStripeDepth;
	}

	/**
	 * Sets the user data stripe depth.
	 *
	 * @param userDataStripeDepth the new user data stripe depth
	 */
	public void setUserDataStripeDepthStr(String userDataStripeDepth) {
		// Null clears the depth to 0. Any other text must parse as a long, e.g. "65536" stores
		// 65536; otherwise Long.valueOf throws NumberFormatException and the old value is kept.
		if (null != userDataStripeDepth) {
			this.mUserDataStripeDepth = Long.valueOf(userDataStripeDepth);
		} else {
			this.mUserDataStripeDepth = 0L;
		}
	}

	/**
	 * Sets the user data stripe depth minimum.
	 *
	 * @param userDataStripeDepthMin the new user data stripe depth minimum
	 */
	public void setUserDataStripeDepthMin(long userDataStripeDepthMin) {
		this.mUserDataStripeDepthMin = userDataStripeDepthMin;
	}

	/**
	 * Sets the user data stripe depth maximum.
	 *
	 * @param userDataStripeDepthMax the new user data stripe depth maximum
	 */
	public void setUserDataStripeDepthMax(long userDataStripeDepthMax) {
		this.mUserDataStripeDepthMax = userDataStripeDepthMax;
	}

	/**
	 * Sets the user data stripe depth maximum.
	 *
	 * @param userDataStripeDepthMax the new user data stripe depth maximum
	 */
	public void setUserDataStripeDepthMaxStr(String userDataStripeDepthMax) {
		if (null != userDataStripeDepthMax) {
			// Same parsing rule as Long.valueOf: null gives 0, and non-numeric text throws
			// NumberFormatException and leaves the field unchanged.
			this.mUserDataStripeDepthMax = new Long(userDataStripeDepthMax);
		} else {
			this.mUserDataStripeDepthMax = 0L;
		}
	}


	/**
	 * Sets the changeable type.
	 *
	 * @param changeableType the new changeable type
	 */
	public void setChangeableType(int changeableType) {
		this.mChangeableType = changeableType;
	}

	/**
	 * Sets the thin provisioned pool type.
	 *
	 * @param thinProvisionedPoolType the new thin provisioned pool type
	 */
	public void setThinProvisionedPoolType(int thinProvisionedPoolType) {
		this.mThinProvisionedPoolType = thinProvisionedPoolType;
	}

	/**
	 * Sets the thin provisioned initial reserve from its string form.
	 *
	 * @param thinProvisionedInitialReserve the new thin provisioned initial reserve
	 */
	public void setThinProvisionedInitialReserve(String thinProvisionedInitialReserve) {
		// A literal null argument resolves to this String overload rather than the long one, and
		// stores 0. The text "0" also stores 0, which is how Initialize sets this field.
		if (null != thinProvisionedInitialReserve) {
			mThinProvisionedInitialReserve = Long.valueOf(thinProvisionedInitialReserve);
		} else {
			mThinProvisionedInitialReserve = 0L;
		}
	}

	/**
	 * Sets the thin provisioned initial reserve.
	 *
	 * @param thinProvisionedInitialReserve the new thin provisioned initial reserve
	 */
	public void setThinProvisionedInitialReserve(long thinProvisionedInitialReserve) {
		this.mThinProvisionedInitialReserve = thinProvisionedInitialReserve;
	}

	/**
	 * Sets the elem description
	 *
	 * @param redundancyDescription the new description
	 */
	public void setDescription(String redundancyDescription) {
		mDescription = redundancyDescription;
	}

}
