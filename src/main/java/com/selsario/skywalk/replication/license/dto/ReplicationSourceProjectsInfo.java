/*
 * Carries the replication state of one replicated dataset on a source machine: the owning machine
 * id, the dataset name, start and end times, size, speed text and status. The licensing service
 * saves these records through its DAO, and it reads them back by machine id to find which datasets
 * to destroy on cleanup.
 */
package com.selsario.skywalk.replication.license.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.sql.Time;
import java.util.Date;

public class ReplicationSourceProjectsInfo extends BaseDomain
{
    private static final long serialVersionUID = 1L;

    
    private String machineId;
    private String dataSet;
    private Date startTime; 
    private Date endTime;
    private long size;
    private String speed;
	private String replicationStatus;
    
    
    
  
    public void setMachineId(String machineId)
	{
		this.machineId = machineId;
	}

	public String getMachineId()
	{
		return machineId;
	}


	public void setDataSet(String dataSet)
	{
		this.dataSet = dataSet;
	}

	public String getDataSet()
	{
		return dataSet;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getSize()
	{
		return size;
	}

	public void setSpeed(String speed)
	{
		this.speed = speed;
	}

	public String getSpeed()
	{
		return speed;
	}

	/**
	 * java.sql.Time extends Date, so this overload and the Date one below write the same field; a
	 * Time argument selects this overload.
	 */
	public void setStartTime(Time startTime)
	{
		this.startTime = startTime;
	}

	public void setEndTime(Time endTime)
	{
		this.endTime = endTime;
	}

	public void setReplicationStatus(String replicationStatus)
	{
		this.replicationStatus = replicationStatus;
	}

	public String getReplicationStatus() {
		return replicationStatus;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getEndTime() {
		return endTime;
	}
}
