/*
 * Declares the association that links SAS protocol endpoints, in the AvailableSAP role, to SCSI
 * protocol controllers, in the ManagedElement role, and names the provider class for each side.
 * isInstanceAssociated returns false for every pair, so that check never links an endpoint to a
 * controller. The provider advertises indication queries for the creation and deletion of
 * CIM_SAPAvailableForElement instances.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.sastarget.SASProtocolEndpointProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class SASSAPAvailableForElementProvider extends BaseAssociationProvider {


    public SASSAPAvailableForElementProvider() {
        super("SELSARIO_SASProtocolEndpoint",
              "SELSARIO_SCSIProtocolController",
              "AvailableSAP",
              "ManagedElement",
              SASProtocolEndpointProvider.class,
              SCSIProtocolControllerProvider.class);
    }


    @Override
    protected String getClassName() {
        return "SELSARIO_SASSAPAvailableForElement";
    }

    @Override
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, 
            CIMInstance instDependent) {
        return false;
    }

    @Override
    public String[] getSupportedIndicationQueries() {
        // Both queries match on the generic CIM_SAPAvailableForElement class rather than on the
        // class name returned above.
        return new String[] {
                "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SAPAvailableForElement",
                "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SAPAvailableForElement"  
        };
    }


}
