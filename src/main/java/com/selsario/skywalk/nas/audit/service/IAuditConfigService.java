/*
 * System-wide audit operations: enabling, disabling and querying audit, reading the full
 * AuditConfig, and setting quotas and retention for each pool. It also saves network and user ACLs
 * from an AuditConfig, changes share properties and protocols, and starts or runs user audit-log
 * updates.
 */
package com.selsario.skywalk.nas.audit.service;

import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.nas.audit.dto.AuditConfig;
import com.selsario.skywalk.share.dto.Share;

import java.util.List;
import java.util.Map;

public interface IAuditConfigService {

    public AuditConfig enableAudit();

    public void disableAudit();

    public boolean isAuditEnabled();

    public AuditConfig getAuditConfig();

    /**
     * Plural forms take a map from pool name to value; the singular forms take one pool name and
     * one value.
     */
    public void updateAuditQuotas(Map<String, Long> quotasByPool);

    public void updateAuditQuota(String poolName, Long quota);

    public void updateAuditLogRetentions(Map<String, Long> retentionsByPool);

    public void updateAuditLogRetention(String poolName, Long logRetentionDays);

    public void setAuditPoolConfig(String poolName, Long quota, Long logRetentionDays);

    public void saveNetworkACLs(AuditConfig auditConfig);

    public void saveUserACLs(AuditConfig auditConfig);

    public void modifyAuditShareProperties(Share dataset);

    /**
     * Returns one AuditLogUpdateStatus per started job in a list, whereas updateUserAuditLogs
     * returns a single SystemEventLogIF.
     */
    public List<AuditLogUpdateStatus> startUserAuditLogUpdate();

    public SystemEventLogIF updateUserAuditLogs();

    public void updateProtocol(List<String> protocols, boolean enable);

}
