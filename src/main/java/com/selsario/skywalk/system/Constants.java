/*
 * Shared literal values used across the system: snapshot name prefixes, SAN and NAS protocol
 * names, date and time format strings, regular expressions for schedule input, schedule units and
 * weekday names, CHAP modes, entity and interface types, HA resource group names and failover
 * modes, ACL and access mode codes. All are plain compile-time constants; the SRM snapshot prefix
 * is the only one built from another.
 */
package com.selsario.skywalk.system;

public class Constants {
    public static final String LOCAL_CONTAINER_NAME = "Local";
    public static final String REPLICA_CONTAINER_NAME = "Replica";
    public static final String SYSTEM_CONTAINER_NAME = "System";

    /**
     * Some prefixes overlap under startsWith checks: "Auto-conflict-replica-" also begins with
     * AUTO_SNAPSHOT_PREFIX "Auto-", while "from-replica-" does not begin with "replica-".
     */
    public static final String REPLICA_SNAPSHOT_PREFIX = "replica-";
    public static final String FROM_REPLICA_SNAPSHOT_PREFIX = "from-replica-";
    public static final String SWITCHOVER_TEMP_SNAPSHOT_PREFIX = "switchover-temp-";
    public static final String RESOLVE_CONFLICT_SNAPSHOT_PREFIX = "Auto-conflict-replica-";
    public static final String COPY_SNAPSHOT_PREFIX = "copy-temp-";
    public static final String AUTO_SNAPSHOT_PREFIX = "Auto-";

    // snapshot prefix for request from VSS client
    public static final String VSS_SNAPSHOT_PREFIX = "VSS-";

    // snapshot prefix for request from data protection manager(SRM) client
    public static final String SRM_PREFIX = "SRM";
    /**
     * Built as "SRM" + "-", giving "SRM-".
     */
    public static final String SRM_SNAPSHOT_PREFIX = SRM_PREFIX + "-";

    public static final String SAN_PROTO_FC = "FC";
    public static final String SAN_PROTO_ISCSI = "iSCSI";
    public static final String SAN_PROTO_UNKNOWN = "Unknown";

    public static final String NAS_PROTO_NFS = "NFS";
    public static final String NAS_PROTO_SMB = "SMB";
    /**
     * These are distinct strings, so an exact equals check treats SMB, SMB3 and CIFS as separate
     * protocols.
     */
    public static final String NAS_PROTO_CIFS = "CIFS";
    public static final String NAS_PROTO_SMB3 = "SMB3";

    public static final String BASE_DOWNLOAD_URL = "/zebi/apps/filedownload?token=";

    // Time formats
    public static final String RFC3339_FULL_DATE_FORMAT = "yyyy-MM-dd";
    public static final String RFC3339_FULL_TIME_FORMAT = "";
    /**
     * With SimpleDateFormat, XXX prints the offset as Z for UTC or as +hh:mm otherwise; the
     * abbreviated form below drops seconds and the offset, and the last form keeps seconds but
     * drops the offset.
     */
    public static final String RFC3339_FULL_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    public static final String RFC3339_ABBREVIATED_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";
    public static final String RFC3339_FULL_DATE_TIME_FORMAT_WITHOUT_MILLI = "yyyy-MM-dd'T'HH:mm:ss";

    // Schedule types
    public static final String MINUTE = "Minute";
    public static final String HOUR = "Hour";
    public static final String DAY = "Day";
    public static final String WEEK = "Week";
    public static final String MONTH = "Month";
    public static final int MINUTES_CONTINUOUS = 1439;
    // month
    public static final String LAST_DAY = "Last";

    // day of the week
    public static final String SUNDAY = "Sunday";
    public static final String MONDAY = "Monday";
    public static final String TUESDAY = "Tuesday";
    public static final String WEDNESDAY = "Wednesday";
    public static final String THURSDAY = "Thursday";
    public static final String FRIDAY = "Friday";
    public static final String SATURDAY = "Saturday";

    public static final String ON_VALUE = "ON";
    public static final String OFF_VALUE = "OFF";

