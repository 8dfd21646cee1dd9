/*
 * Declares one operation that removes a job's event by job id.
 */
package com.selsario.skywalk.notificationSystem.guiEventCache;

public interface IGUIEventCacheService {
    void removeEventFromGuiCache(String jobID);
}
