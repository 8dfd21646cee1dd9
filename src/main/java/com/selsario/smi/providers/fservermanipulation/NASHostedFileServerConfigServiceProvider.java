/*
 * Ties the array to its file server configuration service through the inherited association base.
 * It passes a dependency-style role pair, Antecedent and Dependent, in place of the component
 * roles used by the settings associations. It adds no extra properties.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 *
 * This provider defines an association between the SELSARIO_Array
 *   and its corresponding SELSARIO_FileServerConfigService instance.
 */
public class NASHostedFileServerConfigServiceProvider
    extends BaseAssociationProvider
{
    //==========================================================================
    public NASHostedFileServerConfigServiceProvider()
    {
        // ArrayProvider serves the adapter end and FileServerConfigServiceProvider serves the
        // adaptee end, in the same order as the class names.
        super(
            "SELSARIO_Array",                        //Adapter
            "SELSARIO_FileServerConfigService",      //Adaptee
            "Antecedent",                          //AdapterRoleToAdapteeOn
            "Dependent",                           //AdapteeOnToAdapterRole
            ArrayProvider.class,                   //Adapter class
            FileServerConfigServiceProvider.class  //Adaptee class
        );
    }

    //==========================================================================
    @Override
    protected String getClassName()
    {
        // Association class name returned for each association instance.
        return "SELSARIO_NASHostedFileServerConfigService";
    }
}
