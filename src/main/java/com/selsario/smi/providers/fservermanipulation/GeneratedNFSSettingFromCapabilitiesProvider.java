/*
 * Declares the SELSARIO_GeneratedNFSSettingFromCapabilities association, tying a
 * SELSARIO_FileServerCapabilities instance to a SELSARIO_NFSSetting instance. The inherited base
 * class walks both providers to build the pairs; this subclass contributes only the configuration
 * passed to its constructor, the association class name and one extra property added to each
 * instance.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class GeneratedNFSSettingFromCapabilitiesProvider
    extends BaseAssociationProvider
{
    //==========================================================================
    public GeneratedNFSSettingFromCapabilitiesProvider()
    {
        // The adaptee end is backed by NFSSettingProvider, which enumerates a single fixed NFS
        // setting, so each capabilities instance can pair with that one setting.
        super(
            "SELSARIO_FileServerCapabilities",       //Adapter
            "SELSARIO_NFSSetting",                   //Adaptee
            "GroupComponent",                      //AdapterRoleToAdapteeOn
            "PartComponent",                       //AdapteeOnToAdapterRole
            FileServerCapabilitiesProvider.class,  //Adapter class
            NFSSettingProvider.class               //Adaptee class
        );
    }


    //==========================================================================
    @Override
    protected String getClassName()
    {
        return "SELSARIO_GeneratedNFSSettingFromCapabilities";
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
        // The declared UINT16_T type and the UnsignedInteger16 value must agree for the property
        // to be valid.
        properties.add(new CIMProperty<UnsignedInteger16>("PropertyPolicy",
            CIMDataType.UINT16_T,
            new UnsignedInteger16(0)));
    }
}
