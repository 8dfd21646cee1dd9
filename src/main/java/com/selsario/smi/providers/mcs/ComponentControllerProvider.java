package com.selsario.smi.providers.mcs;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * ComponentController
 * <p/>
 * This class represents the association between the ArrayProvider and the Controller
 * it is composed from..
 */
public class ComponentControllerProvider extends BaseAssociationProvider {
    /**
     * Constructor
     */
    public ComponentControllerProvider() {
        // SELSARIO_Array is the GroupComponent and SELSARIO_Controller the PartComponent. Each class
        // name pairs with the role and provider class in the same position.
        super("SELSARIO_Array", "SELSARIO_Controller",
            "GroupComponent", "PartComponent",
            ArrayProvider.class,
            ControllerProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_ComponentController";
    }
}
