package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Ties each SELSARIO_Account to the SELSARIO_WBEMServerSystem. Roles and provider classes follow the
 * class names by position.
 */
public class AccountOnSystemProvider extends BaseAssociationProvider
{
    public AccountOnSystemProvider()
    {
        super( "SELSARIO_WBEMServerSystem", "SELSARIO_Account", "GroupComponent", "PartComponent",
        		ArrayProvider.class, AccountProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_AccountOnSystem";
    }
}
