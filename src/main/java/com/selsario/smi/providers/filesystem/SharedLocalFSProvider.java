/*
 * Association provider that links each SELSARIO_FileShare to the SELSARIO_LocalFS it lives on. The
 * base class is given the two classes, their roles and their providers. The override below decides
 * each pairing by comparing the ZFS dataset name taken from both ends.
 */
package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class SharedLocalFSProvider extends BaseAssociationProvider {

    /**
     * Pairs SELSARIO_FileShare as SameElement with SELSARIO_LocalFS as SystemElement.
     */
    public SharedLocalFSProvider() {
        super("SELSARIO_FileShare",
                  "SELSARIO_LocalFS",
                  "SameElement",
                  "SystemElement",
                  FileShareProvider.class,
                  LocalFSProvider.class);
    }
    
    @Override
    protected String getClassName() {
        return "SELSARIO_SharedLocalFS";
    }

    /**
     * The share's InstanceID and the file system's Name are each reduced to a dataset name and
     * compared without regard to case. A missing property or a null share dataset throws, which is
     * logged and leaves the pair unassociated.
     */
    @Override
    protected boolean isInstanceAssociated(final CIMObjectPath mOPTarget, final CIMInstance instAntecedent, final CIMInstance instDependent) {
        boolean matched = false;
        
        try {
            String propAntecedent = (String)instAntecedent.getProperty("InstanceID").getValue();
            propAntecedent = FileShareProvider.getZfsDataSetFromInstanceID(propAntecedent);
            String propDependent = (String)instDependent.getProperty("Name").getValue();
            propDependent = LocalFSProvider.getZfsDataSetFromName(propDependent);
            
            matched = propAntecedent.equalsIgnoreCase(propDependent);
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
        }
                
        return matched;
    }
}
