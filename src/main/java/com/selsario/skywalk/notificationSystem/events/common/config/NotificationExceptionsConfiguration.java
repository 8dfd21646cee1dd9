/*
 * Wraps the exception configuration DAO with per-event-code read, insert, update, upsert and
 * delete operations, logging each DAO failure and rethrowing it as a ZebiException. After a write,
 * syncTable can push the notification_exceptions_config table through CCRService when
 * haSupported() is true, and a failed sync is only logged. Batch methods call the single-record
 * methods with sync turned off and collect the event codes that fail. They sync once at the end,
 * then throw a single exception naming those codes, so records that succeeded stay written.
 */
package com.selsario.skywalk.notificationSystem.events.common.config;

import com.selsario.skywalk.common.dao.NotificationExceptionsConfigurationDao;
import com.selsario.skywalk.common.dto.NotificationExceptionsConfigurationDto;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

@Service("notificationExceptionsConfiguration")
public class NotificationExceptionsConfiguration extends BaseService implements INotificationExceptionsConfiguration {

    @Autowired
    private CCRService ccrService;

    @Autowired
    private NotificationExceptionsConfigurationDao notificationExceptionsConfigurationDao;


    /**
     * Builds a map keyed by event code in the DAO's list order; if two records share an event
     * code, the later one replaces the earlier but keeps the first one's position. An empty list
     * gives an empty map.
     */
    public Map<String, NotificationExceptionsConfigurationDto> getAllNotificationExceptionsConfiguration() {
        Map<String, NotificationExceptionsConfigurationDto> notificationConfigRecords = new LinkedHashMap<>();
        try {
            List<NotificationExceptionsConfigurationDto> recordList = notificationExceptionsConfigurationDao.getRecordList();
            for (NotificationExceptionsConfigurationDto notificationExceptionsConfigurationDto : recordList) {
                notificationConfigRecords.put(notificationExceptionsConfigurationDto.getEventCode(), notificationExceptionsConfigurationDto);
            }
            return notificationConfigRecords;
        } catch (Exception e) {
            String message = "Error in getting the exception configurations.";
            logger.debug(e.getMessage(), e);
            // The thrown exception carries only the fixed message; the cause is logged but not
            // attached to it.
            logger.error(message + e.getMessage());
            throw new ZebiException(message);
        }
    }

    /**
     * Returns the exception configuration for the event code, or null if there is none.
     *
     * @param eventCode
     * @return
     */
    public NotificationExceptionsConfigurationDto getNotificationExceptionConfiguration(String eventCode) {
        // EmptyResultDataAccessException is caught before the general handler, so a missing row
        // maps to null instead of an exception, and every other failure is wrapped.
        try {
            return notificationExceptionsConfigurationDao.getRecord(eventCode);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            String message = "Error in fetching the exception configuration for event code: " + eventCode;
            logger.debug(e.getMessage(), e);
            logger.error(message + e.getMessage());
            throw new ZebiException(message);
        }
    }

    /**
     * Does nothing, and does not sync, when the DTO is null or its event code is empty.
     */
    public void updateNotificationExceptionsConfiguration(NotificationExceptionsConfigurationDto
                                                                  notificationExceptionsConfigurationDto,
                                                          boolean refreshCache) {
        if (notificationExceptionsConfigurationDto != null &&
                !StringUtil.isEmpty(notificationExceptionsConfigurationDto.getEventCode())) {
            try {
                notificationExceptionsConfigurationDao.update(notificationExceptionsConfigurationDto);
            } catch (Exception e) {
                String message = "Error in updating the exception configuration for event code: " +
                        notificationExceptionsConfigurationDto.getEventCode();
                logger.debug(e.getMessage(), e);
                logger.error(message + e.getMessage());
                throw new ZebiException(message);
            } finally {
                // The sync sits in finally, so with refreshCache true it runs even when the update
                // throws.
                if (refreshCache) {
                    syncTable("notification_exceptions_config");
                }
            }
        }
    }

    /**
     * Uses the same guard and sync rules as the update method but inserts; upsert calls this for
     * event codes that have no existing row.
     */
    public void addNotificationExceptionsConfiguration(NotificationExceptionsConfigurationDto
                                                               notificationExceptionsConfigurationDto,
                                                       boolean refreshCache) {
        if (notificationExceptionsConfigurationDto != null &&
                !StringUtil.isEmpty(notificationExceptionsConfigurationDto.getEventCode())) {
            try {
                notificationExceptionsConfigurationDao.insert(notificationExceptionsConfigurationDto);
            } catch (Exception e) {
                String message = "Error in adding the exception configuration for event code: " +
                        notificationExceptionsConfigurationDto.getEventCode();
                logger.debug(e.getMessage(), e);
                logger.error(message + e.getMessage());
                throw new ZebiException(message);
            } finally {
                if (refreshCache) {
                    syncTable("notification_exceptions_config");
                }
            }
        }
    }

