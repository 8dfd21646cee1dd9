/*
 * Declares the SELSARIO_ControllerEthernetPort association of SELSARIO_Controller with
 * SELSARIO_EthernetPort, with the roles GroupComponent and PartComponent, via ControllerProvider
 * and EthernetPortProvider. BaseAssociationProvider does all the matching.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

public class ControllerEthernetPortProvider extends BaseAssociationProvider
{
	public ControllerEthernetPortProvider()
	{
		super("SELSARIO_Controller", "SELSARIO_EthernetPort", "GroupComponent", "PartComponent", ControllerProvider.class,
				EthernetPortProvider.class);
	}

	@Override
	protected String getClassName()
	{
		return "SELSARIO_ControllerEthernetPort";
	}
}
