package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * Provides the SELSARIO_FileStorage association between SELSARIO_LocalFS
 * instances and the SELSARIO_LogicalFile instances they contain.
 */
public class FileStorageProvider extends BaseAssociationProvider {

    public FileStorageProvider() {
        super("SELSARIO_LocalFS", "SELSARIO_LogicalFile", "GroupComponent", "PartComponent",
                LocalFSProvider.class, LogicalFileProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_FileStorage";
    }

    /**
     * Strips the pool prefix from the LocalFS Name and compares the rest, ignoring case, with the
     * LogicalFile Name. For example, "pool:a/b" matches "A/B". If reading or splitting fails, the
     * error is logged and the pair is not reported as associated, because matched starts as
     * false.
     */
    @Override
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent,
            CIMInstance instDependent) {
        boolean matched = false;
        try {
            // Compare the dataset part of the local file system name with the
            // logical file name.
            String propAntecedent = (String) instAntecedent.getProperty("Name").getValue();
            propAntecedent = LocalFSProvider.getZfsDataSetFromName(propAntecedent);

            String propDependent = (String) instDependent.getProperty("Name").getValue();

            matched = propAntecedent.equalsIgnoreCase(propDependent);

        } catch (Throwable e) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error,
                    String.format("isInstanceAssociated exception, class:%s", getClassName()), e);
        }

        return matched;
    }

}
