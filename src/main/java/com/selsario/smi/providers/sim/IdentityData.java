package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseData;

/**
 * Identity record. mCurrentlyAuthenticated defaults to false until it is set.
 */
public class IdentityData extends BaseData
{
    /**
     * Built by IdentityProvider as "<schema>:SELSARIO_Identity_<name>", so each name gives exactly
     * one key.
     */
    protected String  mInstanceID;               // key
    protected String  mElementName;              // user name
    protected boolean mCurrentlyAuthenticated;   // true - user is logged in, false otherwise

    public IdentityData(String[] pPropertyList)
    {
        super(pPropertyList);
    }

    public String getInstanceID( )
    {
        return mInstanceID;
    }

    public String getElementName( )
    {
        return mElementName;
    }

    public boolean getCurrentlyAuthenticated( )
    {
        return mCurrentlyAuthenticated;
    }

    public void setInstanceID( String instanceID )
    {
        mInstanceID = instanceID;
    }
    
    public void setElementName( String elementName )
    {
        mElementName = elementName;
    }
    
    public void setCurrentlyAuthenticated( boolean currentlyAuthenticated )
    {
        mCurrentlyAuthenticated = currentlyAuthenticated;
    }
}
