/*
 * Seven wizard states, declared in order from NOT_STARTED to COMPLETED.
 */
package com.selsario.skywalk.quickWizard.dto;

public enum QuickWizardStatus {
  NOT_STARTED,
  SETTINGS,
  STORAGE,
  NETWORK,
  PREFERENCES,
  COMPLETING,
  COMPLETED
}
