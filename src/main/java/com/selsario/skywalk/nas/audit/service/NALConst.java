package com.selsario.skywalk.nas.audit.service;

// NAL (NAS Audit Logger) Constants
public class NALConst {
    /**
     * Not final, so this mode can change at runtime, and readers see whatever value it holds when
     * read.
     */
    public static Boolean SACL_AUDIT_MODE = true;

    public static final String AUDIT_CONFIG_SCRIPT_AEVT = "auditcfg.pl";

    public static final String AUDIT_CONFIG_SCRIPT_SACL = "sacl_audit_config.sh";

    public static final String AUDIT_LOGADMIN_SCRIPT_SACL = "sacl_logadm.sh";

    /**
     * Retention limits in days: 30 up to 3650, which is ten 365-day years.
     */
    public static final Long MAX_AUDIT_RETENTION_DAYS = 3650L;

    public static final Long MIN_AUDIT_RETENTION_DAYS = 30L;

    public static final Long MIN_AUDIT_QUOTA_SIZE = 50L;

    /**
     * Quota limits: 50 up to 5 * 1024 = 5120, in the same unit as the quota values.
     */
    public static final Long MAX_AUDIT_QUOTA_SIZE = 5 * 1024L;

    /**
     * 60000 and 3600000 both fit in an int.
     */
    public static final int MILLISEC_PER_MIN = 60 * 1000;
    public static final int MILLISEC_PER_HOUR = 60 * 60 * 1000;

    //Space warning threshold upon AUTO (re)creation of audit log.
    public static final Integer INITIAL_SPACEWARNTHRESHOLD = 60;

    //Critical Space warning threshold upon AUTO (re)creation of audit log.
    public static final Integer INITIAL_SPACEWARNCRITTHRESHOLD = 80;

    public static final String STATE_NAL_RAW = "NAL_RAW";
    public static final String STATE_NAL_SHARE_RAW = "NAL_SHARE_RAW";
    public static final String STATE_NAL_SHARE = "NAL_SHARE";

    //NAL logrotate job state
    public static final int UPDATELOGS_IN_PROGRESS = 1;

    public static final int UPDATELOGS_COMPLETE = 0;

    /**
     * Used as the taskId when a job could not be started.
     */
    public static final String START_JOB_FAILURE = "START_JOB_FAILURE";

}
