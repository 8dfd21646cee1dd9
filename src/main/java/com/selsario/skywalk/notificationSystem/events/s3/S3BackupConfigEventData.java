/*
 * Captures the project path and target name of an S3 backup configuration when constructed and
 * turns them into labeled identification entries for a notification event. The setters can
 * overwrite either value later, and getEventIdentificationData derives the pool and project names
 * from whatever path is stored when it is called.
 */
package com.selsario.skywalk.notificationSystem.events.s3;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.s3.dto.S3BackupConfig;

import java.util.ArrayList;
import java.util.List;

public class S3BackupConfigEventData implements IEventSpecificDataIF {
	
	private String projectPath;
	private String targetName;
	
	public S3BackupConfigEventData(S3BackupConfig s3BackupConfig) {
			this.projectPath = s3BackupConfig.getProjectPath();
			this.targetName = s3BackupConfig.getTarget().getName();
	}
	
	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
		List<Triplet<String, String, Boolean>> eventIdentityData = new ArrayList<Triplet<String, String,Boolean>>();
		// Pool comes from the first "/" segment and project from the third, so the path needs at
		// least three segments or index 2 throws; for example "p1/projects/alpha" gives pool "p1"
		// and project "alpha".
		String projectPathSplit []= projectPath.split("/");
		eventIdentityData.add(new Triplet<String, String, Boolean>("Pool Name", projectPathSplit[0], true));
		eventIdentityData.add(new Triplet<String, String, Boolean>("Project Name", projectPathSplit[2], true));
		eventIdentityData.add(new Triplet<String, String, Boolean>("Target Name", targetName, true));
		return eventIdentityData;
	}

}
