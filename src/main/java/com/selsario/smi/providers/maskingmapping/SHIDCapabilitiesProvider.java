/*
 * Links each storage hardware ID to the capabilities instance with the same ID type, under the
 * roles ManagedElement and Capabilities. Each pair is tested by comparing the hardware ID's IDType
 * property with the type parsed from the capabilities InstanceID.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;

public class SHIDCapabilitiesProvider extends BaseAssociationProvider{
    /**
     * Arguments are the antecedent class, the dependent class, their two role names, and the
     * providers that enumerate each side, in that same order.
     */
    public SHIDCapabilitiesProvider() {
        super("SELSARIO_StorageHardwareID",
                "SELSARIO_StorageHardwareIDCapabilities",
                "ManagedElement",
                "Capabilities",
                StorageHardwareIDProvider.class,
                StorageHardwareIDCapabilitiesProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_SHIDCapabilities";
    }

    @Override
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget,
            CIMInstance instAntecedent,
            CIMInstance instDependent) {
        // Stays false if a property is missing or parsing throws; the error is only logged, and the
        // pair is then not reported as associated.
        boolean matched = false;

        try {
            // The hardware ID holds its type directly as a uint16, while the capabilities side
            // stores it inside InstanceID and has to be parsed.
            UnsignedInteger16 propAntecedent = (UnsignedInteger16) instAntecedent.getProperty("IDType").getValue();

            String propDependentInstanceID = (String) instDependent.getProperty("InstanceID").getValue();
            UnsignedInteger16 propDependent = StorageHardwareIDCapabilitiesProvider.parseInstanceIDType(propDependentInstanceID);

            // A compareTo result of zero means equal values, so for example IDType 2 matches a
            // capabilities InstanceID that parses to 2.
            matched = (0 == propAntecedent.compareTo(propDependent));
        } catch(Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
        }

        return matched;
    }
}
