/*
 * Declares the SELSARIO_GeneratedIPInterfaceSettingFromCapabilities association between a
 * SELSARIO_FileServerCapabilities instance and a SELSARIO_NASIPInterfaceSetting instance. The
 * adaptee side is served by NASIPInterfaceSettingProvider from the network-port package, while the
 * capabilities side stays local. The base class does the enumeration; this subclass supplies
 * names, roles, provider classes and a PropertyPolicy property.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.nasnetworkport.NASIPInterfaceSettingProvider;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class GeneratedIPInterfaceSettingFromCapabilitiesProvider
    extends BaseAssociationProvider
{
    //==========================================================================
    public GeneratedIPInterfaceSettingFromCapabilitiesProvider()
    {
        // Uses the same GroupComponent and PartComponent role pair as the other capabilities
        // associations; only the adaptee class and its provider differ.
        super(
            "SELSARIO_FileServerCapabilities",       //Adapter
            "SELSARIO_NASIPInterfaceSetting",        //Adaptee
            "GroupComponent",                      //AdapterRoleToAdapteeOn
            "PartComponent",                       //AdapteeOnToAdapterRole
            FileServerCapabilitiesProvider.class,  //Adapter class
            NASIPInterfaceSettingProvider.class    //Adaptee class
        );
    }

    //==========================================================================
    @Override
    protected String getClassName()
    {
        return "SELSARIO_GeneratedIPInterfaceSettingFromCapabilities";
    }


    //==========================================================================
    /**
     * Adds the PropertyPolicy property, always 0, to this association.
     */
    @Override
    public void getAdditionalAssociationProperties(
        ArrayList<CIMProperty<?>> properties)
        throws WBEMException
    {
        // Added to the list the caller passes in, so whatever the base class already placed there
        // is kept.
        properties.add(new CIMProperty<UnsignedInteger16>("PropertyPolicy",
            CIMDataType.UINT16_T,
            new UnsignedInteger16(0)));
    }
}
