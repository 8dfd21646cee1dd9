package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class HostediSCSIPortalGroupProvider extends BaseAssociationProvider
{
    public HostediSCSIPortalGroupProvider()
    {
        super("SELSARIO_Controller", "SELSARIO_iSCSIPortalGroup",  
                "Antecedent", "Dependent",
                ControllerProvider.class, iSCSIPortalGroupProvider.class);
    }
    
    @Override
    protected String getClassName(){
        return "SELSARIO_HostediSCSIPortalGroup";
    }
    
    /**
     * Pairs a controller with a portal group when the controller's ElementName equals the group's
     * Description, ignoring case. If a property is absent or ElementName is null, the lookup
     * throws; that is logged and the pair does not count as associated, because matched starts false.
     */
    @Override
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent){
        boolean matched = false;
        try
        {
            String propAntecedent = (String) instAntecedent.getProperty("ElementName").getValue();
            String propDependent = (String) instDependent.getProperty("Description").getValue();
            matched = propAntecedent.equalsIgnoreCase(propDependent);
        }
        catch (Throwable th)
        {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
        }
        return matched;
    }
}
