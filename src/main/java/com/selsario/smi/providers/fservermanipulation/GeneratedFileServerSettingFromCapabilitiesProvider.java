/*
 * Declares the SELSARIO_GeneratedFileServerSettingFromCapabilities association, which links a
 * SELSARIO_FileServerCapabilities instance to a SELSARIO_FileServerSettings instance. The
 * inherited association base does the enumeration work; this subclass only supplies the two class
 * names, the two role names, the provider class behind each end, and one extra property that every
 * association instance carries.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class GeneratedFileServerSettingFromCapabilitiesProvider
    extends BaseAssociationProvider
{
    //==========================================================================
    public GeneratedFileServerSettingFromCapabilitiesProvider()
    {
        // Arguments are positional: adapter class name, adaptee class name, the two role names,
        // then the adapter and adaptee provider classes, so they must stay in the order the base
        // constructor expects.
        super(
            "SELSARIO_FileServerCapabilities",       //Adapter
            "SELSARIO_FileServerSettings",           //Adaptee
            "GroupComponent",                      //AdapterRoleToAdapteeOn
            "PartComponent",                       //AdapteeOnToAdapterRole
            FileServerCapabilitiesProvider.class,  //Adapter class
            FileServerSettingsProvider.class       //Adaptee class
        );
    }


    //==========================================================================
    @Override
    protected String getClassName()
    {
        return "SELSARIO_GeneratedFileServerSettingFromCapabilities";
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
        // Appends to the caller's list instead of replacing it, and the UnsignedInteger16 value
        // matches the declared UINT16_T type.
        properties.add(new CIMProperty<UnsignedInteger16>("PropertyPolicy",
            CIMDataType.UINT16_T,
            new UnsignedInteger16(0)));
    }
}
