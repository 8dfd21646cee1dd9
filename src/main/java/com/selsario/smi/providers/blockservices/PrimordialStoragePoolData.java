/*
 * Holds the values of one primordial storage pool between gathering them and building the CIM
 * instance. The property list goes to BaseData, and every other field is read and written only
 * through plain getters and setters, with no checks or conversions.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;

public class PrimordialStoragePoolData extends BaseData
{
    private String mInstanceID;
    private String mElementName;
    /**
     * A primitive, so it reads false until setPrimordial is called, unlike the object fields
     * around it.
     */
    private boolean mPrimordial;
    private String mPoolID;
    /**
     * The UnsignedInteger64 space fields and mSpaceLimitDetermination stay null until their
     * setters run, so any getter called earlier returns null.
     */
    private UnsignedInteger64 mTotalManagedSpace;
    private UnsignedInteger64 mRemainingManagedSpace;
    private UnsignedInteger64 mSpaceLimit;
    private UnsignedInteger16 mSpaceLimitDetermination;
    
    /**
     * The requested property list is handed straight to BaseData, which keeps it.
     */
    public PrimordialStoragePoolData(String[] pPropertyList)
    {
        super(pPropertyList);
    }

    public String getElementName()
    {
        return mElementName;
    }

    public String getInstanceID()
    {
        return mInstanceID;
    }

    public String getPoolID()
    {
        return mPoolID;
    }

    public boolean getPrimordial()
    {
        return mPrimordial;
    }

    public UnsignedInteger64 getRemainingManagedSpace()
    {
        return mRemainingManagedSpace;
    }
    
    public UnsignedInteger64 getTotalManagedSpace()
    {
        return mTotalManagedSpace;
    }

    public UnsignedInteger64 getSpaceLimit()
    {
        return mSpaceLimit;
    }

    public UnsignedInteger16 getSpaceLimitDetermination()
    {
        return mSpaceLimitDetermination;
    }

    public void setElementName(String elementName)
    {
        this.mElementName = elementName;
    }

    public void setInstanceID(String instanceID)
    {
        this.mInstanceID = instanceID;
    }

    public void setPoolID(String poolID)
    {
        this.mPoolID = poolID;
    }

    public void setPrimordial(boolean primordial)
    {
        this.mPrimordial = primordial;
    }

    public void setRemainingManagedSpace(UnsignedInteger64 remainingManagedSpace)
    {
        this.mRemainingManagedSpace = remainingManagedSpace;
    }

    public void setTotalManagedSpace(UnsignedInteger64 totalManagedSpace)
    {
        this.mTotalManagedSpace = totalManagedSpace;
    }
    
    public void setSpaceLimit(UnsignedInteger64 spaceLimit)
    {
        this.mSpaceLimit = spaceLimit;
    }

    public void setSpaceLimitDetermination(UnsignedInteger16 spaceLimitDetermination)
    {
        this.mSpaceLimitDetermination = spaceLimitDetermination;
    }    
}
