/*
 * Adds space-usage threshold settings to project, volume and share DTOs, returns those subclasses
 * from covariant getShare, getVolume and getProject overrides, and adds property updates, share
 * listing, volume creation, notification listing and acknowledgement, and LUN mapping lists.
 * Validation comes from annotations: CheckString on path, name and time strings, and CheckProject
 * or CheckSubproject on the DTOs being updated or created.
 */
package com.selsario.skywalk.api.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsario.skywalk.common.validation.CheckProject;
import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.CheckSubproject;
import com.selsario.skywalk.common.validation.StringType;

import java.util.List;

public interface IPublicAPI_V2_4 extends IPublicAPI_V2_3 {

    /**
     * The project, volume and share subclasses each add the same four threshold fields; only the
     * project also adds reservation, a primitive double that stays 0.0 when JSON omits it.
     */
    public static class Project_V2_4 extends Project_V2_1 {
        public double reservation;
        public Boolean overrideSpaceUsageThreshold;
        public Integer spaceUsageWarningThreshold;
        public Integer spaceUsageCriticalThreshold;
        public String spaceUsageThresholdStatus;
    }

    /**
     * Jackson skips any property named reservation or usedSize for this type when reading or
     * writing JSON.
     */
    @JsonIgnoreProperties({"reservation", "usedSize"})
    public static class Volume_V2_4 extends Volume_V2_1 {
        public Boolean overrideSpaceUsageThreshold;
        public Integer spaceUsageWarningThreshold;
        public Integer spaceUsageCriticalThreshold;
        public String spaceUsageThresholdStatus;
    }

    public static class Share_V2_4 extends Share_V2_1 {
        public String sharenfs;
        public String sharesmb;
        public Boolean overrideSpaceUsageThreshold;
        public Integer spaceUsageWarningThreshold;
        public Integer spaceUsageCriticalThreshold;
        public String spaceUsageThresholdStatus;
    }

    public static class Mapping_V2_4 {
        public String initiatorGroupName;
        public String targetGroupName;
        /**
         * lunNbr and readOnly are wrapper types and may be null.
         */
        public Integer lunNbr;
        public Boolean readOnly;
    }

    int modifyProjectProperties(@CheckString(StringType.DATASET_PATH_LOCAL) String datasetPath,
                                @CheckProject(check = -1, operation = CheckProject.ProjectOperation.UPDATE, subclass = Project_V2_4.class) Project_V2_4 updatedProject);

    @Override
    Share_V2_4 getShare(String datasetPath);

    @Override
    Volume_V2_4 getVolume(String datasetPath);

    @Override
    Project_V2_4 getProject(String pool, String project, boolean expandSubProjects);

    /**
     * nasProtocolNames may be null under its null policy, poolName and project must pass their
     * name checks, and expandSubshares is a wrapper Boolean that may be null.
     */
    List<Share_V2_4> listShares(@CheckString(StringType.POOL_NAME) String poolName,
                                @CheckString(StringType.PROJECT_NAME) String project,
                                Boolean expandSubshares,
                                @CheckString(value=StringType.NAS_PROTOCOL_NAMES_ARRAY,
                                             nullPolicy=CheckString.NullPolicy.NULL_STRING_ARRAY_ALLOWED) String[] nasProtocolNames);

    int modifyShareProperties(@CheckString(StringType.DATASET_PATH_LOCAL) String datasetPath,
                              @CheckSubproject(subclass = Share_V2_4.class) Share_V2_4 updatedShare);

    int modifyVolumeProperties(@CheckString(StringType.DATASET_PATH_LOCAL) String datasetPath,
                               @CheckSubproject(subclass = Volume_V2_4.class) Volume_V2_4 updatedVolume);

    /**
     * Takes the older Volume_V2_1, so threshold fields cannot be supplied at creation;
     * CheckSubproject runs with CREATE instead of the default operation the modify calls use.
     */
    int createVolume(@CheckSubproject(subclass = Volume_V2_1.class, operation = CheckSubproject.SubProjectOperation.CREATE) Volume_V2_1 volume,
                     boolean createProjectIfNeeded);

    /**
     * Both ISO time bounds pass validation when null or empty; non-empty values must match the
     * notification-time format.
     */
    List<Notification_V2_3> listNotifications(@CheckString(value=StringType.NOTIFICATION_TIME, nullPolicy = CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED) String fromISODateString,
                                              @CheckString(value=StringType.NOTIFICATION_TIME, nullPolicy = CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED) String toISODateString,
                                              @CheckString(StringType.NOTIFICATION_PRIORITY) String minPriority,
                                              String eventCodes,
                                              Boolean showAcknowledgedNotifications);

    /**
     * Takes the same filters as listNotifications minus the acknowledged flag, and returns an int
     * instead of a list.
     */
    int acknowledgeNotifications(@CheckString(value=StringType.NOTIFICATION_TIME, nullPolicy = CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED) String fromISODateString,
                                 @CheckString(value=StringType.NOTIFICATION_TIME, nullPolicy = CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED) String toISODateString,
                                 @CheckString(StringType.NOTIFICATION_PRIORITY) String minPriority,
                                 String eventCodes);

    List<Mapping_V2_4> listVolumeMappings(@CheckString(StringType.DATASET_PATH) String datasetPath);

    List<Mapping_V2_4> listProjectDefaultIscsiMappings(@CheckString(StringType.DATASET_PATH) String pool_project);

    List<Mapping_V2_4> listProjectDefaultFcMappings(@CheckString(StringType.DATASET_PATH) String pool_project);

}
