/*
 * Groups CustomerInfo, SMTPConfig and ProxyConfig objects with an intelliCareEnabled flag in one
 * BaseDomain bean. Each accessor reads or writes its field directly, with no validation or
 * copying.
 */
package com.selsario.skywalk.quickWizard.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.network.proxyconfig.dto.ProxyConfig;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;
import com.selsario.skywalk.zebiInfo.CustomerInfo;

public class QuickWizardPreferencesData extends BaseDomain {

  private static final long serialVersionUID = 1L;

  private CustomerInfo customerInfo;

  private SMTPConfig smtpConfig;

  private ProxyConfig proxyConfig;

  /**
   * Being a primitive boolean, this reads false when never set, while the three object fields read
   * null.
   */
  private boolean intelliCareEnabled;

  public boolean isIntelliCareEnabled() {
    return intelliCareEnabled;
  }

  public void setIntelliCareEnabled(boolean intelliCareEnabled) {
    this.intelliCareEnabled = intelliCareEnabled;
  }

  public CustomerInfo getCustomerInfo() {
    return customerInfo;
  }

  /**
   * Stores the caller's reference, so later changes to that CustomerInfo show through
   * getCustomerInfo.
   */
  public void setCustomerInfo(CustomerInfo customerInfo) {
    this.customerInfo = customerInfo;
  }

  public SMTPConfig getSmtpConfig() {
    return smtpConfig;
  }

  public void setSmtpConfig(SMTPConfig smtpConfig) {
    this.smtpConfig = smtpConfig;
  }

  public ProxyConfig getProxyConfig() {
    return proxyConfig;
  }

  public void setProxyConfig(ProxyConfig proxyConfig) {
    this.proxyConfig = proxyConfig;
  }

}
