package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.physical.ArrayPackageProvider;

/**
 * SELSARIO_DiskInArray links an ArrayPackage (GroupComponent) to a PhysicalDisk (PartComponent).
 * Pair matching is left to the base class.
 */
public class DiskInArrayProvider extends BaseAssociationProvider
{

    public DiskInArrayProvider()
    {
        super ( "SELSARIO_ArrayPackage", 
                "SELSARIO_PhysicalDisk", 
                "GroupComponent", 
                "PartComponent", 
                ArrayPackageProvider.class, 
                PhysicalDiskProvider.class );
    }

    @Override
    protected String getClassName ()
    {
        return "SELSARIO_DiskInArray";
    }
    
}
