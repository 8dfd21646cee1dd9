package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.EventsDescriptionGenerator;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.upgrade.DBUpgradeException;
import com.selsario.skywalk.upgrade.DBUpgradeHelper_3_5_0_2;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Upgrades DB schemas for Skywalk 3.5.0.2 release.
 */
public class EmbeddedSchema_3_5_0_2 extends AbstractEmbeddedDBUpgrade {
    /**
     * Written into the db_version row by upgradeSystemInfo.
     */
    public static final String VERSION = "3.5.0.2";
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_3_5_0_2.class);

    /**
     * The only accepted source version; upgrade compares previousVersion against index 0 only.
     */
    private final String[] upgradableVersions = {"3.5.0.1"};

    /**
     * Map keys that getThresholdValuesFromConf and migratePre350Data use to tell the LUN default
     * from the share default.
     */
    private final String LUN = "lun";
    private final String SHARE = "share";

    @Override
    public void upgrade() {
        // Any other previous version, older or newer, is only logged, and no table or dataset is
        // touched.
        if (previousVersion.equals(upgradableVersions[0])) {
            logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
            upgradeDB();
        } else {
            logger.info("{} is not a supported version", previousVersion);
        }
    }

    @Override
    public void restore() {
        String sql = "";
        // Drops the whole system info table, not just the version row; when the table is absent
        // nothing happens.
        if (tableExists("skywalk_system_info")) {
            sql = "DROP TABLE skywalk_system_info";
            jdbc.update(sql);
        }
    }

    @Override
    public String[] getUpgradableVersions() {
        return upgradableVersions;
    }

    /**
     * upgradeSystemInfo runs last, so db_version changes only once the earlier steps have
     * returned. Every step but the ZFS one catches its own failures. An exception out of
     * updateRecordSizeOfPoolRootDataset, from opening the pool or setting a root property,
     * propagates and skips both the threshold table and the version update.
     */
    protected void upgradeDB() {

        createEventProcessingDetailsTable();
        updateRecordSizeOfPoolRootDataset();
        createNotificationThresholdConfigTable();
        upgradeSystemInfo();
    }

    private void updateRecordSizeOfPoolRootDataset() {

        // Returns before any libzfs handle is opened for this pool name, so its properties stay
        // unchanged.
        if (poolName.equals("ZebiVarPool")) {
            return;
        }
        LibZFS libzfs = new LibZFS();
        ZFSObject pool = null;
        try {
            boolean noErrors = true;
            pool = libzfs.open(poolName);
            // For the pool named here, compression is left alone and the child containers are not
            // visited; noErrors stays true, so only the root recordsize is set.
            if (!poolName.equals("ZebiSystem")) {
                pool.setProperty("compression", "on");
                logger.info("Set compression of {} root dataset to on", poolName);

                // Each child container is opened and disposed on its own. A failure on one, such
                // as a container that does not exist, is logged and clears noErrors, and the loop
                // still goes on to the others.
                String[] projectContainers = new String[]{"Local", "Replica", "System"};
                for (String projectContainer : projectContainers) {
                    String containerPath = poolName + "/" + projectContainer;
                    ZFSObject containerZFSObject = null;
                    try {
                        containerZFSObject = libzfs.open(containerPath);
                        containerZFSObject.setProperty("recordsize", "128KB");
                        logger.debug("Reset recordsize of {} to the default value 128KB", containerPath);
                    } catch (Exception e) {
                        noErrors = false;
                        logger.error("Unable to reset recordsize of " + containerPath + " to 128KB", e);
                    } finally {
                        if (containerZFSObject != null) {
                            containerZFSObject.dispose();
                        }
                    }
                }
            }
            // The root gets 8KB only when all three containers were reset to 128KB. For example,
            // if Replica fails to open, the root keeps its old recordsize even though compression
            // was already turned on.
            if (noErrors) {
                pool.setProperty("recordsize", "8KB");
                logger.info("Set recordsize of {} root dataset to 8KB", poolName);

            } else {
                logger.error("Unable to set recordsize of {} root dataset to 8KB", poolName);
            }
        } finally {
            // Releases the pool handle and then the library handle even when a property call
            // threw.
            if (pool != null) {
                pool.dispose();
            }
            libzfs.dispose();
        }
    }

    private void createEventProcessingDetailsTable() {
        try {
            // An existing event_processed_details table is dropped first, so none of its rows
            // carry over. If the drop fails, it is logged and the next block finds the table still
            // present and only warns.
            if (tableExists("event_processed_details")) {
                String sql = "Drop TABLE event_processed_details";
                jdbc.update(sql);
            }
        } catch (Exception ignore) {
            logger.error("Error in deleting old Processing details table.");
        }
        try {
            if (!tableExists("event_processed_details")) {
                // The composite primary key allows one row per event code and target entity pair.
                String sql = "CREATE TABLE event_processed_details(event_code varchar(64) not null, target_entity varchar(256), update_time timestamp, " +
                        "email_time timestamp, email_skip_count int, call_home_time timestamp, call_home_skip_count int, PRIMARY KEY(event_code, target_entity))";
                jdbc.update(sql);
            } else {
                logger.warn("Table '{}' exists already", "event_processed_details");
            }
        } catch (Exception e) {
            logger.error("Error in creating 'event_processed_details' table. " + e.getMessage());
        }
    }

    private void createNotificationThresholdConfigTable() {
        try {
            // migrateData runs only in the branch that just created the table, so a rerun against
            // a database that already has it inserts nothing a second time.
            if (!tableExists("notification_threshold_config")) {
                String sql = "CREATE TABLE notification_threshold_config(event_code varchar(64), event_target varchar(256), event_threshold varchar(256), " +
                        "event_scope varchar(256), PRIMARY KEY(event_code, event_target))";
                jdbc.update(sql);
                logger.info("Table '{}' is created.", "notification_threshold_config");
                migrateData();
                logger.info("Table '{}' is upgraded.", "notification_threshold_config");
            } else {
                logger.warn("Table '{}' exists already", "notification_threshold_config");
            }
        } catch (Exception e) {
            logger.error("Error in creating notification_threshold_config table. " + e.getMessage());
        }
    }

    private void migrateData() {

        // The event_frequency_config source is read first, and both sources can run. Where both
        // yield the same code and target, the first insert stands. The second fails on the primary
        // key and insertIntoNotificationThresholdConfiguration only logs it.
        if (tableExists("event_frequency_config")) {
            migrate3501Data();
        }
        if (tableExists("space_usage_alert_rules")) {
            migratePre350Data();
        }
    }

    private void migratePre350Data() {
        //get warning and critical_warning
        try {
            // Only rows for the current pool are read, and each usage_threshold must come back as
            // an Integer for the cast below.
            String sql = "SELECT usage_threshold FROM space_usage_alert_rules WHERE pool_name = ?";
            Object[] args = new Object[]{poolName};
            List<Map<String, Object>> data = jdbc.queryForList(sql, args);
            List<Integer> thresholdList = new ArrayList<>();
            for (Map<String, Object> thresholdData : data) {
                thresholdList.add((Integer) thresholdData.get("usage_threshold"));
            }

            // The helper gets the values in ascending order. Its result is read with first as the
            // critical warning and second as the warning.
            Collections.sort(thresholdList);
            Pair<Integer, Integer> errorWarningThreshold = DBUpgradeHelper_3_5_0_2.getErrorWarningThreshold(thresholdList);
            Integer warning = errorWarningThreshold.getSecond();
            Integer criticalWarning = errorWarningThreshold.getFirst();
            // The warning value goes to the first pool code and the critical value to the second.
            // Both rows use the pool name as target and Pool as scope.
            insertIntoNotificationThresholdConfiguration("POL3806W38009", poolName, warning.toString(), "Pool");
            insertIntoNotificationThresholdConfiguration("POL3806W38016", poolName, criticalWarning.toString(), "Pool");

            // The map is empty when the properties file cannot be read or defines neither default;
            // then only the two pool rows are written.
            Map<String, String> thresholdValues = getThresholdValuesFromConf();
            if (0 != thresholdValues.size()) {
                if (thresholdValues.containsKey(SHARE)) {
                    thresholdList.clear();
                    // The single configured default goes into a one-element list. A non-numeric
                    // property value throws NumberFormatException, which the catch below handles,
                    // and that also skips the LUN block.
                    thresholdList.add(Integer.valueOf(thresholdValues.get(SHARE)));
                    errorWarningThreshold = DBUpgradeHelper_3_5_0_2.getErrorWarningThreshold(thresholdList);
                    warning = errorWarningThreshold.getSecond();
                    criticalWarning = errorWarningThreshold.getFirst();
                    // Share rows use a wildcard target under the pool ending in S with scope All
                    // Shares; the LUN rows below use the matching pattern ending in L.
                    insertIntoNotificationThresholdConfiguration("SHR4603W46005", poolName + "/*/*S", warning.toString(), "All Shares");
                    insertIntoNotificationThresholdConfiguration("SHR4603W46010", poolName + "/*/*S", criticalWarning.toString(), "All Shares");
                }
                if (thresholdValues.containsKey(LUN)) {
                    thresholdList.clear();
                    thresholdList.add(Integer.valueOf(thresholdValues.get(LUN)));
                    errorWarningThreshold = DBUpgradeHelper_3_5_0_2.getErrorWarningThreshold(thresholdList);
                    warning = errorWarningThreshold.getSecond();
                    criticalWarning = errorWarningThreshold.getFirst();
                    insertIntoNotificationThresholdConfiguration("VOL5403W54005", poolName + "/*/*L", warning.toString(), "All LUNs");
                    insertIntoNotificationThresholdConfiguration("VOL5403W54012", poolName + "/*/*L", criticalWarning.toString(), "All LUNs");
                }
            }
        } catch (Exception ex) {
            // Any failure ends this migration, and rows already inserted stay in the table.
            logger.error("Exception while migrating pre 3501 threshold data.", ex);
        }
    }

    private void migrate3501Data() {

        try {
            // Rows are grouped by event code and rewritten target, so all thresholds for the same
            // pair feed one helper call.
            String sql = "SELECT * FROM event_frequency_config";
            Map<Pair<String, String>, List<String>> codeTargetToThresholdListMap = new HashMap<>();
            List<EventFrequencyRecordDto> queryData = jdbc.query(sql, new EventFrequencyRecordRowMapper());
            for (EventFrequencyRecordDto eventFrequencyRecordDto : queryData) {

                String eventTarget = eventFrequencyRecordDto.getEventTarget();
                String thresholdProperty = eventFrequencyRecordDto.getThresholdProperty();
                String eventCode = eventFrequencyRecordDto.getEventCode();

                // Rows with a blank target or the bare wildcard are dropped, as are rows with no
                // threshold or with an event code that contains no W.
                if (StringUtil.isWhite(eventTarget) || eventTarget.equals("*")) {
                    continue;
                }

                if (thresholdProperty == null || !eventCode.contains("W")) {
                    continue;
                }

                // Hyphen-separated targets become slash paths. One part stays as it is, a-b
                // becomes a/b, and four parts keep the first, second and fourth, so p-proj-x-vol
                // becomes p/proj/vol.
                String[] split = eventTarget.split("-");
                String newEventTarget;
                if (split.length == 1) {
                    newEventTarget = split[0];
                } else if (split.length == 2) {
                    newEventTarget = split[0] + "/" + split[1];
                } else if (split.length == 4) {
                    newEventTarget = split[0] + "/" + split[1] + "/" + split[3];
                } else {
                    // Any other part count skips only this row.
                    continue;
                }

                Pair<String, String> codeTargetPair = new Pair<>(eventCode, newEventTarget);
                // Rows with the same code and target append their thresholds to one list, in query
                // order.
                if (codeTargetToThresholdListMap.containsKey(codeTargetPair)) {
                    codeTargetToThresholdListMap.get(codeTargetPair).add(thresholdProperty);
                } else {
                    ArrayList<String> thresholds = new ArrayList<>();
                    thresholds.add(thresholdProperty);
                    codeTargetToThresholdListMap.put(codeTargetPair, thresholds);
                }
            }

            for (Map.Entry<Pair<String, String>, List<String>> codeTargetToThresholdListEntry : codeTargetToThresholdListMap.entrySet()) {
                Pair<String, String> codeToTarget = codeTargetToThresholdListEntry.getKey();
                List<String> thresholdStringList = codeTargetToThresholdListEntry.getValue();

                // Parsing happens outside the per-entry try. A non-numeric threshold therefore
                // throws to the outer catch, and the remaining entries are not written.
                List<Integer> thresholdList = thresholdStringList.stream().map(Integer::valueOf).collect(Collectors.toList());

                if (thresholdList.isEmpty()) {
                    continue;
                }
                // Per-entry failures are logged, and only that entry is skipped. Examples are an
                // unknown originator, or a code that is not its originator's warning code.
                try {
                    Pair<Integer, Integer> errorWarningThreshold = DBUpgradeHelper_3_5_0_2.getErrorWarningThreshold(thresholdList);
                    Integer error = errorWarningThreshold.getFirst();
                    Integer warning = errorWarningThreshold.getSecond();

                    Pair<String, String> errorWarningCodePair = getErrorWarningPair(codeToTarget.getFirst());
                    String scope = getScope(codeToTarget.getFirst());
                    // The critical value goes with the critical code and the warning value with
                    // the warning code, both keyed to the rewritten target.
                    insertIntoNotificationThresholdConfiguration(errorWarningCodePair.getFirst(), codeToTarget.getSecond(), error.toString(), scope);
                    insertIntoNotificationThresholdConfiguration(errorWarningCodePair.getSecond(), codeToTarget.getSecond(), warning.toString(), scope);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }

        } catch (Exception e) {
            logger.error("Error while trying to port data from 'event_frequency_config' to 'notification_threshold_config'", e);
        }
    }

    /**
     * The scope comes from the first three characters of the event code, resolved to an
     * originator. A code shorter than three characters throws StringIndexOutOfBoundsException, and
     * an unknown or unsupported originator throws RuntimeException. migrate3501Data catches both
     * for that entry only.
     */
    private String getScope(String first) {
        String originator = first.substring(0, 3);
        EventOriginatorIF eventOriginator = EventOriginatorIF.getEventOriginator(originator);
        if (eventOriginator == null) {
            throw new RuntimeException("Not valid event code: " + first);
        }
        switch (eventOriginator) {
            case POOL:
                return "Pool";
            case VOLUME:
                return "Specific LUN";
            case SHARE:
                return "Specific Share";
            case PROJECT:
                return "Specific Project";
            default:
                throw new RuntimeException("Event code should not have any space configuration: " + first);
        }
    }

    /**
     * Returns the pair (critical warning code, warning code) for the originator named by the first
     * three characters. The input must equal that originator's warning code. For example, a pool
     * row carrying the pool critical code throws at the check below, so only warning-code rows
     * produce output.
     */
    private Pair<String, String> getErrorWarningPair(String referenceEventCode) {

        String originator = referenceEventCode.substring(0, 3);

        EventOriginatorIF eventOriginator = EventOriginatorIF.getEventOriginator(originator);
        if (eventOriginator == null) {
            throw new RuntimeException("Not valid event code: " + referenceEventCode);
        }
        String warningCode;
        String criticalWarningCode;
        switch (eventOriginator) {
            case POOL:
                warningCode = EventsDescriptionGenerator.getCode(PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_WARNING);
                criticalWarningCode = EventsDescriptionGenerator.getCode(PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING);
                break;
            case VOLUME:
                warningCode = EventsDescriptionGenerator.getCode(VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_WARNING);
                criticalWarningCode = EventsDescriptionGenerator.getCode(VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING);
                break;
            case SHARE:
                warningCode = EventsDescriptionGenerator.getCode(ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_WARNING);
                criticalWarningCode = EventsDescriptionGenerator.getCode(ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_CRITICAL_WARNING);
                break;
            case PROJECT:
                warningCode = EventsDescriptionGenerator.getCode(ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_WARNING);
                criticalWarningCode = EventsDescriptionGenerator.getCode(ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_CRITICAL_WARNING);
                break;
            default:
                throw new RuntimeException("Event code should not have any space configuration: " + referenceEventCode);
        }
        if (!referenceEventCode.equals(warningCode)) {
            throw new RuntimeException("Event code should not have any space configuration: " + referenceEventCode);
        }
        return new Pair<>(criticalWarningCode, warningCode);
    }

    /**
     * Arguments are bound in column order: code, scope, target, threshold. Errors, duplicate keys
     * included, are logged and swallowed so the caller keeps going.
     */
    private void insertIntoNotificationThresholdConfiguration(String eventCode, String target, String threshold, String scope) {
        try {
            String sql = "INSERT into notification_threshold_config(event_code,event_scope,event_target,event_threshold) values(?, ?, ?, ?)";
            Object[] args = {eventCode, scope, target, threshold};
            logger.debug(sql);
            jdbc.update(sql, args);
        } catch (Exception e) {
            logger.error("Error in inserting old table data to new table");
            logger.debug(e.getMessage());
        }
    }

    /**
     * Maps each event_frequency_config row by column name. The frequency columns use getInt, which
     * returns 0 for SQL NULL; the migration reads only code, target and threshold.
     */
    class EventFrequencyRecordRowMapper implements RowMapper<EventFrequencyRecordDto> {
        public EventFrequencyRecordDto mapRow(ResultSet rs, int rowNum) throws SQLException {
            EventFrequencyRecordDto d = new EventFrequencyRecordDto();
            d.setId(rs.getLong("id"));
            d.setEventCode(rs.getString("event_code"));
            d.setEventTarget(rs.getString("event_target"));
            d.setThresholdProperty(rs.getString("threshold_property"));
            d.setEmailFrequency(rs.getInt("email_frequency"));
            d.setSmisFrequency(rs.getInt("smis_frequency"));
            d.setSnmpFrequency(rs.getInt("snmp_frequency"));

            return d;
        }
    }

    /**
     * Row holder for event_frequency_config. The frequency fields default to 0 until the mapper
     * sets them.
     */
    public class EventFrequencyRecordDto extends BaseDomain {
        private String eventCode;
        private String eventTarget;
        private String thresholdProperty;
        private Integer emailFrequency = 0;
        private Integer snmpFrequency = 0;
        private Integer smisFrequency = 0;


        public String getEventCode() {
            return eventCode;
        }

        public void setEventCode(String eventCode) {
            this.eventCode = eventCode;
        }

        public String getEventTarget() {
            return eventTarget;
        }

        public void setEventTarget(String eventTarget) {
            this.eventTarget = eventTarget;
        }

        public Integer getEmailFrequency() {
            return emailFrequency;
        }

        public void setEmailFrequency(Integer emailFrequency) {
            this.emailFrequency = emailFrequency;
        }

        public Integer getSnmpFrequency() {
            return snmpFrequency;
        }

        public void setSnmpFrequency(Integer snmpFrequency) {
            this.snmpFrequency = snmpFrequency;
        }

        public Integer getSmisFrequency() {
            return smisFrequency;
        }

        public void setSmisFrequency(Integer smisFrequency) {
            this.smisFrequency = smisFrequency;
        }

        public String getThresholdProperty() {
            return thresholdProperty;
        }

        public void setThresholdProperty(String thresholdProperty) {
            this.thresholdProperty = thresholdProperty;
        }
    }


    /**
     * Writes VERSION into the db_version row. A missing system info table throws
     * DBUpgradeException, which escapes upgrade. The SQL is built from constants only.
     */
    protected void upgradeSystemInfo() {
        final String tableName = "skywalk_system_info";
        if (!tableExists(tableName)) {
            throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
        }

        String sql = new StringBuilder()
                .append("UPDATE ").append(tableName)
                .append(" SET value='").append(VERSION)
                .append("' WHERE name='").append("db_version").append("'")
                .toString();
        jdbc.update(sql);
        logger.info("Table '{}' is upgraded.", tableName);
    }

    /**
     * Reads the two default space-usage properties from the fixed path. An unreadable file is
     * logged at info level and yields an empty map. Values stay strings, and only keys present in
     * the file appear in the result.
     */
    private Map<String, String> getThresholdValuesFromConf() {
        Properties props = new Properties();
        Map<String, String> thresholdValues = new HashMap<>();
        final String path = "/etc/zebi/conf/zebi.conf";
        try (FileInputStream fis = new FileInputStream(new File(path))) {
            props.load(fis);
        } catch (Exception e) {
            logger.info("Unable to load {}", path);
            return thresholdValues;
        }
        if (props.containsKey("lun.space.usage.threshold.alert.default")) {
            thresholdValues.put(LUN, props.get("lun.space.usage.threshold.alert.default").toString());
        }

        if (props.containsKey("share.space.usage.threshold.alert.default")) {
            thresholdValues.put(SHARE, props.get("share.space.usage.threshold.alert.default").toString());
        }
        return thresholdValues;
    }
}
