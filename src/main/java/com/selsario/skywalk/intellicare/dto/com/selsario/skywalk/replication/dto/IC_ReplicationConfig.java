/*
 * Holds a replication configuration as plain strings, primitives and wrapper objects so it can be
 * handled as an IntellicareDataObject. copyContents is the path that fills it from a
 * ReplicationConfig. Option values become their name() strings. The nested schedule and status are
 * converted into IC_Schedule and IC_ReplicationStatus through ConversionHelper. Every other field
 * is taken straight from the matching getter. The getters and setters only read and write fields
 * and do no checks.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.scheduler.dto.IC_Schedule;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

import java.util.List;

public class IC_ReplicationConfig implements IntellicareDataObject<ReplicationConfig>{
	private long id;

	/**
	 * Holds the name() string of the source's scope option, not the option itself; the channel and
	 * compression fields below work the same way.
	 */
	private String scopeOption;  
	private String channelOption; 
	private String compressionOption; 

	private String projectName; 
	private String projectGuid;
	private String poolName;
	private String baseDataSetName;
	private String zebiHostId;

	/**
	 * The excluded and included lists are set from the source getters as given; copyContents does
	 * not copy their elements into new lists.
	 */
	private List<String> excludedDataSetList;
	private List<String> includedDataSetList;

	private boolean dedup;
	/**
	 * Starts as "Off", but copyContents always overwrites it with whatever the source returns,
	 * null included, so the default only survives on instances that are never copied into.
	 */
	private String quiesce="Off";
	private int snapshotOption;

	/**
	 * Explicitly 0 until set; copyContents replaces it with the source bandwidth.
	 */
	private int bandwidth=0;

	/**
	 * Typed as the IntellicareDataObject interface; copyContents fills it with an IC_Schedule
	 * converted from the source's schedule.
	 */
	private IntellicareDataObject<Schedule> schedule;
	/**
	 * Copied on its own from the source's getScheduleId, separately from schedule, so nothing in
	 * this class keeps the two consistent.
	 */
	private Long scheduleId; 
	private String remoteHost;
	private String remotePoolName;
	private String remoteProjectName;
	private String remoteBaseDataSetName;

	private String lastSnapshotName;

	/**
	 * Filled by copyContents with an IC_ReplicationStatus converted from the source's status.
	 */
	private IntellicareDataObject<ReplicationStatus> status;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getScopeOption() {
		return scopeOption;
	}

	public void setScopeOption(String scopeOption) {
		this.scopeOption = scopeOption;
	}

	public String getChannelOption() {
		return channelOption;
	}

	public void setChannelOption(String channelOption) {
		this.channelOption = channelOption;
	}

	public String getCompressionOption() {
		return compressionOption;
	}

	public void setCompressionOption(String compressionOption) {
		this.compressionOption = compressionOption;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectGuid() {
		return projectGuid;
	}

	public void setProjectGuid(String projectGuid) {
		this.projectGuid = projectGuid;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getBaseDataSetName() {
		return baseDataSetName;
	}

	public void setBaseDataSetName(String baseDataSetName) {
		this.baseDataSetName = baseDataSetName;
	}

	public String getZebiHostId() {
		return zebiHostId;
	}

	public void setZebiHostId(String zebiHostId) {
		this.zebiHostId = zebiHostId;
	}

	public List<String> getExcludedDataSetList() {
		return excludedDataSetList;
	}

	public void setExcludedDataSetList(List<String> excludedDataSetList) {
		this.excludedDataSetList = excludedDataSetList;
	}

	public List<String> getIncludedDataSetList() {
		return includedDataSetList;
	}

	public void setIncludedDataSetList(List<String> includedDataSetList) {
		this.includedDataSetList = includedDataSetList;
	}

	public boolean isDedup() {
		return dedup;
	}

	public void setDedup(boolean dedup) {
		this.dedup = dedup;
	}

	public String getQuiesce() {
		return quiesce;
	}

	public void setQuiesce(String quiesce) {
		this.quiesce = quiesce;
	}

	public int getSnapshotOption() {
		return snapshotOption;
	}

	public void setSnapshotOption(int snapshotOption) {
		this.snapshotOption = snapshotOption;
	}

	public int getBandwidth() {
		return bandwidth;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public IntellicareDataObject<Schedule> getSchedule() {
		return schedule;
	}

	public void setSchedule(IntellicareDataObject<Schedule> schedule) {
		this.schedule = schedule;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getRemotePoolName() {
		return remotePoolName;
	}

	public void setRemotePoolName(String remotePoolName) {
		this.remotePoolName = remotePoolName;
	}

	public String getRemoteProjectName() {
		return remoteProjectName;
	}

	public void setRemoteProjectName(String remoteProjectName) {
		this.remoteProjectName = remoteProjectName;
	}

	public String getRemoteBaseDataSetName() {
		return remoteBaseDataSetName;
	}

	public void setRemoteBaseDataSetName(String remoteBaseDataSetName) {
		this.remoteBaseDataSetName = remoteBaseDataSetName;
	}

	public String getLastSnapshotName() {
		return lastSnapshotName;
	}

	public void setLastSnapshotName(String lastSnapshotName) {
		this.lastSnapshotName = lastSnapshotName;
	}

	public IntellicareDataObject<ReplicationStatus> getStatus() {
		return status;
	}

	public void setStatus(IntellicareDataObject<ReplicationStatus> status) {
		this.status = status;
	}

	/**
	 * obj must not be null, because its getters are called straight away. The three option fields
	 * are written only when the source option is non-null. Otherwise they keep their earlier
	 * value, so an instance reused after an earlier copy can still carry the old option name. All
	 * other fields are overwritten on every call. Each call creates a new ConversionHelper for the
	 * schedule and another for the status.
	 */
	@Override
	public void copyContents(ReplicationConfig obj) {
		this.id=obj.getId();
		// The null check keeps name() from being called on a missing option; a null option leaves
		// the field unchanged instead of clearing it.
		if(obj.getScopeOption()!=null){
			this.scopeOption=obj.getScopeOption().name();
		}
		if(obj.getChannelOption()!=null){
			this.channelOption=obj.getChannelOption().name();
		}
		if(obj.getCompressionOption()!=null){
			this.compressionOption=obj.getCompressionOption().name();
		}
		this.projectName=obj.getProjectName();
		this.projectGuid=obj.getProjectGuid();
		this.poolName=obj.getPoolName();
		this.baseDataSetName=obj.getBaseDataSetName();
		this.zebiHostId=obj.getZebiHostId();
		this.excludedDataSetList=obj.getExcludedDataSetList();
		this.includedDataSetList=obj.getIncludedDataSetList();
		this.dedup=obj.isDedup();
		this.quiesce=obj.getQuiesce();
		this.snapshotOption=obj.getSnapshotOption();
		this.bandwidth=obj.getBandwidth();
		// cloneObject is given IC_Schedule as the target class, so the schedule field receives the
		// wrapper type it is declared to hold.
		this.schedule=new ConversionHelper<>().cloneObject(obj.getSchedule(),IC_Schedule.class);
		this.scheduleId=obj.getScheduleId();
		this.remoteHost=obj.getRemoteHost();
		this.remotePoolName=obj.getRemotePoolName();
		this.remoteProjectName=obj.getRemoteProjectName();
		this.remoteBaseDataSetName=obj.getRemoteBaseDataSetName();
		this.lastSnapshotName=obj.getLastSnapshotName();
		// Same conversion as the schedule, with IC_ReplicationStatus as the target class.
		this.status=new ConversionHelper<>().cloneObject(obj.getStatus(),IC_ReplicationStatus.class);
	}


}
