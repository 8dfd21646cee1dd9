/*
 * Per-pool audit settings: pool name, quota, used quota and total space held as strings, plus the
 * log retention period in days. The copy constructor takes the id and all five fields from another
 * instance. isValidValue is a blank check for such string values.
 */
package com.selsario.skywalk.nas.audit.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.StringUtil;

public class AuditPoolConfig extends BaseDomain {

    private static final long serialVersionUID = 1L;

    protected String poolName;
    protected String quota;
    protected String usedQuota;
    protected String totalSpace;
    protected Long logRetentionDays;

    public AuditPoolConfig() {
    }

    public AuditPoolConfig(final Long id) {
        super(id);
    }

    /**
     * Copies the id through the Long id constructor, then the five fields. Strings are immutable
     * and the Long is shared, so changes to either object afterwards do not affect the other.
     */
    public AuditPoolConfig(final AuditPoolConfig aPoolCfg) {
        super(aPoolCfg.getId());
        poolName = aPoolCfg.getPoolName();
        quota = aPoolCfg.getQuota();
        usedQuota = aPoolCfg.getUsedQuota();
        totalSpace = aPoolCfg.getTotalSpace();
        logRetentionDays = aPoolCfg.getLogRetentionDays();
    }

    /**
     * @return the poolName
     */
    public String getPoolName() {
        return this.poolName;
    }

    /**
     * @param poolName the poolName to set
     */
    public void setPoolName(final String poolName) {
        this.poolName = poolName;
    }

    /**
     * @return the quota
     */
    public String getQuota() {
        return this.quota;
    }

    /**
     * @param quota the quota to set
     */
    public void setQuota(final String quota) {
        this.quota = quota;
    }

    /**
     * @return the usedQuota
     */
    public String getUsedQuota() {
        return this.usedQuota;
    }

    /**
     * @param usedQuota the usedQuota to set
     */
    public void setUsedQuota(final String usedQuota) {
        this.usedQuota = usedQuota;
    }

    /**
     * @return the totalSpace
     */
    public String getTotalSpace() {
        return this.totalSpace;
    }

    /**
     * @param totalSpaceIn the totalSpace to set
     */
    public void setTotalSpace(final String totalSpaceIn) {
        this.totalSpace = totalSpaceIn;
    }

    public Long getLogRetentionDays() {
        return this.logRetentionDays;
    }

    public void setLogRetentionDays(final Long logRetentionDays) {
        this.logRetentionDays = logRetentionDays;
    }

    /**
     * Returns false for any value that StringUtil.isWhite accepts and true otherwise. It does not
     * parse the text, so a value like "abc" counts as valid.
     */
    public static boolean isValidValue(final String value) {
        if (StringUtil.isWhite(value)) {
            return false;
        }
        return true;
    }

}
