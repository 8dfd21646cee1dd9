/*
 * Holds whether compliance is enabled together with its message, passed as one object between
 * ComplianceInfoService and its callers.
 */
package com.selsario.skywalk.zebiInfo;

import com.selsario.skywalk.common.dto.BaseDomain;

public class ComplianceInfo extends BaseDomain {
	private static final long serialVersionUID = 1L;
	private boolean complianceEnabled;
	private String complianceMessage;
	
	/**
	 * Leaves the flag false and the message null, whereas the service uses an empty message when
	 * no message file exists.
	 */
	public ComplianceInfo() {
		
	}

	public ComplianceInfo(boolean complianceEnabled,
			String complianceMessage) {
		super();
		this.complianceEnabled = complianceEnabled;
		this.complianceMessage = complianceMessage;
	}

	public boolean isComplianceEnabled() {
		return complianceEnabled;
	}

	public void setComplianceEnabled(boolean complianceEnabled) {
		this.complianceEnabled = complianceEnabled;
	}

	public String getComplianceMessage() {
		return complianceMessage;
	}

	public void setComplianceMessage(String complianceMessage) {
		this.complianceMessage = complianceMessage;
	}
}
