/*
 * Defines the SELSARIO_LocalFSAccessAvailableOnNAS association, which pairs an array acting as
 * FileServer with a local file system acting as FileSystem.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.filesystem.LocalFSProvider;

/**
 * Association that links SELSARIO_Array (role FileServer) to SELSARIO_LocalFS (role FileSystem).
 */
public class LocalFSAccessAvailableOnNASProvider
    extends BaseAssociationProvider
{
    public LocalFSAccessAvailableOnNASProvider()
    {
        // Both endpoint providers live in other packages; only the association itself belongs to
        // file system manipulation.
        super("SELSARIO_Array",
              "SELSARIO_LocalFS",
              "FileServer",
              "FileSystem",
              ArrayProvider.class,
              LocalFSProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_LocalFSAccessAvailableOnNAS";
    }
}
