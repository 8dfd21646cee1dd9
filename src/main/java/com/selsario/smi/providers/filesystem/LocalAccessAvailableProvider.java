package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Links SELSARIO_Array, as FileServer, to each SELSARIO_LocalFS, as FileSystem. Matching is left
 * entirely to the base class.
 */
public class LocalAccessAvailableProvider extends BaseAssociationProvider {

    public LocalAccessAvailableProvider() {
        super("SELSARIO_Array", "SELSARIO_LocalFS", "FileServer", "FileSystem", ArrayProvider.class,
                LocalFSProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_LocalAccessAvailable";
    }
}
