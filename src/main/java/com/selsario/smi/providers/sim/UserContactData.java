/*
 * Holds the values of one user contact. Each field has a getter and a setter that read and write
 * it directly, with no checks or conversion, so a field that is never set stays null.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseData;

public class UserContactData extends BaseData
{
    protected String   mCreationClassName;
    protected String   mName;
    protected String   mGivenName;
    protected String   mSurname;
    protected String   mMail;
    protected String   mUserID;
    protected String   mLocalityName;
    /**
     * The only multi-valued field; every other field holds a single string.
     */
    protected String[] mPostalAddress;
    protected String   mStateOrProvince;
    protected String   mPostalCode;
    protected String   mTelephoneNumber;

    /**
     * The property list is passed straight to BaseData; this class does not read it itself.
     */
    public UserContactData(String[] pPropertyList)
    {
        super(pPropertyList);
    }

    public String getCreationClassName( )
    {
        return mCreationClassName;
    }

    public String getName( )
    {
        return mName;
    }

    public String getGivenName( )
    {
        return mGivenName;
    }

    public String getSurname( )
    {
        return mSurname;
    }

    public String getMail( )
    {
        return mMail;
    }

    public String getUserID( )
    {
        return mUserID;
    }

    public String getLocalityName( )
    {
        return mLocalityName;
    }
    
    public String[] getPostalAddress( )
    {
        return mPostalAddress;
    }
    
    public String getStateOrProvince( )
    {
        return mStateOrProvince;
    }
    
    public String getPostalCode( )
    {
        return mPostalCode;
    }
    
    public String getTelephoneNumber( )
    {
        return mTelephoneNumber;
    }

    public void setCreationClassName( String creationClassName )
    {
        mCreationClassName = creationClassName;
    }

    public void setName( String name )
    {
        mName = name;
    }
    
    public void setGivenName( String givenName )
    {
        mGivenName = givenName;
    }
    
    public void setSurname( String surname )
    {
        mSurname = surname;
    }
    
    public void setMail( String mail )
    {
        mMail = mail;
    }
    
    public void setUserID( String userID )
    {
        mUserID = userID;
    }
    
    public void setLocalityName( String localityName )
    {
        mLocalityName = localityName;
    }
    
    /**
     * Stores the caller's array itself rather than a copy, so later changes the caller makes to
     * that array show through getPostalAddress, and the getter hands out that same array.
     */
    public void setPostalAddress( String[] postalAddress )
    {
        mPostalAddress = postalAddress;
    }
    
    public void setStateOrProvince( String stateOrProvince )
    {
        mStateOrProvince = stateOrProvince;
    }

    public void setPostalCode( String postalCode )
    {
        mPostalCode = postalCode;
    }
    
    public void setTelephoneNumber( String telephoneNumber )
    {
        mTelephoneNumber = telephoneNumber;
    }
}
