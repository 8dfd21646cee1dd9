/*
 * Reads, groups, deletes and upserts notification threshold records, which are keyed by event code
 * and event target. Reads go through getNotificationThresholdConfigurationMap, which builds a
 * fresh ordered map from the helper's global records and then from each pool's records. The
 * grouping methods take that map and pair warning and critical records, or collect time-difference
 * records, under "Default" and "Custom". Writes are handed to the helper record by record without
 * syncing, and then "notification_threshold_config" is synced once per batch. Failures are
 * gathered over the whole batch and only thrown after that sync.
 */
package com.selsario.skywalk.notificationSystem.events.common.config;

import com.selsario.skywalk.common.dto.NotificationConfigurationDto;
import com.selsario.skywalk.common.dto.NotificationThresholdConfigurationDto;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.notificationSystem.events.common.NotificationThresholdKey;
import com.selsario.skywalk.notificationSystem.filters.ThresholdHandlingStrategyHelper;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("notificationThresholdConfiguration")
public class NotificationThresholdConfiguration extends BaseService {

    @Autowired
    private PoolService poolService;

    @Autowired
    private NotificationThresholdConfigurationServiceHelper notificationThresholdConfigurationServiceHelper;

    @Autowired
    private ThresholdHandlingStrategyHelper thresholdHandlingStrategyHelper;

    /**
     * Provides all threshold configuration records, global and per pool
     *
     * @return threshold configurations keyed by event code and target
     */
    public Map<NotificationThresholdKey, NotificationThresholdConfigurationDto> getNotificationThresholdConfigurationMap() {
        // Insertion order is kept, so callers iterating the result see global records first and
        // then each pool's records in pool-list order. A repeated key replaces the earlier record
        // but keeps that earlier record's position.
        Map<NotificationThresholdKey, NotificationThresholdConfigurationDto> keyToRecordMap = new LinkedHashMap<>();
        List<NotificationThresholdConfigurationDto> notificationThresholdRecordList = new ArrayList<>();
        try {
            // A null pool name asks the helper for the records that are not tied to a pool. This
            // is where the "*"-target defaults read further down are expected to come from.
            notificationThresholdRecordList.addAll(notificationThresholdConfigurationServiceHelper.getNotificationThresholdRecordList(null));
            List<Pool> lightPoolListHA = poolService.getLightPoolListHA(false);
            for (Pool pool : lightPoolListHA) {
                String poolName = pool.getPoolName();
                notificationThresholdRecordList.addAll(notificationThresholdConfigurationServiceHelper.getNotificationThresholdRecordList(poolName));
            }
            // Records are only keyed after every load has finished. If any load throws, the map
            // stays empty rather than half filled.
            for (NotificationThresholdConfigurationDto record : notificationThresholdRecordList) {
                String eventTarget = record.getEventTarget();
                String eventCode = record.getEventCode();
                NotificationThresholdKey notificationThresholdKey = new NotificationThresholdKey(eventCode, eventTarget);
                keyToRecordMap.put(notificationThresholdKey, record);
            }
        } catch (Exception e) {
            logger.error("Error in getting the threshold configurations.", e);
        }
        return keyToRecordMap;
    }


    /**
     * Returns configuration for given event
     *
     * @param eventCode   eventCode
     * @param eventTarget eventTarget
     * @return record of the event
     */
    public NotificationThresholdConfigurationDto getNotificationThresholdConfiguration(String eventCode, String eventTarget) {
        // The pool is derived from the target string, so the lookup can be made in that pool's
        // records.
        String poolName = notificationThresholdConfigurationServiceHelper.getPoolNameFromEventTarget(eventTarget);
        return notificationThresholdConfigurationServiceHelper.getNotificationThresholdConfiguration(eventCode, poolName, eventTarget);
    }

    /**
     * Deletes the configuration for given list of notification threshold keys
     *
     * @param notificationThresholdKeys list of notification threshold keys
     */
    public void deleteThresholdConfiguration(List<NotificationThresholdKey> notificationThresholdKeys) {
        // Keys that failed are collected so that one failure does not stop the remaining deletes.
        List<NotificationThresholdKey> failures = new ArrayList<>();
        for (NotificationThresholdKey notificationThresholdKey : notificationThresholdKeys) {
            try {
                // sync is false so that each delete does not trigger its own table sync. A single
                // sync follows the loop.
                deleteThresholdConfiguration(notificationThresholdKey, false);
            } catch (Exception e) {
                failures.add(notificationThresholdKey);
                String message = "Error in deleting the threshold configuration for event code: " + notificationThresholdKey.getEventKey();
                logger.error(message, e);
            }
        }
        // The sync runs even when some deletes failed, so the successful ones are propagated. It
        // also runs for an empty list.
        notificationThresholdConfigurationServiceHelper.syncTable("notification_threshold_config");
        if (!failures.isEmpty()) {
            StringBuilder sb = new StringBuilder("Error in deleting the threshold configuration(s): ");
            for (NotificationThresholdKey failure : failures) {
                sb.append(System.lineSeparator()).append(failure.toString());
            }
            // Each failed key is listed on its own line through its toString, after the summary
            // sentence.
            throw new ZebiException(sb.toString());
        }
    }


