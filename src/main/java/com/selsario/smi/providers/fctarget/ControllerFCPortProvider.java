/*
 * Declares the SELSARIO_ControllerFCPort association, passing BaseAssociationProvider the
 * SELSARIO_Controller end as GroupComponent and the SELSARIO_FCTargetPort end as PartComponent,
 * along with their provider classes.
 */
package com.selsario.smi.providers.fctarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

public class ControllerFCPortProvider extends BaseAssociationProvider {

    public ControllerFCPortProvider() {
        super("SELSARIO_Controller",
                "SELSARIO_FCTargetPort",
                "GroupComponent",
                "PartComponent",
                ControllerProvider.class,
                FCTargetPortProvider.class);
    }

    protected String getClassName() {
        return "SELSARIO_ControllerFCPort";
    }
}
