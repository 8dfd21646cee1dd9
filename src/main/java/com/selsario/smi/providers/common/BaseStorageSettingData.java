/*
 * Holds the storage setting property values a provider reports, kept in the CIM unsigned wrapper
 * types (8, 16 and 64 bit), with the requested property list held by BaseData. Most numeric
 * properties have several setters taking an int, long, String or wider wrapper, and each converts
 * its input to the one type the field stores, so callers can pass whatever form their source data
 * has. As a BaseData subclass it can serve as the E type of BaseProvider, whose worker thread
 * passes each object to generateInstance. Only the thin provisioned pool type gets a value at
 * construction; every other field starts as null.
 */
package com.selsario.smi.providers.common;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;

/**
 * Plain mutable holder with no synchronisation, so each instance should be filled by one thread
 * before it is read.
 */
public class BaseStorageSettingData extends BaseData
{
    private String mInstanceID;
    private String mElementName;
    private Boolean mNoSinglePointOfFailure;
    /**
     * The Min, Max and Goal triples are stored independently; no setter checks that Min is not
     * above Goal or Max.
     */
    private UnsignedInteger16 mDataRedundancyMin;
    private UnsignedInteger16 mDataRedundancyMax;
    private UnsignedInteger16 mDataRedundancyGoal;
    private UnsignedInteger16 mPackageRedundancyMin;
    private UnsignedInteger16 mPackageRedundancyMax;
    private UnsignedInteger16 mPackageRedundancyGoal;
    private UnsignedInteger16 mExtentStripeLength;
    private UnsignedInteger16 mExtentStripeLengthMin;
    private UnsignedInteger16 mExtentStripeLengthMax;
    private UnsignedInteger16 mParityLayout;
    /**
     * The stripe depth values are 64-bit unsigned, so their long and String setters both go
     * through the UnsignedInteger64 string constructor.
     */
    private UnsignedInteger64 mUserDataStripeDepth;
    private UnsignedInteger64 mUserDataStripeDepthMin;
    private UnsignedInteger64 mUserDataStripeDepthMax;
    private UnsignedInteger16 mChangeableType;
    /**
     * The delta reservation fields are 8-bit, narrower than the UnsignedInteger16 and int forms
     * their setters accept, so those setters narrow the value first.
     */
    private UnsignedInteger8 mDeltaReservationMin;
    private UnsignedInteger8 mDeltaReservationMax;
    private UnsignedInteger8 mDeltaReservationGoal;
    private UnsignedInteger16 mThinProvisionedPoolType;
    private UnsignedInteger64 mThinProvisionedInitialReserve;
    private String mDescription;

    /**
     * The property list goes to BaseData, where null means every property counts as requested. A
     * non-null array is wrapped by Arrays.asList and sorted, and because that list is backed by
     * the array, the caller's array is reordered.
     */
    public BaseStorageSettingData(String[] propertyList)
    {
        super(propertyList);
        // Default for the thin provisioned pool type, taken from the StorageVolume element type's
        // value; a later call to either setThinProvisionedPoolType overload replaces it.
        final SMIConst.StorageConfigurationStorageElementTypes elementType =
                SMIConst.StorageConfigurationStorageElementTypes.StorageVolume;

        // Initialise with the defaults
        setThinProvisionedPoolType(elementType.getValue());
    }

    /**
     * Each getter returns the stored field directly; every field except the thin provisioned pool
     * type stays null until its setter runs.
     */
    public String getInstanceID ()
    {
        return mInstanceID;
    }

    public String getElementName ()
    {
        return mElementName;
    }

    /**
     * There is no separate field behind this value; it reads the element name, so setElementName
     * changes both getters at once.
     */
    public String getSmiRedundancyType()
    {
        return getElementName();
    }

    public Boolean getNoSinglePointOfFailure()
    {
        return mNoSinglePointOfFailure;
    }

    public UnsignedInteger16 getDataRedundancyMin()
    {
        return mDataRedundancyMin;
    }

    public UnsignedInteger16 getDataRedundancyMax()
    {
        return mDataRedundancyMax;
    }

    public UnsignedInteger16 getDataRedundancyGoal()
    {
        return mDataRedundancyGoal;
    }

    public UnsignedInteger8 getDeltaReservationMin()
    {
        return mDeltaReservationMin;
    }

