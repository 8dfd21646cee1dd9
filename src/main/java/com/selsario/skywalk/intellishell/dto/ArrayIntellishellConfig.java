package com.selsario.skywalk.intellishell.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class ArrayIntellishellConfig extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private IntellishellConfig intellishellConfigA;

    private IntellishellConfig intellishellConfigB;

    private String alertEmail;

    private long expirySeconds;

    private String exitReason;

    public ArrayIntellishellConfig() {
        super();
        this.alertEmail = "";
        this.exitReason = "";
    }

    public IntellishellConfig getIntellishellConfigA() {
        return intellishellConfigA;
    }

    /**
     * @param intellishellConfigA
     *            the intellishellConfigA to set
     */
    public void setIntellishellConfigA(IntellishellConfig intellishellConfigA) {
        this.intellishellConfigA = intellishellConfigA;
    }

    /**
     * @return the intellishellConfigB
     */
    public IntellishellConfig getIntellishellConfigB() {
        return intellishellConfigB;
    }

    /**
     * @param intellishellConfigB
     *            the intellishellConfigB to set
     */
    public void setIntellishellConfigB(IntellishellConfig intellishellConfigB) {
        this.intellishellConfigB = intellishellConfigB;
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
}
