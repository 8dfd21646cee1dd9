/*
 * Links each storage hardware ID collection (Collection) to the storage hardware IDs (Member)
 * whose StorageID belongs to the group encoded in the collection's InstanceID.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class SHIDInCollectionProvider extends BaseAssociationProvider{
    public SHIDInCollectionProvider() {
        super("SELSARIO_StorageHardwareIDCollection",
                "SELSARIO_StorageHardwareID",
                "Collection",
                "Member",
                StorageHardwareIDCollectionProvider.class,
                StorageHardwareIDProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_SHIDInCollection";
    }

    /**
     * Narrows the inherited provider to its concrete type so that the collection-specific methods
     * can be reached.
     */
    @Override
    protected StorageHardwareIDCollectionProvider getProviderAntecedent() {
        return (StorageHardwareIDCollectionProvider)super.getProviderAntecedent();
    }

    /**
     * Narrowed so that isStorageIdInGroup can be called on the hardware ID provider.
     */
    @Override
    protected StorageHardwareIDProvider getProviderDependent() {
        return (StorageHardwareIDProvider)super.getProviderDependent();
    }

    // Associates a storage hardware ID with the ID collection of its group.
    @Override
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget,
            CIMInstance instAntecedent,
            CIMInstance instDependent) {

        // Stays false if a property is missing or lookup throws; the error is only logged, and the
        // pair then does not count as associated.
        boolean matched = false;

        try {
            String propAntecedentID = (String) instAntecedent.getProperty("InstanceID").getValue();
            String propDependentStorageID = (String) instDependent.getProperty("StorageID").getValue();

            // The group name is taken from the collection's InstanceID, and the group membership
            // lookup is then done by the dependent provider.
            String groupName = StorageHardwareIDCollectionProvider.parseIDGroup(propAntecedentID);
            matched = getProviderDependent().isStorageIdInGroup(groupName, propDependentStorageID);
        } catch(Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
        }

        return matched;
    }
}
