/*
 * Wraps one ArrayNetworkConfig in a BaseDomain bean; the field stays null until set, and the
 * setter keeps the caller's reference as given.
 */
package com.selsario.skywalk.quickWizard.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.network.dto.ArrayNetworkConfig;

public class QuickWizardNetworkData extends BaseDomain {
  private static final long serialVersionUID = 1L;

  private ArrayNetworkConfig arrayNetworkConfig;

  public ArrayNetworkConfig getArrayNetworkConfig() {
    return arrayNetworkConfig;
  }

  public void setArrayNetworkConfig(ArrayNetworkConfig arrayNetworkConfig) {
    this.arrayNetworkConfig = arrayNetworkConfig;
  }
}
