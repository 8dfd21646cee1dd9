package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseData;

/**
 * Holds the property values for one SELSARIO_FileServerCapabilities instance. InstanceID is its only
 * key; ElementName and the six support flags are plain properties. Until a setter runs, the
 * strings are null and every flag is false, so a flag that is never set is reported as
 * unsupported.
 */
public class FileServerCapabilitiesData extends BaseData {

    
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

    
    protected boolean mFileServerSettingsSupported;

    /**
     * Get Property: FileServerSettingsSupported
     *
     * @return
     */
    public boolean getFileServerSettingsSupported() {
        return mFileServerSettingsSupported;
    }

    
    protected boolean mCIFSSupported;

    /**
     * Get Property: CIFSSupported
     *
     * @return
     */
    public boolean getCIFSSupported() {
        return mCIFSSupported;
    }

    
    protected boolean mNFSSupported;

    /**
     * Get Property: NFSSupported
     *
     * @return
     */
    public boolean getNFSSupported() {
        return mNFSSupported;
    }

    
    protected boolean mNISSupported;

    /**
     * Get Property: NISSupported
     *
     * @return
     */
    public boolean getNISSupported() {
        return mNISSupported;
    }

    
    protected boolean mDNSSupported;

    /**
     * Get Property: DNSSupported
     *
     * @return
     */
    public boolean getDNSSupported() {
        return mDNSSupported;
    }

    
    protected boolean mNetworkVLANSupported;

    /**
     * Get Property: NetworkVLANSupported
     *
     * @return
     */
    public boolean getNetworkVLANSupported() {
        return mNetworkVLANSupported;
    }




    /**
     * Constructor.
     */
    public FileServerCapabilitiesData(final String[] pPropertyList) {
        // The requested property list is handed to BaseData; the fields here are set only through
        // the setters below.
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
     * Set FileServerSettingsSupported
     *
     * @param fileServerSettingsSupported.
     */
    public void setFileServerSettingsSupported(final boolean fileServerSettingsSupported) {
        mFileServerSettingsSupported = fileServerSettingsSupported;
    }

    /**
     * Set CIFSSupported
     *
     * @param cIFSSupported.
     */
    public void setCIFSSupported(final boolean cIFSSupported) {
        mCIFSSupported = cIFSSupported;
    }

    /**
     * Set NFSSupported
     *
     * @param nFSSupported.
     */
    public void setNFSSupported(final boolean nFSSupported) {
        mNFSSupported = nFSSupported;
    }

    /**
     * Set NISSupported
     *
     * @param nISSupported.
     */
    public void setNISSupported(final boolean nISSupported) {
        mNISSupported = nISSupported;
    }

    /**
     * Set DNSSupported
     *
     * @param dNSSupported.
     */
    public void setDNSSupported(final boolean dNSSupported) {
        mDNSSupported = dNSSupported;
    }

    /**
     * Set NetworkVLANSupported
     *
     * @param networkVLANSupported.
     */
    public void setNetworkVLANSupported(final boolean networkVLANSupported) {
        mNetworkVLANSupported = networkVLANSupported;
    }
}
