package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * get & set session configuration. idleTimeoutMinutes is an integer for idle
 * session timeout in minutes absoluteTimeoutMinutes is an integer for absolute
 * session timeout in minutes.
 */

public class SessionTimeoutSettings extends BaseDomain {

    /**
     * Both default to 0 when unset, and this class applies no range check.
     */
    private int idleTimeoutMinutes;
    private int absoluteTimeoutMinutes;

    public int getIdleTimeoutMinutes() {
        return idleTimeoutMinutes;
    }

    public void setIdleTimeoutMinutes(int idleTimeoutMinutes) {
        this.idleTimeoutMinutes = idleTimeoutMinutes;
    }

    public int getAbsoluteTimeoutMinutes() {
        return absoluteTimeoutMinutes;
    }

    public void setAbsoluteTimeoutMinutes(int absoluteTimeoutMinutes) {
        this.absoluteTimeoutMinutes = absoluteTimeoutMinutes;
    }

}
