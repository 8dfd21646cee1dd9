package com.selsario.skywalk.service.localUserAccounts.service;

import com.selsario.skywalk.service.localUserAccounts.dto.LocalUser;

/**
 * Local user account service. It sets the password for a local user.
 *
 */
public interface ILocalUserService {
    /**
     * Set password for local user.
     */
    String  setPasswordForLocalUser(LocalUser localUser);
}
