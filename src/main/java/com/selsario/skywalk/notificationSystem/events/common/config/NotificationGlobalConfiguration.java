/*
 * Service over the global configuration DAO, where each record is keyed by a profile name; the
 * DEFAULT_PROFILE and CUSTOM_PROFILE constants from the implemented interface name two of them. It
 * reads all profiles, the active one or the default one, and updates one record or a list. It can
 * also copy the Default profile's settings onto the Custom profile. DAO errors are logged and
 * rethrown as ZebiException. After writes, the notification_global_config table is pushed through
 * CCRService when haSupported() is true, and sync errors are only logged.
 */
package com.selsario.skywalk.notificationSystem.events.common.config;

import com.selsario.skywalk.common.dao.NotificationGlobalConfigurationDao;
import com.selsario.skywalk.common.dto.NotificationGlobalConfigurationDto;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Class to define the global notification system configurations
 */
@Service("notificationGlobalConfiguration")
public class NotificationGlobalConfiguration extends BaseService implements INotificationGlobalConfiguration {

    @Autowired
    private CCRService ccrService;

    @Autowired
    private NotificationGlobalConfigurationDao notificationGlobalConfigurationDao;


    /**
     * Follows the same rule as the exceptions service: sync only when haSupported() is true, and
     * any sync failure is logged and swallowed.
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

    /**
     * Method to the get all the notification global configuration records
     *
     * @return
     */
    public Map<String, NotificationGlobalConfigurationDto> getAllNotificationGlobalConfiguration() {
        // A HashMap keyed by profile name, so iteration order does not follow the DAO's order and
        // a repeated profile name keeps only the last record.
        Map<String, NotificationGlobalConfigurationDto> notificationConfigRecords = new HashMap<>();
        try {
            List<NotificationGlobalConfigurationDto> notificationConfigRecordsList = notificationGlobalConfigurationDao.getRecordList();
            String profileName;
            for (NotificationGlobalConfigurationDto notificationGlobalConfigurationDto : notificationConfigRecordsList) {
                profileName = notificationGlobalConfigurationDto.getProfileName();
                notificationConfigRecords.put(profileName, notificationGlobalConfigurationDto);
            }
            return notificationConfigRecords;

        } catch (Exception e) {
            String message = "Error in fetching the notification global configuration from the DB. ";
            logger.debug(e.getMessage(), e);
            logger.error(message + e.getMessage());
            throw new ZebiException(message);
        }
    }


    /**
     * Method to get the current notification global configuration
     *
     * @return
     */
    public NotificationGlobalConfigurationDto getActiveNotificationGlobalConfiguration() {
        try {
            // No exception type is mapped to null here, unlike the exceptions lookup, so every DAO
            // failure becomes a ZebiException.
            return notificationGlobalConfigurationDao.getActiveGlobalConfiguration();
        } catch (Exception e) {
            String message = "Error in fetching the current notification global configuration from the DB. ";
            logger.debug(e.getMessage(), e);
            logger.error(message + e.getMessage());
            throw new ZebiException(message);
        }
    }

    /**
     * Method to get the default notification global configuration
     *
     * @return
     */
    public NotificationGlobalConfigurationDto getDefaultNotificationGlobalConfiguration() {
        try {
            // Reads the record whose profile name is DEFAULT_PROFILE; as above, any DAO failure is
            // wrapped.
            return notificationGlobalConfigurationDao.getRecord(DEFAULT_PROFILE);
        } catch (Exception e) {
            String message = "Error in fetching the current notification global configuration from the DB. ";
            logger.debug(e.getMessage(), e);
            logger.error(message + e.getMessage());
            throw new ZebiException(message);
        }
    }

    /**
     * Method to restore default profile
     * This copies the default profile's settings into the custom profile
     */
    public void restoreDefaults() {
        try {
            // Reads Default, then Custom; if either read throws, nothing is written, but the sync
            // in finally still runs.
            NotificationGlobalConfigurationDto defaultConfiguration = notificationGlobalConfigurationDao.getRecord(DEFAULT_PROFILE);
            // Renaming the fetched Default record makes the update below write its settings under
            // the Custom profile, which keeps its own active flag.
            defaultConfiguration.setProfileName(CUSTOM_PROFILE);
            // Example: if Custom is enabled and Default is not, the row written holds Default's
            // settings, the name Custom, and enabled still true. If the Custom lookup returns
            // null, the call on it throws and is reported as a ZebiException.
            defaultConfiguration.setProfileEnabled(notificationGlobalConfigurationDao.getRecord(CUSTOM_PROFILE).getProfileEnabled());
            notificationGlobalConfigurationDao.update(defaultConfiguration);
        } catch (Exception e) {
            String message = "Error in setting notification global configuration to the default. ";
            logger.error(message + e.getMessage());
            logger.debug(e.getMessage(), e);
            throw new ZebiException(message);
        } finally {
            // Runs whether the copy succeeded or failed, so the table is synced in whatever state
            // it was left in.
            syncTable("notification_global_config");
        }
    }

    /**
     * Method to update the global configuration in the DB
     *
     * @param notificationGlobalConfigurationDto
     */
    public void updateNotificationGlobalConfiguration(NotificationGlobalConfigurationDto
                                                              notificationGlobalConfigurationDto, boolean syncTable) {
        // A null DTO or an empty profile name is skipped with no update and no sync.
        if (notificationGlobalConfigurationDto != null &&
                !StringUtil.isEmpty(notificationGlobalConfigurationDto.getProfileName())) {
            try {
                notificationGlobalConfigurationDao.update(notificationGlobalConfigurationDto);
            } catch (Exception e) {
                String message = "Error in updating the notification global configuration in DB. ";
                logger.debug(e.getMessage(), e);
                logger.error(message + e.getMessage());
                throw new ZebiException(message);
            } finally {
                // The boolean parameter shares its name with the syncTable method; Java tells them
                // apart because one is read as a variable and the other is invoked.
                if (syncTable) {
                    syncTable("notification_global_config");
                }
            }
        }
    }

    /**
     * Method to update list of global configuration records in DB
     *
     * @param notificationGlobalConfigurationList
     */
    public void updateNotificationGlobalConfiguration(List<NotificationGlobalConfigurationDto>
                                                              notificationGlobalConfigurationList) {
        // Created only on the first failure, so null after the loop means every item succeeded; a
        // null DTO in the list is skipped by the single update and never fails.
        List<String> failedProfiles = null;
        for (NotificationGlobalConfigurationDto notificationGlobalConfigurationDto
                : notificationGlobalConfigurationList) {
            try {
                updateNotificationGlobalConfiguration(notificationGlobalConfigurationDto, false);
            } catch (Exception e) {
                if (failedProfiles == null) {
                    failedProfiles = new ArrayList<>();
                }
                failedProfiles.add(notificationGlobalConfigurationDto.getProfileName());
            }
        }
        // Sync runs once after all items and before any failure is reported; for example, updating
        // Default and Custom where Custom fails leaves Default written, syncs, and then throws
        // naming [Custom].
        syncTable("notification_global_config");
        if (failedProfiles != null && !failedProfiles.isEmpty()) {
            String message = "Could not update global configuration for profile(s): " + failedProfiles.toString();
            logger.error(message);
            throw new ZebiException(message);
        }
    }
}
