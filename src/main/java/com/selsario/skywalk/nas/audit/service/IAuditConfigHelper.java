/*
 * Pool-level audit operations: loading and initialising a pool's audit dataset, saving NFS and
 * CIFS share properties, setting quota and log retention, and running log rotation. Rotation takes
 * a SACL flag and a timeout and reports through AuditLogUpdateStatus objects.
 */
package com.selsario.skywalk.nas.audit.service;

import com.selsario.skywalk.nas.audit.dto.AuditPoolConfigDetail;
import com.selsario.skywalk.share.dto.Share;

public interface IAuditConfigHelper {

    public Share getAuditDataset(String poolName);

    public void initAuditConfig(String poolName, boolean isSacl);

    public boolean saveNFSProperties(Share share);

    public boolean saveCIFSProperties(Share share);

    public void setAuditPoolConfig(String poolName, Long quota, Long logRetentionDays);

    public AuditPoolConfigDetail getAuditPoolConfig(String poolName);

    public void updateAuditQuota(String poolName, Long quota);

    public void updateAuditLogRetention(String poolName, Long logRetentionDays);

    public void modifyAuditShareProperties(Share share);

    public void bringUserAuditLogsUpToDate(boolean useSacl, Long timeout);

    public Share loadAuditLogShareObject(String nasObjectName, AuditPoolConfigDetail auditPoolConfig);

    /**
     * Returns an AuditLogUpdateStatus; checkLogRotateCompletion accepts such a status as its job
     * argument and returns another status.
     */
    public AuditLogUpdateStatus startRotateLogsBackground(boolean isSacl, Long timeout);

    public AuditLogUpdateStatus checkLogRotateCompletion(boolean useSacl, AuditLogUpdateStatus job);

}
