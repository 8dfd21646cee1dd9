package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class NASHostedFileShareProvider extends BaseAssociationProvider {

    /**
     * Associates SELSARIO_Array as Antecedent with SELSARIO_FileShare as Dependent, each class name
     * matched to the provider class in the same position.
     */
    public NASHostedFileShareProvider(){
        super("SELSARIO_Array",
                  "SELSARIO_FileShare",
                  "Antecedent",
                  "Dependent",
                  ArrayProvider.class,
                  FileShareProvider.class);
    }
    
    @Override
    protected String getClassName() {
        return "SELSARIO_NASHostedFileShare";
    }        
}
