/*
 * Associates the primordial storage pool with disk extents for
 * SELSARIO_DisksComponentOfPrimordialStoragePool, judging each candidate pair the base provider
 * hands over. Only the extent side is examined: an extent whose Primordial property is true joins
 * the pool. The pool instance itself is not compared.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.blockservices.PrimordialStoragePoolProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * SELSARIO_DisksComponentOfPrimordialStoragePool links the primordial pool (GroupComponent) to disk
 * extents (PartComponent).
 */
public class DisksComponentOfPrimordialStoragePoolProvider extends BaseAssociationProvider
{
    /**
     * Public class and property names, passed to the base constructor and available to other code.
     */
    public static final String CCN_NAME = "SELSARIO_DisksComponentOfPrimordialStoragePool";    
    public static final String CCN_GROUPCOMPONENT = "SELSARIO_PrimordialStoragePool";    
    public static final String CCN_PARTCOMPONENT = "SELSARIO_DiskExtent";  
    
    public static final String CPN_GROUPCOMPONENT = "GroupComponent";
    public static final String CPN_PARTCOMPONENT = "PartComponent";

    public DisksComponentOfPrimordialStoragePoolProvider()
    {
        super ( CCN_GROUPCOMPONENT, 
                CCN_PARTCOMPONENT, 
                CPN_GROUPCOMPONENT, 
                CPN_PARTCOMPONENT, 
                PrimordialStoragePoolProvider.class, 
                DiskExtentProvider.class );
    }

    @Override
    protected String getClassName ()
    {
        return "SELSARIO_DisksComponentOfPrimordialStoragePool";
    }

    protected boolean isInstanceAssociated ( CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent )
    {
        // matched starts as true, so if reading Primordial throws, the error is logged and the
        // pair is still reported as associated.
        boolean matched = true;
        try
        {            
            final Boolean propDependentPrimordial = (Boolean)instDependent.getProperty ( "Primordial" ).getValue ();   
            // Boolean.TRUE.equals treats a null value as false instead of throwing.
            matched = Boolean.TRUE.equals ( propDependentPrimordial );
        } 
        catch ( final Throwable th )
        {
            log ( GenericBaseProvider.SMI_LOG_LEVEL.error, String.format ( "isInstanceAssociated exception, class:%s", getClassName () ), th );
        }
        return matched;
    }

}
