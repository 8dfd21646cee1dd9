/*
 * Holds the five location names of a folder event and turns them into labelled rows for
 * notification output. The fields are set only in the constructor, and there are no setters.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.folder;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of a folder event: where the folder lives (pool, container, project, share) and its name.
 */
public class FolderEventDataIF implements IEventSpecificDataIF {
	private String poolName;
	private String containerName;
	private String projectName;
	private String shareName;
	private String folderName;

	public FolderEventDataIF(String poolName, String containerName, String projectName, String shareName,
			String folderName) {
		this.poolName = poolName;
		this.containerName = containerName;
		this.projectName = projectName;
		this.shareName = shareName;
		this.folderName = folderName;
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
		// Each call builds a new list, so a caller can change it without affecting later calls.
		// Rows come in the order pool, container, project, share, folder.
		List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();
		// The third value is true for the four location rows and false only for the folder row.
		// Null names go into the rows unchanged.
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Name", poolName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Container Name", containerName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Project Name", projectName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Name", shareName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Folder Name", folderName, false));
		return eventIdentificationData;
	}
}
