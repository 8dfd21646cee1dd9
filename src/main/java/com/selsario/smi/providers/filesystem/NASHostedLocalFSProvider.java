package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class NASHostedLocalFSProvider extends BaseAssociationProvider {

    /**
     * Associates SELSARIO_Array as GroupComponent with SELSARIO_LocalFS as PartComponent, each class
     * name matched to the provider class in the same position.
     */
    public NASHostedLocalFSProvider(){
        super("SELSARIO_Array",
                  "SELSARIO_LocalFS",
                  "GroupComponent",
                  "PartComponent",
                  ArrayProvider.class,
                  LocalFSProvider.class);
    }
    
    @Override
    protected String getClassName() {
        return "SELSARIO_NASHostedLocalFS";
    }        
}
