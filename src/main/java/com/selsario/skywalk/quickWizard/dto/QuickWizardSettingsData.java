/*
 * Bundles NTP, DNS, ArraySystemHost and ArrayIpmiConfig objects and two password strings with five
 * boolean save flags in one BaseDomain bean. Each flag shares a name with a group of settings, but
 * nothing in this class reads the flags or links them to those fields. The class only stores
 * values, and acting on any flag is left to the code that reads it.
 */
package com.selsario.skywalk.quickWizard.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.ipmi.dto.ArrayIpmiConfig;
import com.selsario.skywalk.network.dto.ArraySystemHost;
import com.selsario.skywalk.network.dto.DNS;
import com.selsario.skywalk.network.dto.NTP;

public class QuickWizardSettingsData extends BaseDomain {

  private static final long serialVersionUID = 1L;

  private NTP ntp;

  private DNS dns;

  private ArraySystemHost arraySystemHost;

  private ArrayIpmiConfig arrayIpmiConfig;

  /**
   * Both password strings are stored and returned unchanged, with no check on null or empty
   * values.
   */
  private String consolePwd;

  private String webPwd;

  /**
   * The save flags are primitives, so any flag never set reads as false, while the object fields
   * start as null.
   */
  private boolean saveDNS;

  private boolean saveNTP;

  private boolean saveAccessSettings;

  private boolean saveKVM;

  private boolean saveManagementSettings;

  public NTP getNtp() {
    return ntp;
  }

  /**
   * Keeps the caller's reference, so later changes to that NTP object show through getNtp.
   */
  public void setNtp(NTP ntp) {
    this.ntp = ntp;
  }

  public DNS getDns() {
    return dns;
  }

  public void setDns(DNS dns) {
    this.dns = dns;
  }

  public ArraySystemHost getArraySystemHost() {
    return arraySystemHost;
  }

  public void setArraySystemHost(ArraySystemHost arraySystemHost) {
    this.arraySystemHost = arraySystemHost;
  }

  public ArrayIpmiConfig getArrayIpmiConfig() {
    return arrayIpmiConfig;
  }

  public void setArrayIpmiConfig(ArrayIpmiConfig arrayIpmiConfig) {
    this.arrayIpmiConfig = arrayIpmiConfig;
  }

  public String getConsolePwd() {
    return consolePwd;
  }

  public void setConsolePwd(String consolePwd) {
    this.consolePwd = consolePwd;
  }

  public String getWebPwd() {
    return webPwd;
  }

  public void setWebPwd(String webPwd) {
    this.webPwd = webPwd;
  }

  public boolean isSaveDNS() {
    return saveDNS;
  }

  public void setSaveDNS(boolean saveDNS) {
    this.saveDNS = saveDNS;
  }

  public boolean isSaveNTP() {
    return saveNTP;
  }

  public void setSaveNTP(boolean saveNTP) {
    this.saveNTP = saveNTP;
  }

  public boolean isSaveAccessSettings() {
    return saveAccessSettings;
  }

  public void setSaveAccessSettings(boolean saveAccessSettings) {
    this.saveAccessSettings = saveAccessSettings;
  }

  public boolean isSaveKVM() {
    return saveKVM;
  }

  public void setSaveKVM(boolean saveKVM) {
    this.saveKVM = saveKVM;
  }

  public boolean isSaveManagementSettings() {
    return saveManagementSettings;
  }

  public void setSaveManagementSettings(boolean saveManagementSettings) {
    this.saveManagementSettings = saveManagementSettings;
  }
}
