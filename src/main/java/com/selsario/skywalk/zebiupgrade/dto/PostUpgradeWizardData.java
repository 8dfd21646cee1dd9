package com.selsario.skywalk.zebiupgrade.dto;

import com.selsario.skywalk.ssl.dto.CertPrincipal;

/**
 * Mutable holder for the values a post-upgrade wizard carries. Nothing is validated: each
 * reference field may be null, and selsarioCA defaults to false.
 */
public class PostUpgradeWizardData {
	private String arrayHostname;
	private String arrayMgmtIp;
	private String domainName;

	private CertPrincipal certPrincipal;
	private boolean selsarioCA;

	public String getArrayHostname() {
		return arrayHostname;
	}

	public void setArrayHostname(String arrayHostname) {
		this.arrayHostname = arrayHostname;
	}

	public String getArrayMgmtIp() {
		return arrayMgmtIp;
	}

	public void setArrayMgmtIp(String arrayMgmtIp) {
		this.arrayMgmtIp = arrayMgmtIp;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public CertPrincipal getCertPrincipal() {
		return certPrincipal;
	}

	public void setCertPrincipal(CertPrincipal certPrincipal) {
		this.certPrincipal = certPrincipal;
	}

	public boolean isSelsarioCA() {
		return selsarioCA;
	}

	public void setSelsarioCA(boolean selsarioCA) {
		this.selsarioCA = selsarioCA;
	}
}