    public UnsignedInteger8 getDeltaReservationMax()
    {
        return mDeltaReservationMax;
    }

    public UnsignedInteger8 getDeltaReservationGoal()
    {
        return mDeltaReservationGoal;
    }

    public UnsignedInteger16 getPackageRedundancyMin()
    {
        return mPackageRedundancyMin;
    }

    public UnsignedInteger16 getPackageRedundancyMax()
    {
        return mPackageRedundancyMax;
    }

    public UnsignedInteger16 getPackageRedundancyGoal()
    {
        return mPackageRedundancyGoal;
    }

    public UnsignedInteger16 getExtentStripeLength()
    {
        return mExtentStripeLength;
    }

    public UnsignedInteger16 getExtentStripeLengthMin()
    {
        return mExtentStripeLengthMin;
    }

    public UnsignedInteger16 getExtentStripeLengthMax()
    {
        return mExtentStripeLengthMax;
    }

    public UnsignedInteger16 getParityLayout()
    {
        return mParityLayout;
    }

    public UnsignedInteger64 getUserDataStripeDepth()
    {
        return mUserDataStripeDepth;
    }

    public UnsignedInteger64 getUserDataStripeDepthMin()
    {
        return mUserDataStripeDepthMin;
    }

    public UnsignedInteger64 getUserDataStripeDepthMax()
    {
        return mUserDataStripeDepthMax;
    }

    public UnsignedInteger16 getChangeableType()
    {
        return mChangeableType;
    }

    public UnsignedInteger16 getThinProvisionedPoolType()
    {
        return mThinProvisionedPoolType;
    }