    /**
     * For each DTO the event code is looked up first: a missing row
     * (EmptyResultDataAccessException) leads to an insert and a found row to an update. Any other
     * exception from the lookup propagates out of the method at once. Example: codes A (present)
     * and B (absent, insert fails) give one update, one failed insert and one sync, then an
     * exception naming [B].
     */
    public void upsertNotificationExceptionsConfiguration(List<NotificationExceptionsConfigurationDto>
                                                                  notificationExceptionsConfigurationList) {
        String eventCode;
        NotificationExceptionsConfigurationDto notificationExceptionsConfigurationDto;
        NotificationExceptionsConfigurationDto record;
        List<String> failures = new ArrayList<>();
        for (NotificationExceptionsConfigurationDto configurationDto : notificationExceptionsConfigurationList) {
            notificationExceptionsConfigurationDto = configurationDto;
            // record is reset on each pass, so a row found for the previous item cannot trigger an
            // update for this one.
            record = null;
            eventCode = notificationExceptionsConfigurationDto.getEventCode();
            try {
                record = notificationExceptionsConfigurationDao.getRecord(eventCode);
            } catch (EmptyResultDataAccessException e) {
                try {
                    addNotificationExceptionsConfiguration(notificationExceptionsConfigurationDto, false);
                } catch (Exception ignore) {
                    failures.add(eventCode);
                    logger.error("Error in adding the exception configuration for event code: {}", eventCode);
                }
            }
            // After an insert, record is still null, so the same item is never both inserted and
            // updated.
            if (record != null) {
                try {
                    updateNotificationExceptionsConfiguration(notificationExceptionsConfigurationDto, false);
                } catch (Exception e) {
                    failures.add(eventCode);
                    logger.error("Error in updating the exception configuration for event code: {}", eventCode);
                }
            }
        }
        // One sync covers the whole batch and runs before any failure is reported.
        syncTable("notification_exceptions_config");
        if (!failures.isEmpty()) {
            String message = "Error in adding/updating the exception configuration for event code(s): "
                    + failures.toString();
            throw new ZebiException(message);
        }
    }

    /**
     * Deletes each code without syncing and keeps going past failures; for [A, B] where B fails, A
     * stays deleted, the table syncs once and the exception lists [B].
     */
    public void deleteNotificationExceptionsConfiguration(List<String> eventCodeList) {
        List<String> failures = new ArrayList<>();
        for (String eventCode : eventCodeList) {
            try {
                deleteNotificationExceptionsConfiguration(eventCode, false);
            } catch (Exception e) {
                String message = "Error in deleting the exception configuration for event code:" +
                        eventCode;
                logger.error(message);
                logger.debug(message, e);
                failures.add(eventCode);
            }
        }
        syncTable("notification_exceptions_config");
        if (!failures.isEmpty()) {
            String message = "Error in deleting the exception configuration for event code(s):"
                    + failures.toString();
            throw new ZebiException(message);
        }
    }

    /**
     * A null or empty code is skipped with no delete and no sync; with refreshCache true, the sync
     * in finally runs even when the delete fails.
     */
    public void deleteNotificationExceptionsConfiguration(String eventCode, boolean refreshCache) {
        if (eventCode != null && !StringUtil.isEmpty(eventCode)) {
            try {
                notificationExceptionsConfigurationDao.delete(eventCode);
            } catch (Exception e) {
                String message = "Error in deleting the exception configuration for event code:" +
                        eventCode;
                logger.error(message);
                logger.debug(message, e);
                throw new ZebiException(message);
            } finally {
                if (refreshCache) {
                    syncTable("notification_exceptions_config");
                }
            }
        }
    }

    /**
     * Clears the whole table, and the sync in finally runs whether or not the clear succeeds.
     */
    public void deleteAllExceptionsConfigurations() {
        try {
            notificationExceptionsConfigurationDao.clearTable();
        } catch (Exception e) {
            String message = "Error in deleting all exception configurations.";
            logger.error(message);
            logger.debug(message, e);
            throw new ZebiException(message);
        } finally {
            syncTable("notification_exceptions_config");
        }
    }

    /**
     * Sync is tried only when the inherited haSupported() returns true; a sync error is logged and
     * swallowed, so callers never see it and the DB write stands.
     */
    private void syncTable(String tableName) {
        if (haSupported()) {
            try {
                ccrService.sync(tableName);
                logger.info("Syncing of " + tableName + " success.");
            } catch (Exception e) {
                logger.error("Unable to sync " + tableName + " table. ", e);
            }
        }
    }
}
