/*
 * Holds the values for one SMB setting instance. SMBSettingProvider fills it through the setters
 * in getInstrumentationData, may change NETBIOSName again in generateInstance, and reads every
 * field back through the getters when it builds the CIM properties.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger8;

/**
 * Mutable holder; setNETBIOSName can be called more than once, and the last value wins.
 */
public class SMBSettingData
    extends BaseData
{
    //==========================================================================
    protected String            mInstanceID;
    protected String            mElementName;
    /**
     * Primitive booleans default to false until set, unlike the object fields, which stay null.
     */
    protected boolean          mEnabled;
    protected String            mNETBIOSName;
    protected String            mAuthenticationDomain;
    /**
     * Null until setAuthenticationMode is called.
     */
    protected UnsignedInteger8  mAuthenticationMode;
    protected boolean          mUseKerberos;
    /**
     * Holds the caller's array itself, as stored by setProtocolVersions.
     */
    protected String[]          mProtocolVersions;


    //==========================================================================
    public SMBSettingData(
        String[] pPropertyList)
    {
        // The requested property list goes to BaseData unchanged.
        super(pPropertyList);
    }


    //==========================================================================
    public String            getInstanceID()            { return mInstanceID;           }
    public String            getElementName()           { return mElementName;          }
    public boolean          getEnabled()               { return mEnabled;              }
    public String            getNETBIOSName()           { return mNETBIOSName;          }
    public String            getAuthenticationDomain()  { return mAuthenticationDomain; }
    public UnsignedInteger8  getAuthenticationMode()    { return mAuthenticationMode;   }
    public boolean          getUseKerberos()           { return mUseKerberos;          }
    /**
     * Returns the stored array itself, so changes a caller makes to it are seen by this object.
     */
    public String[]          getProtocolVersions()      { return mProtocolVersions;     }


    public void           setInstanceID(String s)            { mInstanceID           = s; }
    public void           setElementName(String s)           { mElementName          = s; }
    public void           setEnabled(boolean b)              { mEnabled              = b; }
    public void           setNETBIOSName(String s)           { mNETBIOSName          = s; }
    public void           setAuthenticationDomain(String s)  { mAuthenticationDomain = s; }
    /**
     * Takes a short and wraps it in UnsignedInteger8, which rejects values outside 0 to 255; the
     * provider passes 1.
     */
    public void setAuthenticationMode(short i) { mAuthenticationMode = new UnsignedInteger8(i); }
    public void           setUseKerberos(boolean b)          { mUseKerberos          = b; }
    /**
     * Stores the reference without copying, so the caller must not reuse the array afterwards.
     */
    public void           setProtocolVersions(String[] a)    { mProtocolVersions     = a; }
}
