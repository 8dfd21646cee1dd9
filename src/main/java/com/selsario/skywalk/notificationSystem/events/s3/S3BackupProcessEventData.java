/*
 * Snapshots an S3 backup run for a notification: pool, project and target come from the backup
 * configuration, and start time, task counts and percentage come from the process. Either
 * constructor argument may be null, and each one fills only its own group of fields, leaving the
 * others null or zero. getEventIdentificationData then turns the stored pool and project into
 * labeled entries, plus the task figures when any tasks exist.
 */
package com.selsario.skywalk.notificationSystem.events.s3;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.dto.S3BackupProcess;
import com.selsario.skywalk.s3.dto.S3BackupTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class S3BackupProcessEventData implements IEventSpecificDataIF {

	private String projectName;
	private String poolName;
	private Date startTimestamp;

	private String targetName;
	private int totalTasks;
	private int tasksCompleted;
	private Float percentCompleted;
	
	public S3BackupProcessEventData(S3BackupProcess backupProcess, S3BackupConfig s3BackupConfig) {
		
		if (s3BackupConfig != null) {
			// Project name is the third "/"-separated segment of the path, so the path must have
			// at least three segments; the pool name is read from the config directly rather than
			// from the path.
			String[] projectPathSplit = s3BackupConfig.getProjectPath().split("/");
			this.poolName = s3BackupConfig.getPoolName();
			this.projectName = projectPathSplit[2];
			this.targetName = s3BackupConfig.getTarget().getName();
		}
		
		if (backupProcess != null) {
			this.startTimestamp = backupProcess.getStartTime();
		
			// Counts start at zero, so a process with no task list reports no tasks; otherwise
			// every task is counted and the completed ones tallied, e.g. 4 tasks with 3 completed
			// give 4 and 3.
			this.totalTasks = 0;
			this.tasksCompleted = 0;
			if(backupProcess.getTasks()!=null){
				this.totalTasks = backupProcess.getTasks().size();
				for(S3BackupTask bt : backupProcess.getTasks()){
					if(bt.isCompleted()){
						tasksCompleted++;
					}
				}
			}
			// The process runs its own percentage calculation before the value is read and stored
			// here.
			backupProcess.calculatePercentageComplete();
			this.percentCompleted = backupProcess.getPercentComplete();
		}
	}

	public String getPoolName() {
		return poolName;
	}

	public String getProjectName() {
		return projectName;
	}

	public Date getStartTimestamp() {
		return startTimestamp;
	}
	
	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getTotalTasks() {
		return totalTasks;
	}

	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}

	public int getTasksCompleted() {
		return tasksCompleted;
	}

	public void setTasksCompleted(int tasksCompleted) {
		this.tasksCompleted = tasksCompleted;
	}

	public Float getPercentCompleted() {
		return percentCompleted;
	}

	public void setPercentCompleted(Float percentCompleted) {
		this.percentCompleted = percentCompleted;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setStartTimestamp(Date startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		List<Triplet<String, String, Boolean>> eventIdentityData = new ArrayList<Triplet<String, String,Boolean>>();
		eventIdentityData.add(new Triplet<String, String, Boolean>("Pool Name", poolName, true));
		eventIdentityData.add(new Triplet<String, String, Boolean>("Project Name", projectName, true));
		
		// Task figures are added only when the count is positive, so a null process or an empty
		// task list yields just the pool and project entries; the target name is never added.
		if (totalTasks>0){
			eventIdentityData.add(new Triplet<String, String, Boolean>("Total Tasks", Integer.toString(totalTasks), true));
			eventIdentityData.add(new Triplet<String, String, Boolean>("Completed Tasks", Integer.toString(tasksCompleted), true));
			eventIdentityData.add(new Triplet<String, String, Boolean>("Percent Completed", Float.toString(percentCompleted), true));
		}
		return eventIdentityData;
	}

}
