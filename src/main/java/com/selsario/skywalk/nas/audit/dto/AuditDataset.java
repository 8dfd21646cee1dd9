/*
 * Audit dataset as a Share subclass: the constructor passes "AuditDataset" to the Share
 * constructor and also sets it as the type. The dataset also carries a retention period in days
 * that starts at 0 rather than null.
 */
package com.selsario.skywalk.nas.audit.dto;

import com.selsario.skywalk.share.dto.Share;

public class AuditDataset extends Share {

    private static final long serialVersionUID = 1L;

    private Long logRetentionDays = 0L;

    public AuditDataset() {
        super("AuditDataset");
        setType("AuditDataset");
    }

    /**
     * @return the logRetentionDays
     */
    public Long getLogRetentionDays() {
        return this.logRetentionDays;
    }

    /**
     * @param logRetentionDays the logRetentionDays to set
     */
    public void setLogRetentionDays(final Long logRetentionDays) {
        this.logRetentionDays = logRetentionDays;
    }

}
