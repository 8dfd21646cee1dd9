/*
 * Keeps an in-memory map of notification threshold records, keyed by event code and target, beside
 * per-pool database tables reached through a DAO from PoolResourceEventDBHelper. Reads go straight
 * to the DAO. Add, update and delete write the DAO first and then mirror the change into the map,
 * optionally syncing the table through CCRService when HA is supported. The map is seeded at
 * startup from NotificationThresholdConfiguration and rebuilt when it is found empty or when an
 * entry change fails. Upsert picks add or update by probing for an existing record, and the pool
 * for the write is taken from the first path segment of the target.
 */
package com.selsario.skywalk.notificationSystem.events.common.config;

import com.selsario.skywalk.common.dao.NotificationThresholdConfigurationDao;
import com.selsario.skywalk.common.dto.NotificationThresholdConfigurationDto;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.notificationSystem.events.common.NotificationThresholdKey;
import com.selsario.skywalk.notificationSystem.events.common.PoolResourceEventDBHelper;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

/**
 * NotificationThresholdConfigurationServiceHelper is the class that knows all about the threshold configuration.
 * It maintains a map, it provides method to update/modify the map entries or construct the map itself
 */

@Service("notificationThresholdConfigurationServiceHelper")
public class NotificationThresholdConfigurationServiceHelper extends BaseService implements INotificationThresholdConfigurationServiceHelper {

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private CCRService ccrService;

    @Autowired
    private PoolService poolService;

    @Autowired
    private NotificationThresholdConfiguration notificationThresholdConfiguration;

    /**
     * Rebuilds assign a new map instance rather than clearing this one, so a reference taken
     * earlier from getSpaceUsageThresholdMap keeps the old contents after a rebuild.
     */
    private ConcurrentHashMap<NotificationThresholdKey, NotificationThresholdConfigurationDto> spaceUsageThresholdMap = new ConcurrentHashMap<NotificationThresholdKey, NotificationThresholdConfigurationDto>();

