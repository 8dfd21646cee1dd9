/*
 * Holds the values reported for one file server configuration-capabilities record: two strings,
 * two lists of method codes and five configure flags. Strings and arrays stay null and flags stay
 * false until their setters run. The array setters take plain ints and convert each one to
 * UnsignedInteger16. The getters hand back the stored array itself, so changes a caller makes to
 * it show up in this object.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseData;

import javax.cim.UnsignedInteger16;

public class FileServerConfigCapabilitiesData extends BaseData {

    
    protected String mInstanceID;

    /**
     * Get Property: InstanceID
     *
     * @return
     */
    public String getInstanceID() {
        return mInstanceID;
    }

    
    protected String mElementName;

    /**
     * Get Property: ElementName
     *
     * @return
     */
    public String getElementName() {
        return mElementName;
    }

    
    /**
     * Each entry is an unsigned 16-bit value; the field stays null until
     * setSynchronousMethodsSupported gets a non-null array.
     */
    protected UnsignedInteger16[] mSynchronousMethodsSupported;

    /**
     * Get Property: SynchronousMethodsSupported
     *
     * @return
     */
    public UnsignedInteger16[] getSynchronousMethodsSupported() {
        // The stored array is returned directly, not copied.
        return mSynchronousMethodsSupported;
    }

    
    protected UnsignedInteger16[] mAsynchronousMethodsSupported;

    /**
     * Get Property: AsynchronousMethodsSupported
     *
     * @return
     */
    public UnsignedInteger16[] getAsynchronousMethodsSupported() {
        return mAsynchronousMethodsSupported;
    }

    
    protected boolean mCanConfigureCIFS;

    /**
     * Get Property: CanConfigureCIFS
     *
     * @return
     */
    public boolean getCanConfigureCIFS() {
        return mCanConfigureCIFS;
    }

    
    protected boolean mCanConfigureNFS;

    /**
     * Get Property: CanConfigureNFS
     *
     * @return
     */
    public boolean getCanConfigureNFS() {
        return mCanConfigureNFS;
    }

    
    protected boolean mCanConfigureNIS;

    /**
     * Get Property: CanConfigureNIS
     *
     * @return
     */
    public boolean getCanConfigureNIS() {
        return mCanConfigureNIS;
    }

    
    protected boolean mCanConfigureDNS;

    /**
     * Get Property: CanConfigureDNS
     *
     * @return
     */
    public boolean getCanConfigureDNS() {
        return mCanConfigureDNS;
    }

    
    protected boolean mCanConfigureNetworkVLAN;

    /**
     * Get Property: CanConfigureNetworkVLAN
     *
     * @return
     */
    public boolean getCanConfigureNetworkVLAN() {
        return mCanConfigureNetworkVLAN;
    }




    /**
     * Constructor.
     */
    public FileServerConfigCapabilitiesData(final String[] pPropertyList) {
        super(pPropertyList);
    }
    /**
     * Set InstanceID
     *
     * @param instanceID.
     */
    public void setInstanceID(final String instanceID) {
        mInstanceID = instanceID;
    }

    /**
     * Set ElementName
     *
     * @param elementName.
     */
    public void setElementName(final String elementName) {
        mElementName = elementName;
    }

    /**
     * Set SynchronousMethodsSupported
     *
     * @param synchronousMethodsSupported.
     */
    public void setSynchronousMethodsSupported(final int[] synchronousMethodsSupported) {
        // A null argument leaves the field unchanged, so it cannot be used to clear a list that
        // was set earlier.
        if(null!=synchronousMethodsSupported) {
            // A fresh array is made on each call, so later changes to the caller's int array do
            // not reach this object.
            this.mSynchronousMethodsSupported = new UnsignedInteger16[synchronousMethodsSupported.length];
            for(int i = 0; i < synchronousMethodsSupported.length; i++){
                // UnsignedInteger16 accepts only 0 to 65535 and throws otherwise. For {5, 70000},
                // index 0 is stored, index 1 throws, and the field is left pointing at the new
                // array with a null in slot 1.
                this.mSynchronousMethodsSupported[i] = new UnsignedInteger16(synchronousMethodsSupported[i]);
            }
        }
    }

    /**
     * Set AsynchronousMethodsSupported
     *
     * @param asynchronousMethodsSupported.
     */
    public void setAsynchronousMethodsSupported(final int[] asynchronousMethodsSupported) {
        // Same rule as the synchronous list: null keeps the previous value, and each non-null call
        // replaces the field with a new array.
        if(null!=asynchronousMethodsSupported) {
            this.mAsynchronousMethodsSupported = new UnsignedInteger16[asynchronousMethodsSupported.length];
            for(int i = 0; i < asynchronousMethodsSupported.length; i++){
                // A value outside 0 to 65535 throws here, after the field already holds the new
                // array, so that slot and all later slots stay null.
                this.mAsynchronousMethodsSupported[i] = new UnsignedInteger16(asynchronousMethodsSupported[i]);
            }
        }
    }

    /**
     * Set CanConfigureCIFS
     *
     * @param canConfigureCIFS.
     */
    public void setCanConfigureCIFS(final boolean canConfigureCIFS) {
        mCanConfigureCIFS = canConfigureCIFS;
    }

    /**
     * Set CanConfigureNFS
     *
     * @param canConfigureNFS.
     */
    public void setCanConfigureNFS(final boolean canConfigureNFS) {
        mCanConfigureNFS = canConfigureNFS;
    }

    /**
     * Set CanConfigureNIS
     *
     * @param canConfigureNIS.
     */
    public void setCanConfigureNIS(final boolean canConfigureNIS) {
        mCanConfigureNIS = canConfigureNIS;
    }

    /**
     * Set CanConfigureDNS
     *
     * @param canConfigureDNS.
     */
    public void setCanConfigureDNS(final boolean canConfigureDNS) {
        mCanConfigureDNS = canConfigureDNS;
    }

    /**
     * Set CanConfigureNetworkVLAN
     *
     * @param canConfigureNetworkVLAN.
     */
    public void setCanConfigureNetworkVLAN(final boolean canConfigureNetworkVLAN) {
        mCanConfigureNetworkVLAN = canConfigureNetworkVLAN;
    }
}
