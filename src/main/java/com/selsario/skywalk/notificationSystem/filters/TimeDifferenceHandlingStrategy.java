/*
 * Resolves the threshold text for time-drift events. It first looks up configuration for the exact
 * event code and target. If none exists, it maps the code to one default configuration key per
 * drift kind (AD, NTP or peer controller) and looks that key up for the same target. It returns
 * the threshold property, or null when the code is not a time-drift code or no default is
 * configured.
 */
package com.selsario.skywalk.notificationSystem.filters;

import com.selsario.skywalk.common.dto.NotificationThresholdConfigurationDto;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationThresholdConfiguration;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventTypeIF;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TimeDifferenceHandlingStrategy implements ThresholdHandlingStrategy {

    @Autowired
    private NotificationThresholdConfiguration notificationThresholdConfiguration;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Override
    public String getThreshold(String eventCode, String eventTarget) {
        // Event-specific configuration takes precedence over the per-kind defaults below.
        NotificationThresholdConfigurationDto notificationThresholdConfigurationDto = notificationThresholdConfiguration.getNotificationThresholdConfiguration(eventCode, eventTarget);
        if (notificationThresholdConfigurationDto != null) {
            return notificationThresholdConfigurationDto.getThresholdProperty();
        }
        // The three drift codes are recomputed through dummy events on every call that reaches
        // this fallback.
        NotificationEventIF adEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, IntelliFlashEventTypeIF.AD_SERVER_TIME_DRIFT);
        NotificationEventIF ntpEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, IntelliFlashEventTypeIF.NTP_SERVER_TIME_DRIFT);
        NotificationEventIF peerTimeDiffEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, PeerEventTypeIF.PEER_CONTROLLER_TIME_DRIFT);

        // no event-specific configuration: fall back to the default for the kind of time drift
        if (eventCode.equals(adEvent.getCode())) {
            notificationThresholdConfigurationDto = notificationThresholdConfiguration.getNotificationThresholdConfiguration("Default_Time_Difference_AD",
                    eventTarget);
        } else if (eventCode.equals(ntpEvent.getCode())) {
            notificationThresholdConfigurationDto = notificationThresholdConfiguration.getNotificationThresholdConfiguration("Default_Time_Difference_NTP",
                    eventTarget);
        } else if(eventCode.equals(peerTimeDiffEvent.getCode())){
            // Peer controller drift uses the generic default key, while AD and NTP drift have
            // their own suffixed keys.
            notificationThresholdConfigurationDto = notificationThresholdConfiguration.getNotificationThresholdConfiguration("Default_Time_Difference",
                        eventTarget);
        } else {
            // Codes other than the three drift codes return null without any default lookup.
            return null;
        }

        // This is still null when the default key has no configuration for this target, giving a
        // null threshold.
        if (notificationThresholdConfigurationDto != null) {
            return notificationThresholdConfigurationDto.getThresholdProperty();
        }

        return null;
    }
}
