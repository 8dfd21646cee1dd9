/*
 * Links each storage hardware ID collection to the collection capabilities instance with the same
 * ID type, under the roles ManagedElement and Capabilities. Both sides hold the type inside their
 * InstanceID strings, and each side is parsed with its own provider's parser before the two uint16
 * values are compared.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;

public class SHIDCollectionCapabilitiesProvider extends BaseAssociationProvider{
    public SHIDCollectionCapabilitiesProvider() {
        // Arguments are the antecedent and dependent class names, their role names, and the
        // providers that enumerate each side, in that order.
        super("SELSARIO_StorageHardwareIDCollection",
                "SELSARIO_StorageHardwareIDCollectionCapabilities",
                "ManagedElement",
                "Capabilities",
                StorageHardwareIDCollectionProvider.class,
                StorageHardwareIDCollectionCapabilitiesProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_SHIDCollectionCapabilities";
    }

    @Override
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget,
            CIMInstance instAntecedent,
            CIMInstance instDependent) {
        // Stays false if a property is missing or parsing throws; the error is only logged, and the
        // pair then does not count as associated.
        boolean matched = false;

        try {
            String propAntecedentID = (String) instAntecedent.getProperty("InstanceID").getValue();
            String propDependentID = (String) instDependent.getProperty("InstanceID").getValue();

            // Each InstanceID is parsed by the provider that created it, so a change to either ID
            // format has to be matched in that provider's parser.
            UnsignedInteger16 propAntecedentIdType =
                StorageHardwareIDCollectionProvider.parseInstanceIDType(propAntecedentID);
            UnsignedInteger16 propDependentIdType =
                StorageHardwareIDCollectionCapabilitiesProvider.parseInstanceIDType(propDependentID);

            // Equal parsed types give a compareTo result of zero, which makes the pair associated.
            matched = (0 == propAntecedentIdType.compareTo(propDependentIdType));
        } catch(Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
        }

        return matched;
    }
}
