/*
 * Holds one upgrade-download record as a mutable bean on top of BaseDomain: version strings,
 * release and upgrade type, folder path, plus completed and manual flags, each exposed through a
 * plain getter and setter that does no checking.
 */
package com.selsario.skywalk.zebiupgrade.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class UpgradeDownloadTracking extends BaseDomain {

	/**
	 * Fixed at 1 so Java serialization uses this id rather than computing one from the class
	 * shape.
	 */
	private static final long serialVersionUID = 1L;
	private String version;
	private String releaseType;
	private String upgradableFrom;
	/**
	 * Primitive flags default to false until set, so a fresh record reads as incomplete and not
	 * manual.
	 */
	private boolean completed;
	private String upgradeFolderPath;
	private String upgradeType;
	private boolean manual;
	
	public String getUpgradeFolderPath() {
		return upgradeFolderPath;
	}

	public void setUpgradeFolderPath(String upgradeFolderPath) {
		this.upgradeFolderPath = upgradeFolderPath;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUpgradableFrom() {
		return upgradableFrom;
	}

	public void setUpgradableFrom(String upgradableFrom) {
		this.upgradableFrom = upgradableFrom;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public String getUpgradeType() {
		return upgradeType;
	}

	public void setUpgradeType(String upgradeType) {
		this.upgradeType = upgradeType;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public String getReleaseType() {
		return releaseType;
	}

	public void setReleaseType(String releaseType) {
		this.releaseType = releaseType;
	}
	
	
}
