/*
 * Describes one snapshot of a dataset as a data holder: where it lives, its name and creation
 * time, space figures, quiesce details, flags, schedule rule and the names in its clone list. Two
 * read-only values are derived rather than stored: the full path joins the dataset path and
 * snapshot name, and the secure id is built from the parsed dataset path. Both are marked
 * @JsonIgnore, so Jackson leaves them out of serialized output while the other getters are
 * written.
 */
package com.selsario.skywalk.service.snapshots.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.project.dto.DatasetPath;

import java.util.List;

public class Snapshot extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private String path;
    private String snapshotName;
    private String snapshotCreationTime;
    /**
     * Space is kept twice, as a display string and as a byte count. The setters are independent,
     * so nothing here keeps the two in step.
     */
    private String usedSpace;
    private double usedSpaceInBytes;
    private String refSpace;
    private double refSpaceInBytes;
    private String quiesceStatus;
    private String quiesceDetail;
    private String quiesceClientMachine;
    private int snapshotFlags;
    private String luName;
    private String scheduleRuleString;
    private boolean scheduleActive;
    private int snapshotPurpose;
  /**
   * Holds the list reference as given, and the getter hands back that same list, so a change made
   * through either side shows in both.
   */
  private List<String> cloneList;

  public List<String> getCloneList() {
    return cloneList;
  }

  public void setCloneList(List<String> cloneList) {
    this.cloneList = cloneList;
  }

  @JsonIgnore
    public String getFullPath() {
        // Joins the two with an at sign: path pool/proj/vol and name daily give
        // pool/proj/vol@daily. An unset field appears as the text null.
        return getPath() + "@" + getSnapshotName();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public String getSnapshotCreationTime() {
        return snapshotCreationTime;
    }

    public void setSnapshotCreationTime(String snapshotCreationTime) {
        this.snapshotCreationTime = snapshotCreationTime;
    }

    public String getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(String usedSpace) {
        this.usedSpace = usedSpace;
    }

    public String getRefSpace() {
        return refSpace;
    }

    public void setRefSpace(String refSpace) {
        this.refSpace = refSpace;
    }

    public void setQuiesceStatus(String quiesceStatus) {
        this.quiesceStatus = quiesceStatus;
    }

    public String getQuiesceStatus() {
        return quiesceStatus;
    }

    public void setQuiesceDetail(String quiesceDetail) {
        this.quiesceDetail = quiesceDetail;
    }

    public String getQuiesceDetail() {
        return quiesceDetail;
    }

    public void setQuiesceClientMachine(String quiesceClientMachine) {
        this.quiesceClientMachine = quiesceClientMachine;
    }

    public String getQuiesceClientMachine() {
        return quiesceClientMachine;
    }

    public void setSnapshotFlags(int snapshotFlags) {
        this.snapshotFlags = snapshotFlags;
    }

    public int getSnapshotFlags() {
        return snapshotFlags;
    }

    public void setLuName(String luName) {
        this.luName = luName;
    }

    public String getLuName() {
        return luName;
    }

    public double getUsedSpaceInBytes() {
        return usedSpaceInBytes;
    }

    public void setUsedSpaceInBytes(double usedSpaceInBytes) {
        this.usedSpaceInBytes = usedSpaceInBytes;
    }

    public double getRefSpaceInBytes() {
        return refSpaceInBytes;
    }

    public void setRefSpaceInBytes(double refSpaceInBytes) {
        this.refSpaceInBytes = refSpaceInBytes;
    }

    @Override
    @JsonIgnore
    public String getSecureId() {
        try {
            // Any exception thrown while parsing the path or reading its parts is caught below, so
            // this getter never throws and yields an empty string instead.
            DatasetPath dp = new DatasetPath(path);
            // The id is Module.DATA followed by the pool, project and dataset names, each preceded
            // by Module.DIVIDER.
            return Module.DATA + Module.DIVIDER + dp.getPoolName() + Module.DIVIDER + dp.getProjectName()
                    + Module.DIVIDER + dp.getDatasetName();
        } catch (Exception e) {
            return "";
        }
    }

    public String getScheduleRuleString() {
        return scheduleRuleString;
    }

    public void setScheduleRuleString(String scheduleRuleString) {
        this.scheduleRuleString = scheduleRuleString;
    }

    public boolean isScheduleActive() {
        return scheduleActive;
    }

    public void setScheduleActive(boolean scheduleActive) {
        this.scheduleActive = scheduleActive;
    }

    public void setSnapshotPurpose(int snapshotPurpose){
        this.snapshotPurpose = snapshotPurpose;
    }

    public int getSnapshotPurpose(){
        return snapshotPurpose;
    }

}
