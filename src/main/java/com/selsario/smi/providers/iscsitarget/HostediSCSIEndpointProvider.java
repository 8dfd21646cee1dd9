package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class HostediSCSIEndpointProvider extends BaseAssociationProvider
{
    public HostediSCSIEndpointProvider()
    {
        super("SELSARIO_Controller", "SELSARIO_iSCSIProtocolEndpoint",
                "Antecedent", "Dependent",
                ControllerProvider.class, iSCSIProtocolEndpointProvider.class);
    }
    
    @Override
    protected String getClassName(){
        return "SELSARIO_HostediSCSIEndpoint";
    }
    
    /**
     * Pairs a controller with an endpoint when the controller's ElementName equals the endpoint's
     * SystemName, ignoring case. If a property is absent or ElementName is null, the lookup
     * throws; that is logged and the pair does not count as associated, because matched starts false.
     */
    @Override
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent){
        boolean matched = false;
        try
        {
            String propAntecedent = (String) instAntecedent.getProperty("ElementName").getValue();
            String propDependent = (String) instDependent.getProperty("SystemName").getValue();
            matched = propAntecedent.equalsIgnoreCase(propDependent);
        }
        catch (Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
        }
        return matched;
    }

}
