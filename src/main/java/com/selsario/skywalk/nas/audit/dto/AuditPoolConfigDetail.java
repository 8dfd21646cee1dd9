package com.selsario.skywalk.nas.audit.dto;

import com.selsario.skywalk.common.util.StringUtil;

/**
 * Per-pool audit settings as read from the pool, plus where the audit log dataset lives and the
 * warnings collected while reading them.
 */
public class AuditPoolConfigDetail extends AuditPoolConfig {

    private static final long serialVersionUID = 1L;

    private String mountPoint;
    private String datasetPath;
    private String warningMessage;

    public String getMountPoint() {
        return this.mountPoint;
    }

    public void setMountPoint(final String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public String getDatasetPath() {
        return this.datasetPath;
    }

    public void setDatasetPath(final String datasetPath) {
        this.datasetPath = datasetPath;
    }

    public String getWarningMessage() {
        return this.warningMessage;
    }

    public void setWarningMessage(final String warningMessage) {
        this.warningMessage = warningMessage;
    }

    /**
     * A blank warning is ignored; others are added on their own line.
     */
    public void addWarningMessage(final String message) {
        if (StringUtil.isWhite(message)) {
            return;
        }
        if (StringUtil.isWhite(this.warningMessage)) {
            this.warningMessage = message;
        } else {
            this.warningMessage = this.warningMessage + "\n" + message;
        }
    }
}
