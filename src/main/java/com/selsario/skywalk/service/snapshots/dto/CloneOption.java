/*
 * Carries the settings for cloning from a snapshot: the target project and sub-project names, two
 * target mount points, the source snapshot name and four flags. It holds no logic, and each getter
 * returns exactly what its setter stored. Unlike the other snapshot types here, it implements
 * Serializable directly rather than extending BaseDomain.
 */
package com.selsario.skywalk.service.snapshots.dto;

import java.io.Serializable;

public class CloneOption implements Serializable {

    /**
     * Java serialization checks this value against the stream, so changing it makes previously
     * serialized instances unreadable.
     */
    private static final long serialVersionUID = -7161789397706280457L;

    /**
     * All string settings start as null until set, so callers must treat an unset target as null
     * rather than as an empty string.
     */
    private String targetProjectName;
    private String targetSubProjectName;

    private String targetProjectMountPoint;
    private String targetShareMountPoint;

    private String snapshotName;
    /**
     * Each boolean flag defaults to false when never set.
     */
    private boolean readonly;
    private boolean inherit;
    private boolean keepLuGuid;
    
    /**
     * The explicit false matches the default that every other flag gets implicitly.
     */
    private boolean keepGuid=false;

    public String getTargetProjectName() {
        return targetProjectName;
    }

    public void setTargetProjectName(String targetProjectName) {
        this.targetProjectName = targetProjectName;
    }

    public String getTargetSubProjectName() {
        return targetSubProjectName;
    }

    public void setTargetSubProjectName(String targetSubProjectName) {
        this.targetSubProjectName = targetSubProjectName;
    }

    public String getTargetProjectMountPoint() {
        return targetProjectMountPoint;
    }

    public void setTargetProjectMountPoint(String targetProjectMountPoint) {
        this.targetProjectMountPoint = targetProjectMountPoint;
    }

    public String getTargetShareMountPoint() {
        return targetShareMountPoint;
    }

    public void setTargetShareMountPoint(String targetShareMountPoint) {
        this.targetShareMountPoint = targetShareMountPoint;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isKeepLuGuid() {
        return keepLuGuid;
    }

    public void setKeepLuGuid(boolean keepLuGuid) {
        this.keepLuGuid = keepLuGuid;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public boolean isInherit() {
        return inherit;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }

	public boolean isKeepGuid() {
		return keepGuid;
	}

	public void setKeepGuid(boolean keepGuid) {
		this.keepGuid = keepGuid;
	}

}