    /**
     * Delete single notification threshold configuration
     *
     * @param notificationThresholdKey notification threshold key
     * @param sync                     sync
     */
    private void deleteThresholdConfiguration(NotificationThresholdKey notificationThresholdKey, boolean sync) {
        // Resolves the pool from the key's target entity, as the single-record lookup does.
        String poolName = notificationThresholdConfigurationServiceHelper.getPoolNameFromEventTarget(notificationThresholdKey.getTargetEntity());
        notificationThresholdConfigurationServiceHelper.deleteThresholdConfiguration(notificationThresholdKey, poolName, sync);
    }


    /**
     * Adds/Updates the configuration to the table notification_threshold_config
     *
     * @param notificationThresholdConfigurations configuration
     */
    public void upsertThresholdConfiguration(List<NotificationThresholdConfigurationDto> notificationThresholdConfigurations) {
        // The helper appends failed event codes to this list instead of throwing. Any exception
        // the helper does throw is not caught here, so it ends the loop before the sync.
        List<String> failures = new ArrayList<>();
        for (NotificationThresholdConfigurationDto notificationThresholdConfiguration : notificationThresholdConfigurations) {
            String poolName = notificationThresholdConfigurationServiceHelper.getPoolNameFromEventTarget(notificationThresholdConfiguration.getEventTarget());
            notificationThresholdConfigurationServiceHelper.upsertThresholdConfiguration(notificationThresholdConfiguration, poolName, failures);
        }
        // One sync for the whole batch, run before failures are reported so that successful
        // upserts still reach the table.
        notificationThresholdConfigurationServiceHelper.syncTable("notification_threshold_config");
        if (!failures.isEmpty()) {
            String message = "Error in adding/updating the threshold configuration for event code(s): " + failures.toString();
            throw new ZebiException(message);
        }
    }

    /**
     * Provides the thresholds configurations
     *
     * @param configurationType threshold type
     * @return map of "Default" and "Custom" to lists of configuration pairs
     */
    public Map<String, List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>>> getThresholdConfigurations(String configurationType) {
        // The switch is on a String, so a null type throws NullPointerException instead of
        // reaching default. Any other unmatched text returns all three groups combined.
        switch (configurationType) {
            case "Space Usage Configuration":
                return getSpaceUsageConfigurationMap(false);
            case "Time Difference Configuration":
                return getTimeDifferenceConfigurationMap();
            case "Meta Space Usage Configuration":
                return getSpaceUsageConfigurationMap(true);
            default:
                return getAllConfigurationMap();
        }
    }

