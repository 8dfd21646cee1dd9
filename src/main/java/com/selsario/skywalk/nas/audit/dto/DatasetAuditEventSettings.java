/*
 * Groups the audit settings of a project or dataset: an override flag, plus separate SMB and NFS
 * audit event lists.
 */
package com.selsario.skywalk.nas.audit.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

public class DatasetAuditEventSettings extends BaseDomain {
	private static final long serialVersionUID = 1L;
	/**
	 *  flag to identify whether project/dataset is override audit settings or not
	 */
	private boolean overrideAuditSettings = false;
	
	/**
	 * Null until a setter is called; no list is created by default.
	 */
	private List<AuditEvent> smbAuditEventList;
	private List<AuditEvent> nfsAuditEventList;
	
	public boolean isOverrideAuditSettings() {
		return overrideAuditSettings;
	}
	public void setOverrideAuditSettings(boolean overrideAuditSettings) {
		this.overrideAuditSettings = overrideAuditSettings;
	}
	public List<AuditEvent> getSmbAuditEventList() {
		return smbAuditEventList;
	}
	/**
	 * Keeps the caller's list reference, so later changes to that list show through here.
	 */
	public void setSmbAuditEventList(List<AuditEvent> smbAuditEventList) {
		this.smbAuditEventList = smbAuditEventList;
	}
	public List<AuditEvent> getNfsAuditEventList() {
		return nfsAuditEventList;
	}
	public void setNfsAuditEventList(List<AuditEvent> nfsAuditEventList) {
		this.nfsAuditEventList = nfsAuditEventList;
	}
	

}
