package com.selsario.skywalk.common.validation;

/**
 * <code>StringType</code> is enum representation for all the StringTypes's used in WEBI/NAS \
 *  web services, this types used annotation <code>CheckString</code> to check for value further
 *
 */
public enum StringType {
    /**
     * CheckStringValidator dispatches on each constant. A constant with no case there reaches
     * default and is always reported invalid with the default message.
     */
    POOL_NAME,
    PROJECT_NAME,
    SHARE_NAME,
    VOLUME_NAME,
    SNAPSHOT_NAME,
    INITIATOR_GROUP_NAME,
    ISCSI_INITIATOR_NAME,
    USER_NAME,
    USER_GROUP_NAME,
    SANPROTOCOL_NAME,
    ISCSI_TARGET_NAME,
    TARGET_GROUP_NAME,
    DATASET_PATH,
    SNAPSHOT_PATH,
    CLONE_NAME,
    QUIESCE_SETTING,
    IP_PORT_NAME,
    REGEXP_PATTERN_NAME,
    TARGET_NAME_SUFFIX,
    TARGET_NAME_ALIAS,
    IP_PORT_NAMES_ARRAY,
    CHAP_AUTHENTICATION_NAME,
    FC_INITIATOR_NAME,
    FC_INITIATOR_WWN_OCTETS,
    IPV4_NAME,
    SNMP_COMMUNITIY_STRING_NAME,
    RESOURCE_GROUP_NAME,
    SNAPSHOT_PATTERN,
    INHERITABLE_PROJECT_PROPERTY,
    PROJECT_DATASET_PATH,
    DATASET_PATH_LOCAL,
    ACL_ACCESS_MODE,
    ACL_HOST_TYPE,
    DISK_ALIAS_NAME,

    // value can either be valid IQN number or FC initiator
    INITIATOR_NAME,
    // vallue can either be valid IQN number or FC target
    TARGET_NAME,
    POOL_NAME_AS_RESOURCE_ID,
    DOMAIN_NAME,
    SMB_PROTOCOL,
    JOB_ID,
    S3_ACCESS_KEY,
    S3_SECRET_KEY,
    S3_TARGET_NAME,
    NOTIFICATION_PRIORITY,
    NOTIFICATION_TIME,

    NAS_PROTOCOL_NAMES_ARRAY,
    NAS_PROTOCOL_GPNAS,
}
