/*
 * Represents a protected block volume identified by a LUN id string. That string is its snapshot
 * request path, its dataset map key and its display path, and the volume reports the LUNID id
 * type.
 */
package com.selsario.skywalk.extServers.windows.service;

import java.util.Set;

public class ProtectedVolume  extends ProtectedDataset implements Cloneable {

  String zfsLunIdLuName;

  public ProtectedVolume() {
    super();
    this.zfsLunIdLuName = "";
  }

  /**
   * These constructors run the implicit no-argument super() and then set the LUN id, dataset path
   * and agent ids through setters; the next overload adds a single agent id instead of a set.
   */
  public ProtectedVolume(String lunIdLuName, String zfsDatasetPath, Set<Long> dpAgentIds) {
    this.setZfsLunId(lunIdLuName);
    this.setZfsDatasetPath(zfsDatasetPath);
    this.cloneDpAgentIds(dpAgentIds);
  }

  public ProtectedVolume(String lunIdLuName, String zfsDatasetPath, Long dpAgentId) {
    this.setZfsLunId(lunIdLuName);
    this.setZfsDatasetPath(zfsDatasetPath);
    this.addDpAgentId(dpAgentId);
  }

  public void setZfsLunId(String lunIdIn) {
    this.zfsLunIdLuName = lunIdIn;
  }
  public String getZfsLunId() {
    return this.zfsLunIdLuName;
  }

  @Override
  public int getIdType() {
    return IAgentAPI_V2_0.ZEBI_ID_LUNID;
  }

  @Override
  public String getSnapshotRequestPath() {
    return this.getZfsLunId();
  }

  @Override
  public String generateDatasetMapKey() {
    return this.getZfsLunId();
  }

  @Override
  public String getDisplayPath() {
    return this.getZfsLunId();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    ProtectedVolume myClone = (ProtectedVolume)super.clone();
    // Deep copy clone
    myClone.cloneDpAgentIds(this.getDpAgentIds() );
    return myClone;
  }

}
