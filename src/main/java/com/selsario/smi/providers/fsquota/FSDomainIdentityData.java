package com.selsario.smi.providers.fsquota;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Holds one domain identity row. Fields stay null until set, and the getters return them as
 * stored.
 */
public class FSDomainIdentityData extends BaseData {

    /**
     * Instance identifier
     */
    protected String mInstanceID;

    /**
     * Principal identifier
     */
    protected String mPrincipalID;

    /**
     * Domain type
     */
    protected UnsignedInteger16 mDomainType;

    /**
     * Principal type
     */
    protected UnsignedInteger16 mPrincipalType;

    /**
     * Constructs a new instance of the data holding object using the parameter array
     * 
     * @param pPropertyList
     *            The array of properties to populate into the corresponding data object
     */
    public FSDomainIdentityData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getInstanceID() {
        return mInstanceID;
    }

    public String getPrincipalID() {
        return mPrincipalID;
    }

    public UnsignedInteger16 getDomainType() {
        return mDomainType;
    }

    public UnsignedInteger16 getPrincipalType() {
        return mPrincipalType;
    }

    public void setInstanceID(String instanceID) {
        mInstanceID = instanceID;
    }

    public void setPrincipalID(String principalID) {
        mPrincipalID = principalID;
    }

    /**
     * Wraps the int as a CIM uint16; the UnsignedInteger16 constructor throws for values outside 0
     * to 65535.
     */
    public void setDomainType(int domainType) {
        mDomainType = new UnsignedInteger16(domainType);
    }

    /**
     * Same uint16 range rule as setDomainType.
     */
    public void setPrincipalType(int principalType) {
        mPrincipalType = new UnsignedInteger16(principalType);
    }

}
