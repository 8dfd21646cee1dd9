/*
 * Declares the SELSARIO_AccountServiceAffectsIdentity association. The identity class, role and
 * provider are passed first and the account management service second.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseAssociationProvider;

import java.util.ArrayList;

import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Association from SELSARIO_AccountManagementService (AffectingElement) to SELSARIO_Identity
 * (AffectedElement).
 */
public class AccountServiceAffectsIdentityProvider extends BaseAssociationProvider
{
  public AccountServiceAffectsIdentityProvider()
  {
    super( "SELSARIO_Identity", "SELSARIO_AccountManagementService", "AffectedElement", "AffectingElement",
    		IdentityProvider.class, AccountManagementServiceProvider.class);
  }

  @Override
  protected String getClassName()
  {
    return "SELSARIO_AccountServiceAffectsIdentity";
  }
  
  /**
   * The override is empty, so this association adds no properties of its own to the list it is
   * given.
   */
  @Override
  public void getAdditionalAssociationProperties( ArrayList<CIMProperty<?>> properties )
      throws WBEMException
  {
  }
}
