/*
 * Holds one replication license record for a source machine: the customer it belongs to, the
 * machine id it is keyed by, and the expiry, kept both as a Timestamp and as epoch milliseconds.
 * It also holds flags and a Status that say whether replication is allowed. The class only stores
 * values. The licensing service derives licensedTill from licensedTillMillis, sets the status, and
 * persists the record through its DAO.
 */
package com.selsario.skywalk.replication.license.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.sql.Timestamp;

public class ReplicationLicenseConfig extends BaseDomain
{
	
	

    private static final long serialVersionUID = 1L;
    
    /**
     * Lifecycle state of a license: the licensing service sets ACTIVE whenever the expiry is
     * updated and EXPIRED in its warning-expiry handling.
     */
    public enum Status {
		ACTIVE,
	    DISABLED,
	    EXPIRED;
	}
    
    private String zebiIp; //Managment ip of source zebi
    
	private String customerName;	
	private String customerEmailId;
	/**
	 * Lookup key for the license; records whose machine id is empty are deleted when the service
	 * lists licenses.
	 */
	private String machineId;
	private String replicationUser;	
	private Timestamp licensedTill; //Date of license expiry
	private long licensedTillMillis; //Date of license expiry
	private int warningPeriod;
	private boolean cleanUp; //Clean up data on destination zebi when license expire.
	/**
	 * Cleared by the service's expiry handling when an enabled license expires, which also adds a
	 * note to the logged message.
	 */
	private boolean enable;
	private Status status;
	private String portRange;
	

	public long getLicensedTillMillis() {
		return licensedTillMillis;
	}

	public void setLicensedTillMillis(long licensedTillMillis) {
		this.licensedTillMillis = licensedTillMillis;
	}


	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerEmailId(String customerEmailId)
	{
		this.customerEmailId = customerEmailId;
	}

	public String getCustomerEmailId()
	{
		return customerEmailId;
	}

	public void setMachineId(String machineId)
	{
		this.machineId = machineId;
	}

	public String getMachineId()
	{
		return machineId;
	}

	public void setReplicationUser(String replicationUser)
	{
		this.replicationUser = replicationUser;
	}

	public String getReplicationUser()
	{
		return replicationUser;
	}

	public void setWarningPeriod(int warningPeriod) {
		this.warningPeriod = warningPeriod;
	}

	public int getWarningPeriod() {
		return warningPeriod;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setCleanUp(boolean cleanUp) {
		this.cleanUp = cleanUp;
	}

	public boolean isCleanUp() {
		return cleanUp;
	}

	public void setZebiIp(String zebiIp) {
		this.zebiIp = zebiIp;
	}

	public String getZebiIp() {
		return zebiIp;
	}

	public Timestamp getLicensedTill() {
		return licensedTill;
	}

	public void setLicensedTill(Timestamp licensedTill) {
		this.licensedTill = licensedTill;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getPortRange() {
		return portRange;
	}

	public void setPortRange(String portRange) {
		this.portRange = portRange;
	} 
	
}
