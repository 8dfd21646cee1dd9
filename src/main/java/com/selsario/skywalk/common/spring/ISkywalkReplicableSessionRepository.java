/*
 * Manages MapSession entries keyed by session id. It also supports removing every session of one
 * user and shifting all session times by a clock skew in milliseconds.
 */
package com.selsario.skywalk.common.spring;

import org.springframework.session.MapSession;

/**
 * Minimal set of session repository operations.
 */
public interface ISkywalkReplicableSessionRepository {
    void addOrReplaceSession(MapSession session);

    void removeSession(String sessionId);

    MapSession getSession(String sessionId);

    void removeAllSessionsByUserName(String userName);

    void updateAllSessionTimesToNewArrayTime(long arrayClockSkewMillis);
}
