/*
 * Holds a list of Pool objects, one Appliance and a diskValidation flag in a BaseDomain bean. The
 * flag's field is declared after its accessors, which Java allows.
 */
package com.selsario.skywalk.quickWizard.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.project.dto.Pool;

import java.util.List;

public class QuickWizardStorageData extends BaseDomain {

  private static final long serialVersionUID = 1L;

  private List<Pool> poolList;

  private Appliance appliance;

  public boolean isDiskValidation() {
    return diskValidation;
  }

  public void setDiskValidation(boolean diskValidation) {
    this.diskValidation = diskValidation;
  }

  private boolean diskValidation;


  public List<Pool> getPoolList() {
    return poolList;
  }

  /**
   * Keeps the list reference itself, so later edits to the caller's list show through getPoolList.
   */
  public void setPoolList(List<Pool> poolList) {
    this.poolList = poolList;
  }

  public Appliance getAppliance() {
    return appliance;
  }

  public void setAppliance(Appliance appliance) {
    this.appliance = appliance;
  }
}
