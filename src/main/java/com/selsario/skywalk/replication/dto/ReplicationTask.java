/*
 * Describes one dataset transfer: source and destination datasets, the destination host, a
 * snapshot range, and send options such as compression, dedup, recursion and rollback. It also
 * tracks progress for that single transfer. addDataSentForTask adds bytes, then recomputes the
 * send rate over windows of at least 300 ms and the percent of estimatedSize sent. Project-wide
 * counters are plain fields that callers set; nothing here derives them. Equality and hashing
 * treat two tasks as the same transfer by identity and options, not by progress.
 */
package com.selsario.skywalk.replication.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.common.util.ObjectUtil;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.network.dto.ReplicationNetwork;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReplicationTask extends BaseDomain implements Serializable{
	private static final long serialVersionUID = 4108074509253751410L;
	
	private Long replicationConfigId;
	
	private String dstHostName;
	private String srcDataSet;
	private String dstDataSet;
	
	private String startSnapshot;
	private String endSnapshot;
	private boolean secured;
	private boolean dedup;
	
	/**
	 * Gzip unless a caller chooses another compression option.
	 */
	private ReplicationConfig.CompressionOption compression = ReplicationConfig.CompressionOption.GZIP;
	private boolean recursive;
	private boolean properties;
	private boolean includeSnapshot;
	private boolean forceRollback;
	
	private boolean completed;
	
	/**
	 * Nullable ordering value; nothing in this class reads it.
	 */
	private Integer execOrder;
	
	//last sent stream size
	private Long lastSentData;

	
	public Long getLastSentData() {
		return lastSentData;
	}

	public void setLastSentData(Long lastSentData) {
		this.lastSentData = lastSentData;
	}

	/**
	 * Adds to the stored total, which the constructor starts at 0. The stored value must not be
	 * null, because it is unboxed before the addition.
	 */
	public void addLastSentData(Long size) {
		
		this.lastSentData = this.lastSentData + size;
	}

	private Date updateTimestamp ;
	private long dataSentForTask = 0;
	private long sendSpeed ;
	private Date speedUpdateTimestamp ;
	private long speedDataSent = 0; // used to calculate send speed
	private final long minCalulateInterval = 300L;
	
	private String cloneOrigin;
	
	private double percentComplete;
	private Long estimatedSize;

	private boolean autoSnapshot;
	
	private boolean projectReplicaSnapshot;
	
	private String preferredIp;
	
	/**
	 * Starts as an empty list. The getter returns the live list and the setter replaces the
	 * reference.
	 */
	private List<ReplicationNetwork> targetNetworks = new ArrayList<ReplicationNetwork>();
	private int projectTaskSize;
	private int projectCompletedTasks;
	
	private long projectDataSent;
	
	private long projectEstimatedSize;
	
	private String receiveCheckPoint;
	
    private boolean syncrep;
    
	/**
	 * Sets up zeroed progress and makes speedUpdateTimestamp the same Date as updateTimestamp, so
	 * the first speed window counts from construction.
	 */
	public ReplicationTask(){
		dataSentForTask = 0;
		estimatedSize = 0l;
		lastSentData = 0l;
		percentComplete = 0.0;
		updateTimestamp = new Date();
		sendSpeed = 0;
		speedUpdateTimestamp = updateTimestamp;
		speedDataSent=0;
	}
	
	@Override
	@JsonIgnore
	public String getSecureId(){
		
		// For example, "pool/Local/fs" gives the pool name "pool". A value made only of slashes
		// splits to an empty array and falls back to the whole string. A leading slash gives an
		// empty first token.
		final String[] tokens = srcDataSet.split("/");
		final String poolName = tokens.length > 0 ? tokens[0] : srcDataSet;
		
		// The key is Module.DATA, the divider, the pool name and a trailing divider; srcDataSet
		// must be set before this is called.
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER;
	}
	
	public Long getReplicationConfigId() {
		return replicationConfigId;
	}
	public void setReplicationConfigId(Long replicationConfigId) {
		this.replicationConfigId = replicationConfigId;
	}

	public String getDstHostName() {
		return dstHostName;
	}
	public void setDstHostName(String dstHostName) {
		this.dstHostName = dstHostName;
	}
	public String getSrcDataSet() {
		return srcDataSet;
	}
	public void setSrcDataSet(String srcDataSet) {
		this.srcDataSet = srcDataSet;
	}
	public String getDstDataSet() {
		return dstDataSet;
	}
	public void setDstDataSet(String dstDataSet) {
		this.dstDataSet = dstDataSet;
	}
	public String getStartSnapshot() {
		return startSnapshot;
	}
	public void setStartSnapshot(String startSnapshot) {
		this.startSnapshot = startSnapshot;
	}
	public String getEndSnapshot() {
		return endSnapshot;
	}
	public void setEndSnapshot(String endSnapshot) {
		this.endSnapshot = endSnapshot;
	}
	
	public boolean isRecursive() {
		return recursive;
	}
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	public boolean isProperties() {
		return properties;
	}
	public void setProperties(boolean properties) {
		this.properties = properties;
	}
	public boolean isIncludeSnapshot() {
		return includeSnapshot;
	}
	public void setIncludeSnapshot(boolean includeSnapshot) {
		this.includeSnapshot = includeSnapshot;
	}
	public boolean isForceRollback() {
		return forceRollback;
	}
	public void setForceRollback(boolean forceRollback) {
		this.forceRollback = forceRollback;
	}
	
	@Override
	public int hashCode(){
		// Uses only the two dataset names, which agrees with equals because equal tasks share
		// both. Both must be set before hashing.
		return dstDataSet.hashCode() + srcDataSet.hashCode();
	}
	
	public Integer getExecOrder() {
		return execOrder;
	}

	public void setExecOrder(Integer execOrder) {
		this.execOrder = execOrder;
	}
	
	public boolean isSecured(){
		return secured;
	}
	
	public void setSecured(boolean secured){
		this.secured = secured;
	}
	
	public boolean isCompleted(){
		return completed;
	}
	
	public void setCompleted(boolean completed){
		this.completed = completed;
		// Marking the task done forces 100 percent. Clearing the flag leaves the percentage as it
		// was.
		if(this.completed){
			percentComplete=100.0;
		}
	}
	
	public ReplicationConfig.CompressionOption getCompression() {
		return compression;
	}
	public void setCompression(ReplicationConfig.CompressionOption compression) {
		this.compression = compression;
	}
	public boolean isDedup() {
		return dedup;
	}
	public void setDedup(boolean dedup) {
		this.dedup = dedup;
	}

	public void setCloneOrigin(String cloneOrigin){
		this.cloneOrigin = cloneOrigin;
	}
	public String getCloneOrigin(){
		return cloneOrigin;
	}
	
	@Override
	public boolean equals(Object obj){
		
		// The instanceof test also returns false for null, before any field is compared.
		if(!(obj instanceof ReplicationTask)) return false;
		final ReplicationTask t = (ReplicationTask) obj; 
		// Execution order, the recursion, properties, snapshot and rollback flags, and all
		// progress fields are left out. Tasks that differ only in those are equal.
		return this==obj ||
			(ObjectUtil.equals2(replicationConfigId, t.replicationConfigId) && 
			ObjectUtil.equals2(srcDataSet, t.srcDataSet) &&
			ObjectUtil.equals2(dstDataSet, t.dstDataSet) &&
			ObjectUtil.equals2(dstHostName, t.dstHostName) &&
			ObjectUtil.equals2(startSnapshot, t.startSnapshot) &&
			ObjectUtil.equals2(endSnapshot, t.endSnapshot) &&
			compression == t.compression && dedup == t.dedup && secured == t.secured);
	}
	
	@Override
	public String toString(){
		final StringBuilder sb = new StringBuilder("[ReplicationTask]");
		// The source side is printed first for local tasks, for example "[ReplicationTask] from
		// p/Local/a@s1 - @s2 ===> host:p/b". Otherwise the destination host and dataset come
		// first.
		if(isLocal()){
			sb.append(" from ").append(srcDataSet).append('@').append(startSnapshot);
			sb.append(" - ").append('@').append(endSnapshot);
			sb.append(" ===> ").append(dstHostName).append(':').append(dstDataSet);
		}else{
			sb.append(" from ").append(dstHostName).append(':').append(dstDataSet).append('@').append(startSnapshot);
			sb.append("-").append('@').append(endSnapshot);
			sb.append(" ===> ").append(srcDataSet);
		}
		
		return sb.toString();
	}
	
	public boolean isLocal() { 
		// Needs "/Local/" after at least one character. "pool/Local/fs" is local (index 4), while
		// "/Local/fs" (index 0) is not.
		return srcDataSet.indexOf("/Local/")>0;
	}

	public long getDataSentForTask() {
		return dataSentForTask;
	}
	public void addDataSentForTask(long amount) {
		// The timestamp is refreshed first, because calculateSpeed measures its window from it.
		updateTimestamp = new Date();
		dataSentForTask += amount;
		
		calculateSpeed();
		calcuatePercentCompleted();
	}
	public Long getEstimatedSize() {
		return estimatedSize;
	}
	public void setEstimatedSize(Long size) {
		this.estimatedSize = size;
	}
	
	public double getPercentComplete() {
		return percentComplete;
	}

	private synchronized void calcuatePercentCompleted(){
		final double completed100 =100.0;
		final double  completed98 = 98.0;
		// Before any byte is counted, the previous percentage is kept.
		if(dataSentForTask < 1L) return;
		if(completed){
			this.percentComplete = completed100;
			return;
		}
		// For example, 30 of an estimated 120 gives 25.0 percent. estimatedSize is unboxed here.
		double percentage = (double)dataSentForTask/(double)estimatedSize;
		percentage*=completed100;
		
		this.percentComplete =  percentage;
		// Since completed tasks returned above, any value at or above 100 is held at 98 until
		// setCompleted(true) is called.
		if (this.percentComplete>=completed100 && !completed){
			percentComplete= completed98;
		}
	}
	
	public String getPercentCompleted(){
		 DecimalFormat decimalFormat = SizeUtil.getDecimalFormat();
		 return  decimalFormat.format(percentComplete);  
		}
	
	private synchronized void calculateSpeed(){
		long timeDiff = updateTimestamp.getTime() - speedUpdateTimestamp.getTime();
		// Updates closer together than 300 ms keep the previous rate and baseline. For example,
		// 2,000,000 bytes over 500 ms gives 4,000,000 bytes per second.
		if( timeDiff < minCalulateInterval) return;
		speedUpdateTimestamp = updateTimestamp;
		long dataDiff = dataSentForTask - speedDataSent;
		speedDataSent = dataSentForTask;
		sendSpeed = (dataDiff<=0)? 0L : dataDiff*1000/timeDiff;
	}
	public synchronized String getSendSpeedFormated(){
		if(sendSpeed==0) return "0.0 KB/s";
		
		float speed = sendSpeed;
		int idx=0;
		// Divides by 1024 up to six times. For example, 2048 becomes 2.0, which gives "2.0 KBps";
		// zero instead returns its own "0.0 KB/s".
		for(; idx<6 && speed>=1024; idx++){
			speed /= 1024;
		}
		switch(idx){
		case 0: return speed+" Bps";
		case 1: return speed+" KBps";
		case 2: return speed+" MBps";
		case 3: return speed+" GBps";
		case 4: return speed+" TBps";
		case 5: return speed+" PBps";
		default: return speed+" EBps";
		}
		
	}
	public synchronized String getEstimatedCompletionTime(){
		if(sendSpeed<=0) return "Speed Slow";
		// The remaining bytes and the speed are both long values, so the quotient is truncated to
		// whole seconds before widening to double. For example, 9,000,000 bytes left at 10,000 per
		// second gives 900 seconds.
		double timeRemain = (estimatedSize-dataSentForTask)/sendSpeed;
		int idx=0;
		// Divides by 60 at most twice. For example, 900 seconds becomes "15.0 Minutes", 7,200
		// seconds becomes "2.0 Hours", and three days shows as "72.0 Hours".
		for(; idx<2 && timeRemain>=60; idx++){
			timeRemain /= 60;
		}
		switch(idx){
		case 0: return timeRemain+" Seconds";
		case 1: return timeRemain+" Minutes";
		case 2: return timeRemain+" Hours";
		default: return timeRemain+" Seconds";
		}
		
	}

	public Date getUpdateTimestamp() {
		return updateTimestamp;
	}

	public long getSendSpeed() {
		return sendSpeed;			
	}

	public Date getSpeedUpdateTimestamp() {
		return speedUpdateTimestamp;
	}

	/**
	 * Byte total at the last speed recalculation; the next window's rate is measured from it.
	 */
	public long getSpeedDataSent() {
		return speedDataSent;
	}

	public boolean isAutoSnapshot() {
		return autoSnapshot;
	}

	public void setAutoSnapshot(boolean autoSnapshot) {
		this.autoSnapshot = autoSnapshot;
	}

	public boolean isProjectReplicaSnapshot() {
		return projectReplicaSnapshot;
	}

	public void setProjectReplicaSnapshot(boolean projectSnapshop) {
		this.projectReplicaSnapshot = projectSnapshop;
	}

	public String getPreferredIp() {
		return preferredIp;
	}

	public void setPreferredIp(String preferredIp) {
		this.preferredIp = preferredIp;
	}

	public String getReceiveCheckPoint() {
		return receiveCheckPoint;
	}

	public void setReceiveCheckPoint(String receiveCheckPoint) {
		this.receiveCheckPoint = receiveCheckPoint;
	}

	public List<ReplicationNetwork> getTargetNetworks() {
		return targetNetworks;
	}

	public void setTargetNetworks(List<ReplicationNetwork> targetNetworks) {
		this.targetNetworks = targetNetworks;
	}

	/**
	 * This and the other project counters below are only stored and returned; addDataSentForTask
	 * never updates them.
	 */
	public int getProjectTaskSize() {
		return projectTaskSize;
	}

	public void setProjectTaskSize(int projectTasks) {
		this.projectTaskSize = projectTasks;
	}

	public int getProjectCompletedTasks() {
		return projectCompletedTasks;
	}

	public void setProjectCompletedTasks(int projectCompletedTasks) {
		this.projectCompletedTasks = projectCompletedTasks;
	}

	public long getProjectDataSent() {
		return projectDataSent;
	}

	public void setProjectDataSent(long projectDataSent) {
		this.projectDataSent = projectDataSent;
	}

	public long getProjectEstimatedSize() {
		return projectEstimatedSize;
	}

	public void setProjectEstimatedSize(long projectEstimatedSize) {
		this.projectEstimatedSize = projectEstimatedSize;
	}

    public boolean isSyncrep() {
        return syncrep;
    }

    public void setSyncrep( boolean syncrep ) {
        this.syncrep = syncrep;
    }
	
}
