/*
 * Holds the values for one NFS setting instance while NFSSettingProvider builds it. The provider
 * fills the data through the setters and reads it back through the getters.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

/**
 * Mutable holder; fields keep whatever the last setter stored.
 */
public class NFSSettingData
    extends BaseData
{
    //==========================================================================
    protected String            mInstanceID;
    protected String            mElementName;
    /**
     * A primitive, so it reads false until setEnabled is called.
     */
    protected boolean          mEnabled;
    /**
     * Null until setPort is called, and then passed through as the Port property value.
     */
    protected UnsignedInteger16 mPort;


    //==========================================================================
    public NFSSettingData(
        String[] pPropertyList)
    {
        // The requested property list is handed to BaseData unchanged.
        super(pPropertyList);
    }


    //==========================================================================
    public String           getInstanceID()  { return mInstanceID;   }
    public String           getElementName() { return mElementName;  }
    public boolean          getEnabled()     { return mEnabled;      }
    public UnsignedInteger16 getPort()        { return mPort;         }

    public void           setInstanceID(String instanceID)  { mInstanceID   = instanceID;  }
    public void           setElementName(String elementName) { mElementName  = elementName; }
    public void           setEnabled(boolean enabled)     { mEnabled      = enabled;     }
    /**
     * Takes an int and wraps it in UnsignedInteger16, which rejects values outside 0 to 65535;
     * 2049 fits.
     */
    public void setPort(int port) { mPort = new UnsignedInteger16(port);    }
}