    /**
     * Provides the Space Usage configurations
     *
     * @return Space Usage configurations
     */
    private Map<String, List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>>> getSpaceUsageConfigurationMap(boolean isMetaSpace) {
        // Both keys are created up front so that callers can always read "Default" and "Custom"
        // without a null check.
        Map<String, List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>>> configurationMap = new HashMap<>();
        configurationMap.put("Default", new ArrayList<>());
        configurationMap.put("Custom", new ArrayList<>());

        Map<NotificationThresholdKey, NotificationThresholdConfigurationDto> notificationThresholdConfigurationMap = getNotificationThresholdConfigurationMap();

        // Defaults are global records whose target is "*". The meta-space variant uses codes
        // ending in "_Meta".
        NotificationThresholdKey defaultCriticalKey = new NotificationThresholdKey(isMetaSpace ? "Default_Critical_Meta" : "Default_Critical", "*");
        NotificationConfigurationDto defaultCritical = null;
        if (notificationThresholdConfigurationMap.containsKey(defaultCriticalKey)) {
            defaultCritical = new NotificationConfigurationDto(notificationThresholdConfigurationMap.get(defaultCriticalKey));
            // Removal only affects this map, which is a fresh copy from
            // getNotificationThresholdConfigurationMap. It keeps the defaults out of the Custom
            // pass below.
            notificationThresholdConfigurationMap.remove(defaultCriticalKey);
        }
        NotificationThresholdKey defaultWarningKey = new NotificationThresholdKey(isMetaSpace ? "Default_Warning_Meta" : "Default_Warning", "*");
        NotificationConfigurationDto defaultWarning = null;
        if (notificationThresholdConfigurationMap.containsKey(defaultWarningKey)) {
            defaultWarning = new NotificationConfigurationDto(notificationThresholdConfigurationMap.get(defaultWarningKey));
            notificationThresholdConfigurationMap.remove(defaultWarningKey);
        }
        // Exactly one Default pair is always added, as (warning, critical). Either side is null
        // when its record is absent, so the pair can be (null, null).
        configurationMap.get("Default").add(new Pair(defaultWarning, defaultCritical));

        List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>> custom = configurationMap.get("Custom");
        // Maps each first code of a datastore type's code pair to its second code. Only entries
        // whose event code is a first code start a Custom pair.
        HashMap<String, String> pairCodes = getSpaceUsagePairCodes(isMetaSpace);
        NotificationConfigurationDto notificationConfigurationDto;
        NotificationConfigurationDto secondNotificationConfigurationDto;
        for (Map.Entry<NotificationThresholdKey, NotificationThresholdConfigurationDto> es : notificationThresholdConfigurationMap.entrySet()) {
            NotificationThresholdKey key = es.getKey();
            String eventKey = key.getEventKey();
            if (pairCodes.containsKey(eventKey)) {
                // The partner must have the same target. For example, a record (W, t) with
                // pairCodes W -> E becomes a pair only if a record (E, t) exists. A record without
                // its partner is silently left out.
                NotificationThresholdKey secondKey = new NotificationThresholdKey(pairCodes.get(eventKey), key.getTargetEntity());
                if (notificationThresholdConfigurationMap.containsKey(secondKey)) {
                    // The pair is ordered (first code's record, second code's record), matching
                    // the Default pair's (warning, critical) order. Custom order follows the
                    // source map's order.
                    notificationConfigurationDto = new NotificationConfigurationDto(notificationThresholdConfigurationMap.get(key));
                    secondNotificationConfigurationDto = new NotificationConfigurationDto(notificationThresholdConfigurationMap.get(secondKey));
                    custom.add(new Pair<>(notificationConfigurationDto, secondNotificationConfigurationDto));
                }
            }

        }

        return configurationMap;
    }

    /**
     * Provides the Time Difference configurations
     *
     * @return Time Difference configurations
     */
    private Map<String, List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>>> getTimeDifferenceConfigurationMap() {
        Map<String, List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>>> configurationMap = new HashMap<>();
        configurationMap.put("Default", new ArrayList<>());
        configurationMap.put("Custom", new ArrayList<>());

        Map<NotificationThresholdKey, NotificationThresholdConfigurationDto> notificationThresholdConfigurationMap = getNotificationThresholdConfigurationMap();

        NotificationThresholdKey defaultTimeDifferenceKey = new NotificationThresholdKey("Default_Time_Difference", "*");
        // Up to three defaults are collected in the fixed order plain, AD, NTP. Absent ones are
        // skipped, so "Default" may hold zero to three entries.
        NotificationConfigurationDto defaultTimeDifferenceValue;
        if (notificationThresholdConfigurationMap.containsKey(defaultTimeDifferenceKey)) {
            defaultTimeDifferenceValue = new NotificationConfigurationDto(notificationThresholdConfigurationMap.get(defaultTimeDifferenceKey));
            notificationThresholdConfigurationMap.remove(defaultTimeDifferenceKey);
            Pair<NotificationConfigurationDto, NotificationConfigurationDto> defaultTimeDifferenceData =
                    new Pair<>(defaultTimeDifferenceValue, null);
            configurationMap.get("Default").add(defaultTimeDifferenceData);
        }

        defaultTimeDifferenceKey = new NotificationThresholdKey("Default_Time_Difference_AD", "*");
        if (notificationThresholdConfigurationMap.containsKey(defaultTimeDifferenceKey)) {
            defaultTimeDifferenceValue = new NotificationConfigurationDto(notificationThresholdConfigurationMap.get(defaultTimeDifferenceKey));
            notificationThresholdConfigurationMap.remove(defaultTimeDifferenceKey);
            Pair<NotificationConfigurationDto, NotificationConfigurationDto> defaultTimeDifferenceData =
                    new Pair<>(defaultTimeDifferenceValue, null);
            configurationMap.get("Default").add(defaultTimeDifferenceData);
        }

        defaultTimeDifferenceKey = new NotificationThresholdKey("Default_Time_Difference_NTP", "*");
        if (notificationThresholdConfigurationMap.containsKey(defaultTimeDifferenceKey)) {
            defaultTimeDifferenceValue = new NotificationConfigurationDto(notificationThresholdConfigurationMap.get(defaultTimeDifferenceKey));
            notificationThresholdConfigurationMap.remove(defaultTimeDifferenceKey);
            Pair<NotificationConfigurationDto, NotificationConfigurationDto> defaultTimeDifferenceData =
                    new Pair<>(defaultTimeDifferenceValue, null);
            configurationMap.get("Default").add(defaultTimeDifferenceData);
        }

        List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>> custom = configurationMap.get("Custom");
        // Every remaining record whose event code is in this set becomes a Custom entry, whatever
        // its target. No partner is needed.
        Set<String> timeDriftCodesInput = thresholdHandlingStrategyHelper.getTimeDifferenceParticipants();
        for (Map.Entry<NotificationThresholdKey, NotificationThresholdConfigurationDto> es : notificationThresholdConfigurationMap.entrySet()) {
            NotificationThresholdKey key = es.getKey();
            String eventKey = key.getEventKey();
            if (timeDriftCodesInput.contains(eventKey)) {
                NotificationThresholdConfigurationDto notificationThresholdConfigurationDto = es.getValue();
                NotificationConfigurationDto notificationConfigurationDto = new NotificationConfigurationDto(notificationThresholdConfigurationDto);
                custom.add(new Pair<>(notificationConfigurationDto, null));
            }
        }

        return configurationMap;
    }

