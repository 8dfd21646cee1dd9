/*
 * Captures the progress of a cloud restore for event reporting: pool, project, target name, task
 * counts, percent complete and start time. The constructor reads everything from an
 * S3RestoreProcess once. Setters can overwrite any value afterwards. getEventIdentificationData
 * turns whatever the fields hold at call time into labelled rows.
 */
package com.selsario.skywalk.notificationSystem.events.s3;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.s3.dto.S3RestoreProcess;
import com.selsario.skywalk.s3.dto.S3RestoreTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class S3RestoreProcessEventData implements IEventSpecificDataIF {
	private String poolName;
	private String projectName;
	private String targetName;
	private int totalTasks;
	private int tasksCompleted;
	private Double percentCompleted;
	private Date startTimestamp;

	/**
	 * A null process leaves every field at its default: null strings, timestamp and percent, and
	 * zero counts.
	 */
	public S3RestoreProcessEventData(S3RestoreProcess proc) {
		if (proc != null) {
			this.targetName = proc.getTarget().getName();
			// Splits on '/' and takes segment 0 as the pool and segment 2 as the project, so
			// "p/x/proj/t" yields pool "p" and project "proj". The path must have at least three
			// segments.
			String[] targetSplit = proc.getFullTargetPath().split("/");
			this.poolName = targetSplit[0];
			this.projectName = targetSplit[2];

			this.totalTasks = 0;
			this.tasksCompleted = 0;
			// A null task list keeps both counts at zero; otherwise 5 tasks with 3 reporting
			// isCompleted gives totalTasks 5 and tasksCompleted 3.
			if (proc.getTasks() != null) {
				this.totalTasks = proc.getTasks().size();
				for (S3RestoreTask task : proc.getTasks()) {
					if (task.isCompleted()) {
						this.tasksCompleted++;
					}
				}
			}
			this.startTimestamp = proc.getStartTimestamp();
			this.percentCompleted = proc.getPercentComplete();			
		} 
	}

	public String getPoolName() {
		return this.poolName;
	}

	public String getProjectName() {
		return this.projectName;
	}
	
	public Date getStartTimestamp() {
		return this.startTimestamp;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String s3TargetName) {
		this.targetName = s3TargetName;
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

	public Double getPercentCompleted() {
		return percentCompleted;
	}

	public void setPercentCompleted(Double percentCompleted) {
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
	public List<Triplet<String, String, Boolean>> getEventIdentificationData()
			throws Exception {
		ArrayList<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();	
		
		details.add(new Triplet<String, String, Boolean>("Pool Name", poolName,
				true));
		details.add(new Triplet<String, String, Boolean>("Project Name", projectName,
				true));
		// Task rows appear only when totalTasks is positive, so a process without tasks reports
		// just pool and project. Double.toString takes a primitive, so percentCompleted must be
		// non-null in this branch.
		if (this.totalTasks > 0) {
			details.add(new Triplet<String, String, Boolean>("Total Tasks", Integer
					.toString(totalTasks), true));
			details.add(new Triplet<String, String, Boolean>("Completed Tasks", Integer
					.toString(tasksCompleted), true));
			details.add(new Triplet<String, String, Boolean>("Percent Completed",
					Double.toString(percentCompleted), true));
		}
		return details;
	}
}
