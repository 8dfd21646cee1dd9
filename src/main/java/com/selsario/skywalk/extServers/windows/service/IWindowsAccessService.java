/*
 * Declares one operation that updates found datasets using two agents and two string-keyed maps of
 * retired and array-found datasets.
 */
package com.selsario.skywalk.extServers.windows.service;

import java.util.Map;

public interface IWindowsAccessService {
  void updateWinserverDatasetsFound(DataProtectionAgent dataProtectionAgent, DataProtectionAgent wipAgent,
      Map<String, ProtectedDataset> retiredProtectedDatasetsFound,
      Map<String, ProtectedDataset> arrayProtectedDatasetsFound);
}
