package com.selsario.skywalk.quickWizard.dto;

/**
 * Where a user is sent after login; there is one constant per target.
 */
public enum LoginRedirectStatus {
  QUICK_WIZARD,
  DATA,
  DASHBOARD,
  CONFIGURE_HA,
  /**
   * after an upgrade, the user is redirected to post upgrade wizard.
   */
  POSTUPGRADE_WIZARD,

  TOS,
  CONFIRM_PASSCODE
}
