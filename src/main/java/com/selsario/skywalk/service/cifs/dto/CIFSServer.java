package com.selsario.skywalk.service.cifs.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * DTO for storing CIFS Server properties.
 */
public class CIFSServer extends BaseDomain {

    /**
     * Fixed at 1L, so existing serialized forms stay readable. Changing it breaks their
     * deserialization.
     */
    private static final long serialVersionUID = 1L;

    /** WINS - Primary Domain Controller's name. */
    private String pdc;

    /** Indicates whether the subshares feature is enabled or not. */
    private boolean subsharesFeatureEnabled = false;

    public String getPdc() {
        return pdc;
    }

    public void setPdc(String pdc) {
        this.pdc = pdc;
    }

    public boolean isSubsharesFeatureEnabled() {
        return subsharesFeatureEnabled;
    }

    public void setSubsharesFeatureEnabled(boolean subsharesFeatureEnabled) {
        this.subsharesFeatureEnabled = subsharesFeatureEnabled;
    }
}
