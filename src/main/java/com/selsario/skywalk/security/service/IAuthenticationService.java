package com.selsario.skywalk.security.service;

import com.selsario.skywalk.security.dto.UserAccount;

/**
 * Session control: forced logout plus idle and absolute timeouts, in minutes.
 */
public interface IAuthenticationService {
    /**
     * Mark UserAccount as log off. Next http request should be denied.
     */
    void kickoutUser(UserAccount userAccount);

    int getSessionIdleTimeoutMinutes();

    int getSessionAbsoluteTimeoutMinutes();
}
