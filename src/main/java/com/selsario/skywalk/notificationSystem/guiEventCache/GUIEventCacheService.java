/*
 * Exposes the GUI event cache as a Spring service that is also a Flex remoting destination, and
 * hands every call to the injected GUIEventCache. Every public method is synchronized on the
 * service instance, so adds, reads and removals made through this service never overlap. The only
 * logic of its own is in upsertGuiCache, which checks an event's record type before it is cached.
 */
package com.selsario.skywalk.notificationSystem.guiEventCache;

import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.monitoring.dao.SystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.nasaudit.NasAuditEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventCategoryIF;
import com.selsario.skywalk.syslogs.EventsQueryFiltersData;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * The implementation of {@link IGUIEventCacheService}. Provides access to the {@link GUIEventCache} methods.
 *
 */
@Service("guiCacheManager")
@RemotingDestination
public class GUIEventCacheService extends BaseService implements IGUIEventCacheService {

    @Autowired
    private GUIEventCache guiEventCache;

    @Autowired
    private SystemEventLogDaoIF sysEventLogDao;




    /**
     * Adds the event to the in-memory cache, except for upgrade, migration,
     * sync rep and NAS audit log update events, which are not cached.
     */
    public synchronized  void upsertGuiCache(SystemEventLogIF newRecord) {
        // The record type is compared by calling equals on getRecordType(), so a record with a
        // null type throws NullPointerException here. A record matching any of the four category
        // names falls into the empty branch and is dropped without notice.
        if((newRecord.getRecordType().equals(UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE.getEventCategoryName()))
                || newRecord.getRecordType().equals(MigrationEventCategoryIF.MIGRATION.getEventCategoryName())
                || newRecord.getRecordType().equals(SyncRepEventCategoryIF.SYNC_REP.getEventCategoryName())
                || newRecord.getRecordType().equals(NasAuditEventCategoryIF.NAS_AUDIT_LOG_UPDATE.getEventCategoryName())){

        } else {
            guiEventCache.addEvent(newRecord);
        }
    }

    public synchronized List<SystemEventLogIF> getInProgressEvents() {
        return guiEventCache.getAllInProgressEvents();
    }

    /**
     * The filters object is passed through unchanged, so any filtering is done entirely by the
     * cache.
     */
    public synchronized List<SystemEventLogIF> getInProgressEvents(EventsQueryFiltersData filtersData) {
        return guiEventCache.getAllInProgressEvents(filtersData);
    }

    public synchronized SystemEventLogIF getEvent(String jobID) {
        return guiEventCache.getEvent(jobID);
    }

    /**
     * The entry is removed by job ID, the same key that getEvent uses to look it up.
     */
    @Override
    public synchronized void removeEventFromGuiCache(String jobID) {
        this.guiEventCache.clearEvent(jobID);
    }

}
