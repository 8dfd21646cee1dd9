/*
 * Spring component that groups event codes into space-usage and time-difference sets and picks the
 * threshold strategy for a given event code. Each code is found by creating a dummy event from an
 * event-type constant through EventCreatorIF and reading its code, so the sets hold codes, not
 * types. initializeFilter fills both sets after initialization. Until then
 * createThresholdHandlingStrategy returns the no-threshold strategy for every code. The helper
 * also builds maps from dataset-type labels to warning and critical-warning code pairs, for data
 * and for metadata usage.
 */
package com.selsario.skywalk.notificationSystem.filters;

import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.security.service.AuthenticationService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThresholdHandlingStrategyHelper {

    /**
     * Codes of the pool, project, share and volume quota and threshold events. It stays null until
     * initializeFilter runs.
     */
    private LinkedHashSet<String> spaceUsageParticipants;
    /**
     * Codes of the peer controller, AD server and NTP server time-drift events.
     */
    private LinkedHashSet<String> timeDifferenceParticipants;


    @Autowired
    private SpaceUsageThresholdStrategy spaceUsageThresholdStrategy;

    @Autowired
    private TimeDifferenceHandlingStrategy timeDifferenceHandlingStrategy;

    @Autowired
    private NoThresholdHandlingStrategy noThresholdHandlingStrategy;

    /**
     * Used here only to turn event-type constants into event codes through dummy events.
     */
    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Space-usage codes are built first. createThresholdHandlingStrategy uses only that set's null
     * state to tell whether initialization has happened. Each call replaces both sets with new
     * ones instead of adding to the old.
     */
    @PostInitialize
    public void initializeFilter() {
        addSpaceUsageParticipants();
        addTimeDifferenceParticipants();
    }

    private void addTimeDifferenceParticipants() {
        // A fresh set is created, so running initialization again does not pile up stale codes.
        timeDifferenceParticipants = new LinkedHashSet<>();
        // The dummy event is used only to read the code the event creator gives this event type.
        NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, PeerEventTypeIF.PEER_CONTROLLER_TIME_DRIFT);
        timeDifferenceParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, IntelliFlashEventTypeIF.AD_SERVER_TIME_DRIFT);
        timeDifferenceParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, IntelliFlashEventTypeIF.NTP_SERVER_TIME_DRIFT);
        timeDifferenceParticipants.add(dummyEvent.getCode());
    }

    private void addSpaceUsageParticipants() {
        spaceUsageParticipants = new LinkedHashSet<>();
        // Seven pool codes follow: quota warning, critical and finished, the same three for
        // metadata, and the meta-to-data ratio warning. Three codes each come next for project,
        // share and volume. The set holds up to 16 codes, fewer if any types share a code.
        NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, PoolEventTypeIF.POOL_QUOTA_FINISHED);
        spaceUsageParticipants.add(dummyEvent.getCode());

        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, PoolEventTypeIF.POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, PoolEventTypeIF.POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, PoolEventTypeIF.POOL_META_DATA_QUOTA_FINISHED);
        spaceUsageParticipants.add(dummyEvent.getCode());
        // The ratio warning has no critical or finished partner in this set.
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, PoolEventTypeIF.POOL_AVAILABLE_META_TO_DATA_RATIO_BELOW_THRESHOLD_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());

        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_CRITICAL_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, ProjectEventTypeIF.PROJECT_QUOTA_FINISHED);
        spaceUsageParticipants.add(dummyEvent.getCode());

        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_CRITICAL_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, ShareEventTypeIF.SHARE_QUOTA_FINISHED);
        spaceUsageParticipants.add(dummyEvent.getCode());

        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING);
        spaceUsageParticipants.add(dummyEvent.getCode());
        dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, VolumeEventTypeIF.VOLUME_QUOTA_FINISHED);
        spaceUsageParticipants.add(dummyEvent.getCode());
    }

    /**
     * Builds a new HashMap on each call, with keys "Pool", "Project", "Share" and "Lun". Each pair
     * holds the warning code first and the critical-warning code second. The quota-finished codes
     * are not part of these pairs.
     */
    public Map<String, Pair<String, String>> getDataStoreTypeToWarningAndErrorCode() {
        Map<String, Pair<String, String>> datasetTypeToThresholdCodes = new HashMap<>();

        IEventTypeIF eventTypeIF = PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_WARNING;
        NotificationEventIF warningEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, eventTypeIF);
        eventTypeIF = PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING;
        NotificationEventIF criticalWarningEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, eventTypeIF);
        Pair<String, String> pair = new Pair<>(warningEvent.getCode(), criticalWarningEvent.getCode());
        // Keys are plain labels fixed here, so callers must look up with exactly these spellings.
        datasetTypeToThresholdCodes.put("Pool", pair);

        eventTypeIF = ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_WARNING;
        warningEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, eventTypeIF);
        eventTypeIF = ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_CRITICAL_WARNING;
        criticalWarningEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, eventTypeIF);
        pair = new Pair<>(warningEvent.getCode(), criticalWarningEvent.getCode());

        datasetTypeToThresholdCodes.put("Project", pair);

        eventTypeIF = ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_WARNING;
        warningEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, eventTypeIF);
        eventTypeIF = ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_CRITICAL_WARNING;
        criticalWarningEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, eventTypeIF);
        pair = new Pair<>(warningEvent.getCode(), criticalWarningEvent.getCode());
        datasetTypeToThresholdCodes.put("Share", pair);

        eventTypeIF = VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_WARNING;
        warningEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, eventTypeIF);
        eventTypeIF = VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING;
        criticalWarningEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, eventTypeIF);
        pair = new Pair<>(warningEvent.getCode(), criticalWarningEvent.getCode());
        // Volume event codes are stored under the label "Lun", not "Volume".
        datasetTypeToThresholdCodes.put("Lun", pair);

        return datasetTypeToThresholdCodes;
    }

    /**
     * Only the pool has metadata threshold codes, so the returned map has the single key "Pool".
     * Its value pairs the warning code with the critical-warning code.
     */
    public Map<String, Pair<String, String>> getMetaDataStoreTypeToWarningAndErrorCode() {
        Map<String, Pair<String, String>> datasetTypeToThresholdCodes = new HashMap<>();
        //adding all threshold codes:
        IEventTypeIF eventTypeIF = PoolEventTypeIF.POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_WARNING;
        NotificationEventIF warningEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, eventTypeIF);
        eventTypeIF = PoolEventTypeIF.POOL_META_DATA_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING;
        NotificationEventIF criticalWarningEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, eventTypeIF);

        Pair<String, String> pair = new Pair<>(warningEvent.getCode(), criticalWarningEvent.getCode());
        datasetTypeToThresholdCodes.put("Pool", pair);

        return datasetTypeToThresholdCodes;
    }

    /**
     * Picks a strategy by checking the space-usage set first, then the time-difference set, so a
     * code in both would get the space-usage strategy. For example, the VOLUME_QUOTA_FINISHED code
     * yields the space-usage strategy. PEER_CONTROLLER_TIME_DRIFT yields the time-difference
     * strategy, and any other code gets the no-threshold strategy.
     */
    public ThresholdHandlingStrategy createThresholdHandlingStrategy(String eventCode) {
        // Before initializeFilter has run the sets are null, so every code falls back to no
        // threshold.
        if (spaceUsageParticipants == null) {
            return noThresholdHandlingStrategy;
        }
        if (spaceUsageParticipants.contains(eventCode)) {
            return spaceUsageThresholdStrategy;
        }

        if (timeDifferenceParticipants.contains(eventCode)) {
            return timeDifferenceHandlingStrategy;
        }
        return noThresholdHandlingStrategy;
    }

    public SpaceUsageThresholdStrategy getSpaceUsageThresholdStrategy() {
        return spaceUsageThresholdStrategy;
    }

    /**
     * Returns the set held by this bean itself, so changes a caller makes also change strategy
     * selection.
     */
    public LinkedHashSet<String> getSpaceUsageParticipants() {
        return spaceUsageParticipants;
    }

    public LinkedHashSet<String> getTimeDifferenceParticipants() {
        return timeDifferenceParticipants;
    }
}
