/*
 * Declares the association between SCSI protocol controllers, in the ManagedElement role, and
 * their capabilities objects, in the Capabilities role, naming the provider for each side.
 * Everything apart from the class name is inherited from BaseAssociationProvider.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class SCSIPCCapabilitiesProvider extends BaseAssociationProvider {


    public SCSIPCCapabilitiesProvider() {
        super("SELSARIO_SCSIProtocolController",
              "SELSARIO_SCSIProtocolControllerCapabilities",
              "ManagedElement",
              "Capabilities",
              SCSIProtocolControllerProvider.class,
              SCSIProtocolControllerCapabilitiesProvider.class);
    }


    @Override
    protected String getClassName() {
        return "SELSARIO_SCSIPCCapabilities";
    }


}
