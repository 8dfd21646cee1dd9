/*
 * Defines the SELSARIO_LocalAccessSettingOfFS association, tying a local file system to the local
 * access setting that applies to it, with the file system as ManagedElement and the setting as
 * SettingData.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.filesystem.LocalFSProvider;

/**
 * Association that links SELSARIO_LocalFS (role ManagedElement) to its local access setting (role
 * SettingData).
 */
public class LocalAccessSettingOfFSProvider
    extends BaseAssociationProvider
{
    public LocalAccessSettingOfFSProvider()
    {
        super("SELSARIO_LocalFS",
              "SELSARIO_FSConfigServiceLocalAccessSetting",
              "ManagedElement",
              "SettingData",
              LocalFSProvider.class,
              FSConfigServiceLocalAccessSettingProvider.class);
    }

    @Override
    protected String getClassName()
    {
        // Name reported for this association, distinct from both endpoint class names.
        return "SELSARIO_LocalAccessSettingOfFS";
    }
}
