/*
 * Links an IP protocol endpoint to its NAS IP interface setting through the inherited association
 * base. Unlike the capabilities associations in this package, it uses ManagedElement and
 * SettingData roles, and both end providers come from other packages. It adds no extra association
 * properties.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.iscsitarget.IPProtocolEndpointProvider;
import com.selsario.smi.providers.nasnetworkport.NASIPInterfaceSettingProvider;

/**
 *
 * This provider defines an association between the SELSARIO_IPProtocolEndpoint
 *   and its corresponding SELSARIO_NASIPInterfaceSetting instance.
 *
 */
public class InterfaceSettingsOfIPEndpointProvider
    extends BaseAssociationProvider
{
    //==========================================================================
    public InterfaceSettingsOfIPEndpointProvider()
    {
        // The role names appear in the same positional slots as the component roles elsewhere, and
        // the provider classes supply instances for each end.
        super(
            "SELSARIO_IPProtocolEndpoint",        //Adapter
            "SELSARIO_NASIPInterfaceSetting",     //Adaptee
            "ManagedElement",                   //AdapterRoleToAdapteeOn
            "SettingData",                      //AdapteeOnToAdapterRole
            IPProtocolEndpointProvider.class,   //Adapter class
            NASIPInterfaceSettingProvider.class //Adaptee class
        );
    }

    //==========================================================================
    @Override
    protected String getClassName()
    {
        // The association class name reported for every instance this provider returns.
        return "SELSARIO_InterfaceSettingsOfIPEndpoint";
    }
}
