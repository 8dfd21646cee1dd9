/*
 * Declares the SELSARIO_ArrayFCPort association, passing BaseAssociationProvider the
 * SELSARIO_Array end as GroupComponent and the SELSARIO_FCTargetPort end as PartComponent, along
 * with their provider classes.
 */
package com.selsario.smi.providers.fctarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayFCPortProvider extends BaseAssociationProvider {
    public ArrayFCPortProvider() {
        super("SELSARIO_Array",
                "SELSARIO_FCTargetPort",
                "GroupComponent",
                "PartComponent",
                ArrayProvider.class,
                FCTargetPortProvider.class);
    }

    protected String getClassName() {
        return "SELSARIO_ArrayFCPort";
    }
}
