/*
 * Carries a replication license record as plain fields so it can be used as an
 * IntellicareDataObject. copyContents copies every value from a ReplicationLicenseConfig directly.
 * The one exception is the status, which is stored as its name() string and only when the source
 * has one. The getters and setters do no validation.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.replication.license.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.replication.license.dto.ReplicationLicenseConfig;

import java.sql.Timestamp;

public class IC_ReplicationLicenseConfig implements IntellicareDataObject<ReplicationLicenseConfig>{

	private long id;
	private String zebiIp;
	private String customerName;
	private String customerEmailId;
	private String machineId;
	private String replicationUser;
	/**
	 * licensedTill and licensedTillMillis are both copied from the source and have their own
	 * setters. This class does not derive one from the other, so changing one leaves the other as
	 * it was.
	 */
	private Timestamp licensedTill;
	private long licensedTillMillis;
	/**
	 * Copied as a plain int; no unit or range is enforced here.
	 */
	private int warningPeriod;
	private boolean cleanUp;
	private boolean enable;
	/**
	 * Holds the name() string of the source status rather than the status value itself.
	 */
	private String status;
	/**
	 * Held as a single String; no parsing or range check is done in this class.
	 */
	private String portRange;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getZebiIp() {
		return zebiIp;
	}

	public void setZebiIp(String zebiIp) {
		this.zebiIp = zebiIp;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerEmailId() {
		return customerEmailId;
	}

	public void setCustomerEmailId(String customerEmailId) {
		this.customerEmailId = customerEmailId;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getReplicationUser() {
		return replicationUser;
	}

	public void setReplicationUser(String replicationUser) {
		this.replicationUser = replicationUser;
	}

	public Timestamp getLicensedTill() {
		return licensedTill;
	}

	public void setLicensedTill(Timestamp licensedTill) {
		this.licensedTill = licensedTill;
	}

	public long getLicensedTillMillis() {
		return licensedTillMillis;
	}

	public void setLicensedTillMillis(long licensedTillMillis) {
		this.licensedTillMillis = licensedTillMillis;
	}

	public int getWarningPeriod() {
		return warningPeriod;
	}

	public void setWarningPeriod(int warningPeriod) {
		this.warningPeriod = warningPeriod;
	}

	public boolean isCleanUp() {
		return cleanUp;
	}

	public void setCleanUp(boolean cleanUp) {
		this.cleanUp = cleanUp;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPortRange() {
		return portRange;
	}

	public void setPortRange(String portRange) {
		this.portRange = portRange;
	}

	/**
	 * obj must not be null. All fields but status are overwritten on every call, including with
	 * null values from the source.
	 */
	@Override
	public void copyContents(ReplicationLicenseConfig obj) {
		this.id=obj.getId();
		this.zebiIp=obj.getZebiIp();
		this.customerName=obj.getCustomerName();
		this.customerEmailId=obj.getCustomerEmailId();
		this.machineId=obj.getMachineId();
		this.replicationUser=obj.getReplicationUser();
		this.licensedTill=obj.getLicensedTill();
		this.licensedTillMillis=obj.getLicensedTillMillis();
		this.warningPeriod=obj.getWarningPeriod();
		this.cleanUp=obj.isCleanUp();
		this.enable=obj.isEnable();
		// A null source status skips the name() call and leaves this field at its earlier value
		// instead of clearing it.
		if(obj.getStatus()!=null){
			this.status=obj.getStatus().name();
		}
		this.portRange=obj.getPortRange();
	}
}
