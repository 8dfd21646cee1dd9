package com.selsario.skywalk.intellishell.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class IntellishellConfig extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private boolean enabled;

    private String sessionUrl;

    private String authToken;

    private String alertEmail;

    private String exitReason;

    private long expirySeconds;

    public IntellishellConfig() {
        super();
        this.enabled = false;
        this.sessionUrl = "";
        this.authToken = "";
        this.alertEmail = "";
        this.exitReason = "";
        this.expirySeconds = 0;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled
     *            the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the sessionUrl
     */
    public String getSessionUrl() {
        return sessionUrl;
    }

    /**
     * @param sessionUrl
     *            the sessionUrl to set
     */
    public void setSessionUrl(String sessionUrl) {
        this.sessionUrl = sessionUrl;
    }

    /**
     * @return the alertEmail
     */
    public String getAlertEmail() {
        return alertEmail;
    }

    /**
     * @param alertEmail
     *            the alertEmail to set
     */
    public void setAlertEmail(String alertEmail) {
        this.alertEmail = alertEmail;
    }

    /**
     * @return the expirySeconds
     */
    public long getExpirySeconds() {
        return expirySeconds;
    }

    /**
     * @param expirySeconds
     *            the expirySeconds to set
     */
    public void setExpirySeconds(long expirySeconds) {
        this.expirySeconds = expirySeconds;
    }

    /**
     * @return the authToken
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * @param authToken
     *            the authToken to set
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * @return the exitReason
     */
    public String getExitReason() {
        return exitReason;
    }

    /**
     * @param exitReason
     *            the exitReason to set
     */
    public void setExitReason(String exitReason) {
        this.exitReason = exitReason;
    }

}
