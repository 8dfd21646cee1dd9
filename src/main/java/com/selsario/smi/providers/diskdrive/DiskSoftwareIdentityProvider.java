/*
 * Ties each disk firmware instance to its disk drive for the SELSARIO_DiskSoftwareIdentity
 * association, judging each candidate pair the base provider supplies.
 * DiskFirmwareProvider.getDiskFromInstanceId turns the firmware InstanceID back into a disk alias,
 * which is then compared, ignoring case, with the drive's DeviceID.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * SELSARIO_DiskSoftwareIdentity links each DiskFirmware (Antecedent) to its DiskDrive (Dependent).
 */
public class DiskSoftwareIdentityProvider extends BaseAssociationProvider
{
    public DiskSoftwareIdentityProvider()
    {
        super ( "SELSARIO_DiskFirmware", 
               "SELSARIO_DiskDrive", 
               "Antecedent", 
               "Dependent", 
               DiskFirmwareProvider.class, 
               DiskDriveProvider.class );
    }

    @Override
    protected String getClassName ()
    {
        return "SELSARIO_DiskSoftwareIdentity";
    }

    protected boolean isInstanceAssociated ( CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent )
    {
        boolean matched = false;
        try
        {
            // each disk has an associated DiskFirmware, instance ID: SELSARIO_DiskFirmware:mirror0000-0
                        
            final String propAntecedent = (String)instAntecedent.getProperty ( "InstanceID" ).getValue ();
            final String propDependent = (String)instDependent.getProperty ( "DeviceID" ).getValue ();
            // A blank or wrongly prefixed InstanceID throws here. Like a missing property, it is
            // logged below and the pair is left unmatched.
            final String diskId = DiskFirmwareProvider.getDiskFromInstanceId ( propAntecedent );
            
            // A match requires the drive's DeviceID to equal the alias the firmware provider put
            // after the colon.
            matched = propDependent.equalsIgnoreCase ( diskId );
        }
        catch ( final Throwable th )
        {
            log ( GenericBaseProvider.SMI_LOG_LEVEL.error, String.format ( "isInstanceAssociated exception, class:%s", getClassName () ), th );
        }
        return matched;
    }
    
}
