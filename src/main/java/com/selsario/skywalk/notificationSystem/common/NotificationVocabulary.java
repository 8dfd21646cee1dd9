/*
 * Holds shared string constants for notification profiles, configuration sections and default
 * setting keys. Interface fields are implicitly public static final, so any class can use them.
 * PROFILE_DEFAULT and DEFAULT hold the same text, as do PROFILE_CUSTOM and CUSTOM, so a string
 * comparison cannot tell each pair apart.
 */
package com.selsario.skywalk.notificationSystem.common;

public interface NotificationVocabulary {
    String PROFILE_DEFAULT = "Default";
    String PROFILE_CUSTOM = "Custom";
    String EXCEPTIONS = "Exceptions";
    String GENERAL = "General";
    String DEFAULT_WARNING = "Default_Warning";
    String DEFAULT_CRITICAL = "Default_Critical";
    String DEFAULT_WARNING_META = "Default_Warning_Meta";
    String DEFAULT_CRITICAL_META = "Default_Critical_Meta";
    String DEFAULT_TIME_DIFFERENCE = "Default_Time_Difference";
    String DEFAULT = "Default";
    String CUSTOM = "Custom";
    String SPACE_USAGE_CONFIGURATION = "Space Usage Configuration";
    String META_SPACE_USAGE_CONFIGURATION = "Meta Space Usage Configuration";
    String TIME_DIFFERENCE_CONFIGURATION = "Time Difference Configuration";
    String DEFAULT_TIME_DIFFERENCE_AD = "Default_Time_Difference_AD";
    String DEFAULT_TIME_DIFFERENCE_NTP = "Default_Time_Difference_NTP";
}
