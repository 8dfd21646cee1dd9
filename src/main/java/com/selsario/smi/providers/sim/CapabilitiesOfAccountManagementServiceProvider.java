/*
 * Declares the SELSARIO_CapabilitiesOfAccountManagementService association. It links an account
 * management service in the ManagedElement role to its capabilities in the Capabilities role and
 * inherits all other behaviour from BaseAssociationProvider.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association from SELSARIO_AccountManagementService (ManagedElement) to
 * SELSARIO_AccountManagementCapabilities (Capabilities).
 */
public class CapabilitiesOfAccountManagementServiceProvider extends BaseAssociationProvider
{
  public CapabilitiesOfAccountManagementServiceProvider()
  {
    super( "SELSARIO_AccountManagementService", "SELSARIO_AccountManagementCapabilities",
           "ManagedElement", "Capabilities",
           AccountManagementServiceProvider.class, AccountManagementCapabilitiesProvider.class);
  }

  @Override
  protected String getClassName()
  {
    return("SELSARIO_CapabilitiesOfAccountManagementService");
  }
}
