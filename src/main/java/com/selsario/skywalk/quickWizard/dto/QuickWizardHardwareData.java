/*
 * Mutable bean holding two Appliance values, applianceA and applianceB, with free-form CPU, memory
 * and zebiVersion strings, built on BaseDomain. Each accessor reads or writes its own field
 * directly.
 */
package com.selsario.skywalk.quickWizard.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.maintenance.dto.Appliance;

public class QuickWizardHardwareData extends BaseDomain {
  private static final long serialVersionUID = 1L;

  /**
   * The two Appliance slots are independent, and either stays null until set, since no constructor
   * or setter fills or checks them.
   */
  private Appliance applianceA;

  private Appliance applianceB;

  private String cpuInfo;

  private String memoryInfo;

  private String zebiVersion;

  public Appliance getApplianceA() {
    return applianceA;
  }

  public void setApplianceA(Appliance applianceA) {
    this.applianceA = applianceA;
  }

  public Appliance getApplianceB() {
    return applianceB;
  }

  public void setApplianceB(Appliance applianceB) {
    this.applianceB = applianceB;
  }

  public String getCpuInfo() {
    return cpuInfo;
  }

  public void setCpuInfo(String cpuInfo) {
    this.cpuInfo = cpuInfo;
  }

  public String getMemoryInfo() {
    return memoryInfo;
  }

  public void setMemoryInfo(String memoryInfo) {
    this.memoryInfo = memoryInfo;
  }

  public String getZebiVersion() {
    return zebiVersion;
  }

  public void setZebiVersion(String zebiVersion) {
    this.zebiVersion = zebiVersion;
  }
}