    public UnsignedInteger64 getThinProvisionedInitialReserve()
    {
        return mThinProvisionedInitialReserve;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setInstanceID(String instanceID)
    {
        mInstanceID = instanceID;
    }

    public void setElementName(String elementName)
    {
        mElementName = elementName;
    }

    public void setNoSinglePointOfFailure(Boolean noSinglePointOfFailure)
    {
        mNoSinglePointOfFailure = noSinglePointOfFailure;
    }

    public void setDataRedundancyMin(UnsignedInteger16 dataRedundancyMin)
    {
        mDataRedundancyMin = dataRedundancyMin;
    }

    /**
     * The int is wrapped as UnsignedInteger16, whose constructor rejects values outside 0 to
     * 65535, so a negative int fails here rather than being stored.
     */
    public void setDataRedundancyMin(int dataRedundancyMin)
    {
        mDataRedundancyMin = new UnsignedInteger16(dataRedundancyMin);
    }

    /**
     * The string is parsed by the UnsignedInteger16 constructor. Unlike the 64-bit Str setters,
     * this overload has no null branch, so a null is handed straight to that constructor.
     */
    public void setDataRedundancyMin(String dataRedundancyMin)
    {
        mDataRedundancyMin = new UnsignedInteger16(dataRedundancyMin);
    }

    public void setDataRedundancyMax(int dataRedundancyMax)
    {
        mDataRedundancyMax = new UnsignedInteger16(dataRedundancyMax);
    }

    public void setDataRedundancyMax(UnsignedInteger16 dataRedundancyMax)
    {
        mDataRedundancyMax = dataRedundancyMax;
    }

    public void setDataRedundancyGoal(int dataRedundancyGoal)
    {
        mDataRedundancyGoal = new UnsignedInteger16(dataRedundancyGoal);
    }

    public void setDataRedundancyGoal(UnsignedInteger16 dataRedundancyGoal)
    {
        mDataRedundancyGoal = dataRedundancyGoal;
    }

    public void setDeltaReservationMin(UnsignedInteger8 deltaReservationMin)
    {
        mDeltaReservationMin = deltaReservationMin;
    }

    /**
     * Narrows a 16-bit value to the 8-bit field through shortValue. For example 200 becomes
     * UnsignedInteger8(200), while 300 is outside the 0 to 255 range of UnsignedInteger8. A null
     * argument clears the field instead of throwing.
     */
    public void setDeltaReservationMin(UnsignedInteger16 deltaReservationMin)
    {
        if(null != deltaReservationMin)
        {
            mDeltaReservationMin = new UnsignedInteger8(deltaReservationMin.shortValue());
        }
        else
        {
            mDeltaReservationMin = null;
        }
    }

    public void setDeltaReservationMin(int deltaReservationMin)
    {
        // The int is cast to short before wrapping, which keeps only its low 16 bits. For example
        // 65546 becomes 10 and 255 stays 255, and the result must still fit 0 to 255.
        mDeltaReservationMin = new UnsignedInteger8((short)deltaReservationMin);
    }

    /**
     * Same narrowing as the minimum: shortValue of the 16-bit argument goes into UnsignedInteger8,
     * and null clears the field.
     */
    public void setDeltaReservationMax(UnsignedInteger16 deltaReservationMax)
    {
        if(null != deltaReservationMax)
        {
            mDeltaReservationMax = new UnsignedInteger8(deltaReservationMax.shortValue());
        }
        else
        {
            mDeltaReservationMax = null;
        }
    }

    public void setDeltaReservationMax(UnsignedInteger8 deltaReservationMax)
    {
        mDeltaReservationMax =  deltaReservationMax;
    }

    public void setDeltaReservationMax(int deltaReservationMax)
    {
        // Same short cast as the other int delta reservation setters, so bits above the low 16 are
        // dropped before the 8-bit wrapper is built.
        mDeltaReservationMax = new UnsignedInteger8((short)deltaReservationMax);
    }

    public void setDeltaReservationGoal(UnsignedInteger8 deltaReservationGoal)
    {
        mDeltaReservationGoal = deltaReservationGoal;
    }

    /**
     * Narrows the 16-bit goal through shortValue into the 8-bit field; null leaves the goal unset
     * rather than zero.
     */
    public void setDeltaReservationGoal(UnsignedInteger16 deltaReservationGoal)
    {
        if(null != deltaReservationGoal)
        {
            mDeltaReservationGoal = new UnsignedInteger8(deltaReservationGoal.shortValue());
        }
        else
        {
            mDeltaReservationGoal = null;
        }
    }

    public void setDeltaReservationGoal(int deltaReservationGoal)
    {
        mDeltaReservationGoal = new UnsignedInteger8((short)deltaReservationGoal);
    }

    public void setPackageRedundancyMin(int packageRedundancyMin)
    {
        mPackageRedundancyMin = new UnsignedInteger16(packageRedundancyMin);
    }

    public void setPackageRedundancyMin(UnsignedInteger16 packageRedundancyMin)
    {
        mPackageRedundancyMin = packageRedundancyMin;
    }

    public void setPackageRedundancyMax(int packageRedundancyMax)
    {
        mPackageRedundancyMax = new UnsignedInteger16(packageRedundancyMax);
    }

    public void setPackageRedundancyMax(UnsignedInteger16 packageRedundancyMax)
    {
        mPackageRedundancyMax = packageRedundancyMax;
    }

    public void setPackageRedundancyGoal(int packageRedundancyGoal)
    {
        mPackageRedundancyGoal = new UnsignedInteger16(packageRedundancyGoal);
    }

    public void setPackageRedundancyGoal(UnsignedInteger16 packageRedundancyGoal)
    {
        mPackageRedundancyGoal = packageRedundancyGoal;
    }

    public void setExtentStripeLength(int extentStripeLength)
    {
        mExtentStripeLength = new UnsignedInteger16(extentStripeLength);
    }

    public void setExtentStripeLength(UnsignedInteger16 extentStripeLength)
    {
        mExtentStripeLength = extentStripeLength;
    }

    public void setExtentStripeLengthMin(int extentStripeLengthMin)
    {
        mExtentStripeLengthMin = new UnsignedInteger16(extentStripeLengthMin);
    }

    public void setExtentStripeLengthMin(UnsignedInteger16 extentStripeLengthMin)
    {
        mExtentStripeLengthMin = extentStripeLengthMin;
    }

    public void setExtentStripeLengthMax(int extentStripeLengthMax)
    {
        mExtentStripeLengthMax = new UnsignedInteger16(extentStripeLengthMax);
    }

    public void setExtentStripeLengthMax(UnsignedInteger16 extentStripeLengthMax)
    {
        mExtentStripeLengthMax = extentStripeLengthMax;
    }

    public void setParityLayout(int parityLayout)
    {
        mParityLayout = new UnsignedInteger16(parityLayout);
    }

    public void setParityLayout(UnsignedInteger16 parityLayout)
    {
        mParityLayout = parityLayout;
    }

    public void setUserDataStripeDepth(UnsignedInteger64 userDataStripeDepth)
    {
        mUserDataStripeDepth = userDataStripeDepth;
    }

    /**
     * The long is turned into its decimal text first, for example 65536 becomes "65536". A
     * negative long gives a minus-signed string such as "-1", which is passed on unchanged to
     * UnsignedInteger64.
     */
    public void setUserDataStripeDepth(long userDataStripeDepth)
    {
        mUserDataStripeDepth = new UnsignedInteger64(String.valueOf(userDataStripeDepth));
    }

    /**
     * Named with a Str suffix so the String form stays apart from the long and UnsignedInteger64
     * overloads; a null string clears the depth instead of being parsed.
     */
    public void setUserDataStripeDepthStr(String userDataStripeDepth)
    {
        if(null != userDataStripeDepth)
        {
            mUserDataStripeDepth = new UnsignedInteger64(userDataStripeDepth);
        }
        else
        {
            mUserDataStripeDepth = null;
        }
    }

    public void setUserDataStripeDepthMin(UnsignedInteger64 userDataStripeDepthMin)
    {
        mUserDataStripeDepthMin = userDataStripeDepthMin;
    }

    /**
     * Converts through String.valueOf exactly as setUserDataStripeDepth(long) does.
     */
    public void setUserDataStripeDepthMin(long userDataStripeDepthMin)
    {
        mUserDataStripeDepthMin = new UnsignedInteger64(String.valueOf(userDataStripeDepthMin));
    }

    /**
     * A null string clears the minimum depth; any other string is parsed by UnsignedInteger64.
     */
    public void setUserDataStripeDepthMinStr(String userDataStripeDepthMin)
    {
        if(null != userDataStripeDepthMin)
        {
            mUserDataStripeDepthMin = new UnsignedInteger64(userDataStripeDepthMin);
        }
        else
        {
            mUserDataStripeDepthMin = null;
        }
    }

    public void setUserDataStripeDepthMax(UnsignedInteger64 userDataStripeDepthMax)
    {
        mUserDataStripeDepthMax = userDataStripeDepthMax;
    }

    /**
     * Converts through String.valueOf exactly as setUserDataStripeDepth(long) does.
     */
    public void setUserDataStripeDepthMax(long userDataStripeDepthMax)
    {
        mUserDataStripeDepthMax = new UnsignedInteger64(String.valueOf(userDataStripeDepthMax));
    }

    /**
     * A null string clears the maximum depth; any other string is parsed by UnsignedInteger64.
     */
    public void setUserDataStripeDepthMaxStr(String userDataStripeDepthMax)
    {
        if(null != userDataStripeDepthMax)
        {
            mUserDataStripeDepthMax = new UnsignedInteger64(userDataStripeDepthMax);
        }
        else
        {
            mUserDataStripeDepthMax = null;
        }
    }

    public void setChangeableType(int changeableType)
    {
        mChangeableType = new UnsignedInteger16(changeableType);
    }

    public void setChangeableType(UnsignedInteger16 changeableType)
    {
        mChangeableType = changeableType;
    }

    /**
     * Replaces the default set in the constructor; the int must fit the UnsignedInteger16 range.
     */
    public void setThinProvisionedPoolType(int thinProvisionedPoolType)
    {
        mThinProvisionedPoolType = new UnsignedInteger16(thinProvisionedPoolType);
    }

    public void setThinProvisionedPoolType(UnsignedInteger16 thinProvisionedPoolType)
    {
        mThinProvisionedPoolType = thinProvisionedPoolType;
    }

    /**
     * Accepts the reserve as decimal text so values above Long.MAX_VALUE can be given. A null
     * string clears the field.
     */
    public void setThinProvisionedInitialReserve(String thinProvisionedInitialReserve)
    {
        if(null != thinProvisionedInitialReserve)
        {
            mThinProvisionedInitialReserve = new UnsignedInteger64(thinProvisionedInitialReserve);
        }
        else
        {
            mThinProvisionedInitialReserve = null;
        }
    }

    public void setThinProvisionedInitialReserve(UnsignedInteger64 thinProvisionedInitialReserve)
    {
        mThinProvisionedInitialReserve = thinProvisionedInitialReserve;
    }

    /**
     * Set the storage setting description.
     *
     * @param description The string representing the setting
     */
    public void setDescription(String description)
    {
        mDescription = description;
    }
}
