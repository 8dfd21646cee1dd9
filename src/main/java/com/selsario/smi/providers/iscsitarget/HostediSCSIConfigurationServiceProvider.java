/*
 * Declares the association that links an array instance (antecedent) to an iSCSI configuration
 * service instance (dependent). It only hands the base association class the two class names, the
 * two role property names and the two provider classes, and reports its own class name. It
 * overrides nothing else, so pairing follows the base class's default rules.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class HostediSCSIConfigurationServiceProvider extends BaseAssociationProvider
{
    public static final String CCN_ANTECEDENT = "SELSARIO_Array";
    public static final String CCN_DEPENDENT = "SELSARIO_iSCSIConfigurationService";
    
    /**
     * The association's own class name, returned by getClassName, as opposed to the two end
     * classes above.
     */
    public static final  String CCN_NAME = "SELSARIO_HostediSCSIConfigurationService";
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";

    public HostediSCSIConfigurationServiceProvider()
    {
        super(CCN_ANTECEDENT, CCN_DEPENDENT,
                CPN_ANTECEDENT, CPN_DEPENDENT,
                ArrayProvider.class, iSCSIConfigurationServiceProvider.class);
    }
    
    @Override
    protected String getClassName(){
        return CCN_NAME;
    }

}
