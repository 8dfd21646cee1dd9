/*
 * Decides session expiry through a MapSession-to-Boolean function and receives a callback for each
 * session found expired.
 */
package com.selsario.skywalk.common.spring;

import java.util.function.Function;

import org.springframework.session.MapSession;

/**
 * Session expiry logic.
 */
public interface ISkywalkSessionExpiryManager {
    Function<MapSession, Boolean> getIsSessionExpiredFun();

    void notifyOfExpiredSession(MapSession session);
}
