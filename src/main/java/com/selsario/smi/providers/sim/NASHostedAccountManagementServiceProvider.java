/*
 * Declares the SELSARIO_NASHostedAccountManagementService association, with the array as
 * Antecedent and the account management service as Dependent. Only the class name is overridden;
 * everything else comes from BaseAssociationProvider.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Links the SELSARIO_Array (Antecedent) to the SELSARIO_AccountManagementService it hosts (Dependent).
 */
public class NASHostedAccountManagementServiceProvider extends BaseAssociationProvider
{
  public NASHostedAccountManagementServiceProvider()
  {
    super( "SELSARIO_Array", "SELSARIO_AccountManagementService", "Antecedent", "Dependent",
    		ArrayProvider.class, AccountManagementServiceProvider.class);
  }

  @Override
  protected String getClassName()
  {
    return("SELSARIO_NASHostedAccountManagementService");
  }
}
