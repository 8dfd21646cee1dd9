package com.selsario.skywalk.notificationSystem.events.common.config;

import com.selsario.skywalk.common.dto.NotificationThresholdConfigurationDto;
import com.selsario.skywalk.notificationSystem.events.common.NotificationThresholdKey;

import java.util.List;

/**
 * Helper interface class to get all the threshold records from the DB
 */
public interface INotificationThresholdConfigurationServiceHelper {
    /**
     * Method to get the list of all threshold records
     *
     * @param serviceContext
     * @return
     */
    List<NotificationThresholdConfigurationDto> getNotificationThresholdRecordList(String serviceContext);

    /**
     * Method to get the record for the Resourcetype mentioned
     *
     * @param resourceType
     * @param notificationThresholdTypeString
     * @param serviceContext
     * @return
     */
    NotificationThresholdConfigurationDto getNotificationThresholdConfiguration(String resourceType,
                                                                                String notificationThresholdTypeString,
                                                                                String serviceContext);

    /**
     * Method to add the threshold configuration for resource Type
     *
     * @param notificationThresholdConfigurationDto
     * @param serviceContext
     * @param sync
     */
    void addThresholdConfiguration(NotificationThresholdConfigurationDto notificationThresholdConfigurationDto,
                                   String serviceContext, boolean sync);

    /**
     * Method to update the threshold configuration for resources
     *
     * @param notificationThresholdConfigurationDto
     * @param serviceContext
     * @param sync
     */
    void updateThresholdConfiguration(NotificationThresholdConfigurationDto notificationThresholdConfigurationDto,
                                      String serviceContext,
                                      boolean sync);

    /**
     * Method to delete threshold config
     *
     * @param notificationThresholdKey
     * @param serviceContext
     * @param sync
     */
    void deleteThresholdConfiguration(NotificationThresholdKey notificationThresholdKey, String serviceContext,
                                      boolean sync);

    /**
     * Method to delete the Record against the id provided
     *
     * @param recordId
     * @param serviceContext
     */
    void deleteRecord(String recordId, String serviceContext);

    /**
     * Method to add or update the threshold configuration for resources
     *
     * @param notificationThresholdConfigurationDto
     * @param serviceContext
     * @param errorMessage
     */
    void upsertThresholdConfiguration(NotificationThresholdConfigurationDto notificationThresholdConfigurationDto,
                                      String serviceContext, List<String> errorMessage);
}