    @PostInitialize
    public void startService() {
        // Seeds the map at startup so the first lookups do not depend on the lazy rebuild in
        // getSpaceUsageThresholdMap.
        constructSpaceUsageThresholdMap();
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
    public List<NotificationThresholdConfigurationDto> getNotificationThresholdRecordList(
        String poolName) {
        try {
            NotificationThresholdConfigurationDao notificationThresholdConfigurationDao =
                PoolResourceEventDBHelper.getNotificationThresholdConfigurationDao(poolResourceService, poolName);
            return notificationThresholdConfigurationDao.getRecordList();
        } catch (Exception ex) {
            // Any failure, including a failed DAO lookup for the pool, is logged and turned into a
            // null return, so callers must handle null as well as an empty list.
            logger.error("Failed ot get threshold record list. : {}", ex.getMessage());
        }
        return null;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 1)
    public NotificationThresholdConfigurationDto getNotificationThresholdConfiguration(String eventCode, String poolName,
        String eventTarget) {
        try {
            NotificationThresholdConfigurationDao notificationThresholdConfigurationDao =
                PoolResourceEventDBHelper.getNotificationThresholdConfigurationDao(poolResourceService, poolName);
            return notificationThresholdConfigurationDao.getRecord(eventCode, eventTarget);
        } catch (EmptyResultDataAccessException e) {
            // expected on not found.
            return null;
        }
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 1)
    public void addThresholdConfiguration(NotificationThresholdConfigurationDto notificationThresholdConfiguration, String poolName,
        boolean refreshAndSync) {
        try {
            NotificationThresholdConfigurationDao notificationThresholdConfigurationDao =
                PoolResourceEventDBHelper.getNotificationThresholdConfigurationDao(poolResourceService, poolName);
            // The insert runs before the map update, so a failed insert leaves the map unchanged.
            notificationThresholdConfigurationDao.insert(notificationThresholdConfiguration);
            updateSpaceUsageThresholdMapEntry(notificationThresholdConfiguration);
        } catch (Exception e) {
            String message =
                "Error in adding the threshold configuration for event code: " + notificationThresholdConfiguration.getEventCode() + " and target: " + notificationThresholdConfiguration.getEventTarget();
            logger.error(message, e);
            // Only the message is passed on in the new exception; the original exception and its
            // stack trace are logged just above.
            throw new ZebiException(message);
        } finally {
            // Runs in finally, so the sync also happens when the insert failed, before the
            // ZebiException reaches the caller.
            if (refreshAndSync) {
                syncTable("notification_threshold_config");
            }
        }
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 1)
    public void updateThresholdConfiguration(NotificationThresholdConfigurationDto notificationThresholdConfiguration,
        String poolName, boolean sync) {
        try {
            NotificationThresholdConfigurationDao notificationThresholdConfigurationDao =
                PoolResourceEventDBHelper.getNotificationThresholdConfigurationDao(poolResourceService, poolName);
            // Same order as add: database first, then the map entry for the same code and target
            // is replaced.
            notificationThresholdConfigurationDao.update(notificationThresholdConfiguration);
            updateSpaceUsageThresholdMapEntry(notificationThresholdConfiguration);
        } catch (Exception e) {
            String message =
                "Error in updating the threshold configuration for event code: " + notificationThresholdConfiguration.getEventCode() + " and target: " + notificationThresholdConfiguration.getEventTarget();
            logger.error(message, e);
            throw new ZebiException(message);
        } finally {
            // As in add, the sync runs whether or not the update succeeded.
            if (sync) {
                syncTable("notification_threshold_config");
            }
        }
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 1)
    public void deleteThresholdConfiguration(NotificationThresholdKey notificationThresholdKey,
        String poolName, boolean sync) {
        try {
            NotificationThresholdConfigurationDao notificationThresholdConfigurationDao =
                PoolResourceEventDBHelper.getNotificationThresholdConfigurationDao(poolResourceService, poolName);
            notificationThresholdConfigurationDao.delete(notificationThresholdKey);
            // The map entry is removed with the same key the DAO used, keeping the map in step
            // with the table.
            deleteSpaceUsageThresholdMapEntry(notificationThresholdKey);
        } catch (Exception e) {
            String message =
                "Error in deleting the threshold configuration for event code: " + notificationThresholdKey.getEventKey() + " and target: " + notificationThresholdKey.getTargetEntity();
            logger.error(message, e);
            throw new ZebiException(message);
        } finally {
            if (sync) {
                syncTable("notification_threshold_config");
            }
        }
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 1)
    public void deleteRecord(String eventTarget, String poolName) {
        try {
            NotificationThresholdConfigurationDao notificationThresholdConfigurationDao =
                PoolResourceEventDBHelper.getNotificationThresholdConfigurationDao(poolResourceService, poolName);
            // Only the table is changed here: spaceUsageThresholdMap is not touched and no sync is
            // made.
            notificationThresholdConfigurationDao.deleteRecord(eventTarget);
        } catch (Exception e) {
            // failures are deliberately ignored; nothing is thrown to the caller
        }
    }

    /**
     * Failures are reported by adding the event code to failures instead of throwing, so a batch
     * caller can go on with the next record. poolName is used only for the lookup; the add or
     * update itself resolves the pool from the event target.
     */
    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 1)
    public void upsertThresholdConfiguration(NotificationThresholdConfigurationDto notificationThresholdConfiguration,
        String poolName, List<String> failures) {
        String eventCode = notificationThresholdConfiguration.getEventCode();
        String eventTarget = notificationThresholdConfiguration.getEventTarget();
        NotificationThresholdConfigurationDto record = null;
        try {
            // get record from notification_threshold_config
            NotificationThresholdConfigurationDao notificationThresholdConfigurationDao =
                PoolResourceEventDBHelper.getNotificationThresholdConfigurationDao(poolResourceService, poolName);
            // If getRecord returns null without throwing, neither branch below runs and nothing is
            // written. Any exception other than an empty result propagates.
            record = notificationThresholdConfigurationDao.getRecord(eventCode, eventTarget);
        } catch (EmptyResultDataAccessException e) {
            // no record found..add record
            try {
                // Passes false, so no sync is made per record; a caller syncing a batch would call
                // syncTable itself.
                addThresholdConfiguration(notificationThresholdConfiguration, false);
            } catch (Exception e1) {
                failures.add(eventCode);
                logger.error("Error in adding the threshold configuration for event code: {} and event target: {}",
                    eventCode, eventTarget);
            }
        }
        // The add path leaves record null, so a freshly added record is not also updated.
        if (null != record) {
            // record found..update record
            try {
                updateThresholdConfiguration(notificationThresholdConfiguration, false);
            } catch (Exception e2) {
                failures.add(eventCode);
                logger.error("Error in updating the exception configuration for event code: {} and event target: {}",
                    eventCode, eventTarget);
            }
        }
    }


