/*
 * Links a physical disk to a disk drive. The base class pairs instances from the two providers,
 * and this class accepts a pair when the disk's Tag equals the drive's Name, ignoring case.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class RealizesDiskProvider extends BaseAssociationProvider
{
    public RealizesDiskProvider()
    {
        super(
                "SELSARIO_PhysicalDisk",
                "SELSARIO_DiskDrive",
                "Antecedent",
                "Dependent",
                PhysicalDiskProvider.class,
                DiskDriveProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_RealizesDisk";
    }

    @Override
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent,CIMInstance instDependent)
    {
        boolean rc = false;

        try
        {
            // Tag is the alias that PhysicalDiskProvider stores. Any missing property or null
            // value throws, is logged with the class name, and the pair is reported as unrelated.
            String propAntecedent = (String) instAntecedent.getProperty("Tag").getValue();
            String propDependent = (String) instDependent.getProperty("Name").getValue();

            rc = propAntecedent.equalsIgnoreCase(propDependent);
        }
        catch (Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
        }

        return rc;
    }

}
