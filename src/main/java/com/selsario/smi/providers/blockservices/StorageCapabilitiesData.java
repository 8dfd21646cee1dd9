/*
 * Holds the property values of one storage capabilities instance as CIM-typed fields, which
 * setters fill and getters read back. Ten of the thirteen numeric properties have two setter
 * overloads: one takes an int and wraps it in a new UnsignedInteger16, and the other stores an
 * UnsignedInteger16 built by the caller. The constructor gives no field a value, so each getter
 * returns null until its setter runs.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class StorageCapabilitiesData extends BaseData {


	/**
	 * Hands the requested property list to BaseData as is; none of the fields below is set from
	 * it.
	 */
	public StorageCapabilitiesData(String[] pPropertyList) {
		super(pPropertyList);
	}

	/**
	 * Every field starts as null; the Boolean wrappers also let the two failure flags hold null as
	 * well as true or false.
	 */
	private String mInstanceID;
	private String mElementName;
	private UnsignedInteger16 mElementType;
	private Boolean mNoSinglePointOfFailure;
	private Boolean mNoSinglePointOfFailureDefault;
	private UnsignedInteger16 mDataRedundancyMin;
	private UnsignedInteger16 mDataRedundancyMax;
	private UnsignedInteger16 mDataRedundancyDefault;
	private UnsignedInteger16 mPackageRedundancyMin;
	private UnsignedInteger16 mPackageRedundancyMax;
	private UnsignedInteger16 mPackageRedundancyDefault;
	private UnsignedInteger16 mExtentStripeLengthDefault;
	private UnsignedInteger16 mParityLayoutDefault;
	/**
	 * This is the only 64-bit field, and it has a single setter that takes an UnsignedInteger64.
	 */
	private UnsignedInteger64 mUserDataStripeDepthDefault;
	private UnsignedInteger16 mDeltaReservationMin;
	private UnsignedInteger16 mDeltaReservationMax;
	private UnsignedInteger16 mDeltaReservationDefault;
	

	/**
	 * Each getter returns the stored object itself, so a null result means that property was never
	 * set.
	 */
	public String getInstanceID() {
		return mInstanceID;
	}
	public String getElementName() {
		return mElementName;
	}

	public UnsignedInteger16 getElementType() {
		return mElementType;
	}

	public Boolean getNoSinglePointOfFailure() {
		return mNoSinglePointOfFailure;
	}

	public Boolean getNoSinglePointOfFailureDefault() {
		return mNoSinglePointOfFailureDefault;
	}

	public UnsignedInteger16 getDataRedundancyMin() {
		return mDataRedundancyMin;
	}

	public UnsignedInteger16 getDataRedundancyMax() {
		return mDataRedundancyMax;
	}

	public UnsignedInteger16 getDataRedundancyDefault() {
		return mDataRedundancyDefault;
	}

	public UnsignedInteger16 getDeltaReservationMin() {
		return mDeltaReservationMin;
	}

	public UnsignedInteger16 getDeltaReservationMax() {
		return mDeltaReservationMax;
	}

	public UnsignedInteger16 getDeltaReservationDefault() {
		return mDeltaReservationDefault;
	}
	public UnsignedInteger16 getPackageRedundancyMin() {
		return mPackageRedundancyMin;
	}

	public UnsignedInteger16 getPackageRedundancyMax() {
		return mPackageRedundancyMax;
	}

	public UnsignedInteger16 getPackageRedundancyDefault() {
		return mPackageRedundancyDefault;
	}

	public UnsignedInteger16 getExtentStripeLengthDefault() {
		return mExtentStripeLengthDefault;
	}

	public UnsignedInteger16 getParityLayoutDefault() {
		return mParityLayoutDefault;
	}

	public UnsignedInteger64 getUserDataStripeDepthDefault() {
		return mUserDataStripeDepthDefault;
	}
	
	/**
	 * The string is stored without any check.
	 */
	public void setInstanceID(String instanceID) {		
		mInstanceID = instanceID;
	}

	public void setElementName(String elementName) {		
		mElementName = elementName;
	}

	/**
	 * The element type has only an int setter. For example, 2 becomes UnsignedInteger16(2), while
	 * -1 or 65536 makes the UnsignedInteger16 constructor throw before the assignment, so the old
	 * value stays.
	 */
	public void setElementType(int elementType) {
		this.mElementType = new UnsignedInteger16(elementType);			
	}

	/**
	 * The Boolean is stored as given, so passing null clears the flag.
	 */
	public void setNoSinglePointOfFailure(Boolean noSinglePointOfFailure) {
		mNoSinglePointOfFailure = noSinglePointOfFailure;
	}

	public void setNoSinglePointOfFailureDefault(Boolean noSinglePointOfFailureDefault) {		
		mNoSinglePointOfFailureDefault = noSinglePointOfFailureDefault;
	}

	/**
	 * The int overload converts here, so a value outside 0 to 65535 throws inside this setter.
	 */
	public void setDataRedundancyMin(int dataRedundancyMin) {	
		this.mDataRedundancyMin = new UnsignedInteger16(dataRedundancyMin);			
	}

	/**
	 * The typed overload keeps the caller's object, and a null argument clears the field.
	 */
	public void setDataRedundancyMin(UnsignedInteger16 dataRedundancyMin) {	
		mDataRedundancyMin = dataRedundancyMin;
	}
	public void setDataRedundancyMax(int dataRedundancyMax) {
		this.mDataRedundancyMax = new UnsignedInteger16(dataRedundancyMax);			
	}

	public void setDataRedundancyMax(UnsignedInteger16 dataRedundancyMax) {
		this.mDataRedundancyMax = dataRedundancyMax;			
	}
	public void setDataRedundancyDefault(int dataRedundancyDefault) {
		this.mDataRedundancyDefault = new UnsignedInteger16(dataRedundancyDefault);			
	}

	public void setDataRedundancyDefault(UnsignedInteger16 dataRedundancyDefault) {
		this.mDataRedundancyDefault = dataRedundancyDefault;			
	}
	/**
	 * The delta reservation setters come in a typed group and an int group that write the same
	 * three fields, so whichever call comes last wins.
	 */
	public void setDeltaReservationMin(UnsignedInteger16 deltaReservationMin) {

		mDeltaReservationMin = deltaReservationMin;
	}
	public void setDeltaReservationMax(UnsignedInteger16 deltaReservationMax) {
		mDeltaReservationMax = deltaReservationMax;
	}


	public void setDeltaReservationDefault(UnsignedInteger16 deltaReservationDefault) {

		mDeltaReservationDefault = deltaReservationDefault;
	}
	
	/**
	 * Same range rule as the other int setters: -5 throws, while 10 is stored as
	 * UnsignedInteger16(10).
	 */
	public void setDeltaReservationMin(int deltaReservationMin) {

		mDeltaReservationMin = new UnsignedInteger16(deltaReservationMin);
	}
	public void setDeltaReservationMax(int deltaReservationMax) {
		mDeltaReservationMax = new UnsignedInteger16(deltaReservationMax);
	}


	public void setDeltaReservationDefault(int deltaReservationDefault) {

		mDeltaReservationDefault = new UnsignedInteger16(deltaReservationDefault);
	}
	public void setPackageRedundancyMin(int packageRedundancyMin) {	
		this.mPackageRedundancyMin = new UnsignedInteger16(packageRedundancyMin);			
	}

	public void setPackageRedundancyMin(UnsignedInteger16 packageRedundancyMin) {	
		mPackageRedundancyMin = packageRedundancyMin;
	}
	public void setPackageRedundancyMax(int packageRedundancyMax) {
		this.mPackageRedundancyMax = new UnsignedInteger16(packageRedundancyMax);			
	}

	public void setPackageRedundancyMax(UnsignedInteger16 packageRedundancyMax) {
		this.mPackageRedundancyMax = packageRedundancyMax;			
	}
	public void setPackageRedundancyDefault(int packageRedundancyDefault) {
		this.mPackageRedundancyDefault = new UnsignedInteger16(packageRedundancyDefault);			
	}

	public void setPackageRedundancyDefault(UnsignedInteger16 packageRedundancyDefault) {
		this.mPackageRedundancyDefault = packageRedundancyDefault;			
	}
	/**
	 * The extent stripe length has no int overload, so a caller holding an int must build the
	 * UnsignedInteger16 itself.
	 */
	public void setExtentStripeLengthDefault(UnsignedInteger16 extentStripeLengthDefault) {

		mExtentStripeLengthDefault = extentStripeLengthDefault;

	}
	/**
	 * An int parity layout is converted with the same 0 to 65535 check.
	 */
	public void setParityLayoutDefault(int parityLayoutDefault) {
		this.mParityLayoutDefault = new UnsignedInteger16(parityLayoutDefault);			
	}

	public void setParityLayoutDefault(UnsignedInteger16 parityLayoutDefault) {
		this.mParityLayoutDefault = parityLayoutDefault;			
	}
	
	/**
	 * The stripe depth is stored as given with no conversion, and null clears it.
	 */
	public void setUserDataStripeDepthDefault(UnsignedInteger64 userDataStripeDepthDefault) {
		mUserDataStripeDepthDefault = userDataStripeDepthDefault;
	}
}