    // Patterns
    public static final String RFC3339_FULL_DATE_PATTERN = "((20)\\d\\d)-(0[1-9]|1[012])-(0[1-9]|[12]\\d|3[01])";
    /**
     * The hour's leading digit is optional, so "7:05" and "07:05" match but "24:00" does not;
     * without anchors, Matcher.find can also match inside a longer string.
     */
    public static final String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
    /**
     * One digit 1 to 5, a colon, then one digit 1 to 7; "2:3" matches and "6:1" does not.
     */
    public static final String WEEKDAY_OF_MONTH_PATTERN = "[1-5]:[1-7]";
    /**
     * Anchored comma list of digits 1 to 7: "1,3,5" matches, "1,,3" and "8" do not, and repeats
     * such as "1,1" pass.
     */
    public static final String DAYS_OF_WEEK_PATTERN = "^[1-7](,[1-7])*$";

    public static final String SNAPSHOT_WORKER_TYPE = "Snap";
    public static final String CHAP_AUTH_NONE = "none";
    public static final String CHAP_AUTH_MUTUAL = "mutual";
    public static final String CHAP_AUTH_CHAP = "chap";

    // UI Time Formats
    public static final String UI_EVENT_TIME_FORMAT = "EEE MMM dd yyyy HH:mm:ss 'GMT'Z (zzzz)";


    // entity types
    public static final String DISK = "DISK";
    public static final String PROJECT = "PROJECT";
    public static final String LUN = "LUN";
    public static final String SHARE = "SHARE";
    public static final String MAPPED_INTERFACES = "MAPPED_INTERFACES";
    public static final String PHYSICAL_INTERFACES = "PHYSICAL_INTERFACES";

    // interface types
    public static final String FIXED_INTERFACE_TYPE = "Fixed";
    public static final String FLOATING_INTERFACE_TYPE = "Floating";

    // MIB basic types
    public static final String TC_MODULE_SNMPv2_TC = "SNMPv2-TC";
    public static final String TC_DISPLAY_STRING = "DisplayString";

    // Default HA Resource Groups
    public static final String DEFAULT_RESOURCE_GROUP_1 = "defaultResourceGroup1";
    public static final String DEFAULT_RESOURCE_GROUP_2 = "defaultResourceGroup2";

    // Default RG name on display
    public static final String RESOURCE_GROUP_A = "Resource Group A";
    public static final String RESOURCE_GROUP_B = "Resource Group B";

    // Resource Group Failover Modes that display on UI
    public static final String DISPLAY_FAILOVER_MODE_IMMEDIATELY = "Immediately";
    public static final String DISPLAY_FAILOVER_MODE_NEVER = "Never";
    public static final String DISPLAY_FAILOVER_MODE_WAIT_TIL_ALL_IPS_FAIL = "Wait until all IPs fail";

    // Resource Group Failover Modes
    public static final String FAILOVER_MODE_HARD = "HARD";
    public static final String FAILOVER_MODE_LOG_ONLY = "LOG_ONLY";
    public static final String FAILOVER_MODE_AUTO = "AUTO";

    // Network ACL Types
    public static final String NETWORK_ACL_TYPE_IP = "IP";
    public static final String NETWORK_ACL_TYPE_FQDN = "FQDN";

    // Access Mode Constants
    public static final String ACESS_MODE_RW_SHORT = "rw";
    public static final String ACESS_MODE_RO_SHORT = "ro";
    public static final String ACESS_MODE_ANON_SHORT = "anon";

    // Specific HA resource types
    public static final String HA_RESOURCE_TYPE_FLOATING_IP = "Floating IP type ";
    /**
     * Both values end with a space, which an equality check against trimmed text will not match.
     */
    public static final String HA_RESOURCE_TYPE_POOL = "Pool type ";

    public static final String INHERITED = "INHERITED";

    // VMWare Specific Items
    public static final String VMWARE_ESX = "ESXi";

    // HA resource types
    public static final String RESOURCE_POOL_TYPE_STRING = "HAStoragePlus";
    public static final String RESOURCE_IP_TYPE_STRING = "LogicalHostname";

    public static final String SUB_PROJECT_SERVICE = "subproject-service";
    public static final String VOLUMES = "volumes";
    public static final String SHARES = "shares";

    // placeholder shown in place of a password value
    public static final String FALSE_PASSWORD = "****************";

    public static final String SNMP_DEFAULT_CUMMUNITY_STRING = "";

    public static final String CALLHOME_HEARTBEAT_EMAIL_CODE = "CHHEARTBEAT";
}
