/*
 * Defines the SELSARIO_GeneratedFSSettingFromCapabilities association between a local access
 * capabilities instance and a local access setting instance. The constructor gives the base
 * association class both endpoint class names, the role each end plays and the provider classes
 * for those ends. getAdditionalAssociationProperties then adds a PropertyPolicy of 0 to each
 * property list it is given.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Association that links SELSARIO_FSConfigServiceLocalAccessCapabilities (role GroupComponent) to
 * SELSARIO_FSConfigServiceLocalAccessSetting (role PartComponent) and adds one fixed property.
 */
public class GeneratedFSSettingFromCapabilitiesProvider 
    extends BaseAssociationProvider
{
    public GeneratedFSSettingFromCapabilitiesProvider()
    {
        super("SELSARIO_FSConfigServiceLocalAccessCapabilities",
              "SELSARIO_FSConfigServiceLocalAccessSetting",
              "GroupComponent",
              "PartComponent",
              FSConfigServiceLocalAccessCapabilitiesProvider.class,
              FSConfigServiceLocalAccessSettingProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_GeneratedFSSettingFromCapabilities";
    }
    
    @Override
    public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> pProperties)
        throws WBEMException
    {
        // Appends to the caller's list, so whatever the list already holds is kept.
        pProperties.add(new CIMProperty<UnsignedInteger16>("PropertyPolicy", CIMDataType.UINT16_T, new UnsignedInteger16(0)));
    }
}
