/*
 * Declares the SELSARIO_GeneratedSMBSettingFromCapabilities association, tying a
 * SELSARIO_FileServerCapabilities instance to a SELSARIO_SMBSetting instance. The inherited base
 * class builds the pairs from the two providers named in the constructor; this subclass adds the
 * association class name and one extra property.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class GeneratedSMBSettingFromCapabilitiesProvider
    extends BaseAssociationProvider
{
    //==========================================================================
    public GeneratedSMBSettingFromCapabilitiesProvider()
    {
        // SMBSettingProvider enumerates a setting only while NAS is enabled, so the adaptee end
        // can be empty.
        super(
            "SELSARIO_FileServerCapabilities",       //Adapter
            "SELSARIO_SMBSetting",                   //Adaptee
            "GroupComponent",                      //AdapterRoleToAdapteeOn
            "PartComponent",                       //AdapteeOnToAdapterRole
            FileServerCapabilitiesProvider.class,  //Adapter class
            SMBSettingProvider.class               //Adaptee class
        );
    }


    //==========================================================================
    @Override
    protected String getClassName()
    {
        return "SELSARIO_GeneratedSMBSettingFromCapabilities";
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
        // Appends to the caller's list; the UINT16_T type matches the UnsignedInteger16 value.
        properties.add(new CIMProperty<UnsignedInteger16>("PropertyPolicy",
            CIMDataType.UINT16_T,
            new UnsignedInteger16(0)));
    }
}
