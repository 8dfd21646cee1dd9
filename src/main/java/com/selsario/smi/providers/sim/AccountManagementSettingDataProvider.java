package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association between SELSARIO_AccountManagementService and SELSARIO_AccountSettingData. Roles and
 * provider classes follow the class names by position.
 */
public class AccountManagementSettingDataProvider extends BaseAssociationProvider
{
    public AccountManagementSettingDataProvider()
    {
        super( "SELSARIO_AccountManagementService", "SELSARIO_AccountSettingData", "ManagedElement", "SettingData",
               AccountManagementServiceProvider.class, AccountSettingDataProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_AccountManagementSettingData";
    }
}
