/*
 * Holds one audit setup for transfer: an enabled flag, the audit datasets, the access protocols,
 * user ACLs, separate NFS and SMB network ACLs, per-pool settings, and error and warning text.
 * Getters return the stored list objects and setters keep the caller's list object, so changes
 * made through either side show up in this object. Two methods build state up step by step instead
 * of replacing it. addAccessProtocol creates the protocol list on first use and skips repeats.
 * addWarningMessage adds each new warning on its own line after the text already held.
 */
package com.selsario.skywalk.nas.audit.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.UserACL;

import java.util.ArrayList;
import java.util.List;

public class AuditConfig extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private boolean enabled;
    private List<AuditDataset> auditDatasetList;
    /**
     * Stays null until setAccessProtocols or addAccessProtocol runs, so readers must allow for a
     * null list.
     */
    private List<String> accessProtocolList;
    private List<UserACL> userACLList;
    private List<NetworkACL> nfsNetworkAclList;
    private List<NetworkACL> smbNetworkAclList;
    private List<AuditPoolConfig> auditPoolConfigList;
    private String errorMessage;
    private String warningMessage;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public List<AuditDataset> getAuditDatasetList() {
        return this.auditDatasetList;
    }

    public void setAuditDatasetList(final List<AuditDataset> auditDatasetList) {
        this.auditDatasetList = auditDatasetList;
    }

    /**
     * The accessor names use "AccessProtocols" while the field is accessProtocolList; this returns
     * the live list, or null if it was never set.
     */
    public List<String> getAccessProtocols() {
        return this.accessProtocolList;
    }

    public void setAccessProtocols(final List<String> accessProtocolList) {
        this.accessProtocolList = accessProtocolList;
    }

    /**
     * Creates the list if needed, then adds the protocol only if List.contains finds no equal
     * entry. Matching is exact, so "NFS" and "nfs" are kept as two entries.
     */
    public void addAccessProtocol(final String accessProtocol) {
        if (this.accessProtocolList == null) {
            this.accessProtocolList = new ArrayList<>();
        }
        if (!this.accessProtocolList.contains(accessProtocol)) {
            this.accessProtocolList.add(accessProtocol);
        }
    }

    public List<UserACL> getUserACLList() {
        return this.userACLList;
    }

    public void setUserACLList(final List<UserACL> userACLList) {
        this.userACLList = userACLList;
    }

    public List<NetworkACL> getNfsNetworkAclList() {
        return this.nfsNetworkAclList;
    }

    public void setNfsNetworkAclList(final List<NetworkACL> nfsNetworkAclListIn) {
        this.nfsNetworkAclList = nfsNetworkAclListIn;
    }

    public List<NetworkACL> getSmbNetworkAclList() {
        return this.smbNetworkAclList;
    }

    public void setSmbNetworkAclList(final List<NetworkACL> smbNetworkAclListIn) {
        this.smbNetworkAclList = smbNetworkAclListIn;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getWarningMessage() {
        return this.warningMessage;
    }

    public void setWarningMessage(final String warningMessage) {
        this.warningMessage = warningMessage;
    }

    /**
     * Inputs that StringUtil.isWhite accepts are ignored. Otherwise the warning is appended to the
     * current text, and a current text that isWhite accepts counts as empty. For example, current
     * "A" plus "B" gives "A\nB", current "A\n" plus "B" also gives "A\nB", and current null plus
     * "B" gives "B".
     */
    public void addWarningMessage(final String warningMessage) {
        if (StringUtil.isWhite(warningMessage)) {
            return;
        }

        String currentWarning = getWarningMessage();
        if (StringUtil.isWhite(currentWarning)) {
            currentWarning = "";
        }

        final StringBuilder sb = new StringBuilder(currentWarning);
        // A newline is added only when there is earlier text that does not already end in one,
        // which keeps blank lines out of the joined warning.
        if ((sb.length() > 0) && (sb.charAt(sb.length() - 1) != '\n')) {
            sb.append('\n');
        }
        sb.append(warningMessage);
        setWarningMessage(sb.toString());
    }

    /**
     * @return the auditPoolConfigList
     */
    public List<AuditPoolConfig> getAuditPoolConfigList() {
        return this.auditPoolConfigList;
    }

    /**
     * @param auditPoolConfigListIn the auditPoolConfigList to set
     */
    public void setAuditPoolConfigList(final List<AuditPoolConfig> auditPoolConfigListIn) {
        this.auditPoolConfigList = auditPoolConfigListIn;
    }

}
