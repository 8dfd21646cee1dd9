/*
 * Declares the SELSARIO_ArrayStorageVolume association between an array (GroupComponent) and its
 * storage volumes (PartComponent); all other behaviour is inherited from BaseAssociationProvider.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayStorageVolumeProvider extends BaseAssociationProvider
{
    public ArrayStorageVolumeProvider()
    {
        super("SELSARIO_Array", "SELSARIO_StorageVolume", "GroupComponent", "PartComponent",
            ArrayProvider.class, StorageVolumeProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_ArrayStorageVolume";
    }
}

//EOF
