/*
 * Associates concrete storage pools with the non-primordial disk extents that belong to them, for
 * SELSARIO_DisksComponentOfStoragePool, judging each candidate pair from the base provider.
 * DiskExtentProvider.parseElementsPoolName parses a pool name from the extent's ElementName. That
 * name must equal the pool's ElementName, ignoring case.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.blockservices.ConcreteStoragePoolProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * SELSARIO_DisksComponentOfStoragePool links concrete pools (GroupComponent) to their disk extents
 * (PartComponent).
 */
public class DisksComponentOfStoragePoolProvider extends BaseAssociationProvider
{
    public DisksComponentOfStoragePoolProvider()
    {
        super ( "SELSARIO_ConcreteStoragePool", 
                "SELSARIO_DiskExtent", 
                "GroupComponent", 
                "PartComponent", 
                ConcreteStoragePoolProvider.class, 
                DiskExtentProvider.class );
    }

    @Override
    protected String getClassName ()
    {
        return "SELSARIO_DisksComponentOfStoragePool";
    }

    protected boolean isInstanceAssociated ( CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent )
    {
        boolean matched = false;
        try
        {            
            final Boolean propDependentPrimordial = (Boolean)instDependent.getProperty ( "Primordial" ).getValue ();
            matched = false; 
            // Primordial extents never match here; they are the ones the primordial pool
            // association accepts. A null Primordial fails on unboxing, which the catch below
            // logs, leaving the pair unmatched.
            if ( !propDependentPrimordial )
            {
                final String elementNameDiskExtent = (String)instDependent.getProperty ( "ElementName" ).getValue ();
                final String poolDiskExtent = DiskExtentProvider.parseElementsPoolName ( elementNameDiskExtent );
                final String poolConcrete = (String)instAntecedent.getProperty ( "ElementName" ).getValue ();                
                matched = poolDiskExtent.equalsIgnoreCase ( poolConcrete );           
            }
        } 
        catch ( final Throwable th )
        {
            // Any missing property or failed parse is logged and the pair counts as unmatched.
            log ( GenericBaseProvider.SMI_LOG_LEVEL.error, String.format ( "isInstanceAssociated exception, class:%s", getClassName () ), th );
        }
        return matched;
    }

}
