/*
 * Holds system details as plain strings in a mutable bean: callers fill it through setters and
 * read it back through getters, with no checks or conversion in between. Some values exist once
 * (uptime, hostname, hostIP, chassisSerial, nodeSerial, ipmiIp) and again as separate A and B
 * fields, each set and read on its own. Fields with no initializer stay null until set, while the
 * version, build, CPU, memory, storage and tdps fields start as "N/A".
 */
package com.selsario.skywalk.analytic.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class SystemWidgetData extends BaseDomain {

	/**
	 * Used by Java serialization, where it applies to this type; changing it makes instances
	 * written under the old value fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Uptime is kept as text, so no unit or format is enforced; whatever string the caller sets is
	 * returned unchanged.
	 */
	private String uptime;

	private String hostname;

	private String hostIP;

	private String ipmiIp;
	
	private String loggedInUserName;
	
	private String chassisModel;
	
	private String chassisRevision;
	
	private String chassisSerial;
	
	private String nodeSerial;
	
	private String chassisId;

	/**
	 * Starts as "N/A" so a reader gets display text, not null, when this was never set; calling
	 * the setter with null still replaces it with null.
	 */
	private String memoryInfo = "N/A";

	private String cpuInfo = "N/A";

	private String zebiVersion = "N/A";

	private String zebiBuildNumber = "N/A";

	private String storageInfo = "N/A";

	/**
	 * The A and B fields from here on have no link to ipmiIp, hostname, hostIP, uptime,
	 * chassisSerial or nodeSerial, so setting one never updates another.
	 */
	private String ipmiIpA;

	private String ipmiIpB;

	private String hostA;

	private String hostB;
	
	private String arrayManagementHostName;

	private String hostIPA;

	private String hostIPB;

	private String upTimeA;

	private String upTimeB;

	private String chassisSerialA;

	private String chassisSerialB;

	private String nodeSerialA;

	private String nodeSerialB;

	private String arrayManagementIP;

	private String arrayGUID;

	/**
	 * Defaults to "N/A" like the other version and info fields above, so an unset value reads the
	 * same way for all of them.
	 */
	private String tdpsVersion = "N/A";
	
	/**
	 * Primitive boolean, so it reads false until set and can never be null.
	 */
	private boolean maintenanceMode;

	public String getZebiVersion() {
		return zebiVersion;
	}

	/**
	 * Accepts any string, null or empty included, and overwrites the "N/A" default without checks.
	 */
	public void setZebiVersion(String zebiVersion) {
		this.zebiVersion = zebiVersion;
	}

	public String getZebiBuildNumber() {
		return zebiBuildNumber;
	}

	public void setZebiBuildNumber(String zebiBuildNumber) {
		this.zebiBuildNumber = zebiBuildNumber;
	}

	public String getCpuInfo() {
		return cpuInfo;
	}

	public void setCpuInfo(String cpuInfo) {
		this.cpuInfo = cpuInfo;
	}

	public String getMemoryInfo() {
		return memoryInfo;
	}

	public void setMemoryInfo(String memoryInfo) {
		this.memoryInfo = memoryInfo;
	}
	
	public String getChassisModel() {
		return chassisModel;
	}
	
	public void setChassisModel(String chassisModel) {
		this.chassisModel = chassisModel;
	}
	
	public String getChassisRevision() {
		return chassisRevision;
	}
	
	public void setChassisRevision(String chassisRevision) {
		this.chassisRevision = chassisRevision;
	}
	
	public String getChassisSerial() {
		return chassisSerial;
	}
	
	public void setChassisSerial(String chassisSerial) {
		this.chassisSerial = chassisSerial;
	}
	
	public String getNodeSerial() {
		return nodeSerial;
	}

	public void setNodeSerial(String nodeSerial) {
		this.nodeSerial = nodeSerial;
	}

	public String getLoggedInUserName() {
		return loggedInUserName;
	}

	public void setLoggedInUserName(String loggedInUserName) {
		this.loggedInUserName = loggedInUserName;
	}

	public String getUptime() {
		return uptime;
	}

	public void setUptime(String uptime) {
		this.uptime = uptime;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getHostIP() {
		return hostIP;
	}

	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	public String getStorageInfo() {
		return storageInfo;
	}

	public void setStorageInfo(String storageInfo) {
		this.storageInfo = storageInfo;
	}
	
	public String getIpmiIp() {
		return ipmiIp;
	}
	
	public void setIpmiIp(String ipmiIp) {
		this.ipmiIp = ipmiIp;
	}
	
	public void setChassisId(String chassisId) {
		this.chassisId = chassisId;
	}
	
	public String getChassisId() {
		return chassisId;
	}

	public String getTdpsVersion() {
		return tdpsVersion;
	}

	public void setTdpsVersion(String tdpsVersion) {
		this.tdpsVersion = tdpsVersion;
	}

	/**
	 * Uses the "is" prefix that the JavaBeans convention gives boolean getters, so bean-based
	 * tools see a property named maintenanceMode.
	 */
	public boolean isMaintenanceMode() {
		return maintenanceMode;
	}

	public void setMaintenanceMode(boolean maintenanceMode) {
		this.maintenanceMode = maintenanceMode;
	}

	public String getArrayManagementIP() {
		return arrayManagementIP;
	}

	public void setArrayManagementIP(String arrayManagementIP) {
		this.arrayManagementIP = arrayManagementIP;
	}

	public String getArrayManagementHostName() {
		return arrayManagementHostName;
	}

	public void setArrayManagementHostName(String arrayManagementHostName) {
		this.arrayManagementHostName = arrayManagementHostName;
	}

	public String getIpmiIpA() {
		return ipmiIpA;
	}

	public void setIpmiIpA(String ipmiIpA) {
		this.ipmiIpA = ipmiIpA;
	}

	public String getIpmiIpB() {
		return ipmiIpB;
	}

	public void setIpmiIpB(String ipmiIpB) {
		this.ipmiIpB = ipmiIpB;
	}

	public String getHostA() {
		return hostA;
	}

	public void setHostA(String hostA) {
		this.hostA = hostA;
	}

	public String getHostB() {
		return hostB;
	}

	public void setHostB(String hostB) {
		this.hostB = hostB;
	}

	public String getHostIPA() {
		return hostIPA;
	}

	public void setHostIPA(String hostIPA) {
		this.hostIPA = hostIPA;
	}

	public String getHostIPB() {
		return hostIPB;
	}

	public void setHostIPB(String hostIPB) {
		this.hostIPB = hostIPB;
	}

	public String getUpTimeA() {
		return upTimeA;
	}

	public void setUpTimeA(String upTimeA) {
		this.upTimeA = upTimeA;
	}

	public String getUpTimeB() {
		return upTimeB;
	}

	public void setUpTimeB(String upTimeB) {
		this.upTimeB = upTimeB;
	}

	public String getChassisSerialA() {
		return chassisSerialA;
	}

	public void setChassisSerialA(String chassisSerialA) {
		this.chassisSerialA = chassisSerialA;
	}

	public String getChassisSerialB() {
		return chassisSerialB;
	}

	public void setChassisSerialB(String chassisSerialB) {
		this.chassisSerialB = chassisSerialB;
	}

	public String getNodeSerialA() {
		return nodeSerialA;
	}

	public void setNodeSerialA(String nodeSerialA) {
		this.nodeSerialA = nodeSerialA;
	}

	public String getNodeSerialB() {
		return nodeSerialB;
	}

	public void setNodeSerialB(String nodeSerialB) {
		this.nodeSerialB = nodeSerialB;
	}

	public String getArrayGUID() {
		return arrayGUID;
	}

	/**
	 * No format check is made, so any string, null included, is stored and returned as the array
	 * GUID.
	 */
	public void setArrayGUID(String arrayGUID) {
		this.arrayGUID = arrayGUID;
	}
}
