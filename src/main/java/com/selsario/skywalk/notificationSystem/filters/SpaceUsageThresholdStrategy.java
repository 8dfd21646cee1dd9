/*
 * Resolves the space-usage threshold string for an event by searching the threshold configuration
 * from the most specific target, through broader wildcards, to a default key. The event code's
 * originator prefix picks the path (pool, project, or volume/share dataset), and each path parses
 * the target entity into pool, container, project and dataset names as needed. Within one search,
 * all lookups use one NotificationThresholdKey that is mutated between tries.
 * applyDefaultThresholdKey rewrites that key to a default warning or critical key taken from the
 * helper's code maps. When no lookup finds a configuration, the result is "100.0".
 */
package com.selsario.skywalk.notificationSystem.filters;

import com.selsario.skywalk.common.dto.NotificationThresholdConfigurationDto;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationThresholdKey;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationThresholdConfiguration;
import com.selsario.skywalk.project.dto.DatasetPath;

import java.util.LinkedHashSet;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpaceUsageThresholdStrategy implements ThresholdHandlingStrategy {

    @Autowired
    private NotificationThresholdConfiguration notificationThresholdConfiguration;

    @Autowired
    private ThresholdHandlingStrategyHelper thresholdHandlingStrategyHelper;

    @Override
    public String getThreshold(String eventCode, String targetEntity) {
        // Prefixes are tested in this order and the first match wins; codes of any other
        // originator get the 100% fallback without any lookup.
        if (eventCode.startsWith(EventOriginatorIF.POOL.getMnemonicName())) {
            return getPoolThreshold(eventCode, targetEntity);
        } else if (eventCode.startsWith(EventOriginatorIF.PROJECT.getMnemonicName())) {
            return getProjectThreshold(eventCode, targetEntity);
        } else if (eventCode.startsWith(EventOriginatorIF.VOLUME.getMnemonicName()) ||
                eventCode.startsWith(EventOriginatorIF.SHARE.getMnemonicName())) {
            return getSubProjectThreshold(eventCode, targetEntity);
        } else {
            // Any threshold that is not supported is considered as 100% by default.
            return "100.0";
        }
    }
    private String getProjectThreshold(String eventCode, String targetEntity) {
        // DatasetPath splits the target entity into named parts; the project path used in keys is
        // container/project.
        DatasetPath targetEntityPath = new DatasetPath(targetEntity);
        String poolName = targetEntityPath.getPoolName();
        String containerName = targetEntityPath.getContainerName();
        String projectName = targetEntityPath.getProjectName();
        String projectNameWithContainer = containerName + "/" + projectName;

        NotificationThresholdKey notificationThresholdKey = new NotificationThresholdKey(eventCode, poolName.concat("/").concat(projectNameWithContainer));

        // A null DTO means no configuration exists for this exact event and target; the threshold
        // property string is returned unparsed.
        NotificationThresholdConfigurationDto notificationThresholdConfigurationDto = notificationThresholdConfiguration.getNotificationThresholdConfiguration(notificationThresholdKey.getEventKey(), notificationThresholdKey.getTargetEntity());

        if (notificationThresholdConfigurationDto != null) {
            return notificationThresholdConfigurationDto.getThresholdProperty();

        } else {
            // Check if key with all the projects in that pool exists.
            notificationThresholdKey.setTargetEntity(poolName + "/*P");
            notificationThresholdConfigurationDto = notificationThresholdConfiguration.getNotificationThresholdConfiguration(notificationThresholdKey.getEventKey(), notificationThresholdKey.getTargetEntity());
            if (notificationThresholdConfigurationDto != null) {
                return notificationThresholdConfigurationDto.getThresholdProperty();

            } else {
                // Check if key with default value exists.
                applyDefaultThresholdKey(eventCode, notificationThresholdKey);
                notificationThresholdConfigurationDto = notificationThresholdConfiguration.getNotificationThresholdConfiguration(notificationThresholdKey.getEventKey(), notificationThresholdKey.getTargetEntity());
                if (notificationThresholdConfigurationDto != null) {
                    return notificationThresholdConfigurationDto.getThresholdProperty();
                }
            }
        }
        // Reached when all three lookups find nothing.
        return "100.0";
    }

    /**
     * Same three-step search for volume and share datasets, with the dataset name appended to the
     * exact target and a type-specific wildcard in the middle step.
     */
    private String getSubProjectThreshold(String eventCode, String targetEntity) {
        DatasetPath targetEntityPath = new DatasetPath(targetEntity);
        String poolName = targetEntityPath.getPoolName();
        String containerName = targetEntityPath.getContainerName();
        String projectName = targetEntityPath.getProjectName();
        String projectNameWithContainer = containerName + "/" + projectName;
        String subProjectName = targetEntityPath.getDatasetName();

        NotificationThresholdKey notificationThresholdKey;
        NotificationThresholdConfigurationDto notificationThresholdConfigurationDto;
        String subProjectPrefix;
        // Share codes use the *S wildcard and volume codes use *L; any other code returns the
        // fallback before any lookup.
        if (eventCode.startsWith(EventOriginatorIF.SHARE.getMnemonicName())) {
            subProjectPrefix = "*S";
        } else if (eventCode.startsWith(EventOriginatorIF.VOLUME.getMnemonicName())) {
            subProjectPrefix = "*L";
        } else {
            return "100.0";
        }
        notificationThresholdKey = new NotificationThresholdKey(eventCode, poolName + "/" + projectNameWithContainer + "/" + subProjectName);
        notificationThresholdConfigurationDto = notificationThresholdConfiguration.getNotificationThresholdConfiguration(notificationThresholdKey.getEventKey(), notificationThresholdKey.getTargetEntity());
        if (notificationThresholdConfigurationDto != null) {
            return notificationThresholdConfigurationDto.getThresholdProperty();
        } else {
            // Check if key with all the datasets in that pool exists.
            notificationThresholdKey.setTargetEntity(poolName + "/*/" + subProjectPrefix);
            notificationThresholdConfigurationDto = notificationThresholdConfiguration.getNotificationThresholdConfiguration(notificationThresholdKey.getEventKey(), notificationThresholdKey.getTargetEntity());
            if (notificationThresholdConfigurationDto != null) {
                return notificationThresholdConfigurationDto.getThresholdProperty();
            } else {
                // Check if key with default value exists.
                applyDefaultThresholdKey(eventCode, notificationThresholdKey);
                notificationThresholdConfigurationDto = notificationThresholdConfiguration
                        .getNotificationThresholdConfiguration(notificationThresholdKey.getEventKey(), notificationThresholdKey.getTargetEntity());
                if (notificationThresholdConfigurationDto != null) {
                    return notificationThresholdConfigurationDto.getThresholdProperty();
                }
            }

        }
        return "100.0";
    }

    /**
     * Pools have no wildcard step: the exact target entity is tried, then the default key.
     */
    private String getPoolThreshold(String eventCode, String targetEntity) {
        NotificationThresholdKey notificationThresholdKey = new NotificationThresholdKey(eventCode, targetEntity);
        NotificationThresholdConfigurationDto notificationThresholdConfigurationDto = notificationThresholdConfiguration.getNotificationThresholdConfiguration(notificationThresholdKey.getEventKey(), notificationThresholdKey.getTargetEntity());
        if (notificationThresholdConfigurationDto != null) {
            return notificationThresholdConfigurationDto.getThresholdProperty();
        } else {
            // Check if key with default value exists.
            applyDefaultThresholdKey(eventCode, notificationThresholdKey);
            notificationThresholdConfigurationDto = notificationThresholdConfiguration
                    .getNotificationThresholdConfiguration(notificationThresholdKey.getEventKey(), notificationThresholdKey.getTargetEntity());
            if (notificationThresholdConfigurationDto != null) {
                return notificationThresholdConfigurationDto.getThresholdProperty();
            }
        }
        return "100.0";
    }

    /**
     * Rewrites the key in place to a default event key with target "*" when the code is a
     * configured space-usage participant and equals the warning (first) or error (second) code of
     * its data-store type; in every other case the key is left as it was.
     */
    private void applyDefaultThresholdKey(String eventCode, NotificationThresholdKey notificationThresholdKey) {
        LinkedHashSet<String> spaceUsageParticipants = thresholdHandlingStrategyHelper.getSpaceUsageParticipants();
        Map<String, Pair<String,String>> dataStoreTypeToWarningAndErrorCode = thresholdHandlingStrategyHelper.getDataStoreTypeToWarningAndErrorCode();
        Map<String, Pair<String,String>> metaDataStoreTypeToWarningAndErrorCode = thresholdHandlingStrategyHelper.getMetaDataStoreTypeToWarningAndErrorCode();
        // The participant set and both code maps are fetched from the helper on every call; a code
        // outside the set skips all rewriting.
        if (spaceUsageParticipants.contains(eventCode)) {
            // The originator is taken from the first three characters of the code; an unknown
            // prefix leaves the key untouched.
            String dataSetTypePrefix = eventCode.substring(0, 3);
            EventOriginatorIF eventOriginator = EventOriginatorIF.getEventOriginator(dataSetTypePrefix);
            if (eventOriginator == null) {
                return;
            }
            Pair<String, String> pool;
            Pair<String, String> metaPool;
            // Originators without a case here, and codes that match neither code of their pair,
            // leave the key unchanged.
            switch (eventOriginator) {
                case POOL:
                    // Pool codes are checked against the data warning/error pair first and then,
                    // if neither matches, against the metadata pair, which maps to the _Meta
                    // default keys.
                    pool = dataStoreTypeToWarningAndErrorCode.get("Pool");
                    if (pool.getFirst().equals(eventCode)) {
                        notificationThresholdKey.setEventKey("Default_Warning");
                        notificationThresholdKey.setTargetEntity("*");
                    } else if (pool.getSecond().equals(eventCode)) {
                        notificationThresholdKey.setEventKey("Default_Critical");
                        notificationThresholdKey.setTargetEntity("*");
                    } else {
                        metaPool = metaDataStoreTypeToWarningAndErrorCode.get("Pool");
                        if (metaPool.getFirst().equals(eventCode)) {
                            notificationThresholdKey.setEventKey("Default_Warning_Meta");
                            notificationThresholdKey.setTargetEntity("*");
                        } else if (metaPool.getSecond().equals(eventCode)) {
                            notificationThresholdKey.setEventKey("Default_Critical_Meta");
                            notificationThresholdKey.setTargetEntity("*");
                        }
                    }
                    break;
                // Project, share and volume have only data-store codes; no metadata defaults apply
                // to them.
                case PROJECT:
                    Pair<String, String> project = dataStoreTypeToWarningAndErrorCode.get("Project");
                    if (project.getFirst().equals(eventCode)) {
                        notificationThresholdKey.setEventKey("Default_Warning");
                        notificationThresholdKey.setTargetEntity("*");
                    } else if (project.getSecond().equals(eventCode)) {
                        notificationThresholdKey.setEventKey("Default_Critical");
                        notificationThresholdKey.setTargetEntity("*");
                    }
                    break;
                case SHARE:
                    Pair<String, String> share = dataStoreTypeToWarningAndErrorCode.get("Share");
                    if (share.getFirst().equals(eventCode)) {
                        notificationThresholdKey.setEventKey("Default_Warning");
                        notificationThresholdKey.setTargetEntity("*");
                    } else if (share.getSecond().equals(eventCode)) {
                        notificationThresholdKey.setEventKey("Default_Critical");
                        notificationThresholdKey.setTargetEntity("*");
                    }
                    break;
                case VOLUME:
                    // Volume codes are looked up under the Lun entry of the data-store map.
                    Pair<String, String> volume = dataStoreTypeToWarningAndErrorCode.get("Lun");
                    if (volume.getFirst().equals(eventCode)) {
                        notificationThresholdKey.setEventKey("Default_Warning");
                        notificationThresholdKey.setTargetEntity("*");
                    } else if (volume.getSecond().equals(eventCode)) {
                        notificationThresholdKey.setEventKey("Default_Critical");
                        notificationThresholdKey.setTargetEntity("*");
                    }
                    break;
            }
        }
    }
}
