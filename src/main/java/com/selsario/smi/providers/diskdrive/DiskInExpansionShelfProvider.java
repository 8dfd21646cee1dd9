/*
 * Decides which physical disks belong to which expansion shelf for the
 * SELSARIO_DiskInExpansionShelf association, judging each candidate pair the base association
 * provider supplies. A pair matches when the shelf's SerialNumber equals the chassis serial
 * derived from the disk's SerialNumber, compared through PhysicalDiskProvider.equalsSerialNum.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.physical.ExpansionShelfPackageProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * SELSARIO_DiskInExpansionShelf links an ExpansionShelfPackage to the physical disks in it.
 */
public class DiskInExpansionShelfProvider extends BaseAssociationProvider
{

    public DiskInExpansionShelfProvider()
    {
        super ( "SELSARIO_ExpansionShelfPackage", 
            "SELSARIO_PhysicalDisk", 
            "GroupComponent", 
            "PartComponent", 
            ExpansionShelfPackageProvider.class, 
            PhysicalDiskProvider.class );
    }

    @Override
    protected String getClassName ()
    {
        return "SELSARIO_DiskInExpansionShelf";
    }

    protected boolean isInstanceAssociated ( CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent )
    {
        boolean matched = false;
        try
        {            
            // these should be the same, example: FF123456X00
            final String propAntecedent = (String)instAntecedent.getProperty ( "SerialNumber" ).getValue ();
            final String propDependent = (String)instDependent.getProperty ( "SerialNumber" ).getValue ();
            // The shelf serial is compared with the chassis serial derived from the disk's serial,
            // not with the disk serial itself.
            final String chassisSerialNum = PhysicalDiskProvider.getChassisSerialNumber ( propDependent );
            matched = PhysicalDiskProvider.equalsSerialNum ( propAntecedent, chassisSerialNum );      
        }
        catch ( final Throwable th )
        {
            // A missing property, a non-string value or a failed derivation is logged, and the
            // pair counts as not associated.
            log ( GenericBaseProvider.SMI_LOG_LEVEL.error, String.format ( "isInstanceAssociated exception, class:%s", getClassName () ), th );
        }
        return matched;
    }

    
}
