package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 *
 * This provider defines an association between the SELSARIO_FileServerSettings
 *   and its corresponding SELSARIO_SMBSetting instance.
 *
 */
public class FileServerSettingsToSMBSettingProvider
    extends BaseAssociationProvider
{
    //==========================================================================
    public FileServerSettingsToSMBSettingProvider()
    {
        // FileServerSettings is the GroupComponent end and SMBSetting the PartComponent end. The
        // provider classes must keep the same adapter/adaptee order as the names.
        super(
            "SELSARIO_FileServerSettings",      //Adapter
            "SELSARIO_SMBSetting",              //Adaptee
            "GroupComponent",                 //AdapterRoleToAdapteeOn
            "PartComponent",                  //AdapteeOnToAdapterRole
            FileServerSettingsProvider.class, //Adapter class
            SMBSettingProvider.class          //Adaptee class
        );
    }

    //==========================================================================
    @Override
    protected String getClassName()
    {
        // This is the association's own CIM class name, not the name of either end class.
        return "SELSARIO_FileServerSettingsToSMBSetting";
    }
}
