package com.selsario.smi.providers.mcs;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * ControllerRedundancySetMember
 * <p/>
 * This class represents the association between the ControllerRedundancySetProvider
 * and the Controllers it is composed from..
 */
public class ControllerRedundancySetMemberProvider extends BaseAssociationProvider {
    /**
     * Constructor
     */
    public ControllerRedundancySetMemberProvider() {
        // SELSARIO_ControllerRedundancySet is the Collection and each SELSARIO_Controller a Member.
        // Names, roles and provider classes pair up by position.
        super("SELSARIO_ControllerRedundancySet", "SELSARIO_Controller",
            "Collection", "Member",
            ControllerRedundancySetProvider.class,
            ControllerProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_ControllerRedundancySetMember";
    }
}
