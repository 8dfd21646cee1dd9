/*
 * Pairs each disk drive with the disk extents on it for the SELSARIO_DiskMediaPresent association,
 * judging each candidate pair the base provider supplies. The drive's Name is compared, ignoring
 * case, with the disk alias that DiskExtentProvider.getDeviceIdsDiskAlias extracts from the
 * extent's DeviceID.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * SELSARIO_DiskMediaPresent links a DiskDrive (Antecedent) to the DiskExtent on it (Dependent).
 */
public class DiskMediaPresentProvider extends BaseAssociationProvider
{
    public DiskMediaPresentProvider()
    {
        super ( "SELSARIO_DiskDrive", 
                "SELSARIO_DiskExtent", 
                "Antecedent", 
                "Dependent", 
                DiskDriveProvider.class, 
                DiskExtentProvider.class );
    }

    @Override
    protected String getClassName ()
    {
        return "SELSARIO_DiskMediaPresent";
    }

    protected boolean isInstanceAssociated ( CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent )
    {
        boolean matched = false;
        try
        {            
            // these should be the same, example: m2pool000000-s0
            final String propAntecedentDiskAlias = (String)instAntecedent.getProperty ( "Name" ).getValue ();
            final String propDependent = (String)instDependent.getProperty ( "DeviceID" ).getValue ();
            final String dependentDiskAlias = DiskExtentProvider.getDeviceIdsDiskAlias ( propDependent );   
            // Ignoring case lets aliases that differ only in letter case still pair.
            matched = dependentDiskAlias.equalsIgnoreCase ( propAntecedentDiskAlias );            
        }
        catch ( final Throwable th )
        {
            // A missing property, a wrong type or a failed parse, including a null alias, is
            // logged and the pair counts as unmatched.
            log ( GenericBaseProvider.SMI_LOG_LEVEL.error, String.format ( "isInstanceAssociated exception, class:%s", getClassName () ), th );
        }
        return matched;
    }

    
}
