package com.selsario.smi.providers.fctarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class FCPortSAPImplementationProvider extends BaseAssociationProvider {
    public FCPortSAPImplementationProvider() {
        super("SELSARIO_FCTargetPort",
                "SELSARIO_FCProtocolEndpoint",
                "Antecedent",
                "Dependent",
                FCTargetPortProvider.class,
                FCProtocolEndpointProvider.class);
    }

    protected String getClassName() {
        return "SELSARIO_FCPortSAPImplementation";
    }

    /**
     * A port pairs with an endpoint when the port's PermanentAddress equals the endpoint's Name,
     * ignoring case, since endpoint Names are upper-cased WWNs. If reading either property throws,
     * the error is logged and the pair does not count as associated, because matched starts false.
     */
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent) {
        boolean matched = false;
        try {
            String propAntecedent = (String) instAntecedent.getProperty("PermanentAddress").getValue();
            String propDependent = (String) instDependent.getProperty("Name").getValue();
            matched = propAntecedent.equalsIgnoreCase(propDependent);
        }
        catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s",
                    getClassName()), th);
        }
        return matched;
    }
}
