package com.selsario.skywalk.monitoring.dao;

/**
 * Constants file for the Alert Preferences table.
 */
public interface AlertPreferencesTableColumns {
    /**
     * Must match the column name in the alert preferences table exactly.
     */
    public static final String HIGHEST_PRIORITY = "highest_priority";
}
