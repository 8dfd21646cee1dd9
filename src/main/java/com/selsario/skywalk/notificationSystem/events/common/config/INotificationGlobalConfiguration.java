package com.selsario.skywalk.notificationSystem.events.common.config;

/**
 * Interface class for defining the global configuration for the notification system
 */
public interface INotificationGlobalConfiguration {
    /**
     * Profile names used as record keys; restoreDefaults copies the Default record's settings into
     * Custom.
     */
    String CUSTOM_PROFILE = "Custom";
    String DEFAULT_PROFILE = "Default";
}