    /**
     * Provides the all configurations
     *
     * @return ALL configurations
     */
    private Map<String, List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>>> getAllConfigurationMap() {
        // A LinkedHashMap keeps "Default" ahead of "Custom" when iterated, unlike the HashMaps
        // built by the other grouping methods.
        Map<String, List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>>> configurationMap = new LinkedHashMap<>();
        ArrayList<Pair<NotificationConfigurationDto, NotificationConfigurationDto>> defaultConfigurations = new ArrayList<>();
        configurationMap.put("Default", defaultConfigurations);
        ArrayList<Pair<NotificationConfigurationDto, NotificationConfigurationDto>> customConfigurations = new ArrayList<>();
        configurationMap.put("Custom", customConfigurations);

        // Each of the three calls reloads all records through
        // getNotificationThresholdConfigurationMap, so the groups come from separate reads.
        Map<String, List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>>> spaceUsageConfigurationMap = getSpaceUsageConfigurationMap(false);
        // Default therefore starts with the space-usage pair and then the meta-space pair,
        // followed by zero to three time-difference entries, so it holds at least two entries.
        defaultConfigurations.addAll(spaceUsageConfigurationMap.get("Default"));
        customConfigurations.addAll(spaceUsageConfigurationMap.get("Custom"));

        Map<String, List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>>> metaSpaceUsageConfigurationMap = getSpaceUsageConfigurationMap(true);
        defaultConfigurations.addAll(metaSpaceUsageConfigurationMap.get("Default"));
        customConfigurations.addAll(metaSpaceUsageConfigurationMap.get("Custom"));

        Map<String, List<Pair<NotificationConfigurationDto, NotificationConfigurationDto>>> timeDifferenceConfigurationMap = getTimeDifferenceConfigurationMap();
        defaultConfigurations.addAll(timeDifferenceConfigurationMap.get("Default"));
        customConfigurations.addAll(timeDifferenceConfigurationMap.get("Custom"));

        return configurationMap;
    }

    /**
     * Provides the space usage pair codes
     *
     * @return Space Usage configuration codes
     */
    private HashMap<String, String> getSpaceUsagePairCodes(boolean isMetaSpace) {
        // The datastore-type keys are dropped and only first-to-second code links are kept. If two
        // types share a first code, the later one wins, and which is later depends on the source
        // map's iteration order.
        HashMap<String, String> map = new HashMap<>();
        Map<String, Pair<String, String>> dataStoreTypeToWarningAndErrorCode;
        if (isMetaSpace) {
            dataStoreTypeToWarningAndErrorCode = thresholdHandlingStrategyHelper.getMetaDataStoreTypeToWarningAndErrorCode();
        } else {
            dataStoreTypeToWarningAndErrorCode = thresholdHandlingStrategyHelper.getDataStoreTypeToWarningAndErrorCode();
        }
        // Pairs are read through getFirst and getSecond. In getSpaceUsageConfigurationMap the
        // first code's record becomes the pair's first element.
        for (Pair<String, String> warningErrorCodePair : dataStoreTypeToWarningAndErrorCode.values()) {
            map.put(warningErrorCodePair.getFirst(), warningErrorCodePair.getSecond());
        }
        return map;
    }


    /**
     * Deletes the record
     *
     * @param targetString target string
     * @param poolName     pool name
     */
    public void deleteRecord(String targetString, String poolName) {
        // Passed straight to the helper. Unlike the batch operations, no table sync is issued
        // here.
        notificationThresholdConfigurationServiceHelper.deleteRecord(targetString, poolName);
    }

}