    private void addThresholdConfiguration(NotificationThresholdConfigurationDto notificationThresholdConfiguration,
        boolean refreshAndSync) {
        // For example, target "pool1/projA/share1" resolves to pool "pool1"; a blank or "*" target
        // gives a null pool name for the DAO lookup.
        String poolName = getPoolNameFromEventTarget(notificationThresholdConfiguration.getEventTarget());
        addThresholdConfiguration(notificationThresholdConfiguration, poolName, refreshAndSync);
    }

    private void updateThresholdConfiguration(NotificationThresholdConfigurationDto notificationThresholdConfiguration,
        boolean sync) {
        String poolName = getPoolNameFromEventTarget(notificationThresholdConfiguration.getEventTarget());
        updateThresholdConfiguration(notificationThresholdConfiguration, poolName, sync);
    }

    /**
     * Returns the pool name, the first path segment of the event target,
     * or null for a blank or wildcard ("*") target.
     */
    public String getPoolNameFromEventTarget(String eventTarget) {
        // A target with no "/" is returned whole, since split then yields a single token.
        if (!StringUtil.isWhite(eventTarget) && (!eventTarget.equals("*"))) {
            String[] tokens = eventTarget.split("/");
            return tokens[0];
        }
        return null;
    }

    public void syncTable(String tableName) {
        // Does nothing without HA. Sync failures are logged and swallowed, so they never fail or
        // undo the database write that came before.
        if (haSupported()) {
            try {
                ccrService.sync(tableName);
                logger.info("Syncing of " + tableName + " success.");
            } catch (Exception e) {
                logger.error("Unable to sync " + tableName + " table. ", e);
            }
        }
    }

    public synchronized ConcurrentHashMap<NotificationThresholdKey, NotificationThresholdConfigurationDto> getSpaceUsageThresholdMap() {
        // An empty map triggers a rebuild on every call, including when the configuration source
        // itself is empty. The returned map is the live shared instance, not a copy.
        if (0 == spaceUsageThresholdMap.size()) {
            constructSpaceUsageThresholdMap();
        }
        return spaceUsageThresholdMap;
    }

    public synchronized void updateSpaceUsageThresholdMapEntry(
        NotificationThresholdConfigurationDto notificationThresholdConfiguration) {
        try {
            NotificationThresholdKey notificationThresholdKey = new NotificationThresholdKey(
                notificationThresholdConfiguration.getEventCode(),
                notificationThresholdConfiguration.getEventTarget());
            // put replaces any earlier entry with the same code and target.
            spaceUsageThresholdMap.put(notificationThresholdKey, notificationThresholdConfiguration);
        } catch (Exception ex) {
            logger.error("Failed to update Space usage threshold map : {}", ex.getMessage());
            // If the entry change fails, the map falls back to a full rebuild from the
            // configuration source.
            refreshSpaceUsageThresholdMap();
        }
    }

    public synchronized void deleteSpaceUsageThresholdMapEntry(
        NotificationThresholdKey notificationThresholdKey) {
        try {
            spaceUsageThresholdMap.remove(notificationThresholdKey);
        } catch (Exception ex) {
            logger.error("Failed to delete entry from Space usage threshold map : {}", ex.getMessage());
            refreshSpaceUsageThresholdMap();
        }
    }

    public synchronized void constructSpaceUsageThresholdMap() {
        // The map is copied into a new ConcurrentHashMap, so later edits here do not write back
        // into the configuration's map.
        spaceUsageThresholdMap =
            new ConcurrentHashMap<>(notificationThresholdConfiguration.getNotificationThresholdConfigurationMap());
    }

    public synchronized void refreshSpaceUsageThresholdMap() {
        try {
            constructSpaceUsageThresholdMap();
        } catch (Exception ex) {
            // Exceptions are swallowed so this can be called from the catch blocks above without
            // throwing again.
            logger.error("Failed to refresh Space usage threshold map : {}", ex.getMessage());
        }
    }
}
