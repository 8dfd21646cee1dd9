package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 *
 * This provider defines an association between the SELSARIO_FileServerSettings
 *   and its corresponding SELSARIO_NFSSetting instance.
 *
 */
public class FileServerSettingsToNFSSettingProvider
    extends BaseAssociationProvider
{
    //==========================================================================
    public FileServerSettingsToNFSSettingProvider()
    {
        // The adapter end, FileServerSettings, takes the GroupComponent role, and NFSSetting takes
        // PartComponent. Each provider class must follow the order of its class name.
        super(
            "SELSARIO_FileServerSettings",       //Adapter
            "SELSARIO_NFSSetting",               //Adaptee
            "GroupComponent",                  //AdapterRoleToAdapteeOn
            "PartComponent",                   //AdapteeOnToAdapterRole
            FileServerSettingsProvider.class,  //Adapter class
            NFSSettingProvider.class           //Adaptee class
        );
    }

    //==========================================================================
    @Override
    protected String getClassName()
    {
        // This is the CIM class name of the association itself. It is neither of the two end
        // classes.
        return "SELSARIO_FileServerSettingsToNFSSetting";
    }
}
